/*
 * Runs as a thread that reads a variable holding a date or time, shifts it by an offset, and
 * compares the result with the current time. run passes the parameter array to variablesDateTask,
 * which fills the fields through loadTaskData before MonitorVariable reads them. MonitorVariable
 * then parses the date and compares. A result of -100 starts the configured follow-up task unless
 * that task is "All.none". An optional output format also stores the parsed time as the task's
 * OutputTimestamp variable.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Contains methods to monitor a Date/Time variable as well as running a
 * conditional time monitoring.
 */
public class VariablesDateTask extends Thread {

	/**
	 * MonitorVariable acts only on NEWER_THAN and OLDER_THAN; any other comparison leaves its
	 * result at 0.
	 */
	public static final String EQUALS = "VariablesTask.EQUALS";
	public static final String CONTAINS = "VariablesTask.CONTAINS";
	public static final String STARTS_WITH = "VariablesTask.STARTS_WITH";
	public static final String ENDS_WITH = "VariablesTask.ENDS_WITH";
	public static final String GREATER_THAN = "VariablesTask.GREATER_THAN";
	public static final String LESS_THAN = "VariablesTask.LESS_THAN";
	public static final String BETWEEN = "VariablesTask.BETWEEN";
	public static final Object REGEX = "regex";
	public static final String NEWER_THAN = "VariablesTask.NEWER_THAN";
	public static final String OLDER_THAN = "VariablesTask.OLDER_THAN";
	public static final String ASCENDING_ORDER = "VariablesTask.ASCENDING_ORDER";
	public static final String DESCENDING_ORDER = "VariablesTask.DESCENDING_ORDER";

	String taskTitle;
	String taskType;
	String header;

	/** For logging task actions */
	File taskLogFile;

	String variableName;
	String variableValue;
	String comparisonValue;
	String taskToRun;
	String variableFormat;
	String outputFormat;

	/**
	 * Codes set here: 0 means no match, -100 condition met, 1 parse or runtime error, 2 variable
	 * missing, and 100 bad parameters.
	 */
	public int exitCode = 0;

	String[] par = null;

	public VariablesDateTask(String[] par) {
		this.par = par;
	}

	public void run() {
		variablesDateTask(par);
	}

	/**
	 * Starts the task
	 * 
	 * @param par
	 * @return int Zero for no errors, 100 for error.
	 */
	int variablesDateTask(String[] par) {
		// Reset so a reused object does not report a previous run's result.
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// Load parameter values
		exitCode = loadTaskData(par);
		if (exitCode == 100) {
			return exitCode;
		}

		exitCode = MonitorVariable();
		// Only -100 means the condition held; any other code, errors included, runs nothing
		// further.
		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")) {
			TaskToRun taskToRun = new TaskToRun();
			taskToRun.monitoringTaskToRun(this.taskToRun, taskLogFile);
		}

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
			variableValue = par[2];
			// Only the offset goes through variable substitution; the name, comparison, task and
			// formats are used as given. par needs at least six entries, or the catch below makes
			// the method return 100.
			variableValue = GetVariables.parseVariables(variableValue);
			comparisonValue = par[3];
			taskToRun = par[4];
			variableFormat = par[5];
			outputFormat = par.length > 6 ? par[6] : "";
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

		if (taskLogFile != null) {
			Log.log(taskLogFile, s);
		}
	}

	/**
	 * Monitors the variable
	 * 
	 */
	int MonitorVariable() {
		int x = 0;
		try {
			String variableNameValue = GetVariables.getValue(variableName);
			// An empty value for a name without "::" falls back to the name itself, so a literal
			// date can be given in place of a variable name.
			if (variableNameValue != null && variableNameValue.indexOf("::") == -1 && variableNameValue.length() == 0) {
				variableNameValue = variableName;
			}

			logResponseData(Messages.getString("VariablesTask.varEqMsg") + " = " + variableName + Messages.getString("VariablesTask.valEqMsg")
					+ variableNameValue);
			if (variableNameValue == null) {
				return 2;
			}

			// Offset text is "<amount> <unit>", for example "3 d". The amount must parse as an
			// int, or the outer catch returns 1.
			StringTokenizer st = new StringTokenizer(variableValue);
			int value = Integer.parseInt(st.nextToken());
			String field;
			try {
				field = st.nextToken();
			} catch (Exception e) {
				logResponseData(Messages.getString("VariablesTask.invPerErrMsg"));
				return 1;
			}

			// Unit "m" means minutes and "h" hours; any other unit, such as "d", means days.
			int calendarField = Calendar.DAY_OF_MONTH;
			if (field.equals("m")) {
				calendarField = Calendar.MINUTE;
			}
			if (field.equals("h")) {
				calendarField = Calendar.HOUR;
			}

			// Setup comparison initial date, lets assume a variable value
			// pattern
			Date modified = new Date();

			// "millis" is matched case-insensitively, and the value must then be epoch
			// milliseconds.
			if (variableFormat.toLowerCase().equals("millis")) {
				try {
					Long timeInMillis = Long.parseLong(variableNameValue);
					modified.setTime(timeInMillis);
				} catch (Exception e) {
					logResponseData("ERROR:  Invalid Millisecond value entered.  Variable Value : " + variableNameValue);
					return 1;
				}
			} else {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(variableFormat);
					ParsePosition pp = new ParsePosition(0);
					modified = sdf.parse(variableNameValue, pp);
				} catch (Exception e) {
					logResponseData("ERROR:  Invalid Simple Date Format pattern entered: " + variableFormat + " , for Variable Value : "
							+ variableNameValue);
					return 1;
				}
			}

			// Output the user specified format
			if (outputFormat.length() > 0) {
				// A formatting failure is only logged and does not stop the comparison.
				try {
					SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat);
					String outputTimestamp = outputFormatter.format(modified);
					VariableUtilities.setDynamicVariable(taskTitle + "::OutputTimestamp", outputTimestamp);
				} catch (Exception e) {
					logResponseData("Error:  Failed to output user specified formatted variable.  " + e.getMessage());
				}
			}
			Calendar modifiedDate = Calendar.getInstance();
			modifiedDate.setTime(modified);

			Calendar now = Calendar.getInstance();
			logResponseData(Messages.getString("VariablesTask.parDateMsg") + " = " + DateFormat.getDateTimeInstance().format(modified));

			// Example: a date two days ago with "3 d" becomes tomorrow after the add, which is
			// after now, so NEWER_THAN returns -100 while OLDER_THAN would return 0.
			if (comparisonValue.equals(NEWER_THAN)) {
				modifiedDate.add(calendarField, value);
				if (modifiedDate.after(now)) {
					x = -100;
				}
			} else if (comparisonValue.equals(OLDER_THAN)) {
				modifiedDate.add(calendarField, value);
				if (modifiedDate.before(now)) {
					x = -100;
				}
			}

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}

		return x;
	}

}
