package com.dalrenex.triofox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

/**
 * The "@logout2login" page shown while the app signs out and goes back to the login screen.
 */
public class LogoutDlg extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logout, container, false);
        Button loginBtn = view.findViewById(R.id.logout_to_login);
        // Acts on whichever MainActivity last set the static mThisActivity, not necessarily the
        // one hosting this page.
        loginBtn.setOnClickListener(v -> MainActivity.mThisActivity.ExitIntentLogout());
        return view;
    }
}
