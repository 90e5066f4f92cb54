/*
 * Result subclass that also reads an optional "Guid" string from the JSON response; a missing key
 * or a read error leaves the GUID null, and the error is logged.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidResult extends Result {
	String mGuid = null;

	public GuidResult() {

	}

	public GuidResult(JSONObject response) {
		super(response);
		if (response.has("Guid")) {
			try {
				mGuid = response.getString("Guid");
			} catch (JSONException e) {
				Log.e("GladProvider", "GuidResult, Guid: " + e.getMessage());
			}
		}

	}

	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String guid) {
		mGuid = guid;
	}

}
