/*
 * Shows the pages of a previewed file as list rows, one FileNode per page. getView picks a path by
 * file class: online pictures load through Glide, other supported files start a ThumbAsyncTask,
 * and anything else gets an icon and a toast. The task first looks for a rendered page in a
 * per-file disk cache, and otherwise requests it from the server with the session token and saves
 * it as PNG. On the UI thread it then sets the image and, after page 1 arrives, appends rows for
 * the remaining pages. mTotalPageCount is shared by the task and the adapter, and it feeds the
 * page info sent to the callback.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.dalrenex.client.WcfClientLibBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageItemArrayAdapter extends ArrayAdapter<FileNode>
{
	/**
	 * Receives the adapter's page total and the one-based page index of the row, each time getView
	 * builds a row.
	 */
	public interface PageItemCallback
	{
		void SetPageInfo(int pageCount, int pageIndex);
	}

	/**
	 * Renders one page of one FileNode off the UI thread. getView builds one per row and runs it
	 * with that row's PhotoView as its only argument.
	 */
	public class ThumbAsyncTask extends AdvancedAsyncTask<PhotoView, Integer, PhotoView>
	{
		String mFile = "";
		/**
		 * Set true at the end of doInBackground and again in onPostExecute.
		 */
		public boolean mDone = false;
		int mFileClass = 0;
		int mWidth = 256;
		int mHeight = 256;
		/**
		 * One-based index of the page to fetch, copied from the node's mPageIndex.
		 */
		int mPageCount = 1;
		/**
		 * Minimum view height for pictures; the constructor replaces it with the device height.
		 */
		int minHeight = 256;
		/**
		 * Page total learned from a cache file name or the server header, then copied to the
		 * adapter on the UI thread.
		 */
		int mTotalPageCount = 1;
		boolean firstPageOnly;

		PageItemArrayAdapter mArrayAdapter;

		FileNode mFn;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected PhotoView doInBackground(PhotoView... views)
		{
			final PhotoView vv = views[0];
			// Looks up the class from the lower-cased key here, while the constructor's mFileClass
			// uses the key as it is.
			int fileClassTemp = SuffixMap.staticMap.GetFileClass1(mFn.Key.toLowerCase());
			final int fileClass = fileClassTemp;
			try
			{
				Bitmap bmp = GetPageImage();
				// When neither cache nor server yields a bitmap, the node is still marked as set,
				// so getView starts no further task for it.
				if (bmp == null)
				{
					mFn.mImageSet = true;
					return views[0];
				}

				Log.d("FilePage", "async:" + mFn.cloudFullPath);

				final Bitmap bmp2 = bmp;

				// View changes and adapter edits must run on the UI thread, so the result is
				// posted there.
				MainActivity.mThisActivity.runOnUiThread(new Runnable() {
					public void run()
					{
						try
						{
							PhotoView v = vv;
							if (v != null)
							{
								if ((R.drawable.picture == fileClass) || (R.drawable.filepic == fileClass))
								{
									v.setMinimumHeight(minHeight);
								}
								else
								{
									// Documents size the view to the bitmap shrunk by fixed
									// offsets; pictures only get a minimum height.
									v.getLayoutParams().height = bmp2.getHeight() - 315;
									v.getLayoutParams().width = bmp2.getWidth() - 200;
								}


								v.setImageBitmap(bmp2);
							}

							mFn.mImageSet = true;

							mArrayAdapter.mTotalPageCount = mTotalPageCount;

							// Adds rows for the other pages only once: when page 1 arrives and the
							// adapter still holds just that row. For example, a total of 4 appends
							// nodes with page indexes 2, 3 and 4 that copy the first node's path,
							// key, size, date and ETag.
							if (mPageCount == 1 && mArrayAdapter.getCount() == 1)
							{
								if (mTotalPageCount > 1)
								{
									for (int i = 2; i <= mTotalPageCount; i++)
									{
										FileNode fn = new FileNode();
										fn.mPageIndex = i;
										fn.cloudFullPath = mFn.cloudFullPath;
										fn.Key = mFn.Key;
										fn.Size = mFn.Size;
										fn.LastModified = mFn.LastModified;
										fn.ETag = mFn.ETag;
										mArrayAdapter.add(fn);
									}
									if (mTotalPageCount > 1)
										mArrayAdapter.notifyDataSetChanged();
								}
							}
						}
						catch (Exception ex)
						{
							Log.d("TaskManager", "Ex-1:" + ex.getMessage());
						}
					}
				});
			}
			catch (Exception ex)
			{
				Log.d("TaskManager", "Ex:" + ex.getMessage());
			}
			// Reached while the UI work may still be queued, since runOnUiThread from a background
			// thread only posts it.
			mDone = true;
			return views[0];
		}

		@Override
		protected void onPostExecute(PhotoView result)
		{
			mDone = true;
		}

		@Override
		protected void onBackgroundError(Exception e)
		{

		}

		/**
		 * Captures the node and the target size. A node with no ETag gets its LastModified value
		 * in its place, so cache paths and request ids still change with the file's version.
		 */
		public ThumbAsyncTask(PageItemArrayAdapter adapter, FileNode fn,
							  int width, int height, boolean firstPageOnly)
		{
			mFile = fn.cloudFullPath;
			int fileClass = SuffixMap.staticMap.GetFileClass1(fn.Key);
			mFileClass = fileClass;
			mWidth = width;
			mHeight = height;
			mArrayAdapter = adapter;
			mPageCount = fn.mPageIndex;
			mFn = fn;

			if (mFn.ETag == null || mFn.ETag.length() == 0)
				mFn.ETag = mFn.LastModified;

			minHeight = MainActivity.DeviceHeight;
			this.firstPageOnly = firstPageOnly;
		}

		/**
		 * Cache first, server second; null when neither yields a bitmap.
		 */
		protected Bitmap GetPageImage()
		{
			Bitmap map = GetPageImageFromLocalCache();
			if (map == null)
			{
				// try to get from the cloud
				map = GetPageImageFromCloud();
				Log.d("FilePage", "get page from cloud:" + mFn.cloudFullPath + "," + mPageCount);
			} else
			{
				Log.d("FilePage", "get page from cache:" + mFn.cloudFullPath + "," + mPageCount);
			}

			return map;
		}

		/**
		 * Scans the directory s<path hash>_<ETag hash>_<width> under the preview cache for a file
		 * whose first name part equals mPageCount, and decodes the first match.
		 */
		protected Bitmap GetPageImageFromLocalCache()
		{
			// Widens mWidth by 250 before building the path, and the change stays on the task. A
			// cloud request that follows therefore asks for, and caches under, the same widened
			// width: 1080 becomes 1330.
			try
			{
				// cache image
				mWidth += 250;
				String localFolder = FileUtils.GetCacheRoot() + "previewcache";
				String targetFile = localFolder;
				if (mFn != null)
				{
					targetFile += ("/s" + mFile.hashCode() + "_" + mFn.ETag.hashCode() + "_" + mWidth);
				}
				else
				{
					targetFile += ("/s" + mFile.hashCode() + "_" + mWidth);
				}

				File f = new File(targetFile);
				String[] files = f.list();
				// A missing directory makes list() return null, which counts as a miss.
				if (files == null || files.length == 0)
					return null;

				// cached pages are named <pageIndex>_<pageCount>_a.png
				for (int i = 0; i < files.length; i++)
				{
					String parts[] = files[i].split("_");

					if (parts.length != 3)
						continue;

					// parseInt throws on a non-numeric part; the catch below turns that into a
					// miss for the whole lookup.
					int pageIndex = Integer.parseInt(parts[0]);
					int pageCount = Integer.parseInt(parts[1]);

					if (pageIndex != mPageCount)
						continue;
					File f1 = new File(f, files[i]);
					if (f1.exists() == false)
						continue;

					Bitmap bmp = BitmapFactory.decodeFile(f + "/" + files[i]);
					if (bmp != null)
					{
						// With firstPageOnly, a cached hit is dropped and null is returned, so
						// GetPageImage goes to the server.
						if (firstPageOnly)
						{
							return null;
						}
						// The total stored in the file name becomes the known page total.
						mTotalPageCount = pageCount;
						return bmp;
					}
				}
			}
			catch (Exception ee)
			{

			}

			return null;
		}

		/**
		 * Fetches one rendered page with an HTTP GET and stores it in the same directory layout
		 * the cache lookup reads. Any exception is swallowed, and the bitmap decoded so far, or
		 * null, is returned.
		 */
		protected Bitmap GetPageImageFromCloud()
		{
			// Starts at 1, so a response without a usable count header means a single page.
			mTotalPageCount = 1;
			Bitmap bmap = null;
			try
			{
				String endPoint = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint;
				// convert endPoint .. may has namespace
				int nPos = endPoint.indexOf("/namespace");
				int w = mWidth;
				int h = mHeight;

				// Raises the height to at least 11/8 of the width; a width of 1330 gives 1330*11/8
				// = 1828 in integer math.
				if (h < (mWidth * 11 / 8))
					h = mWidth * 11 / 8;

				// Keeps the endpoint up to "/namespace". Without that marker, indexOf gives -1,
				// substring throws, and the method returns null.
				String endPoint2 = endPoint.substring(0, nPos);
				String sid = "" + mFile.hashCode();
				if (mFn.ETag != null)
				{
					sid += ("_" + mFn.ETag.hashCode());
				}

				String urlString;
				// Pictures use the thumbnail endpoint with width only. Other files ask the viewer
				// for page p, which is zero-based, hence mPageCount - 1.
				if ((R.drawable.picture == mFileClass) || (R.drawable.filepic == mFileClass))
				{
					urlString = endPoint2 + "/storage/thumb.dn?n=1" + "&w=" + w + "&f=";
				}
				else
				{
					urlString = endPoint2 + "/storage/view.dn?m=1&w=" + w + "&h=" + h + "&sid=s" + sid + "&p=" + (mPageCount - 1) + "&f=";
				}

				urlString += Uri.encode(mFile);

				URL url = new URL(urlString);
				HttpURLConnection conn = WcfClientLibBase.getHttpConnection(url);
				conn.setRequestMethod("GET");
				// The client's session token goes in a custom header.
				conn.setRequestProperty("x-glad-token", MainActivity.mThisActivity.getMainAppcalition().getClient().x_glad_token);
				InputStream stream = conn.getInputStream();
				String count = conn.getHeaderField("x-glad-pagecount");
				Log.d("PageCount", "GetPageImageFromCloud: " + urlString);
				Log.d("Glide", "GetPageImageFromCloud count: " + count);
				if (count != null)
				{
					try
					{
						// With firstPageOnly, the header is read but the total stays 1, so no rows
						// for later pages are added.
						if (!firstPageOnly) {
							mTotalPageCount = Integer.parseInt(count);
							Log.d("pageCount", "GetPageImageFromCloud: " + mTotalPageCount);
						}
					}
					catch (Exception ex)
					{
					}
				}

				try
				{
					bmap = BitmapFactory.decodeStream(stream);
				}
				catch (Exception eer)
				{
				}

				if (bmap != null)
				{
					String localFolder = FileUtils.GetCacheRoot() + "previewcache";
					File localDir = new File(localFolder);
					if (localDir.exists() == false)
					{
						localDir.mkdirs();
					}

					String targetFile = localFolder;
					if (mFn != null)
					{
						targetFile += ("/s" + mFile.hashCode() + "_" + mFn.ETag.hashCode() + "_" + mWidth);
					}
					else
					{
						targetFile += ("/s" + mFile.hashCode() + "_" + mWidth);
					}

					File targetDir = new File(targetFile);
					if (targetDir.exists() == false)
					{
						targetDir.mkdirs();
					}
					// The name <page>_<total>_a.png lets the cache lookup recover both numbers;
					// createNewFile returns false and skips writing when the file already exists.
					String targetFile2 = targetFile + "/" + mPageCount + "_" + mTotalPageCount + "_" + "a.png";
					File f = new File(targetFile2);
					if (f.createNewFile())
					{
						FileOutputStream out = new FileOutputStream(f);
						bmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					}
				}
			}
			catch (Exception ee)
			{
			}

			return bmap;
		}
	}

	/**
	 * Last PhotoView handed out by getView.
	 */
	View mPicView = null;
	/**
	 * Page total reported to the callback; starts at 1 and is set by a finished ThumbAsyncTask.
	 */
	public int mTotalPageCount = 1;
	public PageItemCallback mParent = null;
	/**
	 * Preferred render width for documents; 0 means the device width is used.
	 */
	public int mWidth = 0;

	private Context mContext = null;
	/**
	 * Passed to every ThumbAsyncTask to limit it to one page.
	 */
	private boolean firstPageOnly = false;

	public PageItemArrayAdapter(Context context, PageItemCallback callback, boolean firstPageOnly)
	{
		super(context, R.layout.pagerow, R.id.pagename);
		Log.d("PageItemArrayAdapter", "oncreate: ");
		mContext = context;
		mParent = callback;
		this.firstPageOnly = firstPageOnly;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// super.getView inflates or reuses the pagerow layout and fills R.id.pagename from the
		// item.
		View rowView = super.getView(position, convertView, parent);

		Log.d("PageItemArrayAdapter", "getView: start");

		FileNode fn = this.getItem(position);
		long theSize = fn.Size;
		int resId = fn.ResId;

		final PhotoView picView = (PhotoView) rowView.findViewById(R.id.imageView1);
		mPicView = picView;
		ConstraintLayout layout = (ConstraintLayout) rowView.findViewById(R.id.mainfileview);
		ViewTreeObserver vto = layout.getViewTreeObserver();

		int fileClassTemp = SuffixMap.staticMap.GetFileClass1(fn.Key.toLowerCase());
		final int fileClass = fileClassTemp;
		// One-shot listener: it removes itself on the first pre-draw and lets drawing go on.
		picView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw()
			{
				picView.getViewTreeObserver().removeOnPreDrawListener(this);
				int h = picView.getMeasuredHeight();
				int w = picView.getMeasuredWidth();
				return true;
			}
		});
		// Reports the current total and this row's page every time a row is built.
		mParent.SetPageInfo(mTotalPageCount, fn.mPageIndex);
		MainActivity activity = (MainActivity) MainActivity.mThisActivity;
		activity.getDeviceInfo();

		try
		{
			// The icon name is the extension after the last dot plus "_128", so report.pdf gives
			// pdf_128. A name with no dot, or with only a leading dot, gives just "_128".
			String ext = fn.Key;
			int nPos = ext.lastIndexOf('.');
			if (nPos > 0)
				ext = ext.substring(nPos + 1);
			else
				ext = "";

			String resName = ext + "_128";
			if (256 < (MainActivity.DeviceHeight / 3))
				resName = ext + "_128";

			if (256 < (MainActivity.DeviceWidth / 3))
				resName = ext + "_128";


			// Looks the icon up by name; when it is not found, or the package name is unknown, the
			// file class id serves as the icon.
			resId = MainActivity.PACKAGE_NAME != null ?
					MainActivity.mThisActivity.getResources().getIdentifier(resName, "drawable", MainActivity.PACKAGE_NAME) : 0;

			if (resId == 0)
				resId = fileClass;

			// Pictures load through Glide only while the device is connected; offline they fall
			// through to the branches below.
			if (Connectivity.isConnected(MainActivity.mThisActivity)
					&& ((R.drawable.picture == fileClass) || (R.drawable.filepic == fileClass)))
			{
				GlideUrl url = activity.getGlideUrlByPath(fn.cloudFullPath);
				Log.i("Glide", "pageitem url is " + url);
				picView.setMinimumHeight(MainActivity.DeviceHeight);

				Glide.with(mContext).
						load(url)
						.placeholder(R.drawable.picture)
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
							{
								Toast.makeText(getContext(), R.string.preview_failed, Toast.LENGTH_LONG).show();
								e.printStackTrace();
								e.logRootCauses("glide");
								// Returning false lets Glide go on to show the error drawable.
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
							{
								return false;
							}
						})
						.error(R.drawable.picture)
						.into(picView);
				new AsyncDownloadPreview(fn).execute("");
			}
			else if (Common.fileClassSet.contains(fileClass))
			{
				Log.d("PageItemArrayAdapter", "getView: not a picture");
				float requiredWidth = MainActivity.DeviceWidth;
				float requiredHeight = MainActivity.DeviceHeight;
				if (mWidth != 0)
					requiredWidth = mWidth;
				// Height is at least 11/9 of the width, so 1080 wide gives 1320 tall.
				float height = requiredWidth * 11 / 9;
				if (requiredHeight < height)
					requiredHeight = height;
				// mImageSet keeps a reused or rebuilt row from starting a second fetch for the
				// same page.
				if (!fn.mImageSet)
				{
					picView.requestLayout();
					picView.setMinimumHeight(MainActivity.DeviceHeight);
					picView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					picView.setImageResource(resId);
					// Files of size 0 keep the icon and start no fetch.
					if (theSize != 0)
					{
						ThumbAsyncTask task = new ThumbAsyncTask(this, fn, (int) requiredWidth, (int) requiredHeight, firstPageOnly);
						task.execute((PhotoView) picView);
					}
				}
			}
			else
			{
				picView.setMinimumHeight(MainActivity.DeviceHeight);
				picView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				picView.setImageResource(resId);

				Toast.makeText(
						MainActivity.mThisActivity.getBaseContext(),
						MainActivity.mThisActivity.getString(R.string.preview_not_supported),
						Toast.LENGTH_LONG
				).show();
			}
		}
		catch (Exception ex)
		{

		}

		return rowView;
	}
}
