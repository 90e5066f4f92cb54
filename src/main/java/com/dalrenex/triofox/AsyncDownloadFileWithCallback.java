/*
 * Downloads a cloud file into the cache while a dialog is shown, then passes the cloud path to a
 * DownloadCallback. doInBackground first looks up the file node for its size and cache state, then
 * passes this object to DownloadFileToCache as the status callback. Status updates set currentSize
 * and totalSize and trigger onProgressUpdate. onPostExecute dismisses the dialog and calls the
 * listener on success or shows a toast on failure.
 */
package com.dalrenex.triofox;

import android.util.Log;
import android.widget.Toast;

public class AsyncDownloadFileWithCallback extends AdvancedAsyncTask<String, Integer, String> implements DownloadStatusCallBack {

    private static final String TAG = "AsyncDownloadFileWithCallback";


    public interface DownloadCallback {
        /**
         * deleteFileAfterUse is true when the file was not in the cache before this download.
         */
        void downloadCallBack(String cacheItem , boolean deleteFileAfterUse);
    }

    private DownloadCallback listener;

    private long currentSize = 0;
    private long totalSize = 0;

    private boolean deleteFileAfter = false;

    AsyncDownloadFileWithCallback(DownloadCallback listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String cloudpath = params[0];
        try {

            FileNode fileNode = GladFileMgr.GFMGetFileNode(cloudpath);
            if (fileNode != null) {
                // This size is passed to the download and is then replaced by the totals from
                // OnDownLoadStatusChanged.
                totalSize = fileNode.getSize();
                if (!fileNode.fileinCache) {
                    deleteFileAfter = true;
                }
            }

            DownloadResult dresult = GladFileMgr.DownloadFileToCache(cloudpath, totalSize, this, true);
            if ((dresult != null) && dresult.isSuccess()) {
                // Returns the cloud path, not the cache name, so the listener works from the path.
                return cloudpath;
            }
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDownloadFileWithCallback, doInBackground: " + cloudpath + ", " + e.getMessage());
        }

        return null;
    }

    private DialogLoading dialogLoading;

    private void reportProgress(long progress, long total) {
        if(dialogLoadingProgress != null && total != 0) {
            // The percentage is progress*100/total; for example, 512 of 2048 bytes gives 25.
            // Values above 100 are capped, and a total of 0 skips this step so nothing is divided
            // by zero.
            int actualProgress = (int) ((progress * 100) / total);
            if (actualProgress > 100) {
                actualProgress = 100;
            }
            dialogLoadingProgress = new DialogLoading.Builder(MainActivity.mThisActivity)
                    .setMessage(MainActivity.mThisActivity.getString(R.string.please_wait) + " (" + actualProgress + "%)")
                    .create();
            dialogLoadingProgress.show();
        }
    }

    @Override
    protected void onPreExecute() {
        try {
            if (MainActivity.mThisActivity != null) {
                dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
                        .setTitle(MainActivity.mThisActivity.getString(R.string.downloading))
                        .setMessage(MainActivity.mThisActivity.getString(R.string.please_wait))
                        .create();
                dialogLoading.show();
            }
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDownloadFileWithCallback, onPreExecute: " + e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String cloudpath) {
        try {
            // Null check, because onPreExecute creates the dialog only when an activity exists.
            if (dialogLoading != null && dialogLoading.isShowing())
                dialogLoading.dismiss();

            if (cloudpath != null) {
                listener.downloadCallBack(cloudpath, deleteFileAfter);
            } else {
                MainActivity.mThisActivity.runOnUiThread(() ->
                        Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.failed_complete_operation), Toast.LENGTH_LONG).show());
            }

        } catch (Exception e) {
            Log.e("GladProvider", "MainActivity, downloadCallBack: " + e.getMessage());
        }
    }

    @Override
    protected void onProgressUpdate(Integer...values) {
        // The published value is ignored; this reads the fields set by OnDownLoadStatusChanged
        // instead.
        reportProgress(currentSize, totalSize);
    }

    @Override
    public void OnDownLoadStatusChanged(Integer totalDownload, Integer currentDownload) {
        // Called during the download; publishProgress then hands the update to onProgressUpdate.
        totalSize = totalDownload;
        currentSize = currentDownload;
        publishProgress((int) currentSize);
    }

    private DialogLoading dialogLoadingProgress;


    @Override
    protected void onBackgroundError(Exception e) {

    }
}
