/*
 * Parses a peer share permission response from JSON: the base Result fields, a GUID, public link
 * flags and URI, the share object, and a list of ACL entries. Each key is optional. A value of the
 * wrong type leaves its field at the default and logs the error under the GladProvider tag.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerACLResult extends Result
{
	String mGuid = null;
	PeerShare mShare = null;
	/**
	 * Null after the no-argument constructor; the JSON constructor always sets it to a list, empty
	 * when ACLList is absent.
	 */
	ArrayList<PeerShareAcl> mAcls = null;

	public String mPublicUri = null;
	public boolean mPublicUriEnabled = false;
	public boolean mHasPublicUri = false;

	public PeerACLResult()
	{

	}
	public PeerACLResult(JSONObject jObj)
	{
		super(jObj);
		if (jObj.has("Guid"))
		{
			try
			{
				mGuid = jObj.getString("Guid");
			}
			catch (JSONException e)
			{
                Log.e("GladProvider", "PeerACLResult, Guid: " + e.getMessage());
			}
		}
		// PublicUriEnabled HasPublicUri PublicUri are simple attributes
		if (jObj.has("PublicUriEnabled"))
		{
			try
			{
				mPublicUriEnabled = jObj.getBoolean("PublicUriEnabled");
			}
			catch (JSONException e)
			{
                Log.e("GladProvider", "PeerACLResult, PublicUriEnabled: " + e.getMessage());
			}
		}
		if (jObj.has("HasPublicUri"))
		{
			try
			{
				mHasPublicUri = jObj.getBoolean("HasPublicUri");
			}
			catch (JSONException e)
			{
                Log.e("GladProvider", "PeerACLResult, HasPublicUri: " + e.getMessage());
			}
		}

		if (jObj.has("PublicUri"))
		{
			try
			{
				mPublicUri = jObj.getString("PublicUri");
			}
			catch (JSONException e)
			{
                Log.e("GladProvider", "PeerACLResult, PublicUri: " + e.getMessage());
			}
		}

		if (jObj.has("ShareObject"))
		{
			try
			{
				mShare = new PeerShare(jObj.getJSONObject("ShareObject"));
			}
			catch (JSONException e)
			{
                Log.e("GladProvider", "PeerACLResult, ShareObject: " + e.getMessage());
			}
		}

		mAcls = new ArrayList<PeerShareAcl>();
		if (jObj.has("ACLList"))
		{
			try
			{
				JSONArray jArray = jObj.getJSONArray("ACLList");
				if (jArray != null)
				{
					// A malformed entry throws and ends the loop; entries parsed before it stay in
					// the list.
					for (int i = 0; i < jArray.length(); i++)
					{
						PeerShareAcl acl = new PeerShareAcl(jArray.getJSONObject(i));
						mAcls.add(acl);
					}
				}
			}
			catch (JSONException e)
			{
                Log.e("GladProvider", "PeerACLResult, ACLList: " + e.getMessage());
			}
		}
	}

	public String getGuid()
	{
		return mGuid;
	}
	public void setGuid(String guid)
	{
		mGuid = guid;
	}
	public PeerShare getShareObject()
	{
		return mShare;
	}
	/**
	 * Returns the list held by this object directly.
	 */
	ArrayList<PeerShareAcl> getShareAcls()
	{
		return mAcls;
	}
}
