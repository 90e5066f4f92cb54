/*
 * Deletes a list of remote files and folders one by one under a single "deleting" dialog. files
 * and isFolderArray are read by the same index, so the array needs at least as many entries as the
 * list. Each item is tried, then retried on failure. Every failure is published to
 * onProgressUpdate, which shows a message box. onPostExecute closes the dialog and notifies
 * MainActivity.mThisActivity.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;

public class AsyncDeleteMultipleFilesOrFoldersTask extends AdvancedAsyncTask<Void, Object, Result> {

    WcfClientLibStorage mclient;
    private ArrayList<String> files;
    private boolean[] isFolderArray;

    public AsyncDeleteMultipleFilesOrFoldersTask(WcfClientLibStorage client, ArrayList<String> files, boolean[] isFolderArray) {
        mclient = client;
        this.files = files;
        this.isFolderArray = isFolderArray;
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
    protected Result doInBackground(Void... params) {
        // With an empty list the loop never runs and this fresh Result is returned.
        Result result = new Result();

        for (int i=0; i<files.size(); i++){

            String file = files.get(i);
            boolean isFolder = isFolderArray[i];

            // Reset for each item so that a success on the previous entry can't mask a failure on
            // this one.
            result = new Result();
            try {
                if (isFolder){
                    result = mclient.JsonDeleteFolder(file);
                }else{
                    result = mclient.JsonDeleteFile(file);
                }
            } catch (Exception e) {
                Log.e("GladProvider", "AsyncDeleteMultipleFilesOrFoldersTask " + (isFolder ? "folder" : "file") + ", doInBackground 1: " + e.getMessage());
            }

            try {
                // retry up to five times with a growing delay
                int num = 5;
                // Five retries waiting 1000, 1500, 2000, 2500 and 3000 ms. A null from the client
                // throws here and goes to the outer catch.
                while (!result.isSuccess()) {
                    num--;
                    if (num >= 0) {
                        Thread.sleep(500 * (6-num));
                        try
                        {
                            if (isFolder) {
                                result = mclient.JsonDeleteFolder(file);
                            } else{
                                result = mclient.JsonDeleteFile(file);
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("GladProvider", "AsyncDeleteMultipleFilesOrFoldersTask " + (isFolder ? "folder" : "file") + ", doInBackground 2: " + e.getMessage());
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("GladProvider", "AsyncDeleteMultipleFilesOrFolderTask, doInBackground: " + e.getMessage());
                result = new Result();
                result.setSuccess(false);
            } finally {
                // Placed in finally so that a failure is published even when the retry loop ends
                // through an exception.
                if (!result.isSuccess()) {
                    publishProgress(result, file);
                }
            }
        }
        // Only the last item's outcome is returned; earlier failures were already shown through
        // onProgressUpdate.
        return result;

    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // doInBackground publishes the values in this order: the Result, then the file path.
        Result result = (Result)values[0];
        String fileName = (String)values[1];

        // Messages appear only while the dialog is up, so a failure published after it is
        // dismissed shows nothing.
        if (dialogLoading.isShowing()) {
            if (result == null || !result.isSuccess()) {
                // Only the message that carries a reason names the file; the fallback uses the
                // generic title and text.
                if (result != null && result.getReason() != null){
                    MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.delete) + " " + fileName,
                            MainActivity.mThisActivity.getString(R.string.failed) + ": " + result.getReason());
                }else{
                    MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.delete),
                            MainActivity.mThisActivity.getString(R.string.failed));
                }
            }
        }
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

        // Only the first path in the list is passed on, whatever the outcome of each delete.
        MainActivity.mThisActivity.OnFolderDeleted(files.get(0));
    }


    @Override
    protected void onBackgroundError(Exception e) {

    }
}
