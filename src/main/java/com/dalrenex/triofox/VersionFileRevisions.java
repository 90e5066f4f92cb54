/*
 * Shows the stored revisions of the file at the activity's current path in a list, and lets the
 * user refresh, download, delete or restore a revision. The path is read again from
 * MainActivity.mThisActivity.mActualPath at construction, in onCreate and in onResume.
 * onCreateView builds the list, title and icon and starts the first load. Every load goes through
 * LoadFileRevisions, which shows the progress container and runs FileRevisionsLoadAsyncTask with
 * this fragment; the task fetches the version list from the storage client, and its onPostExecute
 * refills listAdapter and switches between the list and the empty-state container. Delete and
 * restore ask for confirmation first and reload the list after success.
 */
package com.dalrenex.triofox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;

public class VersionFileRevisions extends Fragment {
	/**
	 * Set in onCreateView; onPostExecute hides it when there are no revisions to show.
	 */
	public ListView mList = null;
	/**
	 * Created in onCreateView as a VersionArrayAdapter whose mParent is this fragment; every load
	 * clears and refills it.
	 */
	ArrayAdapter<PeerFileRevisions> listAdapter = null;
	public ConstraintLayout mEmptyText;

	/**
	 * Relative path of the file whose revisions are shown; it supplies the title, the icon and the
	 * parent folder used by the revision actions.
	 */
	public String mPath = "";
	
	public VersionFileRevisions()
	{	
		// The path comes from the shared activity at creation; onCreate and onResume read it again
		// so it follows the activity's current selection.
		mPath = MainActivity.mThisActivity.mActualPath;
		if(mPath == null)
			Log.i("main", "VersionFileRevisions constructor > null");
		else
			Log.i("main", "VersionFileRevisions constructor > " + mPath);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	@Override 
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
	    // fragment.
	    setHasOptionsMenu(true);

	    mPath = MainActivity.mThisActivity.mActualPath;
		if(mPath == null)
			Log.i("main", "VersionFileRevisions onCreate > null");
		else
			Log.i("main", "VersionFileRevisions onCreate > " + mPath);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	    mPath = MainActivity.mThisActivity.mActualPath;
		if(mPath == null)
			Log.i("main", "VersionFileRevisions onResume > null");
		else
			Log.i("main", "VersionFileRevisions onResume > " + mPath);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.file_revisions_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { // Handle item selection
			// The up arrow leaves the revisions view and turns the up button off again, undoing
			// ShowUpButtonInstead(true) from onCreateView.
			case android.R.id.home:
				MainActivity.mThisActivity.CloseRevisions();
				MainActivity.mThisActivity.ShowUpButtonInstead(false);
				break;
			
			
			case R.id.file_revisions_refresh:
				LoadFileRevisions();
				break;	
			
			// Returning false lets other handlers process items this menu does not own.
			default:
				return false;
	    }
	    return true;
	}

	/**
	 * Tracks whether the progress container is hidden; onCreateView starts it at true so the first
	 * LoadFileRevisions really shows the progress.
	 */
	boolean mListShown;
    View mProgressContainer;
    View mListContainer;
    
    /**
     * Only the progress container changes here; the list and empty-state views are switched by
     * onPostExecute. The early return turns a call with the current state into a no-op, so no
     * animation restarts.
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
            }
            mProgressContainer.setVisibility(View.GONE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
        }
    }
    
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.filerevisions, container, false);
		
		if(mPath == null)
			Log.i("main", "VersionFileRevisions onCreateView > null");
		else
			Log.i("main", "VersionFileRevisions onCreateView > " + mPath);		
		
		MainActivity.mThisActivity.ShowUpButtonInstead(true);
		
        mList = v.findViewById(android.R.id.list);
        mEmptyText = v.findViewById(R.id.emptyTextContainer);
        listAdapter = new VersionArrayAdapter(MainActivity.mThisActivity);
        mList.setAdapter(listAdapter);

        mListContainer = v.findViewById(R.id.listContainer);
        mProgressContainer = v.findViewById(R.id.progressContainer);
        mListShown = true;

        
        ((VersionArrayAdapter)listAdapter).mParent = this;
        
        TextView title = v.findViewById(R.id.file_revisions_filename);
        if(title != null)
        {
        	// A path that begins with the fixed prefix below is shown with that prefix swapped for
        	// the localized shared-with-me label; any other path is shown unchanged.
        	String fileTitle = mPath;
        	if(mPath.startsWith("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))
        	{
        		fileTitle = mPath.replace("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8", MainActivity.mThisActivity.getString(R.string.page_shared_with_me));
        	}
        	title.setText(fileTitle);
        }
        ImageView imageIcon = v.findViewById(R.id.file_revisions_fileicon);
        // The icon resource is picked from the path by SuffixMap.
        int iconRes = SuffixMap.staticMap.GetFileClass(mPath);
        imageIcon.setImageResource(iconRes);
        
        ImageButton refreshBtn = v.findViewById(R.id.menu_refresh);
        // If the layout has no menu_refresh button, setting the listener throws; the exception is
        // only logged and the view is still returned.
        try
        {
        	refreshBtn.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v) 
    			{
        			LoadFileRevisions();
    			}	
        	}); 
        }
        catch(Exception e)
        {
        	Log.e("GladProvider", "VersionFileRevisions, onCreateView refreshBtn: " + e.getMessage());
        }
        
        // The first load starts only after the adapter and the container views exist, because
        // onPostExecute writes to them.
        LoadFileRevisions();
		
		return v;
	}
	
	public void DownloadRevision(PeerFileRevisions revisionFile)
	{
		// Revisions are addressed inside the parent folder of mPath. For mPath
		// "Docs/Reports/a.txt", lastIndexOf gives 12, so parentPath is "Docs/Reports/" and the
		// target is that folder plus the revision's mOrigKey. A path with no slash leaves
		// parentPath empty.
		int endPos = this.mPath.lastIndexOf('/');
		String parentPath = "";
		
		 if(endPos < 0)
	        	;
	        else
	       	{
	        	parentPath = this.mPath.substring(0, endPos + 1);
	       	}
		 
		String downloadPath = parentPath + revisionFile.mOrigKey;
		Long fileSize = revisionFile.mSize;
		
		// The download is fetched by the revision's own mKey, saved under downloadPath, with mSize
		// passed along as its size.
		MainActivity.mThisActivity.createDownloadFile(revisionFile.mKey, downloadPath, fileSize);
	}
	
	public void DeleteRevision(PeerFileRevisions revisionFile)
	{
		// Same parent-folder rule as DownloadRevision, giving the path whose revision is removed.
		int endPos = this.mPath.lastIndexOf('/');
		String parentPath = "";
		
		 if(endPos < 0)
	        	;
	        else
	       	{
	        	parentPath = this.mPath.substring(0, endPos + 1);
	       	}
		 
		 String pathToDelete = parentPath + revisionFile.mOrigKey;
		 
		// Nothing is removed until the user confirms; choosing no only closes the dialog.
		new AlertDialog.Builder(MainActivity.mThisActivity)
        .setIcon(R.drawable.error)
        .setTitle(MainActivity.mThisActivity.getString(R.string.delete))
        .setMessage(MainActivity.mThisActivity.getString(R.string.confirm_deleting_this_file_revision))
        .setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), new DialogInterface.OnClickListener() 
        {
        	@Override
            public void onClick(DialogInterface dialog, int which) 
        	{
        		// A null Result and an unsuccessful one both end in an alert, the latter with the
        		// server's reason appended; only success reloads the list.
        		Result res = AsyncRemoveFileRevision.RemoveFileRevision(revisionFile.mUpdateUid, pathToDelete);
        		if(res == null)
        		{
        			MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.file_revision_failed_delete));
        			return;
        		}
        		
        		// Failed
        		if(res.isSuccess() == false)
        		{
        			MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.file_revision_failed_delete) + ": " + res.getReason());
        			return;
        		}
       		
        		// success, refresh
        		LoadFileRevisions();
            }
        })
        .setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null)
        .show();	
	}
	
	public void RestoreRevision(PeerFileRevisions revisionFile)
	{
		// Same parent-folder rule as DownloadRevision, giving the path the revision is restored
		// to.
		int endPos = this.mPath.lastIndexOf('/');
		String parentPath = "";
		
		 if(endPos < 0)
	        	;
	        else
	       	{
	        	parentPath = this.mPath.substring(0, endPos + 1);
	       	}
		 
		 String restorePath = parentPath + revisionFile.mOrigKey;
		 
			new AlertDialog.Builder(MainActivity.mThisActivity)
	        .setIcon(R.drawable.error)
	        .setTitle(MainActivity.mThisActivity.getString(R.string.restore))
	        .setMessage(MainActivity.mThisActivity.getString(R.string.confirm_restore_this_file_revision))
	        .setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), new DialogInterface.OnClickListener() 
	        {
	        	@Override
	            public void onClick(DialogInterface dialog, int which) 
	        	{
	        		// Restore sends the revision's mUpdateUid with restorePath, then follows the
	        		// same null, failure and reload handling as DeleteRevision.
	        		Result res = AsyncRestoreFileRevision.RestoreFileRevision(revisionFile.mUpdateUid, restorePath);
	        		if(res == null)
	        		{
	        			MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.file_revision_failed_delete));
	        			return;
	        		}
	        		
	        		// Failed
	        		if(res.isSuccess() == false)
	        		{
	        			MainActivity.mThisActivity.showAlert(MainActivity.mThisActivity.getString(R.string.file_revision_failed_delete) + ": " + res.getReason());
	        			return;
	        		}
	       		
	        		// success, refresh
	        		LoadFileRevisions();
	            }
	        })
	        .setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null)
	        .show();	
			
	}
	
	public void LoadFileRevisions()
	{
		// The progress container is shown without animation before the task runs; onPostExecute
		// hides it again.
		setListShown(false, false);
		FileRevisionsLoadAsyncTask loadAsync = new FileRevisionsLoadAsyncTask();
		// The fragment is the task's only parameter and becomes its mTU.
		loadAsync.execute(this);
	}
	
	public void manage(FragmentManager fragmentManager, FragmentActivity mainActivity)
	{
		// Only the activity is kept; the fragment manager argument is not used.
		this.mMainActivity = mainActivity;
	}
	
	FragmentActivity mMainActivity = null;
	
	/**
	 * Loads the revision list: onPreExecute shows a loading dialog, doInBackground fetches the
	 * versions for the activity's current mActualPath rather than the cached mPath, and
	 * onPostExecute puts the result into the adapter.
	 */
	public class FileRevisionsLoadAsyncTask extends AdvancedAsyncTask<VersionFileRevisions, Integer, ArrayList<PeerFileRevisions>>
	{
			VersionFileRevisions mTU;
			DialogLoading dialogLoading;
			/**
			 * Holds the last non-null server response, whether it succeeded or not.
			 */
			VersionResult mRes = null;

			@Override
			protected void onPreExecute() 
			{
				DialogLoading.Builder builder = new DialogLoading.Builder(MainActivity.mThisActivity).setMessage(MainActivity.mThisActivity.getString(R.string.loading));
			    dialogLoading = builder.create();
			    dialogLoading.show();
			}	
		
			@Override
			protected ArrayList<PeerFileRevisions> doInBackground(VersionFileRevisions... params0) 
			{
				mTU = params0[0];
				
				// A missing client, a null response or an unsuccessful one all return null, which
				// onPostExecute shows as an empty list.
				WcfClientLibStorage client = AsyncDir.getClient();
				if(client == null)
					return null;
				
				VersionResult res = client.GetVersionList(MainActivity.mThisActivity.mActualPath);
				if(res == null)
					return null;
				
				mRes = res;
				
				if(res.isSuccess() == false)
					return null;
				
				return res.getVersionList();
			}
		
			@Override
			protected void onBackgroundError(Exception e) 
			{
			
			}
		
			@Override
			protected void onProgressUpdate(Integer... progress) 
			{
			}
		
			@Override
			protected void onPostExecute(ArrayList<PeerFileRevisions> result) 
			{
				// The dialog is closed before the list update, so it goes away even if the update
				// throws.
				if (dialogLoading.isShowing()) 
					dialogLoading.dismiss();	

				try
				{
					// clear
					mTU.listAdapter.clear();
					// add to adapter
					if(result != null)
					{
						for(int i = 0; i < result.size(); i++)
							mTU.listAdapter.add(result.get(i));
					}

					mTU.listAdapter.notifyDataSetChanged();
					// mTU and VersionFileRevisions.this are the same fragment here, since
					// LoadFileRevisions executes the task with this.
					mTU.setListShown(true, false);
					
					// Null and empty results both show the empty-state container instead of the
					// list.
					if(result == null || result.size() == 0)
					{
						VersionFileRevisions.this.mList.setVisibility(View.GONE);
						VersionFileRevisions.this.mEmptyText.setVisibility(View.VISIBLE);
					}
					else
					{
						VersionFileRevisions.this.mList.setVisibility(View.VISIBLE);
						VersionFileRevisions.this.mEmptyText.setVisibility(View.GONE);
					}
				}
				catch(Exception e)
				{
					Log.e("GladProvider", "VersionFileRevisions, onPostExecute: " + e.getMessage());
				}
			}
	}

}
