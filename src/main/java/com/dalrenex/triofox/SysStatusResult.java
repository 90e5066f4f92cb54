/*
 * Builds a status reply from a JSON object by copying an optional config change version, polling
 * interval, caller id and list of file changes into public fields. Each key is read only when
 * present. A missing key or a JSONException leaves that field at its initial value and only logs
 * the error.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysStatusResult extends Result {
    public String mLastConfigChangeVer = null;
    /**
     * Stays at 5000 when the reply has no usable PollingInterval.
     */
    public int mPollingInterval = 5000;

    // to handle file changes
    public ArrayList<GladFileChange> mFileChanges = null;
    public String mCallerId = null;

    public SysStatusResult() {
        super();
    }

    public SysStatusResult(JSONObject result) {
        super(result);
        // init if obj has DChangeVer
        if (result.has("DChangeVer") == true) {
            try {
                mLastConfigChangeVer = result.getString("DChangeVer");
            } catch (JSONException e) {
                Log.e("GladProvider", "SysStatusResult, DChangeVer: " + e.getMessage());
            }
        }

        // init if obj has PollingInterval
        if (result.has("PollingInterval") == true) {
            try {
                mPollingInterval = result.getInt("PollingInterval");
            } catch (JSONException e) {
                Log.e("GladProvider", "SysStatusResult, PollingInterval: " + e.getMessage());
            }
        }

        if (result.has("FileChanges") == true) {
            try {
                // The list is created before the array is read, so a present FileChanges key
                // always yields a non-null list. If an element fails to parse, the entries added
                // before it stay in the list.
                mFileChanges = new ArrayList<>();
                JSONArray obs = result.getJSONArray("FileChanges");
                if (obs.length() > 0) {
                    for (int i = 0; i < obs.length(); i++) {
                        JSONObject ob = obs.getJSONObject(i);
                        GladFileChange gfc = new GladFileChange(ob);
                        mFileChanges.add(gfc);
                    }
                }
            } catch (JSONException e) {
                Log.e("GladProvider", "SysStatusResult, FileChanges: " + e.getMessage());
            }
        }
        // init if obj has CallerId
        if (result.has("CallerId") == true) {
            try {
                mCallerId = result.getString("CallerId");
            } catch (JSONException e) {
                Log.e("GladProvider", "SysStatusResult, CallerId: " + e.getMessage());
            }
        }
    }

}
