package com.dalrenex.triofox;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerBrandingSettings
{
	String mBrand_WebUITheme = "";
	String mBrand_SSOName 	= "";
	String mBrand_SSOLink 	= "";
	String mBrand_ProductName = "";
	String mBrand_CopyRight = "";

	public PeerBrandingSettings()
	{ }

	public PeerBrandingSettings(JSONObject jObj)
	{
		if (jObj.has("Name"))
		{
			try
			{
				// Opened for every pair that has a Name, and closed after the branches below.
				GladSettings cfg = new GladSettings();
				String name = jObj.getString("Name");
				
				if (jObj.has("Value"))
					//do the configuration here
				{
					if (name.equals("Brand_WebUITheme"))
						mBrand_WebUITheme = MainActivity.webuitheme = jObj.getString("Value");
					else if (name.equals("Brand_SSOName"))
						mBrand_SSOName = MainActivity.ssoname = jObj.getString("Value");

					else if (name.equals("Brand_SSOLink"))
					{
						mBrand_SSOLink = jObj.getString("Value");
						// Makes a new random id each time this pair is parsed and appends it as
						// lsid to both the stored link and MainActivity.ssolink, so the two carry
						// the same id.
						MainActivity.ssoguid = UUID.randomUUID().toString();
						MainActivity.ssolink = mBrand_SSOLink + "&lsid=" + MainActivity.ssoguid;
						mBrand_SSOLink = mBrand_SSOLink + "&lsid=" + MainActivity.ssoguid;
					}

					else if (name.equals("Brand_ProductName"))
					{
						mBrand_ProductName = jObj.getString("Value");
						// Saved under the key ProductName, alongside the MainActivity static.
						cfg.SetSettings("ProductName", mBrand_ProductName);
						MainActivity.productName = mBrand_ProductName;
						Log.d("PeerBrandingSettings", "ProductName " + mBrand_ProductName);
					}

					else if (name.equals("Brand_CopyRight"))
					{
						mBrand_CopyRight = jObj.getString("Value");
						cfg.SetSettings("CopyRight", mBrand_CopyRight);
						Log.d("PeerBrandingSettings", "CopyRight " + mBrand_CopyRight);
					}
				}
				cfg.Close();
			}
			catch (JSONException e)
			{
                Log.e("GladProvider", "PeerBrandingSettings: " + e.getMessage());
			}
		}
	}
}
