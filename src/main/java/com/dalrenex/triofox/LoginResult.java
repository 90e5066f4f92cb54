/*
 * Holds a login reply: the fields inherited from Result plus cookie, endpoints, relay server,
 * hours, user, branding name and second authentication token, filled from a JSON object. Each key
 * is read only if present. A JSONException on one key is logged and leaves that field at its
 * default, so the remaining keys are still read.
 */
package com.dalrenex.triofox;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult extends Result {
	
	String Cookie = "";
	String NSEndPoint = "";
	String LSEndPoint = "";
	String RelayServer = "";
	/**
	 * LoginAsyncTask replaces this placeholder with the app's product name when the reply supplies
	 * no name.
	 */
	public String BrandingProductName = "CloudName_Place_Holder";
	/**
	 * Stays 4 when the reply has no readable Hours value.
	 */
	int Hours = 4;
	/**
	 * Remains null unless the reply contains a readable User object.
	 */
	SingleUser User;
	/**
	 * Read directly by LoginAsyncTask for the two-factor step; it has no accessor here.
	 */
	String SecondAuthToken ="";
	/**
	 * Leaves every field at its default; LoginAsyncTask starts from one of these as a failed
	 * result before the request.
	 */
	public LoginResult() {}
	
	public LoginResult(JSONObject resultObjectJson) {
		super(resultObjectJson);
		if (resultObjectJson.has("Cookie"))
			try {
				Cookie = resultObjectJson.getString("Cookie");
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, Cookie: " + ex.getMessage());
			}
		if (resultObjectJson.has("NSEndPoint"))
			try {
				NSEndPoint = resultObjectJson.getString("NSEndPoint");
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, NSEndPoint: " + ex.getMessage());
			}
		if (resultObjectJson.has("LSEndPoint"))
			try {
				LSEndPoint = resultObjectJson.getString("LSEndPoint");
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, LSEndPoint: " + ex.getMessage());
			}
		if (resultObjectJson.has("RelayServer"))
			try {
				RelayServer = resultObjectJson.getString("RelayServer");
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, RelayServer: " + ex.getMessage());
			}
		if (resultObjectJson.has("Hours"))
			try {
				Hours = resultObjectJson.getInt("Hours");
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, Hours: " + ex.getMessage());
			}
		if (resultObjectJson.has("User"))
			try {
				User = new SingleUser(resultObjectJson.getJSONObject("User"));
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, User: " + ex.getMessage());
			}
		if (resultObjectJson.has("BrandingProductName"))
			try {
				BrandingProductName = resultObjectJson.getString("BrandingProductName");
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, BrandingProductName: " + ex.getMessage());
			}
		if (resultObjectJson.has("SecondAuthToken"))
			try {
				SecondAuthToken = resultObjectJson.getString("SecondAuthToken");
			} catch (JSONException ex) {
			    Log.e("GladProvider", "LoginResult, SecondAuthToken: " + ex.getMessage());
			}		
	}

	public String getCookie() {
		return Cookie;
	}

	public void setCookie(String cookie) {
		Cookie = cookie;
	}

	public String getNSEndPoint() {
		return NSEndPoint;
	}

	public void setNSEndPoint(String nSEndPoint) {
		NSEndPoint = nSEndPoint;
	}

	public String getLSEndPoint() {
		return LSEndPoint;
	}

	public void setLSEndPoint(String lSEndPoint) {
		LSEndPoint = lSEndPoint;
	}

	public String getRelayServer() {
		return RelayServer;
	}

	public void setRelayServer(String relayServer) {
		RelayServer = relayServer;
	}

	public int getHours() {
		return Hours;
	}

	public void setHours(int hours) {
		Hours = hours;
	}

	public SingleUser getUser() {
		return User;
	}

	public void setUser(SingleUser user) {
		User = user;
	}
	
	
	
}
