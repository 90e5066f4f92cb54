/*
 * Client for the server's namespace web service. A typical public method builds a request (a small
 * XML body under a fixed namespace, a JSON object, or only header fields), sends it to
 * UserEndPoint plus an operation name, and wraps the JSON reply in a result object whose success
 * flag and reason report the outcome instead of throwing. The methods share the endpoint, the
 * token and per-call fields such as x_glad_altpath, all taken from the base class; the login
 * methods set the endpoint and token and cache them in GladSettings under lendpoint and ltoken. A
 * login or GetBrandingSettings has to run first for the calls that check for a token, and several
 * methods also read or write static state on MainActivity.
 */
package com.dalrenex.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.dalrenex.triofox.BasicFileInfo;
import com.dalrenex.triofox.BiometricUtils;
import com.dalrenex.triofox.BrandingSettingsResult;
import com.dalrenex.triofox.DirResult;
import com.dalrenex.triofox.DownloadResult;
import com.dalrenex.triofox.FileNode;
import com.dalrenex.triofox.FolderChangeResult;
import com.dalrenex.triofox.GetFileMoreInfoResult;
import com.dalrenex.triofox.GetGroupPolicyResult;
import com.dalrenex.triofox.GladSettings;
import com.dalrenex.triofox.GuidResult;
import com.dalrenex.triofox.JsonGetFileChangesResult;
import com.dalrenex.triofox.LoginResult;
import com.dalrenex.triofox.MainActivity;
import com.dalrenex.triofox.MainApplication;
import com.dalrenex.triofox.NodeRequestResult;
import com.dalrenex.triofox.PeerACLResult;
import com.dalrenex.triofox.R;
import com.dalrenex.triofox.Result;
import com.dalrenex.triofox.SingleUser;
import com.dalrenex.triofox.SysStatusResult;
import com.dalrenex.triofox.TagResult;
import com.dalrenex.triofox.UserDevicesResult;
import com.dalrenex.triofox.VersionResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlSerializer;

/**
 * Extends OfflineManager. From it this class takes UserEndPoint, the x_glad_* fields and the HTTP
 * helpers JsonHttpPost, JSONGet, JSONDelete, JSONPatch, getHttpConnection, AddHeaders and
 * readFromInputStream, which the requests here go through. Because the per-call fields live on the
 * instance, calls made one after another see each other's leftovers unless a method resets them.
 */
public class WcfClientLibStorage extends OfflineManager
{
    /**
     * Sets only the default endpoint. No token or store config is set here, so the token-guarded
     * methods return TOKEN_NULL until a login, JsonPollSysStatus or the other constructor supplies
     * one.
     */
    public WcfClientLibStorage(Context context)
    {
        baseInit(context);
    }

    /**
     * For callers that already hold a token and a store config, so requests can run without
     * logging in again. Either value may be null: the guards in JsonMkDir, JsonDir and similar
     * methods let a call through when either one is non-empty.
     */
    public WcfClientLibStorage(Context context, String token, String storeconfig)
    {
        baseInit(context);
        this.x_glad_token = token;
        this.x_glad_storeconfig = storeconfig;
    }

    void baseInit(Context ctx)
    {
        UserEndPoint = MainActivity.accesspoint + "/namespace/n.svc/";
    }

    /**
     * Returns the host id for this install. The first call draws a random UUID and stores it under
     * LocalHostId, so later calls, the lock methods and getAgentString all see the same value.
     */
    String GetLocalHostId()
    {
    	GladSettings ldb = new GladSettings();
    	String str = ldb.GetSetting("LocalHostId");
    	if(str == null)
    	{
    		// A new id is made only when the setting is missing (null). An empty stored string is
    		// returned as it is.
    		UUID uid = UUID.randomUUID();
    		str = uid.toString();
    		
    		ldb.SetSettings("LocalHostId", str);
    	}
		// The settings handle is closed on both paths, before the id is returned.
		ldb.Close();
		
		return str;
    }    
    
    /**
     * Builds the agent string from five fields joined by semicolons: the literal android, a device
     * description, an OS version, the app version and a host id. For example, PRODUCT p, MODEL m,
     * BRAND b, CODENAME REL and RELEASE 14 give android;p - m - b;REL (14);<app version>;<host
     * id>.
     */
    String getAgentString()
    {
    	String bst = "unknown";
    	if (Build.PRODUCT != null && Build.MODEL != null)
    	{
    		bst = Build.PRODUCT + " - " + Build.MODEL;
    	}
    	else if (Build.PRODUCT != null)
    	{
    		bst = Build.PRODUCT;
    	}
    	else if (Build.MODEL != null)
    	{
    		bst = Build.MODEL;
    	}
    	// The brand is added to whatever device text came before, including the unknown fallback,
    	// so a device with only a brand gives unknown - b.
    	if (Build.BRAND != null)
    		bst += " - " + Build.BRAND;
    	
    	// The version part follows the same fallback order as the device part: codename with the
    	// release in parentheses, then either one alone, then unknown.
    	String bsv = "unknown";
    	if (Build.VERSION.CODENAME != null && Build.VERSION.RELEASE != null )
    	{
    		bsv = Build.VERSION.CODENAME + " (" + Build.VERSION.RELEASE + ")";
    	}
    	else if (Build.VERSION.CODENAME != null)
    	{
    		bsv = Build.VERSION.CODENAME;
    	}
    	else if (Build.VERSION.RELEASE != null)
    	{
    		bsv = Build.VERSION.RELEASE;
    	}

    	// host id falls back to the MAC address
    	GladSettings ldb = new GladSettings();
    	// Unlike GetLocalHostId, this only reads the setting and never creates one. Until
    	// GetLocalHostId has stored an id, the MAC address from MainActivity stands in for it.
    	String host_id = ldb.GetSetting("LocalHostId");
		if (host_id == null) host_id = MainActivity.macAddress;
		// A missing MAC address and an empty one both end in unknown, so the last field of the
		// agent string is not empty.
		if (host_id == null || host_id.length()==0) host_id = "unknown";
		ldb.Close();
    	
    	return "android" + ";" + bst + ";" + bsv + ";" + MainActivity.versionString + ";" + host_id;
    }
    
    /**
     * Turns an address typed by the user into a full endpoint. Null or empty input returns early
     * and leaves the current endpoint unchanged.
     */
    public void updateUserEndPoint(String endPoint)
    {
    	if (endPoint == null || endPoint.length() == 0) return;

    	if (!endPoint.startsWith("http://") && !endPoint.startsWith("https://"))
    		endPoint = "https://" + endPoint;
    	
    	if (endPoint.endsWith("/namespace/n.svc/") == false)
    		endPoint = endPoint + "/namespace/n.svc/";
    	
    	UserEndPoint = endPoint;
    }
    
    /**
     * Ends the current session. When there is no token or no endpoint, nothing is sent and success
     * is returned, so callers can log out without checking the state first.
     */
    public Result JsonLogout()
    {
        Result produceResult = new Result();

        if (x_glad_token != null && x_glad_token.length() != 0)
        {
            if (UserEndPoint != null && UserEndPoint.length() != 0)
            {
                String url = UserEndPoint + "jsonlogout";

                try
                {
                    // The body is empty; nothing in this call names the session beyond what the
                    // request helper sends from the instance.
                    JSONObject jsonResult = JsonHttpPost(url, "");
                    if (jsonResult != null)
                    {
                        // The whole reply becomes the result, not a nested *Result member as in
                        // several other calls.
                        produceResult = new Result(jsonResult);
                    }
                    else
                    {
                        produceResult.setSuccess(false);
                        produceResult.setReason("Json NULL");
                    }
                }
                catch (Exception e)
                {
                    // Network and parse errors are logged and reported with the exception message,
                    // so a failed logout still returns an object.
                    Log.e("GladProvider", "WcFClientLibStorage, JsonLogout: " + e.getMessage());
                    produceResult.setSuccess(false);
                    produceResult.setReason(e.getMessage());
                }
            }
            else
            {
                produceResult.setSuccess(true);
            }
        }
        else
        {
            produceResult.setSuccess(true);
        }

        return produceResult;
    }


    /**
     * Returns the current time in UTC as text in the form year-month-day hour:minute:second
     * followed by a literal Z. A new formatter is made on each call because SimpleDateFormat keeps
     * mutable state.
     */
    private String getDateStr()
    {
        Date now = new Date();
        // The Z is a quoted literal, not a zone pattern. It matches the value only because the
        // formatter's zone is set to UTC on the next lines.
        SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
        TimeZone tzInAmerica = TimeZone.getTimeZone("UTC");
        sdfAmerica.setTimeZone(tzInAmerica);
        String sDateInAmerica = sdfAmerica.format(now);
        return sDateInAmerica;
    }

    /**
     * Returns the Base64 MD5 digest of the portal URL, token, group name and secret. It returns
     * null if any of the four is null or empty, or if the digest cannot be computed.
     */
    private String getBrandingStr(String portalUrl,String token,String groupName,String secret)
    {
        if (portalUrl == null || portalUrl.length() == 0) return null;
        if (token == null || token.length() == 0) return null;
        if (groupName == null || groupName.length() == 0) return null;
        if (secret == null || secret.length() == 0) return null;

        // The newlines keep the field boundaries in the digest input, so the pairs a,bc and ab,c
        // hash differently.
        String rawStr = portalUrl + "\n" + token + "\n" + groupName + "\n" + secret;
        try
        {
            byte[] bytes = rawStr.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);

            byte[] md5Byte = digest.digest();
            // An MD5 digest has 16 bytes, which always encode to 24 Base64 characters ending in
            // two padding signs. NO_WRAP keeps them on one line with no trailing newline.
            return Base64.encodeToString(md5Byte,Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, getBrandingStr: " + e.getMessage());

            return null;
        }
    }

    /**
     * Logs in with a user name and password by posting XML to jsonlogin. If the call succeeds, the
     * namespace endpoint and cookie from the reply replace UserEndPoint and x_glad_token and are
     * cached. On any failure that reaches the end, the cached pair is deleted so that an older
     * token is not reused offline.
     */
    public LoginResult JsonLogin(String UserId, String Password)
    {
        String url = UserEndPoint + "jsonlogin";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();
        JSONObject jsonResult;
        Object t;
        LoginResult produceResult = new LoginResult();
        String oldUserEndPoint = UserEndPoint;

        // The user id is stored before the request, so it stays on the instance even if the login
        // fails.
        this.UserId = UserId;
        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonLogin");

            // A null user name or password leaves that element out of the body. The serializer
            // escapes characters such as < and & in the text it writes.
            if (UserId != null)
            {
                xmlSer.startTag(null, "username");
                xmlSer.text(UserId);
                xmlSer.endTag(null, "username");
            }
            if (Password != null)
            {
                xmlSer.startTag(null, "password");
                xmlSer.text(Password);
                xmlSer.endTag(null, "password");
            }

            xmlSer.endTag("http://tempuri.org/", "JsonLogin");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            // set glad client
            x_glad_client = "android," + Build.MODEL + " - " + Build.VERSION.RELEASE;
            // The client and agent strings are set before JsonHttpPost, so they are in place for
            // this request and for the requests that follow.
            x_glad_agent = getAgentString();

            jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                try
                {
                    // If the reply has no JsonLoginResult, get throws. The exception becomes null
                    // here, which sends control to the branch that reads a top-level Reason.
                    t = jsonResult.get("JsonLoginResult");
                }
                catch (Exception e)
                {
                    t = null;
                    Log.e("GladProvider", "WcFClientLibStorage, JsonLogin get result: " + e.getMessage());
                }

                if (t == null)
                {
                    produceResult.setSuccess(false);
                    // If Reason is missing too, getString throws and the outer catch reports that
                    // exception message. This early return skips both the caching and the deletion
                    // at the end.
                    produceResult.setReason(jsonResult.getString("Reason"));
                    return produceResult;
                }
                else
                {
                    // Two kinds of reply are kept as a full LoginResult: Success true, and Success
                    // false with the context AUTH_CODE_NEEDED, which marks a pending second step.
                    if (jsonResult.getJSONObject("JsonLoginResult").getBoolean("Success") == true)
                    {
                        produceResult = new LoginResult(jsonResult.getJSONObject("JsonLoginResult"));
                    }
                    else
                    {
                        if (jsonResult.getJSONObject("JsonLoginResult").getString("Context").equals("AUTH_CODE_NEEDED"))
                        {
                            // The second-step reply keeps its context in the result. Whether the
                            // cache is cleared at the end depends only on what isSuccess reports
                            // for this object.
                            produceResult = new LoginResult(jsonResult.getJSONObject("JsonLoginResult"));
                        }
                        else
                        {
                           // Any other failure keeps only the server's Reason, taken from inside
                           // JsonLoginResult.
                           produceResult.setSuccess(false);
                           produceResult.setReason(jsonResult.getJSONObject("JsonLoginResult").getString("Reason"));
                        }
                    }
                }
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonLogin: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        // Runs after every path that did not return early, including the catch, so failures caused
        // by exceptions also delete the cached token.
        if (produceResult.isSuccess())
        {
            // The endpoint from the reply replaces the one used to log in, so later calls can go
            // to a different server path than the access point given at start.
            UserEndPoint = produceResult.getNSEndPoint();
            x_glad_token = produceResult.getCookie();
            // cache token && namespace endpoint
            try
            {
                GladSettings ldb = new GladSettings();
                ldb.SetSettings("lendpoint", UserEndPoint);
                ldb.SetSettings("ltoken", x_glad_token);
                ldb.Close();
            }
            catch (Exception e)
            {
                Log.e("GladProvider", "WcFClientLibStorage, JsonLogin token 2: " + e.getMessage());
            }
        }
        else
        {
            // remove offline token
            try
            {
                GladSettings ldb = new GladSettings();
                ldb.DelSettings("lendpoint");
                ldb.DelSettings("ltoken");
                ldb.Close();
            }
            catch (Exception e)
            {
                Log.e("GladProvider", "WcFClientLibStorage, JsonLogin token 3: " + e.getMessage());
            }
        }
        return produceResult;
    }


    /**
     * Completes a two-step login by posting the context and auth code to jsonsecondstepauth. It
     * first looks for a cached endpoint and token under user-specific keys; if both exist, it
     * returns success without contacting the server. Otherwise the reply is handled and cached as
     * in JsonLogin.
     */
    public LoginResult JsonSecondLogin(String UserId, String AuthCode, String Context,String mfaType)
    {
        String url = UserEndPoint + "jsonsecondstepauth";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();
        JSONObject jsonResult;
        Object t;
        LoginResult produceResult = new LoginResult();
        String oldUserEndPoint = UserEndPoint;

        this.UserId = UserId;
        // try cache first
        try
        {
            GladSettings ldb = new GladSettings();
            UserEndPoint = ldb.GetSetting(UserId + "lendpoint" + oldUserEndPoint);
            x_glad_token = ldb.GetSetting(UserId + "ltoken" + oldUserEndPoint);
            ldb.Close();

            // Both values must be present. If only the token is found, the endpoint is restored,
            // but x_glad_token keeps the cached value until a successful reply replaces it.
            if (UserEndPoint != null && x_glad_token != null)
            {
                // The early success carries no endpoint or cookie of its own; the instance fields
                // already hold the cached pair.
                produceResult.setSuccess(true);
                return produceResult;
            }
            else
            {
                // Restoring the endpoint matters because GetSetting returned null here, and the
                // request URL was built from the old value before the lookup.
                UserEndPoint = oldUserEndPoint;
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonSecondLogin token: " + e.getMessage());
        }


        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "SecondStepAuth");

            if (UserId != null)
            {
                xmlSer.startTag(null, "Context");
                xmlSer.text(Context);
                xmlSer.endTag(null, "Context");
            }
            if (AuthCode != null)
            {
                xmlSer.startTag(null, "AuthCode");
                xmlSer.text(AuthCode);
                xmlSer.endTag(null, "AuthCode");
            }


            xmlSer.endTag("http://tempuri.org/", "SecondStepAuth");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            // set glad client
            x_glad_client = "android," + Build.MODEL + " - " + Build.VERSION.RELEASE;
            x_glad_agent = getAgentString();

            jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                try
                {
                    t = jsonResult.get("SecondStepAuthResult");
                }
                catch (Exception e)
                {
                    t = null;
                    Log.e("GladProvider", "WcFClientLibStorage, JsonSecondLogin second step auth: " + e.getMessage());
                }

                if (t == null)
                {
                    produceResult.setSuccess(false);
                    produceResult.setReason(jsonResult.getString("Reason"));
                    return produceResult;
                }
                else
                {
                    // Unlike JsonLogin, any SecondStepAuthResult is taken whole, so success or
                    // failure comes only from what the LoginResult built from it reports.
                    produceResult = new LoginResult(jsonResult.getJSONObject("SecondStepAuthResult"));

                }
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonSecondLogin: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        // Caching and clearing use the plain lendpoint and ltoken keys, the same ones as
        // JsonLogin, not the user-specific keys read at the start.
        if (produceResult.isSuccess())
        {
            UserEndPoint = produceResult.getNSEndPoint();
            x_glad_token = produceResult.getCookie();
            // cache token && namespace endpoint
            try
            {
                GladSettings ldb = new GladSettings();
                ldb.SetSettings("lendpoint", UserEndPoint);
                ldb.SetSettings("ltoken", x_glad_token);
                ldb.Close();
            }
            catch (Exception e)
            {
                Log.e("GladProvider", "WcFClientLibStorage, JsonSecondLogin token 2: " + e.getMessage());
            }
        }
        else
        {
            // remove offline token
            try
            {
                GladSettings ldb = new GladSettings();
                ldb.DelSettings("lendpoint");
                ldb.DelSettings("ltoken");
                ldb.Close();
            }
            catch (Exception e)
            {
                Log.e("GladProvider", "WcFClientLibStorage, JsonSecondLogin token 3: " + e.getMessage());
            }
        }
        return produceResult;
    }



    /**
     * Asks the server to email a second-factor code for the given token. JSONObject.get throws
     * when a member is missing, so a reply without Send2FCodeToEmailResult goes to the catch; the
     * else branch runs only for a null reply.
     */
    public Result Send2FCodeToEmail(String SecondAuthToken)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonsendcodetoemail";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "Send2FCodeToEmail");
            xmlSer.startTag(null, "SecondAuthToken");
            xmlSer.text(SecondAuthToken);
            xmlSer.endTag(null, "SecondAuthToken");
            xmlSer.endTag("http://tempuri.org/", "Send2FCodeToEmail");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("Send2FCodeToEmailResult") != null)
            {
                produceResult = new Result(jsonResult.getJSONObject("Send2FCodeToEmailResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, Send2FCodeToEmail: " + e.getMessage());
            produceResult.setSuccess(false);
            // Every failure here, including network errors, is reported as Json NULL, so the
            // exception text is only in the log.
            produceResult.setReason("Json NULL");
        }
        return produceResult;
    }




    /**
     * Creates a share for a path and returns a GuidResult built from JsonPeerAddShareResult.
     * Booleans are sent as the words true and false and numbers as decimal text; for example,
     * Minutes 1440 becomes <Minutes>1440</Minutes>.
     */
    public GuidResult PeerAddShare(String Name, String PathLocation, boolean IsDir, String Memo, String Password, boolean WillExpire, long Minutes, long FileSize)
    {
        GuidResult produceResult = new GuidResult();
        String url = UserEndPoint + "jsonpeeraddshare";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonPeerAddShare");
            xmlSer.startTag(null, "Name");
            xmlSer.text(Name);
            xmlSer.endTag(null, "Name");
            xmlSer.startTag(null, "PathLocation");
            xmlSer.text(PathLocation);
            xmlSer.endTag(null, "PathLocation");
            xmlSer.startTag(null, "IsDir");
            if (IsDir)
                xmlSer.text("true");
            else
                xmlSer.text("false");
            xmlSer.endTag(null, "IsDir");
            xmlSer.startTag(null, "Memo");
            xmlSer.text(Memo);
            xmlSer.endTag(null, "Memo");
            xmlSer.startTag(null, "Password");
            xmlSer.text(Password);
            xmlSer.endTag(null, "Password");
            xmlSer.startTag(null, "WillExpire");
            if (WillExpire)
                xmlSer.text("true");
            else
                xmlSer.text("false");
            xmlSer.endTag(null, "WillExpire");
            xmlSer.startTag(null, "Minutes");
            // Prefixing an empty string turns the long into text; a negative value is sent with
            // its minus sign.
            xmlSer.text("" + Minutes);
            xmlSer.endTag(null, "Minutes");
            xmlSer.startTag(null, "FileSize");
            xmlSer.text("" + FileSize);
            xmlSer.endTag(null, "FileSize");

            xmlSer.endTag("http://tempuri.org/", "JsonPeerAddShare");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            // Because get throws on a missing member, the != null test only guards against a null
            // reply. Replies without the member fall into the catch, which also reports Json NULL.
            if (jsonResult != null && jsonResult.get("JsonPeerAddShareResult") != null)
            {
                produceResult = new GuidResult(jsonResult.getJSONObject("JsonPeerAddShareResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, PeerAddShare: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }
        return produceResult;
    }

    /**
     * Grants a user access to a share with separate read, write and delete flags and an expiry in
     * minutes. The reply is unwrapped from JsonPeerAddShareACLResult.
     */
    public Result PeerAddShareAcl(String UserEmail, String ShareGuid, boolean CanRead, boolean CanWrite, boolean CanDelete, String ExpireAt, long ExpireMinutes)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonpeeraddshareacl";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonPeerAddShareACL");
            xmlSer.startTag(null, "UserEmail");
            xmlSer.text(UserEmail);
            xmlSer.endTag(null, "UserEmail");
            xmlSer.startTag(null, "ShareGuid");
            xmlSer.text(ShareGuid);
            xmlSer.endTag(null, "ShareGuid");
            xmlSer.startTag(null, "CanRead");
            if (CanRead)
                xmlSer.text("true");
            else
                xmlSer.text("false");
            xmlSer.endTag(null, "CanRead");
            xmlSer.startTag(null, "CanWrite");
            if (CanWrite)
                xmlSer.text("true");
            else
                xmlSer.text("false");
            xmlSer.endTag(null, "CanWrite");
            xmlSer.startTag(null, "CanDelete");
            if (CanDelete)
                xmlSer.text("true");
            else
                xmlSer.text("false");
            xmlSer.endTag(null, "CanDelete");
            xmlSer.startTag(null, "ExpireMinutes");
            // The expiry is sent as decimal text in minutes; 0 is sent as 0 with no special
            // handling on this side.
            xmlSer.text("" + ExpireMinutes);
            xmlSer.endTag(null, "ExpireMinutes");

            xmlSer.endTag("http://tempuri.org/", "JsonPeerAddShareACL");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("JsonPeerAddShareACLResult") != null)
            {
                produceResult = new Result(jsonResult.getJSONObject("JsonPeerAddShareACLResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, PeerAddShareAcl: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }
        return produceResult;
    }



    /**
     * Turns the public link of a file or folder on or off according to EnableDisable, and returns
     * the share's ACL state from PeerEnableDisablePublicLinkResult.
     */
    public PeerACLResult PeerEnableDisableSharePublicLink(String PathLocation, boolean IsFolder, boolean EnableDisable)
    {
        PeerACLResult produceResult = new PeerACLResult();
        String url = UserEndPoint + "peerenabledisablepubliclink";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "PeerEnableDisablePublicLink");
            xmlSer.startTag(null, "PathLocation");
            xmlSer.text(PathLocation);
            xmlSer.endTag(null, "PathLocation");
            xmlSer.startTag(null, "IsFolder");
            if (IsFolder)
                xmlSer.text("true");
            else
                xmlSer.text("false");
            xmlSer.endTag(null, "IsFolder");
            xmlSer.startTag(null, "EnableDisable");
            if (EnableDisable)
                xmlSer.text("true");
            else
                xmlSer.text("false");
            xmlSer.endTag(null, "EnableDisable");

            xmlSer.endTag("http://tempuri.org/", "PeerEnableDisablePublicLink");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("PeerEnableDisablePublicLinkResult") != null)
            {
                produceResult = new PeerACLResult(jsonResult.getJSONObject("PeerEnableDisablePublicLinkResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, PeerEnableDisablePublicLink: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }
        return produceResult;
    }

    /**
     * Lists the ACL entries of the share at PathLocation and returns them as a PeerACLResult, with
     * the same Json NULL reporting as the other XML calls.
     */
    public PeerACLResult PeerEnumShareACL(String PathLocation)
    {
        PeerACLResult produceResult = new PeerACLResult();
        String url = UserEndPoint + "peerenumshareacl";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "PeerEnumShareACL");
            xmlSer.startTag(null, "PathLocation");
            xmlSer.text(PathLocation);
            xmlSer.endTag(null, "PathLocation");

            xmlSer.endTag("http://tempuri.org/", "PeerEnumShareACL");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("PeerEnumShareACLResult") != null)
            {
                produceResult = new PeerACLResult(jsonResult.getJSONObject("PeerEnumShareACLResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, PeerEnumShareACL: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }
        return produceResult;
    }

    /**
     * Resends a share email by posting {ShareUid, PkId} as JSON to the shares/resendemail route
     * through the JSON overload of JsonHttpPost.
     */
    public Result resendShareEmail(String ShareUid, String PkId)
    {
        Result produceResult = new Result();
        try
        {
            // The second argument of Uri.encode lists characters to leave unencoded, so letters
            // and the dash stay while the slash becomes %2F; the route is sent as
            // shares%2Fresendemail.
            String url = UserEndPoint + Uri.encode("shares/resendemail", "UTF-8");
            JSONObject req = new JSONObject();
            req.put("ShareUid",ShareUid);
            req.put("PkId",PkId);
            JSONObject resp = JsonHttpPost(url, req);

            // A reply without ResendShareEmailResult falls back to its top-level Reason, or to
            // Json NULL when that is missing too.
            if (resp.has("ResendShareEmailResult"))
            {
                produceResult = new Result(resp.getJSONObject("ResendShareEmailResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                if (resp.has("Reason"))
                {
                    produceResult.setReason(resp.getString("Reason"));

                    // This class-cast text as a reason is treated as a server without this API and
                    // marked with the context No API, which callers can test for separately from
                    // the reason.
                    if (produceResult.getReason().equals("java.lang.String cannot be cast to org.json.JSONObject"))
                    {
                        produceResult.setContext("No API");
                    }
                }

                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, shares/resendemail" + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }

    /**
     * Resends a file-request email. The encoded path travels in x_glad_altpath for this call only;
     * the finally block resets it to null on success and on failure.
     */
    public Result resendFileRequestEmail(String altpath, String PkId)
    {
        Result produceResult = new Result();
        try
        {
            // One leading slash is removed before encoding, so /a b/c becomes a%20b%2Fc with
            // Uri.encode. A null altpath throws here and is reported through the catch.
            if (altpath.startsWith("/"))
                altpath = altpath.substring(1);
            x_glad_altpath = Uri.encode(altpath, "UTF-8");

            String url = UserEndPoint + Uri.encode("filerequests/resendemail", "UTF-8");
            JSONObject req = new JSONObject();
            req.put("PkId",PkId);
            JSONObject resp = JsonHttpPost(url, req);

            if (resp.has("ResendFileRequestEmailResult"))
            {
                produceResult = new Result(resp.getJSONObject("ResendFileRequestEmailResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                if (resp.has("Reason"))
                    produceResult.setReason(resp.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, filerequests/resendemail" + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        finally
        {
            x_glad_altpath = null;
        }

        return produceResult;
    }

    /**
     * Fetches the link of one share entry with a GET on shares/<ShareUid>/link/<PkId>, the whole
     * key being encoded together.
     */
    public Result getShareLink(String ShareUid, String PkId)
    {
        Result produceResult = new Result();
        String keyPart = "shares/" + ShareUid + "/link/" + PkId;

        try
        {
            // The slash is not in the allowed set, so shares/abc/link/7 is sent as
            // shares%2Fabc%2Flink%2F7.
            String encodeUrl = UserEndPoint + Uri.encode(keyPart, "UTF-8");
            JSONObject resp = JSONGet(encodeUrl);

            if (resp.has("GetShareLinkResult"))
            {
                produceResult = new Result(resp.getJSONObject("GetShareLinkResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                // A reply carrying GetSharesResult instead is still turned into a result. The
                // failure flag set just above is then replaced by whatever that object reports.
                if (resp.has("GetSharesResult"))
                {
                    produceResult = new Result(resp.getJSONObject("GetSharesResult"));
                }
                else if (resp.has("Reason"))
                    produceResult.setReason(resp.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, " + keyPart + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Fetches a file-request link with a GET on filerequests/link/<PkId>. Unlike
     * resendFileRequestEmail, the path goes into x_glad_altpath unencoded, and afterwards it is
     * reset to an empty string rather than null.
     */
    public Result getFileRequestLink(String altpath, String PkId)
    {
        Result produceResult = new Result();
        String keyPart = "filerequests/link/" + PkId;

        try
        {
            // Only one leading slash is removed; /x/y is sent as x/y.
            if (altpath.startsWith("/"))
                altpath = altpath.substring(1);
            x_glad_altpath = altpath;

            String encodeUrl = UserEndPoint + keyPart;
            JSONObject resp = JSONGet(encodeUrl);

            if (resp.has("GetFileRequestLinkResult"))
            {
                produceResult = new Result(resp.getJSONObject("GetFileRequestLinkResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                if (resp.has("Reason"))
                    produceResult.setReason(resp.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, " + keyPart + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        finally
        {
            x_glad_altpath = "";
        }

        return produceResult;
    }




    /**
     * Creates a directory by posting the path in XML. The form-encoded path is also placed in
     * x_glad_altpath and stays there until another call overwrites it.
     */
    public Result CreateDir(String Path)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "createdir";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            // URLEncoder uses form encoding, so a space becomes + and a slash becomes %2F; for
            // example, /a b becomes %2Fa+b.
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");

            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "CreateDir");
            xmlSer.startTag(null, "Path");
            xmlSer.text(Path);
            xmlSer.endTag(null, "Path");
            xmlSer.endTag("http://tempuri.org/", "CreateDir");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("CreateDirResult") != null)
            {
                produceResult = new Result(jsonResult.getJSONObject("CreateDirResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, CreateDir: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }
        return produceResult;
    }


    /**
     * Creates a folder with an empty PUT to jsondir/, the folder path going only in
     * x_glad_altpath. Either a store config or a token is enough to pass the guard; only when both
     * are missing does it return TOKEN_NULL without a request.
     */
    public Result JsonMkDir(String Path)
    {
        Result produceResult = new Result();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
            && (x_glad_token == null || x_glad_token.length() == 0))
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }
    	String url = UserEndPoint + "jsondir/";

        try
        {
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");

        	URL url2 = new URL(url);
        	HttpURLConnection urlConn = getHttpConnection(url2);
        	// The method is chosen before AddHeaders, and both happen before connect, which is the
        	// last point at which request headers can still be added.
        	urlConn.setRequestMethod("PUT");
        	AddHeaders(urlConn);
    		urlConn.setFixedLengthStreamingMode(0); // post data length = 0
    		// Output is turned on even though the body is empty, so the PUT goes out with
    		// Content-Length 0.
    		urlConn.setDoOutput(true);
    		urlConn.setDoInput(true);
    		urlConn.connect();

    		// getInputStream throws for HTTP error statuses, so those reach the catch, with the
    		// exception message as reason, instead of being parsed.
    		InputStream inputStream = urlConn.getInputStream();

            if (inputStream == null)
            {
                produceResult.setSuccess(false);
                produceResult.setReason("INPUT_STREAM_NULL");

                return produceResult;
            }

            String result = readFromInputStream(inputStream);

            // The cast fails into the catch if the body parses as an array or a bare string rather
            // than an object.
            JSONObject jsonReturn = (JSONObject)(new JSONTokener(result)).nextValue();
            return new Result(jsonReturn);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonMkDir: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Reports the outcome of a node command back to the server. Only a token satisfies the guard
     * here; a store config alone is not enough.
     */
    public Result JsonNodeResponse(String instanceid, String cmdid, String cmdresult, String success)
    {
        Result produceResult = new NodeRequestResult();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }
        String url = UserEndPoint + "noderesponse";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "NodeResponse");

            xmlSer.startTag(null, "InstanceId");
            xmlSer.text(instanceid);
            xmlSer.endTag(null, "InstanceId");

            xmlSer.startTag(null, "CmdId");
            xmlSer.text(cmdid);
            xmlSer.endTag(null, "CmdId");

            xmlSer.startTag(null, "CmdResult");
            xmlSer.text(cmdresult);
            xmlSer.endTag(null, "CmdResult");

            xmlSer.startTag(null, "Success");
            xmlSer.text(success);
            xmlSer.endTag(null, "Success");

            xmlSer.endTag("http://tempuri.org/", "NodeResponse");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null)
            {
                // The whole reply becomes a plain Result, so the NodeRequestResult made at the
                // start is only returned on the early guard or on failure.
                produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonNodeResponse: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }
        return produceResult;
    }

    public SysStatusResult JsonPollSysStatus(String x_glad_lastChange, String x_glad_hostId, String x_glad_currentVer)
    {
        SysStatusResult produceResult = new SysStatusResult();

        // no polling while logging out
        if (MainActivity.mThisActivity.getCurrentDirEx().equals("@logout2login"))
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }
        else
        {
            GladSettings ldb = new GladSettings();
            // The cached token replaces the in-memory one even when it is null, so a cleared cache
            // stops polling at the check below.
            x_glad_token = ldb.GetSetting("ltoken");
            String tmpuend = ldb.GetSetting("lendpoint");
            // The endpoint is only replaced when one is cached; otherwise the existing value
            // stays.
            if (tmpuend != null)
                UserEndPoint = tmpuend;
            ldb.Close();
        }

        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }

        // The three status values are kept in instance fields rather than in the URL. They stay on
        // the instance after the poll and are seen by later requests from it.
        this.x_glad_lastchange = x_glad_lastChange;
        this.x_glad_hostid = x_glad_hostId;
        this.x_glad_currentver = x_glad_currentVer;

        String url = UserEndPoint + "pollsysstatus";

        try
        {
            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            // A GET with no body; connect is called here explicitly, though getInputStream would
            // also connect on its own.
            urlConn.setRequestMethod("GET");
            AddHeaders(urlConn);
            urlConn.setDoInput(true);
            urlConn.connect();

            InputStream inputStream = urlConn.getInputStream();

            if (inputStream == null)
            {
                produceResult.setSuccess(false);
                produceResult.setReason("INPUT_STREAM_NULL");

                return produceResult;
            }

            String tmpRe = readFromInputStream(inputStream);

            // The tokener's result is cast to an object; an empty body or a non-object value fails
            // into the catch.
            JSONObject jsonResult = (JSONObject)(new JSONTokener(tmpRe)).nextValue();
            if (jsonResult != null)
            {
                produceResult = new SysStatusResult(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonPollSysStatus: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Asks the server for pending node commands for an instance. The host name is kept in
     * x_glad_hostname for the request, and Synced is always sent as true.
     */
    public NodeRequestResult JsonNodeRequest(String instanceid, String hostname)
    {
        NodeRequestResult produceResult = new NodeRequestResult();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }

        this.x_glad_hostname = hostname;

        String url = UserEndPoint + "noderequest";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "NodeRequest");

            xmlSer.startTag(null, "InstanceId");
            xmlSer.text(instanceid);
            xmlSer.endTag(null, "InstanceId");

            // hard coded
            xmlSer.startTag(null, "Synced");
            xmlSer.text("true");
            xmlSer.endTag(null, "Synced");

            xmlSer.endTag("http://tempuri.org/", "NodeRequest");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null)
            {
                produceResult = new NodeRequestResult(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonNodeRequest: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }

        return produceResult;
    }

    /**
     * Deletes a file with an empty DELETE to jsonfile/, the form-encoded path going in
     * x_glad_altpath. The guard and result handling are the same as in JsonMkDir.
     */
    public Result JsonDeleteFile(String Path)
    {
        Result produceResult = new Result();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
            && (x_glad_token == null || x_glad_token.length() == 0))
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }
        String url = UserEndPoint + "jsonfile/";

        try
        {
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");

            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            urlConn.setRequestMethod("DELETE");
            AddHeaders(urlConn);
            urlConn.setFixedLengthStreamingMode(0); // post data length = 0
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.connect();

            InputStream inputStream = urlConn.getInputStream();

            if (inputStream == null)
            {
                produceResult.setSuccess(false);
                produceResult.setReason("INPUT_STREAM_NULL");

                return produceResult;
            }

            String result = readFromInputStream(inputStream);

            JSONObject jsonReturn = (JSONObject)(new JSONTokener(result)).nextValue();
            // The parsed reply is returned directly. HTTP error statuses never get here, because
            // getInputStream throws first.
            return new Result(jsonReturn);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonDeleteFile: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Deletes a folder in the same way as JsonDeleteFile, except that the request goes to jsondir/
     * instead of jsonfile/.
     */
    public Result JsonDeleteFolder(String Path)
    {
        Result produceResult = new Result();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
                && (x_glad_token == null || x_glad_token.length() == 0))
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }
        String url = UserEndPoint + "jsondir/";

        try
        {
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");

            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            urlConn.setRequestMethod("DELETE");
            AddHeaders(urlConn);
            urlConn.setFixedLengthStreamingMode(0); // post data length = 0
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.connect();

            InputStream inputStream = urlConn.getInputStream();

            if (inputStream == null)
            {
                produceResult.setSuccess(false);
                produceResult.setReason("INPUT_STREAM_NULL");

                return produceResult;
            }

            String result = readFromInputStream(inputStream);

            JSONObject jsonReturn = (JSONObject)(new JSONTokener(result)).nextValue();
            return new Result(jsonReturn);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonDeleteFolder: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Moves a file, or copies it when copyOnly is true. An empty PUT to jsonmove/ carries the
     * source in x_glad_altpath and the form-encoded destination in the x-glad-newname header.
     */
    public Result JsonMoveFile(String Path, String newPath, boolean copyOnly)
    {
        Result produceResult = new Result();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
                && (x_glad_token == null || x_glad_token.length() == 0))
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }
        String url = UserEndPoint + "jsonmove/";

        try
        {
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");
            String tmppath = URLEncoder.encode(newPath, "UTF-8");

            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            urlConn.setRequestMethod("PUT");
            AddHeaders(urlConn);
            // These headers are added after AddHeaders, so they join the ones it set rather than
            // replacing them.
            urlConn.addRequestProperty("x-glad-newname", tmppath);
            // The copy header is sent only when copying; a plain move leaves it out instead of
            // sending false.
            if (copyOnly)
                    urlConn.addRequestProperty("x-glad-copyonly", "true");
            urlConn.setFixedLengthStreamingMode(0); // post data length = 0
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.connect();

            InputStream inputStream = urlConn.getInputStream();

            if (inputStream == null)
            {
                produceResult.setSuccess(false);
                produceResult.setReason("INPUT_STREAM_NULL");

                return produceResult;
            }

            String result = readFromInputStream(inputStream);

            JSONObject jsonReturn = (JSONObject)(new JSONTokener(result)).nextValue();
            return new Result(jsonReturn);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonMoveFile: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Moves or copies the files of a folder through jsonmovefolderfiles/, with the same header
     * layout as JsonMoveFile.
     */
    public Result JsonMoveFolderFiles(String Path, String newPath, boolean copyOnly)
    {
        Result produceResult = new Result();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
                && (x_glad_token == null || x_glad_token.length() == 0))
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }
        String url = UserEndPoint + "jsonmovefolderfiles/";

        try
        {
            // A slash is added in front of the source before encoding, so a/b is sent as %2Fa%2Fb.
            // The destination gets no such prefix.
            Path="/"+Path;
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");
            String tmppath = URLEncoder.encode(newPath, "UTF-8");

            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            urlConn.setRequestMethod("PUT");
            AddHeaders(urlConn);
            urlConn.addRequestProperty("x-glad-newname", tmppath);
            if (copyOnly)
                urlConn.addRequestProperty("x-glad-copyonly", "true");
            urlConn.setFixedLengthStreamingMode(0); // post data length = 0
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.connect();

            InputStream inputStream = urlConn.getInputStream();

            if (inputStream == null)
            {
                produceResult.setSuccess(false);
                produceResult.setReason("INPUT_STREAM_NULL");

                return produceResult;
            }

            String result = readFromInputStream(inputStream);

            JSONObject jsonReturn = (JSONObject)(new JSONTokener(result)).nextValue();
            return new Result(jsonReturn);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonMoveFolderFiles: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Checks that the portal answers, using a HEAD request for portal/mobile.js.
     */
    public Result PingMobile()
    {
        Result produceResult = new Result();

        try
        {
            String url = UserEndPoint.replace("namespace/n.svc/", "portal/mobile.js");
            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            urlConn.setRequestMethod("HEAD");
            int rspcode;

            // getResponseCode opens the connection itself, so no explicit connect is needed.
            rspcode = urlConn.getResponseCode();
            // Statuses from 200 to 300 inclusive count as reachable. Any other status becomes the
            // reason, so a 404 gives the reason 404.
            if (rspcode >= 200 && rspcode <= 300)
            {
                produceResult.setSuccess(true);
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("" + rspcode);
            }

        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, PingMobile: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }
		
    /**
     * Gets the changes under a folder. The path is sent in the XML body and, form-encoded, in
     * x_glad_altpath, and an empty path is treated as the root /.
     */
    public FolderChangeResult GetFolderChange(String Path)
    {
        FolderChangeResult produceResult = new FolderChangeResult();

        if ("".equals(Path))
        {
            Path = "/";
        }
        try
        {
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");
        }
        catch(Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetFolderChange 1: " + e.getMessage());
            // If encoding fails, the raw path is used, so the request still goes out.
            x_glad_altpath = Path;
        }

        String url = UserEndPoint + "jsongetfolderchanges";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonGetFolderChanges");
            xmlSer.startTag(null, "Path");
            xmlSer.text(Path);
            xmlSer.endTag(null, "Path");

            xmlSer.endTag("http://tempuri.org/", "JsonGetFolderChanges");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            // This test uses has, so a reply without JsonGetFolderChangesResult goes to the else
            // branch and takes the server's Reason instead of passing through the catch.
            if (jsonResult != null && jsonResult.has("JsonGetFolderChangesResult"))
            {
                produceResult = new FolderChangeResult(jsonResult.getJSONObject("JsonGetFolderChangesResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetFolderChange 2: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }


    /**
     * GET variant for file changes. The path is appended to filechanges through Uri.encode, so
     * /docs becomes filechanges%2Fdocs, while x_glad_altpath gets the form-encoded path.
     */
    public JsonGetFileChangesResult jsonGetFileChanges(String Path)
    {
        JsonGetFileChangesResult produceResult = new JsonGetFileChangesResult();

        if ("".equals(Path))
        {
            // An empty path is treated as the root, so the URL ends in filechanges%2F.
            Path = "/";
        }
        try
        {
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");
        }
        catch(Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetFolderChange 1: " + e.getMessage());
            x_glad_altpath = Path;
        }
        try
        {
            String url = UserEndPoint + "filechanges" + Uri.encode(Path, "UTF-8");
            JSONObject resp = JSONGet(url);

            if (resp.has("JsonGetFileChangesResult"))
            {
                produceResult = new JsonGetFileChangesResult(resp.getJSONObject("JsonGetFileChangesResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                if (resp.has("Reason"))
                    produceResult.setReason(resp.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "GetFileChangesResult, filechanges" + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Lists the first page of a folder; with no marker, any paging state kept on the activity is
     * replaced by this first page.
     */
    public DirResult JsonDir(String path)
    {
        return JsonDir(path, null);
    }

    /**
     * Lists a folder one page per call with a GET on jsondir/. A non-empty marker asks for the
     * next page, whose items are added to the listing kept in
     * MainActivity.mThisActivity.dirResult. The reply's marker then decides whether that shared
     * state keeps the merged listing for another page or is cleared.
     */
    public DirResult JsonDir(String path, String marker)
    {
    	DirResult dirResult = new DirResult();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
            && (x_glad_token == null || x_glad_token.length() == 0))
        {
            dirResult.setSuccess(false);
            dirResult.setReason("TOKEN_NULL");

            return dirResult;
        }

    	String url = UserEndPoint + "jsondir/";

        try
        {
            // x_glad_showdeleted is set to 1 only when ShowDeletedMode is 0, and nothing here
            // resets it, so a later call in another mode still sends the earlier value.
            if (MainActivity.ShowDeletedMode==0) {x_glad_showdeleted="1";}
        	x_glad_altpath = URLEncoder.encode(path, "UTF-8");
            Log.d("Fragment","dir from cloud:"+path);
        	URL url2 = new URL(url);
        	HttpURLConnection urlConn = getHttpConnection(url2);

        	urlConn.setRequestMethod("GET");
            AddHeaders(urlConn);

            if (marker != null && marker.length() > 0)
    			urlConn.setRequestProperty("key-marker", marker);

    		InputStream inputStream = urlConn.getInputStream();

    		if (inputStream == null)
            {
                dirResult.setSuccess(false);
                dirResult.setReason("INPUT_STREAM_NULL");

                return dirResult;
            }

            String result = readFromInputStream(inputStream);
    		// A null body text gives a failure with its own reason instead of a parse error.
    		if (result == null)
            {
                dirResult.setSuccess(false);
                dirResult.setReason("Failed to get result");

                return dirResult;
            }
            JSONObject jsonResult = (JSONObject)(new JSONTokener(result)).nextValue();

    		DirResult loadedResult = new DirResult(jsonResult, path);
            // Marks the listing as fresh from the server rather than from the offline cache.
            loadedResult.LoadFromCache = false;

            // The text null is treated like no marker, both here and below, so a marker serialized
            // as null does not cause a merge.
            if (marker != null && marker.length() > 0 && !marker.equals("null"))
    		{
                ArrayList<FileNode> loadedItems = new ArrayList<>();
    			// The new page is appended to the earlier pages kept on the activity; for example,
    			// a first page of 20 items and a next page of 15 return 35. This assumes dirResult
    			// was set by the previous call.
    			ArrayList<FileNode> items = MainActivity.mThisActivity.dirResult.getContents();
    			items.addAll(loadedResult.getContents());

    			// merge and save result
    			loadedResult.setContents(items);
    		}

    		marker = loadedResult.getMarker();
    		// With no further marker, paging ends: the stored listing is dropped and the marker
    		// reset to empty. Otherwise the merged result and its marker are kept for the next
    		// call.
    		if (marker == null || marker.equals("null"))
    		{
    			MainActivity.mThisActivity.dirResult = null;
    			MainActivity.mThisActivity.marker = "";
            }
    		else
    		{
    			MainActivity.mThisActivity.dirResult = loadedResult;
    			MainActivity.mThisActivity.marker = marker;
    		}
            return loadedResult;
        }
        catch (Exception ex)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonDir: " + ex.getMessage());
            dirResult.setSuccess(false);
            dirResult.setReason(ex.getMessage());
        }

        return dirResult;
    }

    /**
     * Requests a download session for a file with a GET on jsonsession/. x_glad_altpath is set
     * before the token guard, so it changes even when the call returns TOKEN_NULL.
     */
    public DownloadResult CreateDownloadSession(String Path)
    {
        try
        {
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");
        }
        catch(Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, CreateDownloadSession 1: " + e.getMessage());
            x_glad_altpath = Path;
        }

        DownloadResult downLoadResult = new DownloadResult();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
            && (x_glad_token == null || x_glad_token.length() == 0))
        {
            downLoadResult.setSuccess(false);
            downLoadResult.setReason("TOKEN_NULL");

            return downLoadResult;
        }

        String url = UserEndPoint + "jsonsession/";
        try
        {
            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            urlConn.setRequestMethod("GET");
            AddHeaders(urlConn);

            InputStream inputStream = urlConn.getInputStream();

            if (inputStream == null)
            {
                downLoadResult.setSuccess(false);
                downLoadResult.setReason("INPUT_STREAM_NULL");

                return downLoadResult;
            }

            String result = readFromInputStream(inputStream);

            JSONObject jsonReturn = (JSONObject)(new JSONTokener(result)).nextValue();
            // The reply is returned as a new DownloadResult. The object made before the guard is
            // only returned on the early guard or on failure.
            return new DownloadResult(jsonReturn);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, CreateDownloadSession 2: " + e.getMessage());
            downLoadResult.setSuccess(false);
            downLoadResult.setReason(e.getMessage());
        }

    	return downLoadResult;
    }

    /**
     * Renames an item with an empty PUT. The new name is sent both as the name query parameter and
     * in the x-glad-newname header, each form-encoded, and the item's path goes in x_glad_altpath.
     */
    public Result JsonRename(String Path, String NewName)
    {
        Result produceResult = new Result();
        if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
                && (x_glad_token == null || x_glad_token.length() == 0))
        {
            produceResult.setSuccess(false);
            produceResult.setReason("TOKEN_NULL");

            return produceResult;
        }

        try
        {
            // Form encoding turns spaces into +, so the new name a b.txt is sent as name=a+b.txt.
            String url = UserEndPoint + "jsonrename/?name=" + URLEncoder.encode(NewName, "UTF-8");
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");

            URL url2 = new URL(url);
            HttpURLConnection urlConn = getHttpConnection(url2);
            urlConn.setRequestMethod("PUT");
            AddHeaders(urlConn);
            // set the new name
            String nameVala = URLEncoder.encode(NewName, "UTF-8");
            urlConn.addRequestProperty("x-glad-newname", nameVala);
            urlConn.setFixedLengthStreamingMode(0); // post data length = 0
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.connect();

            InputStream inputStream = urlConn.getInputStream();

            // Unlike the other empty-body PUT methods, a null stream does not return at once but
            // falls through to the shared return with its failure set.
            if (inputStream == null)
            {
                produceResult.setSuccess(false);
                produceResult.setReason("INPUT_STREAM_NULL");
            }
            else
            {
                String result = readFromInputStream(inputStream);
                JSONObject jsonReturn = (JSONObject)(new JSONTokener(result)).nextValue();
                produceResult = new Result(jsonReturn);
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonRename " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }




    /**
     * Attaches a local folder as storage. The descriptor is built by string concatenation, with
     * Name and location escaped and hostid as given. The serializer then escapes the whole descriptor
     * once more as the text of Value.
     */
    public Result AttachLocalFolder(String Name, String location, String hostid)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonaddstorage";

        String ls = "<StorageDescriptor><Name>" + TextUtils.htmlEncode(Name) + "</Name>";
        // The Guid, the local endpoint, the mode and the storage type are fixed text, the same in
        // each descriptor this method builds.
        ls += "<Guid>{5F2D946D-EBE5-45ee-8F6E-EC37E9CDFEB5}</Guid>";
        ls += "<Endpoint>http://localhost:8080/localstor/n.svc/</Endpoint>";
        ls += "<HostId>" + hostid + "</HostId>";
        ls += "<LocalMode>Versioned</LocalMode><VendorData></VendorData>";
        ls += "<StorageType>BuiltInVersioned</StorageType>";
        ls += "<Loc>";
        ls += TextUtils.htmlEncode(location);
        ls += "</Loc></StorageDescriptor>";

        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "AddStorage");
            xmlSer.startTag(null, "Name");
            // The name is sent a second time in its own element, escaped only by the serializer,
            // so a&b appears there as a&amp;b.
            xmlSer.text(Name);
            xmlSer.endTag(null, "Name");
            xmlSer.startTag(null, "Value");
            // Because the descriptor was already escaped by htmlEncode, a name a&b appears inside
            // Value as a&amp;amp;b.
            xmlSer.text(ls);
            xmlSer.endTag(null, "Value");
            xmlSer.endTag("http://tempuri.org/", "AddStorage");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("AddStorageResult") != null)
            {
                produceResult = new Result(jsonResult.getJSONObject("AddStorageResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, AttachLocalFolder: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason("Json NULL");
        }

        return produceResult;
    }

    /**
     * Removes attached storage by name through jsonremovestorage. A reply without
     * RemoveStorageResult takes the server's Reason, or Json NULL.
     */
    public Result DetachLocalFolder(String Name)
    {
        Result prodeceResult = new Result();
        String url = UserEndPoint + "jsonremovestorage";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "RemoveStorage");
            xmlSer.startTag(null, "Name");
            xmlSer.text(Name);
            xmlSer.endTag(null, "Name");
            xmlSer.endTag("http://tempuri.org/", "RemoveStorage");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.has("RemoveStorageResult"))
            {
                prodeceResult = new Result(jsonResult.getJSONObject("RemoveStorageResult"));
            }
            else
            {
                prodeceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    prodeceResult.setReason(jsonResult.getString("Reason"));
                else
                    prodeceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, DetachLocalFolder: " + e.getMessage());
            prodeceResult.setSuccess(false);
            prodeceResult.setReason(e.getMessage());
        }

        return prodeceResult;
    }

    
    /**
     * Reads basic info for one path with a GET on jsonfileinfo/. There is no token guard, so it
     * relies on whatever token and endpoint are already on the instance.
     */
    public BasicFileInfo JsonGetBasicFileInfo(String Path)
    {
    	BasicFileInfo dirResult = new BasicFileInfo();
    	
        try 
        {
            String url = UserEndPoint + "jsonfileinfo/";
            x_glad_altpath = URLEncoder.encode(Path, "UTF-8");
        	URL url2 = new URL(url);
        	HttpURLConnection urlConn = getHttpConnection(url2);

        	urlConn.setRequestMethod("GET");
            AddHeaders(urlConn);
            
    		InputStream inputStream = urlConn.getInputStream();	
    		
    		if (inputStream == null) 
            {
                dirResult.setSuccess(false);
                dirResult.setReason("INPUT_STREAM_NULL");
                return dirResult;
            }

            String result = readFromInputStream(inputStream);
    		if (result == null) 
            {
                dirResult.setSuccess(false);
                dirResult.setReason("Failed to get result");
                return dirResult;
            }
    		JSONObject jsonResult = (JSONObject)(new JSONTokener(result)).nextValue();

    		// The parsed reply replaces the empty result and is returned without being stored
    		// anywhere.
    		dirResult = new BasicFileInfo(jsonResult);
    		// not cache the basic info
        } 
        catch (Exception ex) 
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonGetBasicFileInfo: " + ex.getMessage());
            dirResult.setSuccess(false);
            // This reason uses the localized message, unlike the plain getMessage used by the
            // other methods.
            dirResult.setReason(ex.getLocalizedMessage());
        }
    	
    	return dirResult;
    }


    /**
     * WebApp ticket retrieval function
     * @param uriPath
     */
    public Result GetRawWebAppTicket(String uriPath)
    {
        Result produceResult = new Result();

        // Posts the URI to getwebappticket and returns the GetRawWebAppTicketResult member, or the
        // reply's top-level Reason when that member is missing.
        String url = UserEndPoint + "getwebappticket";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            // format the request
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "GetRawWebAppTicket");

            xmlSer.startTag(null, "Uri");
            xmlSer.text(uriPath);
            xmlSer.endTag(null, "Uri");

            xmlSer.endTag("http://tempuri.org/", "GetRawWebAppTicket");
            xmlSer.endDocument();
            xmlSer.flush();

            // make the request
            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            // interpret the result
            if (jsonResult != null && jsonResult.has("GetRawWebAppTicketResult"))
            {
                produceResult = new Result(jsonResult.getJSONObject("GetRawWebAppTicketResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetRawWebAppTicket: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Takes or refreshes a server-side lock on a path. The lock is tied to this install's host id
     * and to a device name built like the device part of getAgentString.
     */
    public Result JsonDistributedLockFileEx(String path, boolean IsRefresh)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonlockfileex";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();
        // also need to include the host name
        String hostname = "unknown";
        if (Build.PRODUCT != null && Build.MODEL != null)
        {
            hostname = Build.PRODUCT + " - " + Build.MODEL;
        }
        else if (Build.PRODUCT != null)
        {
            hostname = Build.PRODUCT;
        }
        else if (Build.MODEL != null)
        {
            hostname = Build.MODEL;
        }
        // The brand is appended even when neither product nor model exists, giving unknown -
        // brand.
        if (Build.BRAND != null)
            hostname += " - " + Build.BRAND;

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonDistributedLockFileEx");
            xmlSer.startTag(null, "Path");
            xmlSer.text(path);
            xmlSer.endTag(null, "Path");

            xmlSer.startTag(null, "HostId");
            // GetLocalHostId may create and store the id at this point, so the lock and unlock
            // calls send the same stored id.
            xmlSer.text(GetLocalHostId());
            xmlSer.endTag(null, "HostId");

            xmlSer.startTag(null, "HostName");
            xmlSer.text(hostname);
            xmlSer.endTag(null, "HostName");

            xmlSer.endTag("http://tempuri.org/", "JsonDistributedLockFileEx");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            // x_glad_refresh is set to 1 only for refreshes and is not cleared in this method, so
            // after one refresh it stays on the instance for later requests.
            if (IsRefresh)
            {
                // set internal switch
                x_glad_refresh = "1";
            }

            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                // If the reply lacks the named member, the whole object becomes the result, so
                // replies in either shape are accepted.
                if (jsonResult.has("JsonDistributedLockFileExResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonDistributedLockFileExResult"));
                else
                    produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonDistributedLockFileEx: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Releases a lock taken by JsonDistributedLockFileEx. Only the path and the stored host id are
     * sent, with no host name.
     */
    public Result JsonDistributedUnLockFileEx(String path)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonunlockfileex";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();
        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonDistributedUnLockFileEx");
            xmlSer.startTag(null, "Path");
            xmlSer.text(path);
            xmlSer.endTag(null, "Path");

            xmlSer.startTag(null, "HostId");
            xmlSer.text(GetLocalHostId());
            xmlSer.endTag(null, "HostId");

            xmlSer.endTag("http://tempuri.org/", "JsonDistributedUnLockFileEx");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                if (jsonResult.has("JsonDistributedUnLockFileExResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonDistributedUnLockFileExResult"));
                else
                    produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonDistributedUnLockFileEx: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }

    /**
     * Asks which user or host holds the lock on a path. The reply is unwrapped from
     * JsonWhoHasLockFileResult when present, or used whole.
     */
    public Result JsonWhoHasLockFile(String path)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonwhohaslock";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();
        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonWhoHasLockFile");
            xmlSer.startTag(null, "Path");
            xmlSer.text(path);
            xmlSer.endTag(null, "Path");
            xmlSer.endTag("http://tempuri.org/", "JsonWhoHasLockFile");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            // make sure the origin is get right
            x_glad_origin = "portal";

            // x_glad_origin stays portal on the instance after this call, since nothing here
            // resets it.
            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                if (jsonResult.has("JsonWhoHasLockFileResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonWhoHasLockFileResult"));
                else
                    produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonWhoHasLockFile: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }

    /**
     * Removes a user's access from a share. The ShareGuid parameter is sent in the ShareUid
     * element, together with the user's email.
     */
    public Result JsonPeerRemoveShareACL(String ShareGuid, String UserEmail)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonremoveshareacl";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonPeerRemoveShareACL");
            xmlSer.startTag(null, "ShareUid");
            xmlSer.text(ShareGuid);
            xmlSer.endTag(null, "ShareUid");

            xmlSer.startTag(null, "UserEmail");
            xmlSer.text(UserEmail);
            xmlSer.endTag(null, "UserEmail");

            xmlSer.endTag("http://tempuri.org/", "JsonPeerRemoveShareACL");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            // make sure the origin is get right
            x_glad_origin = "portal";

            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                if (jsonResult.has("JsonPeerRemoveShareACLResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonPeerRemoveShareACLResult"));
                else
                    produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonPeerRemoveShareACL: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }




    /**
     * Sends a path and a list of email accounts, as one string formatted by the caller, for the
     * server to check. The reply is unwrapped when JsonCheckEmailAccountsResult is present.
     */
    public Result JsonCheckEmailAccounts(String path, String emailAccountsInString)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsoncheckemails";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonCheckEmailAccounts");
            xmlSer.startTag(null, "Path");
            xmlSer.text(path);
            xmlSer.endTag(null, "Path");

            xmlSer.startTag(null, "EmailAccts");
            xmlSer.text(emailAccountsInString);
            xmlSer.endTag(null, "EmailAccts");

            xmlSer.endTag("http://tempuri.org/", "JsonCheckEmailAccounts");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            // make sure the origin is get right
            x_glad_origin = "portal";

            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                if (jsonResult.has("JsonCheckEmailAccountsResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonCheckEmailAccountsResult"));
                else
                    produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonCheckEmailAccounts: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }



    /**
     * Shares a file or folder with email accounts. Booleans and the day count become text by
     * string concatenation, so true is sent as true and 7 as 7, while a null note or password is
     * sent as the four letters null.
     */
    public Result JsonShareFileFolder(String Path, String emailAccountsInString, boolean isfolder, String profileName,
                                      String Notes, boolean CreateUser, int days, boolean allowUpdate, boolean viewOnly,
                                      boolean passwordProtected, String password, boolean bDownloadNotify, boolean bUploadNotify,
                                      boolean bModifyNotify,boolean disablepreview)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonshare";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonShareFileFolder");
            xmlSer.startTag(null, "Path");
            xmlSer.text(Path);
            xmlSer.endTag(null, "Path");

            xmlSer.startTag(null, "EmailAccts");
            xmlSer.text(emailAccountsInString);
            xmlSer.endTag(null, "EmailAccts");

            xmlSer.startTag(null, "isFolder");
            xmlSer.text(isfolder + "");
            xmlSer.endTag(null, "isFolder");

            xmlSer.startTag(null, "fileSize");
            xmlSer.text(profileName + "");
            xmlSer.endTag(null, "fileSize");

            xmlSer.startTag(null, "Notes");
            xmlSer.text(Notes + "");
            xmlSer.endTag(null, "Notes");
            
            xmlSer.startTag(null, "CreateUser");
            xmlSer.text(CreateUser + "");
            xmlSer.endTag(null, "CreateUser");

            xmlSer.startTag(null, "days");
            xmlSer.text(days + "");
            xmlSer.endTag(null, "days");

            xmlSer.startTag(null, "allowUpdate");
            xmlSer.text(allowUpdate + "");
            xmlSer.endTag(null, "allowUpdate");

            xmlSer.startTag(null, "viewOnly");
            xmlSer.text(viewOnly + "");
            xmlSer.endTag(null, "viewOnly");

            xmlSer.startTag(null, "pwdProtected");
            xmlSer.text(passwordProtected + "");
            xmlSer.endTag(null, "pwdProtected");
            
            xmlSer.startTag(null, "Pwd");
            xmlSer.text(password + "");
            xmlSer.endTag(null, "Pwd");

            xmlSer.startTag(null, "downloadEmail");
            xmlSer.text(bDownloadNotify + "");
            xmlSer.endTag(null, "downloadEmail");

            xmlSer.startTag(null, "uploadEmail");
            xmlSer.text(bUploadNotify + "");
            xmlSer.endTag(null, "uploadEmail");
            
            xmlSer.startTag(null, "changeEmail");
            xmlSer.text(bModifyNotify + "");
            xmlSer.endTag(null, "changeEmail");
            
            // disable preview
            xmlSer.startTag(null, "disablePreview");
            xmlSer.text(disablepreview + "");
            xmlSer.endTag(null, "disablePreview");

            xmlSer.endTag("http://tempuri.org/", "JsonShareFileFolder");
            xmlSer.endDocument();
            xmlSer.flush();
            // The origin field is set to portal after the body is built and before the post, and
            // it remains set afterwards.
            String values = xmlStr.toString();

            // make sure the origin is get right
            x_glad_origin = "portal";

            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                if (jsonResult.has("JsonShareFileFolderResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonShareFileFolderResult"));
                else
                    produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonShareFileFolder: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Sends a file request with a note to jsonrequestfileex. If the server does not offer that
     * operation, the request is retried through JsonShareRequestFileNoNotes.
     */
    public Result JsonShareRequestFile(String Path, String emailAccounts, int days, String password, String notes)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonrequestfileex";

        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonRequestFileEx");
            xmlSer.startTag(null, "Path");
            xmlSer.text(Path);
            xmlSer.endTag(null, "Path");

            xmlSer.startTag(null, "EmailAccts");
            xmlSer.text(emailAccounts);
            xmlSer.endTag(null, "EmailAccts");

            xmlSer.startTag(null, "days");
            xmlSer.text(days + "");
            xmlSer.endTag(null, "days");
            
            xmlSer.startTag(null, "Pwd");
            xmlSer.text(password + "");
            xmlSer.endTag(null, "Pwd");  
            
            xmlSer.startTag(null, "Note");
            xmlSer.text(notes + "");
            xmlSer.endTag(null, "Note");  

            xmlSer.endTag("http://tempuri.org/", "JsonRequestFileEx");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                if (jsonResult.has("JsonRequestFileExResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonRequestFileExResult"));
                else
                {
                    produceResult = new Result(jsonResult);
                    // The fallback runs when the reply lacks the named member, fails, and gives
                    // the request URL itself as its reason. The retry then leaves out the note.
                    if (produceResult.isSuccess() == false & produceResult.getReason().equals(url))
                    {
                        // retry request file without notes
                        return JsonShareRequestFileNoNotes(Path, emailAccounts, days, password);
                    }
                }
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonShareRequestFile: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }

    /**
     * The same file request without the Note element, sent to jsonrequestfile and unwrapped from
     * JsonRequestFileResult.
     */
    public Result JsonShareRequestFileNoNotes(String Path, String emailAccounts, int days, String password)
    {
        Result produceResult = new Result();
        String url = UserEndPoint + "jsonrequestfile";

        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonRequestFile");
            xmlSer.startTag(null, "Path");
            xmlSer.text(Path);
            xmlSer.endTag(null, "Path");

            xmlSer.startTag(null, "EmailAccts");
            xmlSer.text(emailAccounts);
            xmlSer.endTag(null, "EmailAccts");

            xmlSer.startTag(null, "days");
            xmlSer.text(days + "");
            xmlSer.endTag(null, "days");

            xmlSer.startTag(null, "Pwd");
            xmlSer.text(password + "");
            xmlSer.endTag(null, "Pwd");

            xmlSer.endTag("http://tempuri.org/", "JsonRequestFile");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            JSONObject jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                if (jsonResult.has("JsonRequestFileResult"))
                    produceResult = new Result(jsonResult.getJSONObject("JsonRequestFileResult"));
                else
                {
                    produceResult = new Result(jsonResult);
                    // Here the URL as reason is cleared to an empty string instead of being
                    // retried, so the fallback chain stops after one step.
                    if (produceResult.isSuccess() == false & url.equals(produceResult.getReason()))
                    {
                        produceResult.setReason("");
                    }

                }
            }
            else
            {
                produceResult.setSuccess(false);
                if (jsonResult.has("Reason"))
                    produceResult.setReason(jsonResult.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, JsonShareRequestFileNoNotes: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }





    /**
     * Lists the versions of a file whose path is placed in x_glad_altpath exactly as passed,
     * without encoding. Without a token or an endpoint, it returns success without contacting the
     * server.
     */
    public VersionResult GetVersionList(String remoteName)
    {
        VersionResult produceResult = new VersionResult();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        // x_glad_altpath is set before the endpoint check, so it changes even on that early
        // return.
        x_glad_altpath = remoteName;

        if (UserEndPoint == null || UserEndPoint.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        String url = UserEndPoint + "jsongetverlist";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonGetVersionList");

            // the path goes in the x-glad-altpath header
            xmlSer.endTag("http://tempuri.org/", "JsonGetVersionList");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("JsonGetVersionListResult") != null)
            {
                produceResult = new VersionResult(jsonResult.getJSONObject("JsonGetVersionListResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetVersionList: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Restores a file whose path is in x_glad_altpath as passed. The body holds an empty Path
     * element, so the path reaches the server only through that field.
     */
    public Result RestoreFile(String remoteName)
    {
        Result produceResult = new Result();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        x_glad_altpath = remoteName;

        if (UserEndPoint == null || UserEndPoint.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        String url = UserEndPoint + "jsonrestorefile";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonRestoreFile");

            xmlSer.startTag(null, "Path");
            xmlSer.endTag(null, "Path");

            xmlSer.endTag("http://tempuri.org/", "JsonRestoreFile");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null)
            {
                produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, RestoreFile: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }


    /**
     * Looks up a user by GUID. Like the other user calls, it reports success without a request
     * when the token or endpoint is missing.
     */
    public Result GetUserbyID(String portalUserGuid)
    {
        Result produceResult = new Result();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }
        if (UserEndPoint == null || UserEndPoint.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        String url = UserEndPoint + "jsonqueryuserbyid";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonQueryUserById");

            xmlSer.startTag(null, "UserGuid");
            xmlSer.text(portalUserGuid);
            xmlSer.endTag(null, "UserGuid");

            xmlSer.endTag("http://tempuri.org/", "JsonQueryUserById");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null)
            {
                // get throws when Reason is absent, so such a reply goes to the catch. An Access
                // Denied reply is reported as Json NULL.
                if (jsonResult.get("Reason").equals("Access Denied"))
                {
                    produceResult.setSuccess(false);
                    produceResult.setReason("Json NULL");
                }
                else
                {
                    if (jsonResult.get("User") != null)
                    {
                        // Parsing User into SingleUser makes a malformed User fail into the catch,
                        // and the whole reply then becomes the result.
                        SingleUser singleUserObj = new SingleUser(jsonResult.getJSONObject("User"));
                        produceResult = new Result(jsonResult);
                    }
                }
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetUserbyID: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Looks up a user by email with the same early success as GetUserbyID. A reply without User
     * makes get throw, which reaches the catch.
     */
    public Result GetUserbyEmail(String email)
    {
        Result produceResult = new Result();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }
        if (UserEndPoint == null || UserEndPoint.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        String url = UserEndPoint + "jsonqueryuserbyemail";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonQueryUserByEmail");

            xmlSer.startTag(null, "Email");
            xmlSer.text(email);
            xmlSer.endTag(null, "Email");

            xmlSer.endTag("http://tempuri.org/", "JsonQueryUserByEmail");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null && jsonResult.get("User") != null)
            {
                SingleUser singleUserObj = new SingleUser(jsonResult.getJSONObject("User"));
                produceResult = new Result(jsonResult);
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetUserbyEmail: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Changes the user's first and last name. A failure with "Access Denied" is reported as an
     * unsupported server version. Only a successful reply saves the names locally.
     */
    public Result ChangeUserName(String userId, String firstName, String lastName)
    {
        Result produceResult = new Result();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }
        if (UserEndPoint == null || UserEndPoint.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        String url = UserEndPoint + "changeusername";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "ChangeUserName");

            xmlSer.startTag(null, "UserId");
            xmlSer.text(userId);
            xmlSer.endTag(null, "UserId");

            xmlSer.startTag(null, "FirstName");
            xmlSer.text(firstName);
            xmlSer.endTag(null, "FirstName");

            xmlSer.startTag(null, "LastName");
            xmlSer.text(lastName);
            xmlSer.endTag(null, "LastName");

            xmlSer.endTag("http://tempuri.org/", "ChangeUserName");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null)
            {
                produceResult = new Result(jsonResult);
                // operation is true exactly when the call failed, so the Access Denied rewrite
                // applies only to failures.
                boolean operation = (produceResult.isSuccess() == false) ? true:false;
                if (produceResult.getReason().equals("Access Denied") & operation == true)
                {
                    // The server's text is replaced by a message about server version support, so
                    // the original reason is lost.
                    produceResult.setReason("Your current Server version doesn't support this functionality");
                }
                else if (produceResult.isSuccess())
                {
                    // Cache first name && last name in settings
                    GladSettings ldb = new GladSettings();
                    // The names are cached in settings under FirstName and LastName, and the
                    // application object gets them joined by a space; A and B give A B.
                    ldb.SetSettings("FirstName", firstName);
                    ldb.SetSettings("LastName", lastName);
                    ldb.Close();

                    // check if application context is null
                    if (MainActivity.mThisActivity.getApplicationContext() != null) {
                        ((MainApplication)MainActivity.mThisActivity.getApplicationContext()).setFullName(firstName + " " + lastName);
                    }
                }
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, ChangeUserName: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Changes the user's email. It follows the same Access Denied rule as ChangeUserName.
     * On success the new email replaces the user name in settings, in shared preferences and in the
     * application object.
     */
    public Result jsonChangeEmail(String userId, String newEmail)
    {
        Result produceResult = new Result();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }
        if (UserEndPoint == null || UserEndPoint.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        String url = UserEndPoint + "jsonchangeemail";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonChangeUserEmail");

            xmlSer.startTag(null, "UserId");
            xmlSer.text(userId);
            xmlSer.endTag(null, "UserId");

            xmlSer.startTag(null, "NewEmail");
            xmlSer.text(newEmail);
            xmlSer.endTag(null, "NewEmail");

            xmlSer.endTag("http://tempuri.org/", "JsonChangeUserEmail");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null)
            {
                produceResult = new Result(jsonResult);
                boolean operation = (produceResult.isSuccess() == false) ? true:false;
                if (produceResult.getReason().equals("Access Denied") & operation == true)
                {
                    produceResult.setReason("Your current Server version doesn't support this functionality");
                }
                else if (produceResult.isSuccess())
                {
                    // overwrite user name in settings
                    GladSettings ldb = new GladSettings();
                    // The new email replaces UserName in settings, username in the shared
                    // preferences and the user name on the application object, so the three copies
                    // stay the same.
                    ldb.SetSettings("UserName", newEmail);
                    ldb.Close();

                    // The preferences file is the private one that ClientWebLogin reads for the
                    // user id, so the next web login uses the new email.
                    SharedPreferences sharedPreferences = MainActivity.mThisActivity.getSharedPreferences("dalrenex", MainActivity.mThisActivity.MODE_PRIVATE);
                    if (sharedPreferences != null)
                    {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("username", newEmail);
                        editor.commit();
                    }
                    if (MainActivity.mThisActivity.getApplicationContext() != null)
                    {
                        ((MainApplication) MainActivity.mThisActivity.getApplicationContext()).setUsername(newEmail);
                    }
                }
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, jsonChangeEmail: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }

        return produceResult;
    }

    /**
     * Sets a user's password by sending the given hash as the Password element to jsonresetsetpwd.
     * The same Access Denied rewrite applies, and nothing is stored locally.
     */
    public Result jsonResetSetPwd (String userName, String pwdHash)
    {
        Result produceResult = new Result();
        if (x_glad_token == null || x_glad_token.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }
        if (UserEndPoint == null || UserEndPoint.length() == 0)
        {
            produceResult.setSuccess(true);
            return produceResult;
        }

        String url = UserEndPoint + "jsonresetsetpwd";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "ResetUserPassword");

            xmlSer.startTag(null, "UserName");
            xmlSer.text(userName);
            xmlSer.endTag(null, "UserName");

            xmlSer.startTag(null, "Password");
            xmlSer.text(pwdHash);
            xmlSer.endTag(null, "Password");

            xmlSer.endTag("http://tempuri.org/", "ResetUserPassword");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(url, xmlStr.toString());
            if (jsonResult != null)
            {
                produceResult = new Result(jsonResult);
                boolean operation = (produceResult.isSuccess() == false)?true:false;
                if (produceResult.getReason().equals("Access Denied") & operation == true)
                {
                    produceResult.setReason("Your current Server version doesn't support this functionality");
                }
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, jsonResetSetPwd " +e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }


    /**
     * Queries branding by email at an address given by the caller, before the endpoint is known.
     * Some failures count as success, so login can go on without branding, and three exception
     * texts are turned into localized access point messages. On a final success, UserEndPoint is
     * built from the address.
     */
    public BrandingSettingsResult GetBrandingSettings(String serverAddress, String email, Context context)
    {
        BrandingSettingsResult brandingSettings = new BrandingSettingsResult();

        String brandingUrl = serverAddress + "/namespace/n.svc/getbrandingsettingsbyemail";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();

        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "GetBrandingSettingsByUserEmail");

            xmlSer.startTag(null, "Email");
            xmlSer.text(email);
            xmlSer.endTag(null, "Email");

            xmlSer.endTag("http://tempuri.org/", "GetBrandingSettingsByUserEmail");
            xmlSer.endDocument();
            xmlSer.flush();

            JSONObject jsonResult = JsonHttpPost(brandingUrl, xmlStr.toString());
            if (jsonResult != null)
            {
                brandingSettings = new BrandingSettingsResult(jsonResult);
                // getString throws when Reason is missing, which sends such a reply to the catch
                // as a failure.
                String failureReason = jsonResult.getString("Reason");
                // NOT_FOUND counts as success whatever the success flag says, while the
                // URL-as-reason case counts only when the flag shows failure.
                if ((failureReason.equals("NOT_FOUND"))
                        || (brandingSettings.isSuccess() == false && failureReason.equals(brandingUrl)))

                {
                    // branding API not available, go on with login
                    brandingSettings.setSuccess(true);

                }
                else if ((brandingSettings.isSuccess() == false) && (failureReason.equals("java.lang.String cannot be cast to org.json.JSONObject")))
                {
                    // This cast text is mapped to the string resource about http versus https; a
                    // certificate path validation error gets the reverse message below.
                    brandingSettings.setReason(context.getString(R.string.access_point_http_vs_https));
                }
                else if ((brandingSettings.isSuccess() == false) && (failureReason.contains("java.security.cert.CertPathValidatorException")))
                {
                    brandingSettings.setReason(context.getString(R.string.access_point_https_vs_http));
                }
                else if ((brandingSettings.isSuccess() == false) && (failureReason.contains("Invalid access point")))
                {
                    brandingSettings.setReason(context.getString(R.string.invalid_access_point));
                }
                else
                {
                    // treat as success when pin or biometric unlock is enabled
                    boolean isBioMetricEnabled = BiometricUtils.isBiometricEnabled();
                    boolean isPinEnabled = BiometricUtils.isPinEnabled();
                    // A failure not matched above still becomes success when biometric or PIN
                    // unlock is enabled, and its reason stays set.
                    if ((brandingSettings.isSuccess() == false) & (isBioMetricEnabled == true || isPinEnabled == true))
                    {
                        brandingSettings.setSuccess(true);
                    }
                }


            }
            else
            {
                brandingSettings.setSuccess(false);
                brandingSettings.setReason("Json NULL");
            }

            // The endpoint is replaced only on success, including the successes mapped above.
            if (brandingSettings.isSuccess() == true)
            {
                // update endPoint value if success
                UserEndPoint = serverAddress + "/namespace/n.svc/";
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, GetBrandingSettings: " + e.getMessage());
            brandingSettings.setSuccess(false);
            brandingSettings.setReason(e.getMessage());
        }

        return brandingSettings;
    }


    /**
     * Client login with a web session id
     * @param SessionID
     */
    public LoginResult ClientWebLogin(String SessionID)
    {
        // Logs in with a web session id. The user id comes from the username in the app's shared
        // preferences, empty when unset, and feeds the same user-specific cache lookup as
        // JsonSecondLogin.
        String url = UserEndPoint + "jsonclientweblogin";
        XmlSerializer xmlSer = Xml.newSerializer();
        StringWriter xmlStr = new StringWriter();
        JSONObject jsonResult = null;
        Object t;

        // get user name
        SharedPreferences sharedPreferences = MainActivity.mThisActivity.getSharedPreferences("dalrenex", MainActivity.mThisActivity.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            this.UserId = sharedPreferences.getString("username", "");
        }
        LoginResult produceResult = new LoginResult();
        String oldUserEndPoint = UserEndPoint;
        // check if token already exists
        try
        {
            GladSettings ldb = new GladSettings();
            UserEndPoint = ldb.GetSetting(UserId + "lendpoint" + oldUserEndPoint);
            x_glad_token = ldb.GetSetting(UserId + "ltoken" + oldUserEndPoint);
            ldb.Close();

            // On a cache hit, success is returned at once and the session id is not used.
            if (UserEndPoint != null && x_glad_token != null)
            {
                produceResult.setSuccess(true);
                return produceResult;
            }
            else
            {
                // Restores the endpoint because a failed lookup left it null.
                UserEndPoint = oldUserEndPoint;
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, ClientWebLogin 1: " + e.getMessage());
        }


        try
        {
            xmlSer.setOutput(xmlStr);
            xmlSer.startDocument("UTF-8", null);
            xmlSer.setPrefix("", "http://tempuri.org/");
            xmlSer.startTag("http://tempuri.org/", "JsonClientWebLoginEx");

            xmlSer.startTag(null, "WebSessionId");
            xmlSer.text(SessionID);
            xmlSer.endTag(null, "WebSessionId");

            xmlSer.endTag("http://tempuri.org/", "JsonClientWebLoginEx");
            xmlSer.endDocument();
            xmlSer.flush();
            String values = xmlStr.toString();

            // set glad client
            x_glad_client = "android," + Build.MODEL + " - " + Build.VERSION.RELEASE;
            x_glad_agent = getAgentString();

            jsonResult = JsonHttpPost(url, values);
            if (jsonResult != null)
            {
                try
                {
                    // A reply without JsonClientWebLoginExResult makes get throw; the resulting
                    // null sends control to the Reason branch, which returns before caching.
                    t = jsonResult.get("JsonClientWebLoginExResult");
                }
                catch (Exception e)
                {
                    t = null;
                    Log.e("GladProvider", "WcFClientLibStorage, ClientWebLogin 2: " + e.getMessage());
                }

                if (t == null)
                {
                    produceResult.setSuccess(false);
                    produceResult.setReason(jsonResult.getString("Reason"));
                    return produceResult;
                }
                else
                {
                    // Any JsonClientWebLoginExResult is taken whole, as in JsonSecondLogin.
                    produceResult = new LoginResult(jsonResult.getJSONObject("JsonClientWebLoginExResult"));

                }
            }
            else
            {
                produceResult.setSuccess(false);
                produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, ClientWebLogin 3: " + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }


        // Caching and clearing then use the plain lendpoint and ltoken keys, as in JsonLogin.
        if (produceResult.isSuccess())
        {
            UserEndPoint = produceResult.getNSEndPoint();
            x_glad_token = produceResult.getCookie();
            // cache token && namespace endpoint
            try
            {
                GladSettings ldb = new GladSettings();
                ldb.SetSettings("lendpoint", UserEndPoint);
                ldb.SetSettings("ltoken", x_glad_token);
                ldb.Close();
            }
            catch (Exception e)
            {
                Log.e("GladProvider", "WcFClientLibStorage, ClientWebLogin 4: " + e.getMessage());
            }
        }
        else
        {
            // remove offline token
            try
            {
                GladSettings ldb = new GladSettings();
                ldb.DelSettings("lendpoint");
                ldb.DelSettings("ltoken");
                ldb.Close();
            }
            catch (Exception e)
            {
                Log.e("GladProvider", "WcFClientLibStorage, ClientWebLogin 5: " + e.getMessage());
            }
        }
        return produceResult;
    }

    /**
     * Reads extra file details with a GET on filemoreinfo/<path>. altpath must not be null, since
     * startsWith runs before the try.
     */
    public GetFileMoreInfoResult JsonGetFileMoreInfo(String altpath)
    {
        GetFileMoreInfoResult fileMoreInfoResult = new GetFileMoreInfoResult();
        String keyPart = altpath;
        if (keyPart.startsWith("/"))
            keyPart = altpath.substring(1);     // don't encode the leading /

        try
        {
            // The slash is not allowed by this Uri.encode call, so a/b.txt is sent as
            // filemoreinfo/a%2Fb.txt.
            JSONObject resp = JSONGet(UserEndPoint + "filemoreinfo/" + Uri.encode(keyPart, "UTF-8"));
            if (resp.has("GetFileMoreInfoResult"))
            {
                fileMoreInfoResult = new GetFileMoreInfoResult(resp.getJSONObject("GetFileMoreInfoResult"));
            }
            else
            {
                fileMoreInfoResult.setSuccess(false);
                if (resp.has("Reason"))
                    fileMoreInfoResult.setReason(resp.getString("Reason"));
                else
                    fileMoreInfoResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, filemoreinfo/" + e.getMessage());
            fileMoreInfoResult.setSuccess(false);
            fileMoreInfoResult.setReason(e.getMessage());
        }
        return fileMoreInfoResult;
    }

    /**
     * Reads the tags of a path with a GET on tag followed by the form-encoded path, so /a b
     * becomes tag%2Fa+b.
     */
    public TagResult JsonGetFileTags(String altpath)
    {
        TagResult tagResult = new TagResult();
        String keyPart = altpath;

        try
        {
            JSONObject resp = JSONGet(UserEndPoint + "tag" + URLEncoder.encode(keyPart, "UTF-8"));
            if (resp.has("GetFileTagsResult"))
            {
                tagResult = new TagResult(resp.getJSONObject("GetFileTagsResult"));
            }
            else
            {
                tagResult.setSuccess(false);
                if (resp.has("Reason"))
                    tagResult.setReason(resp.getString("Reason"));
                else
                    tagResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, tag" + e.getMessage());
            tagResult.setSuccess(false);
            tagResult.setReason(e.getMessage());
        }
        return tagResult;
    }

    /**
     * Sends a GET to the same tag URL as JsonGetFileTags and reads GetFileTagsResult from the
     * reply, with the same fallback to Reason or Json NULL.
     */
    public TagResult JsonAddFileTags(String altpath, String TagToinsert)
    {
        TagResult tagResult = new TagResult();
        try
        {
            String keyPart = altpath;
            // do the encoding
            keyPart = URLEncoder.encode(keyPart, "UTF-8");
            String encodeUrl = UserEndPoint + "tag" + keyPart;

            JSONObject req = new JSONObject();
            req.put("Path",altpath);
            req.put("Tag",TagToinsert);
            JSONObject resp = JSONGet(encodeUrl);

            if (resp.has("GetFileTagsResult"))
            {
                tagResult = new TagResult(resp.getJSONObject("GetFileTagsResult"));
            }
            else
            {
                tagResult.setSuccess(false);
                if (resp.has("Reason"))
                    tagResult.setReason(resp.getString("Reason"));
                else
                    tagResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, tag" + e.getMessage());
            tagResult.setSuccess(false);
            tagResult.setReason(e.getMessage());
        }
        return tagResult;
    }

    /**
     * Deletes a tag with a DELETE request. The path, ?tag= and the tag name are form-encoded
     * together, so /a with tag x becomes tag%2Fa%3Ftag%3Dx.
     */
    public TagResult JsonDelFileTag(String altpath, String TagToDelete)
    {
        TagResult tagResult = new TagResult();

        try
        {
            String keyPart = altpath + "?tag=" + TagToDelete;
            // do the encoding
            keyPart = URLEncoder.encode(keyPart, "UTF-8");
            String encodeUrl = UserEndPoint + "tag" + keyPart;
            JSONObject resp = JSONDelete(encodeUrl);

            if (resp.has("DelFileTagsResult"))
            {
                tagResult = new TagResult(resp.getJSONObject("DelFileTagsResult"));
            }
            else
            {
                tagResult.setSuccess(false);
                if (resp.has("Reason"))
                    tagResult.setReason(resp.getString("Reason"));
                else
                    tagResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, tag" + e.getMessage());
            tagResult.setSuccess(false);
            tagResult.setReason(e.getMessage());
        }
        return tagResult;
    }

    /**
     * Asks whether a path can be shared by posting {Path: altpath} as JSON to jsoncanshare.
     */
    public Result JsonCanShare(String altpath)
    {
        Result produceResult = new Result();
        try
        {
            String encodeUrl = UserEndPoint + "jsoncanshare";
            JSONObject req = new JSONObject();
            req.put("Path",altpath);
            JSONObject resp = JsonHttpPost(encodeUrl, req);

            if (resp.has("JsonCanShareResult"))
            {
                produceResult = new Result(resp.getJSONObject("JsonCanShareResult"));
            }
            else
            {
                produceResult.setSuccess(false);
                if (resp.has("Reason"))
                    produceResult.setReason(resp.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, jsoncanshare" + e.getMessage());
            produceResult.setSuccess(false);
            produceResult.setReason(e.getMessage());
        }
        return produceResult;
    }

    /**
     * Checks whether the password is correct for the user
     * @param userId
     * @param password
     */
    public Result ValidateUserPassword(String userId, String password)
    {
        Result ret = new Result();
        // File.separatorChar is / on Android, so the URL is users/<userId>/password/validate, with
        // userId inserted unencoded.
        String encodeUrl = UserEndPoint + "users/" + userId+ File.separatorChar+"password/validate";
        try {
            JSONObject req = new JSONObject();
            req.put("password",password);
            // Only JSONException is caught here, so other exceptions, including those from a null
            // reply, reach the caller.
            JSONObject resp = JsonHttpPost(encodeUrl, req);

            if (resp.has("ValidateUserPasswordResult"))
            {
                ret = new Result(resp.getJSONObject("ValidateUserPasswordResult"));
            }
            else
            {
                ret.setSuccess(false);
                if (resp.has("Reason"))
                    ret.setReason(resp.getString("Reason"));
                else
                    ret.setReason("Json NULL");
            }

        } catch (JSONException ex) {
            Log.e("API", "ValidateUserPassword: " + encodeUrl);
            ex.printStackTrace();
            ret.setSuccess(false);
            ret.setReason(ex.getMessage());
        }
        return ret;
    }

    /**
     * Modify user password by user Id
     * @param userId
     * @param newPassword
     */
    public Result PatchUserPassword(String userId, String newPassword)
    {
        Result ret = new Result();
        // The same URL shape without validate, sent with PATCH through JSONPatch, with the same
        // narrow catch as ValidateUserPassword.
        String encodeUrl = UserEndPoint + "users/" + userId+ File.separatorChar+"password";
        try {
            JSONObject req = new JSONObject();
            req.put("password",newPassword);
            JSONObject resp = JSONPatch(encodeUrl, req);

            if (resp.has("PatchUserPasswordResult"))
            {
                ret = new Result(resp.getJSONObject("PatchUserPasswordResult"));
            }
            else
            {
                ret.setSuccess(false);
                if (resp.has("Reason"))
                    ret.setReason(resp.getString("Reason"));
                else
                    ret.setReason("Json NULL");
            }

        } catch (JSONException ex) {
            Log.e("API", "PatchUserPassword: " + encodeUrl);
            ex.printStackTrace();
            ret.setSuccess(false);
            ret.setReason(ex.getMessage());
        }
        return ret;
    }

    /**
     * Reads the shares of a path with a GET on shares/<encoded path>, the leading slash removed.
     * The encoded path is also placed in x_glad_altpath and reset to null in finally.
     */
    public PeerACLResult getShares(String altPath)
    {
        PeerACLResult peerACLResult = new PeerACLResult();

        String keyPart = altPath;

        if (keyPart.startsWith("/"))
            keyPart = altPath.substring(1);     // don't encode the leading /

        try
        {
            // Slashes are escaped as well, so /a/b becomes shares/a%2Fb.
            keyPart = Uri.encode(keyPart, "UTF-8");
            x_glad_altpath = keyPart;

            JSONObject resp = JSONGet(UserEndPoint + "shares/" + keyPart);
            if (resp.has("GetSharesResult"))
            {
                peerACLResult = new PeerACLResult(resp.getJSONObject("GetSharesResult"));
            }
            else
            {
                peerACLResult.setSuccess(false);
                if (resp.has("Reason"))
                    peerACLResult.setReason(resp.getString("Reason"));
                else
                    peerACLResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, shares/" + e.getMessage());
            peerACLResult.setSuccess(false);
            peerACLResult.setReason(e.getMessage());
        }
        finally
        {
            x_glad_altpath = null;
        }

        return peerACLResult;
    }

    /**
     * Deletes a file-request share with a DELETE on shares/filerequest/<PkId>. The encoded path
     * goes only in x_glad_altpath, which, unlike in getShares, stays set afterwards.
     */
    public PeerACLResult delSharesFileRequestResult(String altPath, String PkId)
    {
        PeerACLResult peerACLResult = new PeerACLResult();
        String keyPart = altPath;
        if (keyPart.startsWith("/"))
            keyPart = altPath.substring(1);     // don't encode the leading /

        try
        {
            keyPart = Uri.encode(keyPart, "UTF-8");
            x_glad_altpath = keyPart;

            JSONObject resp = JSONDelete(UserEndPoint + "shares/filerequest/" + PkId);
            if (resp.has("DelSharesFileRequestResult"))
            {
                peerACLResult = new PeerACLResult(resp.getJSONObject("DelSharesFileRequestResult"));
            }
            else
            {
                peerACLResult.setSuccess(false);

                if (resp.has("Reason"))
                    peerACLResult.setReason(resp.getString("Reason"));
                else
                    peerACLResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, shares/filerequest/" + e.getMessage());
            peerACLResult.setSuccess(false);
            peerACLResult.setReason(e.getMessage());
        }

        return peerACLResult;
    }

    public GetGroupPolicyResult JsonGetTenantPolicy()
    {
        GetGroupPolicyResult getGroupPolicyResult = new GetGroupPolicyResult();
        try
        {
            // A reply without GetGroupPolicyResult, and the catch as well, only set the reason, so
            // the success flag keeps the starting value of GetGroupPolicyResult.
            JSONObject resp = JSONGet(UserEndPoint + "getgrouppolicy");
            if (resp.has("GetGroupPolicyResult"))
            {
                getGroupPolicyResult = new GetGroupPolicyResult(resp.getJSONObject("GetGroupPolicyResult"));
            }
            else
            {
                // success flag is left untouched here
                if (resp.has("Reason"))
                    getGroupPolicyResult.setReason(resp.getString("Reason"));
                else
                    getGroupPolicyResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, getgrouppolicy" + e.getMessage());
            getGroupPolicyResult.setReason(e.getMessage());
        }

        return getGroupPolicyResult;
    }


    /**
     * Returns the page count from the x-glad-pagecount header of a GET on a page URL. It returns 1
     * when the header is absent or the request fails.
     */
    public int getPageCount(String lpappurl)
    {
        URL url = null;
        try
        {
            url = new URL(lpappurl);

            HttpURLConnection urlConn = null;
            urlConn = getHttpConnection(url);
            urlConn.setRequestMethod("GET");
            // Only the token header is set here, without AddHeaders.
            urlConn.setRequestProperty("x-glad-token", x_glad_token);

            int pgpos = 1;
            // getHeaderField connects and sends the request. A non-numeric header value makes
            // parseInt throw NumberFormatException, which none of the catches below handle.
            String pageCountStr = urlConn.getHeaderField("x-glad-pagecount");

            Log.d("Glide", "GetPageImageFromCloud url: " + lpappurl);
            Log.d("Glide", "GetPageImageFromCloud lib: " + pageCountStr);

            if (pageCountStr != null)
            {
                pgpos = Integer.parseInt(pageCountStr);
            }

            return pgpos;
        }
        catch (ProtocolException e)
        {
            e.printStackTrace();
            return 1;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return 1;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 1;
        }
    }



    /**
     * Builds a Glide URL for a user's avatar with the token as a header, returning null if the URL
     * cannot be built.
     */
    public GlideUrl getAvatarURL(String userName, String size)
    {
        GlideUrl urlStr = null;
        try
        {

            int protocoleOffset = UserEndPoint.indexOf("/namespace");
            // If /namespace is absent, indexOf returns -1 and substring throws; the catch then
            // turns this into a null return.
            String webSite = UserEndPoint.substring(0, protocoleOffset);
            String uri = webSite + "/storage/avarta.dn?u=" + Uri.encode(userName) + size;

            Log.i("Glide", "Uri is " + uri);

            urlStr = new GlideUrl(uri, new LazyHeaders.Builder()
                    .addHeader("x-glad-token", this.x_glad_token)
                    .build());
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "MainActivity, getGlideUrlByPath: " + e.getMessage());
        }

        return urlStr;
    }

    /**
     * Lists a user's devices with a GET on users/<form-encoded id>/devices. On an exception only a
     * log line is written, so the result stays as constructed.
     */
    public UserDevicesResult getUserDevices(String userId)
    {
        UserDevicesResult produceResult = new UserDevicesResult();
        try
        {
            String url = UserEndPoint + "users/" + URLEncoder.encode(userId, "UTF-8") + "/devices";
            JSONObject resp = JSONGet(url);

            if (resp.has("GetUserDevicesResult"))
            {

                produceResult = new UserDevicesResult(resp.getJSONObject("GetUserDevicesResult"));
            }
            else
            {
                produceResult.setSuccess(false);

                if (resp.has("Reason"))
                    produceResult.setReason(resp.getString("Reason"));
                else
                    produceResult.setReason("Json NULL");
            }
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "getUserDevices: " + e.getMessage());
        }

        return produceResult;
    }


    /**
     * Checks the service with a GET on helloworld and a 10-second connect timeout. Only status 200
     * counts; otherwise the status or exception text is left in
     * MainActivity.mThisActivity.invalidReason.
     */
    public boolean helloWorld()
    {
        try
        {
            String url = UserEndPoint + "helloworld";
            HttpURLConnection urlConnection = getHttpConnection(new URL(url));
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");

            // getResponseCode opens the connection and waits for the reply, so a redirect or any
            // status other than 200 returns false.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == 200)
                return true;

            MainActivity.mThisActivity.invalidReason = "ResponseCode: " + responseCode;
            return false;

        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibStorage, helloworld" + e.getMessage());
            MainActivity.mThisActivity.invalidReason = e.getMessage();
            return false;
        }

    }

}
