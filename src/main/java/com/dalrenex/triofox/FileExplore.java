/*
 * Shows a list dialog that lets the user browse external storage and pick a file. loadFileList
 * fills fileList with entries and icons for the current path and builds the adapter. The dialog
 * uses that adapter. Tapping a directory moves down and pushes its name on pathStack. The "Up" row
 * removes the last name, and firstLvl tracks whether the "Up" row is needed. Choosing a file
 * returns its full path in the "FileName" extra with RESULT_OK and closes the activity.
 */
package com.dalrenex.triofox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileExplore extends Activity {
	private Item[] fileList;
	private File path = new File(FileUtils.getExternalStorage().getPath());

	private String chosenFile;
	ListAdapter adapter;
	private static final int DIALOG_LOAD_FILE = 1000;

	ArrayList<String> pathStack = new ArrayList<String>();
	private Boolean firstLvl = true;

	private static final String TAG = "F_PATH";
    @Override
    public void onBackPressed() {
        finish();
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadFileList();

		showDialog(DIALOG_LOAD_FILE);
		Log.d(TAG, path.getAbsolutePath());
	}

	private void loadFileList() {
		try {
			// Creates the starting folder if needed, so the exists check below can pass on the
			// first run.
			path.mkdirs();
		} catch (SecurityException e) {
			Log.e("GladProvider", "FileExplore "+TAG+", loadFileList: " + e.getMessage() + " and unable to write on the sd card" );
		}

		// Checks whether path exists
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Hidden entries and entries that are neither files nor folders are left out.
					boolean showReadableFile = sel.isFile() || sel.isDirectory();
					return showReadableFile && !sel.isHidden();

				}
			};

			// path.list returns null for a folder that cannot be read; it is shown as empty.
			String[] fList = path.list(filter);
			if (fList == null) {
				fList = new String[0];
			}
			this.fileList = new Item[fList.length];
			for (int i = 0; i < fList.length; i++) {
				fileList[i] = new Item(fList[i], R.drawable.file_icon);

				// Convert into file path
				File sel = new File(path, fList[i]);

				// Set drawables
				if (sel.isDirectory()) {
					fileList[i].icon = R.drawable.directory_icon;
					Log.d("DIRECTORY", fileList[i].file);
				} else {
					Log.d("FILE", fileList[i].file);
				}
			}
			// Below the starting level an "Up" row is put at index 0 and every entry moves down by
			// one, so dialog indexes still match fileList.
			if (!firstLvl) {
				Item temp[] = new Item[fileList.length + 1];
				for (int i = 0; i < fileList.length; i++) {
					temp[i + 1] = fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.directory_up);
				fileList = temp;
			}
		} else {
			Log.e(TAG, "path does not exist");
			return;
		}

		// The base adapter shows each Item's toString, which is its name. getView adds the icon to
		// the left of that text.
		adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				// put the image on the text view
				textView.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);

				// Converts 5 dp to pixels with rounding; at density 2.0 this is 5*2+0.5 = 10.5,
				// cast to 10.
				textView.setCompoundDrawablePadding(
						(int) (5 * getResources().getDisplayMetrics().density + 0.5f));

				return view;
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// fileList is null when the current path did not exist, because navigation clears it
		// before reloading.
		if (fileList == null) {
            Log.e(TAG, "No files loaded");
            return builder.create();
		}
		switch (id) {
        case DIALOG_LOAD_FILE:
            builder.setTitle(MainActivity.mThisActivity.getString(R.string.file_choose));
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					chosenFile = fileList[which].file;
					File sel = new File(path + "/" + chosenFile);
					// Folders are checked first, so a real folder named "Up" is opened rather than
					// treated as a step back.
					if (sel.isDirectory()) {
						firstLvl = false;

						// Adds chosen directory to list

						pathStack.add(chosenFile);
						fileList = null;
						path = new File(sel + "");

						loadFileList();
						// Removing the dialog first makes the next showDialog call onCreateDialog
						// again with the new adapter.
						removeDialog(DIALOG_LOAD_FILE);
                        showDialog(DIALOG_LOAD_FILE);
                        Log.d(TAG, path.getAbsolutePath());
                    } else if (chosenFile.equalsIgnoreCase("up") && !sel.exists()) {

                        // present directory removed from list
                        String s = pathStack.remove(pathStack.size() - 1);

						// path modified to exclude present directory
                        path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
                        fileList = null;

						// if there are no more directories in the list, then
                        // its the first level
                        if (pathStack.isEmpty()) {
                            firstLvl = true;
                        }
                        loadFileList();
						removeDialog(DIALOG_LOAD_FILE);
                        showDialog(DIALOG_LOAD_FILE);
                        Log.d(TAG, path.getAbsolutePath());
                    } else {
                        Intent i = new Intent();
                        i.putExtra("FileName", path + "/" + chosenFile);
                        setResult(RESULT_OK, i);
                        finish();

                    }
                }
            });

        }
        dialog = builder.show();
        return dialog;

    }

    private class Item {
        public String file;
        public int icon;

        public Item(String file, Integer icon) {
            this.file = file;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return file;
        }
    }
}
