/*
 * Orders file nodes with folders first, then by last-modified time in the yyyy-MM-dd HH:mm:ss
 * form, newest first. A node whose time is null, empty or unparseable counts as 0 and so comes
 * last.
 */
package com.dalrenex.triofox.comparators;

import android.util.Log;

import com.dalrenex.triofox.FileNode;

import java.text.SimpleDateFormat;
import java.util.Comparator;

public class FileNodeDateDescComparator implements Comparator<FileNode> {
    @Override
    public int compare(FileNode o1, FileNode o2) {
        // we want directories first
        if (o1.isIsFolder() && !o2.isIsFolder())
            return -1;

        else if (!o1.isIsFolder() && o2.isIsFolder())
            return 1;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long t1 = 0, t2 = 0;
        try {
            if(o2.getLastModified() != null && !o2.getLastModified().equals(""))
                t1 = dateFormat.parse(o2.getLastModified()).getTime();
            }
            catch (Exception ex) {
                Log.e("GladProvider","FileNodeComparator, compareTo 1: "+ex.getMessage()+","+o2.getLastModified());
            }
            try {
            if(o1.getLastModified() != null && !o1.getLastModified().equals(""))
                t2 = dateFormat.parse(o1.getLastModified()).getTime();
            }
            catch (Exception ex) {
                Log.e("GladProvider","FileNodeComparator 2: "+ex.getMessage()+","+o1.getLastModified());
            }
        // t1 comes from o2 and t2 from o1, so this reverses the order of o1 against o2. With o1 at
        // 5000 and o2 at 3000, the result is negative and o1 goes first.
        return Long.compare(t1, t2);
    }
}
