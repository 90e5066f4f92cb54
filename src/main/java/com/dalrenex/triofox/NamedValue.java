/*
 * Holds a name/value string pair together with a GUID and a last-access date. The JSON constructor
 * fills only Name and Value. A key that is absent, or that cannot be read as a string, leaves its
 * field null. Read failures are logged rather than thrown, so a partial object still gets built.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedValue
{
    String Name;
    String Value;
    UUID NvGuid;
    Date LastAccessTime;

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getValue()
    {
        return Value;
    }

    public void setValue(String value)
    {
        Value = value;
    }

    public UUID getNvGuid()
    {
        return NvGuid;
    }

    public void setNvGuid(UUID nvGuid)
    {
        NvGuid = nvGuid;
    }

    public Date getLastAccessTime()
    {
        return LastAccessTime;
    }

    public void setLastAccessTime(Date lastAccessTime)
    {
        LastAccessTime = lastAccessTime;
    }

    public NamedValue()
    {
    }

    /**
     * NvGuid and LastAccessTime are never read from JSON here; they stay null until their setters
     * are called.
     */
    public NamedValue(JSONObject obj)
    {
        String fn = "Name";
        if (obj.has(fn))
            try {
                this.Name = obj.getString(fn);
            } catch (JSONException e) {
                Log.e("GladProvider", "NamedValue, Name: " + e.getMessage());
            }

        fn = "Value";
        if (obj.has(fn))
            try {
                this.Value = obj.getString(fn);
            } catch (JSONException e) {
                Log.e("GladProvider", "NamedValue, Value: " + e.getMessage());
            }
    }
}
