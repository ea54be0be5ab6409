/*
 * Evaluates one condition on a named variable and, by the outcome, hands either the IF task or the
 * ELSE task to TaskToRun, on its own thread. variablesTask clears the ConditionSatisfied and
 * TaskRun dynamic variables, fills the fields from the token array through loadTaskData, then asks
 * ifConditionSatisfied for a verdict. ifConditionSatisfied compares by string, date-age or integer
 * rules and reports evaluation failures through the shared exitCode field rather than its return
 * value. Messages go through logResponseData to the main log and the task's log file.
 */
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

public class LogicIfTask extends Thread{

	/**
	 * After a run: 0 when no task was launched, -100 after launching one, 100 when loadTaskData
	 * fails, 1 or 2 when the condition could not be evaluated.
	 */
	public int exitCode = 0;

	private String ifTaskToRun;		  //task to run if condition is true

	private String elseTaskToRun;	  //task to run if condition is false

	private String taskType;

	private String taskTitle;		 /** the title of the task */

	String [] par;

	String header;						/** identifies a task in thrown logs */

	File taskLogFile;						/** log file for individual task responses */


	String variableName;

	String variableValue;

	String comparisonValue;



	public LogicIfTask (String[] par)
	{
		this.par = par;
	}

	public void run()
	{
		variablesTask(par);
	}


	/**
	 * Main method to supervise task run
	 */
	int variablesTask(String [] par)
	{
		exitCode = 0;
		taskType = "TaskTypes.LOGIC_IF";

		taskTitle = par[0];
		header=Messages.getString(taskType)+" - "+taskTitle+" - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER+File.separator+taskTitle);

		// Cleared first so a run that fails to load or evaluate leaves both variables empty
		// instead of holding an earlier run's values.
		VariableUtilities.setDynamicVariable(taskTitle+"::ConditionSatisfied","");
		VariableUtilities.setDynamicVariable(taskTitle+"::TaskRun","");

		if ((exitCode = loadTaskData(par))== 100)
			return exitCode;

		boolean satisfied = ifConditionSatisfied();
		// Testing exitCode separates a genuine false from a false caused by an evaluation failure,
		// which falls to the error branch with ConditionSatisfied left empty.
		if((satisfied==true)&&(exitCode==0)){
			VariableUtilities.setDynamicVariable(taskTitle+"::ConditionSatisfied","true");
			if (!ifTaskToRun.equalsIgnoreCase("All.none"))
			{
				logResponseData("IF condition satisfied. Running task:"+this.ifTaskToRun);
				VariableUtilities.setDynamicVariable(taskTitle+"::TaskRun",ifTaskToRun);
				TaskToRun ttr = new TaskToRun();
				ttr.monitoringTaskToRun(this.ifTaskToRun,taskLogFile);
				exitCode = -100;

			}else{
				logResponseData("IF condition satisfied, but No task will be run since 'Task to Run' field = none");

			}
		}else if((satisfied==false)&&(exitCode==0)){
			VariableUtilities.setDynamicVariable(taskTitle+"::ConditionSatisfied","false");
			if (!elseTaskToRun.equalsIgnoreCase("All.none"))
			{
				logResponseData("IF condition not satisfied. Running task:"+this.elseTaskToRun);
				VariableUtilities.setDynamicVariable(taskTitle+"::TaskRun",elseTaskToRun);
				TaskToRun ttr = new TaskToRun();
				ttr.monitoringTaskToRun(this.elseTaskToRun,taskLogFile);
				exitCode = -100;

			}else{
				logResponseData("IF condition NOT satisfied. No task will be run since 'Task to Run' field = none");

			}
		}else{
			logResponseData("Error in task");
		}


		return exitCode;
	}



	/**
	 * Assigns values to internal variables from parsed list provided
	 *
	 * @param par tokenized Strings from task line
	 * @return response code (0=no error)
	 */
	int loadTaskData(String[] par)
	{
		try{
			variableName = par[1];
			variableValue = par[2];
			// Only the comparison value goes through parseVariables; the name in par[1] is later
			// looked up as is.
			variableValue = GetVariables.parseVariables(variableValue);

			comparisonValue = par[3];

			ifTaskToRun = par[4];
			elseTaskToRun = par[5];


		}catch(Exception e)
		{
			Log.debug(e);
			return 100;
		}
		return 0;
	}

	/**
	 * Builds response message and logs
	 *
	 * @param in String to be incorporated into response message
	 */
	void logResponseData(String in)
	{
		String msg = header+in;
		Log.log(Log.out, msg);
		if(taskLogFile!=null)
		Log.log(taskLogFile, msg);
		return;
	}

	/**
	 * determines if condition satisfied
	 *
	 *
	 */
	boolean ifConditionSatisfied()
	{
		try{
			String term = variableName;
			String value = variableValue;
			String comparison = comparisonValue;
			String propertyValue = "";

			// A null lookup sets exitCode 2 and yields false, which variablesTask treats as an
			// error, not as an unmet condition.
			propertyValue = GetVariables.getValue(term);
			if(propertyValue==null )
			{
				logResponseData(Messages.getString("VariablesTask.varEqMsg")+" = "+term+Messages.getString("VariablesTask.valEqMsg")+propertyValue);
				exitCode = 2;
				return false;

			}else{
				logResponseData(Messages.getString("VariablesTask.varEqMsg")+" = "+term+Messages.getString("VariablesTask.valEqMsg")+propertyValue);
			}

			if (comparison.equals("VariablesTask.EQUALS")){
				return propertyValue.equals(value);
			}

			if (comparison.equals("VariablesTask.CONTAINS")){
				return propertyValue.indexOf(value)>-1;
			}

			if (comparison.equals("VariablesTask.STARTS_WITH")){
				return propertyValue.startsWith(value);
			}

			if (comparison.equals("VariablesTask.ENDS_WITH")){
				return propertyValue.endsWith(value);
			}

			if ((comparison.equals("VariablesTask.OLDER_THAN"))||(comparison.equals("VariablesTask.NEWER_THAN"))){
				// The value is an amount and an optional unit, e.g. "3 h" means 3 hours; "2" means
				// 2 days after logging a missing-unit message, and any unit other than m or h also
				// means days.
				StringTokenizer st = new StringTokenizer(value);
				int intValue = Integer.parseInt(st.nextToken());
				String type = "d";
				try{
					type = st.nextToken();
				}catch(Exception e){logResponseData(Messages.getString("VariablesTask.invPerErrMsg"));}
				int period = Calendar.DATE;
				if (type.equals("m"))
					period = Calendar.MINUTE;
				if (type.equals("h"))
					period = Calendar.HOUR;
				Date date = new Date();
				DateFormat df = DateFormat.getDateTimeInstance();
				// Read first as epoch milliseconds, then in the default date-time format, then the
				// date-only format; df keeps the last format tried, which the logged date then
				// uses.
				try{
					date.setTime(Long.parseLong(propertyValue));
				}catch(Exception e){
					try{
						date = df.parse(propertyValue);
					}catch(Exception f){
						try{
							df = DateFormat.getDateInstance();
							date = df.parse(propertyValue);
						}catch(Exception g){
							Log.debug(g);
							logResponseData(Messages.getString("VariablesTask.parVarErrMsg"));
							exitCode = 1;
							return false;
						}
					}
				}

				Calendar dateCal = Calendar.getInstance();
				dateCal.setTime(date);
				Calendar now = Calendar.getInstance();
				logResponseData(Messages.getString("VariablesTask.parDateMsg")+" = "+df.format(date));
				// Both tests shift the variable's date forward: date 10:00, value "3 h", now 14:00
				// gives 13:00, before now, so OLDER_THAN is true and NEWER_THAN false.
				if (comparison.equals("VariablesTask.NEWER_THAN"))
				{
					dateCal.add(period, intValue);
					return dateCal.after(now);

				}else if (comparison.equals("VariablesTask.OLDER_THAN"))
				{
					dateCal.add(period, intValue);
					return dateCal.before(now);
				}

			}

			// Both sides must parse as int or the outer catch sets exitCode 1; "12" > "7" is true,
			// "12" > "abc" fails.
			int intValue1 = Integer.parseInt(propertyValue);
			int intValue2 = Integer.parseInt(value);
			if (comparison.equals("=")){
				return intValue1==intValue2;

			}else if (comparison.equals("!=")){
				return intValue1!=intValue2;

			}else if (comparison.equals(">")){
				return intValue1>intValue2;

			}else if (comparison.equals("<")){
				return intValue1<intValue2;

			}else
			{
				// Any other operator string counts as satisfied once both values parse as
				// integers.
				exitCode = 0;
				return true;
			}



		}catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			exitCode = 1;
			return false;

		}
	}


}
