/*
 * The OK and Cancel buttons and the up arrow all close the keyboard and return to the folder page
 * through MainActivity.RestoreUI; only OK with a non-blank name then asks MainActivity to create
 * the folder.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * The "@addfolder" page: asks for a folder name and creates it in the folder it was opened from.
 */
public class CreateFolderDlg extends Fragment {
    private EditText m_TxtName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the up arrow to reach onOptionsItemSelected; this page adds no menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            MainActivity.mThisActivity.closeKeyboard();
            MainActivity.mThisActivity.RestoreUI();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_folder, container, false);
        m_TxtName = view.findViewById(R.id.create_folder_name);
        Button okBtn = view.findViewById(R.id.create_folder_ok);
        Button cancelBtn = view.findViewById(R.id.create_folder_cancel);

        // Shows an up arrow in place of the drawer icon while the page is open.
        MainActivity.mThisActivity.ShowUpButtonInstead(true);

        okBtn.setOnClickListener(v -> {
            // Leading and trailing spaces are dropped, so a name of only spaces counts as empty:
            // an alert shows and the page stays open with the typed text kept.
            String name = m_TxtName.getText().toString().trim();
            if (name.isEmpty()) {
                MainActivity.mThisActivity.showAlert(getString(R.string.mainactivity_name_required));
                return;
            }
            MainActivity.mThisActivity.closeKeyboard();
            // Back to the folder first: CreateFolder puts the new folder in the pager's current
            // directory.
            MainActivity.mThisActivity.RestoreUI();
            MainActivity.mThisActivity.CreateFolder(name);
        });
        cancelBtn.setOnClickListener(v -> {
            MainActivity.mThisActivity.closeKeyboard();
            MainActivity.mThisActivity.RestoreUI();
        });
        return view;
    }
}
