/*
 * Holds who has a file locked, read from the "UserName" and "HostName" fields of a JSON object.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Lock {
    private static final String TAG = "Lock";
    private String hostName;
    private String userName;

    public Lock() {
    }

    public Lock(JSONObject jobj) {
        // Each field is read on its own, so a missing or bad one stays null without stopping the
        // other.
        if (jobj.has("UserName")) {
        	 try {
		            this.userName = jobj.getString("UserName");
        	 }
        	 catch (JSONException e) {
        		 Log.e(TAG, "UserName: " + e.getMessage());
        	 }
        }
        
        if (jobj.has("HostName")) {
        	 try {
		            this.hostName = jobj.getString("HostName");
        	 }
        	 catch (JSONException e) {
        		 Log.e(TAG, "HostName: " + e.getMessage());
        	 }
        }
    }

    public String getHostName() {
        return hostName;
    }

    public String getUserName() {
        return userName;
    }


    @Override
    public String toString() {
        return "Lock{" +
                "hostName='" + hostName + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
