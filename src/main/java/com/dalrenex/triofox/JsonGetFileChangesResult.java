/*
 * Builds a list of file changes from a JSON reply: the base Result parses the common reply fields,
 * then each element of the "Changes" array becomes one GladFileChange.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonGetFileChangesResult extends Result {

	public boolean LoadFromCache = false;
	
	private ArrayList<GladFileChange> Contents;
    
    public ArrayList<GladFileChange> getContents() {
        return Contents;
    }

    public void setContents(ArrayList<GladFileChange> contents) {
        this.Contents = contents;
    }

    public JsonGetFileChangesResult() {
    }
    
    public JsonGetFileChangesResult(JSONObject jobj) {
        super(jobj);
        
        // Created before parsing, so a reply with no "Changes" key yields an empty list rather
        // than null; only the no-argument constructor leaves it null.
        Contents = new ArrayList<GladFileChange>();
        try {
	        if (jobj.has("Changes")) {
	        	JSONArray jcontents = jobj.getJSONArray("Changes");
	            if (jcontents != null) {
	                for (int i = 0; i < jcontents.length(); i++) {
	                    JSONObject jfnnode = jcontents.getJSONObject(i);
	                    GladFileChange fileChange = new GladFileChange(jfnnode);
	                    Contents.add(fileChange);
	                }
	            }
	        }
        }	catch (JSONException e) {
        	// A JSON error ends the loop early and keeps the changes parsed before the bad
        	// element.
        	Log.e("GetFileChangesResult", "Changes: " + e.getMessage());
        }
       
    }
    
}
