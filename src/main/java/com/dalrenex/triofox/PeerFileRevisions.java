/*
 * Holds one revision entry of a file as read from a JSON object, using plain public fields that
 * callers read and write directly. The JSON constructor first sets every string field to an empty
 * string and then copies each known key that is present. A key that is missing or unreadable keeps
 * its default, and the error is only logged. The locale-formatted time fields are never filled
 * from JSON, so they stay empty unless other code sets them. The id, actual and write flags are
 * local state that starts at 0 and false.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerFileRevisions {
    public String mKey;
    public String mLastModified;
    public String mLastModifiedWithLocale;
    public String mVersionModifyTime;
    public String mVersionModifyTimeWithLocale;
    /**
     * Boxed and left null by both constructors; it gets a value only when the JSON has a readable
     * "Size", so callers must check for null before unboxing.
     */
    public Long mSize;
    public String mETag;
    public String mContext;
    public String mVersion;
    public String mLastOp;
    public String mOrigKey;
    public String mEDTTag;
    public String mUpdateUid;
    public String mUpdateDisplayName;

    /**
     * Not read from JSON; these start at 0 and false and change only through direct assignment or
     * the setters below.
     */
    public Integer id = 0;
    public Boolean actual = false;

    public Boolean mCanWrite = false;

    public Boolean getActual() {
        return actual;
    }

    public void setActual(Boolean actual) {
        this.actual = actual;
    }

    /**
     * Gives every string field an empty value so callers can display or compare them without null
     * checks; mSize stays null.
     */
    public PeerFileRevisions() {
        mKey = "";
        mLastModified = "";
        mLastModifiedWithLocale = "";
        mVersionModifyTime = "";
        mVersionModifyTimeWithLocale = "";
        mETag = "";
        mContext = "";
        mVersion = "";
        mLastOp = "";
        mOrigKey = "";
        mEDTTag = "";
        mUpdateUid = "";
        mUpdateDisplayName = "";
    }

    /**
     * The string fields are reset to empty first, so an object built from JSON with missing or
     * malformed keys still has no null strings.
     */
    public PeerFileRevisions(JSONObject o) {
        mKey = "";
        mLastModified = "";
        mLastModifiedWithLocale = "";
        mVersionModifyTime = "";
        mVersionModifyTimeWithLocale = "";
        mETag = "";
        mContext = "";
        mVersion = "";
        mLastOp = "";
        mOrigKey = "";
        mEDTTag = "";
        mUpdateUid = "";
        mUpdateDisplayName = "";

        // Each key is read in its own try block, so one bad value is logged under the
        // "GladProvider" tag and the remaining keys are still read.
        if (o.has("Key")) {
            try {
                this.mKey = o.getString("Key");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, Key: " + e.getMessage());
            }
        }

        if (o.has("LastModified")) {
            try {
                this.mLastModified = o.getString("LastModified");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, LastModified: " + e.getMessage());
            }
        }

        if (o.has("VersionModifyTime")) {
            try {
                this.mVersionModifyTime = o.getString("VersionModifyTime");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, VersionModifyTime: " + e.getMessage());
            }
        }

        if (o.has("ETag")) {
            try {
                this.mETag = o.getString("ETag");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, ETag: " + e.getMessage());
            }
        }

        // getLong accepts a JSON number or a numeric string; a value like "abc" throws, is logged,
        // and mSize stays null.
        if (o.has("Size")) {
            try {
                this.mSize = o.getLong("Size");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, Size: " + e.getMessage());
            }
        }

        if (o.has("Context")) {
            try {
                this.mContext = o.getString("Context");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, Context: " + e.getMessage());
            }
        }
        if (o.has("Version")) {
            try {
                this.mVersion = o.getString("Version");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, Version: " + e.getMessage());
            }
        }
        if (o.has("LastOp")) {
            try {
                this.mLastOp = o.getString("LastOp");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, LastOp: " + e.getMessage());
            }
        }
        if (o.has("OrigKey")) {
            try {
                this.mOrigKey = o.getString("OrigKey");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, OrigKey: " + e.getMessage());
            }
        }
        if (o.has("EDTTag")) {
            try {
                this.mEDTTag = o.getString("EDTTag");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, EDTTag: " + e.getMessage());
            }
        }
        if (o.has("UpdateUid")) {
            try {
                this.mUpdateUid = o.getString("UpdateUid");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, UpdateUid: " + e.getMessage());
            }
        }
        if (o.has("UpdateDisplayName")) {
            try {
                this.mUpdateDisplayName = o.getString("UpdateDisplayName");
            } catch (JSONException e) {
                Log.e("GladProvider", "PeerFileRevisions, UpdateDisplayName: " + e.getMessage());
            }
        }
    }

    /**
     * Getter and setter for the write flag; the JSON constructor never sets it, so it is false
     * until set here.
     */
    public Boolean getmCanWrite() {
        return mCanWrite;
    }

    public void setmCanWrite(Boolean mCanWrite) {
        this.mCanWrite = mCanWrite;
    }

}
