/*
 * Parses a list of devices from a JSON response. Each element of the "DeviceList" array becomes a
 * UserDevice, on top of what the Result base class reads.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model of user devices list result
 */
public class UserDevicesResult extends Result {
    /**
     * Null unless the response had "DeviceList" or setUserDevices was called.
     */
    private List<UserDevice> userDevices;

    public UserDevicesResult() {
    }

    public UserDevicesResult(JSONObject jsonObject) {
        super(jsonObject);

        // Without a "DeviceList" key the list stays null rather than empty.
        if (jsonObject.has("DeviceList")) {
            try {
                JSONArray deviceList = jsonObject.getJSONArray("DeviceList");
                userDevices = new ArrayList<>();
                // If an element cannot be read as an object, the catch ends the loop and keeps
                // only the devices added before it.
                for (int j = 0; j < deviceList.length(); j++) {
                    userDevices.add(new UserDevice(deviceList.getJSONObject(j)));
                }
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceDeviceList: " + e.getMessage());
            }
        }
    }

    public List<UserDevice> getUserDevices() {
        return userDevices;
    }

    public void setUserDevices(List<UserDevice> userDevices) {
        this.userDevices = userDevices;
    }
}
