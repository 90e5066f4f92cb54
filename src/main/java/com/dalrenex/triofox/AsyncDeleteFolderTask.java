/*
 * Deletes one remote folder in the background while a "deleting" dialog is shown, then reports the
 * outcome to MainActivity.mThisActivity. doInBackground calls JsonDeleteFolder and retries on
 * failure. onPostExecute closes the dialog, shows a message if the delete failed and then calls
 * OnFolderDeleted.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class AsyncDeleteFolderTask extends AdvancedAsyncTask<String, Integer, Result> {

    WcfClientLibStorage mclient;
    /**
     * Set from the first parameter in doInBackground and read again in onPostExecute, so the path
     * reaches the UI step through this field.
     */
    String mFile = null;
    public AsyncDeleteFolderTask(WcfClientLibStorage client) {
        mclient = client;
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
        Result result = new Result();
        mFile = params[0];
        try {
            // If this call throws, result keeps the fresh Result from above, and the retry loop
            // decides what happens next.
            result = mclient.JsonDeleteFolder(mFile);
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDeleteFolderTask, doInBackground 1: " + e.getMessage());
        }

        try {
            // retry up to five times with a growing delay
            int num = 5;
            // Up to five more attempts: num goes 4, 3, 2, 1, 0 and the waits are 1000, 1500, 2000,
            // 2500 and 3000 ms, about 10 s in all. When num reaches -1 the loop breaks with the
            // last result. A null result makes isSuccess throw, which lands in the outer catch.
            while (!result.isSuccess()) {
                num--;
                if (num >= 0) {
                    Thread.sleep(500 * (6-num));
                    try
                    {
                        result = mclient.JsonDeleteFolder(mFile);
                    }
                    catch (Exception e)
                    {
                        Log.e("GladProvider", "AsyncDeleteFolderTask, doInBackground 2: " + e.getMessage());
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDeleteFolderTask, doInBackground: " + e.getMessage());
            // An interrupted sleep or a null result ends here as a plain failure.
            result = new Result();
            result.setSuccess(false);
        }
        return result;

    }

    @Override
    protected void onPostExecute(Result result) {
        try{
        if (dialogLoading.isShowing()) {
            dialogLoading.dismiss();
        }
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDeleteFolderTask, onPostExecute: " + e.getMessage());
        }

        if (result == null || !result.isSuccess()) {
            // The reason is appended when present; a null result or null reason gives the bare
            // failure text.
            if (result != null && result.getReason() != null){
                MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.delete),
                        MainActivity.mThisActivity.getString(R.string.failed) + ": " + result.getReason());
            }else{
                MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.delete),
                        MainActivity.mThisActivity.getString(R.string.failed));
            }
        }

        // Called whether the delete succeeded or not.
        MainActivity.mThisActivity.OnFolderDeleted(mFile);
    }


    @Override
    protected void onBackgroundError(Exception e) {

    }
}
