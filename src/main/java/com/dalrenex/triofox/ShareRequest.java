/*
 * Collects recipient emails, a password, an expiry period and optional notes for a share of
 * MainActivity.mThisActivity.mActualPath, then hands them to that activity's CommitShareRequest.
 * Two triggers run the same steps: the share_user_continue menu item and the floating continue
 * button. Each maps the spinner position to a day count, requires non-empty emails and password,
 * and copies emails and notes onto the activity. The contacts button saves the typed emails on the
 * activity and starts a contact lookup tagged "@sharerf", and onCreateView reads those saved
 * emails back. Views are bound in onCreateView, which must run before either trigger.
 */
package com.dalrenex.triofox;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class ShareRequest extends Fragment {

    FragmentActivity mMainActivity = null;
    private EditText m_TxtEmails;
    private EditText m_TxtPassword;
    private TextInputEditText m_TxtNotes;
    /**
     * Populated in onCreateView with ten labels whose order must match the cases of both day-count
     * switches; position 3 is preselected.
     */
    private Spinner m_Expiredays = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies the share_user_continue item handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.share_user_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();
        if(itemId == android.R.id.home)
        {
            try {             //Hide the keyboard; failures are only logged
                // getCurrentFocus() returns null when no view has focus; the dereference then
                // throws, the catch logs it, and the cancel below still runs.
                InputMethodManager inm = (InputMethodManager) getActivity()
                        .getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                if (inm != null) inm.hideSoftInputFromWindow(
                        getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ex) {
                Log.e("GladProvider", "ShareRequest, onOptionsItemSelected inm: " + ex.getMessage());
            }

            // Runs whether or not hiding the keyboard succeeded; returning true marks the up press
            // as handled.
            MainActivity.mThisActivity.CancelShare();
            return true;
        }
        else if (itemId == R.id.share_user_continue)
        {
            // Kept when the position matches no case, for example -1 when the spinner has no
            // selection.
            int  iDays = 7; //Default to one  week
            int index = m_Expiredays.getSelectedItemPosition();
            // Positions map to days in label order: position 0 gives 1, position 4 gives 14,
            // position 9 gives 9999. Adding a label needs a case here and in the floating button's
            // copy.
            switch (index) {
                case 0:
                    iDays = 1; //1 day
                    break;
                case 1:
                    iDays = 3; //3 days
                    break;
                case 2:
                    iDays = 5; //5 days
                    break;
                case 3:
                    iDays = 7; //1 week, default
                    break;
                case 4:
                    iDays = 14; //2 weeks
                    break;
                case 5:
                    iDays = 30; //1 month
                    break;
                case 6:
                    iDays = 90; //3 months
                    break;
                case 7:
                    iDays = 180; //6 months
                    break;
                case 8:
                    iDays = 365; //1 year
                    break;
                case 9:
                    iDays = 9999; //Never expire.
                    break;
            }
            String email = m_TxtEmails.getText().toString();
            // On empty emails the field gets focus, an alert shows, and true is returned so the
            // item counts as handled while nothing is committed.
            if (TextUtils.isEmpty(email)) {
                m_TxtEmails.requestFocus();
                String message = MainActivity.mThisActivity.getString(R.string.share_email_missing);
                MainActivity.mThisActivity.showAlert(message);
                return true;
            }
            // Stored before the password check, so a request stopped for a missing password still
            // leaves the activity's emails updated.
            MainActivity.mThisActivity.mShareEmails = m_TxtEmails.getText().toString();

            String password = m_TxtPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                m_TxtPassword.requestFocus();
                String message = MainActivity.mThisActivity.getString(R.string.share_password_missing);
                MainActivity.mThisActivity.showAlert(message);
                return true;
            }
            // Notes are copied only when non-empty; an empty field leaves mShareNotes with
            // whatever value it already held.
            if (!TextUtils.isEmpty(m_TxtNotes.getText().toString())) {
                MainActivity.mThisActivity.mShareNotes = m_TxtNotes.getText().toString();
            }
            // The password travels only as an argument, while emails and notes were set on the
            // activity beforehand.
            MainActivity.mThisActivity.CommitShareRequest(iDays, m_TxtPassword.getText().toString());
            return true;
        }
        // Other items go unhandled so the activity or other fragments can process them.
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater  inflater, ViewGroup container,Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.share_request, container, false);
        m_TxtEmails = view.findViewById(R.id.editTextEmail);
        // Prefills emails saved before the contacts lookup, and places the cursor after the text
        // so new addresses append to it.
        m_TxtEmails.setText(MainActivity.mThisActivity.getShareUserWithContactsEmails());
        m_TxtEmails.setSelection(m_TxtEmails.getText().length());
        m_TxtPassword = view.findViewById(R.id.editTextPassword);
        m_Expiredays = view.findViewById(R.id.expirdays);

        List<String> categories = new ArrayList<String>();
        categories.add(MainActivity.mThisActivity.getString(R.string.one_day));
        categories.add(MainActivity.mThisActivity.getString(R.string.three_days));
        categories.add(MainActivity.mThisActivity.getString(R.string.five_days));
        categories.add(MainActivity.mThisActivity.getString(R.string.one_week));
        categories.add(MainActivity.mThisActivity.getString(R.string.two_weeks));
        categories.add(MainActivity.mThisActivity.getString(R.string.one_month));
        categories.add(MainActivity.mThisActivity.getString(R.string.three_months));
        categories.add(MainActivity.mThisActivity.getString(R.string.half_year));
        categories.add(MainActivity.mThisActivity.getString(R.string.one_year));
        categories.add(MainActivity.mThisActivity.getString(R.string.never));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.mThisActivity, android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        m_Expiredays.setAdapter(dataAdapter);

        // Position 3 is one week, matching the default of 7 days in the switches.
        m_Expiredays.setSelection(3);
        m_TxtNotes = view.findViewById(R.id.editTextNotes);
        // Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
        MainActivity.mThisActivity.ShowUpButtonInstead(true);

        TextView fileName = view.findViewById(R.id.share_acls_filename);
        if (fileName != null) {
            fileName.setText(MainActivity.mThisActivity.mActualPath);
        }
        ImageView imageView = view.findViewById(R.id.share_acls_fileicon);
        // The class returned here is used directly as a drawable resource id; it is computed even
        // for folders, where the folder icon below replaces it.
        int dwiClass = SuffixMap.staticMap.GetFileClass(MainActivity.mThisActivity.mActualPath);
        if (imageView != null) {
            if (MainActivity.mThisActivity.mCurrentShareIsFolder) {
                imageView.setImageResource(R.drawable.ic_folder_plain);
            } else {
                imageView.setImageResource(dwiClass);
            }
        }
        FloatingActionButton fabButton = view.findViewById(R.id.share_request_fab_continue);
        if (fabButton != null) {
            // Repeats the menu's continue logic, but also clears the saved contact emails before
            // committing; a change to the day mapping or checks belongs in both places.
            fabButton.setOnClickListener(view1 -> {
                int  iDays = 7; //Default to one  week
                int index = m_Expiredays.getSelectedItemPosition();
                switch (index) {
                    case 0:
                        iDays = 1; //1 day
                        break;
                    case 1:
                        iDays = 3; //3 days
                        break;
                    case 2:
                        iDays = 5; //5 days
                        break;
                    case 3:
                        iDays = 7; //1 week, default
                        break;
                    case 4:
                        iDays = 14; //2 weeks
                        break;
                    case 5:
                        iDays = 30; //1 month
                        break;
                    case 6:
                        iDays = 90; //3 months
                        break;
                    case 7:
                        iDays = 180; //6 months
                        break;
                    case 8:
                        iDays = 365; //1 year
                        break;
                    case 9:
                        iDays = 9999; //Never expire.
                        break;
                }
                String email = m_TxtEmails.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    m_TxtEmails.requestFocus();
                    String message = MainActivity.mThisActivity.getString(R.string.share_email_missing);
                    MainActivity.mThisActivity.showAlert(message);
                    return;
                }
                MainActivity.mThisActivity.mShareEmails = m_TxtEmails.getText().toString();

                String password = m_TxtPassword.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    m_TxtPassword.requestFocus();
                    String message = MainActivity.mThisActivity.getString(R.string.share_password_missing);
                    MainActivity.mThisActivity.showAlert(message);
                    return;
                }
                if (!TextUtils.isEmpty(m_TxtNotes.getText().toString())) {
                    MainActivity.mThisActivity.mShareNotes = m_TxtNotes.getText().toString();
                }
                // Clearing the saved emails keeps the next opening of a share form from prefilling
                // these recipients.
                MainActivity.mThisActivity.setShareUserWithContactsEmails(null);
                MainActivity.mThisActivity.CommitShareRequest(iDays, m_TxtPassword.getText().toString());
            });
        }
        try {
            // findViewById returns null when the layout has no such view; the dereference then
            // throws and is logged, and onCreateView still returns the view.
            ImageButton continueBtn = view.findViewById(R.id.contactsButton);
            continueBtn.setOnClickListener(view1 -> {
                String email = m_TxtEmails.getText().toString();
                MainActivity.mThisActivity.closeKeyboard();
                // Saved before the lookup starts so onCreateView can restore the typed emails when
                // this form is shown again.
                MainActivity.mThisActivity.setShareUserWithContactsEmails(email);
                // ShareUser passes "@sharedlg" here instead, so the two forms hand the activity
                // different caller tags.
                MainActivity.mThisActivity.setContactCaller("@sharerf");
                MainActivity.mThisActivity.shareGetContacts();
            });
        } catch (Exception ex) {
            Log.e("GladProvider", "ShareUser, onCreateView continueBtn: " + ex.getMessage());
        }
        return view;
    }
}
