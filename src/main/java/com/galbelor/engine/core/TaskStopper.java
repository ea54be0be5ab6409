/*
 * Lets one thread ask a running task to pause, resume or stop, while the task's own thread polls
 * checkPoint where it can safely halt. Every stopper registers itself in a shared static list at
 * construction, newest first, and the static lookups search that list by task title, so several
 * runs of one title can be told apart by age. Requests only set volatile flags; the task thread
 * acts on them in checkPoint, blocking in pause until a continue or stop arrives. Each request and
 * outcome is written to Log.out and to the task's log file, and the last message is kept for
 * getLastResponse.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.Vector;

public class TaskStopper {
	
	/**
	 * Shared by all instances; Vector's own methods are synchronized, and the lookups also lock it
	 * while iterating.
	 */
	private static  Vector<TaskStopper> taskStopperObjects = new Vector<TaskStopper>();
	private String taskTitle;
	private int instance;
	private Task task;
	/**
	 * Volatile because these flags are set by the requesting thread and read by the task thread in
	 * checkPoint and pause.
	 */
	private volatile boolean pauseTask = false;
	private volatile boolean continueTask = false;
	private volatile boolean stopTask = false;
	/**
	 * Only records what the caller reported through setTaskStopped.
	 */
	private boolean taskStopped = false;
	private String lastResponse;
	public static final int SHOULD_STOP = 0;
	public static final int SHOULD_CONTINUE = 1;

	private File taskLogFile;
	
	/**
	 * instance must be a decimal integer string, or Integer.parseInt throws and the stopper is
	 * never registered. The log file is named after the task title inside the task logs folder.
	 */
	public TaskStopper(Task task, String title, String instance) {
		
		setTaskTitle(title);
		setInstance(Integer.parseInt(instance));
		setTask(task);		
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// newest stoppers are kept at the front of the list
		taskStopperObjects.insertElementAt(this, 0);

	}
	
	/**
	 * Returns a new Vector of every stopper with this title, newest first, or an empty Vector if
	 * none match.
	 */
	public static Vector<TaskStopper> getTaskStoppers(String taskTitle){
		
		Vector<TaskStopper> v = new Vector<TaskStopper>();
		
		synchronized(taskStopperObjects){
		for(int i=0; i < taskStopperObjects.size(); i++){
			TaskStopper ts = taskStopperObjects.get(i);
			if(ts.getTaskTitle().equals(taskTitle)) v.add(ts);
		}
		}
		
		return v;
		
	}
	
	/**
	 * Because new stoppers are inserted at index 0, the first match is the most recent; returns
	 * null if none match.
	 */
	public static TaskStopper getNewestTaskStopper(String taskTitle){
		
		TaskStopper ts = null;
		
		synchronized(taskStopperObjects){
		for(int i=0; i < taskStopperObjects.size(); i++){
			ts = taskStopperObjects.get(i);
			if(ts.getTaskTitle().equals(taskTitle)){
				return ts;
			}
		}
		}
		
		return null;
		
	}
	
	/**
	 * Overwrites ts1 on each match, so the last one found, the earliest registered, is returned;
	 * null if none match.
	 */
	public static TaskStopper getOldestTaskStopper(String taskTitle){
		
		TaskStopper ts1 = null;
		
		synchronized(taskStopperObjects){
		for(int i=0; i < taskStopperObjects.size(); i++){
			TaskStopper ts = taskStopperObjects.get(i);
			if(ts.getTaskTitle().equals(taskTitle)){
				ts1 = ts;
			}
		}
		}
		
		return ts1;
		
	}
	
	/**
	 * Returns SHOULD_STOP (0) or SHOULD_CONTINUE (1). A pending stop wins; a pause request blocks
	 * here until continue or stop, and a stop that ended the pause still yields SHOULD_STOP.
	 */
	public int checkPoint(){
				
		int i = 0;
		
		if(stopTask){
			i = SHOULD_STOP;
		}else if(isPaused()){
			pause();
			if(stopTask){
				i = SHOULD_STOP;
			}else{
				i = SHOULD_CONTINUE;
			}
		}else{
			i = SHOULD_CONTINUE;
		}
		
		return i;
		
	}
	
	/**
	 * Clears the shared registry for every task title, not just this stopper's.
	 */
	public void removeAllTaskStoppers(){

		taskStopperObjects.removeAllElements();
		
	}
	
	public String getLastResponse(){
		
		return lastResponse;
		
	}
	
	/**
	 * Stores the message as the last response before writing it to Log.out and to this task's log
	 * file.
	 */
	private void log(String message){
		
		lastResponse = message;
		
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
		
	}
	
	public void pauseTask(){
		
		pauseTask = true;
		
		log("Pause request sent for :" + taskTitle + " . Note: If task is busy, it may take some time for task to enter the pausing station");
		
	}
	
	/**
	 * Runs on the task thread; polls every 5 seconds and ignores interrupts, so it returns only
	 * after a continue or stop request. Both pause and continue flags are reset on exit so a later
	 * pause starts fresh, while stopTask stays set.
	 */
	public void pause(){
		
		pauseTask = true;

		log("Task is currently in the pausing station : " + taskTitle);
		
		while(!continueTask && !stopTask){
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) { }
		}

		log("Task has left the pausing station : " + taskTitle);
		
		continueTask = false;
		pauseTask = false;
		
	}
	
	public boolean isPaused(){
		
		return pauseTask;
		
	}
	
	/**
	 * A continue sent while no pause is requested is logged and dropped, so it cannot cancel a
	 * later pause in advance.
	 */
	public void continueTask(){
		
		if(isPaused()){
		
			continueTask = true;
			log("Continue request sent for :" + taskTitle);
			
		}else{
			
			log("Task is not in a paused state or waiting to be paused.  Ignoring continue request: " + taskTitle);
			
		}
	}

	public void stopTask(){
		
		stopTask = true;
		
		log("Stop request sent for :" + taskTitle + " . Note: If task is busy, it may take some time for task to stop");
		
	}
	
	/**
	 * Logs which outcome the task reported after a stop request.
	 */
	public void setTaskStopped(boolean stopped){
		
		taskStopped = stopped;

		if(taskStopped){
			log("Task was stopped due to stop request sent :" + taskTitle);
		}else{
			log("Task was not stopped despite stop request sent :" + taskTitle);
		}
		
	}
	
	public boolean isTaskStopped(){
		
		return taskStopped;
		
	}
	
	public int getInstance() {
		return instance;
	}
	
	public String getTaskTitle() {
		return taskTitle;
	}
	
	public Task getTask() {
		
		return task;
		
	}

	public void setInstance(int instance) {
		this.instance = instance;
	}

	public void setTask(Task task) {
		this.task = task;
	}
	
	public void setTaskTitle(String taskTitle) {
		this.taskTitle = taskTitle;
	}

}
