/*
 * Renders attached local folders in a list, one row per FileNode, with the folder path, an icon
 * and a delete button that hands the node back to the owning AttachedFolders screen.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class LocalFolderArrayAdapter extends ArrayAdapter<FileNode> {

    public AttachedFolders mParent = null;
    
	public LocalFolderArrayAdapter(Context context) {
		// The base class fills R.id.localname in the localfolder layout with each item's toString
		// text.
		super(context, R.layout.localfolder, R.id.localname);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		final FileNode fn = getItem(position);

		TextView textView = (TextView) row.findViewById(R.id.folderpath);
		ImageView imageView = (ImageView) row.findViewById(R.id.fileIcon);
		imageView.setImageResource(R.drawable.ic_folder_attached);
			
		textView.setText(fn.OrigKey);
		
		ImageButton btnDelete = (ImageButton) row.findViewById(R.id.delete);
		// A node whose ETag is "DUMMY" is shown as text only, with icon and delete button hidden;
		// both branches set visibility because rows are reused through convertView.
		if ("DUMMY".equals(fn.getETag())) {
			if (imageView != null)
				imageView.setVisibility(View.INVISIBLE);
			if (btnDelete != null) {
				btnDelete.setVisibility(View.INVISIBLE);
			}
			
			
		}
		else {
			if (imageView != null)
				imageView.setVisibility(View.VISIBLE);

			if (btnDelete != null) {
				btnDelete.setVisibility(View.VISIBLE);
			}
		}
		
			
		try {
			// The listener is replaced on every call so a reused row deletes its current node;
			// mParent must be set before a click.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mParent.DeleteAttachedFolder(fn);
				}
			});
		}
		catch (Exception e) {
			Log.e("GladProvider", "LocalFolderArrayAdapter, getView: " + e.getMessage());
		}
		return row;
	}
}
