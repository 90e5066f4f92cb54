/*
 * Reads one tenant policy entry from a JSON name/value pair and keeps its value only when the name
 * is "DisableClientAttach@4". For any other name, or when "Value" is absent, the field stays null.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerTenantPolicies {
	private String mPolicy_DisableAttach;

	public String getmPolicy_DisableAttach() {
		return mPolicy_DisableAttach;
	}

	public PeerTenantPolicies(JSONObject param) {
		JSONObject o = param;
		if (o.has("Name")) {
			try {
				String s_name = o.getString("Name");
				if (!o.has("Value"))
					return;

				if (s_name.equals("DisableClientAttach@4")) {
					mPolicy_DisableAttach = o.getString("Value");
					Log.d("PeerTenantPolicies", "DisableAttach " + mPolicy_DisableAttach);
				}
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerTenantPolicies: " + e.getMessage());
			}
		}
	}
}
