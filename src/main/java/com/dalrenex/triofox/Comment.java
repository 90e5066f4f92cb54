/*
 * Holds one comment with its author and time, filled from a JSON object whose User, Comment and
 * Time keys are each optional.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	private static final String TAG = "Comment";

	private String user;
	private String comment;
	private String time;


	public Comment() {
	}

	/**
	 * Each key is read in its own try, so a missing or unreadable key leaves only that field null
	 * and the others still load.
	 */
	public Comment(JSONObject object) {
		if (object.has("Comment")) {
			try {
				setComment(object.getString("Comment"));
			} catch (JSONException e) {
				Log.e(TAG, "Comment: "+e.getMessage());

			}
		}
		if (object.has("Time")) {
			try {
				setTime(object.getString("Time"));
			} catch (JSONException e) {
				Log.e(TAG, "Time: "+e.getMessage());
			}
		}
		if (object.has("User")) {
			try {
				setUser(object.getString("User"));
			} catch (JSONException e) {
				Log.e(TAG, "User: "+e.getMessage());
			}
		}
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Null fields print as null inside the quotes.
	 */
	@Override
	public String toString() {
		return "Comment{" +
				"user='" + user + '\'' +
				", comment='" + comment + '\'' +
				", time='" + time + '\'' +
				'}';
	}
}
