package com.galbelor.engine.mods.tasksequence;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs a task sequence: the enabled steps in order, each through RunScriptTask.
 *
 * par[1] number of steps, par[2] step titles joined by ",", par[3] e-mail notification per step,
 * par[4] start step (1-based number or title, "" for the first), par[5] anything but "false" makes
 * the exit code of a sequence that ends at a stop or skip rule the number of that step (else 0).
 * The step options are in the sequence's own task file, keyed by step title followed by one of the
 * key suffixes below.
 *
 * Exit codes: 0 all steps done, 99 stopped by the task stopper, 100 bad parameters or step options,
 * 101 a step's task file was not found, or the step number described above.
 */
public class TaskSequenceTask extends Thread
{
	public static final String stepEnabledKey = "_stepEnabled";
	public static final String terminateTimeKey = "_terminateTime";
	public static final String skipToStepKey = "_skipToStep";
	public static final String skipToStepExitCodeCriteriaKey = "_skipToStepExitCodeCriteria";
	public static final String skipToStepExitCodeValueKey = "_skipToStepExitCodeValue";
	public static final String skipToStepNumberOrTitleKey = "_skipToStepNumberOrTitle";
	public static final String rerunStepKey = "_rerunStep";
	public static final String rerunExitCodeCriteriaKey = "_rerunExitCodeCriteria";
	public static final String rerunExitCodeValueKey = "_rerunExitCodeValue";
	public static final String numberOfRerunsKey = "_numberOfReruns";
	public static final String delayBetweenRerunsKey = "_delayBetweenReruns";
	public static final String alwaysStopScriptAtThisStepKey = "_alwaysStopScriptAtThisStep";

	public int exitCode;
	private String[] par;
	private TaskStopper taskStopper;
	private String taskTitle;
	private String taskType;
	private String stepTaskTitle;
	private String stepTaskType;
	private int currentStep;
	private File taskLogFile;
	private Properties props;

	public TaskSequenceTask(String[] par, TaskStopper ts)
	{
		this.par = par;
		this.taskStopper = ts;
	}

	@Override
	public void run()
	{
		exitCode = runSteps();
	}

	private int runSteps()
	{
		taskTitle = par[0];
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		props = UtilityMethods.loadProperties(ReadData.getTaskFilepath(taskTitle));
		taskType = props.getProperty("Task.TASK_TYPE", "TaskTypes.TASK_SEQUENCE");
		try
		{
			int total = Integer.parseInt(par[1].trim());
			Vector<String> steps = UtilityMethods.getTokens2(par[2], ",");
			boolean emailNotify = par[3].equals("true");
			boolean stepNumberExitCode = !par[5].equals("false");
			int start = par[4].trim().equals("") ? 0 : getStep(par[4].trim(), steps);
			if (steps.size() < total || start < 0 || (start >= total && total > 0))
			{
				logResponseData("Invalid steps or start step: " + par[1] + " , " + par[2] + " , " + par[4]);
				return 100;
			}
			int reruns = 0;
			for (int i = start; i < total; i++)
			{
				if (taskStopper != null && taskStopper.checkPoint() == TaskStopper.SHOULD_STOP)
				{
					taskStopper.setTaskStopped(true);
					return 99;
				}
				currentStep = i;
				stepTaskTitle = steps.get(i);
				String stepPath = getTaskFilepath(stepTaskTitle);
				if (stepPath.equals(""))
				{
					logResponseData("Step " + (i + 1) + " : task not found : " + stepTaskTitle);
					return 101;
				}
				stepTaskType = ReadData.getPar(stepPath, "Task.TASK_TYPE");
				String step = "Step = " + (i + 1) + " , Run = " + (reruns + 1) + " : " + Messages.getString(stepTaskType) + " : " + stepTaskTitle;
				logResponseData(step);
				Log.log(Log.act, Messages.getString(taskType) + " - " + taskTitle + " - " + step);
				if (!option(stepEnabledKey, "false").equals("true"))
				{
					logResponseData("Step is disabled");
					continue;
				}

				// A step that runs past its terminate time is left running; its exit code stays 102.
				RunScriptTask rs = new RunScriptTask(this, emailNotify);
				rs.start();
				rs.join(Long.parseLong(option(terminateTimeKey, "5")) * 60000);
				int code = rs.exitCode;
				logResponseData(Messages.getString(stepTaskType) + " : " + stepTaskTitle + " : exit code = " + code);

				// Rules in this order: rerun while reruns remain, then always-stop, then skip.
				if (option(rerunStepKey, "false").equals("true") && matches(code, option(rerunExitCodeCriteriaKey, "="), option(rerunExitCodeValueKey, "0"))
						&& reruns < Integer.parseInt(option(numberOfRerunsKey, "0")))
				{
					long delay = Long.parseLong(option(delayBetweenRerunsKey, "1"));
					logResponseData("Rerunning step in " + delay + " minute(s)");
					Thread.sleep(delay * 60000);
					reruns++;
					i--;
					continue;
				}
				reruns = 0;
				if (option(alwaysStopScriptAtThisStepKey, "false").equals("true"))
				{
					logResponseData("Sequence stops at this step");
					return stepNumberExitCode ? i + 1 : 0;
				}
				if (option(skipToStepKey, "false").equals("true") && matches(code, option(skipToStepExitCodeCriteriaKey, "="), option(skipToStepExitCodeValueKey, "0")))
				{
					// A target that is this step, not found or past the last step ends the sequence.
					int target = getStep(option(skipToStepNumberOrTitleKey, "100").trim(), steps);
					if (target == i || target < 0 || target >= total)
					{
						logResponseData("Sequence ends: skip target is this step or outside the sequence");
						return stepNumberExitCode ? i + 1 : 0;
					}
					logResponseData("Skipping to step " + (target + 1));
					i = target - 1;
				}
			}
			return 0;
		}
		catch (Exception e)
		{
			// A number that does not parse, in par or in the step options, ends up here.
			Log.debug(e);
			logResponseData(e.toString());
			return 100;
		}
	}

	/**
	 * 0-based index of a 1-based step number, or of the first step with this title; -1 if neither.
	 */
	private int getStep(String numberOrTitle, Vector<String> steps)
	{
		try
		{
			return Integer.parseInt(numberOrTitle) - 1;
		}
		catch (NumberFormatException e)
		{
			return steps.indexOf(numberOrTitle);
		}
	}

	private String option(String key, String defaultValue)
	{
		return props.getProperty(stepTaskTitle + key, defaultValue).trim();
	}

	private static boolean matches(int code, String criteria, String value)
	{
		int v = Integer.parseInt(value);
		return (criteria.equals("=") && code == v) || (criteria.equals("!=") && code != v)
				|| (criteria.equals(">") && code > v) || (criteria.equals("<") && code < v);
	}

	String getTaskType()
	{
		return taskType;
	}

	String getTaskTitle()
	{
		return taskTitle;
	}

	String getStepTaskTitle()
	{
		return stepTaskTitle;
	}

	String getStepTaskType()
	{
		return stepTaskType;
	}

	int getCurrentStep()
	{
		return currentStep;
	}

	String getTaskFilepath(String stepTitle)
	{
		return ReadData.getTaskFilepath(stepTitle);
	}

	void logResponseData(String text)
	{
		Log.log(Log.out, text);
		Log.log(taskLogFile, text);
	}
}
