/*
 * Uploads one local file to the server with an HTTP PUT while a progress dialog tracks the bytes
 * sent, or queues it for a later sync when there is no connection. The caller sets mUrl, mToken,
 * mAltPath and, if wanted, mNewFile, then executes the task with the local path as the first
 * argument. onPreExecute shows the dialog, doInBackground streams the file under a wake lock and
 * publishes percentages, and onPostExecute dismisses the dialog and refreshes the activity. The
 * offline path reports back through the activity's mUploadOfflineAction flag, which onPostExecute
 * reads and then clears.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.os.PowerManager;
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

public class FileUploadTask extends AdvancedAsyncTask<String, Integer, Void>
{
	public String mUrl;
	public String mToken;
	public String mAltPath;
	String mLocalFullPath;
	String mCloudFullPath;
	public String mNewFile;
	public MainActivity mActivity;
	Boolean failedUpload = false;
	String failedMessage = "";

	private DialogProgress mDialog;

	@Override
	protected void onPreExecute() {
		try {
			// initialize the progress dialog and show it
			mDialog = new DialogProgress(MainActivity.mThisActivity);
			mDialog.setMessage(MainActivity.mThisActivity.getString(R.string.uploading) + "...");
			mDialog.setIndeterminate(false);
			mDialog.setProgress(0);
			mDialog.show();
		}
		catch(Exception ex) {
			Log.e("GladProvider", "FileUploadTask, onPreExecute: " + ex.getMessage());
		}
	}
	/**
	 * The first call stores a random UUID under LocalHostId and later calls read it back, so every
	 * upload sends the same id.
	 */
	String GetLocalHostId()
	{
		GladSettings settings = new GladSettings();
		String hostId = settings.GetSetting("LocalHostId");

		if (hostId == null) {
			hostId = UUID.randomUUID().toString();
			settings.SetSettings("LocalHostId", hostId);
		}
		settings.Close();
		return hostId;
	}
	/**
	 * Shared by all tasks to give each offline temp copy its own suffix: .t1, then .t2, and so on.
	 */
	static private int tempCount = 1;
	@Override
	protected Void doInBackground(String... fileNames) {
		PowerManager.WakeLock mWakeLock = null;
		try {
			// A wake lock failure is logged and the upload still proceeds
			try {
				PowerManager pm = (PowerManager) MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainActivity.mThisActivity.getString(R.string.productname)+":UploadDownload");
				mWakeLock.acquire();
			} catch (Exception e) {
				Log.e("GladProvider", "FileUploadTask, doInBackground 1: " + e.getMessage());
			}

			File fromFile = new File(fileNames[0]);
			long length = fromFile.length();

			byte data[] = new byte[1024];

			URL url = new URL(mUrl);
			HttpURLConnection urlConnection = WcfClientLibBase.getHttpConnection(url);
			urlConnection.setRequestMethod("PUT");            		      
			urlConnection.setDoOutput(true);
			urlConnection.addRequestProperty("x-glad-token", mToken);
			// The cloud path is URL-encoded as UTF-8 so it can travel in a header as plain ASCII.
			urlConnection.addRequestProperty("x-glad-altpath", URLEncoder.encode(mAltPath, "UTF-8"));
			urlConnection.addRequestProperty("x-glad-hostid", GetLocalHostId());

			FileInputStream input = null;
			// When mNewFile is set, that name goes to the server in a header and nothing is read
			// from disk; otherwise the local file is opened for streaming.
			if (!TextUtils.isEmpty(mNewFile))
				urlConnection.addRequestProperty("x-glad-newfile", mNewFile);
			else
				input = new FileInputStream(fromFile);

			// The declared length is the local file length even when no body is written.
			urlConnection.setFixedLengthStreamingMode(length);

			if(Connectivity.isConnected(MainActivity.mThisActivity)){
				OutputStream output = urlConnection.getOutputStream();

				if (TextUtils.isEmpty(mNewFile) && input != null)
				{
					long totalReadCount = 0;
					// Reads at most 1024 bytes per pass and stops once length bytes have been
					// sent.
					while (totalReadCount < length)
					{
						long needReadLen = length - totalReadCount;
						if (needReadLen > data.length)
							needReadLen = data.length;

						needReadLen = input.read(data, 0, (int) needReadLen);
						// A file that shrank after its length was taken would leave the
						// fixed-length body short, so this error is raised and handled by the
						// IOException branch below.
						if (needReadLen < 0)
							throw new IOException("Unexpected end of file");
						output.write(data, 0, (int) needReadLen);
						//flush the stream buffer to stream.
						output.flush();
						totalReadCount += needReadLen;

						// Progress is scaled to 99 so that 100 is left for a server success. For
						// example, a 2048-byte file sent in 1024-byte chunks publishes 49 (49.5
						// truncated) and then 99.
						float temp = 99 * ((float)totalReadCount / (float)length);
						int total = (int)temp;
						publishProgress(total);
					}
					input.close();
				}

				output.close();
				output.flush();

				// getResponseCode waits for the server's reply. Any code below 300 counts as
				// success: it sends a sync notification, fills the bar and removes the source file
				// if it lies in the cache.
				int response = urlConnection.getResponseCode();

				if (response<300) {
					NotificationEvent.SetEvent(MainActivity.mThisActivity.getString(R.string.file_synced_up), mAltPath);
					publishProgress(100);
					FileUtils.deleteFileIfInCache(String.valueOf(fromFile));
				}
				else {
					final String responseMessage = urlConnection.getResponseMessage();
					final int fResponse = response;
					MainActivity.mThisActivity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								String toast;

								if (TextUtils.isEmpty(responseMessage))
									toast = MainActivity.mThisActivity.getString(R.string.failed_upload);
								else
								{									
									// A 409 reply is shown as the file-locked message instead of
									// the server's own text.
									toast = new StringBuilder().append(MainActivity.mThisActivity.getString(R.string.failed_upload_response)).append(fResponse==409?MainActivity.mThisActivity.getString(R.string.file_locked):responseMessage).toString();

								}
								Toast.makeText(MainActivity.mThisActivity, toast, Toast.LENGTH_LONG).show();
							} catch (Exception ex) {
								Log.e("GladProvider", "FileUploadTask, doInBackground 2: " + ex.getMessage());
							}
						}
					});
				}
			}else{

				mLocalFullPath = fromFile.getPath();
				mCloudFullPath = mAltPath; 

				new Thread() {
					public void run() {
						try {
							// Short delay before copying the local file into the offline queue
							Thread.sleep(500);

							String cloudPath = mCloudFullPath;
							// The file is copied to a numbered sibling, for example report.pdf.t3,
							// and that copy is what gets queued.
							String tempFileName = mLocalFullPath + ".t" + tempCount++;
							boolean copySuccess = false;

							if (!TextUtils.isEmpty(mNewFile))
							{
								// When mNewFile is set, nothing is copied and that name is queued
								// as it is.
								tempFileName = mNewFile;
								copySuccess = true;
							}
							else
								copySuccess = FileOpenInManager.copyFile(mLocalFullPath, tempFileName);

							if (copySuccess){
								TaskManager deltaStorage = new TaskManager(MainActivity.mThisActivity); 
								deltaStorage.Open();
								// Queues a SYNCPUT of the temp file to the cloud path, with the
								// original length and the delAfterSucceed option.
								deltaStorage.AddTask("SYNCPUT", cloudPath, tempFileName, "delAfterSucceed", length);
								Log.i("offline", "savefile " + mLocalFullPath);
								deltaStorage.Close();
								MainActivity.mThisActivity.mUploadOfflineAction = true;

								FileUtils.deleteFileIfInCache(String.valueOf(fromFile));
							}else{
								// Removes any temp file left behind by a failed copy.
								try{
									File temFile = new File(tempFileName);
									temFile.delete();
								}catch(Exception ex){
									Log.e("GladProvider", "FileUploadTask, doInBackground 3: " + ex.getMessage());
								}
							}
						} catch (Exception e) {
							Log.e("GladProvider", "FileUploadTask, doInBackground 4: " + e.getMessage());
						}
					}
				}.start();

			}
		} catch (final MalformedURLException e) {
			Log.e("GladProvider", "FileUploadTask, doInBackground 5: " + e.getMessage());
			e.printStackTrace();
		} catch (final IOException e) {
			Exception ex = e;
			Log.e("GladProvider", "FileUploadTask, doInBackground 6: " + e.getMessage());
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity
								.getString(R.string.failed_upload_response) + ex.getMessage(), Toast.LENGTH_SHORT).show();
					} catch (Exception innerEx) {
						Log.e("GladProvider", "FileUploadTask, doInBackground 7: " + innerEx.getMessage());
					}
				}
			});
		} catch (final Exception e) {
			Exception ex = e;
			Log.e("GladProvider", "FileUploadTask, doInBackground 8: " + e.getMessage());
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity
								.getString(R.string.failed_upload_response) + ex.getMessage(), Toast.LENGTH_SHORT).show();
					} catch (Exception innerEx) {
						Log.e("GladProvider", "FileUploadTask, doInBackground 9: " + innerEx.getMessage());
					}
				}
			});
		}
		finally
		{
			if (mWakeLock != null)
				mWakeLock.release();	
		}
		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread with the values from publishProgress: 0 to 99 while sending and
		// 100 on success.
		mDialog.setProgress(progress[0]);
	}
	@Override
	protected void onPostExecute(Void unused) {
		try
		{
			mDialog.dismiss();
			// Both branches refresh the current fragment; OnFinishUploadIntent is also called only
			// when mUploadAction is set.
			if( MainActivity.mThisActivity.mUploadAction==false){
				mActivity.refreshCurrentFragment();
			}
			else{
				mActivity.refreshCurrentFragment();
				MainActivity.mThisActivity.OnFinishUploadIntent();
			}
			
			// The flag is cleared after the toast so the next upload starts without it.
			if(MainActivity.mThisActivity.mUploadOfflineAction){
				Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.file_upload_offline), Toast.LENGTH_LONG).show();
				MainActivity.mThisActivity.mUploadOfflineAction = false;
			}
		} catch( final Exception e )
		{
			Log.e("GladProvider", "FileUploadTask, onPostExecute: " + e.getMessage());
		}
	}

	@Override
	protected void onBackgroundError(Exception e) {
			
	}
}
