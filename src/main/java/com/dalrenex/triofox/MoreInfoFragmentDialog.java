/*
 * Shows the properties of one cloud file or folder inside a bottom-sheet parent: display path,
 * size, last-modified time, lock holder, the list of share entries and a public-link toggle.
 * onCreate restores the node from the arguments, and onCreateView wires the buttons, builds the
 * share list and its reload listener, then starts AsyncGetMoreInfoTask, whose callback setMoreInfo
 * fills the views. Actions that leave the panel dismiss the parent BottomSheetDialogFragment and
 * hand off to MainActivity.mThisActivity. Share-list changes go through LoadShareAcls with a
 * chosen listener: sharesListener refreshes the list, and getShareForEdit opens one entry for
 * editing. The public-link state lives in publicLinkEnabled and publicURI, written by setMoreInfo
 * and setPublicLinkResult and read by the copy icon.
 */
package com.dalrenex.triofox;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrenex.client.WcfClientLibStorage;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

/** bottom menu DialogBox will show the folder properties
 */
public class MoreInfoFragmentDialog extends Fragment implements
		AsyncGetMoreInfoTask.AsyncGetMoreInfoListener,
		AsyncTogglePublicLink.TogglePublicLink {

	private static String TAG = "MoreInfoFragmentDialog";

	private View parentView;
	private TextView sizeView;
	private TextView lockView;
	private ImageView lockPic;

	private ContentLoadingProgressBar progBar;

	private TextView noACLView;
	private RecyclerView aclRV;
	private ACLRecyclerAdapter aclAdapter;
	private ACLRecyclerAdapter.ShareItemClickListener clickListener;
	private AsyncGetShares.GetSharesListener sharesListener;

	private CheckedTextView publicLinkView;
	private ImageView copyLinkIcon;
	/**
	 * Local copy of the server's public-link state; the copy icon reads both fields to decide
	 * between copying at once and asking for access point information.
	 */
	private boolean publicLinkEnabled = false;
	private String publicURI = null;

	private TextView tagLabelView;
	private ChipGroup tagView;

	private TextView noCommentsView;

	private TextView descriptionView;

	private RecyclerView commentsRV;
	private CommentsRecyclerAdapter commentsAdapter;

	private TextView lastModifiedView;

	/**
	 * Cloud full path of the node, passed as the key to every server call made from this panel.
	 */
	private String path;

	private ShareVM shareVM;

	/**
	 * Node being described; restored from the arguments in onCreate so it is present again after
	 * the system recreates the fragment.
	 */
	private FileNode file;

	/**
	 * The system recreates the tab through this constructor; onCreate takes the node back from
	 * the arguments.
	 */
	public MoreInfoFragmentDialog() {
	}

	/**
	 * Fills the fields at once and also stores the node under "file" in the arguments, which is
	 * where onCreate reads it back after a recreation through the no-argument constructor.
	 */
	MoreInfoFragmentDialog(FileNode fileNode) {
		Log.d(TAG, fileNode.toString());
	this.file = fileNode;
	this.path = file.cloudFullPath;
		Bundle args = new Bundle();
		args.putSerializable("file", fileNode);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requireArguments throws when no arguments were set, so a node must have been supplied
		// through the other constructor before this runs.
		file = (FileNode) requireArguments().getSerializable("file");
		path = file.cloudFullPath;
		// Scoped to the activity, so the entry stored by startShareProtectView is still held by
		// the view model after this sheet is dismissed.
		ViewModelProvider provider = new ViewModelProvider(getActivity());
		shareVM = provider.get(ShareVM.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.more_info, container, false);

		TextView filePath = parentView.findViewById(R.id.filePath);
		// path must be non-empty for charAt(0); for example "/Docs/a.txt" is shown as
		// "Docs/a.txt".
		String pathForDisplay = path;
		//Remove leading "/"
		if (path.charAt(0) == '/') {
			pathForDisplay = path.substring(1);
		}
		//Special handling for shared with me folder
		if (pathForDisplay.startsWith("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")) {
			pathForDisplay = pathForDisplay.replace("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8",
					MainActivity.mThisActivity.getString(R.string.page_shared_with_me));
		}
		filePath.setText(pathForDisplay);

		TextView fileInfoHeaderView = parentView.findViewById(R.id.fileInfoHeader);

		sizeView = parentView.findViewById(R.id.size);
		lastModifiedView = parentView.findViewById(R.id.lastModified);
		lockView = parentView.findViewById(R.id.fileLock);
		lockPic = parentView.findViewById(R.id.fileLockImage);
		ImageView download = parentView.findViewById(R.id.downloadImage);
		ImageView share = parentView.findViewById(R.id.shareImage);
		ImageView version = parentView.findViewById(R.id.versionImage);
		aclRV = parentView.findViewById(R.id.shares);
		noACLView = parentView.findViewById(R.id.noShares);
		publicLinkView = parentView.findViewById(R.id.hasPublicLink);
		copyLinkIcon = parentView.findViewById(R.id.copyLinkIcon);

		progBar = parentView.findViewById(R.id.progBar);
		// The bar stays visible until setMoreInfo hides it, whatever the result.
		progBar.bringToFront();
		progBar.show();

		// Folders have no download or version actions, so those buttons are removed before the
		// listeners below are attached.
		if (file.isIsFolder()) {
			//Title
			fileInfoHeaderView.setText(getString(R.string.folder_info));

			//Button download
			download.setVisibility(View.GONE);

			//Button version
			version.setVisibility(View.GONE);
		}
		// DOWNLOAD FILE
		download.setOnClickListener(v -> {
			((BottomSheetDialogFragment) getParentFragment()).dismiss();
			// The cast above requires this fragment to be hosted by a BottomSheetDialogFragment;
			// the sheet closes before the download starts.
			MainActivity.mThisActivity.createDownloadFile(file.getKey(), path, file.getSize());
		});

		//SHARE FILE/FOLDER
		share.setOnClickListener(v -> {
			//Request access point information
			new AsyncCanShare(MainActivity.mThisActivity, file, "SHARE_MANAGER")
					.execute(file.cloudFullPath);
			((BottomSheetDialogFragment) getParentFragment()).dismiss();
		});

		//FILE VERSION
		version.setOnClickListener(v -> {
			// Parent path is everything before the last slash: "/Docs/a.txt" gives "/Docs",
			// "/a.txt" gives "", and a path with no slash keeps "".
			String parentPath = "";
			int indexOfParent = file.cloudFullPath.lastIndexOf('/');
			if (indexOfParent != -1) {
				parentPath = file.cloudFullPath.substring(0, indexOfParent);
			}

			((BottomSheetDialogFragment) getParentFragment()).dismiss();
			MainActivity.mThisActivity.GetFileRevisions(path, parentPath);
		});

		//Toggle the public link
		publicLinkView.setOnClickListener(v -> {
			CheckedTextView ctv = (CheckedTextView) v;
			// The checkbox flips before the server answers; setPublicLinkResult flips it back when
			// the change fails.
			ctv.toggle();
			startTogglePublicLinkTask(ctv.isChecked());
		});

		//Get public link, or get the file's access point info
		copyLinkIcon.setOnClickListener(v -> {
			// With the link on and its address known, the address is copied directly; with the
			// link on but no address yet, access point information is requested; with the link off
			// the tap does nothing.
			if (publicLinkEnabled && !TextUtils.isEmpty(publicURI)) {
				copyPublicLinkToClipboard(publicURI);
			} else {
				if (publicLinkEnabled) {
					//Request access point information
					new AsyncCanShare(MainActivity.mThisActivity, file, "PUBLIC_LINK")
							.execute(file.cloudFullPath);
				}
			}
		});

		// The adapter must exist before startGetMoreInfoTask runs, because setMoreInfo writes the
		// share list into it.
		setupACLRecyclerView();

		// sharesListener has to be built before any LoadShareAcls call that passes it, such as the
		// reload after a share removal.
		setupSharesListener();

		//fetch more information
		startGetMoreInfoTask();

		return parentView;
	}

	/**
	 * Builds the listener used to reload the whole share list. Success replaces the adapter
	 * contents and switches between list and empty text by item count; failure hides the list and
	 * either falls back to the older enumeration for "Invalid access point" or shows the reason.
	 */
	private void setupSharesListener() {
		sharesListener = new AsyncGetShares.GetSharesListener() {
			@Override
			public void onSuccess(PeerACLResult aclResult) {
				progBar.hide();
				aclAdapter.setAclList(aclResult.getShareAcls());
				if (aclAdapter.getItemCount() > 0) {
					showShare();
				}
				else {
					hideShare();
				}
			}

			@Override
			public void onFail(PeerACLResult aclResult) {
				progBar.hide();
				hideShare();
				if (aclResult.getReason().equals("Invalid access point")) {
					OldShareAclsLoadAsyncTask oldShareAclsLoadTask = new OldShareAclsLoadAsyncTask();
					oldShareAclsLoadTask.execute();
				}
				else {
					Toast.makeText(getContext(), aclResult.getReason(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private void setupACLRecyclerView() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		aclRV.setLayoutManager(linearLayoutManager);

		DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
				DividerItemDecoration.VERTICAL);
		aclRV.addItemDecoration(itemDecoration);

		setupClickListener();

		aclAdapter = new ACLRecyclerAdapter(getContext(), clickListener);
		aclRV.setAdapter(aclAdapter);
	}

	/**
	 * Routes each row action: entries flagged as file requests are addressed by path and pkid,
	 * other entries by share uid and pkid.
	 */
	private void setupClickListener() {
		clickListener = new ACLRecyclerAdapter.ShareItemClickListener() {
			@Override
			public void onEditClick(PeerShareAcl shareAcl) {
				// Entries whose password is null are not opened for editing; for the rest, the
				// list is fetched again and the matching entry is handed to startShareProtectView.
				if (shareAcl.getPassword() != null) {
					LoadShareAcls(getShareForEdit(shareAcl.getPkid()), path);
				}
			}

			@Override
			public void onResendEmailClick(PeerShareAcl shareAcl) {
				if (shareAcl.isFileReq()) {
					startResendFileRequestEmailThread(path, shareAcl.getPkid());
				}
				else {
					startResendEmailThread(shareAcl.getShareUid(), shareAcl.getPkid());
				}
			}

			@Override
			public void onShareLinkClick(PeerShareAcl shareAcl) {
				if (shareAcl.isFileReq()) {
					startGetFileRequestLinkThread(path, shareAcl.getPkid());
				}
				else {
					startGetShareLinkThread(shareAcl.getShareUid(), shareAcl.getPkid());
				}
			}

			@Override
			public void onDeleteClick(PeerShareAcl shareAcl) {
				deleteShareAcl(shareAcl);
			}
		};
	}

	private void startShareProtectView(PeerShareAcl aclItem) {
		// Stored before dismissing so the invite screen opened below can read the chosen entry and
		// the file key from the activity-scoped view model.
		shareVM.setShare(aclItem, file.getKey());

		//Go back
		((BottomSheetDialogFragment)getParentFragment()).dismiss();

		//Get parent path
		String parentPath = "";
		// Same parent-path rule as the version button: the part before the last slash, or "" when
		// there is none.
		int slash = file.cloudFullPath.lastIndexOf('/');
		if (slash != -1) {
			parentPath = file.cloudFullPath.substring(0, slash);
		}

		MainActivity.mThisActivity.InviteUser(file.cloudFullPath, file.isIsFolder(), parentPath, file.Size);
	}

	/**
	 * Returns a listener that looks for the entry whose pkid equals shareId, ignoring case; only
	 * the first match is opened, and when nothing matches the panel just hides the progress bar.
	 */
	private AsyncGetShares.GetSharesListener getShareForEdit(final String shareId) {
		AsyncGetShares.GetSharesListener getSharesListener = new AsyncGetShares.GetSharesListener() {
			@Override
			public void onSuccess(PeerACLResult aclResult) {
				progBar.hide();
				for (PeerShareAcl item : aclResult.getShareAcls()) {
					if (item.getPkid() != null && item.getPkid().equalsIgnoreCase(shareId)) {
						startShareProtectView(item);
						break;
					}
				}
			}

			@Override
			public void onFail(PeerACLResult aclResult) {
				progBar.hide();
				Toast.makeText(getContext(), aclResult.getReason(), Toast.LENGTH_LONG).show();
			}
		};
		return getSharesListener;
	}

	private void startResendEmailThread(String shareId, String aclId) {
		// Empty ids end the call silently, with no thread started and no toast.
		if (TextUtils.isEmpty(shareId) || TextUtils.isEmpty(aclId)) return;

		// The network call runs on a plain thread. Toasts are posted back to the main looper
		// because UI calls must be made on that thread. They go through the activity, since
		// the sheet may have been closed by then.
		Runnable runnable = () -> {
			Result result = AsyncDir.getClient().resendShareEmail(shareId, aclId);
			if (!result.isSuccess()) {
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MainActivity.mThisActivity,
						MainActivity.mThisActivity.getString(R.string.email_resend_failed), Toast.LENGTH_SHORT).show());
			}
			else {
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MainActivity.mThisActivity,
						MainActivity.mThisActivity.getString(R.string.share_email_sent), Toast.LENGTH_SHORT).show());
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Same pattern as startResendEmailThread, but for file requests, keyed by the item path
	 * instead of a share uid.
	 */
	private void startResendFileRequestEmailThread(String path, String aclId) {
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(aclId)) return;

		Runnable runnable = () -> {
			Result result = AsyncDir.getClient().resendFileRequestEmail(path, aclId);
			if (!result.isSuccess()) {
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MainActivity.mThisActivity,
						MainActivity.mThisActivity.getString(R.string.email_resend_failed), Toast.LENGTH_SHORT).show());
			}
			else {
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MainActivity.mThisActivity,
						MainActivity.mThisActivity.getString(R.string.share_email_sent), Toast.LENGTH_SHORT).show());
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * On success the link text returned in the result is copied on the main thread; on failure a
	 * toast is shown.
	 */
	private void startGetShareLinkThread(String shareId, String aclId) {
		if (TextUtils.isEmpty(shareId) || TextUtils.isEmpty(aclId)) return;

		Runnable runnable = () -> {
			Result result = AsyncDir.getClient().getShareLink(shareId, aclId);
			if (!result.isSuccess()) {
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MainActivity.mThisActivity,
						MainActivity.mThisActivity.getString(R.string.get_share_link_failed), Toast.LENGTH_SHORT).show());
			}
			else {
				new Handler(Looper.getMainLooper()).post(() -> copyShareLinkToClipboard(result.getContext()));
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * File-request variant of startGetShareLinkThread, addressed by path and entry id.
	 */
	private void startGetFileRequestLinkThread(String path, String aclId) {
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(aclId)) return;

		Runnable runnable = () -> {
			Result result = AsyncDir.getClient().getFileRequestLink(path, aclId);
			if (!result.isSuccess()) {
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MainActivity.mThisActivity,
						MainActivity.mThisActivity.getString(R.string.get_share_link_failed), Toast.LENGTH_SHORT).show());
			}
			else {
				new Handler(Looper.getMainLooper()).post(() -> copyShareLinkToClipboard(result.getContext()));
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Goes through the activity rather than getContext(), so it still works when the sheet has
	 * closed before the background call returns.
	 */
	private void copyShareLinkToClipboard(String shareLink) {
		ClipboardManager clipboard = (ClipboardManager) MainActivity.mThisActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("ShareLink", shareLink);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.share_link_copied),
				Toast.LENGTH_LONG).show();
	}

	private void setupCommentsRecyclerView() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		commentsRV.setLayoutManager(linearLayoutManager);

		DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
				DividerItemDecoration.VERTICAL);
		commentsRV.addItemDecoration(itemDecoration);

		commentsAdapter = new CommentsRecyclerAdapter(getContext());
		commentsRV.setAdapter(commentsAdapter);
	}

	/**
	 * Sends the path, the folder flag and the state the user asked for; the answer arrives in
	 * setPublicLinkResult.
	 */
	private void startTogglePublicLinkTask(boolean shouldShowButton) {
		new AsyncTogglePublicLink(this)
				.execute(path, file.isIsFolder(), shouldShowButton);
	}

	private void startGetMoreInfoTask() {
		// The result is delivered to setMoreInfo through the listener interface this class
		// implements.
		new AsyncGetMoreInfoTask(this) // listener on create
				.execute(new String[] { path }); // file cloud full path
	}

	@Override
	/** Get the file information
	 */
	public void setMoreInfo(GetFileMoreInfoResult moreInfoResult) {
		// Hidden before the check so the bar disappears on both success and failure; a null or
		// failed result shows a toast and hides the lock, share and copy-link views.
		progBar.hide();
		if (moreInfoResult != null && moreInfoResult.isSuccess()) {
			setLockStatus(moreInfoResult.getLock());
			setLastModified(moreInfoResult.getLastModified());
			setACLList(moreInfoResult.getAclList());
			setPublicLinkStatus(moreInfoResult.isHasPublicUri(), moreInfoResult.getPublicUri());
			setSize(moreInfoResult.getSize());
		} else {
			Toast.makeText(getContext(), getString(R.string.file_more_info_load_failed), Toast.LENGTH_SHORT).show();
			hideMoreInfoViews();
		}
	}

	private void setLastModified(String lastModified) {
		// Null or empty leaves the label untouched; if conversion to local time throws, the raw
		// string from the server is shown instead.
		if (lastModified != null && !lastModified.isEmpty()) {
			try {
				lastModified = Common.utcToLocal(lastModified, getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastModifiedView.setText(getString(R.string.last_modified, lastModified));
		}
	}

	private void hideMoreInfoViews() {
		hideLock();
		hideShare();
		hidePublicLinkView();
	}

	private void setACLList(ArrayList<PeerShareAcl> aclList) {
		// A null or empty list shows the no-shares text instead of the list.
		if (aclList != null && !aclList.isEmpty()) {
			aclAdapter.setAclList(aclList);
			noACLView.setVisibility(View.GONE);
			aclRV.setVisibility(View.VISIBLE);
		} else {
			hideShare();
		}
	}

	private void setPublicLinkStatus(boolean isEnabled, String publicUri) {
		// Keeps the checkbox, the two state fields and the copy icon in step; the icon is visible
		// only while the link is on.
		publicLinkView.setChecked(isEnabled);
		publicLinkEnabled = isEnabled;
		publicURI = publicUri;
		//Show copy icon if public link enabled
		if (isEnabled) {
			copyLinkIcon.setVisibility(View.VISIBLE);
		} else {
			copyLinkIcon.setVisibility(View.GONE);
		}
	}

	private void setLockStatus(Lock lock) {
		// Folders never show lock information, whatever the server sent.
		if (file.isIsFolder()) {
			hideLock();
			return;
		}

		String lockInfo;
		// A missing lock or a lock without a user name both count as not locked.
		if (lock == null || lock.getUserName() == null) {
			lockInfo = getContext().getString(R.string.not_locked);
			lockView.setText(lockInfo);
			lockPic.setImageResource(R.drawable.ic_unlocked);
			return;
		}

		String userName = lock.getUserName();
		// A missing host name becomes "", so the text reads as locked by the user with an empty
		// host part.
		String hostName = lock.getHostName() != null ? lock.getHostName() : "";
		lockInfo = getContext().getString(R.string.locked_by, userName,
				hostName);
		lockView.setText(lockInfo);
		lockPic.setImageResource(R.drawable.ic_lock);
	}

	private void setComments(ArrayList<Comment> comments) {
		if (comments != null && !comments.isEmpty()) {
			commentsAdapter.setComments(comments);
			noCommentsView.setVisibility(View.GONE);
			commentsRV.setVisibility(View.VISIBLE);
		} else {
			hideComments();
		}
	}

	private void setTags(String[] tags) {
		if (tags != null) {
			for (String tag : tags) {
				Chip tagView = new Chip(this.tagView.getContext());
				tagView.setText(tag);
				this.tagView.addView(tagView);
			}
		}
	}

	private void setSize(long size) {
		// Folders hide the size line, and files show the byte count formatted by
		// Common.formatBytes.
		if (file.isIsFolder()) {
			sizeView.setVisibility(View.GONE);
		}
		else {
			sizeView.setText(getString(R.string.size, Common.formatBytes(size)));
		}
	}

	private void copyPublicLinkToClipboard(String publicURI) {
		ClipboardManager clipboard = (ClipboardManager) getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("PublicLink", publicURI);
		clipboard.setPrimaryClip(clip);
		Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.public_link_copied),
				Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	/** Set public link
	 */
	public void setPublicLinkResult(PeerACLResult publicLinkResult) {
		Log.d(TAG,"setPublicLinkResult");
		try {
			// Three outcomes: a success with an address and the link flag set turns the link on
			// and copies it; a success with an address but the flag unset turns it off; a success
			// without an address, or any failure, counts as a failed toggle.
			if (publicLinkResult != null && publicLinkResult.isSuccess()) {
				if (!TextUtils.isEmpty(publicLinkResult.mPublicUri)) {
					if (publicLinkResult.mHasPublicUri) {
						publicLinkEnabled = true;
						publicURI = publicLinkResult.mPublicUri;
						copyPublicLinkToClipboard(publicURI);
						showPublicLinkView();
					} else {
						Toast.makeText(getContext(),
								getString(R.string.public_link_disabled), Toast.LENGTH_LONG)
								.show();
						publicLinkEnabled = false;
						publicURI = null;
						hidePublicLinkView();
					}
				} else {
					Toast toast = Toast.makeText(getContext(),
							getContext().getString(R.string.public_link_toggle_fail),
							Toast.LENGTH_LONG);
					toast.show();
					// Undoes the early flip made by the click listener so the checkbox matches the
					// server again.
					publicLinkView.toggle();
				}
			} else {
				Toast.makeText(getContext(),
						getContext().getString(R.string.public_link_toggle_fail), Toast.LENGTH_LONG).show();
				publicLinkView.toggle();
			}
		} catch (Exception e) {
			Log.e("GladProvider",
					"EnablePublicLinkAsyncTask onPostExecute 2: "
							+ e.getMessage());
		}
	}

	/**
	 * Ask for confirmation, then remove the share ACL or the file request
	 */
	public void deleteShareAcl(final PeerShareAcl shareAcl) {
		// The confirmation text is the cancel-sharing prompt, the entry's email and a question
		// mark; choosing no only closes the dialog.
		new AlertDialog.Builder(MainActivity.mThisActivity)
				.setIcon(R.drawable.error)
				.setTitle(MainActivity.mThisActivity.getString(R.string.delete))
				.setMessage(
						MainActivity.mThisActivity
								.getString(R.string.share_cancel_sharing)
								+ shareAcl.getUserEmail() + "?")
				.setPositiveButton(
						MainActivity.mThisActivity.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								progBar.show();
								// For shares, the removal result is handled when the task posts
								// it, and a null or failed result returns early. On success the
								// whole list is reloaded. File requests are dropped from the
								// adapter locally.
								if (!shareAcl.isFileReq()) {
									// Anonymous subclass so the removal result is handled here;
									// the email is set on the task before execute.
									AsyncRemovePeerAcl task = new AsyncRemovePeerAcl() {
										@Override
										protected void onPostExecute(Result result) {
											super.onPostExecute(result);
											if (result == null) {
												MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.share_failed_cancel));
												return;
											}
											if (result.isSuccess() == false) {
												MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.share_failed_cancel)
														+ ": " + result.getReason());
												return;
											}
											// Reloads through sharesListener, which hides the
											// progress bar and redraws the list from the server.
											LoadShareAcls(sharesListener, path);
										}
									};
									task.mEmail = shareAcl.getUserEmail();
									task.execute(shareAcl.getShareUid());
								}
								else {
									AsyncDelFileRequest.DelFileRequestListener listener = new AsyncDelFileRequest.DelFileRequestListener() {
										@Override
										public void onSuccess(PeerACLResult aclResult) {
											progBar.hide();
											// The file request is removed from the adapter without
											// asking the server for the list again; the empty text
											// appears when the last entry goes.
											aclAdapter.remove(shareAcl);
											if (aclAdapter.getItemCount() > 0) {
												showShare();
											}
											else {
												hideShare();
											}
										}

										@Override
										public void onFail(PeerACLResult aclResult) {
											progBar.hide();
											Toast.makeText(getContext(), "Delete failed", Toast.LENGTH_LONG).show();
										}
									};
									// The task gets the item path and the entry's pkid.
									new AsyncDelFileRequest(listener, path).execute(shareAcl.getPkid());
								}
							}
						})
				.setNegativeButton(
						MainActivity.mThisActivity.getString(R.string.no), null)
				.show();

	}

	/**
	 * Load the share's ACL account info
	 */
	public void LoadShareAcls(AsyncGetShares.GetSharesListener listener, String path) {
		// Shows the progress bar; the listener passed in is expected to hide it, as both listeners
		// built in this class do.
		progBar.show();
		new AsyncGetShares(listener, path).execute();
	}

	/**
	 * For backwards compatibility - tries to load the AclList with the old method
	 */
	public class OldShareAclsLoadAsyncTask extends
			AdvancedAsyncTask<Void, Integer, ArrayList<PeerShareAcl>> {
		DialogLoading dialogLoading;
		PeerACLResult mRes = null;

		@Override
		protected void onPreExecute() {
			dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
					.setMessage(MainActivity.mThisActivity.getString(R.string.loading)).create();
			dialogLoading.show();
		}

		@Override
		protected ArrayList<PeerShareAcl> doInBackground(Void... unused) {
			WcfClientLibStorage client = AsyncDir.getClient();
			if (client == null)
				return null;
			PeerACLResult res = client.PeerEnumShareACL(path);
			if (res == null)
				return null;
			mRes = res;
			if (res.isSuccess() == false)
				return null;
			return res.getShareAcls();
		}

		@Override
		protected void onBackgroundError(Exception e) {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(ArrayList<PeerShareAcl> result) {
			// Dismissed only while still showing, before the list is updated.
			if (dialogLoading.isShowing()) {
				dialogLoading.dismiss();
			}
			try {
				setACLList(result);
				// Switches between the list and the empty text based on the returned list.
				if (result == null || result.size() == 0) {
					hideShare();
				} else {
					showShare();
				}
			} catch (Exception ex) {
				Log.e("GladProvider",
						"ShareAccount, ShareAclsLoadAsyncTask onPostExecute: "
								+ ex.getMessage());
			}
		}

	}
	
	/**
	 * Shows both the toggle row and the copy icon once a link has been turned on.
	 */
	private void showPublicLinkView() {
		publicLinkView.setVisibility(View.VISIBLE);
		copyLinkIcon.setVisibility(View.VISIBLE);
	}

	private void hideCopyIcon() {
		copyLinkIcon.setVisibility(View.GONE);
	}

	/**
	 * Only the copy icon is hidden; the toggle row stays visible so the link can be turned on
	 * again.
	 */
	private void hidePublicLinkView() {
		copyLinkIcon.setVisibility(View.GONE);
	}

	private void hideLock() {
		lockView.setVisibility(View.GONE);
		lockPic.setVisibility(View.GONE);
	}

	private void hideComments() {
		noCommentsView.setVisibility(View.VISIBLE);
		commentsRV.setVisibility(View.INVISIBLE);
	}

	/**
	 * showShare and hideShare keep the list and the empty text mutually exclusive.
	 */
	private void showShare() {
		noACLView.setVisibility(View.GONE);
		aclRV.setVisibility(View.VISIBLE);
	}

	private void hideShare() {
		noACLView.setVisibility(View.VISIBLE);
		aclRV.setVisibility(View.GONE);
	}

	private void hideTags() {
		tagLabelView.setVisibility(View.GONE);
		tagView.setVisibility(View.GONE);
	}
}
