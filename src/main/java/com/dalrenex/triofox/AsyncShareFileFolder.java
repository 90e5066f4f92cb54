/*
 * Shares a file or folder: the path given to execute and a set of sharing options held in public
 * fields are passed to the client's JsonShareFileFolder while a "sharing..." dialog is shown. The
 * static JsonShareFileFolder copies its parameters into those fields, starts the task and blocks
 * on get() for the Result. It returns null if starting or waiting throws. The fields must be set
 * before execute, because doInBackground reads them on the worker thread.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncShareFileFolder extends AdvancedAsyncTask<String, Integer, Result>
{
	public String mEmails ;
	public boolean mIsFolder;
	public String mFileSize ; 
    public String mNotes;
	public boolean mCreateUser ; 
	public int mDays ;
	
	public boolean mAllowUpdate ; 
	public boolean mViewOnly;
    public boolean mPwdProtected;
    public String mPwd;
    
    public boolean mDownloadEmail;
	public boolean mUploadEmail;
	public boolean mChangeEmail;
    public boolean mDisablePreview;
    
	DialogLoading dialogLoading;
	
	public AsyncShareFileFolder()
	{
		
	}
	
	protected void onPreExecute() 
	{
		DialogLoading.Builder builder = new DialogLoading.Builder(MainActivity.mThisActivity).setMessage(MainActivity.mThisActivity.getString(R.string.sharing) +"...");
		
		dialogLoading = builder.create();
		dialogLoading.show();
	}
	
	protected Result doInBackground(String... params) 
	{
		Result jret = new Result();
    	
    	try
    	{
    		// The arguments are positional, so their order must match the client method's
    		// parameter list exactly; a swapped boolean would silently change a different sharing
    		// option.
    		jret = AsyncDir.getClient().JsonShareFileFolder(params[0], mEmails, mIsFolder, mFileSize, mNotes, mCreateUser, mDays, mAllowUpdate, mViewOnly, mPwdProtected, mPwd, mDownloadEmail, mUploadEmail, mChangeEmail, mDisablePreview) ;    		
    	}
    	catch(Exception e)
    	{
    		Log.e("GladProvider", "AsyncShareFileFolder, doInBackground: "+e.getMessage());
    		// Any exception leaves the fresh Result in place, marked unsuccessful.
    		jret.setSuccess(false);
    	}  
    	
    	return jret;
	}
	
	protected void onPostExecute(Result result) 
	{
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}
	
	/**
	 * The parameter names differ from the fields they fill: subject goes to mNotes, enableUpload
	 * to mCreateUser, allowReshare to mAllowUpdate, view2Download to mViewOnly, password to
	 * mPwdProtected, AlowDownLoadTZCE to mDownloadEmail, AlowUpLoadTZCE to mUploadEmail and
	 * AlowUpdate to mChangeEmail.
	 */
	public static Result JsonShareFileFolder(String altPath, String emails, 
			   boolean isFolder,
			   String fileSize, 
			   String subject, 
			   boolean enableUpload,
			   int expireDays,			   
			   boolean allowReshare,
			   boolean view2Download,
			   boolean password,
			   String pwd,
			   boolean AlowDownLoadTZCE,
			   boolean AlowUpLoadTZCE,
			   boolean AlowUpdate,
			   boolean DisablePreview)
	{
		try
		{	
			AsyncShareFileFolder atask = new AsyncShareFileFolder();
		
			atask.mEmails = emails;
			atask.mIsFolder = isFolder;
			atask.mFileSize = fileSize;
			atask.mNotes = subject;
			atask.mCreateUser = enableUpload;
			atask.mDays = expireDays;			
			
			atask.mAllowUpdate = allowReshare;
			atask.mViewOnly = view2Download;
            atask.mPwdProtected = password;
            atask.mPwd = pwd;

            atask.mDownloadEmail = AlowDownLoadTZCE;
			atask.mUploadEmail = AlowUpLoadTZCE;
			atask.mChangeEmail = AlowUpdate;
            atask.mDisablePreview = DisablePreview;
			
			atask.execute(altPath);
			// Blocks until the background share call finishes and hands its Result back directly.
			Result ret = atask.get();
			return ret;
		}
		catch(Exception e)
		{
			Log.e("GladProvider", "AsyncShareFileFolder, JsonShareFileFolder: "+e.getMessage());
		}
		
		return null;
	}

	@Override
	protected void onBackgroundError(Exception e) {
		
	}	
}
