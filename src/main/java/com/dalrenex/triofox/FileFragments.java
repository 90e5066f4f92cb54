/*
 * Shows the files of one folder as swipeable pages, each hosting a FileFragment, with tabs named
 * after the files. The "currentDir" argument is split into a file and a size, and the parent
 * folder is taken from it. A background thread lists that folder, keeps only files, sorts them and
 * collects their cloud paths. It then posts to the main thread to build the pager adapter, select
 * the current file's page and attach the tab mediator.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class FileFragments extends Fragment {
    private static final String TAG = "FileFragments";
    private TabLayout tabLayout;
    private ViewPager2 viewPager2;

    private String dir;
    private String currentFile;
    private String currentFileSize;
    private String commandDir;
    private String currentFileWithSize;
    /**
     * Filled by the background thread started in onCreate.
     */
    ArrayList<FileNode> files = new ArrayList<>();

    private FileFragmentsPagerAdapter pagerAdapter;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: " + commandDir );
        outState.putString("commandDir", commandDir);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields get the same argument; setFileAndSize expects it in the form path_***size.
        if (getArguments() != null) {
            commandDir = getArguments().getString("currentDir");
            currentFileWithSize = getArguments().getString("currentDir");
            setFileAndSize(currentFileWithSize);
            dir = GladFileMgr.getParentFolder(currentFileWithSize);
        }

        Log.d(TAG, "currentFile " + currentFile);
        Log.d(TAG, "dir " + dir);
        // list the parent folder off the UI thread and keep only the files
        Runnable runnable = () -> {
            for (FileNode somefile : GladFileMgr.GFMListDir(dir, false).getContents()) {
                if (!somefile.isIsFolder()) {
                    files.add(somefile);
                }

            }
            Collections.sort(files);
            ArrayList<String> fileslist = new ArrayList<String>();
            for (FileNode file : files) {
                Log.d(TAG, "sorted: " + file.cloudFullPath);
                fileslist.add(file.cloudFullPath);
            }

            //where the pager adapter gets initialised.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d(TAG, "I am the UI thread");
                pagerAdapter = new FileFragmentsPagerAdapter(getChildFragmentManager(), getLifecycle(), fileslist, currentFile);
                Log.d(TAG, "current item " + currentFile);
                Log.d(TAG, "current pos " + fileslist.indexOf("/" + currentFile));
                viewPager2.setAdapter(pagerAdapter);
                // The page is found by comparing each cloud path with the current file plus a
                // leading slash; for example, "docs/a.pdf" matches "/docs/a.pdf".
                viewPager2.setCurrentItem(fileslist.indexOf("/" + currentFile), false);
                new TabLayoutMediator(tabLayout, viewPager2,
                        (tab, position) -> tab.setText(getPageTitle(position))
                ).attach();
            });
        };
        new Thread(runnable).start();
    }



    /**
     * Shows the given list of cloud paths as FileFragment pages and records which folder they come
     * from in dir.
     */
    private class FileFragmentsPagerAdapter extends FragmentStateAdapter {

        private ArrayList<String> files;
        private String dir;

        public FileFragmentsPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, ArrayList<String> files, String currentFile) {


            super(fragmentManager, lifecycle);

            Boolean hasShared = false;
            // a shared file is shown on its own
            if (currentFile.startsWith("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
                // currentFile and files here are the constructor's own parameters. Only the
                // stripped name and the one-item list reach this.files.
                currentFile = currentFile.replaceFirst(Pattern.quote("4A1ADDAD-93CF-4F43-A7F3-D1036A522665"), "");
                files = new ArrayList<>();
                files.add(currentFile);
                hasShared = true;
            }

            if (hasShared) {
                dir = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
            } else {
                dir = GladFileMgr.getParentFolder(currentFile);
            }
            this.files = files;
            // The activity title shows the folder, or the fixed prefix when a shared file is
            // shown.
            MainActivity.mThisActivity.setPageTitle(dir);
            Log.d(TAG, "amount of files: " + files.size());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Log.d(TAG, "get Item position: " + position);
            FileFragment df = new FileFragment();
            // Appends the same separator that setFileAndSize splits on, with nothing after it, and
            // passes the result both as an argument and through SetFile.
            String file = files.get(position) + "_***";
            Log.d(TAG, "file: " + file);
            Bundle arguments = new Bundle();
            arguments.putString("currentDir", file);
            df.setArguments(arguments);
            df.SetFile(file);
            return df;
        }

       @Override
        public int getItemCount() {
            return files.size();
        }
    }
    /**
     * Gives the file name part of the page's path. pagerAdapter must already exist, which holds
     * for the mediator because it is attached only after the adapter is set.
     */
    public CharSequence getPageTitle(int position) {
        Log.d(TAG, "getPageTitle: " + position);
        // Reads the adapter's own list, so the title index always matches the page shown.
        return GladFileMgr.getFileNameFromFullPath(pagerAdapter.files.get(position));
    }

    private void setFileAndSize(String file) {
        Log.d(TAG, "setFileAndSize: " + file);
        // The pattern matches the literal "_***"; for example, "docs/a.pdf_***2048" gives the file
        // "docs/a.pdf" and the size "2048".
        String[] parts = file.split("_\\*\\*\\*");
        currentFile = parts[0];
        currentFileSize = parts[1];
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The pager and tab views bound here are the ones the posted setup in onCreate later
        // fills.
        View view = inflater.inflate(R.layout.file_fragments, container, false);
        viewPager2 = view.findViewById(R.id.file_fragments_viewpager);
        tabLayout = view.findViewById(R.id.tab_layout);
        return view;
    }
}
