/*
 * Releases a distributed lock on the path given to execute, using the shared client while a
 * loading dialog is shown. The static UnlockFile runs the task and blocks for the Result,
 * returning null if running or waiting throws.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncUnlockFile extends AdvancedAsyncTask<String, Integer, Result>
{
	DialogLoading dialogLoading;
	
	public AsyncUnlockFile()
	{
		
	}
	
	protected void onPreExecute() 
	{
		DialogLoading.Builder builder = new DialogLoading.Builder(MainActivity.mThisActivity).setMessage(MainActivity.mThisActivity.getString(R.string.locking) +"...");
		
		dialogLoading = builder.create();
		dialogLoading.show();
	}
	
	protected Result doInBackground(String... params) 
	{
		Result jret = new Result();
    	
    	try
    	{
    		jret = AsyncDir.getClient().JsonDistributedUnLockFileEx(params[0]) ;     
    	}
    	catch(Exception e)
    	{
    		Log.e("GladProvider", "AsyncUnlockFile, doInBackground:: "+e.getMessage());
    		// The fresh Result is returned marked unsuccessful, so callers see a failure instead
    		// of an exception.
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
	
	public static Result UnlockFile(String altPath)
	{
		try
		{	
			AsyncUnlockFile atask = new AsyncUnlockFile();
		
			atask.execute(altPath);
			// get() waits for the background unlock to finish before returning.
			Result ret = atask.get();
			return ret;
		}
		catch(Exception e)
		{
			Log.e("GladProvider", "AsyncUnlockFile, UnlockFile: "+e.getMessage());
		}
		
		return null;
	}

	
}
