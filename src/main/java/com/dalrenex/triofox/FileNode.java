/*
 * Represents one file or folder entry of a cloud listing, built with defaults, copied from another
 * node, or parsed from one JSON object. Perm holds bit flags that are combined with | and tested
 * with &. Attribute holds one enumerated ATTR code. Fields marked transient hold thumbnails, views
 * and offline-download progress, so they are left out of serialization. compareTo orders nodes for
 * lists: folders first, then newest first or by key, depending on the static
 * MainActivity.sortMode.
 */
package com.dalrenex.triofox;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalrenex.client.OfflineStatus;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After Java deserialization the transient fields are not rebuilt by any constructor here, so they
 * come back as null, 0 or false.
 */
public class FileNode implements Serializable, Comparable<FileNode> {
	private static final long serialVersionUID = 168L;
	
	/**
	 * Each GLAD_PERM value is a single bit, so permissions combine by OR. For example, the
	 * constructors' default READ|WRITE|DELETE|LIST|SHARE is 8+16+32+64+256 = 376.
	 */
	public static final int GLAD_PERM_NONE = 0;
	public static final int GLAD_PERM_SHAREROOT = 1;
	public static final int GLAD_PERM_REMOTELOCAL = 2;
	public static final int GLAD_PERM_LOCAL = 4;
	public static final int GLAD_PERM_READ = 8;
	public static final int GLAD_PERM_WRITE = 16;
	public static final int GLAD_PERM_DELETE = 32;
	public static final int GLAD_PERM_LIST = 64;
	public static final int GLAD_PERM_VERSIONED = 128;
	public static final int GLAD_PERM_SHARE = 256;
	public static final int GLAD_PERM_ROOT = 512;
	public static final int GLAD_PERM_TEAMFOLDER = 1024;
	public static final int GLAD_PERM_NOCACHE = 2048;

	/**
	 * 0x1000 is 4096, the next bit above GLAD_PERM_NOCACHE (2048), so it combines with the other
	 * flags without overlap.
	 */
	public static final int GLAD_PERM_HIDEDENIED = 0x1000;
	

	/**
	 * ATTR codes are plain sequential values for the Attribute field, not bits, so only one
	 * applies at a time; the constructors default to ATTR_NORMAL.
	 */
	public static final int ATTR_NORMAL = 0;
	public static final int ATTR_MOUNT = 1;
	public static final int ATTR_SHARE = 2;
	public static final int ATTR_LOCAL = 3;
	public static final int ATTR_PEERSHAREROOT = 4;
	public static final int ATTR_PEERSHARE = 5;
	public static final int ATTR_VERSIONED = 6;
	public static final int ATTR_ATTACHED = 7;

	
	boolean IsFolder;
	String Key;
	String LastModified;
	String LastModifiedWithLocale;
	String ETag;
	long Size;
	String IconClass;
	String Context;
	
	long Version;
	/**
	 * Only the first character of the JSON "LastOp" string is kept; the constructors default it to
	 * 'u'.
	 */
	char LastOp;
	String OrigKey;
	int Attribute;
	String EDTTag;
	/**
	 * The default of 3 equals ACE_READ | ACE_WRITE (1 | 2).
	 */
	int AccessControl;
	String SPID;
	String SPVendorData;
	
	public String AliasLocation;
	public boolean HasAliasLocation;
	public int mPageIndex;
	
	int VersionCount;
	int Perm;
	
	/**
	 * Bitmap and view references are transient, so they are never written out with the node and
	 * must be rebuilt after deserialization.
	 */
	transient public Bitmap mTB;
   	transient public ImageView mIcon;
   	
   	public boolean mImageSet;
   	
	transient public int mFileClass;
	transient public View mView;
	public int mPosition;
	
	boolean IsDirty;
	
	public transient boolean isCacheItem;
	public transient boolean fileinCache;
	public transient String thumbNailKey;
	
	
	public boolean isFavorite;
	/**
	 * The offline fields from here on, except isFavorite, cloudFullPath and cloudParentFolder, are
	 * transient runtime counters and links that reset to 0, null or false when a node is
	 * deserialized.
	 */
	public transient int offlineListId;	
	public String cloudFullPath;
	public String cloudParentFolder;
	public transient OfflineStatus offlineStatus;	
	public transient int totalFiles;
	public transient long totalSize;  //Total summary size
	public transient long downloadSize;			
	public transient long currentSize;
	public transient int totalUpdatedFiles;
	public transient int totalDownloadFiles;
	public transient FileNode parentUINode;
	public transient boolean offlineUINode;
	public transient FileNode parentNode;
	
	/**
	 * Local MD5, left empty when parsing from JSON
	 */
	String localMD5;
	
	public transient boolean mFilePreView;

	public final int ACE_READ = 1;
	public final int ACE_WRITE = 2;
    
	
	
	
	
	/**
	 * IsFolder, Key, LastModified, ETag, Size, IconClass, Context, OrigKey and offlineStatus are
	 * not set here, so they keep Java defaults (false, null, 0) until a setter assigns them.
	 */
	public FileNode()
	{
		this.IsDirty = false;
		this.Version = 0;
		this.LastOp = 'u';
		this.Attribute = 0;
		this.EDTTag = "";
		this.AccessControl = 3;
		
		this.ResId = 0;
		this.Perm = FileNode.GLAD_PERM_READ | FileNode.GLAD_PERM_WRITE | FileNode.GLAD_PERM_DELETE | FileNode.GLAD_PERM_LIST | FileNode.GLAD_PERM_SHARE;
		
		this.VersionCount = 0;
		this.mTB = null;
   	    this.mIcon = null;
		this.mFileClass = 0;
		this.mView = null;
		this.mFilePreView = false;
		this.mPosition = -1;
		this.AliasLocation = "";
		this.HasAliasLocation = false;
		this.mPageIndex = 1;
		this.SPID = "";
		this.SPVendorData = "";
		this.mImageSet = false;
		
		isCacheItem = false;
		fileinCache = false;
		thumbNailKey = null;
		
		this.cloudFullPath = null;
		this.cloudParentFolder = null;
	    this.isFavorite = false;
	    this.offlineListId = 0;	
		this.totalFiles = 0;
		this.totalSize = 0;
		this.downloadSize = 0;
		this.currentSize = 0;
		this.totalUpdatedFiles = 0;
		this.totalDownloadFiles = 0;
		this.parentUINode = null;
		this.offlineUINode = false;
		this.parentNode = null;
		this.localMD5 = null;
	}
	
	/**
	 * The copy is shallow: mTB, mIcon, mView, parentUINode and offlineStatus refer to the same
	 * objects as in other. LastModifiedWithLocale, IsDirty, HasAliasLocation, mImageSet,
	 * thumbNailKey, offlineUINode, parentNode, mFilePreView and ResId are not copied and keep Java
	 * defaults. AliasLocation is reset to "" and mPageIndex is reset to 1 instead of being copied.
	 */
	public FileNode(FileNode other)
	{
		this.AliasLocation = "";
		this.mPageIndex = 1;
		
		this.IsFolder = other.IsFolder;
		this.Key = other.Key;
		this.LastModified = other.LastModified;
		this.ETag = other.ETag;
		this.Size = other.Size;
		this.IconClass = other.IconClass;
		this.Context = other.Context;
		
		this.Version = other.Version;
		this.LastOp = other.LastOp;
		this.OrigKey = other.OrigKey;
		this.Attribute = other.Attribute;
		
		this.EDTTag = other.EDTTag;
		this.AccessControl = other.AccessControl;
		this.VersionCount = other.VersionCount;
		this.Perm = other.Perm;
		
		this.mTB = other.mTB;
		this.mIcon = other.mIcon;
		
		this.mFileClass = other.mFileClass;
		
		this.mView = other.mView;
		this.mPosition = other.mPosition;		
		this.SPID = other.SPID;
		this.SPVendorData = other.SPVendorData;
		this.isCacheItem = other.isCacheItem;
		this.fileinCache = other.fileinCache;
		
	    this.cloudFullPath = other.cloudFullPath;
	    this.cloudParentFolder = other.cloudParentFolder;
	    this.isFavorite = other.isFavorite;
	    this.offlineListId = other.offlineListId;	
	    this.offlineStatus = other.offlineStatus;
		this.totalFiles = other.totalFiles;
		this.totalSize = other.totalSize;
		this.downloadSize = other.downloadSize;
		this.currentSize = other.currentSize;
		this.parentUINode = other.parentUINode;
		this.totalUpdatedFiles = other.totalUpdatedFiles;
		this.totalDownloadFiles = other.totalDownloadFiles;
		this.localMD5 = other.localMD5;
	}
	
	/**
	 * Applies the same defaults as the no-argument constructor, then overwrites a field only when
	 * its key is present. A value of the wrong type is logged and leaves that field at its
	 * default, and parsing continues with the next key, so one bad field never aborts the node.
	 */
	public FileNode(JSONObject json,int rootPerm,boolean listAtOnce)
	{
		this.IsDirty = false;
		this.Version = 0;
		this.LastOp = 'u';
		this.Attribute = 0;
		this.EDTTag = "";
		this.AccessControl = 3;
		this.ResId = 0;
		this.Perm = FileNode.GLAD_PERM_READ | FileNode.GLAD_PERM_WRITE | FileNode.GLAD_PERM_DELETE | FileNode.GLAD_PERM_LIST | FileNode.GLAD_PERM_SHARE;
		
		this.VersionCount = 0;
		this.mTB = null;
   	    this.mIcon = null;
		this.mFileClass = 0;
		this.mView = null;
		this.mFilePreView = false;
		this.mPosition = -1;
		this.AliasLocation = "";
		this.HasAliasLocation = false;
		this.mPageIndex = 1;
		this.SPID = "";
		this.SPVendorData = "";
		this.mImageSet = false;
		isCacheItem = false;
		fileinCache = false;
		
		thumbNailKey = null;

	    this.cloudFullPath = null;
	    this.cloudParentFolder = null;
	    this.isFavorite = false;
	    this.offlineListId = 0;	
		this.totalFiles = 0;
		this.totalSize = 0;		
		this.downloadSize = 0;
		this.currentSize = 0;
		this.totalUpdatedFiles = 0;		
		this.totalDownloadFiles = 0;
		this.parentUINode = null;
		
		this.offlineUINode = false;
		this.parentNode = null;
		this.localMD5 = null;
		
		
	    // IsFolder is parsed before Perm, which the Perm branch below depends on; if the key is
	    // absent the node is treated as a file.
	    if(json.has("IsFolder")){try{this.IsFolder = json.getBoolean("IsFolder");}catch(JSONException e){Log.e("GladProvider", "FileNode, IsFolder: " + e.getMessage());}}
	    if(json.has("Key")){try{this.Key = json.getString("Key");}catch(JSONException e){Log.e("GladProvider", "FileNode, Key: " + e.getMessage());}}
	    if(json.has("LastModified")){try{this.LastModified = json.getString("LastModified");}catch(JSONException e){Log.e("GladProvider", "FileNode, LastModified: " + e.getMessage());}}
	    if(json.has("ETag")){try{this.ETag = json.getString("ETag");}catch(JSONException e){Log.e("GladProvider", "FileNode, ETag: " + e.getMessage());}}
	    if(json.has("Size")){try{this.Size = json.getLong("Size");}catch(JSONException e){Log.e("GladProvider", "FileNode, Size: " + e.getMessage());}}
	    if(json.has("IconClass")){try{this.IconClass = json.getString("IconClass");}catch(JSONException e){Log.e("GladProvider", "FileNode, IconClass: " + e.getMessage());}}
	    if(json.has("Context")){try{this.Context = json.getString("Context");}catch(JSONException e){Log.e("GladProvider", "FileNode, Context: " + e.getMessage());}}
	    
	    if(json.has("Version")){try{this.Version = json.getLong("Version");}catch(JSONException e){Log.e("GladProvider", "FileNode, Version: " + e.getMessage());}}
	    // An empty LastOp string leaves the default 'u' in place.
	    if(json.has("LastOp")){try{
	    	String val = json.getString("LastOp");
	    	if(val!=null && val.length() > 0)
	    		this.LastOp = val.charAt(0);
	    }catch(JSONException e){Log.e("GladProvider", "FileNode, LastOp: " + e.getMessage());}}
	    
	    if(json.has("OrigKey")){try{this.OrigKey = json.getString("OrigKey");}catch(JSONException e){Log.e("GladProvider", "FileNode, OrigKey: " + e.getMessage());}}
	    if(json.has("Attribute")){try{this.Attribute = json.getInt("Attribute");}catch(JSONException e){Log.e("GladProvider", "FileNode, Attribute: " + e.getMessage());}}
	    if(json.has("EDTTag")){try{this.EDTTag = json.getString("EDTTag");}catch(JSONException e){Log.e("GladProvider", "FileNode, EDTTag: " + e.getMessage());}}
	    if(json.has("AccessControl")){try{this.AccessControl = json.getInt("AccessControl");}catch(JSONException e){Log.e("GladProvider", "FileNode, AccessControl: " + e.getMessage());}}
	    
	    if(json.has("SPID")){try{this.SPID = json.getString("SPID");}catch(JSONException e){Log.e("GladProvider", "FileNode, SPID: " + e.getMessage());}}
	    if(json.has("SPVendorData")){try{this.SPVendorData = json.getString("SPVendorData");}catch(JSONException e){Log.e("GladProvider", "FileNode, SPVendorData: " + e.getMessage());}}
	    if(json.has("AliasLocation")){try{this.AliasLocation = json.getString("AliasLocation");}catch(JSONException e){Log.e("GladProvider", "FileNode, AliasLocation: " + e.getMessage());}}
	    
	    if(json.has("VersionCount")){try{this.VersionCount = json.getInt("VersionCount");}catch(JSONException e){Log.e("GladProvider", "FileNode, VersionCount: " + e.getMessage());}}
	    // This whole branch runs only when "Perm" is present; otherwise the default 376 stays.
	    // With listAtOnce the node gets GLAD_PERM_LIST (64) alone, whatever the JSON holds.
	    // Otherwise a folder takes its own JSON value, and a file inherits rootPerm. For example,
	    // a file with Perm 120 under rootPerm 72 ends up with 72.
	    if(json.has("Perm")){try{

	    	if(listAtOnce)
	    		this.Perm = FileNode.GLAD_PERM_LIST;
	    	else
	    	{
	    		if(this.IsFolder)
	    			this.Perm = json.getInt("Perm");
	    		else
	    			this.Perm = rootPerm;
	    	}	    
	    	}catch(JSONException e){Log.e("GladProvider", "FileNode, Perm: " + e.getMessage());}}
	}

	public boolean isIsFolder() {
		return IsFolder;
	}


	public void setIsFolder(boolean isFolder) {
		IsFolder = isFolder;
	}


	public String getKey() {
		return Key;
	}


	public void setKey(String key) {
		Key = key;
	}


	public String getLastModified() {
		return LastModified;
	}


	public void setLastModified(String lastModified) {
		LastModified = lastModified;
	}


	public String getLastModifiedWithLocale() {
		return LastModifiedWithLocale;
	}


	public void setLastModifiedWithLocale(String lastModifiedWithLocale) {
		LastModifiedWithLocale = lastModifiedWithLocale;
	}


	public String getETag() {
		return ETag;
	}


	public void setETag(String eTag) {
		ETag = eTag;
	}


	public long getSize() {
		return Size;
	}


	public void setSize(long size) {
		Size = size;
	}


	public String getIconClass() {
		return IconClass;
	}


	public void setIconClass(String iconClass) {
		IconClass = iconClass;
	}


	public String getContext() {
		return Context;
	}


	public void setContext(String context) {
		Context = context;
	}


	public long getVersion() {
		return Version;
	}


	public void setVersion(long version) {
		Version = version;
	}


	public char getLastOp() {
		return LastOp;
	}


	public void setLastOp(char lastOp) {
		LastOp = lastOp;
	}


	public String getOrigKey() {
		return OrigKey;
	}


	public void setOrigKey(String origKey) {
		OrigKey = origKey;
	}


	public int getAttribute() {
		return Attribute;
	}


	public void setAttribute(int attribute) {
		Attribute = attribute;
	}


	public String getEDTTag() {
		return EDTTag;
	}


	public void setEDTTag(String eDTTag) {
		EDTTag = eDTTag;
	}


	public int getAccessControl() {
		return AccessControl;
	}


	public void setAccessControl(int accessControl) {
		AccessControl = accessControl;
	}


	public String getSPID() {
		return SPID;
	}


	public void setSPID(String sPID) {
		SPID = sPID;
	}


	public String getSPVendorData() {
		return SPVendorData;
	}


	public void setSPVendorData(String sPVendorData) {
		SPVendorData = sPVendorData;
	}


	public int getVersionCount() {
		return VersionCount;
	}


	public void setVersionCount(int versionCount) {
		VersionCount = versionCount;
	}


	public int getPerm() {
		return Perm;
	}


	public void setPerm(int perm) {
		Perm = perm;
	}

	public String getLocalMD5() {
		return localMD5;
	}

	public void setLocalMD5(String md5) {

		localMD5 = md5;
	}
	
	

	/**
	 * Yields the literal strings "null" or "empty" for a missing or empty key, so callers always
	 * get a non-null label.
	 */
	@Override
	public String toString()
	{
		if(Key == null)
			return "null";
		if(Key.length() == 0)
			return "empty";		
		// root key of the "shared with me" page
		if(Key.equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))
		{		
			if(this.Context!=null && this.Context.length() > 0)
			{
				return this.Context;
			}
			else
			{
				// Relies on the static MainActivity.mThisActivity being set when this special key
				// has no Context.
				return MainActivity.mThisActivity.getString(R.string.page_shared_with_me);
			}
		}
		return Key;
	}

	/**
	 * Folders always sort before files, whatever the mode. In DATE_DSC mode the newest entry comes
	 * first; in any other mode keys sort alphabetically, ignoring case.
	 */
	@Override
	public int compareTo(FileNode another) {
        if (IsFolder && !another.IsFolder) {
            return -1;
        } else if (!IsFolder && another.IsFolder) {
            return 1;
        }
        
        if (MainActivity.sortMode == SortMode.DATE_DSC) {
            long anotherLM = 0;
            long selfLM = 0;
            // The pattern uses 24-hour time and no zone, so strings are read in the device's
            // default time zone; a new formatter is built for each comparison.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            try {
                // An empty or unparsable date leaves 0, so such entries sort after every dated
                // entry in DATE_DSC order.
                if (!TextUtils.isEmpty(another.LastModified)) {
                    Date anotherDate = fmt.parse(another.LastModified);
                    anotherLM = anotherDate.getTime();
                }
            } catch (Exception e) {
    			Log.e("GladProvider", "FileNode, compareTo1: " + e.getMessage() + "," + another.LastModified);
            }
            
            try {
                if (!TextUtils.isEmpty(this.LastModified)) {
                    Date selfDate = fmt.parse(this.LastModified);
                    selfLM = selfDate.getTime();
                }
            } catch (Exception e) {
    			Log.e("GladProvider", "FileNode, compareTo2: " + e.getMessage() + "," + this.LastModified);
            }
            
            // The arguments are reversed to get descending order. For example, self at 2000 ms and
            // another at 1000 ms gives Long.compare(1000, 2000) = -1, so self sorts first.
            return Long.compare(anotherLM, selfLM);
        } else {
            // Both keys must be non-null here, or compareToIgnoreCase throws NullPointerException.
            return Key.compareToIgnoreCase(another.Key);
        }
	}
	
	/**
	 * Set to 0 by the default and JSON constructors; the copy constructor leaves it at Java's
	 * default 0 as well.
	 */
	int ResId;
	
}
