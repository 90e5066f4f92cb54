/*
 * Lists a remote directory through GladFileMgr.GFMListDir in the background, and m_Syced picks the
 * synced listing. Dir and SyncedDir start the task and wait on get(), so callers receive a
 * DirResult, or null if the wait fails. getClient builds a storage client from saved settings.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class AsyncDir extends AdvancedAsyncTask<String, Integer, DirResult> {

    /**
     * Must be set before execute, as SyncedDir does, because doInBackground reads it on the
     * worker.
     */
    public boolean m_Syced = false;

    @Override
    protected DirResult doInBackground(String...v)
    {
        DirResult dirresult = null;
        String dir = v[0];

        try {
            dirresult = GladFileMgr.GFMListDir(dir, m_Syced);
        } catch (Exception e) {
            // An exception becomes a failed DirResult, but a null returned by GFMListDir is passed
            // through as null.
            dirresult = new DirResult();
            dirresult.setSuccess(false);
            Log.e("GladProvider", "AsyncDir, doInBackground: " + e.getMessage());
        }

        return dirresult;
    }

    public static WcfClientLibStorage getClient()
    {
        GladSettings mSettings = new GladSettings();
        String token = mSettings.GetSetting("ltoken");
        String endPoint = mSettings.GetSetting("lendpoint");
        // Settings are closed right after both reads; the method returns null unless "ltoken" and
        // "lendpoint" are both stored.
        mSettings.Close();

        WcfClientLibStorage client = null;
        if (token != null && endPoint != null)
        {
            client = new WcfClientLibStorage(null, token, null);
            client.updateUserEndPoint(endPoint);
        }
        return client;
    }

    public static DirResult Dir(String dir)
    {
        DirResult dirResult = null;
        try {
            AsyncDir dirTask = new AsyncDir();
            dirTask.execute(dir);
            // Waits for doInBackground to finish before returning.
            dirResult = dirTask.get();
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDir, Dir: " + e.getMessage());
        }
        return dirResult;

    }

    public static DirResult SyncedDir(String dir)
    {
        DirResult dirResult = null;

        try {
            AsyncDir dirTask = new AsyncDir();
            dirTask.m_Syced = true;
            dirTask.execute(dir);
            dirResult = dirTask.get();
        } catch (Exception e) {
            Log.e("GladProvider", "AsyncDir, SyncedDir: " + e.getMessage());
        }
        return dirResult;

    }

    @Override
    protected void onBackgroundError(Exception e) {

    }
}
