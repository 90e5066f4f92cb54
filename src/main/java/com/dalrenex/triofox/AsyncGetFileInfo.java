/*
 * Fetches basic information for one resource through a client built by AsyncDir.getClient.
 * GetFileInfo runs the task and waits for its result.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class AsyncGetFileInfo extends AdvancedAsyncTask<String, Integer, BasicFileInfo> {

	public BasicFileInfo mFileInfo = null;
	
	@Override
	protected BasicFileInfo doInBackground(String...v)
	{
		BasicFileInfo filinfo = null;
		String resName = v[0];

		WcfClientLibStorage client = AsyncDir.getClient();
		// Without a stored token and endpoint, a failed BasicFileInfo is returned and no call is
		// made.
		if (client == null)
		{
			Log.i("GladProvider", "no client");
			filinfo = new BasicFileInfo();
			filinfo.setSuccess(false);
			return filinfo;
		}
		
		filinfo = client.JsonGetBasicFileInfo(resName);
		return filinfo;
	}

	@Override
	protected void onPostExecute(BasicFileInfo filinfo)
	{
		// GetFileInfo falls back to this field if get() fails; it stays null if onPostExecute has
		// not yet run.
		mFileInfo = filinfo;
	}

	public static BasicFileInfo GetFileInfo(String file)
	{
		AsyncGetFileInfo dirTask = new AsyncGetFileInfo();
		try
		{
			dirTask.execute(file);
			return dirTask.get();
		}
		catch (Exception ex)
		{
			Log.e("GladProvider", "AsyncGetFileInfo, GetFileInfo: " + ex.getMessage());
			return dirTask.mFileInfo;
		}
	}
	
	@Override
	protected void onBackgroundError(Exception e) {
		
	}

	@Override
	protected void onPreExecute() {
		
	}
}
