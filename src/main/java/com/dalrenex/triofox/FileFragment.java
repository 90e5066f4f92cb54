/*
 * Shows a single cloud file as a scrolling list of page images, with a bottom toolbar that holds a
 * popup file menu and up to five buttons for apps that can open the file. SetFile turns the
 * incoming path string into mFile, mSize and mFileNode. onCreate calls it, then asks the FileVM
 * view model for page URLs sized to the window. onCreateView builds the RecyclerView whose adapter
 * receives those URLs through the LiveData observer registered in onCreate. Menu items are shown
 * or hidden by connectivity, the node's permission bits and the path, and each item hands off to
 * the activity, the callback interface or an async task. Printing downloads the file first, then
 * sends PDFs through a PrintDocumentAdapter and other printable types through PrintHelper as a
 * bitmap.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FileFragment extends Fragment implements
		ChoseFileCallBack, PageItemArrayAdapter.PageItemCallback {

	/**
	 * Host activity cast in onAttach; the menu's delete and rename actions go through it.
	 */
	public MainActivityCallBack callbackMain;
	/**
	 * After SetFile this holds the path with any "_***" suffix removed, or the node's
	 * cloudFullPath when the lookup succeeds; it is what onSaveInstanceState stores.
	 */
	public String mFile = null;
	/**
	 * Taken from the node and left at 0 when no node is found; with no node, a size of 0 makes the
	 * menu button inflate the folder menu.
	 */
	public long mSize = 0;
	public ListView mList;
	/**
	 * Stays null when GladFileMgr has no node for the path; onCreateView then retries SetFile with
	 * the activity's current file.
	 */
	FileNode mFileNode = null;
	/**
	 * Set when the original string contains a fixed marker; SetFile only ever sets it and never
	 * clears it.
	 */
	public boolean m_Special = false;
	/**
	 * When true, onCreate ignores the file saved in the instance state bundle.
	 */
	public boolean isRecentorSearch = false;
	/**
	 * The unmodified string given to SetFile, suffix included; the web-open menu action passes
	 * this rather than mFile.
	 */
	String mOrigFile = null;
	TableRow mToolBar = null;
	PageItemArrayAdapter m_listAdapter = null;
	TextView mPageInfo = null;
	int mPageIndex = 1;
	public int mWidth = 1;
	public int mHeight = 1;

	boolean mSysUI = true;

	/**
	 * Becomes true once at least one app button is shown; the menu reads it at click time to hide
	 * the open items, since the buttons already offer that.
	 */
	boolean mHasWebApp = false;

	public boolean mRightPanelMode = false;
	public int mRightWidth = 0;
	/**
	 * Resolves a path string into fragment state; exceptions are logged and swallowed, so fields
	 * set before the failure keep their new values.
	 */
	public void SetFile(String file) {
		try {
			if (file == null) {
			    file = "";
            }
			// lastIndexOf strips only from the last marker, e.g. "docs/a.pdf_***2" gives mFile
			// "docs/a.pdf"; a null argument becomes "" and leaves mFile empty.
			int pos = file.lastIndexOf("_***");
			if (pos == -1) {
                this.mFile = file;
            }
			else {
                this.mFile = file.substring(0, pos);
            }
			if (file.contains("ACBCC443-8F37-42EE-B2F2-7B9F222E4602"))
				m_Special = true;
			mOrigFile = file;

			// The lookup uses the stripped path; on success mFile is replaced with the node's
			// cloud path and the activity records the original string, which onCreateView can
			// later feed back into SetFile.
			mFileNode = GladFileMgr.GFMGetFileNode(this.mFile);
			if (mFileNode != null) {
				mFile = mFileNode.cloudFullPath;
				mSize = mFileNode.getSize();

				MainActivity.mThisActivity.setCurrentFileUri(file);
			}
		} catch (Exception e) {
			Log.e("GladProvider", "FileFragment, SetFile: " + e.getMessage());
		}
	}

	private RecyclerView previewList;
	private PageItemRVAdapter previewAdapter;

	private FileVM viewModel;
	@Override
	public void onCreate(Bundle undo) {
		super.onCreate(undo);
		// A restored bundle supplies mFile, which is resolved again by SetFile below.
		if (undo != null && !isRecentorSearch) {
			mFile = undo.getString("file");
		}

		viewModel = new ViewModelProvider(this).get(FileVM.class);

		// LiveData delivers only while the fragment is at least started, which comes after
		// onCreateView has assigned previewAdapter and previewList.
		viewModel.getPageUrls().observe(this, pageUrls->{
			previewAdapter.setPageUrls(pageUrls);
			previewList.setHasFixedSize(true);
		});

		int windowWidth;
		int windowHeight;

		// Usable area is the window bounds minus system bar insets on API 30 and up, e.g.
		// 1080x2400 with 63 top and 126 bottom gives height 2211; older releases use the display
		// metrics as is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = getActivity().getWindowManager().getCurrentWindowMetrics();
			Insets insets = windowMetrics.getWindowInsets()
					.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			windowWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
			windowHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;

		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			windowWidth = metrics.widthPixels;
			windowHeight = metrics.heightPixels;
		}
		if(mFile!=null)
			SetFile(mFile);
		if(mFileNode!=null) {
			// Note the argument order: height before width; the first page URL is the template
			// from which the view model builds the full list.
			GlideUrl firstPageUrl = viewModel.getFirstPageUrl(mFileNode, windowHeight, windowWidth);
			viewModel.createPageURLs(firstPageUrl.toStringUrl());
		}else{
			// With no node there is nothing to request, so only a failure toast is shown and no
			// page URLs are ever posted.
			Toast.makeText(MainActivity.mThisActivity.getBaseContext(), MainActivity.mThisActivity.getString(R.string.preview_failed), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStart() {	
		super.onStart();
		Log.i("filef", "onStart ");
	}

	@Override
	public void onAttach(Context context) {
		Log.i("filef", "file-attach ");
		super.onAttach(context);

		try {
			// A host that does not implement the interface fails here with a clearer message than
			// a later cast would give.
			callbackMain = (MainActivityCallBack) (context);
		} catch (ClassCastException e) {
			Log.e("GladProvider", "FileFragment, onAttach: " + e.getMessage());
			throw new ClassCastException(context.toString()
					+ " must implement MainActivityCallBack");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle undo) {
		// Saves the resolved mFile, not mOrigFile, so a restored fragment resolves from the cloud
		// path.
		undo.putString("file", mFile);   

		super.onSaveInstanceState(undo);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("filef", "file-Resumed ");
	}
	
	@Override
	public void onStop() {
		Log.i("filef", "file-stop ");
		
		super.onStop();
	}

	@Override
	public void onHiddenChanged (boolean hidden) {
		super.onHiddenChanged(hidden); 
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		Log.i("pager", "file-pause ");
	}

	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	 	 
	 @Override
	 public void SetPageInfo(int count, int pos)
	 {
		String str = "Page " + pos + " of " + count;
		 mPageInfo.setVisibility(View.VISIBLE);
		 mPageInfo.setText(str);
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle b) {
		View rootView = inflater.inflate(R.layout.file, container, false);
		// SetFile is retried from the activity's current file when onCreate could not resolve a
		// node. If that fails too, the page is built from mFile alone, with no menu.
		if (mFileNode == null) {
			SetFile(MainActivity.mThisActivity.getCurrentFileUri());
		}

		ViewPreloadSizeProvider<GlideUrl> sizeProvider = new ViewPreloadSizeProvider<>();
		GlideRequest<Drawable> requestBuilder = GlideApp.with(getActivity()).asDrawable();

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		previewList = rootView.findViewById(R.id.previewRecyclerView);
		previewList.setLayoutManager(layoutManager);
		previewList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

		// The file class comes from the node key when present, else from mFile, lowercased, and
		// tells the adapter how to render items.
		int suffixFileType = SuffixMap.staticMap.GetFileClass1((mFileNode != null ? mFileNode.Key : mFile).toLowerCase());
		previewAdapter =  new PageItemRVAdapter(getActivity(), requestBuilder, sizeProvider,suffixFileType);

		previewList.setAdapter(previewAdapter);

		RecyclerViewPreloader<GlideUrl> preloader =
				new RecyclerViewPreloader<>(GlideApp.with(getActivity()), previewAdapter, sizeProvider, 3);
		previewList.addOnScrollListener(preloader);

		previewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				// Position is 0-based, so +1 gives the page number; when nothing is visible it is
				// -1, and the label reads page 0.
				int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
				SetPageInfo(recyclerView.getAdapter().getItemCount(),
						pastVisibleItems + 1);
			}
		});

		mPageInfo = rootView.findViewById(R.id.pageInfo);

		// Icon name is derived from the extension, e.g. "report.pdf" gives "pdf", and pos > 0
		// keeps names like ".profile" on "default".
		String strDefId = "default";

		if (mFileNode != null && mFileNode.IsFolder) {
			strDefId = "folder";
		} else if (mFile != null) {
			int pos = mFile.lastIndexOf('.');
			if (pos > 0) {
				strDefId = mFile.substring(pos + 1);
			}
		}

		// A device 1080x2400 gives 360 and 800 after dividing by 3, both above 256, so "pdf_256";
		// any side at or below 768 pixels gives "_128".
		if (256 < MainActivity.DeviceHeight/3
				&&
				256 < MainActivity.DeviceWidth/3
		)
		{
			strDefId = strDefId + "_256";
		}
		else
			strDefId = strDefId + "_128";	

		mToolBar = rootView.findViewById(R.id.tableRowbottom);

		int defId = 0;
		// getIdentifier yields 0 when no drawable has that name, and 0 is then stored as the
		// node's ResId.
		if (MainActivity.PACKAGE_NAME != null)
			defId = getResources().getIdentifier(strDefId, "drawable", MainActivity.PACKAGE_NAME);

		// Writes the size and icon back onto the shared node, so other users of the same node see
		// these values.
		if (mFileNode != null) {
			mFileNode.Size = mSize;
			mFileNode.ResId = defId;
		}
		
		mPageInfo = rootView.findViewById(R.id.pageInfo);
		TextView textView1 = rootView.findViewById(R.id.textViewFileSize);

		if (textView1 != null) {

			if (mFileNode != null && mFileNode.IsFolder) {
				textView1.setText("Folder");
			} else {
				textView1.setText(DirArrayAdapter.FormatBytes(mSize));
			}
		}

		try {
				final ImageButton buttonMenu = rootView.findViewById(R.id.btn_menu);
				buttonMenu.setOnClickListener(view -> {

					PopupMenu popupMenu = new PopupMenu(MainActivity.mThisActivity, buttonMenu);

					// Folders get the folder menu; with no node, a zero size is treated as a
					// folder.
					if (mFileNode != null ? mFileNode.IsFolder : (mSize == 0))
					{
						popupMenu.getMenuInflater().inflate(R.menu.folder_menu, popupMenu.getMenu());
					}
					else
					{
						popupMenu.getMenuInflater().inflate(R.menu.file_menu, popupMenu.getMenu());
					}

					// Force the popup to show the menu icons
					try {
						// Reflection reaches PopupMenu's private mPopup helper to call
						// setForceShowIcon; any failure is logged and the menu just shows without
						// icons.
						Field[] fields = popupMenu.getClass().getDeclaredFields();
						for (Field field : fields) {
							if ("mPopup".equals(field.getName())) {
								field.setAccessible(true);
								Object menuPopupHelper = field.get(popupMenu);
								Class<?> classPopupHelper = Class.forName(menuPopupHelper
										.getClass().getName());
								Method setForceIcons = classPopupHelper.getMethod(
										"setForceShowIcon", boolean.class);
								setForceIcons.invoke(menuPopupHelper, true);
								break;
							}
						}

					} catch (Exception e) {
						Log.e("GladProvider", "FileFragment, onCreateView 1: " + e.getMessage());
						e.printStackTrace();
					}
					//Print option display on file list with icon
					if(isPrintableFileType(mFileNode.getKey()))
						popupMenu.getMenu().findItem(R.id.menu_print).setVisible(true);
					else
						popupMenu.getMenu().findItem(R.id.menu_print).setVisible(false);

					// Offline, every item that needs the server is hidden regardless of
					// permissions.
					if (!Connectivity.isConnected(MainActivity.mThisActivity))
					{

					    popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(false);

						popupMenu.getMenu().findItem(R.id.menu_share).setVisible(false);
						popupMenu.getMenu().findItem(R.id.menu_share_public_link).setVisible(false);
						popupMenu.getMenu().findItem(R.id.menu_rename).setVisible(false);
						popupMenu.getMenu().findItem(R.id.menu_share_manager).setVisible(false);

						if (popupMenu.getMenu().findItem(R.id.menu_wopen) != null)
							popupMenu.getMenu().findItem(R.id.menu_wopen).setVisible(false);

					} else {

					// Permission bits gate items: 0x10 rename and 0x20 delete, both also requiring
					// that the file is not directly inside the root share folder, and 0x8 open,
					// download and share-via.
					int perm = mFileNode.Perm;

					if ((perm & 0x10) == 0x10 && isnotRootShareFile(mFileNode.cloudFullPath)) {
						popupMenu.getMenu().findItem(R.id.menu_rename).setVisible(true);
					} else {
						popupMenu.getMenu().findItem(R.id.menu_rename).setVisible(false);
					}

					if ((perm & 0x20) == 0x20 && isnotRootShareFile(mFileNode.cloudFullPath)) {
						popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(true);
					} else {
						popupMenu.getMenu().findItem(R.id.menu_delete).setVisible(false);
					}

					if ((perm & 0x8) == 0x8) {
						popupMenu.getMenu().findItem(R.id.menu_open).setVisible(true);
						popupMenu.getMenu().findItem(R.id.menu_downloads).setVisible(true);
						popupMenu.getMenu().findItem(R.id.menu_share_via).setVisible(true);
					} else {
						popupMenu.getMenu().findItem(R.id.menu_open).setVisible(false);
						popupMenu.getMenu().findItem(R.id.menu_downloads).setVisible(false);
						popupMenu.getMenu().findItem(R.id.menu_share_via).setVisible(false);
					}
					// Share items are hidden for paths containing the same fixed folder name that
					// isnotRootShareFile checks.
					if (mFile != null) {
						if (!mFile.contains("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")) {
							popupMenu.getMenu().findItem(R.id.menu_share).setVisible(true);
							popupMenu.getMenu().findItem(R.id.menu_share_public_link).setVisible(true);
							popupMenu.getMenu().findItem(R.id.menu_share_manager).setVisible(true);
						} else {
							popupMenu.getMenu().findItem(R.id.menu_share).setVisible(false);
							popupMenu.getMenu().findItem(R.id.menu_share_public_link).setVisible(false);
							popupMenu.getMenu().findItem(R.id.menu_share_manager).setVisible(false);
						}
					}
					// Together with the offline branch, this leaves menu_wopen hidden whether or
					// not the device is connected.
					if (popupMenu.getMenu().findItem(R.id.menu_wopen) != null)
						popupMenu.getMenu().findItem(R.id.menu_wopen).setVisible(false);
				}

					if (mHasWebApp ) {
						if (popupMenu.getMenu().findItem(R.id.menu_wopen) != null)
							popupMenu.getMenu().findItem(R.id.menu_wopen).setVisible(false);

						if (popupMenu.getMenu().findItem(R.id.menu_open) != null)
							popupMenu.getMenu().findItem(R.id.menu_open).setVisible(false);
					}

					// Each branch dispatches one action and the listener returns true for every
					// item, consuming the click.
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (item.getItemId() == R.id.menu_downloads) {
								MainActivity.mThisActivity.createDownloadFile(mFileNode.Key, mFile, mSize);
							} else if (item.getItemId() == R.id.menu_delete) {
								callbackMain.DeleteFile(mFile, mSize);

							} else if (item.getItemId() == R.id.menu_wopen) {

								MainActivity.mThisActivity.OpenWebApplication(mOrigFile, mOrigFile, "");

							} else if (item.getItemId() == R.id.menu_share) {
								// The three share actions differ only in the mode string passed to
								// AsyncCanShare.
								new AsyncCanShare(MainActivity.mThisActivity, mFileNode, "SHARE_FILE").execute(new String[]{mFileNode.cloudFullPath});


							} else if (item.getItemId() == R.id.menu_share_public_link) {
								new AsyncCanShare(MainActivity.mThisActivity, mFileNode, "PUBLIC_LINK").execute(new String[]{mFileNode.cloudFullPath});

							} else if (item.getItemId() == R.id.menu_rename) {
								callbackMain.RenameFile(mFile);

							} else if (item.getItemId() == R.id.menu_share_manager) {
								new AsyncCanShare(MainActivity.mThisActivity, mFileNode, "SHARE_MANAGER").execute(new String[]{mFileNode.cloudFullPath});

							} else if (item.getItemId() == R.id.menu_open) {

								// Opening without mAppInfo set lets the download task choose how
								// to open the file.
								DownloadAsyncTask3 task = new DownloadAsyncTask3(mSize);
								task.mFileNode = mFileNode;
								task.execute(new String[]{mFile});

							} else if (item.getItemId() == R.id.menu_fav) {
								// The node's favorite flag changes only when the manager reports
								// the offline flag update succeeded.
								if (GladFileMgr.GFMUpdateItemOfflineFlag(mFile, 1, true)) {
									mFileNode.isFavorite = true;
								}

							} else if (item.getItemId() == R.id.menu_unfav) {
								if (GladFileMgr.GFMUpdateItemOfflineFlag(mFile, 0, true)) {
									mFileNode.isFavorite = false;
								}

							} else if (item.getItemId() == R.id.menu_share_via) {
								MainActivity.mThisActivity.beginCreateShareIntent(mFile);
							} else if (item.getItemId() == R.id.menu_print) {
								beginPrintTask();
							}
							return true;
						}
					});
					popupMenu.show();
				});

			// Offline, the menu is shown only for files already in the cache or with local
			// changes.
			if (!Connectivity.isConnected(MainActivity.mThisActivity)) {

				FileNode fileNode = GladFileMgr.GFMGetFileNode(mFile);
				if (fileNode.fileinCache || fileNode.IsDirty) {
					buttonMenu.setVisibility(View.VISIBLE);
				} else {
					buttonMenu.setVisibility(View.GONE);
				}
			}
			else
			{
				// The menu's actions act on the node, so a page without one has no menu.
				buttonMenu.setVisibility(mFileNode != null ? View.VISIBLE : View.GONE);
			}
		} catch (Exception e) {
			Log.e("GladProvider", "FileFragment, onCreateView 2: " + e.getMessage());
			// An exception here returns before the app buttons are set up, so none of them appear.
			return rootView;
		}
		
		// Each of up to five apps fills the matching button, list index i to btn_app(i+1); further
		// apps are not shown, and a null list leaves all buttons hidden.
		ArrayList<ApplicationInfo> webAppList = MainActivity.mThisActivity
				.GetApplications(mFile);
		if (webAppList == null)
			return rootView;
		PackageManager packageManager = MainActivity.mThisActivity
				.getPackageManager();

		if(webAppList.size() >= 1) {

			mHasWebApp = true;

			ImageButton button2 = rootView.findViewById(R.id.btn_app1);
			ApplicationInfo applicationInfo2 = webAppList.get(0);
			button2.setVisibility(View.VISIBLE);

			button2.setImageDrawable(packageManager.getApplicationIcon(applicationInfo2));

			final ApplicationInfo app1 = applicationInfo2;

			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// The click does nothing unless the file lock is obtained; the download task
					// then opens the file with this app.
					if (!LockMgr.mLockMgr.GrabFileLock(mFile))
						return;

					DownloadAsyncTask3 task = new DownloadAsyncTask3(mSize);
					task.mAppInfo = app1;
					task.mFileNode = mFileNode;
					task.execute(new String[] { mFile });
				}
			});
		}

		if(webAppList.size() >= 2) {
			mHasWebApp = true;
			ImageButton button2 = rootView.findViewById(R.id.btn_app2);
			ApplicationInfo applicationInfo2 = webAppList.get(1);
			button2.setVisibility(View.VISIBLE);
			button2.setImageDrawable(packageManager.getApplicationIcon(applicationInfo2));

			final ApplicationInfo app1 = applicationInfo2;

			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					if (!LockMgr.mLockMgr.GrabFileLock(mFile))
						return;

					DownloadAsyncTask3 task = new DownloadAsyncTask3(mSize);
					task.mAppInfo = app1;
					task.mFileNode = mFileNode;
					task.execute(new String[] { mFile });
				}
			});
		}

		if(webAppList.size() >= 3) {
			mHasWebApp = true;
			ImageButton button2 = rootView.findViewById(R.id.btn_app3);
			ApplicationInfo applicationInfo2 = webAppList.get(2);
			button2.setVisibility(View.VISIBLE);
			button2.setImageDrawable(packageManager.getApplicationIcon(applicationInfo2));

			final ApplicationInfo app1 = applicationInfo2;

			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					if (!LockMgr.mLockMgr.GrabFileLock(mFile))
						return;

					DownloadAsyncTask3 task = new DownloadAsyncTask3(mSize);
					task.mAppInfo = app1;
					task.mFileNode = mFileNode;
					task.execute(new String[] { mFile });
				}
			});
		}
		if(webAppList.size() >= 4) {
			mHasWebApp = true;
			ImageButton button2 = rootView.findViewById(R.id.btn_app4);
			ApplicationInfo applicationInfo2 = webAppList.get(3);
			button2.setVisibility(View.VISIBLE);
			button2.setImageDrawable(packageManager.getApplicationIcon(applicationInfo2));

			final ApplicationInfo app1 = applicationInfo2;

			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					if (!LockMgr.mLockMgr.GrabFileLock(mFile))
						return;

					DownloadAsyncTask3 task = new DownloadAsyncTask3(mSize);
					task.mAppInfo = app1;
					task.mFileNode = mFileNode;
					task.execute(new String[] { mFile });
				}
			});
		}
		if(webAppList.size() >= 5) {
			mHasWebApp = true;
			ImageButton button2 = rootView.findViewById(R.id.btn_app5);
			ApplicationInfo applicationInfo2 = webAppList.get(4);
			button2.setVisibility(View.VISIBLE);

			button2.setImageDrawable(packageManager.getApplicationIcon(applicationInfo2));

			final ApplicationInfo app1 = applicationInfo2;

			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					if (!LockMgr.mLockMgr.GrabFileLock(mFile))
						return;

					DownloadAsyncTask3 task = new DownloadAsyncTask3(mSize);
					task.mAppInfo = app1;
					task.mFileNode = mFileNode;
					task.execute(new String[] { mFile });
				}
			});
		}

		// Returning false lets touches pass on to child views and the list.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});
		
		return rootView;
	}
	
	/**
	 * Required by ChoseFileCallBack; this fragment takes no action on either choice.
	 */
	@Override
	public void OnFileChosed(int cmd, String file) {

	}

	@Override
	public void OnFilesChosed(int cmd, ArrayList<FileNode> fileNodes) {

	}
	
	
	/**
	 * Asks the server who holds the lock on a file and writes it into a TextView; doInBackground
	 * returns null when there is no client or the call throws, and nothing is shown then.
	 */
	public class CheckLockStatusAsyncTask extends AdvancedAsyncTask<String, Integer, Result> {
		TextView mTextView;
		public CheckLockStatusAsyncTask(TextView textView) {
			mTextView = textView;
		}

		@Override
		protected Result doInBackground(String... params) {
			try {
				String file = params[0];
				WcfClientLibStorage client = MainActivity.mThisActivity.getMainAppcalition().getClient();
				if (client != null)
					return client.JsonWhoHasLockFile(file);
			}catch (Exception e)
			{
				Log.e("GladProvider", "FileFragment, doInBackground: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result aresult) {
			try {
				if (aresult != null && aresult.isSuccess()) {
					String reason = aresult.getReason();
					if (reason != null && reason.length() != 0 && mTextView != null) {
						// Reason is tab-separated, e.g. "A\tB" gives the locked-by label followed
						// by "A - B"; a single token gives the label followed by "A".
						StringTokenizer stok = new StringTokenizer(reason, "\t");
						String lockText = MainActivity.mThisActivity.getString(R.string.file_locked_by);
						if (stok.hasMoreTokens())
							lockText += stok.nextToken();
						if (stok.hasMoreTokens())
							lockText += " - " + stok.nextToken();
						mTextView.setText(lockText);
					}
				}
			}catch (Exception e)
			{
				Log.e("GladProvider", "FileFragment, onPostExecute: " + e.getMessage());
			}
		}
		/**
		 * Background errors are ignored; doInBackground already logs its own exceptions.
		 */
		@Override
		protected void onBackgroundError(Exception e) {
		}
	}

	/**
	 * Downloads the file, then picks the print path from the MIME type of the cloud path: PDF
	 * through printPdf, anything else through printPhoto using the local offline copy.
	 */
	private void beginPrintTask() {
		if (isPrintableFileType(mFileNode.getKey())) {
			new AsyncDownloadFileWithCallback(new AsyncDownloadFileWithCallback.DownloadCallback() {
				@Override
				public void downloadCallBack(final String cloudFullPath, boolean success) {
					String mimeType = Common.getMimeType(cloudFullPath);
					final String filePath = OfflineManager.getLocalFilePathByCloudFullPath(cloudFullPath);
					switch (mimeType) {
						case "application/pdf":
							printPdf(filePath);
							break;
						default:
							printPhoto(filePath);
					}
				}
			}).execute(mFileNode.cloudFullPath);
		}
	}

	/**
	 *
	 * @param fileName String
	 * @return boolean - whether the provided file is a printable or not
	 */
	private boolean isPrintableFileType(final String fileName) {

		// Printable means the MIME type appears among the values of Common.PRINTABLE_FILE_TYPES;
		// an unknown type gives false.
		String mimeType = Common.getMimeType(fileName);
		return mimeType != null && Common.PRINTABLE_FILE_TYPES.containsValue(mimeType);
	}

	/**
	 * Print the provided image file
	 * @param filePath Local file path for the image to be printed
	 */
	private void printPhoto(final String filePath) {
		// The bitmap is scaled to fit the page, and the job is named by the print label plus the
		// node key.
		PrintHelper printHelper= new PrintHelper(getContext());
		printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		printHelper.printBitmap(getContext().getString(R.string.print) +" "
				+ mFileNode.getKey(), bitmap);
	}

	/**
	 * Print a pdf file
	 * @param filePath file path for the pdf file
	 */
	private void printPdf(final String filePath) {
		// The adapter passes the PDF through unchanged: onLayout reports one document and onWrite
		// copies the local file's bytes to the print destination.
		PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
		printManager.print(getContext().getString(R.string.print) + " "
				+ mFileNode.getKey(), new PrintDocumentAdapter() {
			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
				InputStream in = null;
				OutputStream out = null;
				try {
					File file = new File(filePath);
					in = new FileInputStream(file.getAbsolutePath());
					out = new FileOutputStream(destination.getFileDescriptor());

					byte[] buffer = new byte[1024];
					int read;
					// Copies in 1 KB chunks until read returns -1 at end of file.
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					// Reports all pages written, whatever ranges were requested, because the whole
					// file was copied.
					callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

				} catch (FileNotFoundException ee) {
					ee.printStackTrace();
					callback.onWriteFailed(ee.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					callback.onWriteFailed(e.getMessage());
				} finally {
					//close the streams
					try {
						// Both streams are closed in finally so the print descriptor is released
						// on success and failure alike.
						if (in != null)
							in.close();
						if (out != null)
							out.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
				// A cancelled layout must be reported, otherwise the print framework waits on this
				// call.
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
					return;
				}
				// The true flag tells the framework the content changed, so it goes on to call
				// onWrite.
				callback.onLayoutFinished(new PrintDocumentInfo.Builder(filePath)
								.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
								.build(),
						true);
			}
		}, null);
	}
	
	/**
	 * Returns false only when the parent folder is exactly the fixed root share folder, e.g.
	 * "/X/doc.txt" with X that folder gives false, while "/X/sub/doc.txt" and a path with no slash
	 * give true.
	 */
	private Boolean isnotRootShareFile(String fullpath) {
		int pos = fullpath.lastIndexOf('/');
		if (pos != -1) {
			fullpath = fullpath.substring(0, pos);
			if (fullpath.equals("/69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))
				return false;		
		}
		return true;
	}
}
