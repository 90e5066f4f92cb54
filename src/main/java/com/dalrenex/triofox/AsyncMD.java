/*
 * Creates one folder on the server as a background task. The static CreateDir helper starts the
 * task and then calls get() to return the client's Result to its caller.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncMD extends AdvancedAsyncTask<String, Integer, Result> {

	@Override
	protected Result doInBackground(String... params) {
		Result result = null;
			
			try {
				
				result = AsyncDir.getClient().CreateDir(params[0]);
			}
			catch (Exception e)
			{
				Log.e("GladProvider", "AsyncMD, doInBackground: " + e.getMessage());
				result = new Result();
				result.setSuccess(false);
			}
			return result;
	}

	public static Result CreateDir(String mFolder)
    {
    	Result result = null;
    	try
    	{
    		AsyncMD task = new AsyncMD();
    		task.execute(mFolder);	    
			result = task.get();	
    	}
    	catch (Exception e)
    	{
    		Log.e("GladProvider", "AsyncMD, CreateDir: " + e.getMessage());
    	}
    	// Null if the task could not run or be awaited; client errors come back as a failed Result
    	// instead.
    	return result;	
    }
	
	@Override
	protected void onBackgroundError(Exception e) {

	}
}
