/*
 * Builds a user account record from a JSON object and stores parts of it for the rest of the app.
 * Each known key is read only when present, and a JSONException for one key is logged while that
 * field keeps its default, so the other keys are still read. After parsing, the constructor writes
 * email, names, UserGuid, IsADUser and quota values to GladSettings, the email to the "dalrenex"
 * shared preferences, and the email and full name to MainApplication. It therefore needs
 * MainActivity.mThisActivity set before it runs.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleUser {
    /**
     * FirstName defaults to an empty string while LastName and Email default to null, which
     * matters when they are persisted and joined into the full name.
     */
    String FirstName = "";
    String LastName = null;
    String Email = null;
    /**
     * LastVisit and Created are not read from the JSON; only their setters assign them.
     */
    Date LastVisit;
    Date Created;
    String AssignedServer = null;
    UUID UserGuid;
    boolean IsAdmin;
    boolean IsActivated;
    boolean IsDeleted;
    UUID DomainId;
    boolean IsRootAdmin = false;

    /**
     * Quota values are kept as the text getString returns, with no numeric parsing.
     */
    String Quota;
    String QuotaUsed;

    /**
     * These defaults survive when the JSON lacks the key: ProductType "GCLOUD", and HasStorage,
     * SnapshotBackup and MountCloudStorage true.
     */
    String ProductType = "GCLOUD";
    boolean HasStorage = true;
    boolean SnapshotBackup = true;
    boolean MountCloudStorage = true;
    String ReadRight = "";
    String WriteRight = "";
    boolean IsADUser = false;

    public SingleUser(JSONObject jsonObj)
    {

        // A null object leaves every default in place and returns before anything is persisted.
        if (jsonObj == null) { return;}
        // Each block follows one pattern: has() skips absent keys, and a value that cannot be read
        // as the requested type throws JSONException, which is logged without stopping the
        // constructor.
        if (jsonObj.has("FirstName")) {
            try {
                FirstName = jsonObj.getString("FirstName");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, FirstName: " + ex.getMessage());
            }
        }
        if (jsonObj.has("LastName")) {
            try {
                LastName = jsonObj.getString("LastName");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, LastName: " + ex.getMessage());
            }
        }
        if (jsonObj.has("Email")) {
            try {
                Email = jsonObj.getString("Email");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, Email: " + ex.getMessage());
            }
        }
        // AssignedServer stays null when the key is absent.
        if (jsonObj.has("AssignedServer")) {
            try {
                AssignedServer = jsonObj.getString("AssignedServer");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, AssignedServer: " + ex.getMessage());
            }
        }
        if (jsonObj.has("UserGuid")) {
            try {
                String userguid = jsonObj.getString("UserGuid");
                // The JSON holds the GUID as text, which UUID.fromString turns into a UUID.
                UserGuid = UUID.fromString(userguid);
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, UserGuid: " + ex.getMessage());
            }
        }
        // Boolean flags without a default in their declaration start false, so a missing IsAdmin,
        // IsActivated or IsDeleted key reads as false.
        if (jsonObj.has("IsAdmin")) {
            try {
                IsAdmin = jsonObj.getBoolean("IsAdmin");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, IsAdmin: " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        if (jsonObj.has("IsActivated")) {
            try {
                IsActivated = jsonObj.getBoolean("IsActivated");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, IsActivated: " + ex.getMessage());
            }
        }
        if (jsonObj.has("IsDeleted")) {
            try {
                IsDeleted = jsonObj.getBoolean("IsDeleted");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, IsDeleted: " + ex.getMessage());
            }
        }
        if (jsonObj.has("DomainId")) {
            try {
                String domainGuid = jsonObj.getString("DomainId");
                // DomainId arrives as text as well and is parsed the same way as UserGuid.
                DomainId = UUID.fromString(domainGuid);
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, DomainId: " + ex.getMessage());
            }
        }

        // IsRootAdmin defaults to false explicitly, so a missing key also reads as false.
        if (jsonObj.has("IsRootAdmin")) {
            try {
                IsRootAdmin = jsonObj.getBoolean("IsRootAdmin");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, IsRootAdmin: " + ex.getMessage());
            }
        }
        if (jsonObj.has("Quota")) {
            try {
                Quota = jsonObj.getString("Quota");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, Quota: " + ex.getMessage());
            }
        }
        if (jsonObj.has("QuotaUsed")) {
            try {
                QuotaUsed = jsonObj.getString("QuotaUsed");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, QuotaUsed: " + ex.getMessage());
            }
        }
        if (jsonObj.has("ProductType")) {
            try {
                ProductType = jsonObj.getString("ProductType");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, ProductType: " + ex.getMessage());
            }
        }
        if (jsonObj.has("HasStorage")) {
            try {
                HasStorage = jsonObj.getBoolean("HasStorage");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, HasStorage: " + ex.getMessage());
            }
        }
        if (jsonObj.has("SnapshotBackup")) {
            try {
                SnapshotBackup = jsonObj.getBoolean("SnapshotBackup");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, SnapshotBackup: " + ex.getMessage());
            }
        }
        if (jsonObj.has("MountCloudStorage")) {
            try {
                MountCloudStorage = jsonObj.getBoolean("MountCloudStorage");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, MountCloudStorage: " + ex.getMessage());
            }
        }

        // ReadRight and WriteRight default to empty strings rather than null when absent.
        if (jsonObj.has("ReadRight")) {
            try {
                ReadRight = jsonObj.getString("ReadRight");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, ReadRight: " + ex.getMessage());
            }
        }
        if (jsonObj.has("WriteRight")) {
            try {
                WriteRight = jsonObj.getString("WriteRight");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, WriteRight: " + ex.getMessage());
            }
        }
        // Read last, so its value is final when the settings below store it.
        if (jsonObj.has("IsADUser")) {
            try {
                IsADUser = jsonObj.getBoolean("IsADUser");
            } catch (JSONException ex) {
                Log.e("GladProvider", "SingleUser, IsADUser: " + ex.getMessage());
            }
        }
        // All values are written before Close is called on the same GladSettings instance.
        GladSettings settings = new GladSettings();
        // UserName in the settings receives the email, not a separate user name field.
        settings.SetSettings("UserName", Email);
        settings.SetSettings("FirstName", FirstName);
        settings.SetSettings("LastName", LastName);
        // When the JSON had no UserGuid, UserGuid is still null here and null is stored.
        settings.SetSettings("UserGuid", UserGuid != null ? UserGuid.toString() : null);
        // The flag is stored as the text "true" or "false".
        settings.SetSettings("IsADUser", IsADUser ? "true" : "false");
        settings.SetSettings("Quota", Quota);
        settings.SetSettings("QuotaUsed", QuotaUsed);
        settings.Close();

        // MODE_PRIVATE keeps the preferences file to this app; commit writes synchronously and its
        // boolean result is ignored.
        SharedPreferences prefs = MainActivity.mThisActivity.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Email may be null here when the JSON had no Email key, and null is then stored.
            editor.putString("username", Email);
            editor.commit();
        }

        // The application context is cast to MainApplication; the full name joins FirstName, a
        // space and LastName, so with no LastName key a user named Ann gets "Ann null".
        if (MainActivity.mThisActivity.getApplicationContext() != null) {
            ((MainApplication) MainActivity.mThisActivity.getApplicationContext()).setUsername(Email);
            ((MainApplication) MainActivity.mThisActivity.getApplicationContext()).setFullName(FirstName + " " + LastName);
        }
    }

    /**
     * Setters change only this object; settings and preferences written by the constructor are not
     * updated.
     */
    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String value) {
        this.FirstName = value;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String value) {
        this.LastName = value;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String value) {
        this.Email = value;
    }

    public Date getLastVisit() {
        return LastVisit;
    }

    public void setLastVisit(Date value) {
        this.LastVisit = value;
    }

    public Date getCreated() {
        return Created;
    }

    public void setCreated(Date value) {
        this.Created = value;
    }

    public String getAssignedServer() {
        return AssignedServer;
    }

    public void setAssignedServer(String value) {
        this.AssignedServer = value;
    }

    public UUID getUserGuid() {
        return UserGuid;
    }

    public void setUserGuid(UUID value) {
        this.UserGuid = value;
    }

    public boolean isIsAdmin() {
        return IsAdmin;
    }

    public void setIsAdmin(boolean value) {
        this.IsAdmin = value;
    }

    public boolean isIsActivated() {
        return IsActivated;
    }

    public void setIsActivated(boolean value) {
        this.IsActivated = value;
    }

    public boolean isIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean value) {
        this.IsDeleted = value;
    }

    public UUID getDomainId() {
        return DomainId;
    }

    public void setDomainId(UUID value) {
        this.DomainId = value;
    }

    public boolean isIsRootAdmin() {
        return IsRootAdmin;
    }

    public void setIsRootAdmin(boolean value) {
        this.IsRootAdmin = value;
    }
    public String getQuota() {
        return Quota;
    }

    public void setQuota(String value) {
        this.Quota = value;
    }
    public String getQuotaUsed() {
        return QuotaUsed;
    }

    public void setQuotaUsed(String value) {
        this.QuotaUsed = value;
    }

    /**
     * Returns "GCLOUD" unless the JSON or setProductType supplied another value.
     */
    public String getProductType() {
        return ProductType;
    }

    public void setProductType(String value) {
        this.ProductType = value;
    }
    public boolean isHasStorage() {
        return HasStorage;
    }

    public void setHasStorage(boolean value) {
        this.HasStorage = value;
    }

    public boolean isSnapshotBackup() {
        return SnapshotBackup;
    }

    public void setSnapshotBackup(boolean value) {
        this.SnapshotBackup = value;
    }

    public boolean isMountCloudStorage() {
        return MountCloudStorage;
    }

    public void setMountCloudStorage(boolean value) {
        this.MountCloudStorage = value;
    }

    public String getReadRight() {
        return ReadRight;
    }

    public void setReadRight(String value) {
        this.ReadRight = value;
    }

    public String getWriteRight() {
        return WriteRight;
    }

    public void setWriteRight(String value) {
        this.WriteRight = value;
    }

    /**
     * Returns false unless the JSON or setADUser set it true; the constructor stores this value as
     * text.
     */
    public boolean isADUser() {
        return IsADUser;
    }

    public void setADUser(boolean value) {
        this.IsADUser = value;
    }
}
