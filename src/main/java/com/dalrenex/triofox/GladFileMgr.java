/*
 * Keeps a per-user SQLite table that mirrors the cloud folder tree, adds local flags for cache,
 * offline, dirty and permission state, and downloads files into a local cache. Static helpers such
 * as GFMListDir build a fresh instance through GetFileMgr, which opens the database named after
 * the hashed user name, run their operation and close it with Release. Listings are read from the
 * table; RefreshDir pulls a cloud listing, upserts every entry stamped with one tick inside a
 * single transaction, then deletes rows of that folder still holding an older tick. Row writers
 * take a startTrans flag so callers already inside a transaction, such as RefreshDir, pass false
 * and avoid a nested BEGIN. Rows are keyed by a full path with a leading slash, and the Container
 * column holds the parent path ending in a slash.
 */
package com.dalrenex.triofox;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class GladFileMgr
{
    static IPCLock mIPCLock = new IPCLock("GladFileMgrLock");
    /**
     * Shared by every instance: once CreateSchema has run, later calls return at once until a
     * constructor clears the flag again.
     */
    static boolean mCreated = false;
    /**
     * Uppercase digits, so bytesToHex yields uppercase hex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Open handle for this instance, or null when Initialize could not open the file, which
     * GetFileMgr treats as failure. Release closes it, so an instance is not usable after Release.
     */
    public SQLiteDatabase mDB = null;


    /**
     * Full path of this user's database file; it starts empty on every new instance.
     */
    String mDBName = "";

    /**
     * Cloud entries with LastOp 'd' gathered by ListDir; GetFileNodeFromCursor marks rows with a
     * matching name. Entries pile up for the life of this instance, which for the static helpers
     * is a single call.
     */
    ArrayList<FileNode> deletedFiles = new ArrayList<FileNode>();
    /**
     * Picks the database file from the stored user name: the name's UTF-8 bytes are MD5-hashed
     * into 32 uppercase hex digits, giving a file named <hash>_filesys_v5.db under the config
     * root, so each user gets a separate table.
     */
    public GladFileMgr()
    {
        // Get folder structure
        GladSettings settings = new GladSettings();
        String cu =  settings.GetSetting("UserName");
        settings.Close();
        // A missing or empty user name falls back to "def", so all such cases share one file.
        if (cu == null || cu.isEmpty())
            cu = "def";
        // If encoding or hashing throws, cu keeps the plain name and the file is named after it.
        try {
            byte[] copy = cu.getBytes("UTF-8");
            cu = bytesToHex(MessageDigest.getInstance("MD5").digest(copy));
        } catch (Exception se) {
            Log.e("GladProvider", "GladFileMgr: " + se.getMessage());
        }


        String oname = mDBName;
        mDBName = FileUtils.GetConfigRoot()+ "/" + cu + "_filesys_v5.db";
        // Because mDBName is empty on each new instance and the new name always ends in
        // "_filesys_v5.db", this comparison always differs, so every construction clears mCreated
        // and CreateSchema runs its IF NOT EXISTS statements again.
        if (mDBName.compareToIgnoreCase(oname) != 0) // if the name changed, recreate the data
            mCreated = false;
        // Initialize opens or creates the file and sets mDB; any failure there leaves mDB null.
        Initialize("filesys");
    }

    /**
     * Only construction is serialised by the class lock; the returned instance is used outside it.
     * Returns null when the database could not be opened or construction throws. The helpers below
     * call straight into the result, so a null manager throws inside their try and they return
     * their failure value.
     */
    public static synchronized GladFileMgr GetFileMgr()
    {
        try
        {
            GladFileMgr rv = new GladFileMgr();
            if (rv.mDB == null)
                return null;
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GetFileMgr: " + ex.getMessage());
            return null;
        }

    }

    /**
     * Sets FileInCache for one row. When clearing (flag 0) changed a row, the local cache copy is
     * also deleted; if no row matched, the file is left in place. A failed delete is logged and
     * does not change the returned update result.
     */
    public static boolean GFMUpdateFileInCacheFlag(String FileName, int flag, boolean BeginTrans)
    {
        try
        {
            GladFileMgr fm = GetFileMgr();
            boolean rv = fm.UpdateFileInCacheFlag(FileName, flag, BeginTrans);
            fm.Release();
            if (rv==true && flag == 0){
                try {
                    String file = OfflineManager.getLocalFilePathByCloudFullPath(FileName);
                    File f = new File(file);
                    f.delete();
                }
               catch (Exception ex){
                   Log.e("GladProvider","GladFileMgr, GFMUpdateFileInCacheFlag 1: " + ex.getMessage());
               }
            }
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMUpdateFileInCacheFlag 2: " + ex.getMessage());
            return false;
        }
    }

    /**
     * A leading fixed identifier string is removed first, so that string followed by "/a/b" is
     * looked up as "/a/b"; GetFileNode adds a missing leading slash. The literal "System Dummy
     * Change" yields null without a lookup.
     */
    public static FileNode GFMGetFileNode(String path) {
        try {
            GladFileMgr fm = GetFileMgr();
            if(path.startsWith("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")){
                path = path.replaceFirst(Pattern.quote("4A1ADDAD-93CF-4F43-A7F3-D1036A522665"),"");
            }
            if(path.equals("System Dummy Change")) {
                return null;
            }
            FileNode rv = fm.GetFileNode(path);
            fm.Release();
            return rv;
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, GFMGetFileNode: " + ex.getMessage());
            return null;
        }
    }

    /**
     * True only when the row exists and its Offline column is 1, since isFavorite is read from
     * Offline.
     */
    public static boolean GFMIsFileFaved(String path) {
        FileNode fileNode = GFMGetFileNode(path);
        if(fileNode == null){
            return  false;
        }
        return fileNode.isFavorite;
    }

    /**
     * Sets the Offline flag on a file, or on a whole folder tree. A file row is updated directly;
     * setting 1 also queues a CacheGet task through UpdateItemOfflineFlag.
     */
    public static boolean GFMUpdateItemOfflineFlag(String FileName, int offlineflag, boolean BeginTrans)
    {
        Log.d("GladFileMgr","GFMUpdateItemOfflineFlag: " + FileName + "make fav: " + offlineflag);
        try
        {
            GladFileMgr fm = GetFileMgr();
            // Check if this is a folder
            FileNode fn = GFMGetFileNode(FileName);
            if (fn.isIsFolder() == false) {
                boolean rv = fm.UpdateItemOfflineFlag(FileName, offlineflag, BeginTrans, false);
                fm.Release();
                return rv;
            }

            // If it is a folder, get the content of the folder

                boolean rv = true;
                // Passing true refreshes the folder from the cloud first, so the children walked
                // below match the cloud before their flags change.
                DirResult dr = fm.ListDir(FileName, true);

                if (dr == null) {
                    fm.Release();
                    return rv;
                }

                Iterator<FileNode> iter = dr.getContents().iterator();
                while (iter.hasNext())
                {
                    FileNode node = iter.next();
                    boolean r2 = true;
                    if (node == null) {
                        r2 = true;
                    }
                    else if (node.isIsFolder() == true) {
                        // A subfolder recurses through this static method, which opens its own
                        // manager for that subtree.
                        r2 = GFMUpdateItemOfflineFlag(node.cloudFullPath, offlineflag, BeginTrans);
                    } else {
                        r2 = fm.UpdateItemOfflineFlag(node.cloudFullPath, offlineflag, BeginTrans, false);
                    }
                    if (r2 == false)
                        rv = false;
                }
            // The folder's own row is flagged last and only when every child succeeded, so a
            // partial failure leaves the folder row unchanged while the children already changed
            // keep their new value. The final true argument marks it as the folder's closing
            // update.
            if (rv == true)
                rv = fm.UpdateItemOfflineFlag(FileName, offlineflag, BeginTrans, true);
            fm.Release();
            return rv;

        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMUpdateItemOfflineFlag: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Prefixes a missing leading slash before the lookup, matching how rows are stored.
     */
    public static boolean GFMUpdateItemDirtyFlag(String FileName, int dirty, boolean BeginTrans)
    {
        try
        {
            GladFileMgr fm = GetFileMgr();
            boolean rv = fm.UpdateFileDirtyFlag(FileName.startsWith("/")?FileName:"/" + FileName, dirty, BeginTrans);
            fm.Release();
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMUpdateItemDirtyFlag: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns an empty list when the manager throws; ListAllOfflineItems itself can hand back null
     * when its query fails.
     */
    public static ArrayList<FileNode> GFMListAllOfflineItems()
    {
        try
        {
            GladFileMgr fm = GetFileMgr();
            ArrayList<FileNode> rv = fm.ListAllOfflineItems();
            fm.Release();
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMListAllOfflineItems: " + ex.getMessage());
            return new ArrayList<FileNode>();
        }
    }

    /**
     * forceRefresh is passed to ListDir as its synced argument, which pulls the cloud listing into
     * the table before reading it.
     */
    public static DirResult GFMListDir(String FileName, boolean forceRefresh)
    {
        try
        {
            GladFileMgr fm = GetFileMgr();
            DirResult rv = fm.ListDir(FileName, forceRefresh);
            fm.Release();
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMListDir: " + ex.getMessage());
            return null;
        }
    }


    /**
     * Marker listings go straight to the cloud and are not stored in the table.
     */
    public static DirResult GFMListMarkerDir(String DirName)
    {
        try
        {
            GladFileMgr fm = GetFileMgr();
            DirResult rv = fm.ListMarkerDir(DirName);
            fm.Release();
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMListDir: " + ex.getMessage());
            return null;
        }
    }

    public static boolean GFMRefreshDir(String DirName)
    {
        try
        {
            GladFileMgr fm = GetFileMgr();
            boolean rv = fm.RefreshDir(DirName);
            fm.Release();
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMRefreshDir " + ex.getMessage());
            return false;
        }
    }

    /**
     * Stores the path with a leading slash and an empty alias location.
     */
    public static boolean GFMInsertFileItem(String FileName, int fileversion, int fileperm,int state, int dirty, int flag, boolean startTrans, int ft, long fsize, long uptime)
    {
        try
        {
            GladFileMgr fm = GetFileMgr();
            boolean rv = fm.InsertFileItem(FileName.startsWith("/") ? FileName : "/" + FileName, fileversion, fileperm,state, dirty, flag, startTrans, ft, fsize, uptime, "");
            fm.Release();
            return rv;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GFMInsertFileItem: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the local cache path for a cloud file, downloading it first unless an existing copy
     * is accepted. Checks run in order: usable cache, network, API client, pending upload; each
     * early return sets a reason. Success carries the cache path as context.
     */
    public static DownloadResult DownloadFileToCache(String filePath, long filesize, DownloadStatusCallBack callback, boolean checkIfInCache)
    {
        DownloadResult dres = new DownloadResult();
        String cacheFile = OfflineManager.getLocalFilePathByCloudFullPath(filePath);
        File cacheFileFH = new File(cacheFile);
        // An existing but empty file does not count as cached.
        boolean cacheOK = cacheFileFH.exists();
        if (cacheOK)
        {
            long fl = cacheFileFH.length();
            if (fl == 0)
                cacheOK = false;
        }

        // The cached copy is served only when checkIfInCache is set and the row says the file is
        // in cache or is dirty; a dirty row also counts, so its local copy is returned instead of
        // downloading over it.
        if (cacheOK && checkIfInCache)
        {
            // Test if there is an entry
            FileNode node = GFMGetFileNode(filePath);
            if (node != null)
            {
                if (node.fileinCache == true || node.IsDirty == true)
                {
                    dres.setContext(cacheFile);
                    dres.setSuccess(true);
                    return dres;
                }
            }
        }

        boolean connected = Connectivity.isConnected(MainActivity.mThisActivity);

        if (connected != true)
        {
            dres.setReason(MainActivity.mThisActivity.getString(R.string.no_network));
            dres.setContext(cacheFile);
            return dres;
        }

        if (AsyncDir.getClient() == null)
        {
            dres.setReason(MainActivity.mThisActivity.getString(R.string.filed_create_api));
            dres.setContext(cacheFile);
            return dres;
        }

        try
        {
            // A download is refused while an upload of this path is queued, so the local file it
            // would overwrite is left alone.
            TaskManager TMMgr = new TaskManager(MainActivity.mThisActivity);
            TMMgr.Open();
            String fphash = TMMgr.IsPendingUpload(filePath);
            TMMgr.Close();
            if (fphash != null)
            {
                dres.setSuccess(false);
                dres.setReason(MainActivity.mThisActivity.getString(R.string.file_uploading_try_later));
                return dres;
            }


            String endpoint = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint;

            // Keeps everything before the first "/namespace" and appends the storage download
            // path. An endpoint without "/namespace" makes indexOf return -1, substring throws,
            // and the catch below reports failure.
            String serviceEndpoint = endpoint.substring(0, endpoint.indexOf("/namespace"));
            // '+' becomes ':' and '#' becomes '|' before URL encoding; both characters would
            // otherwise change meaning in the query string.
            serviceEndpoint += "/storage/u.svc/download.dn?f=" + URLEncoder.encode(filePath.replace('+', ':').replace('#', '|'), "UTF-8");

            URL url = new URL(serviceEndpoint);

            HttpURLConnection urlConnection = WcfClientLibBase.getHttpConnection(url);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("x-glad-token", MainActivity.mThisActivity.getMainAppcalition().getClient().x_glad_token);

            InputStream inputStream = urlConnection.getInputStream();
            // The download writes straight over the cache file. Its in-cache flag is cleared
            // first, so a partial file left by a failure is fetched again on a later call.
            GFMUpdateFileInCacheFlag(filePath, 0, true);
            // A successful flag clear above has already deleted the old cache copy, so this stream
            // creates the file anew.
            FileOutputStream fileOutput = new FileOutputStream(new File(cacheFile));

            byte[] buffer = new byte[1024];
            long total = 0;
            int count = 0;

            // Copies in 1 KB chunks until read returns no bytes. The callback gets the expected
            // size and the running total after each chunk, both cast to int.
            while ((count = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, count);
                total = total + (long)count;

                if(callback!=null) {
                    callback.OnDownLoadStatusChanged((int)filesize, (int)total);
                }
            }

            fileOutput.flush();
            fileOutput.close();
            inputStream.close();

            dres.setSuccess(true);
            dres.setContext(cacheFile);
            // The in-cache flag is set only after the whole stream was written and closed.
            GFMUpdateFileInCacheFlag(filePath, 1, true);

            return dres;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, DownloadFileToCache: " + ex.getMessage());
            // A fresh result is built here, so a failed download carries no cache path as context,
            // only the exception message.
            dres = new DownloadResult();
            dres.setSuccess(false);
            dres.setReason(ex.getMessage());
        }
        return dres;
    }


    /**
     * Each byte becomes two hex digits, high nibble first; masking with 0xFF handles negative
     * bytes. Example: byte -81 gives v = 175, 175 >>> 4 = 10 gives 'A', 175 & 0x0F = 15 gives 'F',
     * so "AF". An empty array yields "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Appended to the cache root with no separator added.
     */
    public static String getFilePreviewCachePath(Context c) {

        return FileUtils.GetCacheRoot() + "previewcache/";
    }
    public static String getIconCachePath(Context c) {
        return FileUtils.GetCacheRoot()+ "iconcache/";
    }
    /**
     * Creates the database's parent folders, then opens or creates the file and ensures the
     * schema. Failures are logged and leave mDB null rather than throwing. The tenantName argument
     * does not affect the file used.
     */
    void Initialize(String tenantName)
    {
        try {
            int index = mDBName.lastIndexOf('/');
            if (index != -1) {
                String dir = mDBName.substring(0, index);
                File pdir = new File(dir);
                pdir.mkdirs();
            }
        } catch (Exception e) {
            Log.e("GladProvider", "GladFileMgr, Initialize 1: " + e.getMessage());
        }
        try {
            if (Build.VERSION.SDK_INT >= 30)
            {
                // No storage permission request on API 30 and above
            }
            else
            {
                if (ContextCompat.checkSelfPermission(MainActivity.mThisActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    // When a rationale should be shown nothing is requested; otherwise the request
                    // uses code 110. The request is asynchronous, so opening the database below
                    // does not wait for the user's answer.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.mThisActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {

                    } else {
                        ActivityCompat.requestPermissions(MainActivity.mThisActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                110);
                    }
                }
            }

            mDB = SQLiteDatabase.openOrCreateDatabase(mDBName, null);
            // Returning here leaves mDB null, which GetFileMgr turns into a null manager.
            if (mDB == null)
            {
                Log.d("GladFileMgr","Initialize:failed to create db");
                return;
            }
            CreateSchema();
            

        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, Initialize 2: " + ex.getMessage());
            return;
        }
    }

    /**
     * Creates the table and its two indexes when missing and adds columns absent from older files.
     * Returns true only when the shared flag says the work was already done; after running the
     * statements it sets the flag and returns false, and Initialize ignores the value.
     */
    public boolean CreateSchema() {
        if (mCreated)
            return true;
        if (mDB == null){
            Log.d("GladFileMgr","CreateSchema:" + mDBName + ", db not opened.");
            return false;
        }
        Log.d("GladFileMgr","CreateSchema:table" + mDBName );
        try {
            // FileName and Container use NOCASE collation, so path lookups and folder listings
            // match regardless of letter case.
            mDB.execSQL("CREATE TABLE IF NOT EXISTS FileSysFiles(FileName TEXT COLLATE NOCASE, " +
                    "State INTEGER,  Dirty INTEGER, Flag INTEGER, UpdateTime Text,  Uploading INTEGER, ETag INTEGER,  " +
                    "CreateTime INTEGER,LastUpdate INTEGER, FileAttr INTEGER, FileSize INTEGER, Container TEXT COLLATE NOCASE," +
                    "UpdateTick INTEGER, CloudSize INTEGER, Offline Integer, FileInCache Integer, Attribute INTEGER, SPVendorData Text, AliasLocation TEXT, VersionCount INTEGER, Perm INTEGER)");
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, CreateSchema FileSysFiles: " + mDBName + ", " + ex.getMessage());
        }
        try {
            mDB.execSQL("CREATE INDEX IF NOT EXISTS IndexName ON FileSysFiles(FileName)");
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, CreateSchema IndexName: " + mDBName + ", " + ex.getMessage());
        }
        try {
            mDB.execSQL("CREATE INDEX IF NOT EXISTS IndexContainer ON FileSysFiles(Container)");
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, CreateSchema IndexContainer: " + mDBName + ", " + ex.getMessage());
        }

        // Files created before these columns existed gain them with default 0; an exception from
        // ALTER is not caught here and reaches Initialize's catch.
        if(!existsColumnInTable(mDB,"FileSysFiles","VersionCount")) {
            mDB.execSQL("ALTER TABLE FileSysFiles ADD COLUMN VersionCount INTEGER DEFAULT 0");
        }

        if(!existsColumnInTable(mDB,"FileSysFiles","Perm")) {
            mDB.execSQL("ALTER TABLE FileSysFiles ADD COLUMN Perm INTEGER DEFAULT 0");
        }


        mCreated = true;
        return false;
    }


    /**
     * Closes the handle; every static helper calls this once its single operation is done.
     */
    public void Release() {
        if (mDB != null)
            mDB.close();
    }
    /**
     * Raw SQL transaction: SQLite rejects a BEGIN while one is already open, so code that runs
     * inside a transaction passes startTrans false to the row writers. Errors are logged and
     * reported as false.
     */
    public boolean BeginTrans() {
        try {
            if (mDB == null)
                return false;
            mDB.execSQL("BEGIN TRANSACTION;");
            return true;
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, BeginTrans: " + ex.getMessage());
            return false;
        }
    }

    /**
     * END TRANSACTION commits in SQLite; it fails when no transaction is open, which is logged and
     * returned as false.
     */
    public boolean EndTrans() {
        try {
            if (mDB == null)
                return false;
            mDB.execSQL("END TRANSACTION;");
            return true;
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, EndTrans: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Inserts one row with the given flags, leaving Offline, FileInCache and the other unset
     * columns null. Nothing enforces unique names, so a second insert of the same path adds a
     * duplicate row; AddOrUpdateFileItem and AddFileItemIfNotThere look the row up first.
     */
    public boolean InsertFileItem(String FileName, int fileversion,int fileperm, int state,int dirty, int flag, boolean startTrans, int ft, long fsize, long uptime, String aliasLocation) {
        if (startTrans)
            BeginTrans();

        boolean rv = false;
        try {
            // Returning here skips EndTrans, but with mDB null BeginTrans opened nothing.
            if (mDB == null)
                return false;
            String path = "/";
            // The container is everything up to and including the last slash: "/a/b.txt" gives
            // "/a/", "/top" gives "/", and a name without a slash keeps the default "/".
            int lastIndex = FileName.lastIndexOf('/');
            if (lastIndex != -1)
                path = FileName.substring(0, lastIndex + 1);

            long createTime = uptime;
            // An upload time of 0 means unknown, so the current time in milliseconds is used for
            // both CreateTime and LastUpdate.
            if (createTime == 0)
                createTime = new Date().getTime();

            Log.d("GladFileMgr","InsertFileItem:" + FileName + "," + path + "," +fsize);
            ContentValues values = new ContentValues();
            values.put("FileName", FileName);
            values.put("State", state);
            values.put("Dirty", dirty);
            values.put("Flag", flag);
            values.put("FileAttr", ft);
            values.put("FileSize", fsize);
            values.put("Container", path);
            values.put("CreateTime", createTime);
            values.put("LastUpdate", createTime);
            values.put("AliasLocation", aliasLocation);
            values.put("VersionCount", fileversion);
            values.put("Perm", fileperm);

            // insert returns -1 on error and the new row id otherwise.
            if (-1 != mDB.insert("FileSysFiles", null, values))
                rv = true;
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, InsertFileItem: " + FileName + ", " + ex.getMessage());
            rv = false;
        }

        if (startTrans)
            EndTrans();
        return rv;
    }
    /**
     * Rewrites the metadata of every row with this exact name (compared without case) and reports
     * true when at least one changed. State, Dirty, Flag, Offline, FileInCache and AliasLocation
     * are untouched, so local flags survive a refresh. The name is not slash-normalised here.
     */
    public  boolean UpdateFileItem(String FileName,int fileversion,int fileperm,long createtime, long lastupdate,int fileattribute, long fileSize, boolean startTrans, long updateTick, int attrib, String spv)
    {
        if (startTrans == true)
            BeginTrans();

        boolean rv = false;
        try {
            if (mDB == null)
                return false;
            Log.d("GladFileMgr","UpdateFileItem:"+ FileName + "," + fileSize);
            ContentValues values = new ContentValues();
            values.put("FileName", FileName);
            values.put("FileAttr", fileattribute);
            values.put("FileSize", fileSize);
            values.put("CreateTime", createtime);
            values.put("LastUpdate", lastupdate);
            values.put("Attribute", attrib);
            // A null spv keeps the stored SPVendorData.
            if (spv != null)
                values.put("SPVendorData", spv);
            values.put("UpdateTick", updateTick);
            values.put("VersionCount", fileversion);
            values.put("Perm", fileperm);

            if (0 != mDB.update("FileSysFiles", values, "FileName=?" , new String[]{FileName}))
                rv = true;

        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, UpdateFileItem: " + FileName + ", " + ex.getMessage());
            rv = false;
        }

        if (startTrans == true)
            EndTrans();
        return rv;
    }

    /**
     * Stores the cache flag that GetFileNodeFromCursor reads back as fileinCache (1 means true).
     */
    public boolean UpdateFileInCacheFlag(String key, int fileInCache, boolean startTrans)
    {
        if (startTrans == true)
            BeginTrans();

        boolean rv = false;
        try
        {
            if (mDB == null)
                return false;

            if (key.startsWith("/") == false)
                key = "/" + key;
            Log.d("GladFileMgr","UpdateFileInCacheFlag:"+ key + "," + fileInCache);
            ContentValues values = new ContentValues();
            values.put("FileInCache", fileInCache);

            if (0 != mDB.update("FileSysFiles", values, "FileName=?" , new String[]{key}))
                rv = true;

        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, UpdateFileInCacheFlag: " + key + ", " + ex.getMessage());
            rv = false;
        }

        if (startTrans == true)
            EndTrans();
        return rv;

    }

    /**
     * Stores the flag read back as IsDirty; only the value 1 counts as dirty.
     */
    public boolean UpdateFileDirtyFlag(String key, int dirtyFlag, boolean startTrans)
    {
        if (startTrans == true)
            BeginTrans();

        boolean rv = false;
        try {
            if (mDB == null)
                return false;
            if (key.startsWith("/") == false)
                key = "/" + key;
            Log.d("GladFileMgr","UpdateFileDirtyFlag:"+ key + "," + dirtyFlag);
            ContentValues values = new ContentValues();
            values.put("Dirty", dirtyFlag);

            if (0 != mDB.update("FileSysFiles", values, "FileName=?" , new String[]{key}))
                rv = true;

        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, UpdateFileDirtyFlag: " + key + ", " + ex.getMessage());
            rv = false;
        }

        if (startTrans == true)
            EndTrans();
        return rv;
    }
    /**
     * Stores the Offline flag read back as isFavorite and returns whether a row changed.
     */
    public boolean UpdateItemOfflineFlag(String FileName,int offlineFlag, boolean startTrans, boolean lastItemOfFolder)
    {
        if (startTrans == true)
            BeginTrans();

        boolean rv = false;
        try {
            if (mDB == null)
                return false;
            if (FileName.startsWith("/") == false)
                FileName = "/" + FileName;
            Log.d("GladFileMgr","UpdateItemOfflineFlag:"+ FileName + "," + offlineFlag);
            ContentValues values = new ContentValues();
            values.put("Offline", offlineFlag);

            if (0 != mDB.update("FileSysFiles", values, "FileName=?" , new String[]{FileName} ))
                rv = true;

        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, UpdateItemOfflineFlag: " + FileName + ", " + ex.getMessage());
            rv = false;
        }

        if (startTrans == true)
            EndTrans();

        // A CacheGet task is queued only after a row actually changed to 1 and the transaction
        // ended; clearing queues nothing.
        if (rv == true && offlineFlag == 1)
        {
            TaskManager.TMAddTask("CacheGet", FileName,null, null, 0L);
        }

        return rv;
    }
    /**
     * Always runs in its own transaction and discards the update count, so callers cannot tell
     * whether a row matched.
     */
    private void UpdateItemPerm(String FileName,int perm)
    {
        BeginTrans();
        try {
            if (mDB == null)
                return ;

            Log.d("GladFileMgr","UpdateFileItemPerm:"+ FileName + "," + perm);
           if (FileName.startsWith("/") == false)
                FileName = "/" + FileName;
            ContentValues values = new ContentValues();
            values.put("Perm", perm);

            mDB.update("FileSysFiles", values, "FileName=?" , new String[]{FileName});

        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, UpdateItemPerm: " + FileName + ", " + ex.getMessage());
        }
        EndTrans();
    }

    /**
     * Returns the first row whose name equals the key, or null when none matches, the database is
     * closed or the query fails.
     */
    public FileNode GetFileNode(String key)
    {
        try {
            if (key.startsWith("/") == false)
                key = "/" + key;
            Log.d("GladFileMgr","GetFileNode:" + key);
            if (mDB == null) {
                Log.d("GladFileMgr","GetFileNode:db not opened:" + key);
                return null;
            }
           // replace removes every occurrence, not just the leading one: "GladNameSpaceRoot/a/b"
           // becomes "/GladNameSpaceRoot/a/b" above and then "/a/b".
           if (key.startsWith("/GladNameSpaceRoot"))
                key = key.replace("/GladNameSpaceRoot", "");

            Cursor q = mDB.rawQuery("SELECT * FROM FileSysFiles WHERE FileName = ?", new String[]{key});
            if (q.moveToNext()) {
                FileNode temp = GetFileNodeFromCursor(q);
                q.close();
                return temp;
            }
            q.close();
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, GetFileNode: " + key + ", " + ex.getMessage());
        }
        return null;
    }

    /**
     * Upsert: a missing row is inserted with state, dirty and flag 0, then the update fills the
     * remaining metadata and the update tick. The result is that of the update, or false when the
     * insert failed. Callers inside an open transaction pass startTrans false.
     */
    public boolean AddOrUpdateFileItem(String FileName,int fileversion,int fileperm, long createTime, long updateTime, int fa, long fsize, boolean startTrans, long updateTick, int attrib, String spv, String aliasLocation)
    {
        if (startTrans == true)
            BeginTrans();
        boolean rv = false;
        try {
            FileNode node = GetFileNode(FileName);
            if (node == null) {
                // The inner calls pass false so they never try to begin a transaction of their
                // own.
                boolean insrv = InsertFileItem(FileName, fileversion, fileperm,0, 0, 0, false, fa, fsize,updateTime, aliasLocation);
                if (insrv == false) {
                    if (startTrans == true)
                        EndTrans();

                    return false;
                }
            }

            // Runs for new rows too, overwriting the CreateTime the insert set from updateTime
            // with createTime and adding UpdateTick, Attribute and SPVendorData.
            rv = UpdateFileItem(FileName, fileversion, fileperm,createTime, updateTime, fa, fsize, false, updateTick, attrib, spv);
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, AddOrUpdateFileItem: " + FileName + ", " + ex.getMessage());
            rv = false;
        }
        if (startTrans == true)
            EndTrans();
        return rv;
    }

    /**
     * Inserts only when no row exists. Returns true only for a fresh successful insert; an
     * existing row also yields false.
     */
    public boolean AddFileItemIfNotThere(String FileName,int fileversion, int fileperm, long updateTime, int ft, long fSize, boolean startTrans, String aliasLocation) {
        if (startTrans == true)
            BeginTrans();

        boolean rv = false;
        try {
            if (FileName.startsWith("/") == false)
                FileName = "/" + FileName;
            FileNode node = GetFileNode(FileName);
            if (node == null) {
                boolean insrv = InsertFileItem(FileName, fileversion, fileperm, 0, 0, 0, false, ft, fSize,updateTime, aliasLocation);
                if (insrv == false)
                    rv = false;
                else
                    rv = true;
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, AddFileItemIfNotThere: " + FileName + ", " + ex.getMessage());
            rv = false;
        }

        if (startTrans == true)
            EndTrans();
        return rv;
    }

    /**
     * Builds a folder listing from the table, refreshing from the cloud when asked or when the
     * table holds nothing for that folder. Without an open database the cloud listing is returned
     * directly. A failed refresh reports the reason RefreshDir left in mLastResult.
     */
    public  DirResult ListDir(String DirPath, boolean synced)
    {
        mLastResult = "";

        DirResult dr = new DirResult();
        try {
            if (mDB == null)
            {
                Log.d("GladFileMgr","ListDir: not opened:" + DirPath);
                return ListDirFromCloud(DirPath);
            }
            // Paths containing this fixed identifier string are always refreshed from the cloud
            // first.
            if (DirPath.contains("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")){
                synced = true;
            }
            Log.d("GladFileMgr","ListDir:" + DirPath);
            if (synced)
            {
                Log.d("GladFileMgr","ListDir, synced:" + DirPath);
                RefreshDir(DirPath);
            }
            // collect the deleted items reported by the cloud listing
            if(MainActivity.ShowDeletedMode==0) {
                // This makes a second cloud call just to collect deleted entries, which
                // GetFileNodeFromCursor then flags while the table rows are read below.
                DirResult d = ListDirFromCloud(DirPath);
                FileNode f;
                int i;
                int size = d.getContents().size();
                for (i = 0; i < size; i++) {
                    f = d.getContents().get(i);
                    if (f.LastOp == 'd') {
                        deletedFiles.add(d.getContents().get(i));
                    }
                }
            }


            ArrayList<FileNode> files = ListDirFromDB(DirPath);
            // An empty folder looks the same as one never fetched, so each listing of an empty
            // folder triggers another cloud refresh before re-reading.
            if (files == null || files.size() == 0)
            {
                Log.d("GladFileMgr", "ListDir, no content:" + DirPath);
                boolean rv = RefreshDir(DirPath);
                if (rv == false) {
                    dr.setSuccess(false);
                    dr.setReason(mLastResult);
                    return dr;
                }
                files = ListDirFromDB(DirPath);
            }

            if (files!=null) {
                dr.setSuccess(true);
                dr.setContents(files);
            }
            else {
                dr.setSuccess(false);
                dr.setReason(MainActivity.mThisActivity.getString(R.string.failed_list_directory_db));
            }
        }
        catch (Exception ex) {
            Log.e("GladProvider","GladFileMgr, ListDir: " + ex.getMessage());
            dr = new DirResult();
            dr.setSuccess(false);
            dr.setReason(ex.getMessage());
        }
        return dr;
    }

    /**
     * Fetches one page directly from the cloud using the activity's current marker; the table is
     * not read or written.
     */
    public  DirResult ListMarkerDir(String DirPath)
    {
        mLastResult = "";

        DirResult dr = new DirResult();
        try
        {
            dr = ListDirFromCloud(DirPath,MainActivity.mThisActivity.marker);

        }
        catch (Exception ex) {
            Log.e("GladProvider","GladFileMgr, ListDir: " + ex.getMessage());
            dr = new DirResult();
            dr.setSuccess(false);
            dr.setReason(ex.getMessage());
        }
        return dr;
    }



    public DirResult ListDirFromCloud(String DirPath)
    {
        return ListDirFromCloud(DirPath,null);
    }
    /**
     * Lists a folder through a new storage client built from the token and endpoint kept in
     * settings. When no token is stored yet and the app client exists, the client's current token
     * and endpoint are saved first; afterwards the stored pair keeps being used as long as the
     * token is non-null.
     */
    public DirResult ListDirFromCloud(String DirPath,String marker)
    {
        WcfClientLibStorage client = MainActivity.mThisActivity.getMainAppcalition().getClient();

        GladSettings settings = new GladSettings();
        String ltoken = settings.GetSetting("ltoken");
        String lendpoint = settings.GetSetting("lendpoint");

        if (client != null & ltoken == null) {
            settings.SetSettings("ltoken", client.x_glad_token);
            settings.SetSettings("lendpoint", client.UserEndPoint);
            ltoken = client.x_glad_token;
            lendpoint = client.UserEndPoint;
        }
        settings.Close();

        // Missing credentials yield a failed result with reason SESSION_TOKEN_EXPIRED and set
        // mLastResult for callers such as RefreshDir.
        if (ltoken == null || lendpoint == null) {
            DirResult dirResult = new DirResult();
            dirResult.setSuccess(false);
            dirResult.setReason("SESSION_TOKEN_EXPIRED");
            Log.d("GladFileMgr","RefreshDir:" + DirPath + ",no token");
            mLastResult = MainActivity.mThisActivity.getString(R.string.no_token);
            return dirResult;
        }

        WcfClientLibStorage lclient = new WcfClientLibStorage(null, ltoken, null);
        lclient.setUserEndPoint(lendpoint);

        if (marker!=null)
            return lclient.JsonDir(DirPath, marker);
        else
            return lclient.JsonDir(DirPath);
    }

    /**
     * Reads one folder's rows, folders first since FileAttr is 1 for folders and 0 for files.
     * Returns null when the query fails.
     */
    public ArrayList<FileNode> ListDirFromDB(String DirPath)
    {
        try {
            ArrayList<FileNode> nList = new ArrayList<FileNode>();

            // Turns the path into container form: "docs" becomes "docs/" and then "/docs/", while
            // "" and "/" map to "/". The path is expected without a trailing slash, since "/docs/"
            // would become "/docs//" and match no container.
            if (DirPath.isEmpty() == false && DirPath.equalsIgnoreCase("/") == false)
                DirPath = DirPath + "/";
            else
                DirPath = "/";

           if (DirPath.startsWith("/") == false)
                DirPath = "/" + DirPath;
            Log.d("GladFileMgr","ListDirFromDB:" + DirPath);
            //FileAttr Desc in order to display folder first in the list view
            Cursor q = mDB.rawQuery("SELECT * FROM FileSysFiles WHERE Container = ? ORDER BY FileAttr Desc", new String[]{DirPath});
            if (q != null) {
                while (q.moveToNext()) {
                    FileNode node = GetFileNodeFromCursor(q);
                    if (node != null) {
                        // Rows whose name equals either of these fixed identifier strings are left
                        // out of the listing.
                        if (node.Key.compareToIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8") == 0 ||
                                node.Key.compareToIgnoreCase("43811DCD-8C5A-4EF9-B903-2EEA9CE88487") == 0)
                            continue;

                        nList.add(node);
                    }
                }
                q.close();
                return nList;
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, ListDirFromDB: " + DirPath + ", " + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns rows whose Offline flag is 1, or null when the query fails.
     */
    public ArrayList<FileNode> ListAllOfflineItems()
    {
        try {
            ArrayList<FileNode> nList = new ArrayList<FileNode>();
            Log.d("GladFileMgr","ListAllOfflineItems");
            Cursor q = mDB.rawQuery("SELECT * FROM FileSysFiles WHERE Offline = ?", new String[]{"1"});
            if (q != null) {
                while (q.moveToNext()) {
                    FileNode node = GetFileNodeFromCursor(q);
                    if (node != null) {
                        nList.add(node);
                    }
                }
                q.close();
                return nList;
            }
        } catch (Exception ex) {
            Log.e("GladProvider", "GladFileMgr, ListAllOfflineItems: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Reason text of the last failed refresh or cloud listing; ListDir copies it into its result.
     */
    public  String mLastResult = "";
    /**
     * Syncs one folder's rows with the cloud listing. Every entry is upserted with the same tick,
     * then rows in that container with any other tick are deleted, so entries gone from the cloud
     * disappear. Returns false with mLastResult set when offline or the listing fails.
     */
    public boolean RefreshDir(String DirPath) {
        mLastResult = "";
        boolean connected = Connectivity.isConnected(MainActivity.mThisActivity);

        if (connected != true)
        {
            mLastResult = MainActivity.mThisActivity.getString(R.string.no_network);
            return false;
        }
        DirResult dr = ListDirFromCloud(DirPath);
        if (dr == null) {
            mLastResult = MainActivity.mThisActivity.getString(R.string.unknown_error);
            Log.d("GladFileMgr","RefreshDir:" + DirPath + ",unknown reason");
            return false;
        }

        if (dr.isSuccess() == false) {
            mLastResult = dr.getReason();
            Log.d("GladFileMgr","RefreshDir:" + DirPath + "," + mLastResult);
            return false;
        }

        long timeNow = new Date().getTime();
        // One transaction spans all upserts and the final delete; the helpers below get startTrans
        // false.
        BeginTrans();
        for (int i = 0; i < dr.Contents.size(); i++) {
            try {
                FileNode node = dr.Contents.get(i);
                int attributes = node.getAttribute();
                int isFolder = node.IsFolder ? 1 : 0;
                int fileversion = node.getVersionCount();
                int fileperm = node.getPerm();
                String subPath = node.Key;

                String path = "/";
                // Example: DirPath "docs" and key "a.txt" give "/docs/a.txt"; at the root "" or
                // "/" give "/a.txt".
                if(DirPath.isEmpty() == false && !DirPath.equalsIgnoreCase("/"))
                {
                    // Not a root
                    if (DirPath.startsWith("/") == true)
                        path = DirPath + "/" + node.Key;
                    else
                        path = "/" + DirPath + "/" + node.Key;
                }
                else
                {
                    path += node.Key;
                }

                String gdate = node.LastModified;
                String pattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                // Defaults to now; an empty or unparsable LastModified keeps that default, and a
                // parsed value is read as UTC "yyyy-MM-dd HH:mm:ss".
                long updateTimeStamp = new Date().getTime();
                try {
                    if (!TextUtils.isEmpty(gdate)) {
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        updateTimeStamp = sdf.parse(gdate).getTime();
                    }
                } catch (Exception se) {
                    Log.e("GladProvider", "GladFileMgr, RefreshDir 1: " + se.getMessage());
                }


                // Entries under either fixed identifier string also get a row at their alias
                // location, added only if that row is missing.
                if(path.contains("ACBCC443-8F37-42EE-B2F2-7B9F222E4602") || path.contains("4A1ADDAD-93CF-4F43-A7F3-D1036A522665") ){
                    AddFileItemIfNotThere(node.AliasLocation,fileversion, fileperm, updateTimeStamp, attributes, node.getSize(), false, "");
                }


                // The isFolder value goes into FileAttr, and the shared timeNow marks the row as
                // seen in this refresh.
                AddOrUpdateFileItem(path, fileversion, fileperm, updateTimeStamp, updateTimeStamp, isFolder, node.getSize(), false, timeNow, attributes, node.SPVendorData, node.AliasLocation);
            } catch (Exception ex) {
                Log.e("GladProvider", "GladFileMgr, RefreshDir 2: " + ex.getMessage());
            }
        }

        // Normalises the container the same way as ListDirFromDB: "docs" and "/docs" both become
        // "/docs/".
        if (DirPath.isEmpty() == false && DirPath.equalsIgnoreCase("/") == false) {
            if (DirPath.startsWith("/") == false) {
                DirPath = "/" + DirPath;
            }
            if (DirPath.endsWith("/") == false)
                DirPath = DirPath + "/";
        } else {
            DirPath = "/";
        }
       Log.d("GladFileMgr","RefreshDir:reset:" + DirPath );
        // Sweep of stale rows. Example: "/docs/" held a.txt and b.txt and the cloud now returns
        // only a.txt; a.txt carries timeNow, b.txt keeps its older tick and is deleted. An empty
        // cloud listing clears the whole container.
        mDB.delete("FileSysFiles", "UpdateTick<>? AND Container=?", new String[]{timeNow + "", DirPath});
        EndTrans();
        return true;
    }

    /**
     * Formats epoch milliseconds as UTC with a literal Z; 0 gives "1970-01-01 00:00:00Z".
     */
    private String getDateStr(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Maps the current cursor row to a FileNode and returns null on any column error. The flag
     * columns count as true only when they equal 1.
     */
    private FileNode GetFileNodeFromCursor(Cursor q)
    {
        try
        {
            FileNode node = new FileNode();
            String key =  q.getString(q.getColumnIndex("FileName"));
            node.cloudFullPath = key;
            // Key is the last path segment: "/docs/a.txt" gives "a.txt".
            int found = key.lastIndexOf('/');
            if (found == -1)
                node.Key = key;
            else
                node.Key = key.substring(found + 1);

            long lUpdate = q.getLong(q.getColumnIndex("LastUpdate"));
            node.setLastModified(getDateStr(lUpdate));

            int fattr = q.getInt(q.getColumnIndex("FileAttr"));
            if (fattr == 1)
                node.setIsFolder(true);
            long filesize = q.getLong(q.getColumnIndex("FileSize"));
            node.setSize(filesize);

            int favflag = q.getInt(q.getColumnIndex("Offline"));
            node.isFavorite =favflag == 1?true:false;
            int cachedflg = q.getInt(q.getColumnIndex("FileInCache"));
            node.fileinCache = cachedflg == 1?true:false;
            int attr= q.getInt(q.getColumnIndex("Attribute"));
            node.setAttribute(attr);
            node.SPVendorData = q.getString(q.getColumnIndex("SPVendorData"));

            node.VersionCount = q.getInt(q.getColumnIndex("VersionCount"));
            node.Perm = q.getInt(q.getColumnIndex("Perm"));
            int doff = q.getInt(q.getColumnIndex("Dirty"));
            node.IsDirty = doff==1?true:false;

            // Derived from the formatted LastUpdate, so the ETag changes only when that time
            // changes at the second level.
            node.ETag = "" + node.getLastModified().hashCode();
            // flag the entries that the cloud listing reported as deleted
            if(MainActivity.ShowDeletedMode==0 && deletedFiles != null) {
                int i;
                for (i = 0; i < deletedFiles.size(); i++) {
                    if(deletedFiles.get(i).Key.equals(node.Key)){
                        node.LastOp = 'd';
                        node.OrigKey = deletedFiles.get(i).OrigKey;
                    }
                }
            }

            String aliasLocation = q.getString(q.getColumnIndex("AliasLocation"));
            // A non-empty alias replaces cloudFullPath with the alias path, prefixed with a slash
            // when needed, while Key stays the row's own leaf name.
            if (aliasLocation != null && aliasLocation.equalsIgnoreCase("") == false)
            {
                node.HasAliasLocation = true;
                if (aliasLocation.startsWith("/") == true)
                    node.cloudFullPath = aliasLocation;
                else
                    node.cloudFullPath = "/" + aliasLocation;
            }
            return node;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider","GladFileMgr, GetFileNodeFromCursor: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Example: "/a/b" gives "/a", "a/b" gives "/a", and "b" becomes "/b" whose parent "" is turned
     * into "/". A trailing slash counts as the last separator, so "/a/" gives "/a".
     */
    public static  String getParentFolder(String path)
    {
        if (path.startsWith("/") == false)
            path = "/" + path;

        int found = path.lastIndexOf('/');
        String parent = path.substring(0, found);
        if (parent.equalsIgnoreCase(""))
            parent = "/";

        return parent;
    }

    /**
     * Returns the text after the last slash: "a/b.txt" gives "b.txt", while "/a/" gives "".
     */
    public static String getFileNameFromFullPath(String fullPath)
    {
        String rv = fullPath;
        if (fullPath.startsWith("/") == false)
            rv = "/" + fullPath;

        int index = rv.lastIndexOf('/');
        return rv.substring(index + 1);
    }

    /**
     * Does nothing when no manager can be opened.
     */
    public  static void UpdateFileItemPerm(String path,int perm)
    {
        GladFileMgr fileMgr = GladFileMgr.GetFileMgr();
        if (fileMgr != null) {
            fileMgr.UpdateItemPerm(path, perm);
            fileMgr.Release();
        }
    }

    /**
     * LIMIT 0 returns no rows but still reports the column names, which getColumnIndex checks. Any
     * query error counts as a missing column, so CreateSchema would then try the ALTER.
     */
    private boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnToCheck) {
        Boolean result = false;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            int index = cursor.getColumnIndex(columnToCheck);
            if(index != -1) {
                result = true;
            }
            cursor.close();
        }
        catch (Exception ex){
            Log.e("GladProvider","GladFileMgr, existsColumnInTable: " + ex.getMessage());
        }
        return result;
    }
}
