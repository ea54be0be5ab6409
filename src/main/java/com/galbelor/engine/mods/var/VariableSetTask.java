/*
 * Runs as a thread that sets a user variable from task arguments and logs the outcome to the
 * console and to the task's log file. par holds the task title, the variable name and a value
 * whose variable references are expanded first. exitCode ends as 0, as 1 if setting throws, or as
 * 100 when par has too few elements.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.File;

public class VariableSetTask extends Thread {

	public int exitCode = 0;
	String[] par;
	String taskTitle;
	String taskType;
	String header;
	File taskLogFile;
	String variableName;
	String variableValue;

	public VariableSetTask(String[] par) {
		this.par = par;
	}

	@Override
	public void run() {
		runTask(par);
	}

	/**
	 * The header and log file are built before loading, so later messages carry the task title.
	 */
	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES_SET";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		if ((this.exitCode = loadTaskData(par)) == 100)
			return exitCode;
		this.exitCode = manipulateVariable();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {			
			variableName = par[1];
			variableValue = GetVariables.parseVariables(par[2]);
			return 0;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
	}

	void logResponseData(String message) {
		String s = header + message;
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	/**
	 * Both branches store the value. They differ only in the logged message; the second is used
	 * when expansion returned null.
	 */
	int manipulateVariable() {
		try {
			if (variableValue != null) {
				logResponseData("Setting variable = " + variableName + " , value = " + variableValue);
				UserVariable.setUserVariable(variableName, variableValue);
			} else {
				logResponseData("Variable does not exist.  Creating new variable: " + variableName + "   , setting value = " + variableValue);
				UserVariable.setUserVariable(variableName, variableValue);
			}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}
}
