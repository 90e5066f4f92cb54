/*
 * Shows who a file or folder is shared with, and lets the user manage its public link and each
 * share entry. onCreateView resolves the file node for mPath, wires the buttons and starts an
 * AsyncGetShares load. That load's listener fills the RecyclerView adapter and the public-link
 * state, and falls back to ShareAclsLoadAsyncTask when the server answers "Invalid access point".
 * The fields mEnableDisable and publicUri are shared by every path. They decide whether the
 * options menu is inflated, how the public-link button is tinted and what the copy action does,
 * and each change to them is followed by invalidateOptionsMenu. Per-entry actions (resend email,
 * get link, delete) run on background threads or tasks and report back with toasts on the main
 * thread.
 */
package com.dalrenex.triofox;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;

/**
 * Field initializers and the constructor read MainActivity.mThisActivity, so that static reference
 * must be set before an instance is created. onCreate and onResume read the activity's mActualPath
 * again, so mPath follows the activity rather than keeping the value seen at construction.
 */
public class ShareAcls extends Fragment {

    private final static String TAG = ShareAcls.class.getSimpleName();
    /**
     * Progress overlay that setListShown shows or hides; setListShown changes only this
     * container's visibility, never the list itself.
     */
    View mProgressContainer;
    View mListContainer;
    public ListView mList;
    /**
     * Share entries list, built in setupACLRecyclerView; showACLList and hideACLList swap it with
     * mEmptyText.
     */
    private RecyclerView aclRV;
    private ACLRecyclerAdapter.ShareItemClickListener clickListener;
    private ACLRecyclerAdapter aclAdapter;
    /**
     * Last state given to setListShown, so a repeated call with the same value returns at once.
     * onCreateView sets it to true, so the first call that takes effect there is
     * setListShown(false, ...).
     */
    boolean mListShown;
    public ConstraintLayout mEmptyText;
    /**
     * Node for mPath, looked up in onCreateView; the floating buttons pass it to AsyncCanShare and
     * read its folder flag and Perm mask.
     */
    private FileNode fn;
    /**
     * Shared public-link flag. After any load it mirrors the server's mHasPublicUri. The checkbox
     * click writes the requested state into it just before EnableDisablePublicLinkAsyncTask sends
     * that value. It gates options-menu inflation and sets the public-link button's saturation.
     */
    private boolean mEnableDisable = false;
    /**
     * Resolved when the object is constructed, which requires MainActivity.mThisActivity to be
     * non-null at that moment.
     */
    String mTitle = MainActivity.mThisActivity.getString(R.string.share_following_people);
    FragmentActivity mMainActivity = null;
    private FloatingActionButton fabPublicLink;
    private FloatingActionMenu menu;
    private ContentLoadingProgressBar progBar;
    /**
     * Set in onCreateView and passed to LoadShareAcls by the refresh buttons and by the delete
     * flow. The refresh lambdas read the field only when clicked, so it may be assigned later in
     * onCreateView than they are.
     */
    private AsyncGetShares.GetSharesListener getSharesListener;
    private AsyncCanShare.ShareableListener sharableListener;
    /**
     * Receives AsyncTogglePublicLink results for the toggle started from the public-link floating
     * button.
     */
    private AsyncTogglePublicLink.TogglePublicLink togglePublicLinkListener;
    /**
     * Path of the shared item, copied from the activity's mActualPath in the constructor, onCreate
     * and onResume; it may be null, which the log lines record.
     */
    public String mPath = "";
    /**
     * Link text as last reported to this page. Null or empty makes the copy-link menu action run a
     * share-permission check instead of copying.
     */
    private String publicUri = "";
    public TextView mPublicUri;
    public CheckBox mPublicUriEnabled;
    public Button mCopyBtn;

    /**
     * Fallback loader, used when AsyncGetShares fails with "Invalid access point". It enumerates
     * share entries with PeerEnumShareACL on the activity's current mActualPath and rebuilds both
     * the list and the public-link widgets. The fragment to update arrives as the first execute
     * argument.
     */
    public class ShareAclsLoadAsyncTask extends
            AdvancedAsyncTask<ShareAcls, Integer, ArrayList<PeerShareAcl>> {
        DialogLoading dialogLoading;

        /**
         * Stays null when there is no client or the call returns null. It is kept even when the
         * result reports failure, so onPostExecute can still show its link fields while the list
         * comes back null.
         */
        PeerACLResult mRes = null;

        ShareAcls mTU;

        @Override
        protected void onPreExecute() {
            DialogLoading.Builder alertDialog = new DialogLoading.Builder(
                    MainActivity.mThisActivity);
            alertDialog.setMessage(MainActivity.mThisActivity
                    .getString(R.string.loading));
            dialogLoading = alertDialog.create();
            dialogLoading.show();
        }

        @Override
        protected ArrayList<PeerShareAcl> doInBackground(ShareAcls... params) {
            // Only params[0] is read; the callers pass the fragment itself.
            mTU = (ShareAcls) params[0];
            WcfClientLibStorage client = AsyncDir.getClient();
            if (client == null) {
                return null;
            }

            PeerACLResult result = client.PeerEnumShareACL(MainActivity.mThisActivity.mActualPath);
            if (result == null)
                return null;
            mRes = result;
            if (result.isSuccess() == false)
                return null;

            return result.getShareAcls();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onBackgroundError(Exception e) {
        }

        @Override
        protected void onPostExecute(ArrayList<PeerShareAcl> shareAcls) {
            // The dialog is dismissed before the try block, so an exception while updating views
            // still leaves no dialog on screen.
            if (dialogLoading.isShowing())
                dialogLoading.dismiss();
            try {
                // There are three outcomes. With a result that has a link, the link text, copy
                // button and a checked box are shown and the flag is set true. With a result and
                // no link, those are hidden, the box is unchecked and the flag is false. With no
                // result at all, the checkbox is hidden as well. mPublicUriEnabled on its own
                // decides whether the checkbox is offered.
                if (mRes != null) {
                    mTU.mPublicUri.setText(mRes.mPublicUri);
                    if (mRes.mHasPublicUri == false) {
                        publicUri = null;
                        mEnableDisable = false;
                        mTU.mPublicUri.setVisibility(View.GONE);
                        mTU.mCopyBtn.setVisibility(View.GONE);
                        mTU.mPublicUriEnabled.setChecked(false);
                    } else {
                        publicUri = mRes.mPublicUri;
                        mEnableDisable = true;
                        mTU.mPublicUri.setVisibility(View.VISIBLE);
                        mTU.mCopyBtn.setVisibility(View.VISIBLE);
                        mTU.mPublicUriEnabled.setChecked(true);
                    }
                    if (mRes.mPublicUriEnabled == false)
                        mTU.mPublicUriEnabled.setVisibility(View.GONE);
                    else mTU.mPublicUriEnabled.setVisibility(View.VISIBLE);
                } else {
                    publicUri = null;
                    mEnableDisable = false;
                    mTU.mPublicUri.setVisibility(View.GONE);
                    mTU.mCopyBtn.setVisibility(View.GONE);
                    mTU.mPublicUriEnabled.setVisibility(View.GONE);
                }

                // The list is passed on as returned, which is null whenever the call failed; the
                // check below then shows the empty view.
                aclAdapter.setAclList(shareAcls);
                // Rebuilding the menu makes onCreateOptionsMenu read mEnableDisable again, so the
                // copy-link item exists only while a link is on.
                getActivity().invalidateOptionsMenu();
                togglePublicLinkColor(mEnableDisable);

                // Hides the progress overlay without animation, pairing with the
                // setListShown(false, false) made before the task was started.
                mTU.setListShown(true, false);
                // A null list and a list of size 0 both show the empty-text container; a list of
                // three entries shows the RecyclerView.
                if (shareAcls == null || shareAcls.size() == 0) hideACLList();
                else {
                    aclRV.setVisibility(View.VISIBLE);
                    mEmptyText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("GladProvider", "ShareAccount, ShareAclsLoadAsyncTask onPostExecute: " + e.getMessage());
            }
        } // onPost
    }

    /**
     * Applies the checkbox state on the server. It sends mActualPath, whether the current share is
     * a folder, and mTU.mEnableDisable to PeerEnableDisableSharePublicLink. It then refreshes the
     * page from the returned result the same way the load task does.
     */
    public class EnableDisablePublicLinkAsyncTask extends
            AdvancedAsyncTask<ShareAcls, Integer, ArrayList<PeerShareAcl>> {
        DialogLoading dialogLoading;

        PeerACLResult mRes = null;

        ShareAcls mTU;

        @Override
        protected void onPreExecute() {
            DialogLoading.Builder alertDialog = new DialogLoading.Builder(
                    MainActivity.mThisActivity);
            alertDialog.setMessage(MainActivity.mThisActivity
                    .getString(R.string.loading));
            dialogLoading = alertDialog.create();
            dialogLoading.show();
        }

        @Override
        protected ArrayList<PeerShareAcl> doInBackground(ShareAcls... params) {
            mTU = (ShareAcls) params[0];
            WcfClientLibStorage client = AsyncDir.getClient();
            if (client == null) {
                return null;
            }

            // The checkbox listener has already written its new state into mEnableDisable, so this
            // sends the requested state, not the one last loaded.
            PeerACLResult result = client.PeerEnableDisableSharePublicLink(MainActivity.mThisActivity.mActualPath,
                    MainActivity.mThisActivity.mCurrentShareIsFolder,
                    mTU.mEnableDisable);
            if (result == null)
                return null;
            mRes = result;
            if (result.isSuccess() == false)
                return null;

            return result.getShareAcls();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onBackgroundError(Exception e) {
        }

        @Override
        protected void onPostExecute(ArrayList<PeerShareAcl> shareAcls) {
            if (dialogLoading.isShowing())
                dialogLoading.dismiss();
            try {
                // The flag and the checkbox are then reset from the server's mHasPublicUri, so the
                // server's answer, not the request, decides the final checked state.
                if (mRes != null) {
                    mTU.mPublicUri.setText(mRes.mPublicUri);
                    if (mRes.mHasPublicUri == false) {
                        // Like the load task, this task clears publicUri, so the options-menu
                        // copy action no longer uses a disabled link.
                        publicUri = null;
                        mEnableDisable = false;
                        mTU.mPublicUri.setVisibility(View.GONE);
                        mTU.mCopyBtn.setVisibility(View.GONE);
                        mTU.mPublicUriEnabled.setChecked(false);
                    } else {
                        publicUri = mRes.mPublicUri;
                        mEnableDisable = true;
                        mTU.mPublicUri.setVisibility(View.VISIBLE);
                        mTU.mCopyBtn.setVisibility(View.VISIBLE);
                        mTU.mPublicUriEnabled.setChecked(true);
                    }

                    if (mRes.mPublicUriEnabled == false)
                        mTU.mPublicUriEnabled.setVisibility(View.GONE);
                    else mTU.mPublicUriEnabled.setVisibility(View.VISIBLE);
                } else {
                    publicUri = null;
                    mEnableDisable = false;
                    mTU.mPublicUri.setVisibility(View.GONE);
                    mTU.mCopyBtn.setVisibility(View.GONE);
                    mTU.mPublicUriEnabled.setVisibility(View.GONE);
                }

                aclAdapter.setAclList(shareAcls);
                getActivity().invalidateOptionsMenu();
                togglePublicLinkColor(mEnableDisable);

                mTU.setListShown(true, false);
                if (shareAcls == null || shareAcls.size() == 0) hideACLList();
                else {
                    aclRV.setVisibility(View.VISIBLE);
                    mEmptyText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("GladProvider", "ShareAccount, EnableDisablePublicLinkAsyncTask onPostExecute: " + e.getMessage());
            }
        } // onPost

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * setHasOptionsMenu(true) is what causes onCreateOptionsMenu and onOptionsItemSelected to be
     * called for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mPath = MainActivity.mThisActivity.mActualPath;
        if (mPath == null)
            Log.i("main", TAG + " onCreate > " + "null");
        else Log.i("main", TAG + " onCreate > " + mPath);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only mPath is refreshed here; fn and the views built in onCreateView keep the values
        // from the earlier path.
        mPath = MainActivity.mThisActivity.mActualPath;
        if (mPath == null)
            Log.i("main", TAG + " onResume > " + "null");
        else Log.i("main", TAG + " onResume > " + mPath);
    }

    public ShareAcls() {
        mPath = MainActivity.mThisActivity.mActualPath;
        if (mPath == null) Log.i("main", TAG + " constructor > " + "null");
        else Log.i("main", TAG + " constructor > " + mPath);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the flag is off, nothing is inflated. After the toggle listener sets mEnableDisable
        // to false and invalidates the menu, the rebuilt menu is empty.
        if (mEnableDisable) {
            inflater.inflate(R.menu.share_acls_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Takes the activity's current file node, not the fn field resolved in onCreateView.
        FileNode fn = MainActivity.mCurrentFileNode;
        switch (item.getItemId()) {
            case R.id.copy_link_icon:
                // With no known link, AsyncCanShare checks share permission for "PUBLIC_LINK" and
                // reports to the activity, not to this fragment's sharableListener.
                if (TextUtils.isEmpty(publicUri)) {
                    AsyncCanShare sharable = new AsyncCanShare(MainActivity.mThisActivity, fn, "PUBLIC_LINK");
                    sharable.execute(fn.cloudFullPath);
                } else {
                    copyPublicLinkToClipBoard(publicUri);
                    Toast.makeText(getContext(), getContext().getString(R.string.public_link_copied), Toast.LENGTH_LONG).show();
                }
                return true;
            // The up arrow closes the share page and hands the home button back to its normal
            // role, undoing ShowUpButtonInstead(true) from onCreateView.
            case android.R.id.home:
                MainActivity.mThisActivity.CloseShare();
                MainActivity.mThisActivity.ShowUpButtonInstead(false);
                return true;
            default:
                break;
        }
        // Returning false lets other handlers process items not recognised here.
        return false;
    }

    /**
     * In the name, "shown" means the content is visible, so true hides the progress container and
     * false shows it, fading only when animate is true. A call with the value already held in
     * mListShown does nothing: setListShown(false, false) twice acts once.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown)
            return;

        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.GONE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_acls, container, false);

        if (mPath == null)
            Log.i("main", TAG + " onCreateView > " + "null");
        else Log.i("main", TAG + " onCreateView > " + mPath);
        // Every floating button below uses this node, and fn.isIsFolder() is read right away when
        // the request-file button is present.
        fn = GladFileMgr.GFMGetFileNode(mPath);
        MainActivity.mThisActivity.ShowUpButtonInstead(true);

        mPublicUriEnabled = (CheckBox) rootView.findViewById(R.id.pub_enabled);
        mPublicUri = (TextView) rootView.findViewById(R.id.PublicLink);
        mList = (ListView) rootView.findViewById(android.R.id.list);
        aclRV = rootView.findViewById(R.id.shares);
        mEmptyText = rootView.findViewById(R.id.emptyTextContainer);
        // aclRV must be found before this call, since the setup configures it.
        setupACLRecyclerView();

        mListContainer = rootView.findViewById(R.id.listContainer);
        mProgressContainer = rootView.findViewById(R.id.progressContainer);
        menu = (FloatingActionMenu) rootView.findViewById(R.id.menu_sharefab);
        mListShown = true;
        progBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.progressBar);

        TextView fileName = (TextView) rootView.findViewById(R.id.share_acls_filename);
        if (fileName != null) {
            fileName.setText(mPath);
        }

        /***
         * START async handlers
         */
        togglePublicLinkListener = result -> {
            // Handles the result of the toggle started from the floating button. On success the
            // flag follows mHasPublicUri. A non-empty link with the flag on is stored, copied and
            // announced. A non-empty link with the flag off means the link was turned off, so
            // publicUri is cleared. An empty link string counts as a failure even when the call
            // succeeded. Every branch reapplies the button tint.
            Log.d(TAG, "setPublicLinkResult");
            try {
                if (result != null && result.isSuccess()) {

                    mEnableDisable = result.mHasPublicUri;
                    getActivity().invalidateOptionsMenu();
                    if (!TextUtils.isEmpty(result.mPublicUri)) {
                        if (mEnableDisable) {
                            publicUri = result.mPublicUri;
                            copyPublicLinkToClipBoard(publicUri);
                            togglePublicLinkColor(mEnableDisable);

                            try {
                                Toast.makeText(getContext(), getContext().getString(R.string.public_link_copied), Toast.LENGTH_LONG).show();
                            } catch (Exception es) {
                                Log.e("GladProvider", "EnablePublicLinkAsyncTask onPostExecute 1: " + es.getMessage());
                            }
                        } else {
                            Toast.makeText(getContext(),
                                    getString(R.string.public_link_disabled),
                                    Toast.LENGTH_LONG).show();
                            publicUri = null;
                            togglePublicLinkColor(mEnableDisable);
                        }
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.public_link_toggle_fail), Toast.LENGTH_LONG).show();
                        togglePublicLinkColor(mEnableDisable);
                    }
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.public_link_toggle_fail), Toast.LENGTH_LONG).show();
                    togglePublicLinkColor(mEnableDisable);
                }
            } catch (Exception e) {
                Log.e("GladProvider", "EnablePublicLinkAsyncTask onPostExecute 2: " + e.getMessage());
            }
        };
        // AsyncCanShare reports permission in the result's context string, and only a
        // case-insensitive "True" goes on. Only "TOGGLE_PUBLIC_LINK" is acted on; any other
        // operation falls through with no effect.
        sharableListener = (result, path, node, operation) -> {
            if (result.getContext() == null) return;
            if (result.getContext().equalsIgnoreCase("True")) {
                switch (operation) {

                    case "TOGGLE_PUBLIC_LINK":
                        // Requests the opposite of the current flag: with a link on, this asks for
                        // it to be disabled.
                        startTogglePublicLinkTask(!mEnableDisable);
                }
            }
        };

        ImageView ico = (ImageView) rootView.findViewById(R.id.share_acls_fileicon);

        // Icon for the file suffix; folders get the plain folder icon instead.
        int icoId = SuffixMap.staticMap.GetFileClass(mPath);

        if (ico != null) {
            if (MainActivity.mThisActivity.mCurrentShareIsFolder) ico.setImageResource(R.drawable.ic_folder_plain);
            else ico.setImageResource(icoId);
        }

        // Local alias passed to the checkbox task so the task's mTU refers to this fragment.
        ShareAcls acls = this;

        mPublicUriEnabled.setOnClickListener(v -> {
            // The box has already changed state when the click arrives, so its new state is what
            // the task will send.
            mEnableDisable = mPublicUriEnabled.isChecked();
            setListShown(false, false);
            new EnableDisablePublicLinkAsyncTask().execute(acls);
        });

        ImageButton refreshBtn = null;
        // Each lookup-and-listen is wrapped so that a layout lacking that button, where
        // findViewById returns null, only logs instead of aborting view creation.
        try {
            refreshBtn = (ImageButton) rootView
                    .findViewById(R.id.menu_refresh);
            refreshBtn.setOnClickListener(v -> LoadShareAcls(getSharesListener, mPath));
        } catch (Exception e) {
            Log.e("GladProvider", "ShareAccount, onCreateView refreshBtn: " + e.getMessage());
        }

        try {
            mCopyBtn = (Button) rootView.findViewById(R.id.copyBtn);
            // Copies the text shown in mPublicUri, not the publicUri field, and reports through
            // the activity.
            mCopyBtn.setOnClickListener(v -> {
                ClipboardManager clipboard =
                        (ClipboardManager) MainActivity.mThisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip =
                        ClipData.newPlainText("PublicLink", mPublicUri.getText());
                clipboard.setPrimaryClip(clip);
                try {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.public_link_copied),
                            Toast.LENGTH_LONG).show();
                } catch (Exception es) {
                    Log.e("GladProvider", "ShareAccount, onCreateView copyBtn copied: " + es.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e("GladProvider", "ShareAccount, onCreateView copyBtn: " + e.getMessage());
        }


        ImageButton exitBtn = null;
        try {
            exitBtn = (ImageButton) rootView.findViewById(R.id.menu_exit);
            exitBtn.setOnClickListener(v -> MainActivity.mThisActivity.CloseShare());
        } catch (Exception e) {
            Log.e("GladProvider", "ShareAccount, onCreateView exitBtn: " + e.getMessage());
        }

        ImageButton inviteBtn = null;
        try {
            inviteBtn = (ImageButton) rootView.findViewById(R.id.menu_invite);
            inviteBtn.setOnClickListener(v -> MainActivity.mThisActivity.InviteUser());
        } catch (Exception e) {
            Log.e("GladProvider", "ShareAccount, onCreateView inviteBtn: " + e.getMessage());
        }

        FloatingActionButton fab_addperson = (FloatingActionButton) rootView.findViewById(R.id.share_acls_fab_add_person);
        if (fab_addperson != null) {
            fab_addperson.setOnClickListener(v -> {
                // The "SHARE_FILE" permission check reports to the activity, which carries on with
                // the invite.
                AsyncCanShare sharable = new AsyncCanShare(MainActivity.mThisActivity, fn, "SHARE_FILE");
                sharable.execute(fn.cloudFullPath);
            });
        }

        FloatingActionButton fab_share_external = (FloatingActionButton) rootView.findViewById(R.id.share_acls_fab_share_external);
        fab_share_external.setOnClickListener(v -> MainActivity.mThisActivity.beginCreateShareIntent(mPath));

        FloatingActionButton fab_requestfile = (FloatingActionButton) rootView.findViewById(R.id.share_acls_requestfile);
        if (fab_requestfile != null) {
            fab_requestfile.setOnClickListener(v -> {
                AsyncCanShare sharable = new AsyncCanShare(MainActivity.mThisActivity, fn, "REQUEST_FILE");
                sharable.execute(fn.cloudFullPath);
            });

            // Folders show the request-file button and hide external share. Files hide
            // request-file and show external share only when hasReadPermission(fn.Perm) holds.
            // These rules are applied only when the request-file button exists in the layout.
            if (fn.isIsFolder()) {
                fab_requestfile.setVisibility(View.VISIBLE);
                fab_share_external.setVisibility(View.GONE);
            } else {
                fab_requestfile.setVisibility(View.GONE);
                if (hasReadPermission(fn.Perm)) fab_share_external.setVisibility(View.VISIBLE);
                else fab_share_external.setVisibility(View.GONE);
            }
        }

        fabPublicLink = (FloatingActionButton) rootView.findViewById(R.id.share_acls_enablepubliclink);
        if (fabPublicLink != null) {
            // The toggle runs in steps: a permission check here, then sharableListener, then
            // startTogglePublicLinkTask, then togglePublicLinkListener.
            fabPublicLink.setOnClickListener(v -> {
                AsyncCanShare sharable = new AsyncCanShare(sharableListener, fn, "TOGGLE_PUBLIC_LINK");
                sharable.execute(fn.cloudFullPath);
            });

        }

        getSharesListener = new AsyncGetShares.GetSharesListener() {
            @Override
            public void onSuccess(PeerACLResult result) {
                progBar.hide();
                menu.close(true);
                setListShown(true, false);
                aclAdapter.setAclList(result.getShareAcls());
                publicUri = result.mPublicUri;
                mEnableDisable = result.mHasPublicUri;
                getActivity().invalidateOptionsMenu();
                togglePublicLinkColor(mEnableDisable);
                if (aclAdapter.getItemCount() > 0) showACLList(result);
                else hideACLList();
            }

            @Override
            public void onFail(PeerACLResult result) {
                progBar.hide();
                setListShown(true, false);
                menu.close(true);
                hideACLList();
                mEnableDisable = false;
                // A server reporting "Invalid access point" is retried through
                // ShareAclsLoadAsyncTask; any other reason is shown to the user as is.
                if(result.getReason().equals("Invalid access point")) {
                    ShareAclsLoadAsyncTask mAclLoadTask = new ShareAclsLoadAsyncTask();
                    mAclLoadTask.execute(ShareAcls.this);
                }
                else Toast.makeText(getContext(), result.getReason(), Toast.LENGTH_LONG).show();
            }
        };

        FloatingActionButton refresh = (FloatingActionButton) rootView.findViewById(R.id.share_acls_refresh);
        if (refresh != null) {
            refresh.setOnClickListener(v -> LoadShareAcls(getSharesListener, mPath));
        }

        // Initial load for each created view; it comes last because it needs progBar and
        // getSharesListener, both assigned above.
        LoadShareAcls(getSharesListener, mPath);

        return rootView;
    }

    /**
     * Link widgets are only hidden here when there is no link; they are never made visible, so any
     * already shown stay as an earlier task left them.
     */
    private void showACLList(PeerACLResult result) {
        if (!result.mHasPublicUri) {
            mPublicUri.setVisibility(View.GONE);
            mCopyBtn.setVisibility(View.GONE);
            mPublicUriEnabled.setChecked(false);
        }

        aclRV.setVisibility(View.VISIBLE);
        mEmptyText.setVisibility(View.GONE);
    }

    private void hideACLList() {
        aclRV.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
    }

    private void copyPublicLinkToClipBoard(String url) {
        ClipboardManager clipboard =
                (ClipboardManager) MainActivity.mThisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip =
                ClipData.newPlainText("PublicLink", url);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Sends the path, the folder flag of fn and the wanted state; the outcome arrives in
     * togglePublicLinkListener.
     */
    private void startTogglePublicLinkTask(boolean enable) {
        new AsyncTogglePublicLink(togglePublicLinkListener).execute(mPath, fn.isIsFolder(), enable);
    }

    /**
     * Saturation 1 draws the button in full colour while a link is on; 0.3 draws it mostly grey
     * while it is off.
     */
    private void togglePublicLinkColor(boolean icon) {
        ColorMatrix colorMatrix = new ColorMatrix();
        if (icon) {
            colorMatrix.setSaturation(1f);
        } else {
            colorMatrix.setSaturation(0.3f);
        }
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        fabPublicLink.getBackground().setColorFilter(filter);
    }

    public void deleteShareAcl(final PeerShareAcl acl) {
        // Asks for confirmation, appending the entry's email to the prompt. On "yes", a normal
        // share is removed by its share uid through AsyncRemovePeerAcl, and a file request is
        // deleted by its pkid and the page path through AsyncDelFileRequest.
        new AlertDialog.Builder(MainActivity.mThisActivity)
                .setIcon(R.drawable.error)
                .setTitle(MainActivity.mThisActivity.getString(R.string.delete))
                .setMessage(MainActivity.mThisActivity.getString(R.string.share_cancel_sharing) + acl.getUserEmail() + "?")
                .setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On the success paths the bar is hidden again, by getSharesListener after
                        // the reload or by delReqListener.
                        progBar.show();
                        if (!acl.isFileReq()) {
                            // The removal result is handled when the task posts it. On success
                            // the whole list is reloaded from the server.
                            AsyncRemovePeerAcl task = new AsyncRemovePeerAcl() {
                                @Override
                                protected void onPostExecute(Result result) {
                                    super.onPostExecute(result);
                                    if (result == null) {
                                        MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.share_failed_cancel));
                                    } else if (!result.isSuccess()) {
                                        MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.share_failed_cancel) + ": " + result.getReason());
                                    } else {
                                        LoadShareAcls(getSharesListener, mPath);
                                    }
                                }
                            };
                            task.mEmail = acl.getUserEmail();
                            task.execute(acl.getShareUid());
                        } else {
                            AsyncDelFileRequest.DelFileRequestListener delReqListener = new AsyncDelFileRequest.DelFileRequestListener() {
                                @Override
                                public void onSuccess(PeerACLResult result) {
                                    progBar.hide();
                                    // The entry is removed locally with no reload. Removing the
                                    // last remaining entry leaves a count of 0, which shows the
                                    // empty view.
                                    aclAdapter.remove(acl);
                                    if (aclAdapter.getItemCount() > 0) showACLList(result);
                                    else hideACLList();
                                }

                                @Override
                                public void onFail(PeerACLResult result) {
                                    progBar.hide();
                                    Toast.makeText(getContext(), "Delete failed", Toast.LENGTH_LONG).show();
                                }
                            };
                            AsyncDelFileRequest delReq = new AsyncDelFileRequest(delReqListener, mPath);
                            delReq.execute(acl.getPkid());
                        }
                    }
                })
                .setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null)
                .show();
    }

    /**
     * Needs progBar, so it may only run after onCreateView has assigned it. The listener's
     * onSuccess and onFail hide the bar and undo the setListShown(false, false) made here.
     */
    public void LoadShareAcls(AsyncGetShares.GetSharesListener listener, String path_param) {
        setListShown(false, false);
        progBar.show();

        AsyncGetShares shareAcls = new AsyncGetShares(listener, path_param);
        shareAcls.execute();
    }

    public void manage(FragmentManager fm, FragmentActivity activity) {
        // Only the activity is kept; the fragment manager argument is not stored.
        mMainActivity = activity;
    }

    private void setupACLRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        aclRV.setLayoutManager(layoutManager);
        aclRV.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Must run before the adapter is built, because the adapter is created with clickListener.
        setupClickListener();

        aclAdapter = new ACLRecyclerAdapter(getContext(), clickListener);
        aclRV.setAdapter(aclAdapter);

    }

    private void setupClickListener() {
        clickListener = new ACLRecyclerAdapter.ShareItemClickListener() {

            @Override
            public void onEditClick(PeerShareAcl shareAcl) {
                // Editing is not wired to any server call; the click only shows a toast.
                Toast.makeText(getContext(), "Edit", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResendEmailClick(PeerShareAcl shareAcl) {
                /**
                 * Only File Request uses path instead of shareUid
                 */
                if (shareAcl.isFileReq())
                    startResendFileRequestEmailThread(mPath, shareAcl.getPkid());
                else startResendEmailThread(shareAcl.getShareUid(), shareAcl.getPkid());
            }

            @Override
            public void onShareLinkClick(PeerShareAcl shareAcl) {
                if (shareAcl.isFileReq())
                    startGetFileRequestLinkThread(mPath, shareAcl.getPkid());
                else startGetShareLinkThread(shareAcl.getShareUid(), shareAcl.getPkid());
            }

            @Override
            public void onDeleteClick(PeerShareAcl shareAcl) {
                deleteShareAcl(shareAcl);
            }
        };
    }

    private void startResendEmailThread(String shareUid, String pkid) {
        // Returns with no feedback when either id is empty.
        if (TextUtils.isEmpty(shareUid) || TextUtils.isEmpty(pkid)) return;

        Runnable runnable = () -> {
            // The network call runs on a plain thread, and all toasts are posted back to the main
            // looper. They go through the activity, since the page may have been left by then.
            WcfClientLibStorage client = AsyncDir.getClient();
            // Without a client a newly constructed Result is checked instead, and its isSuccess
            // decides which toast appears.
            Result result = client == null ? new Result() : client.resendShareEmail(shareUid, pkid);

            if (!result.isSuccess()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    // A context of "No API" is reported as a server version that lacks this call;
                    // any other failure gets the generic resend message.
                    if (result.getContext().equals("No API"))
                        Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.server_version_doesnt_support), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.email_resend_failed), Toast.LENGTH_SHORT).show();
                });

            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.share_email_sent), Toast.LENGTH_SHORT).show());
            }
        };
        new Thread(runnable).start();
    }

    private void startResendFileRequestEmailThread(String path, String pkid) {
        // Unlike the share email variant, a single posted runnable reports success and failure,
        // and the reason "Invalid access point" is reported as an unsupported server version.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(pkid)) return;

        Runnable runnable = () -> {
            WcfClientLibStorage client = AsyncDir.getClient();
            Result result = client == null ? new Result() : client.resendFileRequestEmail(path, pkid);


            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {

                if (!result.isSuccess() && result.getReason().equals("Invalid access point")) {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.server_version_doesnt_support), Toast.LENGTH_SHORT).show();
                } else if (!result.isSuccess()) {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.email_resend_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.share_email_sent), Toast.LENGTH_SHORT).show();
                }
            });
        };
        new Thread(runnable).start();
    }

    private void startGetShareLinkThread(String shareUid, String pkid) {
        if (TextUtils.isEmpty(shareUid) || TextUtils.isEmpty(pkid)) return;

        Runnable runnable = () -> {
            WcfClientLibStorage client = AsyncDir.getClient();
            Result result = client == null ? new Result() : client.getShareLink(shareUid, pkid);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // This reason string is reported as an unsupported server version. On success the
                // link itself is carried in the result's context.
                if (!result.isSuccess() && result.getReason().equals("Can not obtain Object Information")) {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.server_version_doesnt_support), Toast.LENGTH_SHORT).show();
                } else if (!result.isSuccess()) {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.get_share_link_failed), Toast.LENGTH_SHORT).show();
                } else {
                    copyShareLinkToClipboard(result.getContext());
                }
            });
        };
        new Thread(runnable).start();
    }

    private void startGetFileRequestLinkThread(String path, String pkid) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(pkid)) return;

        Runnable runnable = () -> {
            WcfClientLibStorage client = AsyncDir.getClient();
            Result result = client == null ? new Result() : client.getFileRequestLink(path, pkid);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {

                if (!result.isSuccess() && result.getReason().equals("Invalid access point")) {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.server_version_doesnt_support), Toast.LENGTH_SHORT).show();
                } else if (!result.isSuccess()) {
                    Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.get_share_link_failed), Toast.LENGTH_SHORT).show();
                } else {
                    copyShareLinkToClipboard(result.getContext());
                }
            });
        };
        new Thread(runnable).start();
    }

    /**
     * Shows a toast, so it must run on the main thread; both callers reach it through a
     * main-looper post.
     */
    private void copyShareLinkToClipboard(String link) {
        ClipboardManager clipboard = (ClipboardManager) MainActivity.mThisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("ShareLink", link);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(MainActivity.mThisActivity, MainActivity.mThisActivity.getString(R.string.share_link_copied), Toast.LENGTH_LONG).show();
    }

    // bit 8 of the permission mask grants read access
    private boolean hasReadPermission(int permission) {
        // A mask of 12 gives 12 & 8 = 8, so true; a mask of 7 gives 7 & 8 = 0, so false.
        return ((permission & 8) == 8);
    }

}
