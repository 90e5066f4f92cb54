/*
 * Sends POST, PATCH, DELETE and GET requests and turns each reply into a JSONObject. Header values
 * live in per-instance fields, plus the static Filter, and AddHeaders copies every one that is set
 * onto the connection before the request is sent. getHttpConnection picks a pinned-key TLS
 * connection when MainActivity.m_certpins has entries and a plain connection otherwise.
 * JsonGetObjectFromResponse reads the body with readFromInputStream and parses it. Almost every
 * failure comes back as an object with Success false and a Reason string rather than as an
 * exception.
 */
package com.dalrenex.client;

import android.util.Log;

import com.dalrenex.triofox.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WcfClientLibBase {
    public final String defaultns = "http://tempuri.org/";
    public String UserEndPoint = null;
    public String UserId = "";
    String AppEndpoint = null;
    String QuotaEndPoint = null;
    /**
     * Static, so the value is shared by every instance, and AddHeaders sends it as x-glad-filter
     * on every request from any client once it is set.
     */
    public static String Filter;

    /**
     * Holds the URL-encoded value from setX_glad_altpath, which AddHeaders sends as it is.
     */
    String x_glad_altpath = null;

    public String x_glad_token = null;
    public String x_glad_hostname = null;
    public String x_glad_client = null;
    public String x_glad_brandingid = null;
    public String x_glad_agent = null;
    public String x_glad_date = null;
    public String x_glad_origin = null;
    public String x_glad_lastchange = null;
    public String x_glad_hostid = null;
    public String x_glad_currentver = null;
    public String x_glad_refresh = null;
    String x_glad_sys_token = null;
    public String x_glad_showdeleted = null;
    String x_glad_storeconfig = null;
    String x_glad_homeconfig = null;
    String x_glad_useragent = null;
    String x_glad_etag;
    String x_glad_size;
    public void setUserEndPoint(String uep)
    {
        this.UserEndPoint = uep;
    }

    /**
     * Encodes with UTF-8 form encoding, so "a b/c" is stored as "a+b%2Fc". If the encoding is
     * refused, the raw value is stored instead so the header is still sent.
     */
    public void setX_glad_altpath(String altpath)
    {
        try
        {
            x_glad_altpath = URLEncoder.encode(altpath, "UTF-8");
        }catch (UnsupportedEncodingException e)
        {
            Log.e("GladProvider", "WcFClientLibBase, setX_glad_altpath: "+e.getMessage());
            x_glad_altpath = altpath;
        }
    }

    /**
     * Removes every carriage return and line feed so the value fits on one header line, for
     * example "a\r\nb" becomes "ab". A null value is returned unchanged so the field stays unset.
     */
    private static String StripCR(String lcl)
    {
        if (lcl == null)
            return lcl;
        lcl = lcl.replaceAll("\r", "");
        lcl = lcl.replaceAll("\n", "");
        return lcl;
    }

    /**
     * Passed through StripCR because a line break inside a header value would end the header
     * early.
     */
    public void setX_glad_storeconfig(String storeConfig)
    {
        this.x_glad_storeconfig = StripCR(storeConfig);;
    }

    public void setX_glad_homeconfig (String homeConfig)
    {
        this.x_glad_homeconfig = StripCR(homeConfig);;
    }

    /**
     * Must run before the body stream or response is opened, since request properties cannot be
     * added once the connection is made; every caller here calls it before getOutputStream or
     * JsonGetObjectFromResponse. A field left null produces no header.
     */
    protected void AddHeaders(HttpURLConnection conn)
    {
        if (x_glad_token != null)
            conn.addRequestProperty("x-glad-token", x_glad_token);

        if (x_glad_hostname != null)
            conn.addRequestProperty("x-glad-hostname",x_glad_hostname);

        if (Filter != null)
            conn.addRequestProperty("x-glad-filter", Filter);

        if (x_glad_lastchange != null)
            conn.addRequestProperty("x-glad_lastchange", x_glad_lastchange);
        if (x_glad_hostid != null)
            conn.addRequestProperty("x-glad-hostid", x_glad_hostid);
        if (x_glad_currentver != null)
            conn.addRequestProperty("x-glad_currentver", x_glad_currentver);

        if (x_glad_client != null)
            conn.addRequestProperty("x-glad-client", x_glad_client);

        if (x_glad_agent != null)
            conn.addRequestProperty("x-glad-agent", x_glad_agent);

        if (x_glad_storeconfig != null)
            conn.addRequestProperty("x-glad-storeconfig", x_glad_storeconfig);

        if (x_glad_homeconfig != null)
            conn.addRequestProperty("x-glad-homeconfig", x_glad_homeconfig);

        if (x_glad_sys_token != null)
            conn.addRequestProperty("x-glad-systok", x_glad_sys_token);

        if (x_glad_altpath != null)
            conn.addRequestProperty("x-glad-altpath", x_glad_altpath);

        if (x_glad_useragent != null)
            conn.addRequestProperty("x-glad-useragent", x_glad_useragent);

        // These checks also treat an empty string as unset, so clearing a value with "" stops the
        // header from being sent.
        if (x_glad_etag != null && x_glad_etag.length() != 0)
            conn.addRequestProperty("x-glad-etag", x_glad_etag);

        if (x_glad_size != null && x_glad_size.length() != 0)
            conn.addRequestProperty("x-glad-size", x_glad_size);

        // The branding id is sent only when it is longer than 20 characters, so a 20-character or
        // empty id is dropped.
        if (x_glad_brandingid != null && x_glad_brandingid.length() > 20)
            conn.addRequestProperty("x-branding-id", x_glad_brandingid);

        if (x_glad_date != null && x_glad_date.length() > 0)
            conn.addRequestProperty("x-glad-date", x_glad_date);

        if (x_glad_origin != null && x_glad_origin.length() > 0)
            conn.addRequestProperty("x-glad-origin", x_glad_origin);

        if (x_glad_refresh != null && x_glad_refresh.length() > 0)
            conn.addRequestProperty("x-glad-refresh", x_glad_refresh);

        if (x_glad_showdeleted != null && x_glad_showdeleted.length() > 0)
            conn.addRequestProperty("x-glad-showdeleted", x_glad_showdeleted);
    }

    /**
     * Posts a string body with an XML content type and returns the parsed reply. On any exception
     * it returns Success false, using toString as the Reason when the exception has no message. It
     * returns null only if that error object cannot be built.
     */
    public JSONObject JsonHttpPost(String url, String content)
    {
        try
        {
            URL url1 = new URL(url);
            HttpURLConnection conn = getHttpConnection(url1);
            // setDoOutput has to be set before getOutputStream, or the connection refuses to give
            // a body stream.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
            conn.setRequestMethod("POST");
            AddHeaders(conn);
            // For URLs containing "peerenumshareacl", an extra header is added when the static
            // MainActivity.mThisActivity reports that the current share is a folder. This reads
            // that activity field, so it must already be set.
            if(url.contains("peerenumshareacl"))
                if(MainActivity.mThisActivity.mCurrentShareIsFolder)
                    conn.setRequestProperty("x-glad-fodler", "true");

            byte[] outputBytes = content.getBytes(StandardCharsets.UTF_8);
            // The fixed length is the encoded byte count, not the character count: "é" is one
            // character but two UTF-8 bytes, and a wrong count would break the request.
            conn.setFixedLengthStreamingMode(outputBytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(outputBytes);
            out.flush();
            // The body is closed before the reply is read, so the whole declared length has been
            // written when the response is requested.
            out.close();

            return JsonGetObjectFromResponse(conn);

        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibBase, JsonHttpPost: " + e.getMessage());
            String msg = e.getMessage();
            if (msg == null)
                msg = e.toString();
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("Success", false);
                obj.put("Reason", msg);
                return obj;
            }
            catch (JSONException e1)
            {
                Log.e("GladProvider", "WcFClientLibBase, JsonHttpPost: " + e1.getMessage());
            }
        }
        return null;
    }

    /**
     * Same flow as the string overload, but the body is content.toString() sent with a JSON
     * content type.
     */
    public JSONObject JsonHttpPost(String url, JSONObject content)
    {
        try
        {
            URL url1 = new URL(url);
            HttpURLConnection conn = getHttpConnection(url1);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestMethod("POST");
            AddHeaders(conn);
            if(url.contains("peerenumshareacl"))
                if(MainActivity.mThisActivity.mCurrentShareIsFolder)
                    conn.setRequestProperty("x-glad-fodler", "true");

            String jsonString = content.toString();
            byte[] outputBytes = jsonString.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(outputBytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(outputBytes);
            out.flush();
            out.close();

            return JsonGetObjectFromResponse(conn);
        }
        catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibBase, JsonHttpPost: " + e.getMessage());
            String msg = e.getMessage();
            if (msg == null)
                msg = e.toString();
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("Success", false);
                obj.put("Reason", msg);
                return obj;
            }
            catch (JSONException e1)
            {
                Log.e("GladProvider", "WcFClientLibBase, JsonHttpPost: " + e1.getMessage());
            }
        }
        return null;
    }

    /**
     * Same flow as the JSON post, using the PATCH method. On failure the Reason is the raw
     * exception message; with org.json, putting a null value removes the key, so a message-less
     * exception yields an object without Reason.
     */
    public JSONObject JSONPatch(String url, JSONObject content)
    {
        try
        {
            URL url1 = new URL(url);
            HttpURLConnection conn = getHttpConnection(url1);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestMethod("PATCH");
            AddHeaders(conn);
            if(url.contains("peerenumshareacl"))
                if(MainActivity.mThisActivity.mCurrentShareIsFolder)
                    conn.setRequestProperty("x-glad-fodler", "true");

            String jsonString = content.toString();
            byte[] outputBytes = jsonString.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(outputBytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(outputBytes);
            out.flush();
            out.close();

            return JsonGetObjectFromResponse(conn);
        }
        catch(Exception e)
        {
            String msg = e.getMessage();
            JSONObject obj = new JSONObject();
            try {
                obj.put("Success", false);
                obj.put("Reason", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Sends no body, so setDoOutput and a content type are not needed. Errors are folded into
     * Success false the same way as in JSONPatch.
     */
    public JSONObject JSONDelete(String url)
    {
        try
        {
            URL url1 = new URL(url);
            HttpURLConnection conn = getHttpConnection(url1);
            conn.setRequestMethod("DELETE");
            AddHeaders(conn);

            return JsonGetObjectFromResponse(conn);
        }
        catch(Exception e)
        {
            String msg = e.getMessage();
            JSONObject obj = new JSONObject();
            try {
                obj.put("Success", false);
                obj.put("Reason", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Plain GET with the shared headers. The reply or error is shaped exactly as in JSONDelete.
     */
    public JSONObject JSONGet(String url)
    {
        try
        {
            URL url1 = new URL(url);
            HttpURLConnection conn = getHttpConnection(url1);
            conn.setRequestMethod("GET");
            AddHeaders(conn);

            return JsonGetObjectFromResponse(conn);
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            JSONObject obj = new JSONObject();
            try {
                obj.put("Success", false);
                obj.put("Reason", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * When pins are present, a TLS context whose only trust manager is PubKeyManager is built and
     * installed on this connection alone. If that throws, for example when an http URL fails the
     * HttpsURLConnection cast, the error is logged and null is returned. The caller's next call on
     * it then throws NullPointerException, which its catch turns into Success false.
     */
    public static HttpURLConnection getHttpConnection(URL url1) throws IOException {
        HttpURLConnection conn = null;
        //use certificate pin client
        if (MainActivity.m_certpins != null && MainActivity.m_certpins.size() > 0)
        {
            try
            {
                TrustManager[] trustCertificates = new TrustManager[] {
                        new PubKeyManager()
                };

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustCertificates, null);
                conn = (HttpsURLConnection) url1.openConnection();
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }
            catch (Exception er)
            {
                Log.e("GladProvider", "WcFClientLibBase, getHttpConnection: " + er.getMessage());
            }
        }
        else
        {
            // With no pins, https URLs use the platform's default certificate checks.
            conn = (HttpURLConnection) url1.openConnection();
        }
        return conn;
    }

    /**
     * Reads with the platform default charset and joins lines with no separator, so "a\nb" becomes
     * "ab"; JSON bodies still parse because line breaks between tokens carry no meaning. Returns
     * null if a read fails partway.
     */
    public static String readFromInputStream(InputStream inputStream) {
        //Create a reader by wrapping the InputStreamInstance
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        //Stringbuilder is a mutable squence of characters
        StringBuilder result = new StringBuilder();
        String line;
        try {
            //loop until input stream is read
            while((line=reader.readLine())!=null){
                result.append(line);
            }
        } catch (IOException e) {
            Log.e("GladProvider","WcFClientLibBase, readFromInputStream: "+e.getMessage());
            return null;
        }
        return result.toString();
    }

    /**
     * Used as the Reason when the reply cannot be read. getInputStream throws IOException for HTTP
     * error statuses, so 4xx and 5xx replies also end up with this reason.
     */
    public static final String INVALID_ACCESS_POINT = "Invalid access point";

    private static JSONObject JsonGetObjectFromResponse(HttpURLConnection conn) {
        try {
            InputStream in = conn.getInputStream();
            // A null stream yields a null result rather than an error object, so callers must
            // handle null.
            if (in == null) {
                return null;
            }
            String inputstring = readFromInputStream(in);
            // nextValue may produce a JSONArray or a plain value. The cast then throws
            // ClassCastException, which the general catch below reports as Success false with that
            // message.
            Object answer = new JSONTokener(inputstring).nextValue();
            return (JSONObject) answer;
        }catch (IOException e) {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("Success", false);
                obj.put("Reason", INVALID_ACCESS_POINT);
                return obj;
            }
            catch (JSONException jsonException)
            {
                jsonException.printStackTrace();
                return null;
            }
        }catch (Exception e)
        {
            Log.e("GladProvider", "WcFClientLibBase, JsonGetObjectFromResponse: " + e.getMessage());
            String msg = e.getMessage();
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("Success", false);
                obj.put("Reason", msg);
                return obj;
            }
            catch (JSONException e1)
            {
                Log.e("GladProvider", "WcFClientLibBase, JsonGetObjectFromResponse Return: " + e1.getMessage());
                return null;
            }
        }
    }

    /**
     * Applies three character swaps in order: spaces become %20, '+' becomes ':' and '#' becomes
     * '|'. For example, "a b+c#d" becomes "a%20b:c|d". No other characters are encoded.
     */
    protected static String gEncodeUrl(String str)
    {
        str = str.replace(" ", "%20");
        str = str.replace('+', ':');
        str = str.replace('#', '|');
        return str;
    }
}
