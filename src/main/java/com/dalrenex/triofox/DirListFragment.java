/*
 * Each page shows one folder path, with "" standing for the root, and keeps a DirArrayAdapter of
 * FileNode rows whose listing is started through DirAsyncTask. State that outlives a page lives in
 * MainActivity statics: the selection list mSelectedFiles, isActionMode, the view, sort and
 * deleted-item modes, and for paste the copy flag and source folder. A long press starts select
 * mode with an empty list; cut or copy ends select mode but leaves the items in the list, and
 * paste on a writable folder moves or copies them there and clears the list. The floating buttons
 * and menu items are recomputed from this state in updateFabButtons and onPrepareOptionsMenu.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;

/**
 * The page of one folder. MainActivity.mSelectedFiles holds the items picked in select mode
 * (isActionMode) and, once cut or copied, the items waiting to be pasted.
 */
public class DirListFragment extends BasicFragment implements DirArrayAdapter.DirArrayAdapterListener {
    /**
     * Static, so every folder page shares it; updateFabButtons turns it off as soon as the
     * selection list is empty.
     */
    public static boolean isActionMode = false;

    /**
     * "" is the root; onCreate replaces it with the "currentDir" argument when arguments exist.
     */
    String currentDir = "";
    DirArrayAdapter listAdapter = null;
    ListView mList;
    TextView mEmptyText;
    TextView mSortText;
    TextView mDisconnectRow;
    View mListContainer;
    View mProgressContainer;
    FloatingActionMenu mFabMenu;
    FloatingActionButton mFabUploadHere, mFabUpload, mFabPictures, mFabCamera, mFabScan, mFabNewFolder;
    FloatingActionButton mFabDelete, mFabCut, mFabCopy, mFabPaste;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null)
            currentDir = getArguments().getString("currentDir");
    }

    public String getCurrentDir() {
        return currentDir;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dirlist, container, false);

        mList = v.findViewById(android.R.id.list);
        mEmptyText = v.findViewById(R.id.emptyText);
        mSortText = v.findViewById(R.id.dirlist_sort);
        mDisconnectRow = v.findViewById(R.id.dirlist_disconnected);
        mListContainer = v.findViewById(R.id.listContainer);
        mProgressContainer = v.findViewById(R.id.progressContainer);
        mList.setEmptyView(mEmptyText);
        // Needs mList, so it comes after the views are found.
        createAdapter();

        mList.setOnItemClickListener((parent, view, position, id) -> onItemClick(listAdapter.getItem(position), view));
        mList.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(listAdapter.getItem(position)));

        mSortText.setOnClickListener(view -> MainActivity.mThisActivity.changeSortCurrentFragment());
        updateSortText();

        mFabMenu = v.findViewById(R.id.dirlist_fab_menu);
        mFabUploadHere = v.findViewById(R.id.dirlist_fab_upload_here);
        mFabUpload = v.findViewById(R.id.dirlist_fab_upload);
        mFabPictures = v.findViewById(R.id.dirlist_fab_pictures);
        mFabCamera = v.findViewById(R.id.dirlist_fab_camera);
        mFabScan = v.findViewById(R.id.dirlist_fab_scan);
        mFabNewFolder = v.findViewById(R.id.dirlist_fab_new_folder);
        mFabDelete = v.findViewById(R.id.dirlist_fab_delete);
        mFabCut = v.findViewById(R.id.dirlist_fab_cut);
        mFabCopy = v.findViewById(R.id.dirlist_fab_copy);
        mFabPaste = v.findViewById(R.id.dirlist_fab_paste);

        mFabUploadHere.setOnClickListener(view -> {
            mFabMenu.close(true);
            // "" is passed on to FinishUploadIntent; this button shows only while an upload action
            // is pending.
            MainActivity.mThisActivity.FinishUploadIntent("");
        });
        mFabUpload.setOnClickListener(view -> {
            mFabMenu.close(true);
            MainActivity.mThisActivity.uploadFilesFromStorage();
        });
        mFabPictures.setOnClickListener(view -> {
            mFabMenu.close(true);
            MainActivity.mThisActivity.loadImageFolder();
        });
        mFabCamera.setOnClickListener(view -> {
            mFabMenu.close(true);
            MainActivity.mThisActivity.FinishCameraIntent();
        });
        mFabScan.setOnClickListener(view -> {
            mFabMenu.close(true);
            MainActivity.mThisActivity.FinishScanIntent();
        });
        mFabNewFolder.setOnClickListener(view -> {
            mFabMenu.close(true);
            MainActivity.mThisActivity.showCreateFolderDialog();
        });
        mFabDelete.setOnClickListener(view -> {
            mFabMenu.close(true);
            deleteSelected();
        });
        mFabCut.setOnClickListener(view -> {
            mFabMenu.close(true);
            keepSelectedForPaste(false);
        });
        mFabCopy.setOnClickListener(view -> {
            mFabMenu.close(true);
            keepSelectedForPaste(true);
        });
        mFabPaste.setOnClickListener(view -> {
            mFabMenu.close(true);
            paste();
        });

        updateFabButtons();
        updateDisconnectRow();
        // Shows the progress spinner in place of the list until setSwipeRefreshDone reveals it.
        setListShown(false);
        // Synced: after a rename or delete, MainActivity.Reset re-creates this page and
        // refreshCurrentFragment reaches only the page it replaced.
        new DirAsyncTask(true).execute(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFabButtonStatusAndActionBarStatus();
        updateDisconnectRow();
    }

    /**
     * The dirfrag_* items come from R.menu.settings_main; the folder page shows them.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        showItem(menu, R.id.dirfrag_refresh, true);
        showItem(menu, R.id.dirfrag_change_view, true);
        showItem(menu, R.id.dirfrag_show_deleted, true);
        // The cancel item shows while an upload is pending or the selection list holds items,
        // whether selected or waiting to be pasted.
        showItem(menu, R.id.dirfrag_cancel_intent,
                MainActivity.mThisActivity.mUploadAction || !MainActivity.mSelectedFiles.isEmpty());
        MenuItem showDeleted = menu.findItem(R.id.dirfrag_show_deleted);
        // With ShowDeletedMode 0 deleted items are listed (see isDeleted), so the item offers to
        // hide them; with 1 it offers to show them.
        if (showDeleted != null)
            showDeleted.setTitle(MainActivity.ShowDeletedMode == 0 ? R.string.dirlist_hide_deleted : R.string.dirlist_show_deleted);
    }

    private void createAdapter() {
        // The root has no parent node, so the adapter gets null for it.
        FileNode parentFolder = currentDir.isEmpty() ? null : GladFileMgr.GFMGetFileNode(currentDir);
        listAdapter = new DirArrayAdapter(getActivity(), parentFolder, currentDir);
        listAdapter.setDirAdapterListener(this);
        mList.setAdapter(listAdapter);
    }

    public void setListShown(boolean shown) {
        // Calls made before onCreateView, while the views are still null, do nothing.
        if (mProgressContainer == null)
            return;
        mProgressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        mListContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setEmptyText(String text) {
        if (mEmptyText != null)
            mEmptyText.setText(text);
    }

    public void setSwipeRefreshDone() {
        setListShown(true);
    }

    /**
     * Runs after each listing: marks the pictures so DirArrayAdapter loads their thumbnails.
     */
    public void StartAsyncTask() {
        boolean changed = false;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            FileNode node = listAdapter.getItem(i);
            // Only files with a cloud path, no thumbnail key yet and a picture icon by their Key's
            // suffix are marked, with the cloud path as the key. The list redraws only if at least
            // one row changed.
            if (!node.IsFolder && node.thumbNailKey == null && node.cloudFullPath != null
                    && SuffixMap.staticMap.GetFileClass(node.Key) == R.drawable.picture) {
                node.thumbNailKey = node.cloudFullPath;
                changed = true;
            }
        }
        if (changed)
            listAdapter.notifyDataSetChanged();
    }

    public void RefreshDir() {
        // Skips pages no longer attached to the activity, whose views and resources can't be used.
        if (!isAdded())
            return;
        new DirAsyncTask(true).execute(this);
    }

    public void RefreshDirSearch(String search) {
        if (!isAdded())
            return;
        new DirAsyncTask(search).execute(this);
    }

    public void updateDisconnectRow() {
        if (mDisconnectRow == null || getActivity() == null)
            return;
        // The row shows only while Connectivity reports no connection.
        mDisconnectRow.setVisibility(Connectivity.isConnected(getActivity()) ? View.GONE : View.VISIBLE);
    }

    public void updateFabButtonStatusAndActionBarStatus() {
        updateFabButtons();
        MainActivity.mThisActivity.ShowUpButtonInstead(false);
        MainActivity.mThisActivity.invalidateOptionsMenu();
    }

    private void updateFabButtons() {
        if (MainActivity.mSelectedFiles.isEmpty()) {
            // Emptying the selection ends select mode, whichever way the list was emptied.
            isActionMode = false;
        }
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        if (mFabMenu == null)
            return;
        boolean upload = MainActivity.mThisActivity.mUploadAction;
        // Folders whose path starts with either fixed identifier get no add or paste buttons.
        boolean writable = !currentDir.startsWith("ACBCC443-8F37-42EE-B2F2-7B9F222E4602")
                && !currentDir.startsWith("4A1ADDAD-93CF-4F43-A7F3-D1036A522665");
        // Example: after a cut in folder A, isActionMode is false and the list holds the items, so
        // in a writable folder B paste shows and the add buttons stay hidden until the list is
        // empty again.
        boolean paste = !isActionMode && !MainActivity.mSelectedFiles.isEmpty() && writable;
        boolean add = !upload && !isActionMode && MainActivity.mSelectedFiles.isEmpty() && writable;
        showFab(mFabUploadHere, upload);
        showFab(mFabUpload, add);
        showFab(mFabPictures, add);
        showFab(mFabCamera, add);
        showFab(mFabScan, add);
        showFab(mFabNewFolder, add);
        showFab(mFabDelete, isActionMode);
        showFab(mFabCut, isActionMode);
        showFab(mFabCopy, isActionMode);
        showFab(mFabPaste, paste);
        // Collapses the menu without animation, and the whole menu hides when none of its buttons
        // applies.
        mFabMenu.close(false);
        mFabMenu.setVisibility(upload || add || isActionMode || paste ? View.VISIBLE : View.GONE);
    }

    private void showFab(FloatingActionButton fab, boolean show) {
        fab.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void changeViewMode() {
        // Flips between 1 and 0; any other value becomes 1.
        MainActivity.ViewMode = MainActivity.ViewMode == 1 ? 0 : 1;
        // A new adapter drops the recycled rows, which keep the icon visibility of the old mode.
        DirArrayAdapter oldAdapter = listAdapter;
        createAdapter();
        // Rows are copied from the old adapter, so no new listing is needed.
        for (int i = 0; i < oldAdapter.getCount(); i++)
            listAdapter.add(oldAdapter.getItem(i));
        listAdapter.notifyDataSetChanged();
    }

    public void changeSortMode() {
        SortMode[] modes = SortMode.values();
        // Steps to the next SortMode and wraps from the last to the first; with none set it starts
        // at the first.
        int next = MainActivity.sortMode == null ? 0 : (MainActivity.sortMode.ordinal() + 1) % modes.length;
        MainActivity.sortMode = modes[next];
        updateSortText();
        setListShown(false);
        new DirAsyncTask(false).execute(this);
    }

    private void updateSortText() {
        if (MainActivity.sortMode == null)
            return;
        // The dirlist_sort_modes array is indexed by ordinal, so its order must match SortMode.
        mSortText.setText(getResources().getStringArray(R.array.dirlist_sort_modes)[MainActivity.sortMode.ordinal()]);
    }

    public void showDeletedDir() {
        MainActivity.ShowDeletedMode = MainActivity.ShowDeletedMode == 0 ? 1 : 0;
        MainActivity.mThisActivity.invalidateOptionsMenu();
        setListShown(false);
        RefreshDir();
    }

    private boolean isDeleted(FileNode node) {
        // A row counts as deleted only while deleted items are listed (mode 0) and its last
        // operation is 'd'; such rows can't be selected or opened, only restored from the popup.
        return MainActivity.ShowDeletedMode == 0 && node.LastOp == 'd';
    }

    private void onItemClick(FileNode node, View view) {
        if (isActionMode) {
            // In select mode a tap only toggles the row; deleted rows and the global search row
            // are ignored.
            if (!isDeleted(node) && !node.Key.equals(getString(R.string.global_search)))
                toggleSelected(node);
            return;
        }
        if (isDeleted(node)) {
            showPopup(node, view);
            return;
        }
        if (node.Key.equals(getString(R.string.global_search))) {
            MainActivity.mThisActivity.globalSearch();
            return;
        }
        // Example: in folder "Docs" a folder "a" opens "Docs/a", and a file "b.txt" of size 120
        // opens "Docs/b.txt_***120". At the root the path is the Key alone.
        String path = currentDir.isEmpty() ? node.Key : currentDir + "/" + node.Key;
        // Under the search folder the item's own path follows the marker (GladFileMgr.GFMGetFileNode).
        if (currentDir.startsWith(Common.SEARCH_STRING) && node.HasAliasLocation)
            path = Common.SEARCH_STRING + node.cloudFullPath;
        if (node.IsFolder) {
            callbackMain.setCurrentDir(path);
        } else {
            // The file's node is kept in MainActivity before the file path is opened.
            MainActivity.mCurrentFileNode = node;
            callbackMain.setCurrentDir(path + "_***" + node.Size);
        }
    }

    private boolean onItemLongClick(FileNode node) {
        // Refused while an upload is pending and for deleted rows and the global search row,
        // returning false so the long press is not consumed.
        if (MainActivity.mThisActivity.mUploadAction || isDeleted(node)
                || node.Key.equals(getString(R.string.global_search)))
            return false;
        if (!isActionMode) {
            // Select mode replaces whatever was waiting to be pasted.
            MainActivity.mSelectedFiles.clear();
            isActionMode = true;
        }
        // Later long presses while selecting just toggle, like taps.
        toggleSelected(node);
        return true;
    }

    private int indexOfSelected(FileNode node) {
        for (int i = 0; i < MainActivity.mSelectedFiles.size(); i++) {
            // Matched by cloudFullPath, not by object, so a node from a later listing still counts
            // as selected.
            if (MainActivity.mSelectedFiles.get(i).cloudFullPath.equals(node.cloudFullPath))
                return i;
        }
        return -1;
    }

    private void toggleSelected(FileNode node) {
        int index = indexOfSelected(node);
        if (index >= 0)
            MainActivity.mSelectedFiles.remove(index);
        else
            MainActivity.mSelectedFiles.add(node);
        updateFabButtonStatusAndActionBarStatus();
    }

    @Override
    public boolean isCheckBoxChecked(int position) {
        // Row checkboxes follow the shared selection list.
        return indexOfSelected(listAdapter.getItem(position)) >= 0;
    }

    private void deleteSelected() {
        ArrayList<String> paths = new ArrayList<String>();
        // paths and isFolder are parallel: entry i of each describes the same item.
        boolean[] isFolder = new boolean[MainActivity.mSelectedFiles.size()];
        for (int i = 0; i < MainActivity.mSelectedFiles.size(); i++) {
            paths.add(MainActivity.mSelectedFiles.get(i).cloudFullPath);
            isFolder[i] = MainActivity.mSelectedFiles.get(i).IsFolder;
        }
        // Cleared before the delete starts, which ends select mode in updateFabButtons.
        MainActivity.mSelectedFiles.clear();
        updateFabButtonStatusAndActionBarStatus();
        MainActivity.mThisActivity.DeleteMultipleFiles(paths, isFolder);
    }

    private void keepSelectedForPaste(boolean copy) {
        MainActivity.mIsCopyFile = copy;
        // Records the source folder; the items stay in mSelectedFiles for paste.
        MainActivity.cutFromFolder = currentDir;
        isActionMode = false;
        updateFabButtonStatusAndActionBarStatus();
    }

    private void paste() {
        boolean copy = MainActivity.mIsCopyFile;
        // A copy of the list is walked, because the shared list is cleared first to end paste mode
        // before any move starts.
        ArrayList<FileNode> nodes = new ArrayList<FileNode>(MainActivity.mSelectedFiles);
        MainActivity.mSelectedFiles.clear();
        updateFabButtonStatusAndActionBarStatus();
        for (FileNode node : nodes) {
            Result result;
            if (node.IsFolder)
                result = AsyncMoveFolderFiles.MoveFolderFiles(node.cloudFullPath, currentDir, copy, this);
            else
                result = AsyncMoveFile.MoveFile(node.cloudFullPath, currentDir, copy, getActivity());
            // A null result shows nothing here; only a non-null failure is alerted, and the loop
            // goes on with the next item.
            if (result != null && !result.isSuccess())
                showAlert(result);
        }
        // One refresh after all items.
        setListShown(false);
        RefreshDir();
    }

    public void moveFileFoldersCallback(Result result, String newName) {
        Log.d("DirArray", "moveFileFoldersCallback: " + newName);
        if (!isAdded())
            return;
        // A null result counts as failure; the folder is reloaded either way.
        if (result == null)
            showAlert(getString(R.string.failed));
        else if (!result.isSuccess())
            showAlert(result);
        RefreshDir();
    }

    @Override
    public void showPopup(FileNode node, View v) {
        MainActivity.mCurrentFileNode = node;
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        Menu menu = popupMenu.getMenu();

        if (isDeleted(node)) {
            menu.add(R.string.restore);
            popupMenu.setOnMenuItemClickListener(item -> {
                // restoreDeletedFile finds the versions folder under cutFromFolder; a cut waiting to be pasted keeps its folder.
                String cutFolder = MainActivity.cutFromFolder;
                MainActivity.cutFromFolder = currentDir;
                MainActivity.mThisActivity.restoreDeletedFile(node);
                MainActivity.cutFromFolder = cutFolder;
                return true;
            });
            popupMenu.show();
            return;
        }

        // folder_menu or file_menu is inflated and its items are then shown or hidden; an id
        // missing from the inflated menu is skipped by showItem.
        popupMenu.getMenuInflater().inflate(node.IsFolder ? R.menu.folder_menu : R.menu.file_menu, menu);
        boolean online = Connectivity.isConnected(getActivity());
        // Perm bit 0x8 gates open, download and share-via for files, 0x10 rename and 0x20 delete,
        // the last two only when online; sharing items need a connection and a path outside the
        // peer share folder.
        boolean readable = !node.IsFolder && (node.Perm & 0x8) == 0x8;
        boolean shareable = online && !node.cloudFullPath.contains(Common.PeerShareFolderGuidString);
        // These four are hidden in every case.
        showItem(menu, R.id.menu_print, false);
        showItem(menu, R.id.menu_wopen, false);
        showItem(menu, R.id.menu_fav, false);
        showItem(menu, R.id.menu_unfav, false);
        showItem(menu, R.id.menu_rename, online && (node.Perm & 0x10) == 0x10);
        showItem(menu, R.id.menu_delete, online && (node.Perm & 0x20) == 0x20);
        showItem(menu, R.id.menu_open, readable);
        showItem(menu, R.id.menu_downloads, readable);
        showItem(menu, R.id.menu_share_via, readable);
        showItem(menu, R.id.menu_share, shareable);
        showItem(menu, R.id.menu_share_public_link, shareable);
        showItem(menu, R.id.menu_share_manager, shareable);
        // Added items have no resource id, so the click handler tells them apart by object;
        // versions is null for folders.
        MenuItem info = menu.add(R.string.more_info_title);
        MenuItem versions = node.IsFolder ? null : menu.add(R.string.page_history_revisions);
        MenuItem cut = menu.add(R.string.cut).setVisible(online);
        MenuItem copy = menu.add(R.string.copy).setVisible(online);

        popupMenu.setOnMenuItemClickListener(item -> {
            String path = node.cloudFullPath;
            int id = item.getItemId();
            if (item == info) {
                new ActivitiesInfoFragmentSheetDialog(node).show(getParentFragmentManager(), "ActivitiesInfo");
            } else if (item == versions) {
                MainActivity.mThisActivity.GetFileRevisions(path, currentDir);
            } else if (item == cut || item == copy) {
                // Cut or copy from the popup replaces the selection with this one node.
                MainActivity.mSelectedFiles.clear();
                MainActivity.mSelectedFiles.add(node);
                keepSelectedForPaste(item == copy);
            } else if (id == R.id.menu_rename) {
                callbackMain.RenameFile(path);
            } else if (id == R.id.menu_delete) {
                // Folders and files go to different delete calls; the file call also gets the
                // size.
                if (node.IsFolder)
                    MainActivity.mThisActivity.DeleteFolder(path);
                else
                    callbackMain.DeleteFile(path, node.Size);
            } else if (id == R.id.menu_share) {
                // The three share items differ only in the mode string given to AsyncCanShare.
                new AsyncCanShare(MainActivity.mThisActivity, node, "SHARE_FILE").execute(path);
            } else if (id == R.id.menu_share_public_link) {
                new AsyncCanShare(MainActivity.mThisActivity, node, "PUBLIC_LINK").execute(path);
            } else if (id == R.id.menu_share_manager) {
                new AsyncCanShare(MainActivity.mThisActivity, node, "SHARE_MANAGER").execute(path);
            } else if (id == R.id.menu_downloads) {
                MainActivity.mThisActivity.createDownloadFile(node.Key, path, node.Size);
            } else if (id == R.id.menu_open) {
                DownloadAsyncTask3 task = new DownloadAsyncTask3(node.Size);
                task.mFileNode = node;
                task.execute(path);
            } else if (id == R.id.menu_share_via) {
                MainActivity.mThisActivity.beginCreateShareIntent(path);
            }
            return true;
        });
        popupMenu.show();
    }

    private void showItem(Menu menu, int id, boolean visible) {
        // Menus without the id are left as they are.
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setVisible(visible);
    }
}
