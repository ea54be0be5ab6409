/*
 * Runs on its own thread to look up one key in a properties file and publish the key and its value
 * as the dynamic variables <title>::KEY and <title>::VALUE. runTask builds the log header and
 * per-task log file from par[0], loadTaskData resolves variables in the file path and key, and
 * getKeyValue does the lookup, reporting through logResponseData. The outcome is left in exitCode:
 * 100 for unloadable parameters, 1 for a missing file or any error, 0 otherwise.
 */
package com.galbelor.engine.mods.text;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;

public class GetKeyValueTask extends Thread {

	private String keyValueFile;
	private String key;

	private File taskLogFile;
	private String taskTitle;
	private String taskType;
	private String header;

	public int exitCode = 0;

	String[] par;

	public GetKeyValueTask(String[] par) {
		this.par = par;
	}

	public void run() {
		runTask(par);
	}

	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.SET_TASK_PARAMETER";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((this.exitCode = loadTaskData(par)) == 100) {
			return this.exitCode;
		}

		this.exitCode = getKeyValue();
		return this.exitCode;
	}

	/**
	 * Needs at least three entries; a short array or a failing parseVariables becomes 100,
	 * recorded only through Log.debug.
	 */
	int loadTaskData(String[] par) {
		try {
			keyValueFile = GetVariables.parseVariables(par[1]);
			key = GetVariables.parseVariables(par[2]);

		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}

		return 0;
	}

	void logResponseData(String message) {
		String s = header + message;
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	int getKeyValue() {
		try {
			// Cleared first so a missing file or a failure leaves both variables empty rather than
			// holding earlier values.
			VariableUtilities.setDynamicVariable(taskTitle + "::KEY", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::VALUE", "");

			File keyFile = new File(keyValueFile);
			if (!keyFile.exists()) {
				logResponseData("ERROR: File does not exist: " + keyValueFile);
				return 1;
			}

			Properties props = UtilityMethods.loadProperties(keyValueFile);
			// A key absent from the file gives an empty value, the same as a key present with
			// nothing after it.
			String value = props.getProperty(key,  "");

			VariableUtilities.setDynamicVariable(taskTitle + "::KEY", key);
			VariableUtilities.setDynamicVariable(taskTitle + "::VALUE", value);

			String msg =
					"Key Value found for File = " + keyValueFile +
					" , Key = " + key +
					" , value = " + value;

			logResponseData(msg);

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}
}
