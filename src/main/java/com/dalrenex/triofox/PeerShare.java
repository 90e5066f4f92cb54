/*
 * Carries a share's identifier and path location parsed from a JSON object; both start as null and
 * are set only when the matching key is present and readable, with read errors only logged.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerShare {
	String mShareUid;
	String mPathLocation;

	public PeerShare() {
		mShareUid = null;
		mPathLocation = null;
	}

	public PeerShare(JSONObject o) {
		mShareUid = null;
		mPathLocation = null;

		if (o.has("ShareUid")) {
			try {
				this.mShareUid = o.getString("ShareUid");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShare, ShareUid: " + e.getMessage());
			}
		}

		if (o.has("PathLocation")) {
			try {
				this.mPathLocation = o.getString("PathLocation");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShare, PathLocation: " + e.getMessage());
			}
		}
	}

	/**
	 * Reads and writes mShareUid, which the JSON constructor fills from the "ShareUid" key.
	 */
	public String getShareId() {
		return mShareUid;
	}

	public void setShareId(String shareId) {
		this.mShareUid = shareId;
	}

	public String getPathLocation() {
		return mPathLocation;
	}

	public void setPathLocation(String pathLocation) {
		this.mPathLocation = pathLocation;
	}
}
