package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.regex.PatternSyntaxException;

/**
 * Performs math operation on the selected variable and saves to the new variable name 
 * provided.
 * 
 */
public class VariablesMathTask extends Thread {

	public static String ADD = "+";
	public static String MINUS = "-";
	public static String MULTIPLY = "*";
	public static String DIVIDE = "/";
	public static String PERCENT = "%";
	public static String ABS = "ABS";
	
	/**
	 * The array captures these values at class load. Reassigning the non-final fields later does
	 * not change it.
	 */
	public static String[] actionItems = {ADD, MINUS, MULTIPLY, DIVIDE, PERCENT, ABS};

	String taskTitle;
	String taskType;
	String header;

	/** For logging errors and other actions */
	File taskLogFile;

	String variableName;
	String action;
	String value;
	String newName;

	public int exitCode = 0;

	String[] par = null;

	/**
	 * Creates the task with its parameters
	 * 
	 * @param par
	 */
	public VariablesMathTask(String[] par) {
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
			variableName = GetVariables.getValue(par[1]);
			action = GetVariables.parseVariables(par[2]);
			value = GetVariables.parseVariables(par[3]);
			newName = GetVariables.parseVariables(par[4]);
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
			logResponseData("Initial variable value = " + variableName + " , action = " + action + " , value = " + value);

			int iValue = 0;
			try {
				// The value must fit an int. An unparsable value is logged and used as 0, and with
				// DIVIDE that zero throws ArithmeticException, so the task returns 1.
				iValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				logResponseData("Failed to parse value: " + value);
			}

			long initValue = 0;
			try {
				// Same fallback: a non-numeric variable value counts as 0.
				initValue = Long.parseLong(variableName);
			} catch (NumberFormatException e) {
				logResponseData("Failed to parse variable as long: " + variableName);
			}
			long finalValue = initValue;

			// An unknown action keeps the initial value. Long arithmetic wraps on overflow without
			// error.
			if (action.equals(ADD)) {
				finalValue = initValue + iValue;
			}
			if (action.equals(MINUS)) {
				finalValue = initValue - iValue;
			}
			if (action.equals(MULTIPLY)) {
				finalValue = initValue * iValue;
			}
			if (action.equals(DIVIDE)) {
				// Integer division truncates toward zero: 7 / 2 gives 3, and -7 / 2 gives -3.
				finalValue = initValue / iValue;
			}
			if (action.equals(PERCENT)) {
				// Multiplies before dividing, so 250 at 10 gives 25, while 5 at 10 gives 0.
				finalValue = initValue * iValue / 100L;
			}
			if (action.equals(ABS)) {
				// Ignores the value. Math.abs(Long.MIN_VALUE) stays negative.
				finalValue = Math.abs(initValue);
			}

			String newValue = Long.toString(finalValue);
			logResponseData(Messages.getString("VariablesManipulateTask.addNewVarMsg") + newName + Messages.getString("VariablesManipulateTask.varValMsg") + " = " + newValue);
			UserVariable.setUserVariable(newName, newValue);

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
