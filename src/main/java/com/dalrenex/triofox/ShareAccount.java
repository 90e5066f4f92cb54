/*
 * Shows the e-mail addresses held in MainActivity.mShareEmails and a checkbox, preset from
 * mCreateGuestUser, that offers to create guest accounts. The continue button passes the checkbox
 * state to MainActivity.ShareAccountClicked, and Up returns to the "@sharedlg" page.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The "@shareacct" page, shown when some recipients have no account: asks whether to create
 * guest accounts for them.
 */
public class ShareAccount extends Fragment {
    private CheckBox m_CreateGuest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the Up item (android.R.id.home);
        // onCreateOptionsMenu adds no items of its own.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            MainActivity.mThisActivity.setCurrentDir("@sharedlg");
            return true;
        }
        // Every other item returns false, which leaves it to other handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_account, container, false);
        MainActivity.mThisActivity.ShowUpButtonInstead(true);

        TextView emails = view.findViewById(R.id.share_account_emails);
        emails.setText(MainActivity.mThisActivity.mShareEmails);
        m_CreateGuest = view.findViewById(R.id.share_account_create);
        m_CreateGuest.setChecked(MainActivity.mThisActivity.mCreateGuestUser);

        FloatingActionButton continueBtn = view.findViewById(R.id.share_account_fab_continue);
        continueBtn.setOnClickListener(v -> MainActivity.mThisActivity.ShareAccountClicked(m_CreateGuest.isChecked()));
        return view;
    }
}
