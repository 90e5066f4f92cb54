/*
 * Moves or copies one file into a target folder on the server. MoveFile derives the target path,
 * handles a pending stop request and the paste-onto-itself case, then starts the task and calls
 * get() for its Result. The background step calls the client and, on success, refreshes the
 * container listing, while a loading dialog covers the call.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class AsyncMoveFile extends AdvancedAsyncTask<String, Integer, Result>
{
	public String mNewName = null;
	public boolean mCopyOnly = true;
	public String mContainer = null;
	/**
	 * These static flags are shared across calls. mKeepBoth sends the next paste down the
	 * renamed-copy branch, and mStopCopy makes the next MoveFile return a failure without starting
	 * a task. The call that acts on each flag clears it.
	 */
	public static boolean mKeepBoth = false;
	public static boolean mStopCopy = false;
	private DialogLoading dialogLoading;
	
	@Override
	protected void onPreExecute()
	{
		dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
        .setTitle(MainActivity.mThisActivity.getString(R.string.deleting))
        .setMessage(MainActivity.mThisActivity.getString(R.string.please_wait))
        .create();
		dialogLoading.show();
	}

	@Override
	protected Result doInBackground(String... params)
	{
		Result result = null;
		try
		{
			result = AsyncDir.getClient().JsonMoveFile(params[0], mNewName, mCopyOnly);
			if (result != null && result.isSuccess())
			{
				GladFileMgr.GFMRefreshDir(mContainer);
			}
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncMoveFile, doInBackground: " + e.getMessage());
			result = new Result();
			result.setSuccess(false);
		}
		return result;
	}

	public static Result MoveFile(String mFilePath, String mContainer, boolean copy, Context context)
	{
		Result result = null;
		try
		{
			// Get file name
			String mFile = null;
			// Takes the text after the last slash, e.g. "/Docs/a.txt" gives "a.txt" and "a.txt"
			// stays as is.
			int position = mFilePath.lastIndexOf('/');
			if (position == 0)
				mFile = mFilePath.substring(1);
			else if (position == -1)
				mFile = mFilePath;
			else
				mFile = mFilePath.substring(position + 1);
			
			// Add separator char '/'
			String mNewPath  = addPathToFile(mContainer, mFile);
			
			AsyncMoveFile asyncMove = new AsyncMoveFile();
			asyncMove.mCopyOnly = copy;
			asyncMove.mContainer = mContainer;
			
			if (mStopCopy)
			{
				mStopCopy = false;
				result = new Result();
				result.setSuccess(false);
				result.setReason(mFile + " " + MainActivity.mThisActivity.getString(R.string.stop_copy));
				return result;
			}
			
			// Dropping the leading slash lets the source compare against mNewPath, which
			// addPathToFile builds without one.
			if (mFilePath.startsWith("/"))
				mFilePath = mFilePath.substring(1);
			
			if (!mFilePath.equals(mNewPath) && !mKeepBoth)
			{
				asyncMove.mNewName = mNewPath;
			}
			else // Paste to same folder
			{
				// A cut onto its own location is refused.
				if (!copy)
				{
					result = new Result();
					result.setSuccess(false);
					result.setReason(mFilePath + " " + context.getString(R.string.paste_to_same_folder_fail));
					return result;
				}
				Date date = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// Builds a time-of-day prefix without zero padding, e.g. 9:05:03.042 gives "copy
				// (9_5_3_42) ".
				String newName = "copy (" + cal.get(Calendar.HOUR_OF_DAY) + "_" 
						+ cal.get(Calendar.MINUTE) + "_" + cal.get(Calendar.SECOND) + "_" + cal.get(Calendar.MILLISECOND) + ") ";
				mNewPath = addPathToFile(mContainer, newName + mFile);
				mKeepBoth = false;
				asyncMove.mNewName = mNewPath;
			}
			asyncMove.execute(mFilePath);
			// Set right after starting the task, before its outcome is known.
			if (!copy) 
				MainActivity.cutComplete = true;
			result = asyncMove.get();
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncMoveFile, MoveFile: " + e.getMessage());
		}
		return result;
	}

	private static String addPathToFile(String mPath, String mFile)
	{
		String strMove;
		
		if ((mPath.compareToIgnoreCase("/") == 0) || (mPath.isEmpty()))
			strMove = mFile;
		else
			strMove = mPath + "/" + mFile;
		
		if (strMove.startsWith("/"))
			strMove = strMove.substring(1);
		
		return strMove;
	}
	
	@Override
	protected void onBackgroundError(Exception e)
	{
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if (dialogLoading.isShowing()) dialogLoading.dismiss();
	}

}
