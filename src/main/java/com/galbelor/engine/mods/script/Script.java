package com.galbelor.engine.mods.script;

import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.UserVariable;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Static helpers that scripts call to log, run tasks, and read or write task parameters, variables
 * and schedules.
 */
public class Script {

	/**
	 * Outputs the string to the OUTPUT log.
	 * 
	 * @param msg
	 */
	public static void out(String msg){
		Log.log(Log.out, msg);

	}

	/**
	 * Outputs the string to the ACTIVITY log.
	 * 
	 * @param msg
	 */
	public static void act(String msg){
		Log.log(Log.act, msg);
	}


	/**
	 * Outputs the string to the selected task's task log file. 
	 * 
	 * @param msg
	 */
	public static void tasklog(String taskTitle, String msg){
		File taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		Log.log(taskLogFile, msg);
	}

	/**
	 * Logs the Exception at debug level.
	 * 
	 * @param e Exception object
	 */
	public static void err(Exception e){
		Log.debug(e);
	}

	/**
	 * Runs the named task within Engine.
	 * 
	 * @param taskTitle The title of the task which you wish to run.
	 * @return Exit code of the task run, or 1 if the task title is invalid.
	 */
	public static int run(String taskTitle){
		// getTaskFilepath returns "" for an unknown title.
		if( ReadData.getTaskFilepath(taskTitle).equals("") ){
			out("Invalid task title");
			return 1;
		}
		// Returns the exit code from runScriptTask.
		return new RunTask().runScriptTask(taskTitle);
	}

	/**
	 * Dynamically sets a task's parameter value to the requested value.  
	 * 
	 * @param taskTitle title of the task to set the parameter.
	 * @param par task parameter that needs to be set
	 * @param val The value the task parameter will be set to
	 */
	public static void setPar(String taskTitle, String par, String val){
		if( ReadData.getTaskFilepath(taskTitle).equals("") ){
			out("Invalid task title");
			return;
		}
		
		WriteData.writeTaskParameter(taskTitle, par, val);
	}

	/**
	 * 
	 * @param taskTitle title of the task to get the task parameter from
	 * @param par task parameter which needs its value to be returned
	 * @return String value of the parameter, or "" if the task title is invalid
	 */
	public static String getPar(String taskTitle, String par){
		String path = ReadData.getTaskFilepath(taskTitle);
		if( path.equals("") ){
			out("Invalid task title");
			return "";
		}
		
		return ReadData.getPar(path, par);
	}

	/**
	 * Sets the value of the selected User Defined Variable
	 * 
	 * @param var name of the variable
	 * @param val value to set the User Defined Variable to
	 */
	public static void setVar(String var, String val){
		UserVariable.setUserVariable(var, val);
	}

	/**
	 * Gets the value of the selected variable.
	 * 
	 * @param var name of the variable to retrieve
	 * @return Value of the variable requested
	 */
	public static String getVar(String var){
		return GetVariables.getValue(var);
	}

	/**
	 * Suspends the running schedule which has the title specified.
	 * 
	 * @param scheduleTitle
	 */
	public static void suspendSchedule(String scheduleTitle){
		String scheduleFilepath = ReadData.getScheduleFilepath(scheduleTitle);
		// The RUN flag is written to the schedule file first, so the state persists. The message
		// then tells the running engine to suspend the schedule, identified by file path after
		// '^'.
		WriteData.writeScheduleParameter(scheduleTitle, "Schedule.RUN", "false");
		String msg = "SUSPEND_SCHEDULE^"+scheduleFilepath;
		EngineLauncher.sendEngineServerMsg(msg);
		Log.log(Log.act, "Schedule suspended via Script: " +scheduleTitle);
	}
	
	/**
	 * Resumes the running schedule which has the title specified.
	 * 
	 * @param scheduleTitle
	 */
	public static void resumeSchedule(String scheduleTitle){
		String scheduleFilepath = ReadData.getScheduleFilepath(scheduleTitle);
		// Same order as suspendSchedule: persist RUN=true first, then notify the engine.
		WriteData.writeScheduleParameter(scheduleTitle, "Schedule.RUN", "true");
		String msg = "RESUME_SCHEDULE^"+scheduleFilepath;
		EngineLauncher.sendEngineServerMsg(msg);
		Log.log(Log.act, "Schedule resumed via Script: " +scheduleTitle);
	}
	



}
