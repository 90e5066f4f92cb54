/*
 * Collects recipient emails and notes for a share of MainActivity.mThisActivity.mActualPath and
 * passes the raw text to the activity's ShareUserClicked, from either the continue menu item or
 * the floating button. A ShareVM obtained from the hosting activity carries an optional
 * PeerShareAcl; when one is present, the recipient field is locked to that ACL's email and the
 * contacts button is disabled. The up press and back press both clear the ShareVM, so a later
 * share starts without a stale ACL. The contacts button saves the typed emails on the activity and
 * starts a lookup tagged "@sharedlg".
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

public class ShareUser extends Fragment  implements BackPressed {

    private static final String TAG = "ShareUser";
    private FragmentActivity mMainActivity = null;
    private EditText m_TxtEmails;
    private EditText m_TxtNotes;
    private ShareVM shareVM;
    /**
     * Read once in onCreate; null means the form starts with an editable recipient field.
     */
    private PeerShareAcl peerShareAcl;
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.getArguments();
        // Scoping to the activity yields the instance shared by everything in that activity that
        // asks for ShareVM the same way; peerShareAcl is read here, before onCreateView uses it.
        shareVM = new ViewModelProvider(getActivity()).get(ShareVM.class);
        peerShareAcl = shareVM.getPeerShareAcl();
    }

    /**
     * Adds no items, so the continue branch below runs only when a menu with share_user_continue
     * is already present.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if(itemId == android.R.id.home)
        {
            try {
                MainActivity.mThisActivity.closeKeyboard();
            } catch (Exception ex)
            {
                Log.e("GladProvider", "ShareUser, onOptionsItemSelected home: " + ex.getMessage());
            }

            // Cleared before cancelling so a later share form does not pick up this ACL and file
            // name.
            shareVM.clearData();
            MainActivity.mThisActivity.CancelShare();
            return true;
        }
        else if (itemId == R.id.share_user_continue)
        {
            try {
                MainActivity.mThisActivity.closeKeyboard();
            } catch (Exception ex)
            {
                Log.e("GladProvider", "ShareUser, onOptionsItemSelected continue: " + ex.getMessage());
            }

            // No emptiness check here, unlike ShareRequest; the text goes to ShareUserClicked as
            // typed.
            MainActivity.mThisActivity.ShareUserClicked(m_TxtEmails.getText().toString(), m_TxtNotes.getText().toString());
            return true;
        }
        return false;
    }

    /////////////////////////////////////
// Back press from Main Activity
////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Does the same clearing as the up button, so leaving by either route discards the ACL.
        shareVM.clearData();
    }

    @Override
    public View onCreateView(LayoutInflater  inflater, ViewGroup container,Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.share_user, container, false);

        // Cached for both the label and the icon lookup below.
        path = MainActivity.mThisActivity.mActualPath;
        m_TxtEmails = view.findViewById(R.id.editTextEmail);
        // Prefills emails saved before a contacts lookup, with the cursor after the text.
        m_TxtEmails.setText(MainActivity.mThisActivity.getShareUserWithContactsEmails());
        m_TxtEmails.setSelection(m_TxtEmails.getText().length());
        m_TxtNotes = view.findViewById(R.id.editTextNotes);
        ImageButton continueBtn = view.findViewById(R.id.contactsButton);

        MainActivity.mThisActivity.ShowUpButtonInstead(true);

        TextView fileName = view.findViewById(R.id.share_acls_filename);
        if (fileName != null) {
            fileName.setText(path);
        }
        ImageView imageView = view.findViewById(R.id.share_acls_fileicon);
        int dwiClass = SuffixMap.staticMap.GetFileClass(path);
        if (imageView != null) {
            if (MainActivity.mThisActivity.mCurrentShareIsFolder) {
                imageView.setImageResource(R.drawable.ic_folder_plain);
            } else {
                imageView.setImageResource(dwiClass);
            }
        }

        try {
            continueBtn.setOnClickListener(view1 -> {
                String email = m_TxtEmails.getText().toString();
                MainActivity.mThisActivity.closeKeyboard();
                MainActivity.mThisActivity.setShareUserWithContactsEmails(email);
                MainActivity.mThisActivity.setContactCaller("@sharedlg");
                MainActivity.mThisActivity.shareGetContacts();
            });
        } catch (Exception ex) {
            Log.e("GladProvider", "ShareUser, onCreateView continueBtn: " + ex.getMessage());
        }
        FloatingActionButton shareBtn = view.findViewById(R.id.share_user_fab_continue);
        if (shareBtn != null) {
            shareBtn.setOnClickListener(view1 -> {
                try {
                    ////Close keyboard
                    MainActivity.mThisActivity.closeKeyboard();
                } catch (Exception ex)
                {
                    Log.e("GladProvider", "ShareUser, onCreateView shareBtn: " + ex.getMessage());
                }
                m_TxtEmails.getText().toString();
                // Clears the saved emails before submitting, so a later form opens without them.
                MainActivity.mThisActivity.setShareUserWithContactsEmails(null);
                MainActivity.mThisActivity.ShareUserClicked(m_TxtEmails.getText().toString(), m_TxtNotes.getText().toString());
            });
        }
        //an existing peer share keeps its recipient fixed
        if (peerShareAcl != null) {
            continueBtn.setEnabled(false);
            // Runs after the prefill above, so the ACL's email replaces any saved contact emails.
            m_TxtEmails.setText(peerShareAcl.getUserEmail());
            m_TxtEmails.setEnabled(false);
        }
        return view;
    }
}
