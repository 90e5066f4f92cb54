/*
 * Keeps server-side file locks alive for as long as callers keep using the files. GrabFileLock
 * asks the server for a lock and records it in a path-keyed table, later calls to it or Touch mark
 * it as in use, and ReleaseFileLock drops it and unlocks on the server. A background thread wakes
 * every two minutes, renews locks due for refresh and unlocks those not touched for ten minutes.
 * The table is shared with that thread and guarded by mlock, while server calls run outside the
 * lock.
 */
package com.dalrenex.triofox;

import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class LockMgr
{
	/**
	 * Created when the class loads, which also starts the refresh thread.
	 */
	public static LockMgr mLockMgr = new LockMgr();
	
	/**
	 * Per-path record of when the lock was last renewed on the server and last used locally; both
	 * times start at creation.
	 */
	class LockObj
	{
		public String mPath = "";
		long mLastRefreshTime = System.currentTimeMillis();
		long mLastTouchTime = System.currentTimeMillis();
		
		public LockObj(String path)
		{
			mPath = path;
		}
		
		public void Touch()
		{
			mLastTouchTime = System.currentTimeMillis();
		}
		
		public void OnRefreshed()
		{
			mLastRefreshTime = System.currentTimeMillis();
		}
		
		public boolean NeedsRefresh()
		{
			// refresh time is every 2 minutes
			long nowTime = System.currentTimeMillis();
			// Due 120000 ms after the last refresh, e.g. refreshed at t means due at t + 120000.
			return nowTime >= mLastRefreshTime + 2 * 60 * 1000;
		}
		
		public boolean NeedsPurged()
		{
			// if within 10 minutes, there is no touch, release the lock
			long nowTime = System.currentTimeMillis();
			// Due 600000 ms after the last touch; the refresh thread then removes the entry and
			// unlocks it on the server.
			return nowTime >= mLastTouchTime + 10 * 60 * 1000;
		}
	}
	
	private Map<String, LockObj> mLockTable = new HashMap<String, LockObj>();
	ReentrantLock mlock = new ReentrantLock();
	
	// key is the file path, 
	// also: if there is no lock operation within 10 minutes, destroy the lock
	public LockMgr()
	{
		// mRefreshThread is already built here, since the instance initializer below runs before
		// the constructor body.
		mRefreshThread.start();
	}
	
	/**
	 * Callers must hold mlock, because the HashMap is not synchronized.
	 */
	LockObj GetLock(String key)
	{
		
		if (!mLockTable.containsKey(key))
			return null;
		return mLockTable.get(key);
	}
	
	// also it's used as touch
	public boolean GrabFileLock(String path)
	{
		Log.i("LockMgr", "GrabFileLock:" + path);
		mlock.lock();
		LockObj lockObj = GetLock(path);
		mlock.unlock();
		
		// A lock already in the table only has its touch time renewed; the server is not
		// contacted.
		if (lockObj != null)
		{
			Log.i("LockMgr", "GrabFileLock, alreay locked:" + path);
			// touch function
			lockObj.Touch();
			return true;
		}
		
		// try to lock it
		Result locked = AsyncLockFile.LockFile(path);
		if (locked == null)
		{
			Log.i("LockMgr", "GrabFileLock, failed to lock:" + path);
			Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.lock_failed_null), Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Only a failure that carries both a reason and a context is reported as held by someone
		// else; any other result goes on to record the lock.
		if (!locked.isSuccess() && (locked.getReason() != null) && !locked.getReason().isEmpty() && (locked.getContext() != null) && !locked.getContext().isEmpty())
		{
			Log.i("LockMgr", "GrabFileLock, locked by others:" + path + "," + locked.getReason() + "," + locked.getContext());
			Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.lock_failed_locked) + locked.getReason() + MainActivity.mThisActivity.getString(R.string.from) + locked.getContext(), Toast.LENGTH_LONG).show();	
			return false;
		}
		
		Log.i("LockMgr", "GrabFileLock, locked:" + path);
		mlock.lock();
		// Looked up again because another call may have added the path while the server request
		// ran unlocked; an existing record then has both times renewed.
		lockObj = GetLock(path);
		if (lockObj != null)
		{
			lockObj.Touch();
			lockObj.OnRefreshed();
		}
		else
		{
			LockObj item = new LockObj(path);
			mLockTable.put(path, item);
		}
		mlock.unlock();
		
		return true;
	}
	
	public void ReleaseFileLock(String path)
	{
		Log.i("LockMgr", "ReleaseFileLock:" + path);
		mlock.lock();
		LockObj lockObj = GetLock(path);
		if (lockObj != null)
		{
			Log.i("LockMgr", "ReleaseFileLock, has lock:" + path);
			mLockTable.remove(path);
		}
		mlock.unlock();
		
		// call unlock 
		Log.i("LockMgr", "process lock queue: release lock:" + path);
		// The server unlock is sent even when no record existed for the path.
		AsyncDir.getClient().JsonDistributedUnLockFileEx(path);
	}
	
	public void Touch(String path)
	{
		Log.i("LockMgr", "Touch:" + path);
		mlock.lock();
		LockObj lockObj = GetLock(path);
		if (lockObj != null)
		{
			lockObj.Touch();
		}
		mlock.unlock();
	}
	
	Thread mRefreshThread = null;
	{
		mRefreshThread = new Thread(new Runnable(){

			public void run() 
			{
				while (true)
				{
					ArrayList<LockObj> refreshQueue = new ArrayList<LockObj>();
					ArrayList<LockObj> unlockQueue = new ArrayList<LockObj>();
					
					// sleep for 2 minutes
					try
					{
						Thread.sleep(2 * 60 * 1000);
					}
					catch (Exception e)
					{
						Log.e("GladProvider", "LockMgr 1: " + e.getMessage());
					}
					
					Log.i("LockMgr", "process lock queue");
					
					try
					{
						// Entries are sorted into queues under the lock, and the slower server
						// calls run after it is released so the other methods are not blocked.
						mlock.lock();
						try
						{
							Iterator<LockObj> it = mLockTable.values().iterator();
							while (it.hasNext())
							{
								LockObj lockObj = it.next();
								if (lockObj.NeedsPurged())
								{
									// Removal goes through the iterator; removing from the map
									// directly would end the iteration with
									// ConcurrentModificationException.
									it.remove();
									unlockQueue.add(lockObj);
								}
								else if (lockObj.NeedsRefresh())
								{
									refreshQueue.add(lockObj);
								}
							}
						}
						finally
						{
							mlock.unlock();
						}
					}
					catch (Exception e)
					{
						Log.e("GladProvider", "LockMgr 2: " + e.getMessage());
					}
					
					// refresh
					for (LockObj lockObj:refreshQueue)
					{
						// Each server call has its own try, so one failure does not stop the rest
						// of the queue.
						try
						{
							Log.i("LockMgr", "process lock queue: refresh lock:" + lockObj.mPath);
							AsyncDir.getClient().JsonDistributedLockFileEx(lockObj.mPath, true);
						}
						catch (Exception e)
						{
							Log.e("GladProvider", "LockMgr 3: " + e.getMessage());
						}
					}
					
					// release
					for (LockObj lockObj:unlockQueue)
					{
						try
						{
							Log.i("LockMgr", "process lock queue: release lock:" + lockObj.mPath);
							AsyncDir.getClient().JsonDistributedUnLockFileEx(lockObj.mPath);
						}
						catch (Exception e)
						{
							Log.e("GladProvider", "LockMgr 4: " + e.getMessage());
						}
					}
				}
			}
			
		});
	}
}
