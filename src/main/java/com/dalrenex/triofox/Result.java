/*
 * Carries the outcome of a server call as a success flag, a reason and two context strings. An
 * object built with no arguments reports failure with empty strings. The JSON constructor
 * overwrites only the fields whose keys are present, and a value that cannot be read as the
 * expected type is logged and leaves the default in place.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result
{
    private boolean Success = false;
    private String Reason = "";
    private String Context = "";
    private String Context1 = "";


    /**
     * Set to the class's simple name only by the JSON constructor; the no-argument constructor
     * leaves it null.
     */
    protected String TAG;

    public Result()
    {

    }

    public Result(JSONObject o) {
        TAG = getClass().getSimpleName();
        if (o.has("Success"))
            try {
                Success = o.getBoolean("Success");
            } catch (JSONException e) {
                Log.e("GladProvider", "Result, Success: " + e.getMessage());
            }
        if (o.has("Reason"))
            try {
                Reason = o.getString("Reason");
            } catch (JSONException e) {
                Log.e("GladProvider", "Result, Reason: " + e.getMessage());
            }
        if (o.has("Context"))
            try {
                Context = o.getString("Context");
            } catch (JSONException e) {
                Log.e("GladProvider", "Result, Context: " + e.getMessage());
            }
        if (o.has("Context1"))
            try {
                Context1 = o.getString("Context1");
            } catch (JSONException e) {
                Log.e("GladProvider", "Result, Context1: " + e.getMessage());
            }
    }

    public boolean isSuccess()
    {
        return Success;
    }

    public void setSuccess(boolean success)
    {
        Success = success;
    }

    public String getReason()
    {
        return Reason;
    }

    public void setReason(String reason)
    {
        Reason = reason;
    }

    public String getContext()
    {
        return Context;
    }

    public void setContext(String context)
    {
        Context = context;
    }

    public String getContext1() {
        return Context1;
    }

    public void setContext1(String context1)
    {
        Context1 = context1;
    }

    /**
     * Converts a JSON array to a String array of the same length, or null for a null array;
     * optString turns non-string elements into text, so ["a", 1] becomes {"a", "1"}.
     */
    protected static String[] toStringArray(JSONArray array) {
        if (array == null)
            return null;
        int length = array.length();
        String[] strings = new String[length];
        for (int i = 0; i < length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }
}
