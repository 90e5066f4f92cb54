/*
 * Shows the stored tasks in a list, with floating buttons to refresh, start all or delete all
 * tasks, and per-task methods to force a run or delete one. Refresh, delete and force-run open a
 * TaskManager, apply the change, close it and call LoadTasks. LoadTasks shows the progress view
 * and runs TaskLoadAsyncTask to read every task. When that task completes, it refills the adapter,
 * hides the progress view and switches between the list and the empty text. onCreateView must run
 * before LoadTasks, since the loader and setListShown use the views it looks up.
 */
package com.dalrenex.triofox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;

public class TaskManagerUI extends Fragment {
    public TextView mEmptyText;
    public ListView mList;
    public FloatingActionButton mDeleteCan;
    public FloatingActionButton mStartTasks;

    ArrayAdapter<GladTask> listAdapter = null;
    FloatingActionMenu mFabMenu = null;
    /**
     * Read during construction from MainActivity.mThisActivity, which must already be set when the
     * fragment is instantiated, or construction throws a NullPointerException.
     */
    String mTitle = MainActivity.mThisActivity.getString(R.string.existing_tasks);

    ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();

    /**
     * Set only through manage().
     */
    FragmentActivity mMainActivity = null;

    public TaskManagerUI() {
    }

    View mListContainer;
    View mProgressContainer;
    /**
     * True means the progress view is hidden. onCreateView sets it true, so the first LoadTasks
     * call, which passes false, really shows the progress view.
     */
    boolean mListShown;

    /**
     * Toggles only the progress container, optionally with a fade; the list container is not
     * changed here. Returns early when the requested state already matches mListShown, so repeated
     * calls don't replay the animation.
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
        View vi = inflater.inflate(R.layout.task_manager, container, false);

        mEmptyText = (TextView) vi.findViewById(R.id.emptyText);
        mFabMenu = (FloatingActionMenu) vi.findViewById(R.id.menu_sharefab);

        mDeleteCan = (FloatingActionButton) vi.findViewById(R.id.menu_delete);
        mStartTasks = (FloatingActionButton) vi.findViewById(R.id.menu_start);

        mList = (ListView) vi.findViewById(android.R.id.list);
        listAdapter = new SubTaskArrayAdapter(MainActivity.mThisActivity);
        mList.setAdapter(listAdapter);

        mListContainer = vi.findViewById(R.id.listContainer);
        mProgressContainer = vi.findViewById(R.id.progressContainer);

        mListShown = true;

        // The cast relies on listAdapter having just been created as a SubTaskArrayAdapter;
        // mParent links that adapter back to this fragment.
        SubTaskArrayAdapter adapter = (SubTaskArrayAdapter) listAdapter;
        adapter.mParent = this;

        // Listener setup is wrapped so that a missing button or a failed cast is logged instead of
        // aborting view creation.
        try {
            FloatingActionButton upload = (FloatingActionButton) vi.findViewById(R.id.menu_refresh);
            upload.setOnClickListener(v -> LoadTasks());

            mDeleteCan.setOnClickListener(v -> DeleteTasks());
            mStartTasks.setOnClickListener(v -> StartTasks());
        } catch (Exception ex) {
            Log.e("GladProvider", "TaskManagerUI, onCreateView: " + ex.getMessage());
        }

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Runs the first load while mListShown is true, so the progress view appears until
        // onPostExecute hides it.
        LoadTasks();

        mFabMenu.close(true);

        return vi;
    }

    /**
     * Resets the task's sub-task state to 0 by its mTaskIndex, then reloads the list so the change
     * is shown.
     */
    public void ForceRunTask(GladTask task) {
        TaskManager tm = new TaskManager(MainActivity.mThisActivity);
        tm.Open();
        tm.UpdateSubTaskState(task.mTaskIndex, 0L);
        tm.Close();
        LoadTasks();
    }

    /**
     * Asks for confirmation first. Deletion and reload run only in the Yes handler, and No just
     * dismisses the dialog.
     */
    public void DeleteSubTask(GladTask task) {
        new AlertDialog.Builder(MainActivity.mThisActivity)
                .setIcon(R.drawable.error)
                .setTitle(MainActivity.mThisActivity.getString(R.string.delete))
                .setMessage(MainActivity.mThisActivity.getString(R.string.confirm_deleting_the_task))
                .setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TaskManager tm = new TaskManager(MainActivity.mThisActivity);
                        tm.Open();
                        tm.DeleteSubTask(task.mTaskIndex);
                        tm.Close();
                        LoadTasks();
                    }
                })
                .setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null)
                .show();

    }

    /**
     * Same confirmation flow as DeleteSubTask, but clears every task through
     * TaskManager.DeleteTasks.
     */
    public void DeleteTasks() {
        new AlertDialog.Builder(MainActivity.mThisActivity)
                .setIcon(R.drawable.error)
                .setTitle(MainActivity.mThisActivity.getString(R.string.delete))
                .setMessage(MainActivity.mThisActivity.getString(R.string.confirm_deleting_the_tasks))
                .setPositiveButton(MainActivity.mThisActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TaskManager tm = new TaskManager(MainActivity.mThisActivity);
                        tm.Open();
                        tm.DeleteTasks();
                        tm.Close();
                        LoadTasks();
                    }
                })
                .setNegativeButton(MainActivity.mThisActivity.getString(R.string.no), null)
                .show();
    }

    /**
     * Shows the progress view without animation, then starts a TaskLoadAsyncTask with this
     * fragment as its parameter.
     */
    public void LoadTasks() {
        setListShown(false, false);
        TaskLoadAsyncTask load = new TaskLoadAsyncTask();
        load.execute(this);
    }

    /**
     * Sets every stored task's sub-task state to 0 inside one open TaskManager; a null or empty
     * list does nothing. Unlike the other actions it does not call LoadTasks, so the list is not
     * refreshed.
     */
    public void StartTasks() {
        TaskManager tm = new TaskManager(MainActivity.mThisActivity);
        tm.Open();
        ArrayList<GladTask> taskList = tm.GetAllTasks();
        if (taskList != null && taskList.size() != 0)
            for (int i = 0; i < taskList.size(); i++) {
                tm.UpdateSubTaskState(taskList.get(i).mTaskIndex, 0L);
            }

        tm.Close();
    }

    public class TaskLoadAsyncTask extends AdvancedAsyncTask<TaskManagerUI, Integer, ArrayList<GladTask>> {
        TaskManagerUI mTU;

        @Override
        protected ArrayList<GladTask> doInBackground(TaskManagerUI... params) {
            // Keeps the fragment passed to execute so onPostExecute can reach its adapter.
            mTU = params[0];

            TaskManager tm = new TaskManager(MainActivity.mThisActivity);
            tm.Open();
            // The TaskManager is closed before returning. The list may be null, which
            // onPostExecute handles.
            ArrayList<GladTask> taskList = tm.GetAllTasks();
            tm.Close();

            return taskList;
        }

        @Override
        protected void onBackgroundError(Exception e) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(ArrayList<GladTask> taskList) {
            // Any exception while refilling the adapter or switching views is logged rather than
            // thrown.
            try {
                mTU.listAdapter.clear();
                if (taskList != null)
                    for (int i = 0; i < taskList.size(); i++) {
                        mTU.listAdapter.add(taskList.get(i));
                    }
                mTU.listAdapter.notifyDataSetChanged();

                mTU.setListShown(true, false);

                // With no tasks, the list and both action buttons are hidden and the empty text is
                // shown.
                if (taskList == null || taskList.size() == 0) {
                    mList.setVisibility(View.GONE);
                    mEmptyText.setVisibility(View.VISIBLE);
                    mDeleteCan.setVisibility(View.GONE);
                    mStartTasks.setVisibility(View.GONE);
                } else {
                    mList.setVisibility(View.VISIBLE);
                    mEmptyText.setVisibility(View.GONE);

                    // The delete and start buttons are revealed only if the menu is open at this
                    // moment; the menu is then closed in either case.
                    if (mFabMenu.isOpened()) {
                        mDeleteCan.setVisibility(View.VISIBLE);
                        mStartTasks.setVisibility(View.VISIBLE);
                        mDeleteCan.show(true);
                        mStartTasks.show(true);
                    }

                }
                if (mFabMenu != null) {
                    mFabMenu.close(true);
                }
            } catch (Exception ex) {
                Log.e("GladProvider", "TaskManagerUI, onPostExecute: " + ex.getMessage());
            }
        }
    }

    /**
     * Stores the activity only; the FragmentManager argument is not used here.
     */
    public void manage(FragmentManager fm, FragmentActivity fa) {
        mMainActivity = fa;
    }

}
