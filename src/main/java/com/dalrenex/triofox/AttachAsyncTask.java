/*
 * Attaches a local folder through the supplied client and retries with growing delays until the
 * attach succeeds. The task takes, in order, a name, a path and a local id. On success it appends
 * the name and path to the LocalFolders setting and notifies the service. With a UI, a dialog is
 * shown while it works, success switches to the attached-folders view and failure shows a message
 * box. Without a UI, failure deletes the product-named entry under external storage.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;

public class AttachAsyncTask extends AdvancedAsyncTask<String, Integer, Result>{
	WcfClientLibStorage mclient;
	boolean mHasUI;
	String mName;
	String mPathLocation;
	String mLocalId;
	
	private DialogLoading dialogLoading;
	
	public AttachAsyncTask(WcfClientLibStorage client, boolean hasUI)
	{
		mclient = client;
		mHasUI = hasUI;
	}
	
	protected void onPreExecute() 
	{
		if (mHasUI)
		{
			DialogLoading.Builder builder = new DialogLoading.Builder(MainActivity.mThisActivity)
				.setTitle(MainActivity.mThisActivity.getString(R.string.working))
				.setMessage(MainActivity.mThisActivity.getString(R.string.please_wait));
			
			dialogLoading = builder.create();
			dialogLoading.show();
		}
	}
	
	protected Result doInBackground(String... params) 
	{
		// jret starts as a fresh Result, so if the first attach throws, the loop below still runs
		// as long as that Result reports failure.
		Result jret = new Result();
		
		mName = params[0];
		mPathLocation = params[1];
		mLocalId = params[2];
		
    	try
    	{
    		// one try
    		try{
    			jret = mclient.AttachLocalFolder(mName, mPathLocation, mLocalId);
    		}
    		catch(Exception e)
    		{
    			Log.e("GladProvider", "AttachAsyncTask, doInBackground 1: "+e.getMessage());
    		}
    		
    		// up to five retries with a growing delay
    		int tryLimit = 5;
    		// tryLimit counts down 4, 3, 2, 1, 0 with sleeps of 1000, 1500, 2000, 2500 and 3000
    		// ms, then breaks at -1. That allows five retries after the first attempt, with 10 s
    		// of waiting in total.
    		while (jret.isSuccess() == false)
    		{
    			tryLimit--;
    			if (tryLimit < 0)
    				break;
    			Thread.sleep((6 - tryLimit) * 500);
    			try{
	    			jret = mclient.AttachLocalFolder(mName, mPathLocation, mLocalId);
	    		}
	    		catch(Exception e)
	    		{
	    			Log.e("GladProvider", "AttachAsyncTask, doInBackground 2: "+e.getMessage());
	    		}
    			
    		}    		
    		
    	}
    	catch(Exception e)
    	{
    		Log.e("GladProvider", "AttachAsyncTask, doInBackground: "+e.getMessage());
    		// An interrupted sleep or any other escaping exception replaces jret with a new failed
    		// Result.
    		jret = new Result();
    		jret.setSuccess(false);
    	}  
    	return jret;
	}
	
	protected void onBackgroundError(Exception e) 
	{

	}
	
	protected void onPostExecute(Result result) 
	{
		try
		{
			if (mHasUI)
			{
				// Dismiss errors are only logged, so the settings and notification steps below
				// still run.
				if (dialogLoading.isShowing())
					dialogLoading.dismiss();
			}
		}
		catch(Exception e)
		{
			Log.e("GladProvider", "AttachAsyncTask, onPostExecute Dismiss: "+e.getMessage());
		}
		
		try
		{
			if ((result != null) && (result.isSuccess() == true))
			{
				//save in the local settings
				GladSettings settings = new GladSettings();
				// LocalFolders holds "name,path" entries joined by ";". For example, "A,/x" plus B
				// at /y becomes "A,/x;B,/y", and attaching the same folder twice appends it twice.
				String localValues = settings.GetSetting("LocalFolders");
				if (localValues == null)
				{
					//set for the first time
					String setting = mName+","+mPathLocation;
					settings.SetSettings("LocalFolders", setting);
				}
				else
				{
					String setting = mName+","+mPathLocation;
					localValues += ";" +setting; 
					settings.SetSettings("LocalFolders", localValues);
				}
				settings.Close();
				
				if(mHasUI){
					MainActivity.mThisActivity.setCurrentDir("@attachedfolders");					
				}
				
				MainActivity.mThisActivity.NotifyServiceAttachedFolderChanged();
			}
			else
			{
				if(mHasUI){
					// The server's reason is added to the message only when one is present.
					if(result!=null && result.getReason()!=null){
						MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.attach), MainActivity.mThisActivity.getString(R.string.failed) + ": " + result.getReason());
					}
					else
						MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.attach), MainActivity.mThisActivity.getString(R.string.failed));
				}
				else
				{
					// remove the file - for wipe 
					GladSettings settings = new GladSettings();
					try
					{
						String productname = settings.GetSetting("ProductName");
						if (productname == null)
							productname = MainActivity.mThisActivity.getString(R.string.productname);						
						
						// The target is the external storage root plus "/" plus the ProductName
						// setting, falling back to the productname string resource when that
						// setting is missing.
						String cloudSyncFilePath = FileUtils.getExternalStorage().getPath() + "/" + productname ;
						File syncFile = new File(cloudSyncFilePath);
						syncFile.delete();						
					}
					catch(Exception e)
					{
						Log.e("GladProvider", "AttachAsyncTask, onPostExecute Success " + e.getMessage());
					}
					settings.Close();
				}
			}
		}
		catch(Exception e)
		{
			Log.e("GladProvider", "AttachAsyncTask, onPostExecute: "+e.getMessage());
		}
	}	
}
