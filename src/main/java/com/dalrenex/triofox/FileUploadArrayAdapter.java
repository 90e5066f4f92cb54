/*
 * Backs the upload picker's file list and keeps a separate selection list keyed by each node's
 * OrigKey. getView draws each row from its FileNode and checks the selection through findNode, so
 * the add, remove and toggle methods change what the next redraw shows as checked and highlighted.
 * getInfoLine sums up the rows and the selection for a status line.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileUploadArrayAdapter extends ArrayAdapter<FileNode>
{
	/**
	 * The methods here never add a second entry whose OrigKey matches one already present,
	 * ignoring case.
	 */
	public ArrayList<FileNode> selectedNodes = new ArrayList<FileNode>();
	public int totalSelectedNode()
	{
		return selectedNodes.size();
	}
	
	public String currentDir = "";
	public FileUploadArrayAdapter(Context context) {
		// The base adapter inflates the MainActivity.ViewUpload layout and writes each item's
		// toString into the R.id.filename text view.
		super(context, MainActivity.ViewUpload, R.id.filename);
	}
	
	public InfoLine getInfoLine()
	{
		InfoLine line = new InfoLine();
		// The selected count is the size of the selection list, not something counted from the
		// rows scanned below.
		int cSFepected = totalSelectedNode();
		int cFile = 0;
		int cFolder = 0;
		for (int i = 0; i < this.getCount(); i++)
		{
			FileNode node = this.getItem(i);
			if (node.IsFolder)
				cFolder++;
			else
				cFile++;
		}
		line.CountFile = cFile;
		line.CountFolder = cFolder;
		line.CountSelected = cSFepected;
		return line;
	}
	
	public void toggleSelectedNode(FileNode node)
	{
		int index = findNode(node);
		if (index >= 0)
			selectedNodes.remove(index);
		else
			selectedNodes.add(node);
	}
	public void addSelectedNode(FileNode node)
	{
		int index = findNode(node);
		if (index < 0)
			selectedNodes.add(node);
	}
	public void removeSelectedNode(FileNode removeNode)
	{
		int index = findNode(removeNode);
		if (index >= 0)
				selectedNodes.remove(index);
	}
	
	public int findNode(FileNode node)
	{
		for (int i = 0; i < selectedNodes.size(); i++)
		{
			FileNode temp = selectedNodes.get(i);
			// Keys are compared without regard to case, so two keys that differ only in letter
			// case are treated as the same node.
			if (temp.OrigKey.equalsIgnoreCase(node.OrigKey)) return i;
		}
		return -1;
	}
	 
	@Override
	public View getView(int mPosition, View convertView, ViewGroup parent) 
	{
		View rowView = super.getView(mPosition, convertView, parent);
	
		FileNode node = getItem(mPosition);    
	    rowView.setTag(node.OrigKey);
	
	    TextView attrText = (TextView) rowView.findViewById(R.id.fileattr);
	
	 // Change icon based on name
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.fileIcon);
	    CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBoxSelected);
	
	    // Rows can be reused through convertView, so this reference is to whichever row last drew
	    // this node.
	    node.mIcon = imageView;
	    
	    if (node.IsFolder) {
	    	imageView.setImageResource(R.drawable.ic_action_folder_tabs);
	          attrText.setText("");
		      checkBox.setVisibility(View.GONE);
		    
		      // Folders can't be checked, so their background is reset to white unless the row
		      // itself is in the selected state.
		      if (rowView.isSelected() == false)
		    	  rowView.setBackgroundResource(R.color.white);
	      } else {    
	    	  int fileClass = SuffixMap.staticMap.GetFileClass(node.Key);
	          imageView.setImageResource(fileClass);
	          node.mFileClass = fileClass;
	          // A loaded thumbnail replaces the class icon set just above.
	          if (node.mTB != null)
	        	  imageView.setImageBitmap(node.mTB);
	          
	          if (node.LastModifiedWithLocale != null && node.LastModifiedWithLocale.length() != 0)
	        	  attrText.setText(FormatBytes(node.Size) + " , " + node.LastModifiedWithLocale);
	          else
	        	  attrText.setText(FormatBytes(node.Size) + " , " + node.LastModified);
	          
			  int index = findNode(node);	          
			  checkBox.setChecked(index >= 0);		  
		      checkBox.setVisibility(View.VISIBLE);
		      
		      if (index >= 0)
		    	  rowView.setBackgroundResource(R.color.selectblue);
		      else
		    	  rowView.setBackgroundResource(R.color.white);
	      }
	    
	    node.mPosition = mPosition;
	    return rowView;
	}

	/**
	 * Walks the units from GB down to Bytes and formats the value with the first unit it reaches,
	 * using up to two decimals. For example, 1536 is below 1024^3 and 1024^2 but at least 1024, so
	 * it gives "1.5 KB". A value of 500 only reaches unit 1 and gives "500 Bytes". Values below 1
	 * give "0 Bytes".
	 */
	public static String FormatBytes(long bytes)
	{
		String s = "";
		String[] suffixes = { "GB", "MB", "KB", "Bytes" };
		long unit = (long) Math.pow(1024.0, 3);
		int i = 0;
		while (i < suffixes.length)
		{
			s = suffixes[i];
			if (bytes >= unit)
			{
				double dbSize = (double) bytes;
				dbSize /= unit;
				DecimalFormat format = new DecimalFormat("##.##");

				String sizeString = format.format(dbSize);
				sizeString = String.format("%s %s", sizeString, s);
				return sizeString;
			}

			unit /= 1024;
			i += 1;
		}

		return "0 Bytes";
	}
	
	public class InfoLine
	{
		public int CountSelected;
		public int CountFolder;
		public int CountFile;
	}
	 
}
