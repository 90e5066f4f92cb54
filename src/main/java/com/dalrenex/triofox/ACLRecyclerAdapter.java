/*
 * Shows the share entries of one item as list rows: each row has the recipient email, an expiry
 * time converted to local time, a share-type label and an avatar built from the email and the
 * stored UserName setting. Tapping a row toggles its action buttons. setAclList decides from the
 * first entry whether rows use the full three-button toggle or the delete-only variant. The edit,
 * resend, link and delete buttons look up the row's entry at tap time and pass it to
 * ShareItemClickListener.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;

public class ACLRecyclerAdapter extends RecyclerView.Adapter<ACLRecyclerAdapter.MyViewHolder> {

    /**
     * After setAclList this holds the caller's list itself, not a copy, so remove() changes the
     * caller's list too.
     */
    private ArrayList<PeerShareAcl> aclList = new ArrayList<>();

    /**
     * Position whose row binds with the action buttons shown; -1 matches no row, since adapter
     * positions start at 0.
     */
    private int expandedPos = -1;
    private String userName;
    private Context context;
    private ShareItemClickListener onClickListener;
    /**
     * Selects the mode in toggleGroupVisibility; setAclList sets it from the first entry's pkid.
     */
    private boolean canExpand = false;

    /**
     * Reads the UserName setting once and closes the settings right away; every later bind passes
     * this value to Common.getDrawable for the avatar.
     */
    public ACLRecyclerAdapter(Context context, ShareItemClickListener onClickListener){
        this.context = context;
        this.onClickListener = onClickListener;

        GladSettings settings = new GladSettings();
        userName = settings.GetSetting("UserName");
        settings.Close();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public ImageView fileIcon;
        public TextView emailView;
        public TextView expirationView;
        public TextView shareTypeView;
        public ImageButton editShare;
        public ImageButton resendEmail;
        public ImageButton showShareLink;
        public ImageButton deleteShare;

        public MyViewHolder(View view){
            super(view);
            fileIcon = view.findViewById(R.id.nameIcon);
            emailView = view.findViewById(R.id.shareEmail);
            expirationView = view.findViewById(R.id.expireTime);
            shareTypeView = view.findViewById(R.id.shareType);
            editShare = view.findViewById(R.id.editShare);
            resendEmail = view.findViewById(R.id.resendEmail);
            showShareLink = view.findViewById(R.id.showShareLink);
            deleteShare = view.findViewById(R.id.deleteShare);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_info_share_acl, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        // The listener gets the holder, not a position, so a recycled view toggles its own buttons
        // whatever row it currently shows.
        view.setOnClickListener(v -> toggleGroupVisibility(holder));
        return holder;
    }

    /**
     * In expand mode all three buttons flip together, and the current state is read from
     * showShareLink. The edit button is never touched here.
     */
    private void toggleGroupVisibility(MyViewHolder holder){
        if(canExpand){
            if(holder.showShareLink.getVisibility() == View.GONE){
                holder.resendEmail.setVisibility(View.VISIBLE);
                holder.showShareLink.setVisibility(View.VISIBLE);
                holder.deleteShare.setVisibility(View.VISIBLE);
            } else {
                holder.resendEmail.setVisibility(View.GONE);
                holder.showShareLink.setVisibility(View.GONE);
                holder.deleteShare.setVisibility(View.GONE);
            }
        } else {
            // Without expand mode only delete becomes visible. Resend and link go INVISIBLE, so
            // they keep their layout space, and the state is read from deleteShare instead.
            if(holder.deleteShare.getVisibility() == View.GONE){
                holder.deleteShare.setVisibility(View.VISIBLE);
                holder.resendEmail.setVisibility(View.INVISIBLE);
                holder.showShareLink.setVisibility(View.INVISIBLE);
            } else {
                holder.deleteShare.setVisibility(View.GONE);
                holder.resendEmail.setVisibility(View.GONE);
                holder.showShareLink.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        PeerShareAcl peerShareAcl = aclList.get(position);

        holder.emailView.setText(peerShareAcl.getUserEmail());
        // On a parse failure getTime returns the raw expiry string, so the row still shows
        // something.
        holder.expirationView.setText(context.getString(R.string.share_expire_at, getTime(peerShareAcl.getExpiration())));
        holder.shareTypeView.setText(getShareType(peerShareAcl));

        // When no drawable comes back, the icon keeps whatever an earlier binding of this recycled
        // holder left in it.
        TextDrawable drawable = Common.getDrawable(peerShareAcl.getUserEmail(), userName, context);
        if (drawable != null)
            holder.fileIcon.setImageDrawable(drawable);

        // Binding resets visibility from expandedPos each time, which clears any toggle a recycled
        // holder still carries.
        if (position == expandedPos) {
            showIcons(holder);
        } else{
            hideIcons(holder);
        }

        // These listeners read the holder's current position at tap time, so they follow items
        // shifted by remove() without a rebind.
        holder.editShare.setOnClickListener(v -> onRow(holder, onClickListener::onEditClick));
        holder.resendEmail.setOnClickListener(v -> onRow(holder, onClickListener::onResendEmailClick));
        holder.showShareLink.setOnClickListener(v -> onRow(holder, onClickListener::onShareLinkClick));
        holder.deleteShare.setOnClickListener(v -> onRow(holder, onClickListener::onDeleteClick));
    }

    @Override
    public int getItemCount() {
        return aclList.size();
    }

    public void setAclList(ArrayList<PeerShareAcl> aclList) {
        this.aclList = aclList;

        // Only the first entry is checked: a list whose first entry has a non-null pkid turns on
        // the three-button toggle. An empty list leaves the flag as it was.
        if(this.aclList.size()>=1 &&
           this.aclList.get(0).getPkid()!= null){
            canExpand = true;
        }

        notifyDataSetChanged();
    }

    /**
     * getAdapterPosition is NO_POSITION while the holder is being removed or layout is pending; a
     * tap at that moment is ignored rather than indexing the list with -1.
     */
    private void onRow(MyViewHolder holder, Consumer<PeerShareAcl> action) {
        int p = holder.getAdapterPosition();
        if (p != RecyclerView.NO_POSITION)
            action.accept(aclList.get(p));
    }

    public void remove(PeerShareAcl acl) {
        // The index is taken before removal so notifyItemRemoved gets the old slot; indexOf and
        // remove both match by equals.
        int position = aclList.indexOf(acl);
        aclList.remove(acl);
        notifyItemRemoved(position);
    }

    private void showIcons(MyViewHolder holder){
        holder.resendEmail.setVisibility(View.VISIBLE);
        holder.showShareLink.setVisibility(View.VISIBLE);
        holder.deleteShare.setVisibility(View.VISIBLE);
    }

    private void hideIcons(MyViewHolder holder){
        holder.resendEmail.setVisibility(View.GONE);
        holder.showShareLink.setVisibility(View.GONE);
        holder.deleteShare.setVisibility(View.GONE);
    }

    /**
     * Converts via Common.utcToLocal; a ParseException is printed and the unconverted input is
     * returned.
     */
    private String getTime(String time) {
        try {
            time = Common.utcToLocal(time, context);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * The file-request flag wins over the write flag, so an entry with both set is labeled as a
     * file request; only entries with neither are read-only.
     */
    private String getShareType(PeerShareAcl share) {
        if (share.isFileReq()){
            return context.getString(R.string.file_request);
        } else if (share.isCanWrite()) {
            return context.getString(R.string.share_read_write);
        }
        return context.getString(R.string.share_read_only);
    }

    public interface ShareItemClickListener{
        void onEditClick(PeerShareAcl peerShareAcl);
        void onResendEmailClick(PeerShareAcl peerShareAcl);
        void onShareLinkClick(PeerShareAcl peerShareAcl);
        void onDeleteClick(PeerShareAcl peerShareAcl);
    }
}
