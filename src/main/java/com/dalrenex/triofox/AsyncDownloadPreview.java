/*
 * Fetches one page preview for a FileNode and keeps it in a preview cache on disk. GetPageImage
 * checks the cache folder first. On a miss it sends an HTTP GET to the storage server and writes
 * the decoded bitmap into that same folder. Folders are keyed by the path hash, the ETag hash and
 * the width, and page file names carry the page number and total page count, so a cache hit
 * restores mTotalPageCount without a request. doInBackground discards the bitmap, so the lasting
 * effect is the cached file.
 */
package com.dalrenex.triofox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalrenex.client.WcfClientLibBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncDownloadPreview extends AdvancedAsyncTask<String, Integer, Void> {
	String mFile = "";
	FileNode mFn;
	/**
	 * Holds the drawable id from GetFileClass1; the picture classes get a thumbnail request and
	 * all others a paged view.
	 */
	int mFileClass = 0;
	
	int mWidth = 256;
	int mHeight = 256;

	//page
	int mPageCount = 1;
	/**
	 * Reset to 1 before each cloud fetch, then updated from the server header or from a cached
	 * file name.
	 */
	int mTotalPageCount = 1;
	
    public AsyncDownloadPreview(FileNode fn) {
		mFn = fn;

        mWidth = MainActivity.DeviceWidth;
        mHeight = MainActivity.DeviceHeight;
		
		// Height is raised to at least width*11/9: a width of 1080 with a height of 1000 becomes
		// 1320.
		if (mHeight < (mWidth * 11) / 9)
			mHeight = (mWidth * 11) / 9;
		
        mFile = mFn.cloudFullPath;
        mFileClass = SuffixMap.staticMap.GetFileClass1(mFn.Key);
        mPageCount = mFn.mPageIndex;
        // Falls back to LastModified so the ETag hash in the cache folder name has a value.
        if (mFn.ETag == null || mFn.ETag.length() == 0)
        	mFn.ETag = mFn.LastModified;
    }
    
    protected Bitmap GetPageImage()
    {
        	Bitmap bmp = null;
        	// Runs first and adds 250 to mWidth, so the cloud request and the folder it saves to
        	// use the same enlarged width as this lookup.
        	bmp = GetPageImageFromLocalCache();
        	if (bmp == null)
        	{
        		bmp = GetPageImageFromCloud();
        		Log.d("GladProvider", "AsyncDownloadPreview, GetPageImage cloud:" + mFn.cloudFullPath + "," + mPageCount);
        	}
        	else {
       			Log.d("GladProvider", "AsyncDownloadPreview, GetPageImage cache:" + mFn.cloudFullPath + "," + mPageCount);
        	}
        	
            return bmp;
    }
    
    protected Bitmap GetPageImageFromLocalCache()
    {
    	try
    	{
    		// For example, a device width of 1080 becomes 1330, both in the folder name and in the
    		// request's w parameter.
    		mWidth += 250;
    		String rootName = FileUtils.GetCacheRoot()  + "previewcache";
    		String folderName = rootName = mFn == null ? rootName + "/s" + mFile.hashCode() + "_" + mWidth : rootName + "/s" + mFile.hashCode() + "_" + mFn.ETag.hashCode() + "_" + mWidth;
    		File folder = new File(folderName);
    		String[] fileNames = folder.list();
    		// list() returns null for a missing folder, which counts as a miss.
    		if (fileNames == null || fileNames.length == 0)
				return null;
			// cached pages are named <page>_<totalPages>_a.png
			for (int i=0; i<fileNames.length; i++)
			{
				String name = fileNames[i];
				// A name like "3_12_a.png" splits into 3 parts, meaning page 3 of 12. A
				// non-numeric part throws and ends the whole lookup as a miss.
				String x[] = name.split("_");
				if (x.length != 3)
					continue;
				int index = Integer.parseInt(x[0]);
				int totalCount = Integer.parseInt(x[1]);
				if (index != mPageCount)
					continue;

				File f = new File(folder, fileNames[i]);
				if (!f.exists())
					continue;
				Bitmap bmp = BitmapFactory.decodeFile(folder + "/" + fileNames[i]);
				if (bmp == null)
					continue;
				// The total comes from the chosen file's name, since no request is made.
				mTotalPageCount = totalCount;
				return bmp;
			}
    	}
    	catch (Exception ex)
    	{
    		Log.d("GladProvider", "AsyncDownloadPreview, GetPageImageFromLocalCache:" + ex.getMessage());
    	}
		return null;
    }

    protected Bitmap GetPageImageFromCloud()
    {
      	mTotalPageCount = 1;
    	try
    	{
	        String storageEndPoint = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint;
	        // The text before "/namespace" in the endpoint is the server base. If that text is
	        // absent, indexOf returns -1, substring throws, and the outer catch returns null.
	        int index = storageEndPoint.indexOf("/namespace");
	        int height = mHeight;
	        // The view height is raised to at least width*11/8; with a width of 1330 that minimum
	        // is 1828.
	        if (mHeight < (mWidth * 11) / 8)
	        	height = (mWidth * 11) / 8;
	        String baseURL = storageEndPoint.substring(0, index);
	        
	        // picture and filepic classes request thumb.dn with only a width. Other files request
	        // view.dn with width, height, an id from the path hash and a zero-based page.
	        String PreviewURL = mFileClass == R.drawable.picture || R.drawable.filepic == mFileClass ? (baseURL + "/storage/thumb.dn?n=1&w=" + mWidth + "&f=") : (baseURL + "/storage/view.dn?m=1&w=" + mWidth + "&h=" + height + "&sid=s" + mFile.hashCode() + "&p=" + (mPageCount-1) + "&f=");
	        // Percent signs, spaces, ampersands, question marks, plus signs and hash signs are
	        // rewritten before the path is appended to the URL.
	        String mPreviewUrl1 = PreviewURL + mFile.replace("%", "%25").replace(" ", "%20").replace("&", "%26").replace("?", "%3F").replace('+', ':').replace('#', '|');
	        URL url = new URL(mPreviewUrl1);
	        HttpURLConnection con = WcfClientLibBase.getHttpConnection(url);
	        con.setRequestMethod("GET");

	        // The token comes from the same client whose endpoint built the URL.
	        con.setRequestProperty("x-glad-token", MainActivity.mThisActivity.getMainAppcalition().getClient().x_glad_token);
	        InputStream is = con.getInputStream();

	        // the server reports the total page count in a header
	        String mTotalPageCountStr = con.getHeaderField("x-glad-pagecount");
	        if (mTotalPageCountStr != null)
	        {
	        	try
	        	{
	        		// A bad header value is logged, and mTotalPageCount stays at 1.
	        		mTotalPageCount = Integer.parseInt(mTotalPageCountStr);
	        	}
	        	catch (Exception ex)
	        	{
		    		Log.d("GladProvider", "AsyncDownloadPreview, GetPageImageFromCloud pagecount: " + ex.getMessage());
		    	}
	        }
	      
	        Bitmap bmp = null;
	        try
	        {
	        	 bmp = BitmapFactory.decodeStream(is);
	        }
	        catch (Exception ex)
	        {
	        	Log.d("GladProvider", "AsyncDownloadPreview, GetPageImageFromCloud decode: " + ex.getMessage());
	        }
	        if (bmp != null)
	        { 
	        	try
	        	{
	        		String previewCacheDir = FileUtils.GetCacheRoot() + "previewcache";
        			File dir = new File(previewCacheDir);
        			if (!dir.exists())
        				dir.mkdirs();
        			// Must build the same folder name as GetPageImageFromLocalCache so that a
        			// later lookup finds this file.
        			previewCacheDir = mFn == null ? previewCacheDir + "/s" + mFile.hashCode() + "_" + mWidth : previewCacheDir + "/s" + mFile.hashCode() + "_" + mFn.ETag.hashCode() + "_" + mWidth;
        			dir = new File(previewCacheDir);
        			if (!dir.exists())
        				dir.mkdirs();
        			
        			// Yields names like "3_12_a.png", which is the form the lookup parses.
        			String cacheFile = previewCacheDir + "/" + mPageCount + "_" + mTotalPageCount + "_" + "a.png";
        			File f = new File(cacheFile);
        			// createNewFile returns false when the file already exists, so a cached page
        			// is never overwritten.
        			if (f.createNewFile())
        			{
	        			FileOutputStream output = new FileOutputStream(f);
	        	    	bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
	        	    	output.close();
        			}
	        	}
	        	catch (Exception ex)
	        	{
	        		Log.d("GladProvider", "AsyncDownloadPreview, GetPageImageFromCloud save: " + ex.getMessage());
	        	}
	        }
	        
	        //if there is error, mTotalPageCount is always to 1
	        return bmp;
    	}
    	catch (Exception ex)
    	{
    		Log.d("GladProvider", "AsyncDownloadPreview, GetPageImageFromCloud: " + ex.getMessage());
    		return null;
    	}

    }

	@Override
	protected void onPreExecute() {
	    
	}

	@Override
	protected Void doInBackground(String... v)
	{
		try
		{
			// The returned bitmap is not kept; only the cache write persists.
			GetPageImage();
		}
		catch (Exception ex)
		{
			Log.d("GladProvider", "AsyncDownloadPreview, doInBackground Ex: " + ex.getMessage());
		}
	    return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		
	}
	
	@Override
	protected void onBackgroundError(Exception e) {
		
	}
}
