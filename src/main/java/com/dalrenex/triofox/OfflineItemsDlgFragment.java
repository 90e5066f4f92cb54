/*
 * Lists the offline (favorite) items and lets the user open favorite folders and step back out of
 * them. mDir is the folder shown, with "/" meaning the top list of favorites, and mDirStack holds
 * the folders passed on the way down. Each move sets mDir and then calls LoadItems, which runs
 * OfflineLoadAsyncTask in the background and refills the adapter when the task ends.
 * SyncInProgress stays true from LoadItems until the task finishes, and removing a favorite is
 * refused while it is set.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalrenex.client.OfflineStatus;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The "@offlinemgr" page: the favorite (offline) items, and the contents of a favorite folder
 * opened from there.
 */
public class OfflineItemsDlgFragment extends Fragment implements OfflineItemArrayAdapter.FavoriteListener {
    /**
     * Set in LoadItems; cleared in onPostExecute and in onBackgroundError.
     */
    public boolean SyncInProgress = false;
    OfflineItemArrayAdapter m_listAdapter = null;
    private ListView mList;
    private View mProgressContainer;
    private String mDir = "/";
    /**
     * Earlier values of mDir: opening a folder pushes one and goBack pops one, so an empty stack
     * means there is nowhere left to go back to.
     */
    private final ArrayList<String> mDirStack = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offline_items, container, false);
        mList = view.findViewById(android.R.id.list);
        mList.setEmptyView(view.findViewById(R.id.emptyText));
        mProgressContainer = view.findViewById(R.id.progressContainer);

        m_listAdapter = new OfflineItemArrayAdapter(MainActivity.mThisActivity, this);
        m_listAdapter.mParent = this;
        mList.setAdapter(m_listAdapter);
        mList.setOnItemClickListener((parent, v, position, id) -> {
            FileNode node = m_listAdapter.getItem(position);
            if (node.IsFolder) {
                // The current folder is pushed before mDir changes, so goBack can return to it.
                mDirStack.add(mDir);
                mDir = node.cloudFullPath;
                LoadItems();
            } else {
                // A file is handed to MainActivity as its path with "_***" and its size appended,
                // for example "/Docs/a.txt_***120" for a size of 120.
                MainActivity.mThisActivity.setCurrentDir(node.cloudFullPath + "_***" + node.Size);
            }
        });

        LoadItems();
        return view;
    }

    /**
     * Back goes up to the folder shown before; returns false when already at the list of
     * favorites.
     */
    public boolean goBack() {
        if (mDirStack.isEmpty())
            return false;
        // Pops the folder pushed last: after "/" then "/A" then "/A/B", the stack is ["/", "/A"],
        // so going back shows "/A".
        mDir = mDirStack.remove(mDirStack.size() - 1);
        LoadItems();
        return true;
    }

    public void alertSyncInProgress() {
        Toast.makeText(MainActivity.mThisActivity, R.string.offline_sync_in_progress, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showPopUp(View view) {
        FileNode node = (FileNode) view.getTag();
        PopupMenu popupMenu = new PopupMenu(MainActivity.mThisActivity, view);
        popupMenu.getMenu().add(R.string.offline_remove);
        popupMenu.setOnMenuItemClickListener(item -> {
            removeFavorite(node);
            return true;
        });
        popupMenu.show();
    }

    private void removeFavorite(FileNode node) {
        if (SyncInProgress) {
            alertSyncInProgress();
            return;
        }
        Toast.makeText(MainActivity.mThisActivity, R.string.unfavoriting, Toast.LENGTH_LONG).show();
        new Thread(() -> {
            // The list changes only when the update returns true, and the rows are changed on the
            // main looper because the adapter drives views. On false the user sees only the toast
            // above.
            if (GladFileMgr.GFMUpdateItemOfflineFlag(node.cloudFullPath, 0, true)) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    m_listAdapter.remove(node);
                    m_listAdapter.notifyDataSetChanged();
                    // Removing a folder also reloads all of mDir through onRemoveFolder, instead
                    // of only dropping its row.
                    if (node.IsFolder)
                        onRemoveFolder();
                });
            }
        }).start();
    }

    @Override
    public String getDir() {
        return mDir;
    }

    @Override
    public void onRemoveFolder() {
        LoadItems();
    }

    public void LoadItems() {
        // Set before the task starts, so a removal tried during the load is refused.
        SyncInProgress = true;
        mProgressContainer.setVisibility(View.VISIBLE);
        // The folder is passed as params[0], so the task lists the folder that was current when it
        // was called.
        new OfflineLoadAsyncTask().execute(mDir);
    }

    /**
     * At "/" lists the favorites whose parent is not a favorite too; below it, the folder's
     * contents.
     */
    public class OfflineLoadAsyncTask extends AdvancedAsyncTask<String, Integer, ArrayList<FileNode>> {

        @Override
        protected ArrayList<FileNode> doInBackground(String... params) {
            ArrayList<FileNode> items = new ArrayList<FileNode>();
            if (params[0].equals("/")) {
                ArrayList<FileNode> all = GladFileMgr.GFMListAllOfflineItems();
                // A null result from the listing gives an empty list, not an error.
                if (all == null)
                    return items;
                HashSet<String> paths = new HashSet<String>();
                for (FileNode node : all)
                    paths.add(node.cloudFullPath);
                for (FileNode node : all) {
                    // At the top level, an item is shown only when its parent path, as
                    // getParentFolder returns it, is not itself a favorite. If that parent of
                    // "/A/b.txt" is "/A" and "/A" is a favorite, only "/A" is listed, and b.txt
                    // shows up once "/A" is opened.
                    if (!paths.contains(GladFileMgr.getParentFolder(node.cloudFullPath))) {
                        node.offlineUINode = true;
                        items.add(node);
                    }
                }
            } else {
                DirResult dr = GladFileMgr.GFMListDir(params[0], false);
                // A null or unsuccessful listing leaves the list empty.
                if (dr != null && dr.isSuccess())
                    items.addAll(dr.getContents());
            }
            for (FileNode node : items) {
                // A file counts as up to date when it is in the cache and out of date otherwise;
                // folders keep the status they came with.
                if (!node.IsFolder)
                    node.offlineStatus = node.fileinCache ? OfflineStatus.OfflineUptoDate : OfflineStatus.OfflineOutofDate;
            }
            return items;
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // On failure the adapter keeps its previous rows; only the flag and the progress view
            // are reset.
            SyncInProgress = false;
            mProgressContainer.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(ArrayList<FileNode> items) {
            // Clearing first makes the new rows replace the old ones instead of adding to them.
            m_listAdapter.clear();
            m_listAdapter.addAll(items);
            m_listAdapter.notifyDataSetChanged();
            SyncInProgress = false;
            mProgressContainer.setVisibility(View.GONE);
        }
    }
}
