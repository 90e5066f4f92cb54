/*
 * Checked exception signalling that get() was called before the task ran.
 */
package com.dalrenex.triofox;

public class TaskNotExecutedException  extends Exception 
{
	public TaskNotExecutedException() 
	{
	    super("Task not executed before calling get()");
	}

}
