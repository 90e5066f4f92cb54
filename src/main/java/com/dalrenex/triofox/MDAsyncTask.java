/*
 * Creates a remote directory in the background while a loading dialog is shown. doInBackground
 * calls CreateDir with the first parameter and retries on failure. onPostExecute dismisses the
 * dialog, shows a failure box that includes the reason when one exists, then refreshes the current
 * fragment.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class MDAsyncTask extends AdvancedAsyncTask<String, Integer, Result>{
	
    /**
     * Client supplied by the constructor and used for every CreateDir attempt.
     */
    WcfClientLibStorage mclient;
 
    private DialogLoading dialogLoading;

	public MDAsyncTask (WcfClientLibStorage client)
	{
		 mclient=client;
	}
	
    @Override
    protected void onPreExecute() {
    	dialogLoading = new DialogLoading.Builder(
				MainActivity.mThisActivity)
				.setTitle(MainActivity.mThisActivity.getString(R.string.creating))
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait))
				.create();
		dialogLoading.show();
    }
    
    @Override
    protected Result doInBackground(String... params) {
		Result result = new Result();
    	try 
    	{
    		try
    		{
				result = mclient.CreateDir(params[0]);
    		}
    		catch (Exception e)
    		{
    		    Log.e("GladProvider", "MDAsyncTask, doInBackground createdir: " + e.getMessage());
    		}
			
	    	// A null reply from CreateDir throws here, and the outer catch turns it into a failed
	    	// result.
	    	if (!result.isSuccess())
	    	{
	    		
	    		// retry a few times with a growing delay
	    		int i = 5;
	    		
	    		// With i starting at 5, the loop makes up to five retries, sleeping 1000, 1500,
	    		// 2000, 2500 and 3000 ms before each, about ten seconds in total.
	    		while((!result.isSuccess()) && i-- > 0)
	    		{
	    			Thread.sleep((6-i)*500);
	    			try 
	    			{
						result = mclient.CreateDir(params[0]);
					} 
	    			catch (Exception e) 
					{
	    			    Log.e("GladProvider", "MDAsyncTask, doInBackground createdirs: " + e.getMessage());
					}
	    			if (result.isSuccess()) break;
	    		}
	    	}
    	} 
    	catch (Exception e) 
    	{
		    Log.e("GladProvider", "MDAsyncTask, doInBackground: " + e.getMessage());
			result = new Result();
			result.setSuccess(false);
		}

		return result;
    }
 
    @Override
    protected void onPostExecute(Result result) {
    	try
    	{
        	// The dialog is created in onPreExecute, so this relies on that having run first.
        	if (dialogLoading.isShowing ( ) )
        		dialogLoading.dismiss();
    	}
    	catch(Exception ex)
    	{
		    Log.e("GladProvider", "MDAsyncTask, onPostExecute Dismiss: " + ex.getMessage());
    	}

    	if (result == null || !result.isSuccess())
    	{
    		String stringAS=MainActivity.mThisActivity.getString(R.string.menu_createfolder);
    		// Without a reason the box shows only the failed text.
    		if (result != null && result.getReason() != null)
    		{	
	    		String stringFail=MainActivity.mThisActivity.getString(R.string.failed) + ": " + result.getReason();
	    		MainActivity.mThisActivity.msbox(stringAS, stringFail);
    		}
    		else
    		{
   				String stringFail = MainActivity.mThisActivity.getString(R.string.failed);
   				MainActivity.mThisActivity.msbox(stringAS, stringFail);
    		}
    		
    	}
		MainActivity.mThisActivity.refreshCurrentFragment();
    }
    
    @Override
	protected void onBackgroundError(Exception ex)
	{
	}
}
