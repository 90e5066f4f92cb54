/*
 * A fragment that loads the change list of a directory on a background thread and shows it in a
 * ListView. It shows a progress view while loading and an empty-text view when there are no
 * changes. onCreateView builds the views and the adapter and then calls LoadChanges, which hides
 * the list and runs LoadChangesAsyncTask with the "dir" argument. The task fetches the changes
 * from the client, refills the adapter on the UI thread and switches between the list and the
 * empty text. It needs an arguments Bundle and a live MainActivity instance.
 */
package com.dalrenex.triofox;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class RecentChanges extends Fragment {
    public ListView mList;
    public TextView mEmptyText;
    View mProgressContainer;
    View mListContainer;
    ArrayAdapter<GladFileChange> listAdapter = null;
    String mTitle;

    public RecentChanges() {
        // Needs MainActivity.mThisActivity to be set when the fragment is created, since the title
        // string is read from it.
        mTitle = MainActivity.mThisActivity.getString(R.string.locally_synchronized_folders);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Android calls onCreateView before onViewCreated, so the LoadChanges started there reads
        // whatever "dir" the arguments held beforehand; the value stored here is used by later
        // LoadChanges calls. getArguments() must not be null at this point.
        String currentDir = MainActivity.mThisActivity.GetCurrentDir();
        getArguments().putString("dir", currentDir);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recentchanges, container, false);
        mList = (ListView) v.findViewById(android.R.id.list);
        mEmptyText = (TextView) v.findViewById(R.id.emptyText);

        listAdapter = new FolderChangeArrayAdapter(getActivity());

        mList.setAdapter((FolderChangeArrayAdapter) listAdapter);

        mListContainer = v.findViewById(R.id.listContainer);
        mProgressContainer = v.findViewById(R.id.progressContainer);

        LoadChanges();

        return v;
    }

    public class LoadChangesAsyncTask extends AdvancedAsyncTask<String, Integer, FolderChangeResult> {

        /**
         * Must be set before execute, because onPostExecute reaches the adapter and the list state
         * through it; LoadChanges sets it.
         */
        public RecentChanges mMTU = null;

        @Override
        protected FolderChangeResult doInBackground(String... param) {
            String path = param[0];

            // Starts with an empty result, so a client failure still hands onPostExecute an
            // object, which shows the empty text when its Contents is null or empty.
            FolderChangeResult result = new FolderChangeResult();
            try {
                result = MainActivity.mThisActivity.getMainAppcalition().getClient().GetFolderChange(path);
            } catch (Exception ex) {
                Log.e("GladProvider", "RecentChanges, doInBackground: " + ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }

        @Override
        protected void onPostExecute(FolderChangeResult result) {
            try {
                mMTU.listAdapter.clear();
                // add changes
                if(result != null && result.Contents != null) {
                    for (int i = 0; i < result.Contents.size(); i++)
                        mMTU.listAdapter.add(result.Contents.get(i));
                }

                mMTU.listAdapter.notifyDataSetChanged();
                // Shows the list container without animation; whether any changes arrived then
                // decides between the list and the empty text.
                mMTU.setListShown(true, false);
                Log.i("RecentChange", "set list not shown true");
                if(result == null || result.Contents == null || result.Contents.size() == 0){
                    mList.setVisibility(View.GONE);
                    mEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mList.setVisibility(View.VISIBLE);
                    mEmptyText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("GladProvider", "RecentChanges, onPostExecute: " + e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    public void LoadChanges() {

        setListShown(false);
        Log.i("RecentChange", "set list not shown false");
        LoadChangesAsyncTask asyncTask = new LoadChangesAsyncTask();
        asyncTask.mMTU = this;
        asyncTask.execute(getArguments().getString("dir", ""));
    }

    /**
     * Defaults to false, so the first setListShown(false) from LoadChanges returns at once and the
     * containers keep the visibility set in the layout.
     */
    boolean mListShown;

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Returns early when the state is unchanged, so repeated calls do not restart the fade
     * animations. Hiding uses INVISIBLE rather than GONE, so the list container keeps its layout
     * space.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }
}
