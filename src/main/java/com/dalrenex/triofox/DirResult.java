/*
 * Parses one directory listing response from JSON into a path, paging fields, a permission value
 * and a list of child FileNodes, on top of what Result(json) reads. Each optional key is read in
 * its own try, so a bad value is logged and the others are still parsed. The permission is passed
 * to every child and recorded for the requested path through GladFileMgr.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirResult extends Result {
    public String Path = null;
    public ArrayList<FileNode> Contents;
    public boolean LoadFromCache = false;
    String Marker = null;
    boolean IsTruncated = false;
    /**
     * Used when the response has no Perm key.
     */
    int Perm = 376;

    /**
     * Leaves Contents null; DirAsyncTask reads contents only when isSuccess is true.
     */
    public DirResult() {

    }

    public DirResult(JSONObject json, String path) {
        super(json);
        if (json.has("Path")) {
            try {
                Path = json.getString("Path");
            } catch (JSONException e) {
                Log.e("GladProvider", "DirResult, Path: " + e.getMessage());
            }
        }
        if (json.has("Marker")) {
            try {
                Marker = json.getString("Marker");
            } catch (JSONException e) {
                Log.e("GladProvider", "DirResult, Marker: " + e.getMessage());
            }
        }
        if (json.has("IsTruncated")) {
            try {
                IsTruncated = json.getBoolean("IsTruncated");
            } catch (JSONException e) {
                Log.e("GladProvider", "DirResult, IsTruncated: " + e.getMessage());
            }
        }
        // Access denial is detected by an exact, case-sensitive match on the reason, while
        // DirAsyncTask compares ignoring case. When denied and a Perm key exists, Perm becomes 64
        // instead of the sent value; without the key, 376 stays.
        boolean access_denied = false;
        String reason = getReason();
        if (reason.equals("Access is denied."))
            access_denied = true;
        if (json.has("Perm")) {
            try {
                if (access_denied) {
                    Perm = 64;
                } else {
                    Perm = json.getInt("Perm");
                }
            } catch (JSONException e) {
                Log.e("GladProvider", "DirResult, IsTruncated: " + e.getMessage());
            }
        }
        // Contents is non-null after this constructor; if one entry fails to parse, the entries
        // read before it are kept.
        Contents = new ArrayList<FileNode>();
        if (json.has("Contents")) {
            try {
                JSONArray jsonArray = json.getJSONArray("Contents");
                for (int i = 0; i < jsonArray.length(); i++) {
                    FileNode fileNode = new FileNode(jsonArray.getJSONObject(i), Perm, access_denied);
                    Contents.add(fileNode);
                }
            } catch (JSONException e) {
                Log.e("GladProvider", "DirResult, Contents: " + e.getMessage());
            }
        }
        // Runs for every parsed response, failures included, and uses the path argument rather
        // than the Path field from JSON.
        GladFileMgr.UpdateFileItemPerm(path, Perm);
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        this.Path = path;
    }

    public ArrayList<FileNode> getContents() {
        return Contents;
    }

    public void setContents(ArrayList<FileNode> contents) {
        this.Contents = contents;
    }

    public String getMarker() {
        return Marker;
    }

}
