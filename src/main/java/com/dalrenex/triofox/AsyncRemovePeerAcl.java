/*
 * Wraps the share-entry removal in a helper that returns the result. RemoveShareACL sets mEmail,
 * runs the task with the share id as params[0] and calls get() for the Result, while a deleting
 * dialog covers the background call.
 */
package com.dalrenex.triofox;

import android.util.Log;

/**
 * Removes the share entry for mEmail from the share in params[0].
 */
public class AsyncRemovePeerAcl extends AdvancedAsyncTask<String, Integer, Result>
{
	/**
	 * Must be set before execute, since doInBackground reads it on the worker side.
	 */
	public String mEmail;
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
			result = AsyncDir.getClient().JsonPeerRemoveShareACL(params[0], mEmail);
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncRemovePeerAcl, doInBackground: " + e.getMessage());
			result = new Result();
			result.setSuccess(false);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) {

		// Assumes onPreExecute created the dialog before this runs.
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}
	
    public static Result RemoveShareACL(String shareGuid, String email)
    {
    	Result result = null;
    	try
    	{
			AsyncRemovePeerAcl task = new AsyncRemovePeerAcl();
    		task.mEmail = email;
    		task.execute(shareGuid);
    		result = task.get();
    	}
    	catch (Exception e)
    	{
    		Log.e("GladProvider", "AsyncRemovePeerAcl, RemoveShareACL: " + e.getMessage());
    	}
    	// Null when starting or waiting on the task throws.
    	return result;		
    }
  
	@Override
	protected void onBackgroundError(Exception e) {

	}
}
