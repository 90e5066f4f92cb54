/*
 * Holds one access entry of a share, parsed from a JSON object: who it is for, read, write and
 * delete rights, password, expiry, public link and notification flags. Both constructors set the
 * same defaults: every string is empty except pkid and password, which start null, and every flag
 * is false. The JSON constructor then copies each key that is present, each in its own try block,
 * so a malformed value is logged and keeps its default while the other keys are still read. The
 * fields are private and exposed only through getters, so an entry is not changed after
 * construction.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerShareAcl {
	/**
	 * Null rather than empty when the JSON has no "PkId", so an absent id can be told apart from
	 * an empty one.
	 */
	private String pkid;
	private String mShareUid;
	private String mUserEmail;
	private boolean mCanWrite;
	private boolean canRead;
	private boolean canDelete;
	/**
	 * Like pkid, this starts as null, not empty, so a missing password and an empty one come out
	 * differently.
	 */
	private String password;
	private String mExpiration;
	private boolean mineExpired;
	private String displayExpireTime;
	private String publicLink;
	private boolean downloadNotification;
	private boolean isFileReq;
	private boolean notifyUpload;
	private boolean uploadNotification;

	public PeerShareAcl() {
		pkid = null;
		mShareUid = "";
		mUserEmail = "";
		mCanWrite = false;
		canRead = false;
		canDelete = false;
		password = null;
		mExpiration = "";
		mineExpired = false;
		displayExpireTime = "";
		publicLink = "";
		downloadNotification = false;
		isFileReq = false;
		notifyUpload = false; 
		uploadNotification = false;
	}

	public PeerShareAcl(JSONObject param) {

		pkid = null;
		mShareUid = "";
		mUserEmail = "";
		mCanWrite = false;
		canRead = false;
		canDelete = false;
		password = null;
		mExpiration = "";
		mineExpired = false;
		displayExpireTime = "";
		publicLink = "";
		downloadNotification = false;
		isFileReq = false;
		notifyUpload = false;
		uploadNotification = false;

		JSONObject o = param;

		if (o.has("PkId")) {
			try {
				this.pkid = o.getString("PkId");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, pkid: " + e.getMessage());
			}
		}

		if (o.has("ShareUid")) {
			try {
				this.mShareUid = o.getString("ShareUid");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, ShareUid: " + e.getMessage());
			}
		}

		if (o.has("UserEmail")) {
			try {
				this.mUserEmail = o.getString("UserEmail");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, UserEmail: " + e.getMessage());
			}
		}

		// getBoolean accepts JSON true or false, or the strings "true" and "false"; anything else
		// throws, is logged, and the flag stays false.
		if (o.has("CanWrite")) {
			try {
				this.mCanWrite = o.getBoolean("CanWrite");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, CanWrite: " + e.getMessage());
			}
		}

		if (o.has("CanRead")) {
			try {
				this.canRead = o.getBoolean("CanRead");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, canRead: " + e.getMessage());
			}
		}

		if (o.has("CanDelete")) {
			try {
				this.canDelete = o.getBoolean("CanDelete");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, canDelete: " + e.getMessage());
			}
		}

		if (o.has("Password")) {
			try {
				this.password = o.getString("Password");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, password: " + e.getMessage());
			}
		}

		if (o.has("Expiration")) {
			try {
				this.mExpiration = o.getString("Expiration");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, expiration: " + e.getMessage());
			}
		}

		if (o.has("MineExpired")) {
			try {
				this.mineExpired = o.getBoolean("MineExpired");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, mineExpired: " + e.getMessage());
			}
		}

		if (o.has("DisplayExpireTime")) {
			try {
				this.displayExpireTime = o.getString("DisplayExpireTime");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, displayExpireTime: " + e.getMessage());
			}
		}

		if (o.has("PublicLink")) {
			try {
				this.publicLink = o.getString("PublicLink");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, publicLink " + e.getMessage());
			}
		}

		if (o.has("DownloadNotification")) {
			try {
				this.downloadNotification = o.getBoolean("DownloadNotification");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, downloadNotification: " + e.getMessage());
			}
		}

		if (o.has("IsFileReq")) {
			try {
				this.isFileReq = o.getBoolean("IsFileReq");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, isFileReq: " + e.getMessage());
			}
		}

		if (o.has("NotifyUpload")) {
			try {
				this.notifyUpload = o.getBoolean("NotifyUpload");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, notifyUpload: " + e.getMessage());
			}
		}

		if (o.has("UploadNotification")) {
			try {
				this.uploadNotification = o.getBoolean("UploadNotification");
			} catch (JSONException e) {
				Log.e("GladProvider", "PeerShareAcl, uploadNotification: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the email alone, so any code that turns the entry into text shows just the email,
	 * which is empty when the JSON had none.
	 */
	@Override
	public String toString() {
		return mUserEmail;
	}

	public String getPkid() {
		return pkid;
	}

	/**
	 * Returns the flag read from the "IsFileReq" key; it is false when that key is absent or
	 * malformed.
	 */
	public boolean isFileReq() {
		return isFileReq;
	}

	public String getUserEmail() {
		return this.mUserEmail;
	}

	public String getExpiration() {
		return mExpiration;
	}

	public boolean isCanWrite() {
		return mCanWrite;
	}

	public String getShareUid() {
		return mShareUid;
	}

	public boolean isCanRead() {
		return canRead;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Returns the "MineExpired" flag exactly as read; no comparison against mExpiration is done
	 * here.
	 */
	public boolean isMineExpired() {
		return mineExpired;
	}

	/**
	 * The "DisplayExpireTime" text as given, kept separate from the raw mExpiration; both default
	 * to empty.
	 */
	public String getDisplayExpireTime() {
		return displayExpireTime;
	}

	public String getPublicLink() {
		return publicLink;
	}

	public boolean isDownloadNotification() {
		return downloadNotification;
	}

	public boolean isNotifyUpload() {
		return notifyUpload;
	}

	public boolean isUploadNotification() {
		return uploadNotification;
	}
}
