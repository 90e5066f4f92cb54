/*
 * Orders file nodes with folders first, and folders among themselves by key ignoring case. Files
 * are then ordered by extension in case-insensitive alphabetical order, with the key, ignoring
 * case, breaking ties between equal extensions.
 */
package com.dalrenex.triofox.comparators;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.dalrenex.triofox.FileNode;

import java.io.File;
import java.util.Comparator;

public class FileNodeExtDescComparator implements Comparator<FileNode> {
    private static final String TAG = "FileNodeExtDescComparator";
    @Override
    public int compare(FileNode o1, FileNode o2) {
        int retval = 0;

        // we want directories first
        if (o1.isIsFolder() && !o2.isIsFolder())
            return -1;

        else if (!o1.isIsFolder() && o2.isIsFolder())
            return 1;

        else if (o1.isIsFolder() && o2.isIsFolder())
            return o1.getKey().compareToIgnoreCase(o2.getKey()); // sort on file name

        // The key is wrapped as a file URI so MimeTypeMap can pull out the extension, which is an
        // empty string when there is none.
        String ext1 = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(o1
                .getKey())).toString());

        String ext2 = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(o2
                .getKey())).toString());

        retval = ext1.compareToIgnoreCase(ext2);
        if (retval == 0) {
            // if both files have the same extension, we sort on filename
            return o1.getKey().compareToIgnoreCase(o2.getKey());
        } else {
            // This result is not negated, so pdf goes before txt and files with no extension come
            // first.
            return retval;
        }
    }
}
