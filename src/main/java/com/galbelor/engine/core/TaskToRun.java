package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.StringTokenizer;

public class TaskToRun{

	/**
	 * 
	 * Runs the task or tasks named in the Task to Run field
	 */
	public void monitoringTaskToRun(String taskToRun, File tasklogfile){
		
		try{
			
			// A null field throws NullPointerException, which the catch below only logs at debug.
			if(taskToRun.length() == 0){

				logResponseData("Task to Run field ERROR:  No task title entered", tasklogfile);

			//run all tasks in the list without waiting
			}else if(taskToRun.indexOf("&") > 0){
		
				// StringTokenizer skips empty tokens, so "A&&B" runs just A and B.
				StringTokenizer st = new StringTokenizer(taskToRun, "&");
				while(st.hasMoreTokens()){
		
					String s = st.nextToken();
		
					if(ReadData.getTaskFilepath(s).equals("")){
						
						logResponseData("Task to Run field ERROR:  No task file found: " + s, tasklogfile);

						
					}else{
						
						RunTask runTask = new RunTask();
						runTask.runTaskNoWait(s);
			
					}
				 }
		
			//run all tasks in the list and wait for each task to finish before continuing to next task in list
			}else if(taskToRun.indexOf("|") > 0){
			
				StringTokenizer st = new StringTokenizer(taskToRun, "|");
				while(st.hasMoreTokens()){
							
					String s = st.nextToken();
					
					if(ReadData.getTaskFilepath(s).equals("")){
						
						logResponseData("Task to Run field ERROR:  No task file found: " + s, tasklogfile);
				
					}else{
						
						RunTask runTask = new RunTask();
						runTask.runTaskWait(s);
						
					}
				 }
			//run a single task without waiting for it to finish
			}else if(taskToRun.indexOf("/nowait") > 0){
				
				// Anything after "/nowait" is discarded, so "A/nowaitX" runs "A".
				String s = taskToRun.substring(0,taskToRun.indexOf("/nowait"));
				
				if(ReadData.getTaskFilepath(s).equals("")){
					
					logResponseData("Task to Run field ERROR:  No task file found: " + taskToRun, tasklogfile);
			
				}else{
					
					RunTask runTask = new RunTask();
					runTask.runTaskNoWait(s);
							
				}
			//run a single task, waiting for it to finish before continuing
			 }else{
				
				if(ReadData.getTaskFilepath(taskToRun).equals("")){						
					logResponseData("Task to Run field ERROR:  No task file found: " + taskToRun, tasklogfile);
				} else {	
					RunTask runTask = new RunTask();
					runTask.runTaskWait(taskToRun);
				}
			 }
			
		}catch(Exception e){
			
			Log.debug(e);
			
		}
				
	}
	
	public void logResponseData(String message, File tasklogfile){
		
		try {
			
			// The log file name is taken as the title of the task that owns the log.
			String taskTitle = tasklogfile.getName();
			
			String taskFilepath = ReadData.getTaskFilepath(taskTitle);
			
			String taskType = ReadData.getPar(taskFilepath, "Task.TASK_TYPE");
			
			String header = Messages.getString(taskType) + " - " + taskTitle + " - ";	
			
			String s = header + message;
			
			Log.log(Log.out, s);
			Log.log(tasklogfile, s);
			
		} catch (RuntimeException e) {
			
			Log.debug(e);
			
		}
		
	}
}
