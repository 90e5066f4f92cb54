/*
 * Deletes one file revision on the server through a helper that returns the result.
 * RemoveFileRevision stores the revision path in mFile, starts the task and calls get(), while a
 * deleting dialog is shown from onPreExecute to onPostExecute.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncRemoveFileRevision extends AdvancedAsyncTask<String, Integer, Result>
{
	public String mFile;
	DialogLoading dialogLoading;

	@Override
	protected void onPreExecute() {

		dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setMessage(MainActivity.mThisActivity.getString(R.string.deleting) + "...")
				.create();
		dialogLoading.show();
	}

	@Override
	protected Result doInBackground(String... params) {
		Result result = null;
			
		try
		{
			// Deletes mFile, not params[0]; the path passed to execute plays no part in the call.
			result = AsyncDir.getClient().JsonDeleteFile(mFile);
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncMoveFile, doInBackground: " + e.getMessage());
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
	
    public static Result RemoveFileRevision(String mFilePath, String mFilePathRevision)
    {
    	Result result = null;
    	try
    	{
    		AsyncRemoveFileRevision task = new AsyncRemoveFileRevision();
    		task.mFile = mFilePathRevision;
    		task.execute(mFilePath);
    		result = task.get();
    	}
    	catch (Exception e)
    	{
    		Log.i("GladProvider", "AsyncRemoveFileRevision, RemoveFileRevision: " + e.getMessage());
    	}
    	// Null when running or waiting fails; client exceptions arrive as a failed Result.
    	return result;		
    }
  
	@Override
	protected void onBackgroundError(Exception e) {

	}
}
