/*
 * Orders file nodes with folders first, then by key in case-insensitive alphabetical order, so
 * readme.txt and README.TXT compare equal.
 */
package com.dalrenex.triofox.comparators;

import com.dalrenex.triofox.FileNode;

import java.util.Comparator;

public class FileNodeNameDescComparator implements Comparator<FileNode> {
    @Override
    public int compare(FileNode o1, FileNode o2) {
        // we want directories first
        if (o1.isIsFolder() && !o2.isIsFolder())
            return -1;

        else if (!o1.isIsFolder() && o2.isIsFolder())
            return 1;

        return o1.getKey().compareToIgnoreCase(o2.getKey()); // sort on file name
    }
}
