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
 * Runs up to three tasks in a counted for loop, with optional continue and
 * break conditions. A delay may be inserted between loops.
 *****************************************************************************/

public class LogicForTask extends Thread {

	/**
	 * Set during condition checks: 1 when a check cannot be evaluated, 2 when its variable is not
	 * found. runTask sets it to 100 when the parameters cannot be loaded. runTask returns it, and
	 * it stays readable after run() ends.
	 */
	public int exitCode = 0;

	private String taskType;
	private String taskTitle;
	String header;

	private int startValue;
	private int endValue;
	private int incrementValue;
	
	private String task1ToRun;
	private String task2ToRun;
	private String task3ToRun;
	private int maxLoops = 1000;
	private int loopDelay = 60;
	private int continueLocation = -1;
	private int breakLocation = -1;
	private String continueVariableName;
	private String continueVariableValue;
	private String continueComparisonValue;
	private String breakVariableName;
	private String breakVariableValue;
	private String breakComparisonValue;

	File taskLogFile;
	String par[];

	/***************************************************************************
	 * Class constructor.
	 * 
	 * @param p_par
	 *            operating parameters
	 **************************************************************************/
	public LogicForTask(String p_par[]) {
		// keep the parameter array
		par = p_par;
	}

	/***************************************************************************
	 * Method run.
	 **************************************************************************/
	public void run() {
		// The return value is dropped here, so callers of the thread read exitCode instead.
		runTask(par);
	}

	/***************************************************************************
	 * Runs up to three tasks in a counted for loop, with optional continue and
	 * break conditions. A delay may be inserted between loops.
	 * 
	 * @param par
	 *            operating parameters
	 * @0 task title
	 * @1 start value
	 * @2 end value
	 * @3 increment value
	 * @4 task to run in loop (none is valid)
	 * @5 task to run in loop (none is valid)
	 * @6 task to run in loop (none is valid)
	 * @7i delay in seconds
	 * @8i max loops
	 * @9v continue variable name
	 * @10v continue variable value
	 * @11le continue comparison
	 * @12i continue location
	 * @13v break variable name
	 * @14v break variable value
	 * @15le break comparison
	 * @16i break location Return Codes
	 *               exitCode is set during condition evaluation
	 * @0
	 *          task ran as expected
	 * @100
	 *            error in task
	 **************************************************************************/
	int runTask(String par[]) {

		int returnCode = 0;

		// get the task type
		taskType = "TaskTypes.LOGIC_FOR";

		// get the task name
		taskTitle = par[0];

		// Every log line is prefixed with this header. It is set before loadTaskData so that load
		// errors are logged with it.
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		// open the log file
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);

		// create variables that may be read by other tasks
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalLoops", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::BreakFromLoop",
				"false");
		VariableUtilities.setDynamicVariable(taskTitle
				+ "::MaximumLoopsReached", "false");
		VariableUtilities
				.setDynamicVariable(taskTitle + "::ContinueLoops", "0");
		// CurrentLoop and CurrentValue are only updated inside the loop, so they stay at 0 when
		// start >= end gives no iterations.
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentLoop", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentValue", "0");

		// load task data
		returnCode = exitCode = loadTaskData(par);
		// On a load error the variables keep the reset values written above and no loop runs.
		if (returnCode == 100)
			return returnCode;

		// initialize flags. these values will be saved as variables
		boolean breakFromLoop = false;
		boolean maximumLoopsReached = false;
		int continueLoops = 0;
		int totalLoops = 0;

		// loop from the start value to the end value
		// check maximum loops reached
		for (int j = startValue; j < endValue; j += incrementValue) {
			// Only the loop count is checked here, never j. With an increment of zero or less the
			// for condition stays true, so this check or a break condition is the only way out.
			// Example: start 0, end 10, increment 3 gives j = 0, 3, 6, 9, which is four loops.
			if (totalLoops >= maxLoops) {
				breakFromLoop = true;
				maximumLoopsReached = true;
				logResponseData("Maximum while loops exceeded. Breaking out of while loop.");
				break;
			}

			// delay
			try {
				// The delay is in seconds and comes before each pass, including the first. An
				// interrupt only cuts the wait short, and the pass still runs.
				Thread.sleep(loopDelay * 1000);
			} catch (InterruptedException e) {
			}

			// keep track of how many loops
			totalLoops++;

			// reset current loop
			VariableUtilities.setDynamicVariable(taskTitle + "::CurrentLoop",
					Integer.toString(totalLoops));

			// save current value
			VariableUtilities.setDynamicVariable(taskTitle + "::CurrentValue",
					Integer.toString(j));

			// j is logged after CurrentValue is saved, so the log and the variable show the same
			// value.
			logResponseData("For loop: current value:" + Integer.toString(j));

			// Testing the Continue Condition before Task 1
			if (continueLocation == 1
					&& isConditionSatisfied(continueVariableName,
							continueVariableValue, continueComparisonValue)) {
				// A continue skips the rest of this pass, but the pass was already counted in
				// totalLoops and j still advances.
				logResponseData("Continue condition satisfied before task 1");
				continueLoops++;
				// continueLoops counts skipped passes. It is saved as ContinueLoops after the
				// loop.
				continue;
			} // end of Continue Condition before Task 1

			// run the first task
			if (!task1ToRun.equalsIgnoreCase("All.none")
					&& !task1ToRun.equalsIgnoreCase("none")) {

				// A task field of "none" or "All.none", in any case, runs nothing at this
				// position.
				logResponseData("For loop running task:" + task1ToRun);
				new TaskToRun().monitoringTaskToRun(task1ToRun, taskLogFile);
			}

			// Testing the Continue Condition before Task 2
			if (continueLocation == 2
					&& isConditionSatisfied(continueVariableName,
							continueVariableValue, continueComparisonValue)) {
				logResponseData("Continue condition satisfied before task 2");
				continueLoops++;
				continue;
			} // end of Continue Condition before Task 2

			// Testing the Break Condition after Task 1
			if (breakLocation == 1
					&& isConditionSatisfied(breakVariableName,
							breakVariableValue, breakComparisonValue)) {
				// A break leaves the for loop at once, so the later tasks in this pass do not run.
				logResponseData("break condition satisfied after task 1");
				breakFromLoop = true;
				break;
			} // end of Break Condition after Task 1

			// run the second task
			if (!task2ToRun.equalsIgnoreCase("All.none")
					&& !task2ToRun.equalsIgnoreCase("none")) {
				logResponseData("For loop running task:" + task2ToRun);
				new TaskToRun().monitoringTaskToRun(task2ToRun, taskLogFile);
			}

			// Testing the Continue Condition before Task 3
			if (continueLocation == 3
					&& isConditionSatisfied(continueVariableName,
							continueVariableValue, continueComparisonValue)) {
				logResponseData("Continue condition satisfied before task 3");
				continueLoops++;
				continue;
			} // end of Continue Condition before Task 3

			// Testing the Break Condition after Task 2
			if (breakLocation == 2
					&& isConditionSatisfied(breakVariableName,
							breakVariableValue, breakComparisonValue)) {
				logResponseData("break condition satisfied after task 2");
				breakFromLoop = true;
				break;
			} // end of Break Condition after Task 2

			// run the third task
			if (!task3ToRun.equalsIgnoreCase("All.none")
					&& !task3ToRun.equalsIgnoreCase("none")) {
				logResponseData("For loop running task:" + task3ToRun);
				new TaskToRun().monitoringTaskToRun(task3ToRun, taskLogFile);
			}

			// Testing the Break Condition after Task 3
			if (breakLocation == 3
					&& isConditionSatisfied(breakVariableName,
							breakVariableValue, breakComparisonValue)) {
				logResponseData("break condition satisfied after task 3");
				breakFromLoop = true;
				break;
			} // end of Break Condition after Task 3

		} // end of for loop

		// save variables that may be read by other tasks
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalLoops",
				Integer.toString(totalLoops));
		// The totals are written only after the loop. CurrentLoop and CurrentValue keep the values
		// of the last pass.
		VariableUtilities.setDynamicVariable(taskTitle + "::BreakFromLoop",
				new Boolean(breakFromLoop).toString());
		VariableUtilities.setDynamicVariable(taskTitle
				+ "::MaximumLoopsReached", new Boolean(maximumLoopsReached)
				.toString());
		VariableUtilities.setDynamicVariable(taskTitle + "::ContinueLoops",
				Integer.toString(continueLoops));

		// A failed condition check does not stop the loop. Its 1 or 2 only shows up in this return
		// value.
		return exitCode;
	}

	/***************************************************************************
	 * Loads task data from the parameter array.
	 * 
	 * @param par
	 * 
	 * @return an error code (0 is ok)
	 **************************************************************************/
	int loadTaskData(String par[]) {

		// Starts at 100, so any exception the inner handlers do not catch leaves the task marked
		// as failed. One example is a parameter array too short for par[4] to par[16].
		int returnCode = 100;

		try {
			// get start value
			try {
				// Start, end and increment go through variable substitution before parsing, so
				// they may name variables. A value that is not an integer is a load error.
				startValue = Integer.parseInt(GetVariables.parseVariables(par[1]));
			} catch (RuntimeException ex) {
				logResponseData("Error in Start Value: " + par[1]);
				return 100;
			}
			// get end value
			try {
				endValue = Integer.parseInt(GetVariables.parseVariables(par[2]));
			} catch (RuntimeException ex) {
				logResponseData("Error in End Value: " + par[2]);
				return 100;
			}
			
			// get the increment value
			try {
				incrementValue = Integer.parseInt(GetVariables.parseVariables(par[3]));
			} catch (RuntimeException ex) {
				logResponseData("Error in Increment Value: " + par[3]);
				return 100;
			}
						
			// get the tasks to run
			task1ToRun = par[4];
			task2ToRun = par[5];
			task3ToRun = par[6];

			// get the delay
			try {
				// Delay and max loops are parsed as given, with no substitution. A bad delay falls
				// back to 1 second, not to the field default of 60.
				loopDelay = Integer.parseInt(par[7]);
			} catch (RuntimeException ex) {
				loopDelay = 1;
			}

			// get the maximum number of loops through the for...
			try {
				maxLoops = Integer.parseInt(par[8]);
			} catch (RuntimeException ex) {
				maxLoops = 1000;
			}

			// get the variable name, value, and comparison condition
			continueVariableName = par[9];
			continueVariableValue = par[10];
			continueVariableValue = GetVariables
					.parseVariables(continueVariableValue);
			continueComparisonValue = par[11];

			// get the continue location
			try {
				// Only 1, 2 and 3 match a position in the loop. Any other value, including -1 when
				// parsing fails, turns the check off.
				continueLocation = Integer.parseInt(par[12]);
			} catch (RuntimeException ex) {
				continueLocation = -1;
			}

			// get the variable name, value, and comparison condition
			breakVariableName = par[13];
			breakVariableValue = par[14];
			breakVariableValue = GetVariables
					.parseVariables(breakVariableValue);
			breakComparisonValue = par[15];

			// get the break location
			try {
				breakLocation = Integer.parseInt(par[16]);
			} catch (RuntimeException ex) {
				breakLocation = -1;
			}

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
		// header is set at the start of runTask, so calls made before that would log with a "null"
		// prefix.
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

		// The order of the checks: a missing variable first, then the string comparisons, then
		// dates, then whole numbers. Any exception gives false and sets exitCode to 1.
		try {

			// get the property value
			String propertyValue = GetVariables.getValue(variableName);

			logResponseData(Messages.getString("VariablesTask.varEqMsg") + " = "
					+ variableName
					+ Messages.getString("VariablesTask.valEqMsg")
					+ propertyValue);

			boolean result = false;

			// if property value = null then set exitcode = 2 (handled differently)
			if (propertyValue == null) {
				// A variable that is not found is not an exception. It gives false and exitCode 2.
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
					// The value must be "<count> [unit]", for example "30 m". The count must be an
					// integer, or the outer catch returns false.
					int pn = Integer.parseInt(st.nextToken());

					String pt = "d";	// set default period type to days
					
					// find the period type (m: minutes, d: days, h: hours)
					try {
						// When the unit is missing, days are used after logging. Any unit other
						// than "m" or "h" also counts as days.
						pt = st.nextToken();
					} catch (Exception e) {
						logResponseData(Messages.getString("VariablesTask.invPerErrMsg"));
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

					// The stored value is tried as epoch milliseconds first, then as a local
					// date-time, then as a local date only. If all three fail, the result is false
					// with exitCode 1.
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
								logResponseData(Messages.getString("VariablesTask.parVarErrMsg"));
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

					logResponseData(Messages.getString("VariablesTask.parDateMsg") + " = "
							+ df.format(parameterDate));

					// Example: stored 10:00 with "30 m" gives 10:30. At 10:20 it is newer, and at
					// 10:40 it is older.
					if (comparisonValue.equals("VariablesTask.NEWER_THAN")) {
						// add the period to the parameter date

						parameterTemplate.add(templateunit, pn);

						// if parameterDate plus the period is after now
						if (parameterTemplate.after(currentTemplate))
							return true;
						else
							return false;
					} 
					else if (comparisonValue.equals("VariablesTask.OLDER_THAN")) {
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
				int parameterValue = Integer.parseInt(propertyValue);
				int x2 = Integer.parseInt(variableValue);

				// Both sides must parse as int. Only "=", "!=", ">" and "<" are compared here.
				if (comparisonValue.equals("="))
					result = (parameterValue == x2);
				else if (comparisonValue.equals("!="))
					result = (parameterValue != x2);
				else if (comparisonValue.equals(">"))
					result = (parameterValue > x2);
				else if (comparisonValue.equals("<"))
					result = (parameterValue < x2);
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
