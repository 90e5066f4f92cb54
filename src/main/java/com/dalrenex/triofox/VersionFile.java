/*
 * Holds one file version entry for the client, filled either from a JSON object, where each key is
 * optional and read independently, or by copying another instance. Java serialization keeps only
 * the non-transient fields, such as the JSON-backed strings, path, favorite flag and position; the
 * transient UI, cache, offline and progress fields come back as 0, false or null rather than their
 * declared initial values.
 */
package com.dalrenex.triofox;

import android.util.Log;
import android.view.View;

import com.dalrenex.client.OfflineStatus;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionFile implements Serializable {

	public VersionFile() {
	}

    /**
     * Copies field by field with plain assignment, so references such as mView, offlineStatus and
     * parentUINode are shared with the source; fields not listed, including LastOp, AliasLocation,
     * the locale strings and parentNode, keep their declared defaults.
     */
    public VersionFile(VersionFile versionFile)
    {
        this.TimeStamp = versionFile.TimeStamp;
        this.Updated = versionFile.Updated;
        this.Operation = versionFile.Operation;
        this.Updater = versionFile.Updater;
        this.Size = versionFile.Size;
        this.Context = versionFile.Context;
        this.OrigKey = versionFile.OrigKey;

        this.mView = versionFile.mView;
        this.mPosition = versionFile.mPosition;
        this.isCacheItem = versionFile.isCacheItem;
        this.fileinCache = versionFile.fileinCache;
        this.cloudFullPath = versionFile.cloudFullPath;
        this.cloudParentFolder = versionFile.cloudParentFolder;
        this.isFavorite = versionFile.isFavorite;
        this.offlineListId = versionFile.offlineListId;
        this.offlineStatus = versionFile.offlineStatus;

        this.totalFiles = versionFile.totalFiles;
        this.totalSize = versionFile.totalSize;
        this.downloadSize = versionFile.downloadSize;
        this.currentSize = versionFile.currentSize;
        this.parentUINode = versionFile.parentUINode;
        this.totalUpdatedFiles = versionFile.totalUpdatedFiles;
        this.totalDownloadFiles = versionFile.totalDownloadFiles;
        this.localMD5 = versionFile.localMD5;
    }
	
	/**
	 * Each key is guarded by has() and its own try, so an absent key leaves the field at its
	 * default and a key of the wrong type is logged and skipped without affecting the others.
	 */
	public VersionFile(JSONObject jsonObj) {
		if (jsonObj.has("TimeStamp")) {
			try {
				this.TimeStamp = jsonObj.getString("TimeStamp");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, TimeStamp: " + ex.getMessage());
			}
		}
		if (jsonObj.has("Updated")) {
			try {
				this.Updated = jsonObj.getString("Updated");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, Updated: " + ex.getMessage());
			}
		}
		if (jsonObj.has("Size")) {
			try {
				this.Size = jsonObj.getLong("Size");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, Size: " + ex.getMessage());
			}
		}

		if (jsonObj.has("Operation")) {
			try {
				this.Operation = jsonObj.getString("Operation");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, Operation: " + ex.getMessage());
			}
		}
		if (jsonObj.has("Attribute")) {
			try {
				// The JSON key "Attribute" supplies the updater value.
				this.Updater = jsonObj.getString("Attribute");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, Attribute: " + ex.getMessage());
			}
		}
		if (jsonObj.has("Context")) {
			try {
				this.Context = jsonObj.getString("Context");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, Context: " + ex.getMessage());
			}
		}
		if (jsonObj.has("LastOp")) {
			try {
				String lastOptxt = jsonObj.getString("LastOp");
				// Only the first character is kept, so "delete" becomes 'd'; an empty string
				// leaves LastOp at 'u'.
				if (lastOptxt != null && lastOptxt.length() > 0) {
					this.LastOp = lastOptxt.charAt(0);
				}
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, LastOp: " + ex.getMessage());
			}
		}
		if (jsonObj.has("OrigKey")) {
			try {
				this.OrigKey = jsonObj.getString("OrigKey");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, OrigKey: " + ex.getMessage());
			}
		}
		if (jsonObj.has("AliasLocation")) {
			try {
				AliasLocation = jsonObj.getString("AliasLocation");
			} catch (JSONException ex) {
				Log.e("GladProvider", "VersionFile, AliasLocation: " + ex.getMessage());
			}
		}
	}

	public String getTimeStampWithLocale() {
		return TimeStampWithLocale;
	}

	public void setTimeStampWithLocale(String timeStampWithLocale) {
		TimeStampWithLocale = timeStampWithLocale;
	}

	public String getTimeStamp() {
		return TimeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.TimeStamp = timeStamp;
	}

	public long getSize() {
		return Size;
	}

	public void setSize(long Size) {
		this.Size = Size;
	}

	public String getContext() {
		return Context;
	}

	public void setContext(String Context) {
		this.Context = Context;
	}

	public String getUpdated() {
		return Updated;
	}

	public void setUpdated(String Updated) {
		this.Updated = Updated;
	}

	public String getUpdatedWithLocale() {
		return UpdatedWithLocale;
	}

	public void setUpdatedWithLocale(String UpdatedWithLocale) {
		this.UpdatedWithLocale = UpdatedWithLocale;
	}

	public String getOperation() {
		return Operation;
	}

	public void setOperation(String Operation) {
		this.Operation = Operation;
	}

	public String getUpdater() {
		return Updater;
	}

	public void setUpdater(String Updater) {
		this.Updater = Updater;
	}

	public String getLocalMD5() {
		return localMD5;
	}

	public void setLocalMD5(String localMD5) {
		this.localMD5 = localMD5;
	}

	/**
	 * Defaults to 'u' when the JSON has no usable LastOp.
	 */
	char LastOp = 'u';

	// jsonObj property
	String TimeStamp;
	String TimeStampWithLocale;
	long Size;
	String Context;
	String Updated;
	String UpdatedWithLocale;
	String Operation;
	String Updater;
	String OrigKey;

	/**
	 * The row view stays with the live object only; after deserialization it is null until the UI
	 * assigns it again.
	 */
	transient public View mView = null;
	/**
	 * -1 marks an entry not yet placed in a list; unlike mView it survives serialization.
	 */
	public int mPosition = -1;

	/**
	 * Starts empty rather than null, so callers can test its length without a null check when the
	 * JSON omitted the key.
	 */
	public String AliasLocation = "";
	public boolean HasAliasLocation = false;
	public int mPageIndex = 1;

	transient public boolean isCacheItem = false;
	transient public boolean fileinCache = false;
	transient public String thumbNailKey = null;
	
	public String cloudFullPath = null;
	public String cloudParentFolder = null;
	public boolean isFavorite = false;
	transient public int offlineListId = 0;
	transient public OfflineStatus offlineStatus;
	
	transient public int totalFiles = 0;
	transient public long totalSize = 0l;
	transient public long downloadSize = 0l;
	transient public long currentSize = 0l;
	/**
	 * The copy constructor shares this reference with the source, so progress totals read through
	 * it belong to one common parent node.
	 */
	transient public VersionFile parentUINode = null;
	transient public int totalUpdatedFiles = 0;
	transient public int totalDownloadFiles = 0;
	transient public boolean offlineUINode = false;

	transient public VersionFile parentNode = null;
	String localMD5 = null;
}
