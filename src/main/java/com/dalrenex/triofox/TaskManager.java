/*
 * Keeps a queue of file tasks in a SQLite table inside tasks.db under the config root and runs
 * them one at a time: uploads, cloud deletes, sync downloads, cache downloads and cache-flag
 * deletes. Callers Open the database, add rows through AddTask or the static TMAddTask, and then
 * call ProcessNextTask repeatedly. ProcessNextTask claims the first pending row by marking it
 * running and dispatches on the task name. Each handler either removes the row, on success or when
 * there is nothing to do, or marks it failed, and failed rows are never picked again. Every
 * instance method depends on mDB being open: each one returns false, null or 0 when it is not.
 */
package com.dalrenex.triofox;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.entity.FileEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One instance owns one database handle in mDB. DeleteTasks and Close both release that handle,
 * and Open must then be called again before the queue can be used.
 */
public class TaskManager {
    private static final String TAG = "TaskManager";
    /**
     * Task names stored in the TaskName column. ProcessNextTask and IsPendingUpload compare them
     * case-insensitively, so "syncput" also selects the upload handler.
     */
    public static final String SYNC_PUT = "SYNCPUT";
    public static final String DELETE = "DELETE";
    public static final String SYNC_GET = "SYNCGET";
    public static final String CACHE_GET = "CACHEGET";
    public static final String CACHE_DELETE = "CACHEDELETE";

    /**
     * When TaskPara2 equals this value, ignoring case, ProcessCacheGetTask downloads without the
     * time check.
     */
    public static final String AlwaysDownload = "alwaysDownload";
    /**
     * ProcessSyncPutTask deletes the local file after a successful upload only when TaskPara3
     * equals this text exactly, with case sensitivity.
     */
    public static final String DeleteAfterSucceed = "delAfterSucceed";

    /**
     * AddTask fills TaskName from its first argument and TaskPara1 to TaskPara3 from its second to
     * fourth arguments. GladTask reads them back into mTaskPara1 to mTaskPara3.
     */
    private static final String TABLE_NAME = "SubTaskDBWorker";
    private static final String COL_TASKNAME = "TaskName"; //Task Type
    private static final String COL_PARA1 = "TaskPara1"; // cloud file path
    private static final String COL_PARA2 = "TaskPara2"; // local file path or option
    private static final String COL_PARA3 = "TaskPara3";
    /**
     * Declared INTEGER PRIMARY KEY, so it aliases the SQLite rowid. AddTask never sets it, so
     * SQLite assigns each new row its value.
     */
    private static final String COL_INDEX = "TaskIndex";
    private static final String COL_STATE = "TaskState";
    private static final String COL_SIZE = "TaskSize";

    /**
     * Open and InitializeSchema compare this with the version stored in the database file, and
     * InitializeSchema writes it back once the schema is in place.
     */
    private static final int DB_VERSION = 1;

    /**
     * A null value means closed. Open sets it, and Close and DeleteTasks clear it.
     */
    SQLiteDatabase mDB = null;
    /**
     * INDEX1 covers TaskIndex, INDEX2 covers TaskState for the pending-row queries, and INDEX3
     * covers (TaskPara1, TaskName).
     */
    private static final String INDEX1 = "Index1";
    private static final String INDEX2 = "Index2";
    private static final String INDEX3 = "Index3";
    /**
     * Loaded from MAX(TaskIndex) by Open and InitializeSchema, and advanced by AddTask.
     */
    long mTaskIndex = 0;

    /**
     * Used for the storage client and the preview cache path. The static TMAddTask and the
     * permission check use MainActivity.mThisActivity instead.
     */
    Context mContext = null;

    /**
     * Values of TaskState. GetNextAvaliableTask selects only PENDING rows, so a row marked FAILED
     * stays in the table but is never run again.
     */
    static final long WOS_SCH_TASK_PENDING = 0L;
    static final long WOS_SCH_TASK_RUNNING = 1L;
    static final long WOS_SCH_TASK_PAUSED = 2L;
    static final long WOS_SCH_TASK_FAILED = 3L;


    public TaskManager(Context context) {
        mContext = context;
    }


    /**
     * Opens a short-lived manager, inserts one task and closes it again. It returns false when
     * Open fails, because AddTask then sees a null mDB, and also on any exception. The arguments
     * are task name, TaskPara1, TaskPara2, TaskPara3 and size.
     */
    public static boolean TMAddTask(String Para1, String Para2, String Para3, String Para4, long Para5)
    {
        try {
            TaskManager dbn = new TaskManager(MainActivity.mThisActivity);

            dbn.Open();
            boolean flag2 = dbn.AddTask(Para1, Para2, Para3, Para4, Para5);
            dbn.Close();
            return flag2;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, TMAddTask: " + e.getMessage());
        }
        return false;
    }

    /**
     * Calling this again while open returns true straight away. On first use it checks storage
     * permission, opens or creates tasks.db, builds or migrates the schema if needed, and loads
     * the highest task index. Any exception is logged and returns false.
     */
    public boolean Open() {
        try {
            if (this.mDB != null) {
                return true;
            }
            // The check applies only below Android 11. If permission is missing, it is requested
            // with request code 110 unless a rationale should be shown. Either way Open returns
            // false, so callers must retry after the user answers.
            if (ContextCompat.checkSelfPermission(MainActivity.mThisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.mThisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(MainActivity.mThisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                }
                return false;
            }
            String strPath = FileUtils.GetConfigRoot() + "/" + "tasks.db";
            this.mDB = SQLiteDatabase.openOrCreateDatabase(strPath, null);
            if (this.mDB == null) {
                return false;
            }
            // A file created just now reports version 0, so needUpgrade(1) is true and the schema
            // is built on first open.
            if (doesTableExist() == false || this.mDB.needUpgrade(DB_VERSION))
                InitializeSchema();

            this.mTaskIndex = GetMaxTaskIndex();

            return true;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, Open: " + e.getMessage());
        }

        return false;
    }

    /**
     * Migrates an existing old table first and then creates the table and its three indexes with
     * IF NOT EXISTS. Each statement has its own try, so one failing statement does not stop the
     * later ones. Finally it requeues interrupted rows, reloads the index counter and stamps the
     * version.
     */
    public void InitializeSchema() {
        if (this.mDB == null) return;

        Log.d(TAG, "initialize");

        // For a new database the table is missing, so the migration is skipped and only the CREATE
        // statements below take effect.
        if (doesTableExist()) {
            int oldVersion = this.mDB.getVersion();

            if (this.mDB.needUpgrade(DB_VERSION))
                upgradeDBVersion(oldVersion);
        }


        try {
            String createSQL = "CREATE TABLE IF NOT EXISTS " +
                    TABLE_NAME +
                    "(" +
                    COL_TASKNAME +
                    " TEXT, " +
                    COL_PARA1 +
                    " TEXT, " +
                    COL_PARA2 +
                    " TEXT, " +
                    COL_PARA3 +
                    " TEXT, " +
                    COL_INDEX +
                    " INTEGER PRIMARY KEY, " +
                    COL_STATE +
                    " INTEGER, " +
                    COL_SIZE +
                    " INTEGER" +
                    ")";
            this.mDB.execSQL(createSQL);
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, InitializeSchema Create: " + e.getMessage());
        }

        try {
            String createIndexSQL = "CREATE INDEX IF NOT EXISTS " +
                    INDEX1 +
                    " ON " +
                    TABLE_NAME +
                    "(" +
                    COL_INDEX +
                    ")";
            this.mDB.execSQL(createIndexSQL);
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, InitializeSchema Index 1: " + e.getMessage());
        }

        try {
            String createIndexSQL = "CREATE INDEX IF NOT EXISTS " +
                    INDEX3 +
                    " ON " +
                    TABLE_NAME +
                    "(" +
                    COL_PARA1 + ", " +
                    COL_TASKNAME +
                    ")";

            this.mDB.execSQL(createIndexSQL);
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, InitializeSchema Index 3: " + e.getMessage());
        }

        try {
            String createIndexSQL = "CREATE INDEX IF NOT EXISTS " +
                    INDEX2 +
                    " ON " +
                    TABLE_NAME +
                    "(" +
                    COL_STATE +
                    ")";

            this.mDB.execSQL(createIndexSQL);
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, InitializeSchema Index 2: " + e.getMessage());
        }

        //Process the tasks that were marked running
        try {
            // Rows left RUNNING by an interrupted run would never be selected again, because
            // GetNextAvaliableTask reads only PENDING rows. Here they are put back to PENDING, but
            // only when Open finds the table missing or out of date.
            String updateSql = "UPDATE " +
                    TABLE_NAME +
                    " SET " +
                    COL_STATE +
                    "=" +
                    WOS_SCH_TASK_PENDING +
                    " WHERE " +
                    COL_STATE +
                    "=" +
                    WOS_SCH_TASK_RUNNING;

            this.mDB.execSQL(updateSql);
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, InitializeSchema Update: " + e.getMessage());
        }

        try {
            this.mTaskIndex = GetMaxTaskIndex();
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, InitializeSchema TaskIndex: " + e.getMessage());
        }

        // Writing the version last means the next Open skips InitializeSchema unless the table
        // disappears.
        this.mDB.setVersion(DB_VERSION);
    }

    private boolean doesTableExist() {
        // COUNT(*) always yields one row. The result is 1 when the table exists and 0 when it does
        // not.
        Cursor cursor = this.mDB.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND tbl_name='" + TABLE_NAME + "'", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return (count > 0);
    }

    private void upgradeDBVersion(int oldVersion) {
        // Only version 0 has a migration. Any other old version just logs, and InitializeSchema
        // still stamps version 1 afterwards.
        switch (oldVersion) {
            case 0:
                migrate0to1();
                break;
            default:
                Log.d(TAG, "Upgrade default");

        }
    }

    /**
     * Rebuilds the table inside one transaction. If any step throws, setTransactionSuccessful is
     * skipped, so endTransaction rolls back the rename, copy and drop together.
     */
    private void migrate0to1() {
        Log.d(TAG, "migrate 0 to 1");
        try {
            this.mDB.beginTransaction();

            String sql = "ALTER TABLE " + TABLE_NAME + " RENAME TO Temp_" + TABLE_NAME;
            this.mDB.execSQL(sql);


            String createSQL = "CREATE TABLE IF NOT EXISTS " +
                    TABLE_NAME +
                    "(" +
                    COL_TASKNAME +
                    " TEXT, " +
                    COL_PARA1 +
                    " TEXT, " +
                    COL_PARA2 +
                    " TEXT, " +
                    COL_PARA3 +
                    " TEXT, " +
                    COL_INDEX +
                    " INTEGER PRIMARY KEY, " +
                    COL_STATE +
                    " INTEGER, " +
                    COL_SIZE +
                    " INTEGER" +
                    ")";
            this.mDB.execSQL(createSQL);

            // SELECT * copies by column position. The old table must therefore have the same seven
            // columns in the same order.
            this.mDB.execSQL("INSERT INTO " + TABLE_NAME + " SELECT * FROM Temp_" + TABLE_NAME);

            this.mDB.execSQL("DROP TABLE Temp_" + TABLE_NAME);

            this.mDB.setVersion(1);


            this.mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Migration 0 to 1 ");
            e.printStackTrace();
        } finally {
            this.mDB.endTransaction();
        }
    }

    /**
     * Clearing mDB lets a later Open reopen the file instead of returning early.
     */
    public void Close() {
        if (this.mDB == null) return;

        this.mDB.close();
        this.mDB = null;
    }


    /**
     * Returns true when the row is inserted, and also when an upload of an empty file is skipped.
     * Example: ("SYNCPUT", "/c/a.txt", "/sdcard/a.txt", null, 10) with an empty local file returns
     * true with no row. ("SYNCPUT", "/c/new.docx", "docx", null, 0) is inserted without any file
     * check. A null first argument throws inside the try, which returns false.
     */
    public boolean AddTask(String Para1, String Para2, String Para3, String Para4, long Para5)
    {
        try
        {
            if (this.mDB == null) return false;

            // The counter moves here, but the stored TaskIndex comes from SQLite, because cv never
            // sets COL_INDEX.
            this.mTaskIndex += 1L;

            ContentValues cv = new ContentValues();
            cv.put(COL_TASKNAME, Para1);
            cv.put(COL_PARA1, Para2);
            cv.put(COL_PARA2, Para3);
            cv.put(COL_PARA3, Para4);
            cv.put(COL_SIZE, Long.valueOf(Para5));
            // a bare docx/xlsx/pptx/txt extension marks a new file without local content, so no size check
            boolean ignoreZeroByteCheck = false;
            if (Para3 != null){
                ignoreZeroByteCheck = (Para3.equals("docx")==true) || (Para3.equals("xlsx")==true) || (Para3.equals("pptx")==true) || (Para3.equals("txt")==true);
            }
            // For an upload whose TaskPara2 is a real path, File.length is 0 both for an empty
            // file and for a missing one. Either way no row is written.
            if (Para1.equalsIgnoreCase(SYNC_PUT) & ignoreZeroByteCheck != true) {
                File f = new File(Para3);
                if (f.length() == 0) return true;
            }
            // New rows always start as PENDING, so the next GetNextAvaliableTask can pick them up.
            cv.put(COL_STATE, 0L);


            long lResult = this.mDB.insert(TABLE_NAME, null, cv);
            if (-1L != lResult) {
                DropFolderService.mTaskVer=1;
                return true;
            }
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, AddTask: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the largest TaskIndex, or 0 when the database is closed or an error occurs. On an
     * empty table MAX returns a single NULL row, which getLong reads as 0.
     */
    public long GetMaxTaskIndex()
    {
        try
        {
            if (this.mDB == null) return 0L;

            Log.d(TAG, "max index: SELECT MAX(" + COL_INDEX + ") AS Value FROM " + TABLE_NAME);
            Cursor cursor = this.mDB.rawQuery("SELECT MAX(" + COL_INDEX + ") AS Value FROM " + TABLE_NAME, null);

            long lMax = 0L;
            if (cursor.moveToNext()) {
                lMax = cursor.getLong(cursor.getColumnIndex("Value"));
                cursor.close();
                return lMax;
            }

            cursor.close();
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, GetMaxTaskIndex: " + e.getMessage());
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Returns every row whatever its state. The result is an empty list when the table has no
     * rows, and null when the database is closed or reading fails.
     */
    public ArrayList<GladTask> GetAllTasks()
    {
        try
        {
            if (this.mDB == null) return null;

            Cursor cursor = this.mDB.rawQuery("SELECT * FROM " + TABLE_NAME, null);

            ArrayList<GladTask> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                GladTask task = new GladTask();
                task.mTaskName = cursor.getString(cursor.getColumnIndex(COL_TASKNAME));
                task.mTaskPara1 = cursor.getString(cursor.getColumnIndex(COL_PARA1));
                task.mTaskPara2 = cursor.getString(cursor.getColumnIndex(COL_PARA2));
                task.mTaskPara3 = cursor.getString(cursor.getColumnIndex(COL_PARA3));

                task.mTaskIndex = cursor.getLong(cursor.getColumnIndex(COL_INDEX));
                task.mTaskSize = cursor.getLong(cursor.getColumnIndex(COL_SIZE));
                task.mTaskStatus = cursor.getLong(cursor.getColumnIndex(COL_STATE));

                list.add(task);
            }
            cursor.close();
            return list;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, GetAllTasks: " + e.getMessage());
        }
        return null;
    }

    /**
     * The index is passed as a bound string argument. The method returns true only when a row with
     * that TaskIndex exists and is updated.
     */
    public boolean UpdateSubTaskState(long lIndex, long status)
    {
        try
        {
            if (this.mDB == null) return false;

            ContentValues cv = new ContentValues();
            cv.put(COL_STATE, Long.valueOf(status));

            String id = lIndex+"";
            int nAffected = this.mDB.update(TABLE_NAME, cv, "TaskIndex = ?", new String[] { id });
            return nAffected != 0;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, UpdateSubTaskState: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns false when no row has that index, for example when the task was already removed.
     */
    public boolean DeleteSubTask(long lIndex)
    {
        try
        {
            if (this.mDB == null) return false;

            String id = lIndex+"";
            int nAffected = this.mDB.delete(TABLE_NAME, "TaskIndex= ?", new String[] { id });
            return nAffected != 0;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, DeleteSubTask: " + e.getMessage());
        }
        return false;
    }

    /**
     * Removes every task. After a successful call the manager is closed, so the caller must Open
     * again before any other method works.
     */
    public boolean DeleteTasks()
    {
        try
        {
            if (this.mDB == null) return false;

            this.mDB.execSQL("DELETE FROM " + TABLE_NAME);

            // VACUUM rebuilds the file so the space freed by the DELETE is returned to the file
            // system.
            this.mDB.execSQL("VACUUM");

            // The database is closed here and mDB is cleared, so a later Open reopens it.
            this.mDB.close();
            this.mDB = null;
            return true;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, DeleteTasks: " + e.getMessage());
        }
        return false;
    }

    /**
     * Scans only PENDING rows. It returns TaskPara2 of the first SYNCPUT row whose TaskPara1
     * equals the argument, ignoring case. Rows that are running or failed are not considered. The
     * result is null when nothing matches, the database is closed or the query fails.
     */
    public String IsPendingUpload(String localFilePath)
    {
        String cloudFilePath = null;
        try
        {
            if (this.mDB == null) return null;

            Log.d(TAG, "Pending upload: SELECT * from " + TABLE_NAME + " WHERE " + COL_STATE + "=" + WOS_SCH_TASK_PENDING);
            Cursor cursor = this.mDB.rawQuery("SELECT * from " + TABLE_NAME + " WHERE " + COL_STATE + "=" + WOS_SCH_TASK_PENDING, null);

            while (cursor.moveToNext()) {
                Log.d(TAG, "enum got one");
                String strTaskN = cursor.getString(cursor.getColumnIndex(COL_TASKNAME));
                if (strTaskN != null && strTaskN.equalsIgnoreCase(SYNC_PUT)) {
                    String strPara1 = cursor.getString(cursor.getColumnIndex(COL_PARA1));
                    if (strPara1 != null && strPara1.equalsIgnoreCase(localFilePath)) {
                        cloudFilePath = cursor.getString(cursor.getColumnIndex(COL_PARA2));
                        break;
                    }
                }
            }
            cursor.close();
            return cloudFilePath;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, IsPendingUpload: " + e.getMessage());
        }
        return cloudFilePath;
    }

    /**
     * Takes the first PENDING row in whatever order SQLite returns it, since there is no ORDER BY.
     * It returns that row only if it can be switched to RUNNING, and null otherwise or when
     * nothing is pending.
     */
    public GladTask GetNextAvaliableTask()
    {
        try
        {
            if (this.mDB == null) return null;

            Cursor cursor = this.mDB.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COL_STATE + "=" + WOS_SCH_TASK_PENDING, null);
            if (cursor.moveToNext()) {
                Log.d(TAG, "got one");
                GladTask task = new GladTask();
                task.mTaskName = cursor.getString(cursor.getColumnIndex(COL_TASKNAME));
                task.mTaskPara1 = cursor.getString(cursor.getColumnIndex(COL_PARA1));
                task.mTaskPara2 = cursor.getString(cursor.getColumnIndex(COL_PARA2));
                task.mTaskPara3 = cursor.getString(cursor.getColumnIndex(COL_PARA3));

                task.mTaskIndex = cursor.getLong(cursor.getColumnIndex(COL_INDEX));
                task.mTaskSize = cursor.getLong(cursor.getColumnIndex(COL_SIZE));
                task.mTaskStatus = cursor.getLong(cursor.getColumnIndex(COL_STATE));

                cursor.close();

                // Marking the row RUNNING before returning it keeps the next call from handing out
                // the same task again.
                if (UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_RUNNING)) {
                    return task;
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, GetNextAvaliableTask: " + e.getMessage());
        }
        return null;
    }

    /**
     * An upload path built on HttpURLConnection. It streams the local file named by TaskPara2 with
     * a fixed Content-Length. On success it removes the row and posts a notification; any caught
     * exception marks the row FAILED.
     */
    private void ProcessSyncPutTask_old(GladTask task)
    {
        GladSettings gSetting = new GladSettings();
        String token = gSetting.GetSetting("ltoken");
        String endpoint = gSetting.GetSetting("lendpoint");
        gSetting.Close();
        if ((token == null) || (endpoint == null)) {
            UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
            return;
        }

        // The endpoint must contain "/namespace". Everything before it plus
        // "/storage/proxiedupload.up" becomes the upload URL, so "host/app/namespace/x" gives
        // "host/app/storage/proxiedupload.up". Without "/namespace", indexOf returns -1 and
        // substring throws here, outside the try.
        int len = endpoint.indexOf("/namespace");
        String putEndPoint = endpoint.substring(0, len) + "/storage" + "/proxiedupload.up";
        try
        {
            File f = new File(task.mTaskPara2);
            long totalRead = f.length();

            FileInputStream fis = new FileInputStream(f);
            byte[] byteBuffer = new byte[1024];


            HttpURLConnection urlConnection = WcfClientLibBase.getHttpConnection(new URL(putEndPoint));
            urlConnection.setFixedLengthStreamingMode(totalRead);
            urlConnection.setUseCaches(false);
            // Converts milliseconds to seconds and then applies the same two fixed offsets as the
            // other timestamp conversions in this class, so upload and download times compare on
            // one scale.
            long ltimeinmillis = f.lastModified()/1000L + 11644473600L - 12935642800L;
            String strLastmodified = ltimeinmillis+"";

            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.addRequestProperty("x-glad-token", token);
            urlConnection.addRequestProperty("x-glad-altpath", URLEncoder.encode(task.mTaskPara1, "UTF-8"));
            urlConnection.addRequestProperty("x-glad-lastmodified", strLastmodified);

            OutputStream outputPost = urlConnection.getOutputStream();

            long totalPosted = 0;
            long sendChunk = 0;
            // Each read asks for at most 1024 bytes. The stream is flushed once more than 1048576
            // bytes have gone out since the last flush, which first happens after 1025 full reads
            // (1049600 bytes). If the file is shorter than its measured length, read returns -1
            // and an IOException marks the task FAILED.
            while (totalPosted < totalRead)
            {
                long readed = totalRead - totalPosted;
                if (readed > 1024) {
                    readed = 1024;
                }
                readed = fis.read(byteBuffer, 0, (int)readed);
                if (readed < 0)
                    throw new IOException("Unexpected end of file");
                outputPost.write(byteBuffer, 0, (int)readed);
                totalPosted += readed;
                sendChunk += readed;

                if (sendChunk > 1048576L) {
                    outputPost.flush();
                    sendChunk = 0;
                }
            }
            fis.close();
            outputPost.close();
            outputPost.flush();

            // getInputStream waits for the response and throws an IOException for HTTP error
            // statuses, so the row is deleted only after a non-error reply.
            InputStream responseStream = urlConnection.getInputStream();
            responseStream.close();

            DeleteSubTask(task.mTaskIndex);
            NotificationEvent.SetEvent(MainActivity.mThisActivity.getString(R.string.file_synced_up), task.mTaskPara2);
            return;
        }
        catch (MalformedURLException e) {
            Log.e("GladProvider", "TaskManager, ProcessSyncPuTask_old 1: " + e.getMessage());
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("GladProvider", "TaskManager, ProcessSyncPuTask_old 2: " + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, ProcessSyncPuTask_old 3: " + e.getMessage());
        }
        UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
    }

    /**
     * Creates a random UUID the first time and saves it under LocalHostId. Later calls return the
     * saved value, so every upload from this install sends the same x-glad-hostid.
     */
    String GetLocalHostId() {
        // use local random number
        GladSettings gSetting = new GladSettings();
        String strhostid = gSetting.GetSetting("LocalHostId");
        if (strhostid == null) {
            strhostid = UUID.randomUUID().toString();
            gSetting.SetSettings("LocalHostId", strhostid);
        }
        gSetting.Close();
        return strhostid;
    }

    /**
     * The current upload path, chosen by ProcessNextTask. If TaskPara2 is one of the bare
     * extensions docx, xlsx, pptx or txt, the PUT has no body and sends that extension in
     * x-glad-newfile. Otherwise it sends the file at TaskPara2 together with x-glad-lastmodified.
     * Only a 2xx reply counts as success. The declared IOException comes from closing the client
     * in finally.
     */
    private void ProcessSyncPutTask(GladTask task) throws IOException {
        GladSettings gSetting = new GladSettings();
        String token = gSetting.GetSetting("ltoken");
        String endpoint = gSetting.GetSetting("lendpoint");
        gSetting.Close();
        if ((token == null) || (endpoint == null)) {
            UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
            return;
        }

        int len = endpoint.indexOf("/namespace");
        String putEndPoint = endpoint.substring(0, len) + "/storage" + "/proxiedupload.up";
        CloseableHttpClient httpclient = HttpClientBuilder.create().build();
        try
        {
            HttpPut httpPut = new HttpPut(putEndPoint);
            File file = null;
            Boolean setLastModifiedTimeMode = false;
            // A null TaskPara2 makes equals throw inside the try. That lands in the generic catch
            // with a null message, so no toast is shown and the row is marked FAILED.
            boolean offlineCreate = task.mTaskPara2.equals("docx")==true;
            offlineCreate= offlineCreate || task.mTaskPara2.equals("xlsx")==true || task.mTaskPara2.equals("pptx")==true || task.mTaskPara2.equals("txt")==true;
            if (offlineCreate == true) {
                setLastModifiedTimeMode =true;
            }
            else{
                setLastModifiedTimeMode =false;
            }
            String strLastmodified = "";
            if (setLastModifiedTimeMode == false) {
                file = new File(task.mTaskPara2);
                // An empty or missing file removes the row without uploading, which matches
                // AddTask skipping empty files.
                if (file.length() == 0) {
                    DeleteSubTask(task.mTaskIndex);
                    return;
                }

                Log.i("savefile", file.getName() + ", " + file.length());

                long ltimeinmillis = file.lastModified() / 1000L + 11644473600L - 12935642800L;
                strLastmodified = ltimeinmillis + "";
                long len2= file.length();
                FileEntity fileEntity = new FileEntity(file, "binary/octet-stream");
                // With chunking off, the request carries a Content-Length equal to the file size
                // instead of chunked transfer encoding.
                fileEntity.setChunked(false);
                httpPut.setEntity(fileEntity);
            }

            httpPut.setHeader("x-glad-token", token);
            httpPut.setHeader("x-glad-altpath", URLEncoder.encode(task.mTaskPara1, "UTF-8"));

            httpPut.setHeader("x-glad-hostid", GetLocalHostId());

            if (setLastModifiedTimeMode == true){
                httpPut.setHeader("x-glad-newfile", task.mTaskPara2);
            }
            else{
                httpPut.setHeader("x-glad-lastmodified", strLastmodified);
            }

            // Connect and socket timeouts are 300000 ms, which is five minutes. Expect-continue is
            // off, so the body is sent without waiting for a 100 reply.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(300000).setSocketTimeout(300000).setExpectContinueEnabled(false).build();
            httpPut.setProtocolVersion(HttpVersion.HTTP_1_1);
            httpPut.setConfig(requestConfig);

            StatusLine status = httpclient.execute(httpPut).getStatusLine();
            Log.i("Dalrenex", "complete: " + status);
            // Any status outside 200 to 299, for example 304 or 401, throws "Failed upload". The
            // generic catch shows that message as a toast and the row is marked FAILED.
            if ((status.getStatusCode() < 200) || (status.getStatusCode() >= 300)) {
                throw new Exception("Failed upload");
            }
            DeleteSubTask(task.mTaskIndex);
            NotificationEvent.SetEvent(MainActivity.mThisActivity.getString(R.string.file_synced_up), task.mTaskPara2);
            // Removes cached preview folders for the cloud path in TaskPara1 so a stale preview is
            // not shown. The boolean result is not used here.
            deleteFilePreview(task.mTaskPara1);
            // In new-file mode there is no local file, so nothing further is done.
            if ((setLastModifiedTimeMode == true)||file == null)return;
            try {
                //delete local offline copy
                if (!"delAfterSucceed".equals(task.mTaskPara3))
                    return;
                // Runs only when TaskPara3 is exactly "delAfterSucceed". The row is already gone,
                // so a failed delete is only logged.
                boolean deleted = file.delete();
                if (deleted)
                    Log.i(TAG, "local copy deleted: " + file);
                else
                    Log.d(TAG, "local copy couldn't be deleted: " + file);
            }
            catch (Exception e) {
                Log.e("GladProvider", "TaskManager, ProcessSyncPuTask 1: " + e.getMessage());
            }
            return;
        }
        catch (MalformedURLException e)
        {
            Log.e("GladProvider", "TaskManager, ProcessSyncPuTask 2: " + e.getMessage());
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e("GladProvider", "TaskManager, ProcessSyncPuTask 3: " + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            // runOnUiThread posts the toast to the activity's main thread. A null or empty message
            // shows nothing.
            final String errMsg = e.getMessage();
            if ((errMsg != null) && (errMsg.length() > 0)){
                MainActivity.mThisActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try {
                            Toast.makeText(MainActivity.mThisActivity, errMsg, Toast.LENGTH_LONG).show();
                        }catch (Exception e){
                            Log.e("GladProvider", "TaskManager, ProcessSyncPuTask 4: " + e.getMessage());
                        }
                    }
                });
            }
        }
        finally
        {
            // Runs on every path, including the early returns after success. Because every success
            // path returns inside the try, the FAILED update below is reached only after a caught
            // exception.
            httpclient.close();
        }
        UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
    }

    /**
     * Deletes every subdirectory of the preview cache whose name starts with "s" followed by the
     * path's String.hashCode(). A hash of -12345, for example, matches folders named "s-12345...".
     * It returns true if any deletion failed, and false when the cache directory cannot be used,
     * nothing matches or all deletions succeed.
     */
    private boolean deleteFilePreview(final String pathTemp) {
        String path = GladFileMgr.getFilePreviewCachePath(mContext);
        final String fileName = path;
        File dir = new File(path);
        if (!dir.isDirectory() || !dir.canWrite()) {
            Log.d(TAG, "deleteFilePreview: wasn't dir or can't write");
            return false;
        }

        int filterCompareTo = pathTemp.hashCode();
        Log.d(TAG, "deleteFilePreview: filter compare s" + filterCompareTo);
        String[] list = dir.list((dir1, name) -> {
            // Names are appended straight to the cache path, so that path must end with a
            // separator for these File objects to point inside the directory.
            final File currentFile = new File(fileName + name);
            if (currentFile.isDirectory())
                return name.startsWith("s" + filterCompareTo);
            Log.d(TAG, "deleteFilePreview: currentFile notDir " + name);
            return false;

        });
        if (list.length == 0){
            Log.d(TAG, "deleteFilePreview: No preview found");
            return false;
        }
        else
            Log.d(TAG, "deleteFilePreview:  preview found");
        boolean error = false;
        for (String fileNamefound : list) {
            Log.d(TAG, "deleteFilePreview: fileName " + fileNamefound);
            final File file = new File(fileName + fileNamefound);
            final boolean deleteWorked = OfflineManager.deleteDir(file);
            if (!deleteWorked) error = true;
        }
        return error;

    }

    /**
     * Asks the storage client to delete the cloud file in TaskPara1. A successful Result removes
     * the row, while a null or unsuccessful Result, or missing credentials, marks it FAILED.
     */
    private void ProcessDeleteTask(GladTask task)
    {
        GladSettings gSetting = new GladSettings();
        String token = gSetting.GetSetting("ltoken");
        String endpoint = gSetting.GetSetting("lendpoint");
        gSetting.Close();
        if ((token == null) || (endpoint == null)) {
            UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
            return;
        }

        WcfClientLibStorage storage = new WcfClientLibStorage(mContext, token, null);
        storage.updateUserEndPoint(endpoint);
        Result result = storage.JsonDeleteFile(task.mTaskPara1);
        if ((result != null) && (result.isSuccess())) {
            DeleteSubTask(task.mTaskIndex);
        } else {
            UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
        }
    }

    /**
     * Builds a storage client from the saved token and endpoint. It returns null when either
     * setting is missing.
     */
    WcfClientLibStorage GetClient() {
        GladSettings gSetting = new GladSettings();
        String token = gSetting.GetSetting("ltoken");
        String endpoint = gSetting.GetSetting("lendpoint");
        gSetting.Close();
        if ((token == null) || (endpoint == null)) {
            return null;
        }
        WcfClientLibStorage storage = new WcfClientLibStorage(mContext, token, null);
        storage.updateUserEndPoint(endpoint);
        return storage;
    }

    /**
     * Creates the parent folders of saveFilePath, then GETs the cloud file and writes it there.
     * The download URL is built from the application client's UserEndPoint, not from the saved
     * endpoint. The method returns false when credentials are missing or any step throws.
     */
    private boolean DownloadFile(String cloudFilePath, String saveFilePath)
    {
        WcfClientLibStorage storage = GetClient();
        if (storage == null) return false;


        int localFileLastSlash = saveFilePath.lastIndexOf('/');
        if (localFileLastSlash != -1)
        {
            String dirLocalPath = saveFilePath.substring(0, localFileLastSlash);
            File dirLocal = new File(dirLocalPath);

            if (!dirLocal.exists()) dirLocal.mkdirs();
        }

        String userEndpoint = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint;
        int indexOfNamespace = userEndpoint.indexOf("/namespace");
        String connString1 = userEndpoint.substring(0, indexOfNamespace);
        try
        {
            // Drops the leading character and maps '+' to ':' and '#' to '|' before URL-encoding.
            // Example: "/a+b#c" becomes "a:b|c", which is sent as f=a%3Ab%7Cc.
            String newPath = cloudFilePath.substring(1);

            newPath = newPath.replace('+', ':');
            newPath = newPath.replace('#', '|');
            String hackURL = connString1 + "/storage/u.svc" + "/download.dn?f=" + URLEncoder.encode(newPath, "utf-8");
            HttpURLConnection conn = WcfClientLibBase.getHttpConnection(new URL(hackURL));
            conn.setRequestMethod("GET");
            conn.setRequestProperty("x-glad-token", storage.x_glad_token);
            InputStream in = conn.getInputStream();

            File localFile = new File(saveFilePath);
            FileOutputStream fos = new FileOutputStream(localFile);
            byte[] byteBuffer = new byte[1024];
            int n = 0;
            // read returns -1 at end of stream, which ends the loop. With a 1024-byte buffer it
            // never returns 0 here.
            while ((n = in.read(byteBuffer)) > 0) {
                fos.write(byteBuffer, 0, n);
            }
            fos.flush();
            fos.close();
            in.close();
            return true;
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, Failed to DownloadFile: " + e.getMessage());
        }
        return false;
    }

    /**
     * Downloads the cloud file in TaskPara1 into the cache, with the time check on unless
     * TaskPara2 is "alwaysDownload". It also starts a preview download for the listed file
     * classes. The row is deleted whatever the outcome, so a failed cache download is not retried.
     */
    private void ProcessCacheGetTask(GladTask task)
    {
        boolean bCheckTime = true;
        if ((task.mTaskPara2 != null) && (task.mTaskPara2.compareToIgnoreCase(AlwaysDownload) == 0)) {
            bCheckTime = false;
        }

        DownloadResult result = GladFileMgr.DownloadFileToCache(task.mTaskPara1, 0L, null, bCheckTime);
        // generate a preview for supported file types
        FileNode fileNode = GladFileMgr.GFMGetFileNode(task.mTaskPara1);
        // The file class is looked up from the lower-cased node key and compared with drawable
        // ids, which serve as the class values.
        int fileClass = SuffixMap.staticMap.GetFileClass1(fileNode.Key.toLowerCase());
        if(R.drawable.filehtm == fileClass
                || R.drawable.txt  == fileClass
                || R.drawable.picture  == fileClass
                || R.drawable.filetxt  == fileClass
                || R.drawable.filepic  == fileClass
                || R.drawable.filexls  == fileClass
                || R.drawable.fileppt  == fileClass
                || R.drawable.filedoc  == fileClass
                || R.drawable.filepdf  == fileClass) // supported for preview
        {
            AsyncDownloadPreview adp = new AsyncDownloadPreview(fileNode);
            adp.execute(new String[] {""});
        }

        if (result == null){
            Log.d("GladProvider", "TaskManager, ProcessCacheGetTask null: Failed to download file:" + task.mTaskPara1);
        }
        else {

            if (!result.isSuccess()) {
                Log.d("GladProvider", "TaskManager, ProcessCacheGetTask fail: Failed to download file:" + task.mTaskPara1 + "," + result.getReason());
            }
            else {
                try
                {
                    NotificationEvent.SetEvent(MainActivity.mThisActivity.getString(R.string.cache_updated), task.mTaskPara1);
                }
                catch (Exception e2)
                {
                    Log.e("GladProvider", "TaskManager, ProcessCacheGetTask exc: " + e2.getMessage());
                }
            }
        }

        DeleteSubTask(task.mTaskIndex);
    }

    private void ProcessSyncGetTask(GladTask task)
    {
        String cloudFilePath = task.mTaskPara1;
        if (cloudFilePath.contains("@d#")) {
            File delFile1 = new File(task.mTaskPara2);
            File delFile2 = new File(task.mTaskPara2+".gcdtemp");
            // If renaming to the temp name fails, the file is deleted under its own name. Either
            // way the row is removed, even if nothing could be deleted.
            if(delFile1.renameTo(delFile2))
                delFile2.delete();
            else
                delFile1.delete();
            DeleteSubTask(task.mTaskIndex);
            return;
        }



        //@m# 20864640000000
        int index1 = cloudFilePath.indexOf("@m#");
        if (index1 == -1) {
            DeleteSubTask(task.mTaskIndex);
            return;
        }

        File localFile = new File(task.mTaskPara2);
        if (localFile.exists())
        {
            // Uses the same seconds-and-offsets conversion as the upload headers, so it can be
            // compared with the cloud timestamp directly.
            long localFileTime = localFile.lastModified() / 1000L + 11644473600L - 12935642800L;

            String str1 = cloudFilePath.substring(index1 + 3);

            // Example: for "/d/f@m#500^x", str1 is "500^x" and is cut to "500". With a local time
            // of 600, 500 <= 600, so the row is deleted and nothing is downloaded.
            int index2 = str1.indexOf('^');
            if (index2 != -1) {
                str1 = str1.substring(0, index2);
            }
            long timeFromCloud = 0L;
            try {
                timeFromCloud = Long.parseLong(str1);
            }
            catch (Exception e1) {
                Log.e("GladProvider", "TaskManager, ProcessSyncGetTask 1: " + e1.getMessage());
            }

            // If parsing fails, or the marker holds 0, timeFromCloud stays 0. The comparison is
            // then skipped and the file is downloaded.
            if (timeFromCloud != 0L)
            {
                if (timeFromCloud <= localFileTime) {
                    DeleteSubTask(task.mTaskIndex);
                    return;
                }
            }
        }

        // Downloading to ".gcdtemp" leaves the existing file untouched if the download fails.
        boolean bRet = DownloadFile(task.mTaskPara1, task.mTaskPara2 + ".gcdtemp");
        if (!bRet) {
            Log.d(TAG, "Syncget: Failed to download file: " + task.mTaskPara1 + "," + task.mTaskPara2 + ".gcdtemp");
            UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
            return;
        }

        File tempFile = new File(task.mTaskPara2 + ".gcdtemp");
        File pathM = null;
        try {
            // The current file is moved aside to ".gcdm" before the temp file takes its name. If
            // that rename fails, the backup is moved back; otherwise it is deleted afterwards.
            if (localFile.exists()) {
                pathM = new File(task.mTaskPara2 + ".gcdm");
                localFile.renameTo(pathM);
                localFile = new File(task.mTaskPara2);
            }
            bRet = tempFile.renameTo(localFile);
            if (!bRet) {
                Log.d(TAG, "Syncget:Failed to rename file:" + tempFile.getPath() + "," + localFile.getPath());
                if (pathM != null) pathM.renameTo(localFile);
                pathM = null;
                UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
            } else {
                DeleteSubTask(task.mTaskIndex);
                NotificationEvent.SetEvent(MainActivity.mThisActivity.getString(R.string.file_synced_down), task.mTaskPara2);
            }
        }
        catch (Exception e) {
            Log.e("GladProvider", "TaskManager, ProcessSyncGetTask 2: " + e.getMessage());
        }
        // pathM is still set only when a backup was made and not restored. If deleting it fails,
        // the file is scheduled for deletion when the JVM exits.
        if (pathM != null){
            if (!pathM.delete()) pathM.deleteOnExit();
        }
    }

    /**
     * A true result from the cache-flag update removes the row. A false result marks it FAILED.
     */
    private void ProcessCacheDeleteTask(GladTask task)
    {
        String cloudFilePath = task.mTaskPara1;
        boolean bGot = GladFileMgr.GFMUpdateFileInCacheFlag(cloudFilePath, 0, true);
        if (bGot) {
            DeleteSubTask(task.mTaskIndex);
            Log.d(TAG, "deleted: " + cloudFilePath);

        } else {
            UpdateSubTaskState(task.mTaskIndex, WOS_SCH_TASK_FAILED);
            Log.d(TAG, "delete failed: " + cloudFilePath);
        }
    }

    /**
     * Returns false only when no pending task could be claimed, so callers can loop until it does.
     * It returns true after one task is handled, whether that task succeeded or failed. An unknown
     * task name matches no branch, so its row stays RUNNING until InitializeSchema resets it. An
     * IOException from the upload handler passes through to the caller.
     */
    public boolean ProcessNextTask() throws IOException {
        GladTask task = GetNextAvaliableTask();
        if (task == null) return false;

        if (task.mTaskName.equalsIgnoreCase(SYNC_PUT))
            ProcessSyncPutTask(task);
        else if (task.mTaskName.equalsIgnoreCase(DELETE))
            ProcessDeleteTask(task);
        else if (task.mTaskName.equalsIgnoreCase(SYNC_GET))
            ProcessSyncGetTask(task);
        else if (task.mTaskName.equalsIgnoreCase(CACHE_GET))
            ProcessCacheGetTask(task);
        else if (task.mTaskName.equalsIgnoreCase(CACHE_DELETE))
            ProcessCacheDeleteTask(task);

        return true;
    }


}
