/*
 * onPreExecute shows a non-cancellable loading dialog on the UI thread, doInBackground calls
 * JsonDeleteFile on the worker thread, and onPostExecute dismisses the dialog, reports a failure
 * and tells MainActivity. The file path comes in as the first execute argument; the size given to
 * the constructor is only passed on to OnFileDeleted.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Deletes one remote file with retries, showing a blocking dialog and reporting the outcome to
 * the main activity.
 */
public class DeleteAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {

    WcfClientLibStorage mclient;
    long mSize;
    /**
     * Set in doInBackground and read in onPostExecute, which runs after it.
     */
    String mFile = null;
    public DeleteAsyncTask(WcfClientLibStorage client, long size) {
        mclient = client;
        mSize = size;
    }

    private DialogLoading dialogLoading;

    @Override
    protected void onPreExecute() {
        dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
                .setTitle(MainActivity.mThisActivity.getString(R.string.deleting))
                .setMessage(MainActivity.mThisActivity.getString(R.string.please_wait))
                .create();
        dialogLoading.show();
    }

    @Override
    protected Result doInBackground(String...params) {
        // If the first call throws, this default Result is what the retry loop checks.
        Result result = new Result();
        mFile = params[0];
        try {
            result = mclient.JsonDeleteFile(mFile);
        } catch (Exception e) {
            Log.e("GladProvider", "DeleteAsyncTask, doInBackground 1: " + e.getMessage());
        }

        try {
            // retry up to five times with a growing delay
            int num = 5;
            // Waits before each retry: num goes 4, 3, 2, 1, 0, so the delays are 1000, 1500, 2000,
            // 2500 and 3000 ms, about 10 seconds over five retries; at num -1 the loop stops with
            // the last result.
            while (!result.isSuccess()) {
                num--;
                if (num >= 0) {
                    Thread.sleep(500 * (6-num));
                    try
                    {
                        result = mclient.JsonDeleteFile(mFile);
                    }
                    catch (Exception e)
                    {
                        Log.e("GladProvider", "DeleteAsyncTask, doInBackground 2: " + e.getMessage());
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Reached if a sleep is interrupted or if a call returns null and isSuccess throws;
            // either way the task ends with a failed Result.
            Log.e("GladProvider", "DeleteAsyncTask, doInBackground: " + e.getMessage());
            result = new Result();
            result.setSuccess(false);
        }
        return result;

    }

    @Override
    protected void onPostExecute(Result result) {
        try{
        // A failing dismiss is logged and the report below still runs.
        if (dialogLoading.isShowing()) {
            dialogLoading.dismiss();
        }
        } catch (Exception e) {
            Log.e("GladProvider", "DeleteAsyncTask, onPostExecute: " + e.getMessage());
        }

        // The reason text is appended when the server gave one.
        if (result == null || !result.isSuccess()) {
            if (result != null && result.getReason() != null){
                MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.delete),
                        MainActivity.mThisActivity.getString(R.string.failed) + ": " + result.getReason());
            }else{
                MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.delete),
                        MainActivity.mThisActivity.getString(R.string.failed));
            }
        }

        // Runs after success and failure alike, so MainActivity gets the path and size in both
        // cases.
        MainActivity.mThisActivity.OnFileDeleted(mFile, mSize);
    }


    @Override
    protected void onBackgroundError(Exception e) {

    }
}
