/*
 * Downloads one remote file into the cache in the background, then either copies it to a chosen
 * folder or opens it. doInBackground holds a partial wake lock, derives a plain file name from the
 * path and retries the cache download up to five times. mDstFolder decides between copying and
 * handing the node to FileOpenInManager. Progress arrives through OnDownLoadStatusChanged, which
 * stores the sizes and triggers onProgressUpdate. onPostExecute dismisses the loading dialog,
 * alerts on failure and opens the saved file when no folder was set. mDstFolder, mFileNode and
 * mAppInfo must be set before execution, since doInBackground reads them.
 */
package com.dalrenex.triofox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;

// not only download file, but also open the file
public class DownloadAsyncTask3 extends AdvancedAsyncTask<String, Integer, DownloadResult> implements DownloadStatusCallBack {
    String flatFile = null;
    private DialogLoading dialogLoading;
    private DialogLoading dialogLoadingProgress;
    File saveFile = null;
    public String mDstFolder = null;
    public ApplicationInfo mAppInfo = null;
    public FileNode mFileNode = null;
    long currentSize = 0, totalSize = 0;
    String file = null;

    /**
     * Turns bytes into a whole percentage clamped to 100, e.g. 750 of 1000 gives 75. It acts only
     * when dialogLoadingProgress is already non-null and max is not 0.
     */
    public void reportProgress(long progress, long max) {
        if (dialogLoadingProgress != null) {
            if (max == 0)
                return;
            // The multiplication is done in long, so large byte counts do not overflow before the
            // division.
            int percentage = (int) ((progress * 100) / max);
            if (percentage > 100)
                percentage = 100;
            dialogLoadingProgress = new DialogLoading.Builder(MainActivity.mThisActivity)
                    .setMessage(MainActivity.mThisActivity.getString(R.string.please_wait) + " (" + percentage + "%" + ")").create();
            dialogLoadingProgress.show();
        }
    }

    /**
     * Expected size passed to each download attempt until a status callback replaces it.
     */
    public DownloadAsyncTask3(long size) {
        totalSize = size;
    }

    @Override
    protected void onPreExecute() {
        try {
            if (MainActivity.mThisActivity != null) {
                MainApplication mainApp = (MainApplication) MainActivity.mThisActivity.getApplicationContext();

                dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity).setTitle(MainActivity.mThisActivity.getString(R.string.downloading)).setMessage(MainActivity.mThisActivity.getString(R.string.please_wait)).create();
                dialogLoading.show();
            }
        } catch (Exception e) {
            Log.e("GladProvider", "DownloadAsyncTask3, onPreExecute: " + e.getMessage());
        }

    }

    @Override
    public void OnDownLoadStatusChanged(Integer max, Integer progress) {
        totalSize = max;
        currentSize = progress.intValue();
        publishProgress(progress);
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        file = params[0];
        DownloadResult dresult = new DownloadResult();
        PowerManager.WakeLock wakeLock = null;
        try {
            try {
                // A wake lock failure is only logged and the download goes ahead; the finally
                // releases the lock when one was created.
                PowerManager pm = (PowerManager) MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainActivity.mThisActivity.getString(R.string.productname) + ":UploadDownload");
                wakeLock.acquire();
            } catch (Exception e) {
                Log.e("GladProvider", "DownloadAsyncTask3, doInBackground 1: " + e.getMessage());
            }

            try {
                // Example: "/docs/a/report.pdf@@3" gives "report.pdf@@3" after the last slash;
                // having no "@m#", it is cut at "@@" to "report.pdf". The "@@" cut is tried only
                // when "@m#" is absent.
                int spos = file.lastIndexOf('/');
                if (spos < 0) {
                    flatFile = file;
                } else {
                    flatFile = file.substring(spos + 1);
                }
                int idx_metadata = flatFile.lastIndexOf("@m#");
                if (idx_metadata != -1)
                    flatFile = flatFile.substring(0, idx_metadata);
                else {
                    int idx_version = flatFile.lastIndexOf("@@");
                    if (idx_version != -1)
                        flatFile = flatFile.substring(0, idx_version);
                }
                // try up to five times...
                for (int i = 0; i < 5; i++) {
                    // Each attempt passes this task as the status callback; if all five fail,
                    // dresult holds the last failure.
                    dresult = GladFileMgr.DownloadFileToCache(file, totalSize, this, true);
                    if (dresult.isSuccess())
                        break;
                }

                if (dresult.isSuccess()) {
                    String cacheContext = dresult.getContext(); // cache file path
                    // With a folder, the cache file is copied under the derived name and the
                    // copy's outcome sets success. Without one, saveFile points at the cache file
                    // for onPostExecute to open, and a file node is also passed to OpenInAction
                    // with a flag telling whether mAppInfo is set.
                    if (mDstFolder != null) {
                        saveFile = new File(mDstFolder, flatFile);
                        boolean b = FileOpenInManager.copyFile(cacheContext, saveFile.getPath());
                        dresult.setSuccess(b);
                    } else {
                        saveFile = new File(cacheContext);
                        if (mFileNode != null) {
                            if (mAppInfo != null)
                                FileOpenInManager.OpenInAction(file, mFileNode, true);
                            else
                                FileOpenInManager.OpenInAction(file, mFileNode, false);
                        }
                    }
                }


            } catch (Exception e) {
                // Exceptions are only logged, and dresult keeps whatever it held, such as the last
                // download result or the initial default.
                Log.e("GladProvider", "DownloadAsyncTask3, doInBackground 2: " + e.getMessage());
            }
        } finally {
            Log.e("GladProvider", "DownloadAsyncTask3, doInBackground finaly");
            if (wakeLock != null)
                wakeLock.release();
        }
        return dresult;
    }

    @Override
    protected void onBackgroundError(Exception error) {

    }

    @Override
    protected void onProgressUpdate(Integer... upProgress) {
        // Reads the sizes stored by OnDownLoadStatusChanged rather than the published value.
        reportProgress(currentSize, totalSize);

    }

    protected void openFileOld(String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), MainActivity.GetMimeType(fileName));
        MainActivity.mThisActivity.startActivity(intent);
    }

    /**
     * A result with a null reason shows nothing.
     */
    public void showAlert(Result results) {
        String reason = results.getReason();
        if (reason != null)
            MainActivity.mThisActivity.showAlert(reason);
    }

    public void showAlert(String alert) {
        MainActivity.mThisActivity.showAlert(alert);
    }

    /**
     * The MIME type is tried from MimeTypeMap by URI extension, then URLConnection by name, then
     * MainActivity.GetMimeType on the local name.
     */
    protected void openFile(File saveFile, String localName) {
        Uri path = Uri.fromFile(saveFile);
        String extension = MimeTypeMap.getFileExtensionFromUrl(path.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null) {
            // Try to use a content type to get the mime type from extension...
            mimeType = URLConnection.guessContentTypeFromName(path.toString());

            if (mimeType == null) {
                // As a last resort try getting the mime type from the
                // MainActivity class
                mimeType = MainActivity.GetMimeType(localName);
            }
        }

        // With mAppInfo, the intent is limited to that app's package and any failure is only
        // logged. Without it, the system picks a viewer, and only ActivityNotFoundException leads
        // to a user alert.
        if (mAppInfo != null) {
            try {
                String pkgName = mAppInfo.packageName;
                PackageManager pm = MainActivity.mThisActivity.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(pkgName);
                intent.setDataAndType(path, mimeType);
                // setFlags replaces any earlier flags, leaving only the write grant.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                MainActivity.mThisActivity.startActivity(intent);
            } catch (Exception e) {
                Log.e("GladProvider", "DownloadAsyncTask3, openFile 1: " + e.getMessage());
            }
        } else {
            try {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setDataAndType(path, mimeType);
                newIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                MainActivity.mThisActivity.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("GladProvider", "DownloadAsyncTask3, openFile 2: " + e.getMessage());
                showAlert(MainActivity.mThisActivity.getString(R.string.file_downloaded_not_app));
            }
        }

    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        try {
            // Files copied to a folder succeed silently here; only results without a folder are
            // opened.
            if (dialogLoading.isShowing())
                dialogLoading.dismiss();
            if (!result.isSuccess())
                showAlert(result);
            else if (mDstFolder == null)
                openFile(saveFile, flatFile);
        } catch (Exception e) {
            Log.e("GladProvider", "DownloadAsyncTask3, onPostExecute: " + e.getMessage());
        }
    }

}
