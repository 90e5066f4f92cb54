/*
 * Builds one device record from a JSON object, after the Result base class has read its own part
 * of the same object. Each field is looked up under its JSON key and copied only when the key
 * exists. Read errors are logged and leave that field null, and the remaining keys are still read.
 * Values are then exposed through getters.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.triofox.deviceInfo.SyncStatus;

import org.json.JSONObject;

public class UserDevice extends Result {
    private String domainId;
    private String userId;
    private String userEmail;
    private String deviceType;
    private String hostName;
    private String osVersion;
    private String clientVersion;
    private String instanceId;
    private String status;
    private String lastLogin;
    private String lastReport;
    /**
     * Decoded from the integer under "SyncStatus" by SyncStatus.getSyncStatus. It stays null when
     * the key is absent or its value cannot be read as an int.
     */
    private SyncStatus syncStatus;

    /**
     * Each key has its own try block, so one bad value, such as a non-string where getString is
     * called, loses only that field and does not abort the whole record.
     */
    public UserDevice(JSONObject jsonObj) {
        super(jsonObj);
        // The has check leaves a missing key null without raising or logging an exception. The
        // catch covers a key that is present but unreadable.
        if (jsonObj.has("DomainId")) {
            try {
                this.domainId = jsonObj.getString("DomainId");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceDomainId: " + e.getMessage());
            }
        }

        if (jsonObj.has("UserId")) {
            try {
                this.userId = jsonObj.getString("UserId");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceUserId: " + e.getMessage());
            }
        }

        if (jsonObj.has("UserEmail")) {
            try {
                this.userEmail = jsonObj.getString("UserEmail");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceUserEmail: " + e.getMessage());
            }
        }

        if (jsonObj.has("HostName")) {
            try {
                this.hostName = jsonObj.getString("HostName");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceHostName: " + e.getMessage());
            }
        }

        if (jsonObj.has("DeviceType")) {
            try {
                this.deviceType = jsonObj.getString("DeviceType");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceDeviceType: " + e.getMessage());
            }
        }

        // The JSON keys do not always match the field names: "OsVer" fills osVersion and
        // "ClientVer" fills clientVersion.
        if (jsonObj.has("OsVer")) {
            try {
                this.osVersion = jsonObj.getString("OsVer");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceOsVer: " + e.getMessage());
            }
        }

        if (jsonObj.has("ClientVer")) {
            try {
                this.clientVersion = jsonObj.getString("ClientVer");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceClientVer: " + e.getMessage());
            }
        }

        if (jsonObj.has("InstanceId")) {
            try {
                this.instanceId = jsonObj.getString("InstanceId");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceInstanceId: " + e.getMessage());
            }
        }

        if (jsonObj.has("Status")) {
            try {
                this.status = jsonObj.getString("Status");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceStatus: " + e.getMessage());
            }
        }

        if (jsonObj.has("LastLogin")) {
            try {
                this.lastLogin = jsonObj.getString("LastLogin");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceLastLogin: " + e.getMessage());
            }
        }

        if (jsonObj.has("LastReport")) {
            try {
                this.lastReport = jsonObj.getString("LastReport");
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceLastReport: " + e.getMessage());
            }
        }

        // Read with getInt, so a value that cannot be read as an int is logged and leaves
        // syncStatus null.
        if (jsonObj.has("SyncStatus")) {
            try {
                this.syncStatus = SyncStatus.getSyncStatus(jsonObj.getInt("SyncStatus"));
            } catch (Exception e) {
                Log.e(TAG, "UserDeviceSyncStatus: " + e.getMessage());
            }
        }
    }

    /**
     * Each getter returns null when its key was missing or failed to parse.
     */
    public String getDomainId() {
        return domainId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getHostName() {
        return hostName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getStatus() {
        return status;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public String getLastReport() {
        return lastReport;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    /**
     * Lists every field, and null fields print as the text null. The Result base fields are not
     * included.
     */
    @Override
    public String toString() {
        return "UserDevice{" +
                "domainId='" + domainId + '\'' +
                ", userId='" + userId + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", hostName='" + hostName + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", clientVersion='" + clientVersion + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", status='" + status + '\'' +
                ", lastLogin='" + lastLogin + '\'' +
                ", lastReport='" + lastReport + '\'' +
                ", syncStatus=" + syncStatus +
                '}';
    }
}
