/*
 * Mirrors one local directory to a remote folder by queuing TaskManager jobs. Start runs a
 * recursive scan that queues uploads for files not yet recorded in this folder's GladSettings,
 * then starts watching for file events that queue uploads and deletes as they happen.
 * ScanForCloudChanges works the other way: it lists numbered change-log slots on the server,
 * downloads unread logs and queues SYNCGET downloads. The settings stores record which file
 * versions and change logs have already been handled, and mClient must be set by
 * ScanForCloudChanges before the slot and log methods run.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class LocalFolder extends FileObserver
{
	public String	mName		= null;
	public String	mPath		= null;
	/**
	 * Keyed by mName; holds one entry per seen file version, so a key found here means that
	 * version was already queued.
	 */
	GladSettings	mSettings	= null;
	public int		mVer		= 0;
	/**
	 * Set by ScanForCloudChanges and then used by ScanChangeSlot and DownloadChangeLog; null until
	 * the first cloud scan.
	 */
	public WcfClientLibStorage mClient = null;
	
	public LocalFolder(Context context,String name, String path, int ver) {
		// Only these events reach onEvent; MODIFY and CREATE arrive but queue nothing, because
		// uploads wait for CLOSE_WRITE or MOVED_TO.
		super(path, FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM
				| FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE);
		mName = name;
		mPath = path;
		mVer = ver;
		mSettings = new GladSettings(name);
		mContext = context;
	}
	
	Context mContext;
	/**
	 * Name from the latest MOVED_FROM, kept so the following MOVED_TO can tell whether the file
	 * came from a .gcd name.
	 */
	public String mLastMoveFrom = null;

	/**
	 * Catches up on files changed while nothing was watching, then starts receiving events.
	 */
	public void Start() {
		InitialScan();
		startWatching();
	}
	
	/**
	 * Stops events before closing the settings store that onEvent writes to.
	 */
	public void Stop() {
		stopWatching();
		mSettings.Close();
	}

	public void InitialScan() {
		ScanFolder(mPath, "/" + mName);
	}
	
	/**
	 * Recursive walk that pairs each local path with its remote path under "/" + mName; an
	 * unreadable or empty directory returns before any TaskManager is opened.
	 */
	private void ScanFolder(String folderName,  String remoteName)
	{
		File directory = new File(folderName);
		String[] children = directory.list();
		if (children == null || children.length == 0)
			return;

		// Each directory level opens its own TaskManager, so nested calls hold several open at
		// once.
		TaskManager taskmgr = new TaskManager(mContext);
		taskmgr.Open();

		for (int i = 0; i < children.length; i++)
		{
			// Get filename of file or directory
			File dir1 = new File(directory, children[i]);
			
			String remoteChildName = remoteName + "/" + children[i];
			String localChildName = folderName + "/" + children[i];
			
			// skip .gcd files and folders
			if (children[i].contains(".gcd"))
				continue;
			
			if (dir1.isDirectory())
			{
				ScanFolder(localChildName, remoteChildName);
				continue;
			}
			
			// Version key of path, modification time and size, e.g. "/sdcard/Docs/a.txt@1700_42";
			// an edit changes the time or size, giving a new key and a new upload, while an
			// unchanged file matches its stored key and is skipped.
			String key = folderName + "/"
					+ children[i] + "@"
					+ dir1.lastModified() + "_" + dir1.length();
			
			String value = mSettings
					.GetSetting(key);
			if (value == null)
			{
				// Recorded before queuing, so the next scan skips this version even if the upload
				// has not run yet.
				mSettings.AddSettings(key, "1");
				taskmgr.AddTask("SYNCPUT", remoteChildName,
						localChildName, "", dir1.length());
			}
		}

		taskmgr.Close();
	}

	@Override
	public void onEvent(int event, String name) {

		Log.d("TaskManager", "File changed:" + event +"," + name);
		if (event == FileObserver.MOVED_FROM) {
			// Remembered before the .gcd filter below, so a move away from a .gcd name is still
			// known to the next MOVED_TO.
			mLastMoveFrom = name;
		}
		// ignore .gcd files
		if (name.contains(".gcd"))
		{
			Log.d("TaskManager", "File changed, ignored:" + event +"," + name);
			return;
		}

		TaskManager taskmgr = null;
		switch (event) {
		case FileObserver.DELETE:
			taskmgr = new TaskManager(mContext);
			taskmgr.Open();
			// Remote path has the same "/" + mName + "/" + name form as the scan, so the delete
			// targets the uploaded copy.
			taskmgr.AddTask("DELETE", "/" + mName + "/" + name, "", "", 0);
			taskmgr.Close();
			break;
		case FileObserver.MOVED_TO:
			// With no recorded MOVED_FROM, such as a file moved in from outside the watched
			// folder, the case falls through to an upload.
			if (mLastMoveFrom != null) {
				 if (mLastMoveFrom.contains(".gcd")) {
					 // moved from a .gcd file: nothing to upload
					 mLastMoveFrom = null;
					 break;
				 }
				 else {
					 mLastMoveFrom = null;
				 }
			} 
		// Also reached by fall-through from MOVED_TO, so a finished write and a rename into place
		// both queue a SYNCPUT; the size is passed as 0 here.
		case FileObserver.CLOSE_WRITE:
			taskmgr = new TaskManager(mContext);
			taskmgr.Open();
			taskmgr.AddTask("SYNCPUT", "/" + mName + "/" + name, mPath + "/"
					+ name, "", 0);
			taskmgr.Close();
			try {
				// Recording the current version key stops the next InitialScan from queuing the
				// same file again.
				File dir1 = new File(mPath + "/" + name);
				String key = mPath + "/" + name + "@"
						+ dir1.lastModified() + "_" + dir1.length();
				 mSettings.AddSettings(key, "1");
			}
			catch (Exception e) {
				Log.e("GladProvider", "LocalFolder, onEvent: " + e.getMessage());
			}
			break;
		case FileObserver.MOVED_FROM:

			break;
		default:
		}
	}

	/**
	 * Reads the token and endpoint from the default settings and the last handled slot from the
	 * "_scan" settings, returns early if the token or endpoint is missing, then scans recent slots
	 * and saves the highest slot number seen.
	 */
	public void ScanForCloudChanges()
	{
		String changeLogsPath = "43811DCD-8C5A-4EF9-B903-2EEA9CE88487/gsync_"
				+ mName + "/ChangeLog";

		GladSettings settings = new GladSettings();

		String ltoken = settings.GetSetting("ltoken");

		String lendpoint = settings.GetSetting("lendpoint");

		String lastChangeSlot = settings.GetSetting("LastChangeSlot");
		settings.Close();

		// The last change slot that was worked on.
		GladSettings scansettings = new GladSettings(mName + "_scan");
		lastChangeSlot = scansettings.GetSetting("LastChangeSlot");

		scansettings.Close();

		Log.d("TaskManager", "Start scan:" + mName);
		if (ltoken == null || lendpoint == null)
		{
			Log.d("TaskManager", "Start scan:" + mName + ",bad configure");
			return;
		}

		// A missing or non-numeric stored slot starts from 0, so every slot is scanned.
		int lastSlot = 0;
		try {
			if (lastChangeSlot != null)
				lastSlot = Integer.parseInt(lastChangeSlot);
		} catch (Exception e) {
			Log.e("GladProvider", "LocalFolder, ScanForCloudChanges 1: " + e.getMessage());
			lastSlot = 0;
		}
		
		WcfClientLibStorage client = new WcfClientLibStorage(MainActivity.mThisActivity,
				ltoken, null);

		// Kept in the field because ScanChangeSlot and DownloadChangeLog use mClient rather than a
		// parameter.
		mClient = client;
		client.updateUserEndPoint(lendpoint);

		DirResult dResult = mClient.JsonDir(changeLogsPath);
		if (dResult == null || dResult.isSuccess() == false)
		{
					Log.d("TaskManager", "failed to list change logs:"
							+ changeLogsPath);
					return;
		}

		ArrayList<FileNode> items = dResult.getContents();
		if (items == null)
		{
			Log.d("TaskManager", "empty change logs:" + changeLogsPath);
			return;
		}

		int newSlot = 0;
		for (int i = 0; i < items.size(); i++)
		{
			FileNode fnItem = (FileNode) items.get(i);
			int curslot = 0;
			// Only folders are slots; a key that is not a number leaves curslot at 0 and the
			// folder is skipped.
			if (fnItem.isIsFolder())
			{
				try {
					curslot = Integer.parseInt(fnItem.Key);
						
				} catch (Exception e) {
					Log.e("GladProvider", "LocalFolder, ScanForCloudChanges 2: " + e.getMessage());
				}
				
				if (curslot == 0)
					continue;
				// newSlot is raised before the age check, so old skipped slots still count toward
				// the highest number.
				if (curslot > newSlot)
					newSlot = curslot;
				
				// also rescan the slots just before the last processed one
				if ((curslot + 2) < lastSlot)
					continue;
				
				// Slots within two of the last one are revisited, e.g. with lastSlot 10 the slots
				// 8, 9, 10 and higher are listed and 7 is skipped since 7 + 2 < 10; logs already
				// handled inside them are skipped by ScanChangeSlot.
				String slotPath = changeLogsPath + "/"
						+ fnItem.Key;
				ScanChangeSlot(slotPath);
			}
		}
		
		// Saved only when it moves forward, so a listing with fewer slots never lowers the stored
		// value.
		if (newSlot > lastSlot) {
			GladSettings scansettings2 = new GladSettings(
					mName + "_scan");
			scansettings2.SetSettings("LastChangeSlot", "" + newSlot);
			scansettings2.Close();
		}
		
	}

	/**
	 * Processes each log in one slot whose key is not yet in the "_scan" settings; a log is marked
	 * done only when ProcessChangeLog returns true, so a failed download is retried on a later
	 * scan.
	 */
	void ScanChangeSlot(String slotPath)
	{
		DirResult dResult = mClient.JsonDir(slotPath);
		if (dResult == null || dResult.isSuccess() == false)
		{
					Log.d("TaskManager", "failed to list change logs:"
							+ slotPath);
					return;
		}
		ArrayList<FileNode> items = dResult.getContents();
		if (items == null)
		{
			Log.d("TaskManager", "empty change logs:" + slotPath);
			return;
		}

		// The same "_scan" store also holds LastChangeSlot, so log keys and the slot counter share
		// one namespace.
		GladSettings scansettings = new GladSettings(mName + "_scan");
		for (int i = 0; i < items.size(); i++)
		{
			FileNode fnItem = (FileNode) items.get(i);

			// skip change logs already processed
			String itemChangeLog = scansettings.GetSetting(fnItem.Key);
			if (itemChangeLog != null)
				continue;

			String flog = slotPath + "/" + fnItem.Key;
			boolean res = ProcessChangeLog(flog);
			if (res)
				scansettings.SetSettings(fnItem.Key, "1");
		}

		scansettings.Close();

	}

	/**
	 * Turns one downloaded log into SYNCGET tasks; returns false only when the download fails, so
	 * a log with no usable lines still counts as done.
	 */
	boolean ProcessChangeLog(String folderPath)
	{
		String changes = DownloadChangeLog(folderPath);
		if (changes == null)
		{
			Log.d("TaskManager", "Start scan:" + mName + ", download failed:"
					+ folderPath );
			return false;
		}

		// Text made only of newlines splits to an empty array, since trailing empty strings are
		// dropped.
		String[] parsed = changes.split("\n");
		if (parsed == null || parsed.length == 0)
		{
			Log.d("TaskManager", "Start scan:" + mName
					+ ", change item failed:" + folderPath + "," + changes);

			return true;
		}

		TaskManager taskmgr = new TaskManager(mContext);
		taskmgr.Open();
		for (int i = 0; i < parsed.length; i++)
		{
			String[] elem = parsed[i].split("\t");
			// A line needs at least three tab-separated fields; the third holds the changed path.
			if (elem.length <= 2)
				continue;
			
			String trimmedFileName = elem[2];
			// Drops everything from the last '@' for the local name, e.g. a field "/docs/a.txt@5"
			// gives mPath + "/docs/a.txt" while the remote path keeps the suffix.
			int index = trimmedFileName.lastIndexOf('@');
			if (index != -1)
				trimmedFileName = trimmedFileName.substring(0, index);
			
			Log.d("TaskManager", "Start scan:" + mName
					+ ", change:" + elem[2]);
			
			taskmgr.AddTask("SYNCGET", "/43811DCD-8C5A-4EF9-B903-2EEA9CE88487/gsync_"
					+ mName + elem[2], mPath + trimmedFileName, "", 0);
		}
		taskmgr.Close();

		return true;
	}

	/**
	 * Asks the server for a download session, then GETs its URL with the session's headers and
	 * returns the body as text, or null on any failure.
	 */
	String DownloadChangeLog(String filePath)
	{
		DownloadResult dresult = mClient.CreateDownloadSession(filePath);
		if (dresult == null || dresult.isSuccess() == false)
	{
				Log.d("TaskManager",
						"failed to create download request:" + filePath);
				return null;
	}
		
		try {
			URL url = new URL(dresult.Url);
			
			HttpURLConnection con = WcfClientLibBase.getHttpConnection(url);
			con.setRequestMethod("GET");

			if (dresult.getMeta() != null)
			{
				for (int i = 0; i < dresult.getMeta().size(); i++)
				{
					NamedValue nv = (NamedValue) dresult.getMeta().get(i);
					// Headers with null or empty values are not sent.
					if (nv.Value != null && nv.Value.length() > 0)
						con.setRequestProperty(nv.Name, nv.Value);
				}
			}

			return convertStreamToString(con.getInputStream());
			
		} catch (Exception e) {
			Log.e("GladProvider", "LocalFolder, DownloadChangeLog: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the stream line by line in the default charset and ends every line with "\n", so
	 * "\r\n" endings become "\n"; returns null on a read error, and the stream is closed in every
	 * case.
	 */
	public String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
		}
		catch (IOException e)
		{
			Log.e("GladProvider", "LocalFolder, convertStreamToString: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				Log.e("GladProvider", "LocalFolder, convertStreamToString finally: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
