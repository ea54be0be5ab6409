package com.galbelor.engine.core;

import android.content.Context;
import android.content.Intent;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AndroidNotification;
import com.galbelor.engine.utils.AndroidWifi;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Registration;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/*
 * This class launches tasks by invoking Task.java.
 */
public class ScheduleRunner extends WakeSchedulerIntentService {

	// ************************************************************************************************************
	// Variable declarations
	// ************************************************************************************************************

	private static final String MULTI_TRIGGER_CHECK_KEY = "MULTI_TRIGGER_CHECK";
	/**
	 * Cached copy of MULTI_TRIGGER_CHECK. isMultiTriggerCheck reloads it from the settings file on
	 * every call, so the file value is the one that counts.
	 */
	private static boolean multiTriggerCheck;
	private static boolean multiTriggerExternalProcessesCheck;

	private static final String SCHEDULER_SLEEP_TIME_KEY = "SCHEDULER_SLEEP_TIME";

	// The amount of time in milliseconds that the Scheduler service will "sleep" before cancelling
	// a schedule that has finished and rescheduling a new schedule (100 millisecond default).
	private static int schedulerSleepTime = 100;

	/**
	 * Last launch time per schedule file path, shared by all runner instances for the life of the
	 * process. isMultipleTrigger reads it, and every launch overwrites it.
	 */
	private static HashMap<String, Date> previousRun = new HashMap<>();
	private static boolean debug = false;

	public int exitCode;

	private Schedule schedule;
	private String schedulePath;
	File taskLogFile;
	private static String propFileHeader = "SCHEDULER_SETTINGS";

	// For debugging purposes
	private static int instance = 0;

	// ************************************************************************************************************
	// End Variables
	// ************************************************************************************************************

	// ************************************************************************************************************
	// Methods
	// ************************************************************************************************************

	public ScheduleRunner() {
		super("Settings Scheduler Service");
	}

	/**
	 * Handles one alarm for one schedule in this order: permit check, RUN flag, repeat-trigger
	 * check, wait out an early alarm, book the next alarm, then launch the task. Only a failed
	 * permit, a suspended schedule or a missing task file leaves no next alarm.
	 */
	@Override
	public void doSchedulerWork(Intent intent, Context context) {

		// Built before the try so the catch block can cancel and recreate the schedule.
		schedule = new Schedule(context);

		String scheduleTitle = intent.getStringExtra("scheduleTitle");
		schedulePath = ReadData.getScheduleFilepath(scheduleTitle);
		Properties props = UtilityMethods.loadProperties(schedulePath, new Properties());

		try {
			Registration rg = new Registration();

			if (!rg.runPermit()) {
				Log.log(Log.out, Messages.getString("RunTask.triPerExpMsg"));
				schedule.cancelSchedule(schedulePath);
				return;
			}

			exitCode = 0;
			String taskTitle = props.getProperty("Task.TASK_TITLE");
			String taskType = props.getProperty("Task.TASK_TYPE");
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

			// ********************* Check if schedule is active ***********************
			Boolean runtsk = new Boolean(props.getProperty("Schedule.RUN"));

			// new Boolean(String) is true only for "true" in any case, so a missing or misspelled
			// Schedule.RUN also suspends the schedule.
			if (runtsk.equals(Boolean.FALSE)) {
				VariableUtilities.setDynamicVariable(scheduleTitle + "::NextScheduledRun", Messages.getString("Schedule.suspended"));
				schedule.cancelSchedule(schedulePath);
				return;
			}
			// ********************** End Schedule active ******************************

			// **************** Check for MultiTrigger *************************

			String period = props.getProperty("Schedule.PERIOD");

			// A PERIOD of "0" skips the repeat check. isMultipleTrigger also stores the current
			// time when it finds no recent entry, so calling it changes state.
			if (ScheduleRunner.isMultiTriggerCheck() && !period.equals("0") && isMultipleTrigger(schedulePath)) {

				Log.log(Log.debug, "Multiple Trigger detected:" + schedulePath);

				// A repeat trigger within 30 seconds is not run; the schedule only moves on to its
				// next occurrence.
				Thread.sleep(schedulerSleepTime);
				schedule.cancelSchedule(schedulePath);
				schedule.createSchedule(schedulePath);
				return;
			}

			// **************** End MultiTrigger Check *************************

			// ****************************** Schedule Processing *****************************

			String scheduleTimeMillisString = intent.getStringExtra("scheduleTimeMillis");
			// A missing or non-numeric scheduleTimeMillis throws here and lands in the catch,
			// which recreates the schedule.
			long scheduleTime = Long.parseLong(scheduleTimeMillisString);
			Date scheduleRun = new Date(scheduleTime);
			long currentTime = System.currentTimeMillis();
			Date current = new Date();

			// Early alarm: sleep the gap so the task starts on time. For example, scheduled at
			// 10,000 ms with now at 9,400 ms sleeps 600 ms. Only gaps over one second are logged.
			if (currentTime < scheduleTime) {
				// This is the early case
				if (Math.abs(currentTime - scheduleTime) > 1000) {
					String msg = Messages.getString("Schedule.tasMsg") + " = " + taskTitle + Messages.getString("Schedule.oneSecMsg") + Paths.line + Messages.getString("Schedule.schMsg") + " = " + Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(scheduleRun) + Paths.line + Messages.getString("Schedule.curMsg") + " = " + Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(current) + Paths.line + Messages.getString("Schedule.schMsMsg") + " = " + Long.toString(scheduleTime) + Paths.line + Messages.getString("Schedule.curMsMsg") + " = " + Long.toString(currentTime);

					if (Log.isSchedDebug()) {
						Log.log(Log.debug, msg);
					}
				}

				// Wait for the time difference to elapse.
				Thread.sleep(Math.abs(currentTime - scheduleTime));

				currentTime = System.currentTimeMillis();
				current = new Date();
			}

			// Late by more than one second. This is only logged, and the task still runs.
			if (Math.abs(currentTime - scheduleTime) > 1000) {
				// This is the late case
				String msg = Messages.getString("Schedule.tasMsg") + " = " + taskTitle + Messages.getString("Schedule.morOneSecMsg") + Paths.line + Messages.getString("Schedule.schMsg") + " = " + Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(scheduleRun) + Paths.line + Messages.getString("Schedule.curMsg") + " = " + Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(current) + Paths.line + Messages.getString("Schedule.schMsMsg") + " = " + Long.toString(scheduleTime) + Paths.line + Messages.getString("Schedule.curMsMsg") + " = " + Long.toString(currentTime);

				if (Log.isSchedDebug()) {
					Log.log(Log.debug, msg);
				}
			}

			// *************** Launch Task *********************************/

			// Get task path

			String taskFilepath = ReadData.getTaskFilepath(taskTitle);

			// A null or empty task path cancels the schedule without creating a next one.
			if ((taskFilepath != null) && (!taskFilepath.equals(""))) {

				String s = Messages.getString(taskType) + " - " + taskTitle + " - " + Messages.getString("Schedule.SCHEDULE_TITLE") + " = " + scheduleTitle + " , " + Messages.getString("Schedule.schExeTimMsg") + " = " + Schedule.GUI_DISPLAY_DATE_FORMAT.format(scheduleRun);
				Log.log(Log.act, s);
				Log.log(Log.out, s);
				Log.log(taskLogFile, s);

				// The next alarm is created before the Wi-Fi check and the launch, so a skipped,
				// failing or long-running task does not end the series.
				Thread.sleep(schedulerSleepTime);
				schedule.cancelSchedule(schedulePath);
				schedule.createSchedule(schedulePath); // Set up the next schedule before the task runs.

				// Check if user wants to run only if Wi-Fi is connected ********************************
				AndroidWifi wifi = new AndroidWifi(context);
				if (wifi.useWifiOnly() && !wifi.isWifiConntected()) {
					Log.log(Log.act, "WIFI is not connected.  Will not run: " + taskTitle);
					Log.log(taskLogFile, "WIFI is not connected.  Will not run: " + taskTitle);
					// A skipped run updates neither previousRun nor LastScheduledRun.
					return;
				}// ******************* Wi-Fi check ends ***************************************************

				// Save last schedule run
				previousRun.put(schedulePath, new Date());
				VariableUtilities.setDynamicVariable(scheduleTitle + "::LastScheduledRun", Schedule.GUI_DISPLAY_DATE_FORMAT.format(new Date()));

				Task task = new Task();
				exitCode = task.launchTask(taskFilepath, taskType, taskTitle);

				// Output the exit code
				VariableUtilities.setDynamicVariable(scheduleTitle + "::LastScheduledRunExitCode", Integer.toString(exitCode));

				// Display trial expiration warning

				if (new Registration().expireWarning()) {
					String expDate = Schedule.GUI_DISPLAY_DATE_FORMAT.format(new Registration().getExpireDate());
					String warning = Messages.getString("RunTask.remTriExpMsg") + expDate;
					Log.log(Log.out, warning);
				}

				// Email notify
				EmailNotifyCode.emailNotify(taskType, taskTitle, exitCode);

				// Display an icon in notification area
				AndroidNotification displayIcon = new AndroidNotification(context);
				displayIcon.checkIfNotificationNeeded(taskTitle, exitCode);

			} else {
				// Task file does not exist anymore
				String message = Messages.getString(taskType) + " - " + taskTitle + Messages.getString("Schedule.notExiMsg");

				Log.log(taskLogFile, message);
				Log.log(Log.out, message);
				Log.log(Log.act, message);
				Log.log(Log.debug, message);

				schedule.cancelSchedule(schedulePath);
			}// End check if task file exists
			// ****************************** End Schedule File Processing **********************

		} catch (Exception e) {
			// Cancel then recreate the current schedule to ensure that it exists.
			schedule.cancelSchedule(schedulePath);
			// Also reached on an interrupted sleep or bad intent extras. taskLogFile is still null
			// if the failure came before it was assigned.
			schedule.createSchedule(schedulePath);

			Log.debug(e);
			Log.log(Log.out, e.getLocalizedMessage());
			Log.log(taskLogFile, e.getLocalizedMessage());
		} // End try
	} // End doSchedulerWork method

	/**
	 * Determine if a schedule task that starts execution, finishes and reruns immediately because of previous launches. This checks if the
	 * task was previously launched within 30 seconds.
	 *
	 * @param schdPath Path to the schedule file
	 * @return Boolean indicate if schedule is duplicated (after the initial launch)
	 */
	private synchronized boolean isMultipleTrigger(String schdPath) {

		// Returns true only when an entry exists and lies within 30 seconds either way. A
		// duplicate leaves the stored time unchanged, so the window runs from the last accepted
		// trigger or launch. Example: accepted at 0 s, a trigger at 20 s is a duplicate, and a
		// trigger at 45 s is accepted and stored. Any exception gives false.
		boolean isMultiple = false;

		try {

			long currentTime = System.currentTimeMillis();
			long previousTime;
			Date current = new Date();
			Date dt;
			Object obj;

			if ((obj = (previousRun.get(schdPath))) != null) {

				dt = (Date) obj;

				if (debug) {
					String msg = "ScheduleRunner.isMultipleTrigger: Instance = " + Integer.toString(instance) + " - schedulePath = " + schdPath + " - previous run time = " + dt.toString();
					Log.log(Log.debug, msg);
				}

				previousTime = dt.getTime();

				if (Math.abs(currentTime - previousTime) < 30 * 1000) {
					// Duplicate
					if (debug) {
						String msg = "ScheduleRunner.isMultipleTrigger: Instance = " + Integer.toString(instance) + " - " + Messages.getString("Schedule.thiSecMsg") + " = " + schdPath;
						Log.log(Log.debug, msg);
					}
					isMultiple = true;
				} else {
					// Reset the time
					previousRun.put(schdPath, current);

					if (debug) {
						String msg = "ScheduleRunner.isMultipleTrigger: Instance = " + Integer.toString(instance) + " - Added entry to previous run map: " + schdPath + " - time = " + current.toString();
						Log.log(Log.debug, msg);
					}
					isMultiple = false;
				}
			} else {
				previousRun.put(schdPath, current);

				if (debug) {
					String msg = "ScheduleRunner.isMultipleTrigger: Instance = " + Integer.toString(instance) + " - Added entry to previous run map: " + schdPath + " - time = " + current.toString();
					Log.log(Log.debug, msg);
				}
			}

			if (debug) {
				Log.log(Log.debug, "ScheduleRunner.isMultipleTrigger: Instance = " + Integer.toString(instance) + " - previousRun Hashmap = " + previousRun.toString());
			}

		} catch (Exception e) {

			Log.debug(e);
		}

		return (isMultiple);
	}

	/**
	 * Re-reads the settings file on every call. A missing key means enabled; any value other than
	 * "true" disables the check.
	 */
	public static boolean isMultiTriggerCheck() {
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		multiTriggerCheck = new Boolean(props.getProperty(MULTI_TRIGGER_CHECK_KEY, "true"));
		return multiTriggerCheck;
	}

	/**
	 * Loads the existing file first so other settings, such as SCHEDULER_SLEEP_TIME, are kept when
	 * saving.
	 */
	public static void setMultiTriggerCheck(boolean multiTriggerCheck) {
		ScheduleRunner.multiTriggerCheck = multiTriggerCheck;

		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		props.put(MULTI_TRIGGER_CHECK_KEY, new Boolean(multiTriggerCheck).toString());

		UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader);
	}

	// returns the Scheduler Sleep Time value. This value is the amount of time that the Scheduler service will
	// sleep before cancelling a schedule and rescheduling a new schedule.
	public static int getSchedulerSleepTime() {
		// Defaults to 100 ms when unset. A non-numeric value throws NumberFormatException to the
		// caller. This call also refreshes the field that doSchedulerWork sleeps on.
		String temp = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH).getProperty(SCHEDULER_SLEEP_TIME_KEY, "100");
		schedulerSleepTime = Math.abs(Integer.parseInt(temp)); // ensure always positive
		return schedulerSleepTime;
	}

	// Sets the Scheduler Sleep Time.  This value is the amount of time that the Scheduler service will sleep before
	// cancelling a schedule and rescheduling a new schedule.
	public static void setSchedulerSleepTime(int schedulerSleepTime) {
		// Stored as a positive value, as getSchedulerSleepTime also applies Math.abs.
		ScheduleRunner.schedulerSleepTime = Math.abs(schedulerSleepTime);

		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		props.put(SCHEDULER_SLEEP_TIME_KEY, Integer.toString(ScheduleRunner.schedulerSleepTime));

		UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader);
	}

}
