/*
 * Parses a tagging reply from JSON into a personal-data flag and a string array of tags, exposed
 * through getters and setters. Each key is optional. A missing key or a parse error is logged and
 * leaves the field at its default: false for the flag, null for the tags.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TagResult extends Result {

    private static String TAG = "TagResult";

    private boolean containsPersonalData = false;
    private String[] tags;

    public TagResult() {
        super();
    }

    public TagResult(JSONObject result) {
        super(result);

        if (result.has("ContainsPersonalData") == true) {
            try {
                containsPersonalData = result.getBoolean("ContainsPersonalData");
            } catch (JSONException e) {
                Log.e(TAG, "ContainsPersonalData: " + e.getMessage());
            }
        }
        if (result.has("tags") == true) {
            try {
                // toStringArray turns the JSON array into the String[] that getTags returns.
                tags = toStringArray(result.getJSONArray("tags"));
            } catch (JSONException e) {
                Log.e(TAG, "tags: " + e.getMessage());
            }
        }
    }

    public boolean isContainsPersonalData() {
        return containsPersonalData;
    }

    public void setContainsPersonalData(boolean containsPersonalData) {
        this.containsPersonalData = containsPersonalData;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }


}
