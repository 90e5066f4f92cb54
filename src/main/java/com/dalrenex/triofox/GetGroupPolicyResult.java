/*
 * Reads the disable-attach policy flag from a server reply. The value from the first MetaList
 * entry with a non-empty DisableAttach is used, and "False" is kept when there is none, the list
 * is missing or null, or parsing fails. The flag stays a string rather than a boolean.
 */
package com.dalrenex.triofox;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupPolicyResult extends Result {

    private String disableattach;

    public GetGroupPolicyResult(){
        disableattach = "False";
    }

    public GetGroupPolicyResult(JSONObject jsonObject){
        super(jsonObject);
        disableattach = "False";

        // & evaluates both sides, but isNull is also true for a missing key, so the test still
        // passes only for a present, non-null MetaList.
        if (jsonObject.has("MetaList")& !jsonObject.isNull("MetaList")){
            try {
                JSONArray metaList = jsonObject.getJSONArray("MetaList");
                if (metaList!=null){
                    for (int i = 0; i < metaList.length(); i++){
                        PeerTenantPolicies peerTenantPolicies = new PeerTenantPolicies(metaList.getJSONObject(i));
                        if (!TextUtils.isEmpty(peerTenantPolicies.getmPolicy_DisableAttach())){
                            disableattach = peerTenantPolicies.getmPolicy_DisableAttach();
                            // break keeps the first non-empty value, and later entries are not
                            // read.
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("GladProvider", "GetGroupPolicyResult, MetaList: " + e.getMessage());
            }
        }

    }

    public String getDisableattach() {
        return disableattach;
    }
}
