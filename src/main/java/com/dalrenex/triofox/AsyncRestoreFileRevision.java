/*
 * Restores a file revision on the server through the shared client while a "restoring" loading
 * dialog is shown. The static RestoreFileRevision stores the file in mFile, starts the task and
 * blocks on get() until the background call ends. It returns the server's Result, or null if
 * starting or waiting throws.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncRestoreFileRevision extends AdvancedAsyncTask<String, Integer, Result>
{
	public String mFile ;
	DialogLoading dialogLoading;
	
	public AsyncRestoreFileRevision()
	{
		
	}
	
	protected void onPreExecute() 
	{
		DialogLoading.Builder builder = new DialogLoading.Builder(MainActivity.mThisActivity).setMessage(MainActivity.mThisActivity.getString(R.string.restoring));
		
		dialogLoading = builder.create();
		dialogLoading.show();
	}
	
	protected Result doInBackground(String... params) 
	{
		Result jret = new Result();
    	
    	try
    	{
    		jret = AsyncDir.getClient().RestoreFile(mFile) ;    		
    	}
    	catch(Exception e)
    	{
    		Log.e("GladProvider", "AsyncRestoreFileRevision, doInBackground: "+e.getMessage());
    		// When RestoreFile throws, jret is still the fresh Result created above, so the caller
    		// gets an unsuccessful Result rather than null.
    		jret.setSuccess(false);
    	}  
    	
    	return jret;
	}

	protected void onBackgroundError(Exception e) 
	{

	}
	
	protected void onPostExecute(Result result) 
	{
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}
	
	public static Result RestoreFileRevision(String altPath, String file)
	{
		try
		{	
			AsyncRestoreFileRevision atask = new AsyncRestoreFileRevision();
			atask.mFile = file;
			atask.execute(altPath);
			// get() blocks the calling thread until doInBackground has produced its Result, which
			// turns the asynchronous task into a synchronous call.
			Result ret = atask.get();
			return ret;
		}
		catch(Exception e)
		{
			Log.e("GladProvider", "AsyncRestoreFileRevision, RestoreFileRevision: "+e.getMessage());
		}
		
		return null;
	}	
}
