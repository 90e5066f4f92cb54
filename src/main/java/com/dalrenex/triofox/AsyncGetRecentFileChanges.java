/*
 * Loads recent changes for the path in params[0] in the background and delivers them to the
 * listener. Unlike the tasks that use AsyncDir, it reaches the client through the main activity's
 * application object.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncGetRecentFileChanges extends AdvancedAsyncTask<String, Void, JsonGetFileChangesResult> {
	public interface AsyncGetRecentFileChangesListener
	{
		void setRecentFileChanges (JsonGetFileChangesResult changes);	
	}
	private AsyncGetRecentFileChangesListener listener;
	
	public AsyncGetRecentFileChanges (AsyncGetRecentFileChangesListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected JsonGetFileChangesResult doInBackground(String... params) {
		JsonGetFileChangesResult tagRes = new JsonGetFileChangesResult();
		// Starts as failed, but the client's reply replaces this object, so the flag only survives
		// when the call throws and the failure is logged.
		tagRes.setSuccess(false);
		try {
			tagRes = MainActivity.mThisActivity.getMainAppcalition().getClient().jsonGetFileChanges(params[0]);
		}
		catch (Exception e)
		{
			Log.e("AsyncGetFileChanges","RecentChanges, doInBackground: " + e.getMessage());
			tagRes.setSuccess(false);
		}
		return tagRes;
	}

	@Override
	protected void onBackgroundError(Exception e) {
		
	}

	@Override
	protected void onPostExecute(JsonGetFileChangesResult changes) {
		listener.setRecentFileChanges(changes);
	}
}
