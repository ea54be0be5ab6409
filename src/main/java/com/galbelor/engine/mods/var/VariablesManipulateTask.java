package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Contains the method to run a Variables Manipulate task.
 */
public class VariablesManipulateTask extends Thread {

	String taskTitle;
	String taskType;
	String header;

	/** For logging errors and other actions */
	File taskLogFile;

	String variableName;
	String originalVariableValue;
	String find;
	String replace;
	String newName;

	public int exitCode = 0;

	String[] par = null;

	/**
	 * Creates the task with its parameters
	 * 
	 * @param par
	 */
	public VariablesManipulateTask(String[] par) {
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
		taskType = "TaskTypes.VARIABLES_MANIPULATE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// Load parameter values
		exitCode = loadTaskData(par);
		if (exitCode == 100) {
			return exitCode;
		}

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
			variableName = par[1];
			originalVariableValue = GetVariables.getValue(par[1]);
			find = GetVariables.parseVariables(par[2]);
			replace = GetVariables.parseVariables(par[3]);
			newName = GetVariables.parseVariables(par[4]);
			// The header is already set in runTask, so this message carries the task prefix. An
			// empty new name returns 100.
			if (newName.equals("")) {
				failed = true;
				logResponseData("New variable name is required");
			}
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
	 * Manipulates the variable
	 * 
	 */
	@SuppressWarnings("hiding")
	int manipulateVariable() {
		int exitCode = 1;
		try {
			if (originalVariableValue != null) {
				logResponseData("Initial variable value = " + originalVariableValue + " , find (regex) = " + find + " , replace string = "
						+ replace);

				// Pattern.compile
				Pattern pattern = Pattern.compile(find);
				Matcher matcher = pattern.matcher(originalVariableValue);
				// The replacement follows Matcher rules: "$1" inserts group 1, and a literal "$"
				// or "\" must be escaped. Example: "file_01.txt" with "_(\d+)" and "-$1" gives
				// "file-01.txt". A bad group reference reaches the generic catch and returns 1.
				String newValue = matcher.replaceAll(replace);
				logResponseData(Messages.getString("VariablesManipulateTask.addNewVarMsg") + newName
						+ Messages.getString("VariablesManipulateTask.varValMsg") + " = " + newValue);
				// The result is saved as a user variable under newName; the source variable is
				// left unchanged.
				UserVariable.setUserVariable(newName, newValue);
			} else {
				// With no source value, the replacement text is stored as is, without applying the
				// regex.
				logResponseData("Variable does not exist.  Creating new variable: " + newName + "   , setting value = " + replace);
				UserVariable.setUserVariable(newName, replace);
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

}
