/*
 * Moves or copies a whole folder tree on the server, with progress dialogs and a fragment
 * callback. MoveFolderFiles checks the target and starts the task without waiting, so it returns
 * null and the outcome reaches the fragment's moveFileFoldersCallback from onPostExecute. In the
 * background, listAndCreateNestedDirectories first recreates every subfolder under the target and
 * records source and target pairs. Then the top target is created, its direct files are moved,
 * each pair's files are moved, and on a cut the source is deleted.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AsyncMoveFolderFiles extends AdvancedAsyncTask<String, String, Result> {
	/**
	 * These are parallel lists filled in pre-order during listing: entry i of createdDirs is the
	 * target copy of entry i of sourceDirs. Both are reset at the start of each run.
	 */
	private ArrayList<String> createdDirs;
	private ArrayList<String> sourceDirs;
	private String mNewName = null;
	private boolean mCopyOnly = true;
	private String mContainer = null;
    public static boolean mStopCopy = false;
    private DialogLoading dialogLoading;
    /**
     * Replaced on each progress update, while dialogLoading stays open beneath it until
     * onPostExecute.
     */
    private DialogLoading dialogLoadingProgress;
    private DirListFragment frag;

    AsyncMoveFolderFiles(DirListFragment frag) {
        this.frag = frag;
    }

    @Override
	protected void onPreExecute() {
    	String title = MainActivity.mThisActivity.getString(R.string.copy);
     	if (!mCopyOnly) title =MainActivity.mThisActivity.getString(R.string.cut);
		dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
        .setTitle(title)
        .setMessage(MainActivity.mThisActivity.getString(R.string.please_wait))
        .create();
		dialogLoading.show();
	}
		
	@Override
	protected Result doInBackground(String... params) {
		Result result = null;
		createdDirs = new ArrayList<String>();
		sourceDirs = new ArrayList<String>();
		
		try	{ 
			result = listAndCreateNestedDirectories(params[0], mNewName);
		}
		catch (Exception e) 
		{
			Log.e("GladProvider", "AsyncMoveFolderFiles, doInBackground, list: " + e.getMessage());
			result = null;
		}
		// If listing threw or returned nothing, result is null and is returned as is.
		if (result == null || !result.isSuccess())
			return result;
		
		try
		{
			// The top target folder is created after its subfolders were. Each stage returns the
			// first failed Result unchanged, so later stages are skipped.
			result = AsyncDir.getClient().CreateDir(mNewName);
			if (!result.isSuccess())
				return result;
			
			result = AsyncDir.getClient().JsonMoveFolderFiles(params[0], mNewName, mCopyOnly);
			if (!result.isSuccess())
				return result;
			
			for (int i = 0; i < createdDirs.size(); i++)
			{
				// The progress payload is title, path, zero-based index and total, e.g. the first
				// of three pairs shows "path 0/3".
				String[] strings = new String[] { MainActivity.mThisActivity.getString(R.string.moving_files), createdDirs.get(i), Integer.toString(i),
						 Integer.toString(createdDirs.size()) };
				publishProgress(strings);
				result = AsyncDir.getClient().JsonMoveFolderFiles(sourceDirs.get(i), createdDirs.get(i), mCopyOnly);
				if (!result.isSuccess())
					return result;
			}
			if (result != null && result.isSuccess())
			{
					// On a cut, the source tree is deleted only after every move succeeded, and
					// the delete's Result becomes the returned one. The container is refreshed
					// whatever the delete returns.
					if (!mCopyOnly)
						result = AsyncDir.getClient().JsonDeleteFolder(params[0]);
					GladFileMgr.GFMRefreshDir(mContainer);
			}
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncMoveFolderFiles, doInBackground: " + e.getMessage());
			result = new Result();
			result.setSuccess(false);
		}
		return result;
	}

	public static Result MoveFolderFiles(String mFilePath, String mContainer, boolean copy, DirListFragment frag)
	{
		try
		{
			// Get folder name
			String mFolder = null;
			int position = mFilePath.lastIndexOf('/');
			if (position == 0)
				mFolder = mFilePath.substring(1);
			else if (position == -1)
				mFolder = mFilePath;
			else
				mFolder = mFilePath.substring(position + 1);
			
			// Add separate char '/'
			String mNewPath  = addPathToFolder(mContainer, mFolder);
			
			AsyncMoveFolderFiles asyncMove = new AsyncMoveFolderFiles(frag);
			asyncMove.mCopyOnly = copy;
			asyncMove.mContainer = mContainer;
			
			// A pending stop request cancels this paste once and is cleared.
			if (mStopCopy)
			{
				mStopCopy = false;
				Result result = new Result();
				result.setSuccess(false);
				result.setReason(mFolder + " " + MainActivity.mThisActivity.getString(R.string.stop_copy));
				return result;
			}
			
			if (mFilePath.startsWith("/"))
				mFilePath = mFilePath.substring(1);
			
			// Target is neither the source folder itself nor inside it
			if (!mNewPath.equals(mFilePath) && !mNewPath.startsWith(mFilePath + "/"))
			{
				asyncMove.mNewName = mNewPath;
			}
			else // Paste to same folder
			{
				// Cutting a folder into itself or into a subfolder is refused, and so is copying
				// it into a subfolder. Only copying a folder onto itself proceeds, under a
				// time-stamped name such as "copy (14_5_9_250) Work".
				if ((copy == false) || (mNewPath.equals(mFilePath) == false))
				{
					Result result = new Result();
					result.setSuccess(false);
					result.setReason(mFilePath + " " + frag.getString(R.string.paste_to_same_folder_fail));
					return result;
				}
				else
				{
					Date date = new Date();
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					String newName = "copy (" + cal.get(Calendar.HOUR_OF_DAY) + "_" 
							+ cal.get(Calendar.MINUTE) + "_" + cal.get(Calendar.SECOND) + "_" + cal.get(Calendar.MILLISECOND) + ") ";
					mNewPath = addPathToFolder(mContainer, newName + mFolder);
					asyncMove.mNewName = mNewPath;
				}
			}
			// Not awaited: the outcome arrives through the fragment callback, and cutComplete is
			// set before the task finishes.
			asyncMove.execute(mFilePath);
			if (!copy) 
				MainActivity.cutComplete = true;		
		}
		catch (Exception e)
		{
			Log.e("GladProvider", "AsyncMoveFolderFiles, MoveFolder: " + e.getMessage());
		}
		return null;
	}
	
	private static String addPathToFolder(String mPath, String mFolder)
	{
		String strMove;
		
		if ((mPath.compareToIgnoreCase("/") == 0) || (mPath.isEmpty()))
			strMove = mFolder;
		else
			strMove = mPath + "/" + mFolder;
			
		if (strMove.startsWith("/"))
			strMove = strMove.substring(1);
		
		return strMove;
	}
	
	/**
	 * Walks sourceDir depth-first, creating each subfolder's counterpart before descending. For
	 * example, "A/x" under source "A" creates "B/x" for target "B" and then recurses on that pair.
	 * Returns the first null or failed Result, a failed Result carrying the exception message, or
	 * this level's listing on success.
	 */
	Result listAndCreateNestedDirectories(String sourceDir, String newDir) {
		DirResult dirResult = null;
		try {
			Log.d("GladProvider", "AsyncMoveFolderFiles, listAndCreateNestedDirectories: " + sourceDir);
			dirResult = AsyncDir.getClient().JsonDir(sourceDir);
			if (dirResult == null)
				return dirResult;
			if (!dirResult.isSuccess())
				return dirResult;
			for (int i = 0; i < dirResult.Contents.size(); i++) {
				FileNode node = dirResult.Contents.get(i);
				if (node.isIsFolder()) {
						String newPath1 = sourceDir + "/" + node.getKey();
						String newPath2 = newDir + "/" + node.getKey();
						// The total is empty while listing, so the dialog shows e.g. "A/x 2/". The
						// index is the node's position among all entries, files included.
						String[] strings = new String[] { MainActivity.mThisActivity.getString(R.string.listing_files), newPath1, Integer.toString(i),
								 ""};
						publishProgress(strings);
						Result result2 = AsyncDir.getClient().CreateDir(newPath2);
						if ((result2 == null) || !result2.isSuccess())
						{
							Log.d("GladProvider", "AsyncMoveFolderFiles, createDir: fail");
							return result2;
						}
						createdDirs.add(newPath2);
						sourceDirs.add(newPath1);
						Result result1 = listAndCreateNestedDirectories(newPath1, newPath2);
						if ((result1 == null) || (!result1.isSuccess()))
						{
							Log.d("GladProvider", "AsyncMoveFolderFiles, listAndCreateNestedDirectories: failure");
							return result1;
						}
				}
			}
		} catch (Exception e) {
			Log.e("GladProvider", "AsyncMoveFolderFiles, listAndCreateNestedDirectories: " + e.getMessage());
			Result failResult = new Result();
			failResult.setSuccess(false);
			failResult.setReason(e.getMessage());
			return failResult;
		}
		return dirResult;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if (dialogLoading != null && dialogLoading.isShowing())
		{
			// Each update builds a new dialog titled with progress[0] and showing progress[1],
			// then progress[2]/progress[3]. Updates are ignored once the first dialog is gone.
			DialogLoading.Builder builder = new DialogLoading.Builder(MainActivity.mThisActivity)
		        .setTitle(progress[0])
		        .setMessage(progress[1] + " " + progress[2] + "/" + progress[3]);
			if (dialogLoadingProgress != null) dialogLoadingProgress.dismiss();
			dialogLoadingProgress = builder.create();
			dialogLoadingProgress.show();
		}
	}
	
	@Override
	protected void onBackgroundError(Exception e){
	}

	@Override
	protected void onPostExecute(Result result) {
		if (dialogLoading != null && dialogLoading.isShowing())
			dialogLoading.dismiss();
		if (dialogLoadingProgress != null && dialogLoadingProgress.isShowing())
			dialogLoadingProgress.dismiss();
		// Hands the fragment the final Result, which may be null if listing returned none,
		// together with the target path.
		frag.moveFileFoldersCallback(result, mNewName);
	}
}
