package com.galbelor.engine.mods.logic;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/*****************************************************************************
 * Run one of three tasks depending on the results of two conditions
 *****************************************************************************/

public class LogicIfAndOrTask extends Thread {

	/**
	 * 0 means no task ran. -100 means a branch task ran. 1 or 2 come from the condition checks,
	 * and 100 means the parameters could not be loaded.
	 */
	public int exitCode = 0;

	private String taskType;
	private String taskTitle;
	private String andTaskToRun;
	private String orTaskToRun;
	private String neitherTaskToRun;
	String header;
	String variableName1;
	String variableValue1;
	String comparisonValue1;
	String variableName2;
	String variableValue2;
	String comparisonValue2;

	File taskLogFile;
	String par[];

	/***************************************************************************
	 * Class constructor.
	 * 
	 * @param p_par
	 *            operating parameters
	 **************************************************************************/
	public LogicIfAndOrTask(String p_par[]) {
		// keep the parameter array
		par = p_par;
	}

	/***************************************************************************
	 * Method run.
	 **************************************************************************/
	public void run() {
		// The return value is dropped, so callers read exitCode.
		variablesTask(par);
	}

	/***************************************************************************
	 * Takes one of three actions depending on the results of two conditions.
	 * 
	 * @param par
	 *            operating parameters
	 * @0 task title
	 * @1v conditions 1 variable name
	 * @2v conditions 1 variable value
	 * @3le conditions 1 comparison
	 * @4v conditions 2 variable name
	 * @5v conditions 2 variable value
	 * @6le conditions 2 comparison
	 * @7 task to run when both conditions are true (none is valid)
	 * @8 task to run when either condition is true (none is valid)
	 * @9 task to run when both conditions are false (none is valid) Return
	 *          Codes
	 *               exitCode is set during condition evaluation
	 * @0
	 *          task ran as expected
	 * @-100
	 *          a task was run
	 * @100
	 *            error in task
	 **************************************************************************/
	int variablesTask(String par[]) {

		// Reset so that a code from an earlier run of this object cannot carry over.
		exitCode = 0;

		// get the task type
		taskType = "TaskTypes.LOGIC_IF_AND_OR";

		// get the task name
		taskTitle = par[0];

		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		// open the log file
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);

		// create variables that may be read by other tasks
		VariableUtilities.setDynamicVariable(taskTitle
				+ "::Condition1Satisfied", "");
		// Blank values mark a run that stopped before the conditions were saved, for example after
		// a load error.
		VariableUtilities.setDynamicVariable(taskTitle
				+ "::Condition2Satisfied", "");
		VariableUtilities.setDynamicVariable(taskTitle + "::TaskRun", "");

		// On a load error neither condition is tested and no task runs.
		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		// test both conditions
		boolean condition1Result = isConditionSatisfied(variableName1,
				variableValue1, comparisonValue1);
		// Both conditions are always evaluated, with no short-circuit, so both are logged and
		// saved. Either one may set exitCode.
		boolean condition2Result = isConditionSatisfied(variableName2,
				variableValue2, comparisonValue2);

		// save the result of both conditions
		VariableUtilities.setDynamicVariable(taskTitle
				+ "::Condition1Satisfied", new Boolean(condition1Result)
				.toString());
		// The results are saved before the exitCode check, so they are recorded even when an
		// evaluation error stops the task.
		VariableUtilities.setDynamicVariable(taskTitle
				+ "::Condition2Satisfied", new Boolean(condition2Result)
				.toString());

		// exit if exit code is greater than 0
		if (exitCode > 0)
			return exitCode;

		// if both conditions = true run the AND task
		if (condition1Result && condition2Result) {
			// A task is skipped only when the field equals "All.none", in any case.
			if (!andTaskToRun.equalsIgnoreCase("All.none")) {
				logResponseData("Both conditions satisfied. Running task:"
						+ andTaskToRun);

				// save the name of the task run
				VariableUtilities.setDynamicVariable(taskTitle + "::TaskRun",
						andTaskToRun);

				// run the AND task. exit code will be -100
				new TaskToRun().monitoringTaskToRun(andTaskToRun, taskLogFile);
				// -100 tells the caller that a branch task was started, whatever that task's own
				// result.
				exitCode = -100;
			} else
				logResponseData("Both conditions satisfied, but No task will be run since 'Task to Run' field = none");
		}

		// if both conditions = false run the neither task
		else if (!condition1Result && !condition2Result) {
			if (!condition1Result && !condition2Result) {
				if (!neitherTaskToRun.equalsIgnoreCase("All.none")) {
					logResponseData("Neither condition satisfied. Running task:"
							+ neitherTaskToRun);

					// save the name of the task run
					VariableUtilities.setDynamicVariable(taskTitle
							+ "::TaskRun", neitherTaskToRun);

					// run the neither task. exit code will be -100
					new TaskToRun().monitoringTaskToRun(neitherTaskToRun,
							taskLogFile);
					exitCode = -100;
				} else
					logResponseData("Neither condition satisfied. No task will be run since 'Task to Run' field = none");
			} else
				logResponseData("Error in task");
		}

		// if only one condition = true run the OR task
		else {
			// This branch is reached only when exactly one condition is true.
			if (!orTaskToRun.equalsIgnoreCase("All.none")) {
				logResponseData("OR condition satisfied. Running task:"
						+ orTaskToRun);

				// save the name of the task run
				VariableUtilities.setDynamicVariable(taskTitle + "::TaskRun",
						orTaskToRun);

				// run the OR task. exit code will be -100
				new TaskToRun().monitoringTaskToRun(orTaskToRun, taskLogFile);
				exitCode = -100;
			} else
				logResponseData("OR condition satisfied, but No task will be run since 'Task to Run' field = none");
		}

		return this.exitCode;
	}

	/***************************************************************************
	 * Loads task data from the parameter array.
	 * 
	 * @param par
	 * 
	 * @return an error code (0 is ok)
	 **************************************************************************/
	int loadTaskData(String par[]) {

		// Starts at 100, so a parameter array with fewer than ten entries ends the task as a load
		// error.
		int returnCode = 100;

		try {

			// get the variable name, value, and comparison condition
			variableName1 = par[1];
			variableValue1 = par[2];
			// Only the values go through variable substitution. Names and comparison keys are used
			// as given.
			variableValue1 = GetVariables.parseVariables(variableValue1);
			comparisonValue1 = par[3];

			// get the variable name, value, and comparison condition
			variableName2 = par[4];
			variableValue2 = par[5];
			variableValue2 = GetVariables.parseVariables(variableValue2);
			comparisonValue2 = par[6];

			// get the AND task to run
			andTaskToRun = par[7];

			// get the OR task to run
			orTaskToRun = par[8];

			// get the neither task to run
			neitherTaskToRun = par[9];

			// set result
			returnCode = 0;

		} catch (Exception e) {
			Log.debug(e);
		}

		return returnCode;
	}

	/***************************************************************************
	 * Method logResponseData. Log response data
	 * 
	 * @param s
	 **************************************************************************/
	void logResponseData(String s) {
		String logData = header + s;
		Log.log(Log.out, logData);
		if (taskLogFile != null)
			Log.log(taskLogFile, logData);
	}

	/***************************************************************************
	 * Returns true if the condition is satisfied
	 * 
	 * @param variableName
	 * @param variableValue
	 * @param comparisonValue
	 * 
	 * @return true if condition is satisfied
	 **************************************************************************/
	boolean isConditionSatisfied(String variableName, String variableValue,
			String comparisonValue) {

		// The order of the checks: a missing variable, strings, dates, then whole numbers. Any
		// exception gives false with exitCode 1.
		try {

			// get the property value
			String propertyValue = GetVariables.getValue(variableName);

			logResponseData(Messages.getString("VariablesTask.varEqMsg") + " = "
					+ variableName
					+ Messages.getString("VariablesTask.valEqMsg")
					+ propertyValue);

			boolean result = false;

			// if property value = null then set exitcode = 2 (handled
			// differently)
			if (propertyValue == null) {
				// A variable that is not found gives false with exitCode 2, which stops the task
				// before any branch runs.
				exitCode = 2;
				result = false;
			}

			// compare string values
			else if (comparisonValue.equals("VariablesTask.EQUALS"))
				result = propertyValue.equals(variableValue);

			else if (comparisonValue.equals("VariablesTask.CONTAINS"))
				result = (propertyValue.indexOf(variableValue) > -1);

			else if (comparisonValue.equals("VariablesTask.STARTS_WITH"))
				result = (propertyValue.startsWith(variableValue));

			else if (comparisonValue.equals("VariablesTask.ENDS_WITH"))
				result = (propertyValue.endsWith(variableValue));

			else {
				// compare date values
				if (comparisonValue.equals("VariablesTask.OLDER_THAN")
						|| comparisonValue.equals("VariablesTask.NEWER_THAN")) {

					// find the period number
					StringTokenizer st = new StringTokenizer(variableValue);
					// Expects "<count> [unit]", for example "2 h". When the unit is missing or
					// unknown, days are used.
					int pn = Integer.parseInt(st.nextToken());

					String pt = "d"; // set default period type to days

					// find the period type (m: minutes, d: days, h: hours)
					try {
						pt = st.nextToken();
					} catch (Exception e) {
						logResponseData(Messages
								.getString("VariablesTask.invPerErrMsg"));
					}
					int templateunit = Calendar.DATE;

					// set periodType
					if (pt.equals("m"))
						templateunit = Calendar.MINUTE;
					if (pt.equals("h"))
						templateunit = Calendar.HOUR;

					// create a date
					Date parameterDate = new Date();

					// get a date
					DateFormat df = DateFormat.getDateTimeInstance();

					// Tried in order: epoch milliseconds, local date-time, local date only. If all
					// three fail, the result is false with exitCode 1.
					try {
						// try to parse the parameter value as a long date
						parameterDate.setTime(Long.parseLong(propertyValue));
					} catch (Exception e) {
						try {
							// parse the parameter value using the local dateFormat
							parameterDate = df.parse(propertyValue);
						} catch (Exception e2) {
							try {
								// parse the parameter value using the local date-only
								// dateFormat
								df = DateFormat.getDateInstance();
								parameterDate = df.parse(propertyValue);
							} catch (Exception e3) {
								Log.debug(e3);
								logResponseData(Messages
										.getString("VariablesTask.parVarErrMsg"));
								exitCode = 1;
								return false;
							}
						}
					}

					// create a new template
					Calendar parameterTemplate = Calendar.getInstance();
					// load the template with the parameter date
					parameterTemplate.setTime(parameterDate);

					// create a new template for the current date
					Calendar currentTemplate = Calendar.getInstance();

					logResponseData(Messages.getString("VariablesTask.parDateMsg")
							+ " = " + df.format(parameterDate));

					// Example: stored 08:00 with "2 h" gives 10:00. At 09:00 it is newer, and at
					// 11:00 it is older.
					if (comparisonValue.equals("VariablesTask.NEWER_THAN")) {
						// add the period to the parameter date

						parameterTemplate.add(templateunit, pn);

						// if parameterDate plus the period is after now
						if (parameterTemplate.after(currentTemplate))
							return true;
						else
							return false;
					} else if (comparisonValue.equals("VariablesTask.OLDER_THAN")) {
						// add the period to the parameter date

						parameterTemplate.add(templateunit, pn);

						// if parameterDate plus the period is before now
						if (parameterTemplate.before(currentTemplate))
							return true;
						else
							return false;
					}
				}

				// assume we are going to compare numeric data
				int x1 = Integer.parseInt(propertyValue);
				// Both sides must parse as int, otherwise the catch gives false with exitCode 1.
				int x2 = Integer.parseInt(variableValue);

				if (comparisonValue.equals("="))
					result = (x1 == x2);

				else if (comparisonValue.equals("!="))
					result = (x1 != x2);

				else if (comparisonValue.equals(">"))
					result = (x1 > x2);

				else if (comparisonValue.equals("<"))
					result = (x1 < x2);

				else {
					result = true;
				}
			}

			return result;

		} catch (Exception e) {

			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			exitCode = 1;

			return false;

		}

	}

}
