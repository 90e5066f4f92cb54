/*
 * Requests a lock on one file via the client and exposes it as a call that returns a result.
 * LockFile starts the task and calls get() for its Result, while the empty UI callbacks leave all
 * handling to the caller.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncLockFile extends AdvancedAsyncTask<String, Integer, Result> {

	
    @Override
	protected void onPreExecute() {
	}

	@Override
	protected Result doInBackground(String... params)
	{
		Result result = null;
			
		try
		{ 
			result = AsyncDir.getClient().JsonDistributedLockFileEx(params[0], false);
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncLockFile, doInBackground: " + e.getMessage());
			result = new Result();
			result.setSuccess(false);
		}
		return result;
	}

	public static Result LockFile(String mFile)
	{
		Result result = null;
		try {
			AsyncLockFile task = new AsyncLockFile();
			task.execute(mFile);	    
			result = task.get();	
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncLockFile, LockFile: " + e.getMessage());
		}
		// Null only when starting or waiting on the task failed, since doInBackground turns
		// exceptions into a failed Result.
		return result;
	}
	
	@Override
	protected void onBackgroundError(Exception e) {
		
	}

	@Override
	protected void onPostExecute(Result result) {
		
	}
}
