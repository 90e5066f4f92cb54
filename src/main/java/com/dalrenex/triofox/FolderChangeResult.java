/*
 * Parses a server reply into GladFileChange entries from its "Changes" array, on top of the fields
 * Result reads. A JSON error stops the loop and keeps the entries read so far. A reply without
 * "Changes" gives an empty list, while the no-argument constructor leaves Contents null.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderChangeResult extends Result {

    public boolean LoadFromCache = false;


    public ArrayList<GladFileChange> getContents() {
        return Contents;
    }

    public void setContents(ArrayList<GladFileChange> contents) {
        Contents = contents;
    }

    public ArrayList<GladFileChange> Contents;

    public FolderChangeResult()
    {
    }

    public FolderChangeResult(JSONObject jsonObject)
    {
        super(jsonObject);

        Contents = new ArrayList<GladFileChange>();

        if(jsonObject.has("Changes"))
        {
            try {
                JSONArray arrayChanges = jsonObject.getJSONArray("Changes");
                if (arrayChanges != null) {
                    for (int i = 0; i < arrayChanges.length(); i++) {
                        GladFileChange fileChange = new GladFileChange(arrayChanges.getJSONObject(i));
                        Contents.add(fileChange);
                    }
                }
            } catch (JSONException e) {
                Log.e("GladProvider", "FolderChangeResul Changes: " + e.getMessage());
            }
        }
    }
}
