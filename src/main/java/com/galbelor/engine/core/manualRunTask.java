/*
 * Runs one task by title on its own thread. It resolves the task file, writes a header to the
 * activity, output and per-task logs, launches the task and keeps the result in exitCode. After
 * the run it may log a registration expiry warning and then sends the email notification for the
 * result. Exceptions are logged to the debug, output and task logs instead of propagating.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Registration;

import java.io.File;
import java.text.DateFormat;

class manualRunTask extends Thread
{
	private String taskTitle;
	private String taskPath;
	File taskLogFile;
	/**
	 * Read by callers after the thread ends; it stays 0 until run assigns the launch result, or 1
	 * when the task file is missing.
	 */
	public int exitCode = 0;
	
	
	public manualRunTask(String tt)
	{
		taskPath = "";
		taskTitle = "";
		taskTitle = tt;
		taskPath = ReadData.getTaskFilepath(taskTitle);
	}
	
	public void run()
	{
		try
		{
			// A title with no task file is not launched: it ends with 1, as RunTask.main ends it.
			if (!new File(taskPath).isFile())
			{
				String msg = Messages.getString("RunTask.extTasNotFndMsg") + taskTitle;
				Log.log(Log.out, msg);
				Log.log(Log.act, msg);
				exitCode = 1;
				return;
			}
			String taskType = ReadData.getPar(taskPath, "Task.TASK_TYPE");
			// The task type is used as a message key, so the header shows its localized name.
			String header = Messages.getString(taskType) + " - " + taskTitle + " - " + Messages.getString("RunTask.manRun");
			
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			
			Log.log(Log.act, header);
			Log.log(Log.out, header);
			Log.log(taskLogFile, header);

			Task task = new Task();
			exitCode = task.launchTask(taskPath, taskType, taskTitle);
			
			if (new Registration().expireWarning())
			{
				String days = DateFormat.getDateTimeInstance().format(new Registration().getExpireDate());
				String warning = Messages.getString("RunTask.remTriExpMsg") + days;
				Log.log(Log.out, warning);
				Log.log(Log.act, warning);
			}
			
			// The notification is sent for every launch result, failures included, but not after
			// the missing-file return or an exception.
			EmailNotifyCode.emailNotify(taskType, taskTitle, exitCode);
		}
		catch (Exception e)
		{
			Log.debug(e);
			Log.log(Log.out, e.getLocalizedMessage());
			Log.log(taskLogFile, e.getLocalizedMessage());
		}

	}
	
	
}
