/*
 * Checks the run permit and starts the named task on a manualRunTask thread. main is the entry
 * point for a separate JVM: it validates the title argument and task file, waits for the thread,
 * and exits with its exitCode. The instance methods either start the task without waiting or join
 * it and return its exit code.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Registration;

import java.io.File;

/**
 * This class is used to run task in a separate JVM instance than the one that
 * the scheduler runs in.
 */
public class RunTask {
	/**
	 * Set to true only by main, so code in this JVM can tell it runs as a task runner.
	 */
	public static boolean isTaskRunnerTask = false;

	public static void main(String[] args) {
		try {
			isTaskRunnerTask = true;
			Registration RT = new Registration();
			if (!RT.runPermit()) {
				Log.log(Log.out, Messages.getString("RunTask.triPerExpMsg"));
				Log.log(Log.act, Messages.getString("RunTask.triPerExpMsg"));
				System.exit(1);
			}
			// Each failed check logs to both the out and act logs and exits with status 1.
			if (args.length == 0) {
				String msg = Messages.getString("RunTask.extNoTasMsg");
				Log.log(Log.out, msg);
				Log.log(Log.act, msg);
				System.exit(1);
			}
			String taskTitle = args[0];
			String taskPath = ReadData.getTaskFilepath(taskTitle);
			File f = new File(taskPath);
			// ReadData resolves the path from the title; a directory or a missing file ends the
			// run.
			if (!f.isFile()) {
				String msg = Messages.getString("RunTask.extTasNotFndMsg")
						+ args[0];
				Log.log(Log.out, msg);
				Log.log(Log.act, msg);
				System.exit(1);
			}
			String msg = Messages.getString("RunTask.extRunTasMsg") + args[0];
			Log.log(Log.act, msg);
			Log.log(Log.out, msg);
			manualRunTask Task = new manualRunTask(taskTitle);
			Task.start();
			Task.join();
			// Read after join, so the thread has finished and set its exit code.
			int exitValue = Task.exitCode;
			System.exit(exitValue);
		} catch (Exception e) {
			// An exception is only logged, and main returns without calling System.exit.
			Log.debug(e);
		}
	}

	public void runTaskNoWait(String taskTitle) {
		Registration RT = new Registration();
		if (!RT.runPermit()) {
			Log.log(Log.out, Messages.getString("RunTask.triPerExpMsg"));
			Log.log(Log.act, Messages.getString("RunTask.triPerExpMsg"));
		} else
			try {
				manualRunTask Task = new manualRunTask(taskTitle);
				Task.start();
			} catch (Exception e) {
				Log.debug(e);
			}
	}

	public int runScriptTask(String taskTitle) {
		// 1 is returned when the permit is refused or the run throws.
		int exitCode = 1;
		Registration RT = new Registration();
		if (!RT.runPermit()) {
			Log.log(Log.out, Messages.getString("RunTask.triPerExpMsg"));
			Log.log(Log.act, Messages.getString("RunTask.triPerExpMsg"));
		} else
			try {
				manualRunTask Task = new manualRunTask(taskTitle);
				Task.start();
				Task.join();
				exitCode = Task.exitCode;
			} catch (Exception e) {
				Log.debug(e);
			}

		return exitCode;
	}

	/**
	 * Unlike runScriptTask, this method makes no permit check.
	 */
	public int runTaskWait(String taskTitle) {
		int exitCode = 1;
		try {
			manualRunTask Task = new manualRunTask(taskTitle);
			Task.start();
			Task.join();
			exitCode = Task.exitCode;
		} catch (Exception e) {
			Log.debug(e);
		}
		return exitCode;
	}
}
