/*
 * Holds the outcome of a download request: a status code and description, a URL and two lists of
 * NamedValue pairs, parsed from JSON on top of the base Result fields. Each key is optional and
 * read in its own try block, so a malformed value is logged and skipped while the others are still
 * read.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResult extends Result {
    int StatusCode;
    String StatusDescription = null;
    String Url = null;
    ArrayList<NamedValue> Para = null;
    ArrayList<NamedValue> Meta = null;

    /**
     * Starts with status 200 and leaves StatusDescription, Url, Para and Meta null;
     * DownloadAsyncTask3 creates one before its first download attempt.
     */
    public DownloadResult() {
        super();
        StatusCode = 200;
    }

    /**
     * Here StatusCode stays 0 when the key is missing, while Para and Meta end up non-null lists
     * that are empty when absent.
     */
    public DownloadResult(JSONObject json) {
        super(json);
        if (json.has("StatusCode")) {
            try {
                StatusCode = json.getInt("StatusCode");
            } catch (JSONException e) {
                Log.e("GladProvider", "DownloadResult, StatusCode: " + e.getMessage());

            }
        }
        if (json.has("StatusDescription")) {
            try {
                StatusDescription = json.getString("StatusDescription");
            } catch (JSONException e) {
                Log.e("GladProvider", "DownloadResult, StatusDecription: " + e.getMessage());
            }
        }
        if (json.has("Url")) {
            try {
                Url = json.getString("Url");
            } catch (JSONException e) {
                Log.e("GladProvider", "DownloadResult, Url: " + e.getMessage());
            }
        }
        Para = new ArrayList<NamedValue>();
        if (json.has("Para")) {
            try {
                JSONArray jsonArray = json.getJSONArray("Para");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        NamedValue namedValue = new NamedValue(jsonArray.getJSONObject(i));
                        Para.add(namedValue);
                    }
                }
            } catch (JSONException e) {
                // If one entry fails, entries added before it stay and later ones are dropped;
                // Meta below behaves the same.
                Log.e("GladProvider", "DownloadResult, Para: " + e.getMessage());
            }
        }
        Meta = new ArrayList<NamedValue>();
        if (json.has("Meta")) {
            try {
                JSONArray jsonArray = json.getJSONArray("Meta");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        NamedValue namedValue = new NamedValue(jsonArray.getJSONObject(i));
                        Meta.add(namedValue);
                    }
                }
            } catch (JSONException e) {
                Log.e("GladProvider", "DownloadResult, Meta: " + e.getMessage());
            }
        }
    }

    public int getStatusCode() {
        return StatusCode;
    }

    public void setStatusCode(int statusCode) {
        this.StatusCode = statusCode;
    }

    public String getStatusDescription() {
        return StatusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.StatusDescription = statusDescription;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        this.Url = url;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this result.
     */
    public ArrayList<NamedValue> getPara() {
        return Para;
    }

    /**
     * May store null, which removes the non-null list the JSON constructor set up; setMeta works
     * the same.
     */
    public void setPara(ArrayList<NamedValue> para) {
        this.Para = para;
    }

    public ArrayList<NamedValue> getMeta() {
        return Meta;
    }

    public void setMeta(ArrayList<NamedValue> meta) {
        this.Meta = meta;
    }

}
