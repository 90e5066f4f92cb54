/*
 * Shows comments in a RecyclerView, one inflated row per Comment with its author, text and a time
 * converted from UTC to the device's local format. The list starts empty and is replaced wholesale
 * by setComments, which redraws every row.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;

public class CommentsRecyclerAdapter extends
		RecyclerView.Adapter<CommentsRecyclerAdapter.MyViewHolder> {
	private ArrayList<Comment> comments;
	private Context context;

	public CommentsRecyclerAdapter(Context context) {
		this.comments = new ArrayList<>();
		this.context = context;
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
			int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.comment_row, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

		Comment currentComment = comments.get(position);
		holder.nameText.setText(currentComment.getUser());
		holder.commentText.setText(currentComment.getComment());
		holder.dateText.setText(getTime(currentComment.getTime()));

	}

	@Override
	public int getItemCount() {
		return comments.size();
	}

	public static class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText, commentText, dateText;

		public MyViewHolder(@NonNull View itemView) {
			super(itemView);
			commentText = itemView.findViewById(R.id.commentText);
			dateText = itemView.findViewById(R.id.dateText);
			nameText = itemView.findViewById(R.id.nameText);

		}
	}

	public void setComments(ArrayList<Comment> comments) {
		// The caller's list is kept by reference, so later changes to it need another notify call
		// to appear.
		this.comments = comments;
		notifyDataSetChanged();
	}

	/**
	 * Returns null for null input, the localized date and time on success, and the unchanged
	 * string if parsing fails.
	 */
	private String getTime(String time) {
		if (time == null) {
			return null;
		}
		try {
			time = Common.utcToLocal(time, context);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

}
