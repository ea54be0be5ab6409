/*
 * Runs as a thread that sets one numbered parameter of another task to a new value and logs the
 * outcome to the console and to this task's log file. par holds this task's title, the target
 * task's title, the parameter number and a value whose variable references are expanded first. The
 * result is left in exitCode: 0 on success, 1 when setting fails, and 100 when par has too few
 * elements.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;

import java.io.File;

public class ParameterSetTask extends Thread {

	public int exitCode = 0;
	String[] par;
	String taskTitle;
	String taskType;
	String header;
	File taskLogFile;
	String parametersTaskTitle;
	String parameterNumber;
	String parameterValue;

	public ParameterSetTask(String[] par) {
		this.par = par;
	}

	@Override
	public void run() {
		runTask(par);
	}

	/**
	 * The header and log file are built before loading, so every later message carries this task's
	 * title. A load failure returns 100 without attempting the set.
	 */
	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.SET_TASK_PARAMETER";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		if ((this.exitCode = loadTaskData(par)) == 100)
			return exitCode;
		this.exitCode = setParameter();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {			
			parametersTaskTitle = par[1];
			parameterNumber = par[2];
			parameterValue = GetVariables.parseVariables(par[3]);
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
	 * An empty path from ReadData means the target task is unknown, which gives 1. The number is
	 * used as an index into Task.PARAMETERS, so a non-numeric or out-of-range number throws and is
	 * logged, also giving 1.
	 */
	int setParameter() {
		try {
			String taskFilepath = ReadData.getTaskFilepath(parametersTaskTitle);
			if (taskFilepath.equals("")) {
				String msg = Messages.getString("SetParameter.taskNotExistMsg") + parametersTaskTitle;
				logResponseData(msg);
				return 1;
			}
			int par = Integer.parseInt(parameterNumber);
			String formattedParameterNumber = Task.PARAMETERS[par];			
			WriteData.writeTaskParameter(parametersTaskTitle, formattedParameterNumber, parameterValue);
			String msg = "Task Parameter Set for " + Messages.getString("SetParameter.taskTitleMsg") + " = " + parametersTaskTitle + Messages.getString("SetParameter.parMsg") + " = " + parameterNumber + Messages.getString("SetParameter.newValMsg") + " = " + parameterValue;
			logResponseData(msg);
			return 0;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}
}
