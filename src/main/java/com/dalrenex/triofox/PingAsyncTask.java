/*
 * Waits in the background until the main activity, its application and its client all exist, then
 * pings the server and records on the activity whether the ping succeeded.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class PingAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {

	public PingAsyncTask() {

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Result doInBackground(String... param) {
		try {
			boolean waitnext = false;
			// Polls once a second with no time limit, so the task does not finish until the client
			// exists.
			while (waitnext == false){
				if (MainActivity.mThisActivity != null)
				     if (MainActivity.mThisActivity.getMainAppcalition() != null)
				    	 if (MainActivity.mThisActivity.getMainAppcalition().getClient() != null)
				    		 waitnext = true;

				if (waitnext == false)
					Thread.sleep(1000);
			}
			Result ret = MainActivity.mThisActivity.getMainAppcalition().getClient().PingMobile();
			return ret;
		} catch (Exception ex) {
			Log.e("GladProvider", "PingAsyncTask, doInBackground: " + ex.getMessage());
			Result result = new Result();
			result.setSuccess(false);
			result.setReason(ex.getMessage());
			return result;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onBackgroundError(Exception e) {

	}

	@Override
	protected void onPostExecute(Result result) {
		MainActivity.mThisActivity.MobileJSExist = result.isSuccess();
	}
}
