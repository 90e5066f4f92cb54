/*
 * Renders file-change rows in a list. The base ArrayAdapter fills R.id.localname from the item's
 * toString, and getView then fills the folder part of the resolved name, the action, user, time
 * and abbreviated name. Last comes a round avatar with the upper-cased abbreviation on a color
 * derived from the user's email. The public mParent field is not read in this class.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderChangeArrayAdapter extends ArrayAdapter<GladFileChange> {
    public FolderChangeArrayAdapter(Context context) {
        super(context, R.layout.folderchange, R.id.localname);
    }

    public AttachedFolders mParent = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the folderchange layout, and every field below is
        // overwritten, so recycled rows show no stale values.
        View view = super.getView(position, convertView, parent);
        GladFileChange item = getItem(position);
        //Set full path
        TextView fFullPath = (TextView) view.findViewById(R.id.fullpath);
        // Keeps only the folder part up to and including the last slash, so "docs/a/report.pdf"
        // shows "docs/a/". A name without a slash shows empty, and an empty or null name is set
        // unchanged.
        String resolvedFileName = item.getResolvedFileName();
        if (!TextUtils.isEmpty(resolvedFileName)){
            if (resolvedFileName.contains("/")){
                int lastSlash = resolvedFileName.lastIndexOf('/');
                if (lastSlash!=-1){
                    resolvedFileName = resolvedFileName.substring(0,lastSlash+1);
                }
            }else {
                resolvedFileName = "";
            }
        }
        fFullPath.setText(resolvedFileName);
        //Set Action
        TextView fAction = (TextView)view.findViewById(R.id.faction);
        fAction.setText(item.getAction());
        //Set User
        TextView fUser = (TextView)view.findViewById(R.id.fuser);
        fUser.setText(item.getUserEmail());
        //Set Time
        TextView fTime = (TextView)view.findViewById(R.id.ftime);
        fTime.setText(item.getTime());
        //Set abbrevName
        TextView fAbbrevName = (TextView) view.findViewById(R.id.abbrevname);
        // The same abbreviation, upper-cased, also becomes the avatar label below.
        fAbbrevName.setText(item.getAbbrevName());
        //Gen Round Avatar
        // pick a color based on the user email
        int color1 = ColorGenerator.MATERIAL.getColor(item.getUserEmail());

        // use TextDrawable builder to build a TextDrawable
        TextDrawable drawable1 = TextDrawable.builder().beginConfig()
                .withBorder(0)
                .endConfig()
                .round()
                .build(item.getAbbrevName().toUpperCase(), color1);
        ImageView avatardraw = (ImageView) view.findViewById(R.id.contact_clip);
        avatardraw.setImageDrawable(drawable1);

        return view;
    }

}
