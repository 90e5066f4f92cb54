/*
 * Gathers a share's protection settings from checkboxes, a password field and an expiry spinner,
 * and on the share button passes them with a day count to MainActivity.CommitShare. Its ShareVM
 * comes from the activity's ViewModelProvider. When that view model holds a PeerShareAcl, the form
 * starts from that share's write right and password, and the view model's data is cleared after
 * the commit. Up closes the keyboard and goes back through BackToGuestAccount.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The "@shareprotect" page: the share's expiry, rights, password and notices, handed to
 * MainActivity.CommitShare.
 */
public class ShareProtect extends Fragment {
    // Day counts in the order of the expiry spinner entries, as in ShareRequest.
    private static final int[] EXPIRE_DAYS = {1, 3, 5, 7, 14, 30, 90, 180, 365, 9999};

    private ShareVM shareVM;
    private Spinner m_Expiredays;
    private CheckBox m_AllowChanges;
    private CheckBox m_PasswordProtected;
    private EditText m_TxtPassword;
    private CheckBox m_BlockPublic;
    private CheckBox m_AllowDownload;
    private CheckBox m_Notify;
    private CheckBox m_OneTime;
    private CheckBox m_Inherit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Scoped to the activity, so this is the same ShareVM that other fragments of the activity
        // get, and it outlives this fragment's view.
        shareVM = new ViewModelProvider(getActivity()).get(ShareVM.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            MainActivity.mThisActivity.closeKeyboard();
            MainActivity.mThisActivity.BackToGuestAccount();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_protect, container, false);
        MainActivity.mThisActivity.ShowUpButtonInstead(true);

        m_Expiredays = view.findViewById(R.id.share_protect_expire);
        m_AllowChanges = view.findViewById(R.id.share_protect_allow_changes);
        m_PasswordProtected = view.findViewById(R.id.share_protect_password_protected);
        m_TxtPassword = view.findViewById(R.id.share_protect_password);
        m_BlockPublic = view.findViewById(R.id.share_protect_block_public);
        m_AllowDownload = view.findViewById(R.id.share_protect_allow_download);
        m_Notify = view.findViewById(R.id.share_protect_notify);
        m_OneTime = view.findViewById(R.id.share_protect_one_time);
        m_Inherit = view.findViewById(R.id.share_protect_inherit);

        // The ten labels must stay in the order of EXPIRE_DAYS, because the share button maps the
        // spinner position to a day count by index; a label added without a matching entry would
        // shift every choice after it.
        List<String> categories = new ArrayList<String>();
        categories.add(getString(R.string.one_day));
        categories.add(getString(R.string.three_days));
        categories.add(getString(R.string.five_days));
        categories.add(getString(R.string.one_week));
        categories.add(getString(R.string.two_weeks));
        categories.add(getString(R.string.one_month));
        categories.add(getString(R.string.three_months));
        categories.add(getString(R.string.half_year));
        categories.add(getString(R.string.one_year));
        categories.add(getString(R.string.never));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.mThisActivity, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_Expiredays.setAdapter(dataAdapter);
        // Position 3 is the one-week entry, which is 7 days in EXPIRE_DAYS.
        m_Expiredays.setSelection(3);

        m_AllowChanges.setEnabled(MainActivity.mThisActivity.CanGrantShareWrite());
        // Shown only for folder shares; when hidden, its checked state is still passed to
        // CommitShare.
        m_Inherit.setVisibility(MainActivity.mThisActivity.mCurrentShareIsFolder ? View.VISIBLE : View.GONE);

        // An existing share picked for editing starts from its current rights and password.
        PeerShareAcl peerShareAcl = shareVM.getPeerShareAcl();
        if (peerShareAcl != null) {
            m_AllowChanges.setChecked(peerShareAcl.isCanWrite() && m_AllowChanges.isEnabled());
            // A null password leaves the password box unchecked and the field empty.
            if (peerShareAcl.getPassword() != null) {
                m_PasswordProtected.setChecked(true);
                m_TxtPassword.setText(peerShareAcl.getPassword());
            }
        }

        FloatingActionButton shareBtn = view.findViewById(R.id.share_protect_fab_share);
        shareBtn.setOnClickListener(v -> {
            int index = m_Expiredays.getSelectedItemPosition();
            // getSelectedItemPosition returns -1 when nothing is selected, which falls back to 7
            // days; otherwise position 5 gives 30 days, and the last position gives 9999 for
            // "never".
            int days = index >= 0 ? EXPIRE_DAYS[index] : 7;
            MainActivity.mThisActivity.CommitShare(days,
                    m_AllowChanges.isChecked(),
                    m_PasswordProtected.isChecked(),
                    m_BlockPublic.isChecked(),
                    m_TxtPassword.getText().toString(),
                    m_AllowDownload.isChecked(),
                    m_Notify.isChecked(),
                    m_OneTime.isChecked(),
                    m_Inherit.isChecked());
            // clearData runs only after CommitShare returns, so the view model's data is dropped
            // once the share has been handed on.
            shareVM.clearData();
        });
        return view;
    }
}
