/*
 * Uploads a local file to the server with an HTTP PUT, streaming it in 1024-byte chunks under a
 * fixed content length, and then updates the file manager's cache and dirty flags for it.
 * UploadFile reads the stored token and endpoint, derives the upload URL and starts the task
 * without waiting for it. Each request carries the token, the URL-encoded alt path and a
 * per-install host id. A status of 300 or above shows a toast on the UI thread, and any lower
 * status posts a sync notification.
 */
package com.dalrenex.triofox;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class AsyncUpload extends AdvancedAsyncTask<String, Integer, Void>
{
	public String mAltPath;
	public String mToken;
	public String mUrl;

	public AsyncUpload()
	{
		
	}
	
	protected void onPreExecute() 
	{
		
	}
	

	/**
	 * Reads LocalHostId from settings; on first use it creates a random UUID and stores it, so
	 * later uploads reuse the same id.
	 */
	String GetLocalHostId()
    {
        GladSettings setting = new GladSettings();
        String hostid = setting.GetSetting("LocalHostId");
        if (hostid == null)
        {
        	hostid = UUID.randomUUID().toString();
        	setting.SetSettings("LocalHostId", hostid);
        }
        setting.Close();
        return hostid;
    }	
	
	protected Void doInBackground(String... params) 
	{
    	try
    	{
    		File file = new File(params[0]);
    		// The length is read once up front, and this value alone drives both the declared
    		// content length and the read loop below.
    		long size = file.length();
    		
    		FileInputStream istream = new FileInputStream(file);
    		
    		int READER_BUFFER_SIZE = 1024;
    		byte[] buffer = new byte[READER_BUFFER_SIZE];
    		
			URL url = new URL(mUrl);
			HttpURLConnection connection = WcfClientLibBase.getHttpConnection(url);   
			
			connection.setRequestMethod("PUT");			
			connection.setDoOutput(true);
			
			//we send the token
			connection.addRequestProperty("x-glad-token", mToken);
			connection.addRequestProperty("x-glad-altpath", URLEncoder.encode(mAltPath, "UTF-8"));
			
			// The full long length is used for fixed-length streaming, so large files keep a correct
			// length header.
			connection.setFixedLengthStreamingMode(size);
            connection.addRequestProperty("x-glad-hostid", GetLocalHostId());

			OutputStream output = connection.getOutputStream(); 
			long bytesRemaining = size;
			while (bytesRemaining > 0)
			{
				// The chunk never exceeds the buffer, so the int cast is exact. For example, a
				// size of 2500 gives reads of 1024, 1024 and then 452.
				int numberToRead = (bytesRemaining > READER_BUFFER_SIZE) ? READER_BUFFER_SIZE : (int)bytesRemaining;
				
				// Only the bytes that read returned are written.
				numberToRead = istream.read(buffer, 0, numberToRead);
				// A -1 before the declared size is reached means the file ended early; throwing
				// stops the loop, which would otherwise never finish because bytesRemaining would
				// grow.
				if (numberToRead < 0)
					throw new IOException("Unexpected end of file");
				
				int start=0;
				output.write(buffer,start, numberToRead);
				output.flush();
				bytesRemaining -= numberToRead;
				
			}    //while
			
			//Close the stream
			istream.close();
			
			//Send
			output.close();
			output.flush();
			
			// getResponseCode completes the request and reads the status; I/O failures here fall
			// into the IOException handler.
			int response = connection.getResponseCode();   
            Log.w("GladProvider", "upload doc:" + mAltPath + "," + params[0] + ",response code:" + response);
            
            // Every failed status gets a toast, and only success a notification.
            if(response >= 300){
            	// The message and code are copied into finals so the Runnable can use them on the
            	// UI thread.
            	final String msg = connection.getResponseMessage();
            	final int code = response;
            	MainActivity.mThisActivity.runOnUiThread(new Runnable(){
					public void run() {
						try{
							// An empty server message gives the generic failure text. Otherwise
							// the text is the failure prefix followed by the file-locked text for
							// 409, or by the server message for any other status; for example, 409
							// "Conflict" shows the prefix plus file_locked.
							Toast.makeText(MainActivity.mThisActivity, TextUtils.isEmpty(msg) ? MainActivity.mThisActivity.getString(R.string.failed_upload) :  MainActivity.mThisActivity.getString(R.string.failed_upload_response) + (code == 409 ? MainActivity.mThisActivity.getString(R.string.file_locked) : msg), Toast.LENGTH_LONG).show();
						}catch(Exception e){
							Log.e("GladProvider", "AsyncUpload, doInBackground:: "+e.getMessage());
						}
					}
            	});
            }else{
            	NotificationEvent.SetEvent(MainActivity.mThisActivity.getString(R.string.file_synced_up), mAltPath);
            }
            
            // Runs whatever the response code, so the cache flag is set again even after a failed
            // upload; the dirty flag is cleared only once the upload went through.
            FileNode fileNode = GladFileMgr.GFMGetFileNode(mAltPath);
            if(fileNode != null && fileNode.IsDirty) {
                GladFileMgr.GFMUpdateFileInCacheFlag(mAltPath, 1, true);
                GladFileMgr.GFMUpdateItemDirtyFlag(mAltPath, response < 300 ? 0 : 1, true);
            }
		}
		catch (MalformedURLException mue)
		{
			Log.e("GladProvider", "AsyncUpload, upload doc: "+ mAltPath + ", " +params[0] + ", excep: " +mue.getMessage());
		}
    	catch (IOException ioe) 
    	{
    		Log.e("GladProvider", "AsyncUpload, upload doc: "+ mAltPath + ", " +params[0] + ", excep: " +ioe.getMessage());
    	}
    	catch(Exception e)
    	{
    		Log.e("GladProvider", "AsyncUpload, upload doc: "+ mAltPath + ", " +params[0] + ", excep: " +e.getMessage());
    	}
    	finally
    	{
    		// A finally block runs on every path, so this line is logged after successful uploads
    		// too.
    		Log.e("GladProvider", "AsyncUpload, upload doc finally catch");
    	}  
    	return null;
	}
	
	public static void UploadFile(String altPath, String localPath)
	{
		Log.w("GladProvider", "upload doc:" + altPath + "," + localPath);
		
		GladSettings setting = new GladSettings();
		String mToken = setting.GetSetting("ltoken");
		String tendpoint = setting.GetSetting("lendpoint");
		setting.Close();
		// Without a stored token or endpoint nothing is uploaded, and only a warning is logged.
		if ((mToken==null) || (tendpoint==null))
		{
			Log.w("GladProvider", "upload doc:" + altPath + "," + localPath + ",No client");
			return;
		}
		
		AsyncUpload atask = new AsyncUpload();
		atask.mToken = mToken; 
		atask.mAltPath = altPath;
		
		// The upload URL keeps everything before the first "/namespace" in the endpoint and
		// appends the upload path. For example, an endpoint ending in /namespace/svc ends in
		// /storage/proxiedupload.up instead.
		int index = tendpoint.indexOf("/namespace");
		atask.mUrl = tendpoint.substring(0, index)  + "/storage/proxiedupload.up" ;
		try
		{
			// fire and forget, the result is not awaited
			atask.execute(localPath);
		}
		catch(Exception e)
		{
			Log.e("GladProvider", "AsyncUpload, UploadFile: "+e.getMessage());
		}
		
		return;
	}

	@Override
	protected void onBackgroundError(Exception e) {
		
	}
	
	
}
