/*
 * Extends Result with the command, parameter and command id strings carried in a node request's
 * JSON. Result reads its own part of the same object first. Then Para, Cmd and CmdId are copied as
 * strings. Each one stays null when its key is absent or unreadable, and read failures are only
 * logged.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeRequestResult extends Result
{
    String mCmd;
    String mPara;
    String mCmdId;

    public NodeRequestResult()
    {
        mCmd = null;
        mPara = null;
        mCmdId = null;
    }

    public NodeRequestResult(JSONObject jobj)
    {
        super(jobj);

        // Reset after super() so that every key missing from the JSON reliably leaves its getter
        // returning null.
        mCmd = null;
        mPara = null;
        mCmdId = null;

        String fn = "Para";
        if (jobj.has(fn))
            try {
                mPara = jobj.getString(fn);
            } catch (JSONException e) {
                Log.e("GladProvider", "NodeRequestResult, Para: " + e.getMessage());
            }

        fn = "Cmd";
        if (jobj.has(fn))
            try {
                mCmd = jobj.getString(fn);
            } catch (JSONException e) {
                Log.e("GladProvider", "NodeRequestResult, Cmd: " + e.getMessage());
            }

        fn = "CmdId";
        if (jobj.has(fn))
            try {
                mCmdId = jobj.getString(fn);
            } catch (JSONException e) {
                Log.e("GladProvider", "NodeRequestResult, CmdId: " + e.getMessage());
            }
    }

    public String getCmd() {
        return mCmd;
    }

    public String getPara() {
        return mPara;
    }

    public String getCmdId() {
        return mCmdId;
    }
}
