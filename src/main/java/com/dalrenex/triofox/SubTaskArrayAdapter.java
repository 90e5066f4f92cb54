/*
 * Shows each GladTask as a row in a list, using the base ArrayAdapter for the inflated row and
 * name text and then filling in a status icon, a detail line and two action buttons. The delete
 * and run buttons pass the row's task back to the TaskManagerUI held in mParent, which does the
 * actual work.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class SubTaskArrayAdapter extends ArrayAdapter<GladTask> {
	/**
	 * Must be assigned before any row button is clicked, because both click listeners read it only
	 * when the click happens.
	 */
	public TaskManagerUI mParent = null;
    public SubTaskArrayAdapter(Context context) {
      // The base adapter inflates R.layout.subtask and writes each item's toString() into
      // R.id.task_name, so getView only fills the other views.
      super(context, R.layout.subtask, R.id.task_name);
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View rowView = super.getView(position, convertView, parent);
    	
        final GladTask task = this.getItem(position);
        
        TextView paraText = (TextView) rowView.findViewById(R.id.Taskpara1);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.fileIcon);
        
        //set the icon Image
        if(task.mTaskStatus == TaskManager.WOS_SCH_TASK_FAILED)
        {
        	iconView.setImageResource(R.drawable.ic_sync_failed);
        }
        else if(task.mTaskStatus == TaskManager.WOS_SCH_TASK_PENDING)
        {
        	iconView.setImageResource(R.drawable.ic_sync_pending);
        }
        else if(task.mTaskStatus == TaskManager.WOS_SCH_TASK_RUNNING)
        {
        	iconView.setImageResource(R.drawable.ic_sync_running);
        }
        else if(task.mTaskName.equalsIgnoreCase("SYNCPUT")){
        	iconView.setImageResource(R.drawable.ic_sync_upload);
        }
        else if(!task.mTaskName.equalsIgnoreCase("SYNCPUT")){
        	iconView.setImageResource(R.drawable.ic_sync_download);
        }
        
        // Only SYNCPUT rows add the formatted byte size after the first parameter.
        if(task.mTaskName.equalsIgnoreCase("SYNCPUT")){
        	paraText.setText(task.mTaskPara1 + ", " + DirArrayAdapter.FormatBytes(task.mTaskSize));
        }
        else{
        	paraText.setText("" + task.mTaskPara1);
        }
        // If the delete button can't be wired, the error is logged and the row is still returned.
        try {
	        ImageButton removeButton = (ImageButton)rowView.findViewById(R.id.delete);
	        removeButton.setOnClickListener((view) ->{
	        	mParent.DeleteSubTask(task);
	        });
        } catch(Exception e){
        	Log.e("GladProvider", "SubTaskArrayAdapter, getView delete: " + e.getMessage());
        }
        
        
        try {
        	ImageButton runButton = (ImageButton)rowView.findViewById(R.id.run);
        	// The run button is shown only for failed or paused tasks, so a pending task stays
        	// hidden.
        	if(task.mTaskStatus != TaskManager.WOS_SCH_TASK_FAILED && task.mTaskStatus != TaskManager.WOS_SCH_TASK_PAUSED){ //in pending or running status
        		runButton.setVisibility(View.INVISIBLE);
        	}
        	else{
        		runButton.setVisibility(View.VISIBLE);
        	}
        	
        	runButton.setOnClickListener((view) ->{
        		mParent.ForceRunTask(task);
        	});
        } catch(Exception e){
        	Log.e("GladProvider", "SubTaskArrayAdapter, getView run: " + e.getMessage());
        }
        
        return rowView;
    }
}
