/*
 * Repeats up to three follow-on tasks in a timed loop while a variable condition holds, on its own
 * thread. runTask resets loop-statistics dynamic variables, fills the fields through loadTaskData,
 * then on each pass re-tests the while condition, sleeps, and runs tasks 1 to 3 through TaskToRun
 * with optional continue and break checks between them. isConditionSatisfied evaluates all three
 * conditions by the same string, date-age and integer rules and records failures in the shared
 * exitCode field. Loop totals are written back only after the loop ends.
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

public class LogicWhileTask extends Thread{

	/**
	 * 0, 100 when loadTaskData fails, or 1 or 2 from a failed condition evaluation; a failure is
	 * not cleared later in the same run, so runTask returns it.
	 */
	public int exitCode = 0;

	private String task1ToRun;	//while task to run number 1

	private String task2ToRun;	//while task to run number 2

	private String task3ToRun;	//while task to run number 3

	private String taskType;

	private String taskTitle;		 /** the title of the task */

	String [] par;

	String header;						/** identifies a task in thrown logs */

	File taskLogFile;						/** log file for individual task responses */

	private String whileVariableName;

	private String whileVariableValue;

	private String whileComparisonValue;

	private String continueVariableName;

	private String continueVariableValue;

	private String continueComparisonValue;

	private String breakVariableName;

	private String breakVariableValue;

	private String breakComparisonValue;

	/**
	 * Iteration cap from par[8]; a missing or unparsable token gives 1000.
	 */
	private int maxLoops = 1000;

	/**
	 * Seconds slept at the start of each pass; loadTaskData overwrites it from par[7], falling
	 * back to 1.
	 */
	private int loopDelay = 60;

	/**
	 * Check point (1, 2 or 3) where the continue condition is tested; any other value, such as -1,
	 * disables the check. breakLocation below works the same way.
	 */
	private int continueLocation = -1;

	private int breakLocation = -1;




	public LogicWhileTask (String[] par)
	{
		this.par = par;
	}

	public void run()
	{
		this.runTask(par);
	}


	/**
	 * Main method to supervise task run
	 */
	int runTask(String [] par)
	{
		exitCode = 0;
		taskType = "TaskTypes.LOGIC_WHILE";

		taskTitle = par[0];
		header=Messages.getString(taskType)+" - "+taskTitle+" - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER+File.separator+taskTitle);

		// Set to their zero values so a reader during the run sees a fresh CurrentLoop; the totals
		// are filled in after the loop.
		VariableUtilities.setDynamicVariable(taskTitle+"::TotalLoops","0");
		VariableUtilities.setDynamicVariable(taskTitle+"::BreakFromLoop","false");
		VariableUtilities.setDynamicVariable(taskTitle+"::MaximumLoopsReached","false");
		VariableUtilities.setDynamicVariable(taskTitle+"::ContinueLoops","0");
		VariableUtilities.setDynamicVariable(taskTitle+"::CurrentLoop","0");


		if ((exitCode = loadTaskData(par))== 100)
			return exitCode;

		boolean breakFromLoop = false;
		boolean maximumLoopsReached = false;
		int totalContinueLoops = 0;

		int totalLoops = 0;
		// A false result, including one from a missing variable or a parse failure, ends the loop
		// normally; only exitCode tells the two apart.
		while(isConditionSatisfied(this.whileVariableName,this.whileVariableValue,this.whileComparisonValue))
		{
			// The cap is tested before the counter increments. With maxLoops 1000, the body
			// runs at most 1000 times before this trips.
			if(totalLoops>=this.maxLoops)
			{
				breakFromLoop = true;
				maximumLoopsReached = true;
				logResponseData("Maximum while loops exceeded. Breaking out of while loop.");
				break;
			}

			// The sleep precedes the tasks, so even the first pass waits loopDelay seconds; an
			// interrupt cuts the sleep short and the pass carries on.
			try{Thread.sleep(this.loopDelay * 1000);
			}catch(InterruptedException ie){}

			// Counted before the continue checks, so passes cut short by continue still count
			// toward TotalLoops and the maxLoops cap.
			totalLoops++;
			VariableUtilities.setDynamicVariable(taskTitle+"::CurrentLoop",Integer.toString(totalLoops));
			// Order in each pass: continue 1, task 1, continue 2, break 1, task 2, continue 3,
			// break 2, task 3, break 3, so where a continue and a break share a gap the continue
			// wins. continue returns to the while test, which reads the variable again.
			if((this.continueLocation == 1)&&(isConditionSatisfied(this.continueVariableName,this.continueVariableValue,this.continueComparisonValue)))
			{
				logResponseData("Continue condition satisfied before task 1");
				totalContinueLoops++;
				continue;
			}

			// A slot holding "All.none" or "none", in any letter case, is skipped.
			if (!task1ToRun.equalsIgnoreCase("All.none")&&!task1ToRun.equalsIgnoreCase("none"))
			{
				logResponseData("While loop running task:"+this.task1ToRun);
				TaskToRun ttr = new TaskToRun();
				ttr.monitoringTaskToRun(this.task1ToRun,taskLogFile);
			}

			if((this.continueLocation == 2)&&(isConditionSatisfied(this.continueVariableName,this.continueVariableValue,this.continueComparisonValue)))
			{
				logResponseData("Continue condition satisfied before task 2");
				totalContinueLoops++;
				continue;
			}

			if((this.breakLocation == 1)&&(isConditionSatisfied(this.breakVariableName,this.breakVariableValue,this.breakComparisonValue)))
			{
				logResponseData("break condition satisfied after task 1");
				breakFromLoop=true;
				break;
			}

			if (!task2ToRun.equalsIgnoreCase("All.none")&&!task2ToRun.equalsIgnoreCase("none"))
			{
				logResponseData("While loop running task:"+this.task2ToRun);
				TaskToRun ttr = new TaskToRun();
				ttr.monitoringTaskToRun(this.task2ToRun,taskLogFile);
			}

			if((this.continueLocation == 3)&&(isConditionSatisfied(this.continueVariableName,this.continueVariableValue,this.continueComparisonValue)))
			{
				logResponseData("Continue condition satisfied before task 3");
				totalContinueLoops++;
				continue;
			}

			if((this.breakLocation == 2)&&(isConditionSatisfied(this.breakVariableName,this.breakVariableValue,this.breakComparisonValue)))
			{
				logResponseData("break condition satisfied after task 2");
				breakFromLoop=true;
				break;
			}

			if (!task3ToRun.equalsIgnoreCase("All.none")&&!task3ToRun.equalsIgnoreCase("none") )
			{
				logResponseData("While loop running task:"+this.task3ToRun);
				TaskToRun ttr = new TaskToRun();
				ttr.monitoringTaskToRun(this.task3ToRun,taskLogFile);
			}

			if((this.breakLocation == 3)&&isConditionSatisfied(this.breakVariableName,this.breakVariableValue,this.breakComparisonValue))
			{
				logResponseData("break condition satisfied after task 3");
				breakFromLoop=true;
				break;
			}

		}
		// E.g. a condition that stays true with maxLoops 3 ends with TotalLoops 3, BreakFromLoop
		// true and MaximumLoopsReached true, since the fourth test trips the cap.
		VariableUtilities.setDynamicVariable(taskTitle+"::TotalLoops",Integer.toString(totalLoops));
		VariableUtilities.setDynamicVariable(taskTitle+"::BreakFromLoop",new Boolean(breakFromLoop).toString());
		VariableUtilities.setDynamicVariable(taskTitle+"::MaximumLoopsReached",new Boolean(maximumLoopsReached).toString());
		VariableUtilities.setDynamicVariable(taskTitle+"::ContinueLoops",Integer.toString(totalContinueLoops));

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
		// Tokens are read in order, so an array shorter than 16 makes one of par[9] to par[15]
		// throw and the load return 100; par[7], par[8], par[12] and par[16] have their own
		// fallbacks.
		try{

			whileVariableName = par[1];
			whileVariableValue = par[2];
			// The comparison values are resolved once here and stay fixed for every pass, while
			// the named variables are looked up afresh at each check.
			whileVariableValue = GetVariables.parseVariables(whileVariableValue);
			whileComparisonValue = par[3];
			task1ToRun = par[4];
			task2ToRun = par[5];
			task3ToRun = par[6];

			try{
				loopDelay = Integer.parseInt(par[7]);
			}catch(RuntimeException e){loopDelay=1;}

			try{
				maxLoops = Integer.parseInt(par[8]);
			}catch(RuntimeException e){maxLoops = 1000;}

			continueVariableName = par[9];
			continueVariableValue = par[10];
			continueVariableValue = GetVariables.parseVariables(continueVariableValue);
			continueComparisonValue = par[11];
			try{
				continueLocation = Integer.parseInt(par[12]);
			}catch(RuntimeException e){continueLocation = -1;}

			breakVariableName = par[13];
			breakVariableValue = par[14];
			breakVariableValue = GetVariables.parseVariables(breakVariableValue);
			breakComparisonValue = par[15];
			try{
				breakLocation = Integer.parseInt(par[16]);
			}catch(RuntimeException e){breakLocation = -1;}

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
	 * A null lookup sets exitCode 2; a parse or other failure sets 1; both return false.
	 */
	boolean isConditionSatisfied(String conditionVariableName,String conditionVariableValue,String conditionComparisonValue)
	{
		try{
			String term = conditionVariableName;
			String value = conditionVariableValue;
			String comparison = conditionComparisonValue;
			String propertyValue = "";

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

			// E.g. "5 m" with NEWER_THAN holds while the variable's date plus 5 minutes is still
			// after now; a missing or unknown unit means days.
			if ((comparison.equals("VariablesTask.OLDER_THAN"))||(comparison.equals("VariablesTask.NEWER_THAN"))){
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
				try{
					// Tried as epoch milliseconds, then the default date-time format, then the
					// date-only format; the last format tried is used in the log line.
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

			// Both sides must parse as int or the catch returns false with exitCode 1; an operator
			// other than =, !=, > or < returns true, so as the while condition it repeats the loop
			// until maxLoops.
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
