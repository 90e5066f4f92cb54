/*
 * Creates a request-file share for the path given to execute, sending emails, days, password and
 * notes taken from fields while a "sharing..." dialog is shown. The static JsonShareRequestFile
 * fills those fields, runs the task and blocks for the Result. It returns null if running or
 * waiting throws.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncShareRequestFile extends AdvancedAsyncTask<String, Integer, Result>
{
	public String mEmails;
	public String mPwd;
	public int mDays;
	public String mNotes;
	DialogLoading dialogLoading;
	
	public AsyncShareRequestFile()
	{
		
	}
	
	protected void onPreExecute() 
	{
		DialogLoading.Builder builder = new DialogLoading.Builder(MainActivity.mThisActivity).setMessage(MainActivity.mThisActivity.getString(R.string.sharing) +"...");
		
		dialogLoading = builder.create();
		dialogLoading.show();
	}
	
	protected Result doInBackground(String... params) 
	{
		Result jret = new Result();
    	
    	try
    	{
    		// Days comes before the password here, while the static method takes uploadPwd before
    		// days, so keep the two orders straight when editing either one.
    		jret = AsyncDir.getClient().JsonShareRequestFile(params[0], mEmails, mDays, mPwd, mNotes);    		
    	}
    	catch(Exception e)
    	{
    		Log.e("GladProvider", "AsyncShareRequestFile, doInBackground: "+e.getMessage());
    		jret.setSuccess(false);
    	}  
    	
    	return jret;
	}
	
	protected void onPostExecute(Result result) 
	{
		
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}
	
	public static Result JsonShareRequestFile(String altPath, String emails,
			   String uploadPwd,
			   int days,
			   String description)

	{
		try
		{
			AsyncShareRequestFile atask = new AsyncShareRequestFile();
			atask.mEmails = emails;
			atask.mPwd = uploadPwd;
			atask.mDays = days;
			atask.mNotes = description;
			
			atask.execute(altPath);
			Result ret = atask.get();
			return ret;
		}
		catch(Exception e)
		{
			// This failure is logged at info level, while doInBackground logs at error level.
			Log.i("GladProvider", "AsyncShareRequestFile, JsonShareRequestFile " + e.getMessage());
		}
		
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
		
	}	
}
