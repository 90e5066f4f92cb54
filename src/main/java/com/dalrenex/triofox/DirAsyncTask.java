/*
 * Loads one directory listing in the background and then fills the owning fragment's list adapter
 * on the UI thread. doInBackground reads the fragment's current directory and asks GladFileMgr for
 * either a marker listing or a normal, optionally synced, listing. When the directory itself is
 * faved, it also flags its children as favorites. onPostExecute sorts the nodes by
 * MainActivity.sortMode, drops certain keys, filters by the search term if one is set, publishes
 * the keys to MainActivity.files and posts the fragment's next task. Failures are routed by reason
 * text: an expired session token deletes the stored token, and any other reason shows an alert and
 * empty text.
 */
package com.dalrenex.triofox;

import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;
import com.dalrenex.triofox.comparators.FileNodeDateAscComparator;
import com.dalrenex.triofox.comparators.FileNodeDateDescComparator;
import com.dalrenex.triofox.comparators.FileNodeExtAscComparator;
import com.dalrenex.triofox.comparators.FileNodeExtDescComparator;
import com.dalrenex.triofox.comparators.FileNodeNameAscComparator;
import com.dalrenex.triofox.comparators.FileNodeNameDescComparator;
import com.dalrenex.triofox.comparators.FileNodeSizeAscComparator;
import com.dalrenex.triofox.comparators.FileNodeSizeDescComparator;

import java.util.ArrayList;
import java.util.Collections;

public class DirAsyncTask extends AdvancedAsyncTask<DirListFragment, Integer, DirResult> {
    /**
     * Set from params[0] in doInBackground and read in onPostExecute; it stays null until the
     * background step runs, which is why the finally block checks it.
     */
    DirListFragment dirFragment = null;
    /**
     * Captured at the start of doInBackground; used for the favorite check and the completion log.
     */
    String workedOndir = null;
    WcfClientLibStorage client;
    String mSearchT = null;
    /**
     * Makes the global search row be added at most once per task, ahead of the first entry that
     * passes the skip test.
     */
    boolean firstRow = true;
    /**
     * Collects the key of every returned node, including skipped and filtered ones, and replaces
     * MainActivity.files once the list is built.
     */
    ArrayList<String> fileNames = new ArrayList<>();
    /**
     * Set only by the boolean constructors; with the search constructor both stay false, so a
     * plain listing is fetched.
     */
    boolean mSynced, mHasMarker;


    /**
     * A non-empty term switches onPostExecute into filter mode; an empty or null term lists
     * everything.
     */
    public DirAsyncTask(String search) {
        mSearchT = search;
    }

    public DirAsyncTask(boolean synced) {
        mSynced = synced;
    }

    /**
     * When isMarker is true, the marker listing call is used and synced is not consulted by
     * doInBackground.
     */
    public DirAsyncTask(boolean isMarker, boolean synced) {
        mHasMarker = isMarker;
        mSynced = synced;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onBackgroundError(Exception error) {

    }

    @Override
    protected DirResult doInBackground(DirListFragment... params) {
        // Only the first argument is used; the fragment supplies the application, the directory
        // and later the adapter.
        dirFragment = params[0];

        MainApplication mainApp = dirFragment.callbackMain.getMainAppcalition();
        client = mainApp.getClient();
        DirResult retDir = new DirResult();
        try {
            workedOndir = params[0].getCurrentDir();
            if (mHasMarker) {
                retDir = GladFileMgr.GFMListMarkerDir(workedOndir);
            } else {
                retDir = GladFileMgr.GFMListDir(workedOndir, mSynced);
            }

            // When the listed directory is faved, each child not yet marked favorite has its
            // offline flag updated with 1 and true, and that call's boolean result becomes the
            // child's isFavorite; children already flagged are left alone.
            if (retDir != null && retDir.isSuccess()) {
                if (GladFileMgr.GFMIsFileFaved(workedOndir)) {
                    ArrayList<FileNode> contents = retDir.getContents();
                    for (int i = 0; i < contents.size(); i++) {
                        FileNode fileNode = (FileNode) contents.get(i);
                        if (!fileNode.isFavorite)
                            fileNode.isFavorite = GladFileMgr.GFMUpdateItemOfflineFlag(
                                    fileNode.cloudFullPath, 1, true);

                    }//end for
                }
            }
        } catch (Exception e) {
            Log.e("GladProvider", "DirAsyncTask, doInBackground: " + e.getMessage());
            // Any exception here yields a fresh result marked unsuccessful, so onPostExecute takes
            // its failure branch.
            retDir = new DirResult();
            retDir.setSuccess(false);
        }
        return retDir;
    }

    @Override
    protected void onProgressUpdate(Integer... upProgress) {

    }

    @Override
    protected void onPostExecute(DirResult result) {
        Log.i("dir", "dir list ... worked on dir " + workedOndir);
        try {
            if (result != null && result.isSuccess()) {
                // Clearing and notifying first removes the previous directory's rows even if the
                // loop below adds nothing.
                dirFragment.listAdapter.clear();
                dirFragment.listAdapter.notifyDataSetChanged();
                ArrayList<FileNode> contents = result.getContents();

                // With no sort mode FileNode's natural ordering is used; a mode not listed falls
                // back to the date-descending comparator, like DATE_DSC. Sorting is in place, so
                // fileNames and the adapter see the same order.
                if (MainActivity.sortMode == null)
                    Collections.sort(contents);
                else
                    switch (MainActivity.sortMode) {
                        case DATE_DSC:
                            Collections.sort(contents,
                                    new FileNodeDateDescComparator());
                            break;
                        case DATE_ASC:
                            Collections.sort(contents,
                                    new FileNodeDateAscComparator());
                            break;
                        case NAME_DSC:
                            Collections.sort(contents,
                                    new FileNodeNameDescComparator());
                            break;
                        case NAME_ASC:
                            Collections.sort(contents,
                                    new FileNodeNameAscComparator());
                            break;
                        case SIZE_DSC:
                            Collections.sort(contents,
                                    new FileNodeSizeDescComparator());
                            break;
                        case SIZE_ASC:
                            Collections.sort(contents,
                                    new FileNodeSizeAscComparator());
                            break;
                        case EXT_DSC:
                            Collections.sort(contents,
                                    new FileNodeExtDescComparator());
                            break;
                        case EXT_ASC:
                            Collections.sort(contents,
                                    new FileNodeExtAscComparator());
                            break;
                        default:
                            Log.d("DirAsync", "sort default");
                            Collections.sort(contents,
                                    new FileNodeDateDescComparator());
                            break;
                    }

                for (int i = 0; i < contents.size(); i++) {

                    FileNode fileNode = (FileNode) contents.get(i);
                    // The key is recorded before the skip test. In that test && binds tighter than
                    // ||, so the third key and the non-folder check apply only while mUploadAction
                    // is true; the other keys are skipped in every mode.
                    fileNames.add(fileNode.Key);
                    // skip the special system entries, and non-folders when picking an upload target
                    if (fileNode.getKey().equalsIgnoreCase("43811DCD-8C5A-4EF9-B903-2EEA9CE88487")
                            || fileNode.getKey().equalsIgnoreCase("A91B4B1A-E9A5-45B3-BD29-CE7CF649487C")
                            || MainActivity.mThisActivity.mUploadAction && fileNode.getKey().equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")
                            || fileNode.getKey().equalsIgnoreCase(Common.HomeStorageServiceString)
                            || MainActivity.mThisActivity.mUploadAction && !fileNode.IsFolder) {
                        continue;
                    }

                    // Before the first kept entry, the placeholder row is added when the current
                    // directory is not the one fixed key and the device is connected; in that
                    // directory it is suppressed. Each entry is then kept only if its toString
                    // contains the term ignoring case, e.g. term "rep" keeps "Report.pdf" and
                    // drops "notes.txt".
                    if (mSearchT != null && !mSearchT.equals("")) {
                        String currentDir = null;
                        if( dirFragment != null )
                            currentDir = dirFragment.currentDir;
                        if (currentDir.equals("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
                            firstRow = false;
                        } else if (firstRow && Connectivity.isConnected(MainActivity.mThisActivity)) {
                            FileNode tempNode = new FileNode();
                            tempNode.setIsFolder(true);
                            tempNode.setKey(MainActivity.mThisActivity.getString(R.string.global_search));
                            dirFragment.listAdapter.add(tempNode);
                            firstRow = false;
                        }
                        if (containsIgnoreCase(contents.get(i).toString(), mSearchT))
                            dirFragment.listAdapter.add(contents.get(i));
                    } else {
                        dirFragment.listAdapter.add(contents.get(i));
                    }
                    // The adapter is notified after every added entry, and again after the loop.
                    dirFragment.listAdapter.notifyDataSetChanged();
                }


                // Assigned even in search mode, so it reflects the unfiltered listing rather than
                // the rows shown.
                MainActivity.files = fileNames;
                // if there isn't any children, set the text
                if (contents.size() == 0) {
                    dirFragment.setEmptyText(MainActivity.mThisActivity.getString(R.string.empty_folder));
                }

                boolean loadFromCache = result.LoadFromCache;
                dirFragment.setListShown(true);
                dirFragment.setSwipeRefreshDone();
                Log.d("DirArray", "Dir Async after setListShown");
                dirFragment.listAdapter.notifyDataSetChanged();
                // View.post queues the runnable on the UI thread, so StartAsyncTask runs after
                // this callback returns and the adapter changes above are in place.
                dirFragment.mList.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("DirArray", "Now do the Thumbnail");
                        dirFragment.StartAsyncTask();

                    }
                });

            } else {
                String reason = result.getReason();

                // Expired token: the stored ltoken setting is deleted and, unless auto-login is
                // on, the activity's expiry handling runs; the list is not shown in this branch.
                if (reason != null && reason.equalsIgnoreCase("SESSION_TOKEN_EXPIRED")) {
                    GladSettings settings = new GladSettings();
                    settings.DelSettings("ltoken");
                    settings.Close();
                    if (!MainActivity.mThisActivity.autoLogin)
                        MainActivity.mThisActivity.afterTokenExpired();
                } else if (reason != null && reason.equalsIgnoreCase("Access is denied.")) {
                    // Access denied shows the reason text itself as the alert, with the
                    // access-denied empty text.
                    dirFragment.setListShown(true);
                    dirFragment.showAlert(reason);
                    dirFragment.setEmptyText(MainActivity.mThisActivity.getString(R.string.access_denied));
                    dirFragment.listAdapter.notifyDataSetChanged();
                } else {
                    // Any other failure passes the whole result to showAlert and asks the user to
                    // try again.
                    dirFragment.setListShown(true);
                    dirFragment.showAlert(result);
                    dirFragment.setEmptyText(MainActivity.mThisActivity.getString(R.string.please_try_again));
                    dirFragment.listAdapter.notifyDataSetChanged();
                }
            }
            Log.d("DirArray", "DirFragment just finish async execute");

        } catch (Exception e) {
            Log.e("GladProvider", "DirAsyncTask, onPostExecute: " + e.getMessage());
        } finally {
            // Runs on every outcome, including exceptions in the branches above, so the refresh
            // indicator is cleared even when the success path already did it.
            if (dirFragment != null)
                dirFragment.setSwipeRefreshDone();
        }

    }

    /**
     * Tries start positions from the last possible one down to 0, testing the first character in
     * both cases before regionMatches. An empty term matches anything, and a term longer than str
     * leaves the loop empty and returns false. Example: "Report.pdf" with "PDF" starts at i=7,
     * where 'p' passes the quick check and the region matches.
     */
    private static boolean containsIgnoreCase(final String str,
                                              final String searchStr) {
        final int length = searchStr.length();
        if (length == 0)
            return true;

        final char firstLo = Character.toLowerCase(searchStr.charAt(0));
        final char firstUp = Character.toUpperCase(searchStr.charAt(0));

        for (int i = str.length() - length; i >= 0; i--) {
            // Quick check before calling the more expensive regionMatches()
            // method:
            final char ch = str.charAt(i);
            if (ch != firstLo && ch != firstUp)
                continue;

            if (str.regionMatches(true, i, searchStr, 0, length))
                return true;
        }

        return false;
    }


}
