/*
 * Binds offline (favorited) FileNode items to rows of the offlinesingle layout. The base
 * ArrayAdapter inflates or reuses the row and writes the item's text. getView then fills in the
 * parent path, picks an icon by folder attribute or file suffix, and shows a badge for pending
 * updates and a sync progress bar. The FavoriteListener supplies the current directory and handles
 * the options popup and folder removal. onDeleteClicked clears an item's offline flag on a worker
 * thread, then removes the row on the main thread. It relies on mParent being assigned.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrenex.client.OfflineStatus;

public class OfflineItemArrayAdapter  extends ArrayAdapter<FileNode> {
    /**
     * Owning dialog fragment; onDeleteClicked reads its SyncInProgress flag and m_listAdapter, so
     * it must be set before that runs.
     */
    public OfflineItemsDlgFragment mParent = null;
    private FavoriteListener favoriteListener;

/**
 * The base adapter inflates R.layout.offlinesingle and puts each item's toString() text into
 * R.id.localname.
 */
public OfflineItemArrayAdapter(Context context, FavoriteListener favoriteListener) {
        super(context,  R.layout.offlinesingle, R.id.localname);
        this.favoriteListener = favoriteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position,convertView,parent);
        FileNode fileNode = getItem(position);

        TextView filename = view.findViewById(R.id.folderpath);
        ImageView ico = view.findViewById(R.id.fileIcon);
        TextView folderpath = (TextView) view.findViewById(R.id.folderpath);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBarSync);
        ImageButton moreOption = view.findViewById(R.id.moreOptions);

        filename.setText(fileNode.OrigKey);
        // A node with no parent folder, such as a root-level item, is shown under "/".
        String folderpathstr = GladFileMgr.getParentFolder(fileNode.cloudFullPath);
        if (TextUtils.isEmpty(folderpathstr))
            folderpathstr = "/";

        String str = folderpathstr;
        // A path under this fixed identifier segment has that segment replaced by the localized
        // "shared with me" page name.
        if (str.startsWith("/69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")) {
            str = str.replace("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8", MainActivity.mThisActivity.getString(R.string.page_shared_with_me));
        }

        folderpath.setText(str);

        // The BadgeView is cached in the icon's tag, so a recycled row reuses its badge instead of
        // attaching a new one on every bind.
        BadgeView badge = null;
        if (ico.getTag() != null)
            badge = (BadgeView) ico.getTag();
        else {
            badge = new BadgeView(getContext(), ico);
            ico.setTag(badge);
        }

        // Hidden first so that a recycled row does not keep the badge from the item it showed
        // before.
        badge.hide();
        badge.smallFont = true;

        // Folders take their icon from Attribute, with any unknown value falling back to the plain
        // folder icon. Files take theirs from the suffix of Key.
        int fileCls = R.drawable.ic_folder_shared;
        if (fileNode.IsFolder) {
            if (fileNode.Attribute == FileNode.ATTR_LOCAL)
                fileCls = R.drawable.ic_folder_attached;
            else if (fileNode.Attribute == FileNode.ATTR_PEERSHARE)
                fileCls = R.drawable.ic_folder_shared;
            else if (fileNode.Attribute == FileNode.ATTR_SHARE)
                fileCls = R.drawable.ic_folder_team;
            else if (fileNode.Attribute == FileNode.ATTR_PEERSHAREROOT)
                fileCls = R.drawable.ic_folder_shared;
            else if (fileNode.Attribute == FileNode.ATTR_VERSIONED)
                fileCls = R.drawable.ic_folder_versioned;
            else if (fileNode.Attribute == FileNode.ATTR_ATTACHED)
                fileCls = R.drawable.ic_folder_cloud;
            else
                fileCls = R.drawable.ic_folder_plain;
        }
        else
            fileCls = SuffixMap.staticMap.GetFileClass(fileNode.Key);

        // An up-to-date item swaps to the in-sync icon variant and never shows progress.
        if (fileNode.offlineStatus == OfflineStatus.OfflineUptoDate)
        {
            fileCls = fileNode.IsFolder ? SuffixMap.staticMap.GetFileClass_Online_And_InSync(fileCls) : SuffixMap.staticMap.GetFileClass(fileNode.Key, false, false, true);
            ico.setImageResource(fileCls);
            progress.setVisibility(View.INVISIBLE);
        }
        else {
            ico.setImageResource(fileCls);

            if (fileNode.IsFolder) {
                // The badge counts updated files not yet downloaded, for example 7 updated and 4
                // downloaded shows "3".
                if (fileNode.totalUpdatedFiles > fileNode.totalDownloadFiles) {
                    badge.setText("" + (fileNode.totalUpdatedFiles - fileNode.totalDownloadFiles));
                    badge.show();
                } else
                    badge.hide();

                // Folder progress combines finished and in-flight bytes, for example (300 + 200) *
                // 100 / 1000 = 50. It is shown only while that sum is positive and no larger than
                // totalSize.
                if (fileNode.downloadSize + fileNode.currentSize> 0 && fileNode.totalSize > 0 && fileNode.downloadSize + fileNode.currentSize <= fileNode.totalSize && fileNode.offlineStatus != OfflineStatus.OfflineUptoDate) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress((int) ((fileNode.downloadSize + fileNode.currentSize) * 100 / fileNode.totalSize));
                }
                else
                    progress.setVisibility(View.INVISIBLE);
            }
            else {
                // A file shows the bar only once bytes are transferring, meaning currentSize is
                // nonzero.
                if (fileNode.offlineStatus == OfflineStatus.OfflineUptoDate || fileNode.currentSize == 0)
                    progress.setVisibility(View.INVISIBLE);
                else {
                    progress.setVisibility(View.VISIBLE);
                    if (fileNode.totalSize > 0) {
                        // Capped at 100, for example 1200 of 1000 gives 120, which is shown as
                        // 100. When totalSize is 0 the bar is visible but its value is not
                        // updated.
                        long percent = ((fileNode.currentSize * 100) / fileNode.totalSize);
                        if (percent > 100)
                            percent = 100;
                        progress.setProgress((int) percent);
                    }
                }
            }
            if(fileNode.offlineStatus == OfflineStatus.OfflineUptoDate) {
                progress.setVisibility(View.INVISIBLE);
            }
        }
        if(moreOption != null) {
            // The node is kept in the button's tag so click handlers can recover it from the view
            // alone.
            moreOption.setTag(fileNode);
            setMoreOptionsVisibility(fileNode,moreOption);
        }

        try {
        moreOption.setOnClickListener(v -> {
            Log.d("OfflineArray", "getView: more options onClick");
            favoriteListener.showPopUp(v);
        });    } catch (Exception e) {
            Log.e("GladProvider", "OfflineItemArrayAdapter, getView: "+e.getMessage() );
        }
        return view;
    }

    /**
     * The options button is hidden for folders whenever the listener's current directory is a
     * non-root path. Otherwise it is visible only for nodes marked offlineUINode.
     */
    private void setMoreOptionsVisibility(FileNode fileNode,View viewItem) {
        String dir = this.favoriteListener.getDir();
        if(fileNode.isIsFolder() && dir != null && !dir.equals("/")) {
            viewItem.setVisibility(View.INVISIBLE);
        }
        else {
            if(fileNode.offlineUINode) {
                viewItem.setVisibility(View.VISIBLE);
            }
            else {
                viewItem.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void onDeleteClicked(View v) {

        // Removal is refused while a sync is running, and the parent shows its alert instead.
        if (mParent.SyncInProgress) {
            mParent.alertSyncInProgress();
            return;
        }

        ImageButton btn = (ImageButton) v;
        if (btn == null)
            return;

        FileNode fn = (FileNode) btn.getTag();
        if (fn == null)
            return;

        Toast.makeText(getContext(), getContext().getString(R.string.unfavoriting), Toast.LENGTH_LONG).show();
        final FileNode fileNode = fn;

        // The offline-flag update runs on a background thread. Only when it returns true is the
        // row removal posted to the main looper, because adapter changes must happen on the UI
        // thread.
        Runnable runnable = () -> {
            if (GladFileMgr.GFMUpdateItemOfflineFlag(fn.cloudFullPath, 0, true))
            {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(() -> {
                    Log.d("UI thread", "I am the UI thread");   // ui thread
                    mParent.m_listAdapter.remove(fileNode);
                    mParent.m_listAdapter.notifyDataSetChanged();
                    // Removing a folder is also reported to the listener through onRemoveFolder.
                    if(fileNode.isIsFolder()) {
                        favoriteListener.onRemoveFolder();
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Callbacks from the host: showPopUp gets the tapped options button, getDir gives the current
     * directory used for button visibility, and onRemoveFolder follows a folder's removal.
     */
    public interface FavoriteListener {
        void showPopUp(View view);

        String getDir();

        void onRemoveFolder();
    }
}
