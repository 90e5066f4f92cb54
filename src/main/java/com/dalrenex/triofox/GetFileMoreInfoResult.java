/*
 * Holds the detail fields of one file or folder, parsed from a server JSON reply after the base
 * Result fields. Each key is read only when present. A type error on one key is logged and leaves
 * that field at its default while the remaining keys still parse. Tags, comments and ACL entries
 * stay null when their key is missing, and the values are then read through getters.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFileMoreInfoResult extends Result {
    private String fileName;
    private String fullPath;
    private boolean isFolder;
    private long size;
    private String lastModified;
    private String lastUpload;
    private String description;
    private boolean containsPersonalData;
    private String[] tags;
    private ArrayList<Comment> comments;
    private boolean hasPublicUri;
    private String publicUri;
    private ArrayList<PeerShareAcl> aclList;
    private Lock lock;
    private static final String TAG = "GetFileMoreInfoResult";

    public GetFileMoreInfoResult(){}

    public GetFileMoreInfoResult(JSONObject jsonObject){
        super(jsonObject);
        if (jsonObject.has("FileName")){
            try {
                // Android's getString converts non-string values to text, so a JSON null arrives
                // as "null" rather than throwing.
                this.fileName = jsonObject.getString("FileName");
            } catch (JSONException e) {
                Log.e(TAG,"FileName: "+ e.getMessage());
            }
        }
        if (jsonObject.has("FullPath")){
            try {
                this.fullPath = jsonObject.getString("FullPath");
            } catch (JSONException e) {
                Log.e(TAG,"FullPath: "+ e.getMessage());
            }
        }
        if (jsonObject.has("isFolder")){
            try {
                this.isFolder = jsonObject.getBoolean("isFolder");
            } catch (JSONException e) {
                Log.e(TAG,"isFolder: "+ e.getMessage());
            }
        }
        if (jsonObject.has("Size")){
            try {
                // getLong also accepts a numeric string or a double, which org.json coerces to
                // long.
                this.size = jsonObject.getLong("Size");
            } catch (JSONException e) {
                Log.e(TAG,"Size: "+ e.getMessage());
            }
        }
        if (jsonObject.has("LastModified")){
            try {
                this.lastModified = jsonObject.getString("LastModified");
            } catch (JSONException e) {
                Log.e(TAG,"LastModified: "+ e.getMessage());
            }
        }
        if (jsonObject.has("LastUpload")){
            try {
                this.lastUpload = jsonObject.getString("LastUpload");
            } catch (JSONException e) {
                Log.e(TAG,"LastUpload: "+ e.getMessage());
            }
        }

        //parse lock object
        if (jsonObject.has("Lock")){
            try {
                // A present but null Lock becomes an empty Lock object, so getLock returns null
                // only when the key is absent or parsing threw.
                if (jsonObject.isNull("Lock")){
                    lock = new Lock();
                }else {
                    lock = new Lock(jsonObject.getJSONObject("Lock"));
                }
            } catch (JSONException e) {
                Log.e(TAG,"Lock: "+ Log.getStackTraceString(e));
            }
        }

        if (jsonObject.has("Description")){
            try {
                this.description = jsonObject.getString("Description");
            } catch (JSONException e) {
                Log.e(TAG,"Description: "+ e.getMessage());
            }
        }
        if (jsonObject.has("Tags")){
            try {
                // A "Tags" value that is not an array throws here and leaves tags null.
                this.tags = toStringArray(jsonObject.getJSONArray("Tags"));
            } catch (JSONException e) {
                Log.e(TAG,"Tags: "+ e.getMessage());
            }
        }
        if (jsonObject.has("Comments")){
            try {
                JSONArray comArr = jsonObject.getJSONArray("Comments");
                // The list is created before the loop, so a bad element keeps the comments parsed
                // before it.
                this.comments = new ArrayList<>();
                for (int i = 0; i < comArr.length(); i++){
                    this.comments.add(new Comment(comArr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e(TAG,"Comments: "+ e.getMessage());
            }
        }
        if (jsonObject.has("containsPersonalData")){
            try {
                this.containsPersonalData = jsonObject.getBoolean("containsPersonalData");
            } catch (JSONException e) {
                Log.e(TAG,"ContainsPersonalData: "+ e.getMessage());
            }
        }
        if (jsonObject.has("HasPublicUri")){
            try {
                this.hasPublicUri = jsonObject.getBoolean("HasPublicUri");
            } catch (JSONException e) {
                Log.e(TAG,"HasPublicUri: "+ e.getMessage());
            }
        }
        if (jsonObject.has("PublicUri")){
            try {
                this.publicUri = jsonObject.getString("PublicUri");
            } catch (JSONException e) {
                Log.e(TAG,"publicUri: "+ e.getMessage());
            }
        }
        if (jsonObject.has("ACLList")){
            try {
                JSONArray aclArr = jsonObject.getJSONArray("ACLList");
                // As with comments, a failing element keeps the ACL entries already added.
                this.aclList = new ArrayList<>();
                for (int i = 0; i < aclArr.length(); i++){
                    this.aclList.add(new PeerShareAcl(aclArr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e(TAG,"ACLList: "+ e.getMessage());
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public long getSize() {
        return size;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getLastUpload() {
        return lastUpload;
    }

    public String getDescription() {
        return description;
    }

    public boolean isContainsPersonalData() {
        return containsPersonalData;
    }

    public String[] getTags() {
        return tags;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public boolean isHasPublicUri() {
        return hasPublicUri;
    }

    public String getPublicUri() {
        return publicUri;
    }

    /**
     * The only setter; every other field is fixed once the constructor returns.
     */
    public void setPublicUri(String publicUri) {
        this.publicUri = publicUri;
    }

    public ArrayList<PeerShareAcl> getAclList() {
        return aclList;
    }

    public Lock getLock() {
        return lock;
    }

    @Override
    public String toString() {
        // Arrays.toString expands the tags, while lock, comments and aclList rely on their own
        // toString.
        return "GetFileMoreInfoResult{" +
                "fileName='" + fileName + '\'' +
                ", fullPath='" + fullPath + '\'' +
                ", isFolder=" + isFolder +
                ", size=" + size +
                ", lastModified='" + lastModified + '\'' +
                ", lastUpload='" + lastUpload + '\'' +
                ", lock=" + lock +
                ", description='" + description + '\'' +
                ", containsPersonalData=" + containsPersonalData +
                ", tags=" + Arrays.toString(tags) +
                ", comments=" + comments +
                ", hasPublicUri=" + hasPublicUri +
                ", publicUri=" + publicUri +
                ", aclList=" + aclList +
                '}';
    }
}
