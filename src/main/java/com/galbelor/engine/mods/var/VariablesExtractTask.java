package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Contains the method to run a Variables Extract task.
 */
public class VariablesExtractTask extends Thread {

	private String taskTitle;
	private String taskType;
	private String header;

	/** For logging errors and other actions */
	File taskLogFile;

	private String originalVariableValue;
	private String regex;

	public int exitCode = 0;

	String[] par = null;

	/**
	 * Creates the task with its parameters
	 * 
	 * @param par
	 */
	public VariablesExtractTask(String[] par) {
		this.par = par;
	}

	public void run() {
		runTask(par);
	}

	/**
	 * Starts the task
	 * 
	 * @param par
	 * @return int Zero for no errors, 100 for error.
	 */
	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES_EXTRACT";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// Written before the parameters load, so a failed load leaves the count at "0".
		VariableUtilities.setDynamicVariable(taskTitle + "::Values", "0");

		// Load parameter values
		exitCode = loadTaskData(par);
		if (exitCode == 100) {
			return exitCode;
		}

		// Remove old variable values in case the new loop creates less group
		// values!
		removeOldVariableValues(taskTitle);

		exitCode = manipulateVariable();

		return exitCode;
	}

	/**
	 * Retrieves the task information to run.
	 * 
	 * @param par
	 * @return int Zero for success, 100 for failure.
	 */
	int loadTaskData(String[] par) {
		boolean failed = false;

		try {
			// Get the task information
			originalVariableValue = GetVariables.getValue(par[1]);
			regex = GetVariables.parseVariables(par[2]);
		} catch (Exception e) {
			Log.debug(e);
			failed = true;
		}

		if (failed) {
			return 100;
		} else {
			return 0;
		}
	}

	/**
	 * Logs message to output and to the task log.
	 * 
	 */
	void logResponseData(String message) {
		String s = header + message;
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	/**
	 * Extracts the regex matches from the variable
	 * 
	 */
	@SuppressWarnings("hiding")
	int manipulateVariable() {
		// The local exit code shadows the field; runTask copies the return value into the field.
		int exitCode = 1;
		try {
			if (originalVariableValue != null) {
				logResponseData("Initial variable value = " + originalVariableValue + " , regex (regex) = " + regex);

				// Pattern.compile
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(originalVariableValue);
				int group = 0;
				// Matches are numbered from 1. ValueLast and Values are rewritten on each match,
				// so they end up holding the last match and the count. Example: "a1b22" with "\d+"
				// gives Value1 "1", Value2 "22", ValueLast "22" and Values "2". No match writes
				// nothing, and a null source value still returns 0.
				while (matcher.find()) {
					group++;
					VariableUtilities.setDynamicVariable(taskTitle + "::Value" + Integer.toString(group), matcher.group());
					VariableUtilities.setDynamicVariable(taskTitle + "::ValueLast", matcher.group());
					VariableUtilities.setDynamicVariable(taskTitle + "::Values", Integer.toString(group));
					logResponseData("Value " + Integer.toString(group) + " = " + matcher.group());
				}
			} else {
				logResponseData("Variable does not exist. Value is null");
			}

			exitCode = 0;
		} catch (PatternSyntaxException e) {
			logResponseData("Error in the regular expression: " + e.getPattern());
			logResponseData("Error description : " + e.getDescription());
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
		return exitCode;
	}

	/**
	 * Deletes any old $(TaskTitle::Value....) variables. In case the regex result in changes!
	 */
	private void removeOldVariableValues(String taskTitle) {
		String filepath = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
		Properties props = UtilityMethods.loadProperties(filepath);
		Enumeration<?> enumer = props.propertyNames();
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			// This matches Value1..n and ValueLast. The "::Values" count is kept, as runTask has
			// just set it to "0".
			if (key.contains("::Value") && !key.endsWith("::Values")) {
				props.remove(key);
			}
		}
		UtilityMethods.saveProperties(props, filepath, "");
	}

}
