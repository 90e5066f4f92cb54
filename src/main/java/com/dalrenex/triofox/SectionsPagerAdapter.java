/*
 * Drives a ViewPager2 of drill-down pages from one slash-separated path, currentDir: page 0 is the
 * home page and page i shows the path prefix up to the i-th segment, so the page count is the
 * number of segments plus one. createFragment chooses the fragment type for each page from markers
 * in that prefix, and only directory-list pages are remembered by index so they can be refreshed
 * later. setCurrentDir, setCurrentDirNoRefresh and destroyItem rewrite currentDir and call
 * notifyDataSetChanged so the pager rebuilds its pages, and the first two also push the deepest
 * page's title to MainActivity. Titles come from path segments, with three fixed identifiers shown
 * as localized names.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dalrenex.triofox.deviceInfo.DevicesFragment;

import java.util.HashMap;
import java.util.Map;

public class SectionsPagerAdapter extends FragmentStateAdapter{
    /**
     * Slash-separated path of the open location; "" means the home page, and the number of pages
     * is derived from it.
     */
    String currentDir = "";
    /**
     * Cast to DirListFragment by RefreshPrimaryItem; an object of another type there is caught and
     * logged.
     */
    Object PrimaryItem = null;
    /**
     * Page index to fragment, filled only for DirListFragment pages in createFragment and cleared
     * per index in destroyItem.
     */
    private Map<Integer, DirListFragment> mPageReferenceMap = new HashMap<Integer, DirListFragment>();

    public SectionsPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm,lifecycle);
    }

    public String getCurrentDir() {
        return currentDir;
    }

    /**
     * The title is computed for the deepest page after notifying, e.g. "a/b" gives position 2 and
     * the title "b".
     */
    public void setCurrentDir(String value) {
        currentDir = value;
        notifyDataSetChanged();
        int currentPosition = getCurrentPosition(value);
        String pageTitle = (String) getPageTitle(currentPosition);
        MainActivity.mThisActivity.setPageTitle(pageTitle);
    }

    /**
     * Leaves the same state as setCurrentDir, only computing the title before notifyDataSetChanged
     * instead of after.
     */
    public void setCurrentDirNoRefresh(String value) {
        currentDir = value;
        int currentPosition = getCurrentPosition(value);
        String pageTitle = (String) getPageTitle(currentPosition);
        notifyDataSetChanged();
        MainActivity.mThisActivity.setPageTitle(pageTitle);
    }

    //get number of depth
    public static int getCurrentPosition(String value) {
        if (value == null)
            return 0;
        if (value.length() == 0)
            return 0;
        // Counts segments: "a" gives 1 and "a/b/c" gives 3, so a leading or trailing slash adds
        // one more.
        int count = 0;
        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) == '/')
                count++;
        return count + 1;
    }

    /**
     * Only changes currentDir, without notifying the pager or updating the title; "a/b/c.txt"
     * gives "a/b" and "c.txt" gives "".
     */
    public void setCurrentDirToParentOf(String fname) {
        if (fname == null) {
            currentDir = "";
            return;
        }
        if (fname.length() == 0) {
            currentDir = "";
            return;
        }
        int pos = fname.lastIndexOf('/');
        if (pos < 0)
            currentDir = "";   //fname is at top level
        else
            currentDir = fname.substring(0, pos);
    }

    /**
     * Returns 0 when the fragment's directory is null or empty, -1 when currentDir contains it as
     * a substring, and -2 otherwise or when the object is not a DirListFragment; the substring
     * test means "data2" matches a fragment on "data".
     */
    public int getItemPosition(Object object) {
        try {
            DirListFragment theFragment = (DirListFragment) object;
            String dirName = theFragment.getCurrentDir();
            Log.i("dir", "getItemPosition : " + dirName);
            if (dirName == null)
                return 0;
            if (dirName.length() == 0)
                return 0;
            if (currentDir != null && currentDir.contains(dirName))
                return -1;
            else
                return -2;
        } catch (Exception e) {
            Log.e("GladProvider", "SectionsPagerAdapter, getItemPosition: " + e.getMessage());
            return -2;
        }
    }

    public DirListFragment getFragment(int key) {
        try {
            return mPageReferenceMap.get(key);
        } catch (Exception e) {
            Log.e("GladProvider", "SectionsPagerAdapter, getFragment: " + e.getMessage());
        }
        return null;
    }

    /**
     * Always drops the last path segment, whatever pagerPosition is; pagerPosition only picks the
     * map entry to remove. "a/b" becomes "a" and sets pageChanged, while "a" becomes "" without
     * setting it.
     */
    public void destroyItem(int pagerPosition) {
        String currentDir_ = getCurrentDir(); //currentDir
        int endIndex = currentDir_.lastIndexOf("/");

        if (endIndex == -1) //current dir is root
            currentDir = "";
        else //if item is the sub-folder, set current dir is parent folder
        {
            currentDir = currentDir_.substring(0, endIndex);
            MainActivity.mThisActivity.pageChanged = true;
        }

        mPageReferenceMap.remove(pagerPosition);
        notifyDataSetChanged();
    }

    public CharSequence getPageTitle(int position) {
        // The home title is read from settings on each call and cached in
        // MainActivity.productName, which is returned unchanged when the setting is null.
        if (position == 0) {//home page
            GladSettings settings = new GladSettings();
            String newString = settings.GetSetting("ProductName");
            settings.Close();
            if (newString != null) {
                MainActivity.productName = newString;
            }
            return MainActivity.productName;
        }

        if (currentDir == null)
            return "";

        // split drops trailing empty strings, so "a/b/" gives two segments; position p maps to
        // segment p-1, and a position past the last segment gets an empty title.
        String[] dir = currentDir.split("/");
        if (position > dir.length)
            return "";
        int s = position - 1;
        String pageTitle = dir[s];

        // A segment may carry a suffix starting at its last "_***"; only the text before it is
        // shown, e.g. "Docs_***7" shows "Docs". In both branches the three fixed identifiers
        // become the shared-with-me, recent and search titles.
        int endIndex = pageTitle.lastIndexOf("_***");
        if (endIndex == -1) {
            if ((pageTitle.equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))) {
                return MainActivity.mThisActivity.getString(R.string.page_shared_with_me);
            } else if (pageTitle.equalsIgnoreCase("ACBCC443-8F37-42EE-B2F2-7B9F222E4602")) {
                return MainActivity.mThisActivity.getString(R.string.page_recent);
            } else if (pageTitle.equalsIgnoreCase("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
                return MainActivity.mThisActivity.getString(R.string.page_search);
            }
            Log.d("pageTitle", "getPageTitle: " + pageTitle);
            return pageTitle;
        } else {

            String Title = pageTitle.substring(0, pageTitle.lastIndexOf("_***"));

            if ((Title.equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))) {
                Title = MainActivity.mThisActivity.getString(R.string.page_shared_with_me);
            } else if (Title.equalsIgnoreCase("ACBCC443-8F37-42EE-B2F2-7B9F222E4602")) {
                Title = MainActivity.mThisActivity.getString(R.string.page_recent);
            } else if (Title.equalsIgnoreCase("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
                Title = MainActivity.mThisActivity.getString(R.string.page_search);
            }
            Log.d("pageTitle", "getPageTitle: " + Title);
            return Title;
        }
    }

    @Override
    public Fragment createFragment(int i) {
        // Picks the fragment type for page i from the matching prefix of the current path.

        String currentDir_ = null;
        Log.i("Aapter", "pos: " + i + "," + currentDir);
        if (i == 0)
            currentDir_ = "";
        else {
            // Appending a slash makes every segment end with one; the loop stops at the i-th slash
            // and keeps the text before it, so for "a/b" page 1 gets "a" and page 2 gets "a/b".
            String dirString = currentDir;
            if (!dirString.endsWith("/"))
                dirString = dirString + "/";
            int count = 0;
            for (int k = 0; k < dirString.length(); k++) {
                if (dirString.charAt(k) == '/')
                    count++;
                if (count == i) {
                    currentDir_ = dirString.substring(0, k);
                    break;
                }
            }
        }
        Fragment fragment;
        // A "_***" anywhere in the prefix selects a file view: a prefix starting with the recent
        // or search identifier gets a FileFragment flagged isRecentorSearch and given the full
        // currentDir, and any other gets FileFragments.
        if (-1 != currentDir_.lastIndexOf("_***")) {
            if (currentDir_.startsWith("ACBCC443-8F37-42EE-B2F2-7B9F222E4602") || currentDir_.startsWith("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
                fragment = new FileFragment();
                Bundle args = new Bundle();
                args.putString("currentDir", currentDir_);
                ((FileFragment) fragment).isRecentorSearch = true;
                fragment.setArguments(args);
                ((FileFragment) fragment).SetFile(currentDir);
            } else {
                fragment = new FileFragments();
                Bundle args = new Bundle();
                args.putString("currentDir", currentDir_);
                fragment.setArguments(args);
            }
        } else if (currentDir_.contains("@taskman")) {
            // The marker tests run in this order and the first marker found in the prefix decides
            // the type, so a prefix holding two markers gets the earlier branch.
            fragment = new TaskManagerUI();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        }else if(currentDir_.contains("@attachedfolders")){
            fragment = new AttachedFolders();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@offlinemgr")) {
            fragment = new OfflineItemsDlgFragment();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@addfolder")) {
            fragment = new CreateFolderDlg();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@logout2login")) {
            fragment = new LogoutDlg();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@sharedlg")) {
            fragment = new ShareUser();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@ShareAcls")) {
            fragment = new ShareAcls();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@sharerf")) {
            fragment = new ShareRequest();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@VersionFileRevisions")) {
            fragment = new VersionFileRevisions();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@webapp")) {
            fragment = new WebApplication();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            // Unlike the other pages, the web page is started right away through Start() once its
            // arguments are set.
            fragment.setArguments(args);
            ((WebApplication) fragment).Start();
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@shareContacts")) {
            fragment = new ContactFragment();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@shareacct")) {
            fragment = new ShareAccount();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@shareprotect")) {
            fragment = new ShareProtect();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@Settings")) {
            fragment = new Settings();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            Log.i("Aapter", "add-taskman: " + i + "," + currentDir + "," + currentDir_);
        } else if (currentDir_.contains("@myDevices")) {
            fragment = new DevicesFragment();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
        } else {
            // Only this default type is registered in mPageReferenceMap, so getFragment returns
            // null for every other kind of page.
            fragment = new DirListFragment();
            Bundle args = new Bundle();
            args.putString("currentDir", currentDir_);
            fragment.setArguments(args);
            //maintain page/fragment reference map.
            mPageReferenceMap.put(i, (DirListFragment) fragment);
        }
        return fragment;
    }

    public void RefreshCurrentFrame() {
        try {
            // Looks up the deepest page, whose index equals the path depth; hiding the list can
            // fail on its own and is logged without stopping RefreshDir.
            int position = getCurrentPosition(getCurrentDir());
            DirListFragment fragment = getFragment(position);
            if (fragment != null) {
                try {
                    fragment.setListShown(false);
                } catch (Exception e) {
                    Log.e("GladProvider", "SectionsPagerAdapter, RefreshCurrentFrame setListShown: " + e.getMessage());
                }
                fragment.RefreshDir();
            }
        } catch (Exception e) {
            Log.e("GladProvider", "SectionsPagerAdapter, RefreshCurrentFrame: " + e.getMessage());
        }
    }

    public void RefreshPrimaryItem() {
        if (PrimaryItem == null)
            return;
        try {
            DirListFragment fragment = (DirListFragment) PrimaryItem;
            if (fragment != null) {
                try {
                    fragment.setListShown(false);
                } catch (Exception e) {
                    Log.e("GladProvider", "SectionsPagerAdapter, RefreshPrimaryItem setListShown: " + e.getMessage());
                }
                fragment.RefreshDir();
            }
        } catch (Exception e) {
            Log.e("GladProvider", "SectionsPagerAdapter, RefreshPrimaryItem: " + e.getMessage());
        }
    }

    /*
     * get the total count of tabs
     */
    @Override
    public int getItemCount() {
        // A null path still yields the home page alone; otherwise "a/b" has depth 2 and gives 3
        // pages.
        if (currentDir == null) {
            Log.i("Aapter", "getCount,null: ");
            return 1;
        }
        int position = getCurrentPosition(currentDir);
        Log.i("Aapter", "getCount: " + currentDir + "," + position);
        return position + 1; //for each /, there will be plus 1. File folder page plus 1.
    }
}
