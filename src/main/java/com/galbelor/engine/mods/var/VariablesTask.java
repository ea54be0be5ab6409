/*
 * Checks a named variable's current value against an expected value and, when the check holds,
 * starts a follow-up task. variablesTask loads the parameters, then MonitorVariable fetches the
 * value and applies one comparison: string equality, containment, prefix or suffix, a date age
 * check, or an integer operator. A result of -100 means the condition held, and it triggers
 * TaskToRun unless the task name is "All.none". Other results are 0 (no match), 1 (exception or
 * unparsable date), 2 (variable has no value) and 100 (bad parameters).
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class VariablesTask extends Thread {

	/**
	 * Set from the return value of variablesTask and read by callers after the thread finishes.
	 */
	public int exitCode = 0;
	String[] par;
	String taskType;
	String taskTitle;
	String variableName;
	String header;
	String comparisonValue;
	String taskToRun;
	String variableValue;

	public static final Object REGEX = "regex";

	File taskLogFile;

	/**
	 * Compared with par[3]; values other than these named options fall through to the numeric
	 * operators "=", "!=", ">" and "<".
	 */
	public static final String NEWER_THAN = "VariablesTask.NEWER_THAN";
	public static final String OLDER_THAN = "VariablesTask.OLDER_THAN";
	public static final String EQUALS = "VariablesTask.EQUALS";
	public static final String CONTAINS = "VariablesTask.CONTAINS";
	public static final String STARTS_WITH = "VariablesTask.STARTS_WITH";
	public static final String ENDS_WITH = "VariablesTask.ENDS_WITH";

	public static final String ASCENDING_ORDER = "VariablesTask.ASCENDING_ORDER";
	public static final String DESCENDING_ORDER = "VariablesTask.DESCENDING_ORDER";
	public static final String LESS_THAN = "VariablesTask.LESS_THAN";
	public static final String GREATER_THAN = "VariablesTask.GREATER_THAN";
	public static final String BETWEEN = "VariablesTask.BETWEEN";

	public VariablesTask(String[] par) {
		this.par = par;
	}

	public void run() {
		variablesTask(this.par);
	}

	int variablesTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES";
		taskTitle = par[0];

		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		exitCode = loadTaskData(par);

		if (exitCode == 100) {
			// ---Exception occurred, return exitCode 100.---
		} else {
			exitCode = MonitorVariable();

			if (exitCode == -100) {
				if (!taskToRun.equalsIgnoreCase("All.none")) {
					new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
				}
			}
		}

		return exitCode;
	}

	/**
	 * par holds title, variable name, expected value (variables expanded), comparison and task to
	 * run; a short array throws and yields 100.
	 */
	int loadTaskData(String[] par) {
		try {
			variableName = par[1];

			variableValue = par[2];

			variableValue = GetVariables.parseVariables(variableValue);

			comparisonValue = par[3];

			taskToRun = par[4];
			return 0;
		} catch (Exception ex) {
			Log.debug(ex);
			return 100;
		}
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		if (taskLogFile != null) {
			Log.log(taskLogFile, message);
		}
	}

	/**
	 * Each branch returns -100 when the condition holds and 0 otherwise.
	 */
	int MonitorVariable() {
		try {
			String propertyValue = GetVariables.getValue(variableName);

			logResponseData(Messages.getString("VariablesTask.varEqMsg") + " = " + variableName + Messages.getString("VariablesTask.valEqMsg")
					+ propertyValue);

			if (propertyValue == null) {
				return 2;
			} 
			
			if (comparisonValue.equals(EQUALS)) {
				if (propertyValue.equals(variableValue)) {
					return -100;
				} else {
					return 0;
				}
			} 
			else if (comparisonValue.equals(CONTAINS)) {
				if (propertyValue.indexOf(variableValue) > -1) {
					return -100;
				} else {
					return 0;
				}
				
			} 
			else if (comparisonValue.equals(STARTS_WITH)) {
				if (propertyValue.startsWith(variableValue)) {
					return -100;
				} else {
					return 0;
				}
			} 
			else if (comparisonValue.equals(ENDS_WITH)) {
				if (propertyValue.endsWith(variableValue)) {
					return -100;
				} else {
					return 0;
				}
			} 
			else if (comparisonValue.equals(OLDER_THAN) || comparisonValue.equals(NEWER_THAN)) {
				// The expected value reads as an amount and an optional unit, such as "5 h"; the
				// unit "m" means minutes, "h" means hours, and anything else, or no unit, means
				// days.
				StringTokenizer st = new StringTokenizer(variableValue);
				int value = Integer.parseInt(st.nextToken());
				String field = "d";
				try {
					field = st.nextToken();
				} catch (Exception ex) {
					// No timeframe was given. Just use default value.
					logResponseData(Messages.getString("VariablesTask.invPerErrMsg"));
				}

				int calendarField = Calendar.DAY_OF_MONTH;
				if (field.equals("m")) {
					calendarField = Calendar.MINUTE;
				}
				if (field.equals("h")) {
					calendarField = Calendar.HOUR;
				}

				Date modified = new Date();
				DateFormat df = DateFormat.getDateTimeInstance();

				// The stored value is tried as epoch milliseconds, then as a default-locale
				// date-time, then as a date only; if all three fail, the result is 1.
				try {
					modified.setTime(Long.parseLong(propertyValue));// Format
																	// of
																	// date
																	// is
																	// milliseconds
																	// since
																	// 1970
				} catch (Exception e) {
					try {
						modified = df.parse(propertyValue);
					} catch (Exception ex) {
						try {
							df = DateFormat.getDateInstance();
							modified = df.parse(propertyValue);
						} catch (Exception exx) {
							Log.debug(exx);

							logResponseData(Messages.getString("VariablesTask.parVarErrMsg"));
							return 1;
						}

					}

				}

				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);

				Calendar now = Calendar.getInstance();

				logResponseData(Messages.getString("VariablesTask.parDateMsg") + " = " + df.format(modified));

				// Example: modified at 10:00 with "2 h" gives 12:00; at 13:00 that is before now,
				// so the value is older than two hours and the result is -100.
				if (comparisonValue.equals(OLDER_THAN)) {
					modifiedDate.add(calendarField, +value);
					if (modifiedDate.before(now)) {
						return -100;
					} else {
						return 0;
					}
				} 
				else if (comparisonValue.equals(NEWER_THAN)) {
					// Holds when modified time plus the amount is still in the future, that is,
					// when the change is recent enough.
					modifiedDate.add(calendarField, +value);
					if (modifiedDate.after(now)) {
						return -100;
					} 
					else {
						return 0;
					}
				}

			}

			// Numeric comparison
			int intPropertyValue = Integer.parseInt(propertyValue);
			// Both sides must be integers; otherwise the exception is caught and the result is 1,
			// even for an unknown operator.
			int intVariableValue = Integer.parseInt(variableValue);
			if (comparisonValue.equals("=")) {
				if (intPropertyValue == intVariableValue) {
					return -100;
				} 
				else {
					return 0;
				}
			} 
			else if (comparisonValue.equals("!=")) {
				if (intPropertyValue != intVariableValue) {
					return -100;
				} 
				else {
					return 0;
				}
			} 
			else if (comparisonValue.equals(">")) {
				if (intPropertyValue > intVariableValue) {
					return -100;
				} 
				else {
					return 0;
				}
				
			} 
			else if (comparisonValue.equals("<")) {
				if (intPropertyValue < intVariableValue) {
					return -100;
				} 
				else {
					return 0;
				}

			}

			// An operator other than the four handled yields no match.
			return 0;

		} catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
			return 1;
		}
	}

} // End VariablesTask Task Thread.
