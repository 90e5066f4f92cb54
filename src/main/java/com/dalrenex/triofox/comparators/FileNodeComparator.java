/*
 * Orders file nodes with null nodes last and folders before files. When MainActivity.sortMode is
 * DATE_DSC it then orders by last-modified time, newest first; otherwise it orders by key,
 * ignoring case.
 */
package com.dalrenex.triofox.comparators;

import android.text.TextUtils;
import android.util.Log;

import com.dalrenex.triofox.FileNode;
import com.dalrenex.triofox.MainActivity;
import com.dalrenex.triofox.SortMode;

import java.text.SimpleDateFormat;
import java.util.Comparator;

public class FileNodeComparator implements Comparator<FileNode> {
    @Override
    public int compare(FileNode o1, FileNode o2) {
        if (o2 == null)
            return -1;
        if (o1 == null)
            return 1;
        // we want directories first
        if (o1.isIsFolder() && !o2.isIsFolder())
            return -1;

        else if (!o1.isIsFolder() && o2.isIsFolder())
            return 1;

        else if (MainActivity.sortMode == SortMode.DATE_DSC) {
            // Times are read from o2 into t1 and from o1 into t2, so Long.compare(t1, t2) puts
            // newer items first. With o1 at 5000 and o2 at 3000, the result is negative and o1
            // goes first. An empty or unparseable time stays 0 and sorts last.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long t1 = 0, t2 = 0;
            try {
                if(!TextUtils.isEmpty(o2.getLastModified())) {
                    t1 = dateFormat.parse(o2.getLastModified()).getTime();
                }
            } catch (Exception ex) {
                Log.e("GladProvider","FileNodeComparator, compare1: "+ex.getMessage()+","+o2.getLastModified());
            }
            try {
                if(!TextUtils.isEmpty(o1.getLastModified())) {
                    t2 = dateFormat.parse(o1.getLastModified()).getTime();
                }
            } catch (Exception ex) {
                Log.e("GladProvider","FileNodeComparator, compare2: "+ex.getMessage()+","+o1.getLastModified());
            }
            return Long.compare(t1, t2);
        }
        // Otherwise order alphabetically
        return o1.getKey().compareToIgnoreCase(o2.getKey());
    }
}
