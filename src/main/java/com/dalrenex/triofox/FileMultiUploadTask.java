/*
 * Uploads a batch of local files one at a time with HTTP PUT to a single server URL, showing a
 * progress dialog, and holds a partial wake lock while the batch runs. Each request carries a
 * token header and the URL-encoded cloud path in another header, and the file body is streamed in
 * 1024-byte chunks. When there is no connection, the file is instead copied to a numbered temp
 * file on its own thread and recorded as a SYNCPUT task for later. Progress is measured in bytes
 * across the whole batch, capped at 99 until the server accepts the file. Afterwards the activity
 * fragment is refreshed and the shared mUploadOfflineAction flag decides whether an offline notice
 * is shown.
 */
package com.dalrenex.triofox;

import static com.dalrenex.triofox.MainActivity.mThisActivity;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The caller must set mUrl and mToken before running; doInBackground reads them for every file.
 */
public class FileMultiUploadTask  extends AdvancedAsyncTask<ArrayList<UploadItem>, Integer, Void> {

    private DialogProgress mDialog;
    String mCloudFullPath;
    String mLocalFullPath;
    public MainActivity mActivity;
    public String mToken;
    public String mUrl;
    /**
     * totalSize and totalTransfer count bytes over the whole batch and are never reset, so percent
     * stays relative to all files.
     */
    long totalSize = 0;
    long totalTransfer = 0;
    /**
     * Static, so the ".tN" suffix keeps increasing across every task in the process and each
     * queued copy gets its own name.
     */
    private static int tempCount = 1;

    @Override
    protected void onPreExecute() {
        mDialog = new DialogProgress(mThisActivity);
        mDialog.setMessage(mThisActivity.getString(R.string.uploading) + "...");
        mDialog.setIndeterminate(false);
        mDialog.setProgress(0);
        mDialog.show();
    }

    @Override
    protected Void doInBackground(final ArrayList<UploadItem>... params) {
        // If the wake lock cannot be created or acquired, the error is logged and the upload
        // continues without it.
        PowerManager.WakeLock wLock = null;
        try
        {
            PowerManager pm = (PowerManager) mThisActivity.getSystemService(Context.POWER_SERVICE);
            wLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mThisActivity.getString(R.string.productname) + ":UploadDownload");
            wLock.acquire();
        } catch (Exception ex)
        {
            Log.e("GladProvider","FileMultiUploadTask, doInBackground 1: " + ex.getMessage());
        }

        try
        {
            int percent = 0;
            ArrayList<UploadItem> arrUploadItem = params[0];
            for (int iInputFile = 0; iInputFile < arrUploadItem.size(); iInputFile++)
            {
                // The sum is taken before any transfer so the first file's progress is already a
                // share of the whole batch.
                totalSize += new File(arrUploadItem.get(iInputFile).LocalFilePath).length();
            }

            for (int i = 0; i < arrUploadItem.size(); i++) {
                String temp_cloudPath = arrUploadItem.get(i).CloudFilePath;

                final File localFile = new File(arrUploadItem.get(i).LocalFilePath);
                final long length = localFile.length();
                long lengthToGo = length;

                FileInputStream fis = new FileInputStream(localFile);
                byte[] buffer = new byte[1024];
                long totalCopy = 0;

                // Every file goes to the same URL; only the x-glad-altpath header tells the server
                // where it belongs.
                URL url = new URL(mUrl);
                HttpURLConnection httpCon = WcfClientLibBase.getHttpConnection(url);

                httpCon.setRequestMethod("PUT");
                httpCon.setDoOutput(true);

                httpCon.addRequestProperty("x-glad-token", mToken);
                String encodedCloudFullFilePath = arrUploadItem.get(i).CloudFilePath;
                // With UTF-8 form encoding, "/a b/c.txt" becomes "%2Fa+b%2Fc.txt", so separators
                // and spaces fit in a header value.
                encodedCloudFullFilePath = URLEncoder.encode(encodedCloudFullFilePath, "UTF-8");
                httpCon.addRequestProperty("x-glad-altpath", encodedCloudFullFilePath);
                // The request declares exactly the file length, so the loop below must write that
                // many bytes.
                httpCon.setFixedLengthStreamingMode(length);


                // Checked per file before getOutputStream, so nothing is sent for an offline file
                // and its bytes never count toward progress.
                if(!Connectivity.isConnected(mThisActivity)){
                    // offline: queue a copy of the file as a pending sync task
                    mLocalFullPath = localFile.getPath();
                    mCloudFullPath = temp_cloudPath;

                    final String localFullPath = localFile.getPath();
                    final String cloudFullPath = temp_cloudPath;
                    // Taken here rather than inside the thread, so each thread captures its own
                    // suffix.
                    final int count = tempCount++;
                    final long currentLength = length;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // For example "/x/photo.jpg" with count 3 becomes
                                // "/x/photo.jpg.t3".
                                String tele = localFullPath + ".t" + count;
                                boolean result = FileOpenInManager.copyFile(localFullPath, tele);
                                if (result) {
                                    TaskManager taskManager = new TaskManager(mThisActivity);
                                    taskManager.Open();
                                    taskManager.AddTask("SYNCPUT", cloudFullPath, tele, "delAfterSucceed", currentLength);
                                    taskManager.Close();
                                    mThisActivity.mUploadOfflineAction = true;
                                    // The original is removed from the cache only after the task
                                    // has been stored.
                                    FileUtils.deleteFileIfInCache(String.valueOf(localFile));
                                } else {
                                    try {
                                        // A failed copy may leave a partial file, which is removed
                                        // so no task points at it.
                                        File tmp = new File(tele);
                                        tmp.delete();
                                    } catch (Exception ex) {
                                        Log.e("GladProvider","FileMultiUploadTask, doInBackground 3: " + ex.getMessage());
                                    }

                                }
                            } catch (Exception ex) {
                                Log.e("GladProvider","FileMultiUploadTask, doInBackground 4: " + ex.getMessage());
                            }
                        }
                    });
                    thread.start();
                    continue;
                }

                OutputStream os = httpCon.getOutputStream();
                // The three-value form makes onProgressUpdate show "file i+1 of size" as well as
                // the percent.
                publishProgress(percent, i + 1, arrUploadItem.size());
                // file streaming
                while (totalCopy < length) {

                    int lengthToCopy = 1024;
                    // A 2500-byte file is read as 1024, 1024 and then 452 bytes.
                    if (lengthToGo <= 1024) {
                        lengthToCopy = (int) lengthToGo;
                    }

                    lengthToCopy = fis.read(buffer, 0, lengthToCopy);
                    if (lengthToCopy < 0) {
                        // A file shorter than its measured length ends the whole batch through the
                        // IOException handler below.
                        throw new IOException("Unexpected end of file");
                    }
                    os.write(buffer, 0, lengthToCopy);
                    os.flush();

                    totalCopy += lengthToCopy;
                    lengthToGo -= lengthToCopy;
                    totalTransfer += lengthToCopy;
                    // With totalSize 4000 and totalTransfer 2000, percent is 0.5 × 99 = 49.
                    percent = (int)((((float)totalTransfer) / totalSize) * 99f);
                    publishProgress(percent);
                }
                fis.close();
                os.close();
                os.flush();
                // Blocks until the server answers the completed body.
                int code = httpCon.getResponseCode();
                if (code < 300) {
                    percent = 100;
                    publishProgress(percent);
                    // After a status below 300 the local file is removed, but only if it sits in
                    // the cache.
                    FileUtils.deleteFileIfInCache(String.valueOf(localFile));
                } else {
                    // Every failed status shows a message. A 409 is reported as a locked file
                    // instead of the server's own text.
                    if (code >= 300) {
                        // Read on the background thread so the UI runnable needs no network
                        // access.
                        final String response = httpCon.getResponseMessage();
                        mThisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(mThisActivity, TextUtils.isEmpty(response) ? mThisActivity.getString(R.string.failed_upload) : mThisActivity.getString(R.string.failed_upload_response) + (code == 409 ? mThisActivity.getString(R.string.file_locked) : response), Toast.LENGTH_LONG).show();
                                } catch (Exception ex) {
                                    Log.e("GladProvider","FileMultiUploadTask, doInBackground 2: " + ex.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        } catch (MalformedURLException murle)
        {
            // A bad mUrl is only logged; the user sees no message.
            Log.e("GladProvider","FileMultiUploadTask, doInBackground 5: " + murle.getMessage());
            murle.printStackTrace();
        } catch (IOException ioe) {
            // Any I/O failure stops the remaining files and shows the exception text briefly.
            Log.e("GladProvider","FileMultiUploadTask, doInBackground 6: " + ioe.getMessage());
            final IOException ioexception = ioe;
            mThisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Toast.makeText(mThisActivity, mThisActivity.getString(R.string.failed_upload_response) + ioexception.getMessage(), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex)
                    {
                        Log.e("GladProvider","FileMultiUploadTask, doInBackground 7: " + ex.getMessage());
                    }
                }
            });

        } catch (Exception ex) {
            // Other failures are reported the same way and also skip the rest of the batch.
            Log.e("GladProvider","FileMultiUploadTask, doInBackground 8: " + ex.getMessage());
            final Exception exception = ex;
            mThisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Toast.makeText(mThisActivity, mThisActivity.getString(R.string.failed_upload_response) + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex1)
                    {
                        Log.e("GladProvider","FileMultiUploadTask, doInBackground 9: " + ex1.getMessage());
                    }
                }
            });
        } finally {

            // Released in finally so the lock is dropped whether the loop finishes or throws.
            if (wLock != null) wLock.release();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... params) {
        // params[0] is always the percent; index and total come only with the first update of each
        // file.
        mDialog.setProgress(params[0]);
        if (params.length > 2) {
            int idx = params[1];
            int total = params[2];
            mDialog.setMessage(String.format(mThisActivity.getString(R.string.uploading_files), idx, total));
        }
    }
    @Override
    protected void onPostExecute(Void res) {
        try
        {
            mDialog.dismiss();
            // Both branches refresh; only an upload started as an upload action also gets
            // OnFinishUploadIntent.
            if (!mThisActivity.mUploadAction
                    ) {
                mActivity.refreshCurrentFragment();
            } else {
                mActivity.refreshCurrentFragment();
                mThisActivity.OnFinishUploadIntent();
            }

            // The flag is cleared after the notice so later uploads don't show it unless another
            // copy thread sets it again.
            if(mThisActivity.mUploadOfflineAction) {


                Toast.makeText(mThisActivity, mThisActivity.getString(R.string.file_upload_offline), Toast.LENGTH_LONG).show();
                mThisActivity.mUploadOfflineAction = false;
            }

        } catch (Exception ex)
        {
            Log.e("GladProvider","FileMultiUploadTask, onPostExecute: " + ex.getMessage());
        }
    }

    /**
     * Errors are already handled inside doInBackground, so nothing is done here.
     */
    @Override
    protected void onBackgroundError(Exception ex) {

    }

}
