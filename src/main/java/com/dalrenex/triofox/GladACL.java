/*
 * Holds one access-control entry parsed from a JSON object: a user email, a write flag, an
 * expiration string and a file-request flag. The JSON constructor reads each key only when it is
 * present and logs a type error instead of throwing it. A missing or malformed key therefore
 * leaves its field at the Java default, null for strings and false for booleans, which is also the
 * state the no-argument constructor produces.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class GladACL {
    
    private static final String TAG = "GladACL";
    
    private String userEmail;
    private boolean canWrite;
    private String expiration;
    private boolean isFileReq;
    
    public GladACL(){
        
    }
    
    /**
     * Each key is parsed in its own try block, so one bad value does not stop the remaining keys
     * from being read.
     */
    public GladACL(JSONObject aclObj){
        if ( aclObj.has("UserEmail")){
            try {
                userEmail = aclObj.getString("UserEmail");
                
            } catch(JSONException e) {
                Log.e(TAG,"UserEmail: " + e.getMessage());
            }
        }
        
        if ( aclObj.has("CanWrite")){
            try {
                canWrite = aclObj.getBoolean("CanWrite");
                
            } catch(JSONException e) {
                Log.e(TAG,"CanWrite: " + e.getMessage());
            }
        }
        
        if ( aclObj.has("Expiration")){
            try {
                expiration = aclObj.getString("Expiration");
                
            } catch(JSONException e) {
                Log.e(TAG,"Expiration: " + e.getMessage());
            }
        }
        
        if ( aclObj.has("IsFileReq")){
            try {
                isFileReq = aclObj.getBoolean("IsFileReq");
                
            } catch(JSONException e) {
                Log.e(TAG,"IsFileReq: " + e.getMessage());
            }
        }
    }

    public String getUserEmail() {
        return userEmail;
    }

	/**
	 * Returns false both when CanWrite was false and when it was missing or unreadable.
	 */
	public boolean isCanWrite() {
		return canWrite;
	}


	/**
	 * The raw string from the JSON object; no date parsing is done.
	 */
	public String getExpiration() {
		return expiration;
	}

	public boolean isFileReq() {
		return isFileReq;
	}

	/**
	 * A null string prints as 'null' inside the quotes.
	 */
	@Override
	public String toString() {
		return "GladACL{" +
				"userEmail='" + userEmail + '\'' +
				", canWrite=" + canWrite +
				", expiration='" + expiration + '\'' +
				", isFileReq=" + isFileReq +
				'}';
	}
}
