/*
 * Renames a remote item off the UI thread, taking the source name as params[0] and the new name as
 * params[1]. onPreExecute shows a "renaming" progress dialog, doInBackground calls the storage
 * client's JsonRename and retries failures with growing waits, and onPostExecute closes the dialog
 * and passes the Result and the source name to the main activity.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class RenAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {

    private DialogLoading dialogLoading;
    WcfClientLibStorage mclient;
    String mName = null;

    public RenAsyncTask(WcfClientLibStorage client){
        mclient=client;
    }

    @Override
    protected void onBackgroundError(Exception e) {
    }

    @Override
    protected void onPreExecute()
    {
        dialogLoading = new DialogLoading.Builder(
                MainActivity.mThisActivity)
                .setTitle(
                        MainActivity.mThisActivity
                                .getString(R.string.renaming))
                .setMessage(
                        MainActivity.mThisActivity
                                .getString(R.string.please_wait))
                .create();
        dialogLoading.show();
    }

    @Override
    protected Result doInBackground(String... params) {
        Result result = new Result();
        String from = params[0];
        String to = params[1];
        mName=from;
        // One first attempt plus up to five retries: retry counts 4, 3, 2, 1, 0 and each sleep is
        // 500*(6-retry), giving waits of 1000, 1500, 2000, 2500 and 3000 ms before the loop breaks
        // at -1.
        int retry = 5;
        try {
            try {
                // If this first call throws, result stays the fresh Result whose Success is false,
                // so the loop still retries.
                result = mclient.JsonRename(from, to);
            } catch (Exception e) {
                Log.e("GladProvider", "RenAsyncTask, onPostExecute renamedir: " + e.getMessage());
            }
            // retry up to five more times with a growing delay
            while (!result.isSuccess()) {
                retry--;
                if(retry<0)
                    break;
                Thread.sleep(500*(6-retry));
                try {
                    result = mclient.JsonRename(from, to);
                } catch (Exception e) {
                    Log.e("GladProvider", "RenAsyncTask, onPostExecute renamedirs: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Catches what the inner handlers do not, such as an interrupted sleep, and returns an
            // explicit failure.
            Log.e("GladProvider", "RenAsyncTask, onPostExecute: " + e.getMessage());
            result = new Result();
            result.setSuccess(false);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        try
        {
            if (dialogLoading.isShowing())
                dialogLoading.dismiss();

            MainActivity.mThisActivity.onFileRenamed(result, mName);
        }
        catch (Exception e) {
            Log.e("GladProvider", "RenAsyncTask, onPostExecute: " + e.getMessage());
        }
    }
}
