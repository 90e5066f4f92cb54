/*
 * Queries recent changes for the folder path in params[0] through the main activity's client in
 * the background, and hands the FolderChangeResult to the listener once the task completes.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncGetRecentFolderChanges extends AdvancedAsyncTask<String, Void, FolderChangeResult> {
	public interface AsyncGetRecentChangesListener
	{
		void setRecentFolderChanges (FolderChangeResult changes);
	}
	private AsyncGetRecentChangesListener listener;
	
	public AsyncGetRecentFolderChanges (AsyncGetRecentChangesListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected FolderChangeResult doInBackground(String... params) {
		FolderChangeResult tagRes = new FolderChangeResult();
		// Kept only if GetFolderChange throws; otherwise the returned object, possibly null, is
		// what the listener sees.
		tagRes.setSuccess(false);
		try {
			tagRes = MainActivity.mThisActivity.getMainAppcalition().getClient().GetFolderChange(params[0]);
		}
		catch (Exception e)
		{
			Log.e("AsyncGetFolderChanges","RecentChanges, doInBackground: " + e.getMessage());
			tagRes.setSuccess(false);
		}
		return tagRes;
	}

	@Override
	protected void onBackgroundError(Exception e) {
		
	}

	@Override
	protected void onPostExecute(FolderChangeResult changes) {
		listener.setRecentFolderChanges(changes);
	}
}
