/*
 * Parses a server reply that carries a write-permission flag and a list of file revisions on top
 * of the base Result fields, stamping each revision with that flag and a descending id.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionResult extends Result  {

	public boolean mCanWrite = false;
	
	ArrayList<PeerFileRevisions> VersionList = null;
	
	public VersionResult()
	{
		;
	}
	
	public VersionResult(JSONObject jsonObj){
		super(jsonObj);
		
		if(jsonObj.has("CanWrite"))
		{
			try
			{
				mCanWrite = jsonObj.getBoolean("CanWrite");
			}
			catch(JSONException e)
			{
				Log.e("GladProvider", "VersionResult, CanWrite: " + e.getMessage());
			}
		}
		
		VersionList = new ArrayList<PeerFileRevisions>();
		if(jsonObj.has("VersionList"))
		{
			try
			{
				JSONArray versions = jsonObj.getJSONArray("VersionList");
				if(versions != null)
				{
					// Ids count down from the list length: with three entries they are 3, 2 and 1,
					// and only the first entry, whose id equals the count, is marked actual.
					int startID = versions.length();
					int totalCount = versions.length();

					for(int i = 0; i < versions.length(); i++)
					{
						PeerFileRevisions peerFile = new PeerFileRevisions(versions.getJSONObject(i));
						peerFile.setmCanWrite(mCanWrite);
						peerFile.id = startID;
						startID--;
						if(peerFile.id == totalCount)
							peerFile.actual = true;
						VersionList.add(peerFile); 
					}
				}
			}
			catch(JSONException e)
			{
				// A malformed entry stops the loop; revisions parsed before it stay in
				// VersionList.
				Log.e("GladProvider", "VersionResult, VersionList: " + e.getMessage());
			}
		}
	}

	public boolean ismCanWrite() {
		return mCanWrite;
	}

	public void setmCanWrite(boolean mCanWrite) {
		this.mCanWrite = mCanWrite;
	}
	ArrayList<PeerFileRevisions> getVersionList(){
		return VersionList;
	}
}
