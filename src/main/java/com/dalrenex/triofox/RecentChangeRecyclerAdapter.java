/*
 * Binds a list of file change records to rows that show the user, the translated action, an
 * optional comment line, the file name, an avatar icon and the time. The isFolder flag, fixed at
 * construction, picks one of two modes. For a folder, the file name is shown and times are shown
 * as received. Otherwise the name is hidden and times are converted from UTC to local. setChanges
 * replaces the whole list and redraws every row, and the raw action values decide both the label
 * and whether the comment line appears.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Adapter to set the contents of the recyclerView which has the recent changes for a folder
 */
public class RecentChangeRecyclerAdapter extends RecyclerView.Adapter<RecentChangeRecyclerAdapter.MyViewHolder> {

    private ArrayList<GladFileChange> changeList = new ArrayList<>();
    private Context context;
    private final boolean isFolder;
    /**
     * Read once from settings in the constructor and passed to Common.getDrawable for every row,
     * so a later change of user name is not picked up by this adapter.
     */
    private String userName;

    public RecentChangeRecyclerAdapter(Context context, boolean isFolder) {
        this.context = context;
        this.isFolder = isFolder;
        GladSettings gladSettings = new GladSettings();
        userName = gladSettings.GetSetting("UserName");
        gladSettings.Close();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_change_row, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        GladFileChange change = changeList.get(position);
        String actionText;
        String timeText;
        int filenameIndex;
        String localName;
        String userEmail;
        String displayname;

        userEmail = change.getUserEmail();
        holder.emailView.setText(userEmail);

        actionText = change.getAction();
        actionText = translateAction(actionText);
        holder.actionView.setText(actionText);

        // Compares the raw action, not the translated text, so the comment line appears for both
        // "Add Comment" and "Commented"; every other action hides it.
        if ("Add Comment".equals(change.getAction()) || "Commented".equals(change.getAction())) {
            holder.secondaryView.setText(change.getTrace());
            holder.secondaryView.setVisibility(View.VISIBLE);
        } else {
            holder.secondaryView.setText(""); // reset the text view, without reset it, it will have the contents from the previous item.
            holder.secondaryView.setVisibility(View.GONE);
        }

        displayname = change.getResolvedFileName();
        if (isFolder){
            // Shows only the part after the last '/', e.g. "Docs/Plans/report.pdf" becomes
            // "report.pdf"; a name without '/' is shown whole.
            filenameIndex = displayname.lastIndexOf('/');
            if (filenameIndex != -1) {
                localName = displayname.substring(filenameIndex + 1);
                holder.localNameView.setText(localName);
            }
            else {
                holder.localNameView.setText(displayname);
            }
            holder.localNameView.setVisibility(View.VISIBLE);
        }
        else { // for root folder changes
            holder.localNameView.setVisibility(View.GONE);
        }

        // When no drawable is returned, the image view is left as it is.
        TextDrawable drawable = Common.getDrawable(change.getAbbrevName(), userName, context);
        if (drawable != null)
            holder.fileIcon.setImageDrawable(drawable);

        timeText = getTime(change.getTime());
        holder.timeView.setText(timeText);
    }

    @Override
    public int getItemCount() {
        return changeList.size();
    }

    /**
     * Keeps the passed list itself rather than a copy and redraws all rows; changes made to that
     * list later appear only after another notify call.
     */
    public void setChanges(ArrayList<GladFileChange> change) {
        changeList = change;
        notifyDataSetChanged();
    }

    /**
     * In folder mode the time is returned unchanged. In root mode it is converted to local time,
     * and a parse failure prints the stack trace and falls back to the original text.
     */
    private String getTime(String gmtTime) {
        String time = gmtTime;
        if (!isFolder){ // for root Changes
            try {
                time = Common.utcToLocal(gmtTime, context);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    /**
     * Maps known raw action names to localized strings. Null gives an empty string, and any value
     * not listed, such as "Commented", is returned unchanged. "Deleted" and "deletefolder" share
     * one label, as do the two folder copy actions.
     */
    private String translateAction(String action){
        if (action == null)
            return "";

        switch (action){
            case "accessfile":
                action = context.getString(R.string.accessed_file);
                break;
            case "Created":
                action = context.getString(R.string.created);
                break;
            case "restore":
                action = context.getString(R.string.restored);
                break;
            case "Renamed":
                action = context.getString(R.string.renamed);
                break;
            case "movefile":
                action = context.getString(R.string.moved_file);
                break;
            case "Add Comment":
                action = context.getString(R.string.added_comment);
                break;
            case "Deleted":
                action = context.getString(R.string.deleted);
                break;
            case "deletefolder":
                action = context.getString(R.string.deleted);
                break;
            case "copyfolderfilesex":
                action = context.getString(R.string.copy_folder);
                break;
            case "movefolderfiles":
                action = context.getString(R.string.moved_folder);
                break;
            case "copyfolderfiles":
                action = context.getString(R.string.copy_folder);
                break;
            case "Uploaded":
                action = context.getString(R.string.uploaded);
                break;
        }
        return action;
    }

    /**
     * Looks up each row's views once when the holder is created, so binding does not repeat the
     * findViewById calls.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView emailView;
        public TextView timeView;
        public ImageView fileIcon;
        public TextView actionView;
        public TextView localNameView;
        public TextView secondaryView;

        public MyViewHolder(View view) {
            super(view);
            fileIcon = view.findViewById(R.id.nameIcon);
            emailView = view.findViewById(R.id.user);
            timeView = view.findViewById(R.id.time);
            actionView = view.findViewById(R.id.action);
            localNameView = view.findViewById(R.id.localName);
            secondaryView = view.findViewById(R.id.secondaryText);
        }
    }
}
