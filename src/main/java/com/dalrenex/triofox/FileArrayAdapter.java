/*
 * Binds FileNode items to list rows, showing an icon and, for files only, a size and date line.
 * Each inflated row carries a holder in its tag that caches its views and the position last bound
 * to it. GetPosition reads that position back from a row. The binding also writes the row's
 * ImageView, file class and position back into the FileNode. FormatBytes produces the
 * human-readable size text.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class FileArrayAdapter extends ArrayAdapter<FileNode> {

    /**
     * Uses the filerow layout, and the base adapter writes each node's text into R.id.filename.
     */
    public FileArrayAdapter(final Context context) {
        super(context, R.layout.filerow, R.id.filename);
    }

    public FileArrayAdapter(final Context context, final int resource, final int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * Optimization when displaying the ListView. Static class that takes care of storing typical view view elements on
     * a row. This class adheres to the ViewHolder design pattern. This static class allow the getView() method to "cache
     * the results" of all the inflate(), findViewById() and other "repeated" functions on the "Views" on the getView() method.
     */
    private static class FViewHolder {
        public TextView mfileAttr;
        public ImageView micon;
        public int mPosition;
    }

    /**
     * Returns -1 for a row without a holder; otherwise it returns the position most recently bound
     * to that row.
     */
    public static int GetPosition(View row) {
        FViewHolder viewHolder = (FViewHolder) row.getTag();
        if (viewHolder == null)
            return -1;
        return viewHolder.mPosition;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // The base adapter inflates a new row when row is null, otherwise reuses it, and sets the
        // name text in both cases.
        View v = super.getView(position, row, parent);
        TextView fileAttr = null;
        ImageView iconViews = null;
        FViewHolder viewHolder = null;

        FileNode theFile = getItem(position);

        // view Lookup cache stored in tag
        if (row == null) {

            fileAttr = (TextView) v.findViewById(R.id.fileattr);
            iconViews = (ImageView) v.findViewById(R.id.fileIcon);

            viewHolder = new FViewHolder();
            viewHolder.mfileAttr = fileAttr;
            viewHolder.micon = iconViews;

            v.setTag(viewHolder);

        } else {
            viewHolder = (FViewHolder) row.getTag();
            fileAttr = viewHolder.mfileAttr;
            iconViews = viewHolder.micon;
        }

        // Updated on every bind because recycled rows move between positions.
        viewHolder.mPosition = position;
        theFile.mIcon = iconViews;
        if (theFile.IsFolder) {
            // The plain folder icon stays when no listed attribute matches.
            iconViews.setImageResource(R.drawable.ic_folder_plain);
            if (theFile.Attribute == FileNode.ATTR_LOCAL) {
                iconViews.setImageResource(R.drawable.ic_folder_attached);
            } else if (theFile.Attribute == FileNode.ATTR_PEERSHARE) {
                iconViews.setImageResource(R.drawable.ic_folder_shared);
           } else if (theFile.Attribute == FileNode.ATTR_SHARE) {
                iconViews.setImageResource(R.drawable.ic_folder_team);
            } else if (theFile.Attribute == FileNode.ATTR_PEERSHAREROOT) {
                iconViews.setImageResource(R.drawable.ic_folder_shared);
            } else if (theFile.Attribute == FileNode.ATTR_VERSIONED) {
                iconViews.setImageResource(R.drawable.ic_folder_versioned);
            } else if (theFile.Attribute == FileNode.ATTR_ATTACHED) {
                iconViews.setImageResource(R.drawable.ic_folder_cloud);
            }
            fileAttr.setVisibility(View.GONE);
        } else {
            // The suffix-based icon is set first, and a thumbnail, when present, replaces it.
            int iconid = SuffixMap.staticMap.GetFileClass(theFile.Key);
            iconViews.setImageResource(iconid);
            theFile.mFileClass = iconid;
            if (theFile.mTB != null)
                iconViews.setImageBitmap(theFile.mTB);
            String attr = FormatBytes(theFile.Size) + " , " + theFile.LastModified;
            fileAttr.setText(attr);
            fileAttr.setVisibility(View.VISIBLE);
        }

        theFile.mPosition = position;

        return v;
    }

    /**
     * Walks from GB down to Bytes and uses the first unit not larger than the value, with at most
     * two decimals. For example, 1536 fails the GB and MB checks, passes 1024, and gives "1.5 KB";
     * 512 reaches size 1 and gives "512 Bytes".
     */
    public static String FormatBytes(long bytes) {
        String[] Suffix = new String[] { "GB", "MB", "KB", "Bytes" };
        long size = (long) Math.pow(1024, 3);
        for (int i = 0; i < 4; i++) {
            String s = Suffix[i];
            if (bytes >= size) {
                return String.format("%s %s", new DecimalFormat("##.##").format(((double) bytes) / size), s);
            }
            size /= 1024;
        }
        // Reached only when bytes is below 1, so zero and negative values both print "0 Bytes".
        return "0 Bytes";
    }
};
