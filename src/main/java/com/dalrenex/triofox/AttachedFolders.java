/*
 * Shows the locally synchronized folders as a list and lets the user detach one. The folder list
 * lives in the "LocalFolders" setting as semicolon-separated entries of at least two
 * comma-separated fields. LoadAttachedFolders turns that value into FileNode rows, or into a
 * single prompt row when nothing is stored. Detaching asks for confirmation and runs
 * DetachFolderAsyncTask, which calls the client's DetachLocalFolder. On success the task rewrites
 * the setting without that folder, notifies the service and reloads the list. onCreateView must
 * run before any reload, because it creates listAdapter and wires the sync button and the
 * "syncWifiOnly" checkbox.
 */
package com.dalrenex.triofox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.github.clans.fab.FloatingActionButton;
import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;
import java.util.UUID;

public class AttachedFolders extends Fragment implements ChoseFileCallBack {
    public ListView mList;
    ArrayAdapter<FileNode> listAdapter = null;
    /**
     * Evaluated when the fragment is constructed, so MainActivity.mThisActivity must already be
     * set by then; manage assigns it again.
     */
    String mTitle = MainActivity.mThisActivity.getString(R.string.locally_synchronized_folders);
    ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();
    FragmentActivity mMainActivity = null;
    /**
     * Host id loaded or created by the constructor and kept for the life of the fragment.
     */
    String mLocalId = null;
    /**
     * Assigned by DetachLocalFolder so that DetachFolderAsyncTask.onPostExecute can dismiss the
     * same dialog.
     */
    DialogLoading dialogLoading = null;

    public AttachedFolders() {
        super();
        GladSettings settings = new GladSettings();
        // Reuses the stored "LocalHostId". On first run a random UUID is generated and saved, so
        // later instances read back the same id.
        mLocalId = settings.GetSetting("LocalHostId");
        if (mLocalId == null) {
            mLocalId = UUID.randomUUID().toString();
            settings.SetSettings("LocalHostId", mLocalId);
        }

        settings.Close();
    }

    /**
     * Both callbacks are required by ChoseFileCallBack; this fragment takes no action on chosen
     * files.
     */
    public void OnFileChosed(int nodebutton, String path) {
    }

    public void OnFilesChosed(int nodebutton, ArrayList<FileNode> folderNodes) {
    }

    /**
     * Rebuilds the rows from settings first, then tells the service through MainActivity that the
     * attached folders changed.
     */
    public void OnFolderAttached() {
        LoadAttachedFolders();
        MainActivity.mThisActivity.NotifyServiceAttachedFolderChanged();
    }

    /**
     * Clears the adapter and refills it from the "LocalFolders" setting. listAdapter is only
     * created in onCreateView, so this must not be called before that.
     */
    public void LoadAttachedFolders() {
        listAdapter.clear();

        GladSettings settings = new GladSettings();
        String data = settings.GetSetting("LocalFolders");
        // A missing or empty value shows one placeholder folder row with a prompt text, an empty
        // OrigKey and ETag "DUMMY" instead of an empty list.
        if (data == null || data.equals("")) {
            FileNode chooseNode = new FileNode();
            chooseNode.setIsFolder(true);
            chooseNode.setKey(getActivity().getString(R.string.please_select_a_local_folder));
            chooseNode.setOrigKey("");
            chooseNode.setETag("DUMMY");
            listAdapter.add(chooseNode);
            settings.Close();
            return;
        }//if null, settings.Close()

        String[] tokens = data.split(";");
        // Reached when the value holds only separators: ";;".split(";") drops every trailing empty
        // string and yields zero tokens.
        if (tokens.length == 0) {
            FileNode chooseNode = new FileNode();
            chooseNode.setIsFolder(true);
            chooseNode.setKey(getActivity().getString(R.string.please_select_a_local_folder));
            chooseNode.setOrigKey("");

            listAdapter.add(chooseNode);

            settings.Close();
            return;
        }

        // Each entry becomes one folder row. For example, "a,x;b,y" gives Key "a" with OrigKey "x"
        // and Key "b" with OrigKey "y". An entry with fewer than two fields, such as "c", is
        // skipped, and fields after the second are ignored.
        for (int i = 0; i < tokens.length; i++) {
            String[] items = tokens[i].split(",");
            if (items.length < 2)
                continue;
            FileNode fileNode = new FileNode();
            fileNode.setIsFolder(true);
            fileNode.setKey(items[0]);
            fileNode.setOrigKey(items[1]);
            listAdapter.add(fileNode);
        }
        settings.Close();
    }

    /**
     * Inflates the layout, binds a LocalFolderArrayAdapter, wires the buttons and the checkbox,
     * and then fills the list. Each view setup sits in its own try, so a failure is logged and the
     * remaining setup still runs.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View folderViews = inflater.inflate(R.layout.attachedfolders, container, false);
        mList = (ListView) folderViews.findViewById(android.R.id.list);
        listAdapter = new LocalFolderArrayAdapter(getActivity());
        mList.setAdapter(listAdapter);
        ((LocalFolderArrayAdapter) listAdapter).mParent = this;

        mMainActivity = MainActivity.mThisActivity;

        try {
            FloatingActionButton attachBtn = (FloatingActionButton) folderViews.findViewById(R.id.attach_new);
            // The attach button is hidden on this screen.
            attachBtn.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.e("GladProvider", "AttachedFolders, onCreateView attachBtn: " + ex.getMessage());
        }

        try {
            FloatingActionButton cancelBtn = (FloatingActionButton) folderViews.findViewById(R.id.syncAttach);
            // Tapping the syncAttach button calls MainActivity's NotifyServiceSyncAttachFolder.
            cancelBtn.setOnClickListener(v ->
                    MainActivity.mThisActivity.NotifyServiceSyncAttachFolder());
        } catch (Exception ex) {
            Log.e("GladProvider", "AttachedFolders, onCreateView cancelBtn: " + ex.getMessage());
        }


        // Row taps do nothing here.
        mList.setOnItemClickListener((parent, v, pos, id) -> {
        });

        try {
            CheckBox cb1 = (CheckBox) folderViews.findViewById(R.id.syncWifiOnly);

            GladSettings settings = new GladSettings();
            String wifiOnly = settings.GetSetting("syncWifiOnly");
            // Checked only when the stored value equals "true" ignoring case, such as "TRUE". Null
            // or any other value leaves the box unchecked.
            if (wifiOnly != null && wifiOnly.compareToIgnoreCase("true") == 0)
                cb1.setChecked(true);
            else
                cb1.setChecked(false);

            settings.Close();

            // Every click stores the new state as "true" or "false", using its own settings
            // instance.
            cb1.setOnClickListener(v -> {
                GladSettings gladSettings = new GladSettings();
                if (cb1.isChecked())
                    gladSettings.SetSettings("syncWifiOnly", "true");
                else
                    gladSettings.SetSettings("syncWifiOnly", "false");
                gladSettings.Close();
            });
        } catch (Exception ex) {
            Log.e("GladProvider", "AttachedFolders, onCreateView WifiOnly: " + ex.getMessage());
        }
        LoadAttachedFolders();
        return folderViews;
    }

    /**
     * Shows a confirmation dialog. Only Yes starts the detach; No just closes the dialog.
     */
    public void DeleteAttachedFolder(final FileNode fn) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.mThisActivity);
        alert.setIcon(R.drawable.error);
        alert.setTitle(MainActivity.mThisActivity.getString(R.string.delete));
        alert.setMessage(MainActivity.mThisActivity.getString(R.string.confirm_detaching_stop_syncing_the_local_folder));
        alert.setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DetachLocalFolder(fn);
            }
        });
        alert.setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null);
        alert.show();
    }

    /**
     * Starts the background detach and then shows the loading dialog, which the task's
     * onPostExecute dismisses.
     */
    public void DetachLocalFolder(FileNode fn) {
        DetachFolderAsyncTask ld = new DetachFolderAsyncTask();
        ld.execute(fn);

        dialogLoading = new DialogLoading.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.working))
                .setMessage(getActivity().getString(R.string.please_wait)).create();
        dialogLoading.show();
    }

    /**
     * Records the hosting activity, which is later cast to MainActivity when a detach succeeds,
     * and refreshes the title.
     */
    public void manage(FragmentManager manager, FragmentActivity activity) {
        mMainActivity = activity;
        mTitle = MainActivity.mThisActivity.getString(R.string.locally_synchronized_folders);
    }

    /**
     * Fetches the tenant policy in the background. If there is no client, the result is null and
     * onPostExecute reports a failure.
     */
    public static class CheckDisableAttachAsyncTask extends AdvancedAsyncTask<Void, Void, GetGroupPolicyResult> {

        private CheckDisableAttachAsyncTaskListener listener;

        CheckDisableAttachAsyncTask(CheckDisableAttachAsyncTask.CheckDisableAttachAsyncTaskListener e) {
            listener = e;
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected GetGroupPolicyResult doInBackground(Void... params) {

            GetGroupPolicyResult result = null;
            WcfClientLibStorage client = MainActivity.mThisActivity.getMainAppcalition().getClient();
            if (null != client) {
                result = client.JsonGetTenantPolicy();
            }

            return result;
        }

        @Override
        protected void onPostExecute(GetGroupPolicyResult result) {
            // A non-null result that does not report success is also sent to onFail, with no
            // details passed along.
            if (result != null && result.isSuccess()) {
                listener.onSuccess(result);
            } else {
                listener.onFail();
            }

        }

        /**
         * Each run calls exactly one of these two methods. The listener given to the constructor
         * is used without a null check, so it must be non-null.
         */
        public interface CheckDisableAttachAsyncTaskListener {
            void onSuccess(GetGroupPolicyResult result);

            void onFail();
        }
    }

    /**
     * As an inner class, the task uses the enclosing fragment's dialogLoading, mMainActivity and
     * LoadAttachedFolders.
     */
    public class DetachFolderAsyncTask extends AdvancedAsyncTask<FileNode, Integer, Result> {
        FileNode fn = null;

        @Override
        protected Result doInBackground(FileNode... fileNode) {
            // Only the first node is used. It is kept in fn so that onPostExecute can find the
            // matching entry to remove.
            fn = fileNode[0];
            Result res = new Result();

            try {
                WcfClientLibStorage client = MainActivity.mThisActivity.getMainAppcalition().getClient();
                // If the client call throws, the exception is logged and the freshly constructed
                // Result above is returned instead.
                res = client.DetachLocalFolder(fn.Key);
            } catch (Exception ex) {
                Log.e("GladProvider", "AttachedFolders, doInBackground: " + ex.getMessage());
            }

            return res;
        }

        @Override
        protected void onPostExecute(Result res) {
            // The loading dialog is dismissed whatever the outcome.
            if (dialogLoading != null) {
                dialogLoading.dismiss();
            }

            try {
                if (res != null && res.isSuccess() == true) {

                    GladSettings settings = new GladSettings();

                    String data = settings.GetSetting("LocalFolders");

                    if (data == null || data.equals("")) {
                        settings.Close();
                        return;
                    }

                    String[] tokens = data.split(";");
                    if (tokens.length == 0) {
                        settings.Close();
                        return;
                    }

                    String newlist = "";

                    // Keeps each well-formed entry whose first field differs from the detached
                    // Key, joined with ";". For example, detaching "a" from "a,x;b,y;c" gives
                    // "b,y": "a,x" matches the Key and "c" has fewer than two fields.
                    for (int i = 0; i < tokens.length; i++) {
                        String[] items = tokens[i].split(",");
                        if (items.length < 2)
                            continue;
                        if (items[0].equals(fn.Key))
                            continue;
                        if (newlist.equals("") == false)
                            newlist += ";";
                        newlist += tokens[i];
                    }

                    // When no entry is left, the setting is deleted rather than stored as an empty
                    // string.
                    if (newlist.equals("") == false)
                        settings.SetSettings("LocalFolders", newlist);
                    else
                        settings.DelSettings("LocalFolders");

                    settings.Close();

                    ((MainActivity) mMainActivity).NotifyServiceAttachedFolderChanged();

                    LoadAttachedFolders();
                } else {
                    // On failure the settings and the list stay untouched, and the result's reason
                    // is shown in a short toast.
                    Toast.makeText(mMainActivity, MainActivity.mThisActivity.getString(R.string.failed_stop_sync) + ": " + res.getReason(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e("GladProvider", "AttachedFolders, onPostExecute: " + ex.getMessage());
            }

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }
    }
}
