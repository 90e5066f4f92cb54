/*
 * Keeps string name/value settings in a SQLite table GSettings, inside a database file named after
 * the caller's name under the config root. A constructor builds the file path and calls
 * Initialize. Initialize makes the parent directory, may ask for storage permission, opens the
 * database, and creates the table and index the first time a given name is seen in the process.
 * SetSettings, GetSetting, DelSettings and GetSettingNames then work through the instance's open
 * handle until Close. The static map mTableCreated, and the lock on it, are shared with
 * WipeDevice, which deletes the config and cache folders and clears the map so the tables are made
 * again.
 */
package com.dalrenex.triofox;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GladSettings {
	static public String TENANT_THEME = "TenantTheme";
	static public String USER_THEME = "UserTheme";
	static public String SSO_LINK = "SsoLink";
	static public final String PRODUCT_NAME = "ProductName";
	
	/**
	 * Keyed by the short name given to Initialize (for example "settings"), not by the .db path;
	 * only WipeDevice empties it.
	 */
	static Map<String,Boolean> mTableCreated = new HashMap<String,Boolean>();
    /**
     * Stays null when opening fails; every accessor checks it and returns false or null instead of
     * touching the database.
     */
    SQLiteDatabase mDB = null;
    String mDBName = null;
    
    public GladSettings(String dbName)
    {
    	// For dbName "prefs" the file is the config root, a slash, then prefs.db.
    	mDBName = FileUtils.GetConfigRoot() + "/" + dbName + ".db";
    	Log.i("DBName", "GladSettings: " + dbName + " - " + mDBName);
    	Initialize(dbName);
    }
    
    public GladSettings()
    {
    	mDBName = FileUtils.GetConfigRoot() + "/" + "settings" + ".db";
    	Log.i("DBName", "GladSettings: " + mDBName);
    	Initialize("settings");
    }
    
    private static String m_UploadCacheRoot = null;
    /**
     * No separator is added, so the result is GetCacheRoot() followed directly by gcachedir; the
     * path is returned even when the directory could not be made.
     */
    public static String GetUploadCacheRoot() {
    	if (m_UploadCacheRoot != null)
    	    return m_UploadCacheRoot;
		String root = FileUtils.GetCacheRoot() + "gcachedir";
		
		File file = new File (root);
		if (file.exists() == false) {
			// mkdir fails when parent folders are missing, so mkdirs is the fallback, skipped if
			// the directory appeared in the meantime.
			if (file.mkdir() == false) {
				if (file.isDirectory () == false)
			        file.mkdirs ();				
			}	
		}

    	// only remember the path once the directory really exists
    	if (file.isDirectory() == true)
    	    m_UploadCacheRoot = root;
    	
    	return root;
    }
    
	void Initialize (String name) {
    	
    	try {
    	   // Everything before the last slash is the directory, e.g. /a/config/prefs.db gives
    	   // /a/config; a failure here is only logged and the open below is still tried.
    	   int index = mDBName.lastIndexOf('/');
    	   if (index != -1) {
    		   String dir = mDBName.substring(0, index);
    		   File file = new File (dir);
    		   file.mkdirs();
    	   }
    	}
    	catch (Exception ex)
    	{
    		Log.e("GladProvider", "GladSettings, Initialize 1: " + ex.getMessage());
    	}
    	
    	Log.i("DBName", "Settings-1:" + mDBName);
    	
    	try {
    		
	 		// The request is asynchronous and not awaited, so the database opens whether or not it
	 		// is granted; any exception here skips the open and leaves mDB null.
	 		if ((Build.VERSION.SDK_INT < 30 &&
				ContextCompat.checkSelfPermission(MainActivity.mThisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.mThisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
	 		    ActivityCompat.requestPermissions(MainActivity.mThisActivity,
	 		                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                              110);
		    }
    		
    	    // Opened under the lock WipeDevice deletes under, so no table is marked made in a
    	    // file being deleted.
    	    synchronized (mTableCreated)
    	    {
    	    mDB = SQLiteDatabase.openOrCreateDatabase(mDBName, null);
    	    if (mDB == null)
    	    	return;
    	    

        	    // Creation runs once per name per process; IF NOT EXISTS keeps it harmless when
        	    // the file already holds the table.
        	    if (mTableCreated.containsKey(name) == false)
        	    {
        	    	mTableCreated.put(name,true);
        	        String sql = "CREATE TABLE IF NOT EXISTS GSettings(Name TEXT, " +
        		            "  Value TEXT)";
        	    	mDB.execSQL(sql);
        	    	
        	    	String index = "CREATE INDEX IF NOT EXISTS Inde2 ON GSettings(Name)";
        	    	mDB.execSQL(index);
        	    	Log.d("settings_db", "Created GSettings " + name);
        	    }
    	    }
    	}
    	catch (Exception ex)
    	{
    		Log.e("GladProvider", "GladSettings, Initialize 2: " + ex.getMessage());
    	}
    }
    
    /**
     * mDB is not cleared, so calls after Close reach a closed database; their exceptions are
     * caught and they return false or null.
     */
    public void Close () {
    	if (mDB != null)
    		mDB.close();
    }
    
    /**
     * Name has no unique constraint, so adding an existing name stores a second row; insert gives
     * -1 on failure.
     */
    public boolean AddSettings (String name, String value)
    {
    	try {
    		if (mDB == null)
    			return false;
    		
    		ContentValues row = new ContentValues ();
    		row.put("Name", name);
    		row.put("Value", value);
    		
    		long rowID = mDB.insert("GSettings", null, row);
    		
    		if (rowID != -1)
    			return true;
    	}
    	catch (Exception ex)
    	{
    		Log.e("GladProvider", "GladSettings, AddSettings: " + ex.getMessage());
    	}
    	return false;
    }
    
    /**
     * Changes every row with this name and returns false when none matched.
     */
    public boolean UpdateSettings (String name, String value)
    {
    	try {
    	    if (mDB == null)
    	    	return false;
    	    
    	    ContentValues row = new ContentValues ();
    		row.put("Value", value);
    		
    		int nRows = mDB.update("GSettings", row, "Name = ?", new String[]{name});

    		if (nRows != 0)
    			return true;
    	}
    	catch (Exception ex)
    	{
    		Log.e("GladProvider", "GladSettings, UpdateSettings: " + ex.getMessage());
    	}
		return false;
    }
    
    public boolean SetSettings (String name, String value)
    {
    	// An update that throws also returns false and so falls through to an insert.
    	if (UpdateSettings (name, value) == true)
    		return true;
    	
    	// nothing was updated, so the setting does not exist yet; add it.
    	return AddSettings (name, value);
    }
    
    /**
     * Deletes all rows with the name; returns false when there were none.
     */
    public boolean DelSettings (String name)
    {
    	try {
    	    if (mDB == null)
    	    	return false;
    	
    		int count = mDB.delete("GSettings", "Name = ?", new String[]{name});
    		if (count != 0)
    			return true;
    	}
    	catch (Exception ex)
    	{
    		Log.e("GladProvider", "GladSettings, DelSettings: " + ex.getMessage());
    	}
    	return false;
    }
    
    public String GetSetting (String name)
    {
    	try {
    	    if (mDB == null)
    	    	return null;
    	
    	    // Only the first row is read, so with duplicate names the query does not fix which
    	    // value comes back.
    	    Cursor cur = mDB.rawQuery("SELECT * FROM GSettings WHERE Name = ?", new String[]{name});
	
    	    while (cur.moveToNext())
    	    {
    		    int index = cur.getColumnIndex("Value");
    		    String value = cur.getString(index);
    		    cur.close();
    		    return value;
     	    }
    	    cur.close();
    	}
    	catch (Exception ex)
    	{
    		Log.e("GladProvider", "GladSettings, GetSettings: " + ex.getMessage());
    	}
    	return null;
    }
    

    
	/**
	 * Returns null when no database is open, but an empty or partial list when the query fails; a
	 * name appears once per row.
	 */
	public ArrayList<String> GetSettingNames()
	{
		ArrayList<String> arList = new ArrayList<String>();
		try {
			if (mDB == null)
				return null;
			Cursor cur = mDB.rawQuery("SELECT * FROM GSettings", null);
			while (cur.moveToNext()) {
				int index = cur.getColumnIndex("Name");
				String value = cur.getString(index);
				arList.add(value);
			}
			cur.close();
		} catch (Exception ex) {
			Log.e("GladProvider",
					"GladSettings, GetSettingsName: " + ex.getMessage());
		}
		return arList;
	}
    
    
    /**
     * Returns true even when deletion throws, and open instances keep their handles;
     * OfflineManager is cleared only after the lock is released.
     */
    public static boolean WipeDevice()
    {
    	try {
	    	String configPath = FileUtils.GetConfigRoot();
	    	String filesPath = FileUtils.GetCacheRoot();
	    	
	    	synchronized (mTableCreated) {
	    	FileUtils.recurDelFolder(configPath);
	    	FileUtils.recurDelFolder(filesPath);
	    	// the deleted databases get their tables again when next opened
	    	mTableCreated.clear();
	    	}
	    	
	    	OfflineManager.clearEverything();
    	}
    	catch (Exception ex)
    	{
    		Log.e("GladProvider", "GladSettings, WipeDevice: " + ex.getMessage());
    	}
    	return true;
    }
}
