/*
 * Holds basic metadata about a file or folder: whether it exists, its size, ETag, last-modified
 * text, folder flag and version count. These sit on top of the Result fields the class extends.
 * The no-argument constructor sets every field to its empty value. The JSONObject constructor
 * first lets Result read its part of the object, then copies each of these fields whose key is
 * present.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicFileInfo extends Result {

    private boolean FileExist;
    private long Size;
    private String ETag;
    private String LastModified;
    private boolean IsFolder;
    private int VersionCount;

    public boolean isFileExist() {
        return FileExist;
    }

    public void setFileExist(boolean fileExist) {
        FileExist = fileExist;
    }

    public long getSize() {
        return Size;
    }

    public void setSize(long size) {
        Size = size;
    }

    public String getETag() {
        return ETag;
    }

    public void setETag(String eTag) {
        ETag = eTag;
    }

    public String getLastModified() {
        return LastModified;
    }

    public void setLastModified(String lastModified) {
        LastModified = lastModified;
    }

    public boolean isIsFolder() {
        return IsFolder;
    }

    public void setIsFolder(boolean isFolder) {
        IsFolder = isFolder;
    }

    public int getVersionCount() {
        return VersionCount;
    }

    public void setVersionCount(int versionCount) {
        VersionCount = versionCount;
    }

    public BasicFileInfo() {
        FileExist = false;
        Size = 0;
        ETag = null;
        LastModified = null;
        IsFolder = false;
        VersionCount = 0;
    }

    /**
     * Each key is read only if it is present. A missing key, or a value that throws JSONException
     * when converted, leaves the Java default (false, 0 or null), which matches the no-argument
     * constructor. A bad field is logged and does not stop the remaining fields from being read.
     */
    public BasicFileInfo(JSONObject obj) {
        super(obj);

        if (obj.has("FileExist")) {
            try {
                FileExist = obj.getBoolean("FileExist");
            } catch (JSONException ex) {
                Log.e("GladProvider", "BasicFileInfo, FileExist: " + ex.getMessage());
            }
        }

        if (obj.has("Size")) {
            try {
                Size = obj.getLong("Size");
            } catch (JSONException ex) {
                Log.e("GladProvider", "BasicFileInfo, Size: " + ex.getMessage());
            }
        }


        if (obj.has("ETag")) {
            try {
                ETag = obj.getString("ETag");
            } catch (JSONException ex) {
                Log.e("GladProvider", "BasicFileInfo, ETag: " + ex.getMessage());
            }
        }

        if (obj.has("LastModified")) {
            try {
                LastModified = obj.getString("LastModified");
            } catch (JSONException ex) {
                Log.e("GladProvider", "BasicFileInfo, LastModified: " + ex.getMessage());
            }
        }

        if (obj.has("IsFolder")) {
            try {
                IsFolder = obj.getBoolean("IsFolder");
            } catch (JSONException ex) {
                Log.e("GladProvider", "BasicFileInfo, IsFolder: " + ex.getMessage());
            }
        }

        if (obj.has("VersionCount")) {
            try {
                VersionCount = obj.getInt("VersionCount");
            } catch (JSONException ex) {
                Log.e("GladProvider", "BasicFileInfo, VersionCount: " + ex.getMessage());
            }
        }
    }


}
