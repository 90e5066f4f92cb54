/*
 * Restores one deleted file on the server. RestoreDeletedFile stores the path in mFile, runs the
 * task without params and calls get() for the client's Result, with a restoring dialog shown
 * during the call.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncRestoreDeletedFile extends AdvancedAsyncTask<String, Integer, Result>
{
	public String mFile;
	DialogLoading dialogLoading;

	@Override
	protected void onPreExecute() {

		dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.restoring))
				.create();
		dialogLoading.show();
	}

	@Override
	protected Result doInBackground(String... params) {
		Result result = null;
			
		try
		{
			// The path comes only from mFile, which is why execute is called with no arguments.
			result = AsyncDir.getClient().RestoreFile(mFile);
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncRestoreDeletedFile, doInBackground: " + e.getMessage());
			result = new Result();
			result.setSuccess(false);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {

		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}
	
    public static Result RestoreDeletedFile(String mFilePath)
    {
    	Result result = null;
    	try
    	{
			AsyncRestoreDeletedFile task = new AsyncRestoreDeletedFile();
			task.mFile = mFilePath;
    		task.execute();
    		result = task.get();	    
    	}
    	catch (Exception e)
    	{
    		Log.e("GladProvider", "AsyncRestoreDeletedFile, RestoreDeletedFile: " + e.getMessage());
    	}
    	// Null if the task could not be run or awaited; a client exception yields a failed Result
    	// instead.
    	return result;		
    }
    
	public static Result RestoreDeletedFolder()
	{
		return null;
	}
    
	@Override
	protected void onBackgroundError(Exception e) {

	}
}
