/*
 * Orders file nodes with folders first, and folders among themselves by key ignoring case. Files
 * are then ordered by size, largest first, so size 900 goes before size 100.
 */
package com.dalrenex.triofox.comparators;

import com.dalrenex.triofox.FileNode;

import java.util.Comparator;

public class FileNodeSizeDescComparator implements Comparator<FileNode> {
    @Override
    public int compare(FileNode o1, FileNode o2) {
        // we want directories first
        if (o1.isIsFolder() && !o2.isIsFolder())
            return -1;

        else if (!o1.isIsFolder() && o2.isIsFolder())
            return 1;

        else if (o1.isIsFolder() && o2.isIsFolder())
            return o1.getKey().compareToIgnoreCase(o2.getKey()); // sort on file name

        return -Long.compare(o1.getSize(), o2.getSize());
    }
}
