/*
 * Watches the local folder that holds one cloud file's local copy and, when an external app saves
 * that file, queues an upload of it. OpenInAction builds the watcher, starts it and registers it
 * with DropFolderService. onEvent ignores events for other files and touches the file lock when
 * needed. It uploads only on MOVED_TO, or on CLOSE_WRITE after a MODIFY. The upload runs on a new
 * thread that copies the file to a numbered temporary path, queues a SYNCPUT task, stops
 * monitoring and releases the lock. Hex conversion helpers and an event-name mapper for logs
 * complete the class.
 */
package com.dalrenex.triofox;

import android.os.FileObserver;
import android.util.Log;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOpenInManager extends android.os.FileObserver 
{
	String mCloudFullPath;
	String mLocalFullPath;
	/**
	 * FileObserver reports paths relative to the watched folder, so onEvent matches events against
	 * this bare name rather than the full path.
	 */
	String mLocalFileName = "";
	/**
	 * When true, every event on the watched file touches the cloud lock, and the lock is released
	 * once the upload is queued.
	 */
	boolean mNeedsLock = false;
	public FileOpenInManager(String cloudFullPath, boolean needsLock)
	{
		// The folder, not the file itself, is observed, with a mask of MODIFY, CLOSE_WRITE and
		// MOVED_TO; a save that replaces the file by a rename still arrives as MOVED_TO.
		super(OfflineManager.getLocalFileConatinerByCloudFullPath(cloudFullPath), FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
		mCloudFullPath = cloudFullPath;
		mLocalFullPath = OfflineManager.getLocalFilePathByCloudFullPath(cloudFullPath);
		Log.i("openin", "FileOpenInManager - " + mLocalFullPath); 
		// If the path has no '/', lastIndexOf returns -1 and the whole path becomes the file name.
		int nPos = mLocalFullPath.lastIndexOf('/');
		mLocalFileName = mLocalFullPath.substring(nPos + 1); 
		mNeedsLock = needsLock;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits. Masking with 0xff turns signed bytes into
	 * 0–255, and a leading "0" pads values below 16. For example, byte -1 gives "ff" and byte 10
	 * gives "0a".
	 */
	public static String byteArrayToHexString(byte[] ba)
	{    
		   StringBuffer hs = new StringBuffer();
		   String stmp = "";
		   for (int n = 0; n < ba.length; n++) 
		   {
		      if ( (0x00ff & ba[n]) < 0x10)  //0x10 = decimal 16 
		         hs.append("0");
		      stmp = Long.toString(0x00ff & ba[n], 16);
		      hs.append(stmp);
		   }
		   return hs.toString();
	}
	
	/**
	 * Reads two characters per output byte, high nibble first, so the input is expected to have
	 * even length. For example, "1aF0" gives {0x1a, (byte)0xf0}.
	 */
	public static final byte[] hexStringToByteArray(String s) 
	{
	    byte[] b = new byte[s.length() / 2];

	    for (int i = 0, k = 0; i < s.length(); i++) 
	    {
	        // The inner i++ steps to the pair's second character, and the loop's own i++ then
	        // moves to the next pair.
	        int nib = Character.digit(s.charAt(i++), 16) << 4;
	        b[k] = (byte) nib;
	        nib = Character.digit(s.charAt(i), 16);
	        // The high part is a multiple of 16 and the low nibble is 0–15, so adding works like
	        // OR. For example, "fa" gives -16 + 10 = -6, which is 0xfa.
	        b[k] += (byte) nib;
	        k++;
	    }
	    return b;
	}
	/**
	 * Watching starts before registration. If construction or registration throws, the error is
	 * only logged and the caller gets no signal.
	 */
	public static void OpenInAction(String CloudFullPath, FileNode fn, boolean bNeedsLock)
	{
		try
		{
			Log.i("openin", "FileOpenInManager OpenInAction - " + CloudFullPath);
            FileOpenInManager foim = new FileOpenInManager(CloudFullPath, bNeedsLock);
		    foim.startWatching();
		    DropFolderService.addFileUnderMonitor(foim);
		}
		catch(Exception e)
		{
			Log.e("openin", "FileOpenInManager, OpenInAction: " + e.getMessage());
		}
		
	}
	
	/**
	 * Shared by all instances so that temporary copies in one process get distinct suffixes: .t1,
	 * .t2, and so on.
	 */
	private static int tempCount = 1;
	/**
	 * Set by MODIFY and never cleared, so once set, every later CLOSE_WRITE on this watcher also
	 * triggers an upload.
	 */
	boolean mDirty = false;
	/**
	 * Matches only exact single event codes; a combined mask other than ALL_EVENTS maps to
	 * "unknown". The result is used only in log text.
	 */
	public static String FOFlag(int event)
	{
		/*
		FileObserver.CLOSE_WRITE   file opened for writing was closed 
		FileObserver.CLOSE_NOWRITE file not opened for writing was closed 
		
		
		FileObserver.ATTRIB        - file attributes changed
		FileObserver.MOVED_FROM    - file moved out of watched directory
		FileObserver.MOVED_TO      - file moved into watched directory
		FileObserver.OPEN          - file opened
		*/
		
		String o = "unknown";
		switch(event)
		{
  		case FileObserver.ALL_EVENTS:
  			o = "ALL_EVENTS";
  			break;
  		case FileObserver.ACCESS:
  			o = "ACCESS";
			break;
		case FileObserver.ATTRIB:
			o = "ATTRIB";
			break;
		case FileObserver.CLOSE_NOWRITE:
			o = "CLOSE_NOWRITE";
			break;
		case FileObserver.CLOSE_WRITE:
			o = "CLOSE_WRITE";
			break;
		case FileObserver.CREATE:
			o = "CREATE";
			break;
		case FileObserver.DELETE:
			o = "DELETE";
			break;
		case FileObserver.DELETE_SELF:
			o = "DELETE_SELF";
			break;
		case FileObserver.MODIFY:
			o = "MODIFY";
			break;
		case FileObserver.MOVED_FROM:
			o = "MOVE_FROM";
			break;
		case FileObserver.MOVED_TO:
			o = "MOVE_TO";
			break;
		case FileObserver.MOVE_SELF:
			o = "MOVE_SELF";
			break;
		case FileObserver.OPEN:
			o = "OPEN";
			break;
		default:
			break;		
		}
		
		return o;
	}
	
	public void onEvent(int event, String path) 
	{
		if(mLocalFullPath == null) return;
		
		try
		{
			if(this.mLocalFileName.compareTo(path) != 0)
			{
				Log.d("openin", FOFlag(event) + ": onEvent(not my file): " + event + "," + path + "," + mLocalFullPath);
				return;
			}
		}
		catch(Exception e)
		{
			Log.d("openin", "onEvent: " + e.getMessage());
			Log.getStackTraceString (e);
		}
	    
		Log.d("openin", FOFlag(event) + ": onEvent: " + event + "," + path + "," + mLocalFullPath);	    
	    
	    // The lock is touched before event filtering, so even events that are ignored below keep
	    // the lock alive.
	    if(mNeedsLock)
	    	LockMgr.mLockMgr.Touch(mCloudFullPath);
	  
	    // Only a move into the folder, or closing a written file, triggers the upload
	    switch (event)
	    {
	  	case FileObserver.ALL_EVENTS:
			return;  
	  	 case FileObserver.CLOSE_NOWRITE:
	  		return;  
		 case FileObserver.ACCESS:
			return;            
		 case FileObserver.MODIFY:
			mDirty = true;
			return;
		 case FileObserver.ATTRIB:
			return;
		 case FileObserver.MOVED_FROM: 
			return;    
		 case FileObserver.MOVED_TO:
	        break;
	     case FileObserver.OPEN:
	        return; 
	     case FileObserver.DELETE_SELF:
	         return;       
	     case FileObserver.DELETE:
	        return;
	     case FileObserver.CREATE: // file created
			return;
	     case FileObserver.CLOSE_WRITE:
	     {
	     	if(mDirty == false) 
	     		return; //meaning no write
	     	break;
	     }
	     default:
	        return;
	    }
	    
	    // copy the file and queue it for cloud sync on a separate thread
	    new Thread() 
	    {
	        public void run() 
	        {
	        	try
	        	{
	        		// The copy starts one second after the triggering event.
	        		Thread.sleep(1000);
	        		String cloudFullPath = mCloudFullPath;
	        		// For example, "/data/a.docx" becomes "/data/a.docx.t1", and the counter moves
	        		// on to 2.
	        		String localFullPath = mLocalFullPath + ".t" + FileOpenInManager.tempCount;
	        		FileOpenInManager.tempCount++;
	        			        		
	             	// The upload works from this snapshot copy, not from the file the external app
	             	// may still change. If the copy fails, the snapshot is deleted and monitoring
	             	// stays in place.
	             	boolean bReturn = copyFile(mLocalFullPath, localFullPath);
	            	if(bReturn == true)
	            	{
	            		TaskManager tm = new TaskManager(MainActivity.mThisActivity);
	            		tm.Open();
	            		tm.AddTask("SYNCPUT", cloudFullPath, localFullPath, "delAfterSucceed", 0);
	                    // Monitoring is dropped and the lock released only after the task is
	                    // queued, so a single successful save ends the watch for this file.
	                    DropFolderService.removeFileUnderMonitor(cloudFullPath);
	            		LockMgr.mLockMgr.ReleaseFileLock(cloudFullPath);
	            		Log.i("openin", "savefile " + mLocalFullPath);
	            		tm.Close();
	            	}
	            	else
	            		try{new File(localFullPath).delete();} catch(Exception e1) {Log.e("GladProvider", "FileOpenInManager, onEvent 1: " + e1.getMessage());}
	             } 
	        	 catch (Exception e)
	        	 {
	        		 Log.e("openin", "FileOpenInManager, onEvent 2: " + e.getMessage());
	        	 }
	         }
	      }.start();
	}

	/**
	 * Returns true only when the copy's length equals the source length measured before reading;
	 * any exception returns false. An empty source yields an empty copy and true. The loop stops
	 * when read returns -1 at end of stream.
	 */
	public static boolean copyFile(String in, String outTemp)
    {
        try
        {
            long filesize1 = -1, filesize2 = -1;
            
            File localFile = new File(in);
            File cacheFile = new File(outTemp);

            filesize1 = localFile.length();
            
            InputStream fis = new FileInputStream(localFile);

            OutputStream out = new FileOutputStream(cacheFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            fis.close();
            out.close();

            filesize2 = cacheFile.length();

            if (filesize1 == filesize2)
            {
                return true;
            }

        }
        catch (Exception e)
        {
            Log.e("openin", "FileOpenInManager, copyFile: " + e.getMessage());
            return false;
        }

        return false;
    }

}
