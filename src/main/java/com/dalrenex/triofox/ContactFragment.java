/*
 * The host activity must implement OnListFragmentInteractionListener; onAttach stores it, onDetach
 * drops it, and list taps go through it. Rows are read once in onCreateView from the e-mail data
 * table, so a contact with two addresses shows as two rows, each row a {name, address} pair.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The "@shareContacts" page: lists the device contacts that have an e-mail address; a tap hands
 * the address to the listener.
 */
public class ContactFragment extends Fragment {
    /**
     * Null before attach and after detach; the tap handler checks it, so a late tap does nothing.
     */
    private OnListFragmentInteractionListener mListener;

    public interface OnListFragmentInteractionListener {
        void contactToAdd(String email);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other host fails at once with a RuntimeException, rather than later on
        // the first tap.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected receive the up arrow; onCreateOptionsMenu adds nothing of its
        // own.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes back to whichever folder opened this page, as MainActivity
            // recorded it.
            MainActivity.mThisActivity.setCurrentDir(MainActivity.mThisActivity.getContactFragmentCaller());
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list, container, false);
        // Swaps the drawer icon for an up arrow while this page is shown.
        MainActivity.mThisActivity.ShowUpButtonInstead(true);

        ListView list = view.findViewById(android.R.id.list);
        list.setEmptyView(view.findViewById(R.id.emptyText));

        // ArrayAdapter by itself would write the array's toString into contact_name; getView
        // overwrites both text views from the {name, address} pair.
        ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(getActivity(), R.layout.contact_row, R.id.contact_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String[] contact = getItem(position);
                ((TextView) row.findViewById(R.id.contact_name)).setText(contact[0]);
                ((TextView) row.findViewById(R.id.contact_email)).setText(contact[1]);
                return row;
            }
        };
        list.setAdapter(adapter);
        // Hands over index 1, the address, not the name.
        list.setOnItemClickListener((parent, v, position, id) -> {
            if (mListener != null)
                mListener.contactToAdd(adapter.getItem(position)[1]);
        });

        // Rows come sorted by display name ascending. try-with-resources closes the cursor; a
        // failed query, for example a SecurityException without contacts permission, is logged and
        // leaves the list empty, so the empty text shows.
        try (Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                        ContactsContract.CommonDataKinds.Email.ADDRESS},
                null, null,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " ASC")) {
            // A null cursor adds nothing.
            while (cursor != null && cursor.moveToNext()) {
                adapter.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        } catch (Exception e) {
            Log.e("GladProvider", "ContactFragment, onCreateView: " + e.getMessage());
        }
        return view;
    }
}
