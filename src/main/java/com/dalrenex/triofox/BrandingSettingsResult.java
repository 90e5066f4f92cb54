package com.dalrenex.triofox;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingSettingsResult extends  Result{
	/**
	 * Null when built with the no-argument constructor; the JSON constructor always starts it as
	 * an empty list.
	 */
	ArrayList<PeerBrandingSettings> MetaList = null;
	private String brandName;
    private String theme;
    private String ssoLink;
    private String ssoName;
    private String copyRight;

    public BrandingSettingsResult(){

    }

	public BrandingSettingsResult(JSONObject obj) {
		super(obj);
		MetaList = new ArrayList<PeerBrandingSettings>();
		if (obj.has("MetaList") & !obj.isNull("MetaList")) {
			try {
				JSONArray array = obj.getJSONArray("MetaList");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject info = array.getJSONObject(i);
						PeerBrandingSettings item = new PeerBrandingSettings(info);						
						MetaList.add(item);
						// Later items override earlier ones, but only with non-empty values: names
						// "A", "", "B" leave brandName as "B".
						if(!TextUtils.isEmpty(item.mBrand_ProductName)){
							brandName = item.mBrand_ProductName;
						}
						if(!TextUtils.isEmpty(item.mBrand_WebUITheme)){
							theme = item.mBrand_WebUITheme;
						}
						
						if(!TextUtils.isEmpty(item.mBrand_SSOLink)){
							ssoLink = item.mBrand_SSOLink;
						}
						if(!TextUtils.isEmpty(item.mBrand_SSOName)){
							ssoName = item.mBrand_SSOName;
						}
						if(!TextUtils.isEmpty(item.mBrand_CopyRight)){
							copyRight = item.mBrand_CopyRight;
						}
						
					}
				}	
				// Reached only when MetaList was present and parsed without a JSONException; a
				// missing key or a parse error skips this cleanup.
				GladSettings st=new GladSettings();
				if(TextUtils.isEmpty(brandName)){
					st.DelSettings("ProductName");
					//if no productName use default triofox
					MainActivity.productName = MainActivity.mThisActivity.getString(R.string.productname);				
				}
				if(TextUtils.isEmpty(copyRight)){
					st.DelSettings("CopyRight");
				}
				st.Close();
			} catch (JSONException e) {
				Log.e("GladProvider","BrandingSettingsResult: "+ e.getMessage());
			}
		}
	}
	
	public ArrayList<PeerBrandingSettings> getMetaList() {
		return MetaList;
	}

    public String getBrandName() {
        return brandName;
    }

    public String getSsoLink() {
        return ssoLink;
    }

    public String getSsoName() {
        return ssoName;
    }


    public String getTheme() {
        return theme;
    }

	/**
	 * Replaces only the list; the brand, theme and SSO fields keep the values they got during
	 * parsing.
	 */
	public void setMetaList(ArrayList<PeerBrandingSettings> metaList) {
		MetaList = metaList;
	}


}
