/*
 * Downloads one cloud file into the local cache and returns the string held in the download
 * result's context. DownloadFile hands that string back as the cache name after running the task
 * and waiting on it.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncDownloadFile extends AdvancedAsyncTask<String, Integer, String> {

    @Override
    protected String doInBackground(String...v)
    {
        String cloudpath = v[0];
        try {
            // A size of 0 and a null callback are passed, so no progress is reported.
            DownloadResult dresult = GladFileMgr.DownloadFileToCache(cloudpath, 0L, null, true);
            if ((dresult != null) && dresult.isSuccess())
                return dresult.getContext();
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDownloadFile, doInBackground: " + cloudpath + ", " + e.getMessage());
        }

        // A failed result and an exception both yield null.
        return null;
    }

    public static String DownloadFile(String cloudPath)
    {
        String cacheName = null;
        try {
            AsyncDownloadFile dirTask = new AsyncDownloadFile();
            dirTask.execute(cloudPath);
            cacheName = dirTask.get();
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDownloadFile, DownloadFile: " + cloudPath + ", " + e.getMessage());
        }
        return cacheName;

    }

    @Override
    protected void onBackgroundError(Exception e) {

    }
}
