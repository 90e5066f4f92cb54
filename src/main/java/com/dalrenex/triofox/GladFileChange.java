/*
 * Holds one file-change record parsed from a JSON object: a resolved file name, a user id and
 * email, an action, a trace and its time, a numeric change id, and the AbbrevName and AbbrevColor
 * strings. Each key is read only when present, and a read that throws JSONException is logged and
 * skipped. Absent or unreadable keys thus leave string fields null and the change id at 0. Every
 * field has a getter, and only the resolved file name has a setter, so it is the one field callers
 * can replace after parsing.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GladFileChange {

    private String mResolvedFileName = null;
    private String mResolvedUserId = null;
    private String mUserEmail = null;
    private String mAction = null;
    private String mTrace = null;
    private String mTime = null;
    /**
     * Stays 0 when ChangeId is absent or unreadable, so a 0 here cannot be told apart from a
     * missing id.
     */
    private long mChangeId = 0;
    private String mAbbrevName = null;
    private String mAbbrevColor = null;

    /**
     * Each key is handled in its own try block, so one bad value does not stop the later keys;
     * ChangeId is the only one read with getLong.
     */
    public GladFileChange(JSONObject jsonObject){
        if (jsonObject.has("ResolvedFileName")){
            try {
                mResolvedFileName = jsonObject.getString("ResolvedFileName");
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, ResolvedFileName: " + e.getMessage());
            }
        }

        if (jsonObject.has("ResolvedUserId")){
            try {
                mResolvedUserId = jsonObject.getString("ResolvedUserId");
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, ResolvedUserId: " + e.getMessage());
            }
        }

        if (jsonObject.has("UserEmail")){
            try {
                mUserEmail = jsonObject.getString("UserEmail");
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, UserEmail: " + e.getMessage());
            }
        }

        if (jsonObject.has("Action")){
            try {
                mAction = jsonObject.getString("Action");

            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, Action: " + e.getMessage());
            }
        }

        if (jsonObject.has("Trace")){
            try {
                mTrace = jsonObject.getString("Trace");
                
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, Trace: " + e.getMessage());
            }
        }
        
        // The TraceTime key is stored in mTime and returned by getTime.
        if (jsonObject.has("TraceTime")){
            try {
                mTime = jsonObject.getString("TraceTime");
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, TraceTime: " + e.getMessage());
            }
        }

        if (jsonObject.has("AbbrevName")){
            try {
                mAbbrevName = jsonObject.getString("AbbrevName");
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, mAbbrevName: " + e.getMessage());
            }
        }

        if (jsonObject.has("AbbrevColor")){
            try {
                mAbbrevColor = jsonObject.getString("AbbrevColor");
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, AbbrevColor: " + e.getMessage());
            }
        }

        if (jsonObject.has("ChangeId")){
            try {
                mChangeId = jsonObject.getLong("ChangeId");
            } catch(JSONException e) {
                Log.e("GladProvider","GladFileChange, ChangeId: " + e.getMessage());
            }
        }
    }

    public String getResolvedFileName() {
        return mResolvedFileName;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public String getAction() {
        return mAction;
    }

    public String getTime() {
        return mTime;
    }

    public String getTrace() {
        return mTrace;
    }

    public String getResolvedUserId() {
        return mResolvedUserId;
    }

    public long getChangeId() {
        return mChangeId;
    }

    public String getAbbrevName() {
        return mAbbrevName;
    }

    public String getAbbrevColor() {
        return mAbbrevColor;
    }


	/**
	 * Replaces the parsed name without touching any other field.
	 */
	public void setResolvedFileName(String mResolvedFileName) {
		this.mResolvedFileName = mResolvedFileName;
	}

	/**
	 * Lists every field for logging; a null string prints as 'null' inside the quotes.
	 */
	@Override
	public String toString() {
		return "GladFileChange{" +
				"mResolvedFileName='" + mResolvedFileName + '\'' +
				", mResolvedUserId='" + mResolvedUserId + '\'' +
				", mUserEmail='" + mUserEmail + '\'' +
				", mAction='" + mAction + '\'' +
				", mTrace='" + mTrace + '\'' +
				", mTime='" + mTime + '\'' +
				", mChangeId=" + mChangeId +
				", mAbbrevName='" + mAbbrevName + '\'' +
				", mAbbrevColor='" + mAbbrevColor + '\'' +
				'}';
	}
}
