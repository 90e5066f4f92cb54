/*
 * Runs a long-lived background service that keeps local folders and a file cache in step with a
 * cloud account through four endless worker threads started in onCreate. The task thread loads the
 * configured folders and then keeps running the next queued task, pacing itself by connectivity, a
 * Wi-Fi-only setting, charging state and battery level; the scan thread periodically asks every
 * loaded folder to scan for cloud changes. The poll thread fetches file changes since a stored
 * change id, dispatches them through HandleFileChanges and persists the new id, while the command
 * thread polls for remote commands such as a device wipe. All four wait while no login token and
 * endpoint are stored, and the task and scan threads share m_LocalFolders, which LoadLocalFolders
 * replaces as a whole. Bound clients send messages through a Messenger whose handler, on the main
 * looper, reloads or rescans the folders.
 */
package com.dalrenex.triofox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class DropFolderService extends Service {
    /**
     * Generation counter for the folder list: each LoadLocalFolders call bumps it, folders still
     * configured are stamped with the new value, and any folder left with an older value is
     * stopped.
     */
    static int mVer = 1;
    /**
     * Only ever replaced by assignment in LoadLocalFolders, never edited in place, so a reader
     * that copies the reference into a local keeps walking one consistent list.
     */
    ArrayList<LocalFolder> m_LocalFolders = new ArrayList<LocalFolder>();
    Thread mTaskThread = null;
    Thread mScanThread = null;
    Thread mCmdThread = null;
    Thread mPollThread = null;
    /**
     * A non-zero value ends the task thread's idle wait at its next 10-second check, and that
     * thread then resets it to 0.
     */
    public static int mTaskVer = 0;

    /**
     * Static, so shared by every caller of the two methods below; it is created lazily by
     * whichever of them runs first.
     */
    private static HashSet<FileOpenInManager> mFilesUnderMonitor;

    /**
     * A null manager is only logged and ignored.
     */
    public static void addFileUnderMonitor(FileOpenInManager manager){
        if(manager==null){
            Log.i("openin", " add file monitor manager null");
            return;
        }

        Log.i("openin", "DropFolderService addFileUnderMonitor file = "+manager.mLocalFullPath);
        if(mFilesUnderMonitor==null){
            mFilesUnderMonitor = new HashSet<>();
        }
        mFilesUnderMonitor.add(manager);
    }

    /**
     * Stops and removes the first monitored manager whose cloud path equals the given path exactly
     * (compareTo returns 0); a path that matches nothing leaves the set unchanged.
     */
    public static void removeFileUnderMonitor(String cloudFilePath){
        if(cloudFilePath==null){
            Log.i("openin", " remove file monitor manager null");
            return;
        }
        // Nothing has been added yet, so an empty set is created and there is nothing to remove.
        if(mFilesUnderMonitor==null){
            mFilesUnderMonitor = new HashSet<>();
            return;
        }
        Log.i("openin", "DropFolderService removeFileUnderMonitor file = "+cloudFilePath);
        for (FileOpenInManager fm: mFilesUnderMonitor) {

            if(fm.mCloudFullPath.compareTo(cloudFilePath)==0){
                fm.stopWatching();
                // The break right after remove is required: continuing the for-each over a HashSet
                // after removing from it would throw ConcurrentModificationException.
                mFilesUnderMonitor.remove(fm);
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        // On Android O and later the service is moved to the foreground with its notification
        // before any other setup runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }

        Log.d("MyService", "onCreate");
        // Static handle used by the worker threads for connectivity checks and by the message
        // handler as the toast context.
        mainSvc = this;

        // The task database schema is prepared here, before the task thread begins calling
        // ProcessNextTask.
        TaskManager tm = new TaskManager(this);
        tm.Open();
        tm.InitializeSchema();
        tm.Close();

        // The poll and command threads both read LocalHostId; it is made here, before they start,
        // so they cannot each store an id of their own.
        GladSettings hs = new GladSettings();
        if (hs.GetSetting("LocalHostId") == null)
            hs.SetSettings("LocalHostId", UUID.randomUUID().toString());
        hs.Close();

        // Task thread: processes queued tasks one at a time for as long as the process lives.
        mTaskThread = new Thread(() -> {

            // Folders are loaded once here; later reloads come only from MSG_ATTACHFOLDER_CHANGED.
            LoadLocalFolders();
            while (true) {
                GladSettings st = new GladSettings();
                String token = st.GetSetting("ltoken");
                String endpoint = st.GetSetting("lendpoint");
                st.Close();

                // Both a token and an endpoint must be stored; until then the thread rechecks
                // every 30 seconds.
                if (token == null || endpoint == null) {
                    try {
                        Thread.sleep(30000);
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait Exception 1: " + ex.getMessage());
                    }
                    continue;
                }

                // Do the work
                while (true) {
                    // Any exception, including an interrupted sleep, is logged and the work loop
                    // restarts; once a token has been seen this thread never returns to the token
                    // check above.
                    try {
                        while (true) {
                            if (!Connectivity.isConnected(mainSvc)) {
                                Thread.sleep(30000);
                                continue;
                            }
                            // When not on Wi-Fi, the "syncWifiOnly" setting is read; only a
                            // case-insensitive "true" enables it, and a missing value counts as
                            // false.
                            if (!Connectivity.isConnectedWifi(mainSvc)) {
                                st = new GladSettings();
                                String syncWifi = st.GetSetting("syncWifiOnly");
                                boolean syncWifiOnly = false;
                                if (syncWifi != null && syncWifi.compareToIgnoreCase("true") == 0)
                                    syncWifiOnly = true;
                                st.Close();
                                if (syncWifiOnly) {
                                    Thread.sleep(30000);
                                    continue;
                                }
                            }
                            TaskManager tm2 = new TaskManager(this);
                            tm2.Open();
                            // When ProcessNextTask returns false the thread idles for up to 10 ×
                            // 10 s = 100 s, leaving early if mTaskVer was raised; when it returns
                            // true the next task runs without this wait.
                            boolean needWait = tm2.ProcessNextTask();
                            tm2.Close();
                            if (!needWait) {
                                for (int i = 0; i < 10; i++) {
                                    Thread.sleep(10000);
                                    if (mTaskVer != 0) {
                                        mTaskVer = 0;
                                        break;
                                    }
                                }
                            }
                            // While charging there is no extra delay; otherwise the delay depends
                            // on battery level: below 50 waits 180 s, 50–79 waits 60 s, 80–89
                            // waits 30 s, 90–94 waits 15 s, and 95 or more waits nothing. For
                            // example, level 85 gives 30 s.
                            if(MainActivity.androidIsCharging){
                                continue;
                            }
                            // if NOT charging
                            Log.d("TaskManager", "drop thread:  NOT androidIsCharging");
                            if(MainActivity.androidBatteryLevel<50){
                                Thread.sleep(180000);
                            }else if(MainActivity.androidBatteryLevel<80){
                                Thread.sleep(60000);
                            }else if(MainActivity.androidBatteryLevel<90){
                                Thread.sleep(30000);
                            }else if(MainActivity.androidBatteryLevel<95){
                                Thread.sleep(15000);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait for task exception: " + ex.getMessage());
                    }
                }
            }
        });
        mTaskThread.start();

        // Scan thread: triggers a cloud-change scan of every loaded folder at intervals shortened
        // by Wi-Fi.
        mScanThread = new Thread(() -> {
            while (true) {
                GladSettings st = new GladSettings();
                String token = st.GetSetting("ltoken");
                String endpoint = st.GetSetting("lendpoint");
                st.Close();

                if (token == null || endpoint == null) {
                    try {
                        Thread.sleep(30000);
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait for token exception: " + ex.getMessage());
                    }
                    continue;
                }
                while (true) {
                    //special logic for wlan
                    try {
                        // Waits out offline periods in 30-second steps, then sleeps in 120-second
                        // slices up to ten times, stopping after a slice once Wi-Fi is up, so a
                        // scan follows after 2 minutes on Wi-Fi or 20 minutes without it.
                        while (true) {
                            if (!Connectivity.isConnected(mainSvc)) {
                                Thread.sleep(30000);
                                continue;
                            }
                            for (int i = 0; i < 10; i++) {
                                Thread.sleep(120000);
                                if(Connectivity.isConnectedWifi(mainSvc)){
                                    break;
                                }
                            }
                            break;
                        }
                    } catch (Exception ex) {
                        // An interrupted wait is only logged; the scan below still runs.
                        Log.e("GladProvider", "DropFolderService, Wait for sync down exception: " + ex.getMessage());
                    }

                    // Do the work = wlan or 20 minutes
                    Log.d("TaskManager", "Start scan");
                    // Taking a local copy of the reference means a concurrent LoadLocalFolders,
                    // which swaps in a new list, cannot change the list this loop is walking.
                    ArrayList<LocalFolder> tmpLocalFolders = m_LocalFolders;
                    // With no folders configured the thread goes straight back to waiting.
                    if (tmpLocalFolders == null || tmpLocalFolders.size() == 0)
                        continue;
                    for (int i = 0; i < tmpLocalFolders.size(); i++) {
                        LocalFolder lf = tmpLocalFolders.get(i);
                        lf.ScanForCloudChanges();
                    }
                }
            }
        });
        mScanThread.start();

        // Poll thread: fetches file-change batches from the server and applies them to the local
        // cache.
        mPollThread = new Thread(() -> {
            String deviceModel = "Android";
            try {
                deviceModel = Build.MODEL;
            } catch (Exception ex) {
                Log.e("GladProvider", "DropFolderService, Wait for model exception: " + ex.getMessage());
            }

            // LocalHostId is normally already stored by onCreate; the fallback here only creates
            // one if it is still missing.
            GladSettings st = new GladSettings();
            String LocalHostId = st.GetSetting("LocalHostId");
            if (LocalHostId == null) {
                LocalHostId = UUID.randomUUID().toString();
                st.SetSettings("LocalHostId", LocalHostId);
            }
            String LastChangeId = st.GetSetting("LastChangeId");
            st.Close();

            // configVer starts at "0" and is then replaced by the server's last config change
            // version, which is sent back with every poll.
            String configVer = "0";
            // A missing or empty change id becomes "0", so Long.parseLong in HandleFileChanges
            // always receives a number.
            if (LastChangeId == null || LastChangeId.isEmpty())
                LastChangeId = "0";

            while (true) {
                st = new GladSettings();
                String token = st.GetSetting("ltoken");
                String endpoint = st.GetSetting("lendpoint");
                st.Close();

                if (token == null || endpoint == null) {
                    try {
                        Thread.sleep(30000);
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait for token 2 exception: " + ex.getMessage());
                    }
                    continue;
                }

                // One storage client is built per login and reused until the token is dropped.
                WcfClientLibStorage mStorageClient = new WcfClientLibStorage(this, token, null);
                mStorageClient.updateUserEndPoint(endpoint);
                Log.d("PollThread", "login, now starts");
                // 15 seconds between polls until a successful response supplies the server's
                // interval.
                long sleepTime = 15000;
                while (true) {
                    try {
                        while (!Connectivity.isConnected(mainSvc)) {
                            Thread.sleep(30000);
                            Log.d("PollThread", "not connectd to main activitiy");
                        }

                        // Polling happens only while the main activity has its view pager set;
                        // otherwise the loop just sleeps.
                        if(MainActivity.mThisActivity.mViewPager2!=null){
                            // Do the work
                            SysStatusResult sr = mStorageClient.JsonPollSysStatus(LastChangeId, LocalHostId, configVer);
                            if (MainActivity.mThisActivity != null)
                                MainActivity.mThisActivity.getBatteryStatus();
                            if (sr == null || !sr.isSuccess()) {
                                if (sr == null)
                                    Log.d("PollThread", "null result");
                                else {
                                    Log.d("PollThread", "failed:" + sr.getReason());
                                    // On an expired session the stored token and endpoint are
                                    // deleted; the break below leaves this polling loop, so the
                                    // outer loop finds no token and waits for a new login.
                                    if (sr.getReason().compareTo("SESSION_TOKEN_EXPIRED") == 0) {
                                        //clear the old token
                                        st = new GladSettings();
                                        st.DelSettings("ltoken");
                                        st.DelSettings("lendpoint");
                                        st.Close();

                                        if (MainActivity.mThisActivity != null) {
                                            MainActivity.mThisActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // The expiry callback runs on the UI thread and only
                                                        // when autoLogin is false.
                                                        if (MainActivity.mThisActivity.autoLogin == false)
                                                            MainActivity.mThisActivity.afterTokenExpired();
                                                    } catch (Exception ex) {
                                                        Log.e("GladProvider", "DropFolderService, Wait for token 3 exception: " + ex.getMessage());
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                    // No break follows this case, so after the logout is posted,
                                    // polling goes on with the same client.
                                    if (sr.getReason().compareTo("USER_NOT_FOUND") == 0) {
                                        if (MainActivity.mThisActivity != null) {
                                            MainActivity.mThisActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.token_expired), Toast.LENGTH_LONG).show();
                                                        MainActivity.mThisActivity.ExitIntentLogout();
                                                    } catch (Exception ex) {
                                                        Log.e("GladProvider", "DropFolderService, Wait for token 4 exception: " + ex.getMessage());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {
                                // HandleFileChanges returns the highest change id it applied, and
                                // that id is stored at once so a restart resumes from it.
                                if (sr.mFileChanges != null) {
                                    LastChangeId = HandleFileChanges(LastChangeId, sr.mCallerId, sr.mFileChanges, LocalHostId);
                                    //save it
                                    st = new GladSettings();
                                    st.SetSettings("LastChangeId", LastChangeId);
                                    st.Close();
                                }
                                // poll again
                                sleepTime = sr.mPollingInterval;
                                // Intervals under 1 second are replaced by 10 seconds: 500 becomes
                                // 10000, while 1000 is kept.
                                if (sleepTime < 1000)
                                    sleepTime = 10000;
                                configVer = sr.mLastConfigChangeVer;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait for sync down 2 exception: " + ex.getMessage());
                    }

                    try {
                        // Sleeps after every pass, including failed ones; sleepTime keeps the last
                        // server interval until a new success changes it.
                        Thread.sleep(sleepTime);
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait for sleep exception: " + ex.getMessage());
                    }
                }
            }
        });
        mPollThread.start();

        // Command thread: polls the server for commands aimed at this device and answers them.
        mCmdThread = new Thread(() -> {
            String deviceModel = "Android";
            try {
                deviceModel = Build.MODEL;
            } catch (Exception ex) {
                Log.e("GladProvider", "DropFolderService, Wait for model 2 exception: " + ex.getMessage());
            }


            GladSettings st = new GladSettings();
            String LocalHostId = st.GetSetting("LocalHostId");
            if (LocalHostId == null) {
                LocalHostId = UUID.randomUUID().toString();
                st.SetSettings("LocalHostId", LocalHostId);
            }
            st.Close();

            while (true) {
                st = new GladSettings();
                String token = st.GetSetting("ltoken");
                String endpoint = st.GetSetting("lendpoint");
                st.Close();

                if (token == null || endpoint == null) {
                    try {
                        Thread.sleep(30000);
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait for token 5 exception: " + ex.getMessage());
                    }
                    continue;
                }

                WcfClientLibStorage mStorageClient = new WcfClientLibStorage(this, token, null);
                mStorageClient.updateUserEndPoint(endpoint);
                long sleepTime = 15000;
                // The label lets the token check below leave both inner loops at once and return
                // to the token lookup.
                cmdLoop:
                while (true) {
                    try {
                        while (true) {
                            if (!Connectivity.isConnected(mainSvc)) {
                                Thread.sleep(30000);
                                continue;
                            }
                            GladSettings cs = new GladSettings();
                            String curToken = cs.GetSetting("ltoken");
                            cs.Close();
                            // A removed or changed token ends this session; the outer loop then
                            // reads the new token and builds a new client.
                            if (curToken == null || !curToken.equals(token))
                                break cmdLoop;
                            Log.d("TaskManager", "Start cmd");
                            NodeRequestResult sr = mStorageClient.JsonNodeRequest(LocalHostId, deviceModel);
                            if (MainActivity.mThisActivity != null)
                                MainActivity.mThisActivity.getBatteryStatus();

                            // With no command or a failed request, the back-off depends on power:
                            // AC charging waits 5 s, USB charging 15 s, other charging 20 s, and
                            // battery 60 s.
                            if (sr == null || !sr.isSuccess()) {
                                if (MainActivity.androidIsCharging == true && MainActivity.androidAcCharging == true) {
                                    //fast
                                    sleepTime = 5000;
                                    Log.d("TaskManager", "androidAcCharging");
                                    Thread.sleep(sleepTime);
                                    continue;
                                }
                                if (MainActivity.androidIsCharging == true && MainActivity.androidUsbCharing == true) {
                                    //still pretty good
                                    Log.d("TaskManager", "androidUsbCharing");
                                    sleepTime = 15000;
                                    Thread.sleep(sleepTime);
                                    continue;
                                }
                                if (MainActivity.androidIsCharging == true) {
                                    Log.d("TaskManager", "androidIsCharging");
                                    sleepTime = 20000;
                                    Thread.sleep(sleepTime);
                                    continue;
                                }
                                Log.d("TaskManager", "NOT androidIsCharging");
                                sleepTime = 60000;
                                Thread.sleep(sleepTime);
                                continue;
                            }
                            // Remote Wipe, etc.
                            if (sr.getCmd().equalsIgnoreCase("WIPEDEVICE")) {
                                boolean ret = GladSettings.WipeDevice();
                                if (ret == true)
                                    mStorageClient.JsonNodeResponse(LocalHostId, sr.getCmdId(), "Success", "true");
                                else
                                    mStorageClient.JsonNodeResponse(LocalHostId, sr.getCmdId(), "Failed", "false");
                            }
                            // On battery the next request waits remoteWipeSleepingTime; while
                            // charging the next request is sent immediately.
                            if (MainActivity.androidIsCharging == false) {
                                Log.d("TaskManager", "NOT androidIsCharging");
                                sleepTime = MainActivity.remoteWipeSleepingTime;
                                Thread.sleep(sleepTime);
                                continue;
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("GladProvider", "DropFolderService, Wait for sync down 3 exception: " + ex.getMessage());
                    }
                }
            }
        });
        mCmdThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going to the foreground again on each start keeps the notification in place under the
        // same id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }

        Log.d("MyService", "onStart");
        // Installs the default handler for uncaught exceptions on every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(DropFolderService.this));
        // START_STICKY asks the system to recreate the service after it kills it.
        return Service.START_STICKY;
    }
    private static final String TAG = "MyService";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Builds a minimal-importance notification on a channel whose id is the companyname string and
     * makes the service a foreground service with it.
     */
    private void startMyOwnForeground() {
        String companyname = getString(R.string.companyname);
        NotificationChannel chan = new NotificationChannel(companyname, "My Background Service", NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same values does nothing, so repeated
        // calls are harmless.
        manager.createNotificationChannel(chan);

        // Android 12 and later require PendingIntents to declare mutability, hence FLAG_IMMUTABLE
        // on this empty broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(), PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, companyname);

        Notification notification = notificationBuilder.setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.ic_logo))
                .setContentTitle("App is running in background")
                .setContentIntent(pendingIntent)
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // The fixed NOTIFICATION_ID means every call replaces the same notification instead of
        // adding one.
        startForeground(NOTIFICATION_ID, notification);
    }

    static DropFolderService mainSvc;

    @Override
    public void onDestroy() {
        Log.d("MyService", "onDestroy");
    }

    /**
     * Message codes handled by IncomingHandler: reload the folder configuration, or rescan the
     * loaded folders.
     */
    static final int MSG_ATTACHFOLDER_CHANGED = 1;
    static final int MSG_ATTACHFOLDER_SYNC = 2;

    /**
     * Uses the map as a set of directory paths, with each key mapped to itself; a repeated path is
     * ignored, so each directory is refreshed once per batch.
     */
    private void AddDictString(Map<String, String> keyCache, String key) {
        String v = keyCache.get(key);
        if (v == null)
            keyCache.put(key, key);
    }

    /**
     * Applies one change made under the caller's own account: it splits the resolved path at its
     * last '/', for example "a/b/c.txt" into pdir "a/b" and name "c.txt", while a path without '/'
     * gives pdir "" and the whole path as name.
     */
    private void HandleSelfChange(GladFileChange change, Map<String, String> keyCache) {
        Log.d("PollThread", "Self Change:" + change.getUserEmail() + "," + change.getAction() + "," + change.getResolvedFileName());
        int pos = change.getResolvedFileName().lastIndexOf('/');
        String pdir;
        String name;
        if (pos == -1) {
            pdir = "";
            name = change.getResolvedFileName();
        } else {
            pdir = change.getResolvedFileName().substring(0, pos);
            name = change.getResolvedFileName().substring(pos + 1);
        }

        //if file is faved notify user
        boolean isFaved = GladFileMgr.GFMIsFileFaved(change.getResolvedFileName());
        String descEvent = null;
        // Actions are compared case-insensitively; any action not listed here is ignored.
        if (change.getAction().equalsIgnoreCase("updatefile")) {
            descEvent = MainActivity.mThisActivity.getString(R.string.updated_by) + change.getUserEmail();
            //refresh the file in the cache
            GladFileMgr.GFMUpdateFileInCacheFlag(change.getResolvedFileName(), 0, true);
            //refresh the pdir
            AddDictString(keyCache, pdir);
        } else if (change.getAction().equalsIgnoreCase("copyfolderfiles") || change.getAction().equalsIgnoreCase("movefolderfiles") || change.getAction().equalsIgnoreCase("movefile")) {
            // nothing to refresh for copies and moves
        } else if (change.getAction().equalsIgnoreCase("rename")) {
            GladFileMgr.GFMUpdateFileInCacheFlag(change.getResolvedFileName(), 0, true);
            descEvent = MainActivity.mThisActivity.getString(R.string.renamed_by) + change.getUserEmail();
            //refresh the pdir
            AddDictString(keyCache, pdir);
        } else if (change.getAction().equalsIgnoreCase("restore")) {
            //backward op
        } else if (change.getAction().equalsIgnoreCase("createdir")) {
            //refresh the pdir
            AddDictString(keyCache, pdir);
        } else if (change.getAction().equalsIgnoreCase("deletefolder")) {
            descEvent = MainActivity.mThisActivity.getString(R.string.deleted_by) + change.getUserEmail();
            //refresh the pdir
            AddDictString(keyCache, pdir);
        } else if (change.getAction().equalsIgnoreCase("deletefile")) {
            descEvent = MainActivity.mThisActivity.getString(R.string.deleted_by) + change.getUserEmail();
            GladFileMgr.GFMUpdateFileInCacheFlag(change.getResolvedFileName(), 0, true);
            //refresh the pdir
            AddDictString(keyCache, pdir);
        }

        //notify user
        if (isFaved && descEvent != null) {
            NotificationEvent.SetEvent(name, descEvent);
            TaskManager.TMAddTask("CacheGet", change.getResolvedFileName(), "alwaysDownload", null, 0);
        }
    }

    /**
     * Applies a change made by another user: a path inside a team folder is rewritten to the
     * folder's own key path and then handled like a self change, and a change outside every team
     * folder is dropped.
     */
    private void HandleTeamChange(GladFileChange change, Map<String, String> keyCache, DirResult root) {
        Log.d("PollThread", "Team Change:" + change.getUserEmail() + "," + change.getAction() + "," + change.getResolvedFileName());
        //If the file is in the team folder, send to the owner
        DirResult rootFileList = root;
        // Without a usable root listing no team folder can be matched, so the change is skipped.
        if (rootFileList == null || !rootFileList.isSuccess() || rootFileList.Contents == null)
            return;
        String teamFolderRealPath = null;
        //First check if the change is in the team folder
        for (int i = 0; i < rootFileList.Contents.size(); i++) {
            FileNode f = rootFileList.Contents.get(i);
            if (f.IsFolder == false)
                continue;
            // A root entry qualifies only if it is a folder with attribute 2 whose SPVendorData
            // starts with "TeamFolder:"; the prefix to match is taken from SPVendorData from a
            // fixed offset on, with a '/' appended.
            if (f.getAttribute() != 2)
                continue;
            if (f.SPVendorData == null || f.SPVendorData.startsWith("TeamFolder:") == false)
                continue;
            String teamFolderName = f.SPVendorData.substring(12) + "/";
            if (change.getResolvedFileName().startsWith(teamFolderName) == false)
                continue;
            // The matched prefix is replaced by the folder's key plus '/', giving the path under
            // which that folder appears in the local cache.
            teamFolderRealPath = change.getResolvedFileName().replace(teamFolderName, f.getKey() + "/");
            break;
        }
        if (teamFolderRealPath == null)
            return;

        // then change it and let HandleSelfChange to deal with it
        change.setResolvedFileName(teamFolderRealPath);
        HandleSelfChange(change, keyCache);
    }

    /**
     * Applies one batch of server changes and returns the new change id as a string. LastChangeId
     * must parse as a long; a NumberFormatException reaches the poll thread's catch, which then
     * leaves the stored id unchanged.
     */
    public String HandleFileChanges(String LastChangeId, String CallerId, ArrayList<GladFileChange> fileChanges, String LocalHostId) {
        long newChangeId = Long.parseLong(LastChangeId);
        //Get Root
        DirResult rootFileList = GladFileMgr.GFMListDir("", false);
        Map<String, String> keyCache = new HashMap<String, String>();
        for (int i = 0; i < fileChanges.size(); i++) {
            GladFileChange change = fileChanges.get(i);
            // Changes whose paths contain either of these two fixed markers are skipped and do not
            // advance the change id.
            if (change.getResolvedFileName().contains("43811DCD-8C5A-4EF9-B903-2EEA9CE88487/largefile"))
                continue;
            if (change.getResolvedFileName().contains("D8F45A62-81AA-49D8-AB63-7A0BA7CC682E/"))
                continue;

            // A wipe change acts only when its path equals this device's LocalHostId; wipe changes
            // never advance the change id.
            if (change.getAction().equalsIgnoreCase("wipe")) {
                if (change.getResolvedFileName().equalsIgnoreCase(LocalHostId) == true) {
                    GladSettings.WipeDevice();
                    if (MainActivity.mThisActivity != null) {
                        MainActivity.mThisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.device_wiped), Toast.LENGTH_LONG).show();
                                    MainActivity.mThisActivity.ExitIntentLogout();
                                } catch (Exception ex) {
                                    Log.e("GladProvider", "DropFolderService, HandleFileChanges: " + ex.getMessage());
                                }
                            }
                        });
                    }
                }
            } else {
                // A change made by the calling user is handled as a self change; every other
                // change, and all changes when CallerId is null, go through the team-folder
                // mapping.
                if (CallerId != null && change.getResolvedUserId().equalsIgnoreCase(CallerId))
                    HandleSelfChange(change, keyCache);
                else
                    HandleTeamChange(change, keyCache, rootFileList);
                // Keeps the highest id seen: starting from 100 with changes 103 and 101, the
                // result is 103.
                if (change.getChangeId() > newChangeId)
                    newChangeId = change.getChangeId();
            }
        }

        //try to refresh the dir
        Iterator it = keyCache.values().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Log.d("PollThread", "Refresh Dir:" + key);
            GladFileMgr.GFMRefreshDir(key);
        }
        return "" + newChangeId;
    }

    /**
     * Binder endpoint for clients; the messages are handled by IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Bound to the main looper, so messages are handled on the UI thread, where toasts are
     * allowed.
     */
    class IncomingHandler extends Handler {
        public IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ATTACHFOLDER_CHANGED:
                    // The folder reload runs on the UI thread; it only reads settings and starts
                    // or stops folders.
                    Toast.makeText(mainSvc, MainActivity.mThisActivity.getString(R.string.synchronization_folder_changed), Toast.LENGTH_LONG).show();
                    LoadLocalFolders();
                    break;
                case MSG_ATTACHFOLDER_SYNC:
                    SyncAttachedFolders();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * When binding to the service, we return an interface to our messenger for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * Shows a toast on the calling (main) thread, then rescans every loaded folder off that
     * thread.
     */
    public void SyncAttachedFolders() {
        Toast.makeText(this, MainActivity.mThisActivity.getString(R.string.syncing_started), Toast.LENGTH_LONG).show();
        // Takes a reference copy for the same reason as the scan thread: a reload then swaps lists
        // without disturbing this loop.
        ArrayList<LocalFolder> tmpLocalFolders = m_LocalFolders;
        if (tmpLocalFolders == null || tmpLocalFolders.size() == 0)
            return;
        // This runs on the main looper, where network calls are refused: the scan gets a thread.
        new Thread(() -> {
        for (int i = 0; i < tmpLocalFolders.size(); i++) {
            LocalFolder lf = tmpLocalFolders.get(i);
            lf.ScanForCloudChanges();
        }
        }).start();
    }

    /**
     * Linear search by exact mName over the current list; it returns null when no folder matches.
     */
    private LocalFolder FindLoalFolder(String path) {
        //find the local folder
        LocalFolder lf = null;
        for (int i = 0; i < m_LocalFolders.size(); i++) {
            LocalFolder t = m_LocalFolders.get(i);
            if (t.mName.equals(path)) {
                lf = t;
                break;
            }
        }
        return lf;
    }

    /**
     * Rebuilds the folder list from the "LocalFolders" setting: entries are separated by ';' and
     * fields by ','. The first field is the folder name and the second is passed to the
     * constructor, so "A,x;B" yields only folder A, since B has fewer than two fields.
     */
    private void LoadLocalFolders() {
        //Load config from settings
        GladSettings st = new GladSettings();
        String lfEntries = st.GetSetting("LocalFolders");
        st.Close();

        // The counter is bumped before stamping so the stop pass below can tell kept folders, with
        // the new value, from dropped ones, with an older value.
        mVer += 1;
        String[] lfs = null;
        if (lfEntries != null && !lfEntries.equals("")) {
            lfs = lfEntries.split(";");
        }
        ArrayList<LocalFolder> newLocalFolders = new ArrayList<LocalFolder>();
        for (int i = 0; lfs != null && i < lfs.length; i++) {
            String p = lfs[i];
            String[] items = p.split(",");
            if (items.length < 2)
                continue;
            // A folder that is already running is kept and only re-stamped; it is not restarted.
            LocalFolder lf = FindLoalFolder(items[0]);
            if (lf != null) {
                lf.mVer = mVer;
                //just update the ver
            } else {
                //create a new one
                lf = new LocalFolder(this, items[0], items[1], mVer);
                lf.Start();
            }
            newLocalFolders.add(lf);
        }

        //dispose the old one
        for (int i = 0; i < m_LocalFolders.size(); i++) {
            LocalFolder lf = m_LocalFolders.get(i);
            if (lf.mVer == mVer)
                continue;
            lf.Stop();
        }
        // The new list is published only after the dropped folders have been stopped.
        m_LocalFolders = newLocalFolders;
    }
}
