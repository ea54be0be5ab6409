package com.galbelor.engine.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represents a schedule whose runs are triggered through the
 * AlarmManager.
 */
public class Schedule {
	/*
	 * Date formats used when dealing with Schedules
	 */
	/**
	 * Used when running calculations on schedules
	 */
	public static final DateFormat SCHEDULE_CALCULATION_DATE_FORMAT = DateFormat
			.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
					new Locale("en"));
	/**
	 * Used when displaying a schedule date to a GUI interface.
	 */
	public static final DateFormat GUI_DISPLAY_DATE_FORMAT = DateFormat
			.getDateTimeInstance();
	/**
	 * Constants representing error action key values
	 */
	public static final String ERROR_LOG_ONLY = "Schedule.ERROR_LOG_ONLY";

	public static final String ERROR_RESCHEDULE_TASK = "Schedule.ERROR_RESCHEDULE_TASK";

	public static final String ERROR_RESCHEDULE_ALL_TASKS = "Schedule.ERROR_RESCHEDULE_ALL_TASKS";

	public static final String ERROR_ACTION_KEY = "Schedule.ERROR_ACTION_KEY";
	/**
	 * Constants used to parse schedule property files.
	 */
	public static final String SCHEDULE_TITLE = "Schedule.SCHEDULE_TITLE";
	public static final String RUN_HOURS = "Schedule.RUN_HOURS";
	public static final String RUN_DAYS = "Schedule.RUN_DAYS";
	public static final String RUN_DATES = "Schedule.RUN_DATES";
	public static final String RUN_MONTHS = "Schedule.RUN_MONTHS";
	public static final String START_DATE = "Schedule.START_DATE";
	public static final String END_DATE = "Schedule.END_DATE";
	public static final String EVEN_WEEKS_OF_YEAR = "Schedule.EVEN_WEEKS_OF_YEAR";
	public static final String ODD_WEEKS_OF_YEAR = "Schedule.ODD_WEEKS_OF_YEAR";
	public static final String ALL_WEEKS_OF_YEAR = "Schedule.ALL_WEEKS_OF_YEAR";
	public static final String RUN_WEEKS_OF_YEAR = "Schedule.RUN_WEEKS_OF_YEAR";
	public static final String RUN_WEEKS = "Schedule.RUN_WEEKS";
	public static final String FREQUENCY = "Schedule.FREQUENCY";
	public static final String PERIOD = "Schedule.PERIOD";
	public static final String SECOND = "Schedule.SECOND";
	public static final String MINUTE = "Schedule.MINUTE";
	public static final String HOUR = "Schedule.HOUR";
	public static final String DAY = "Schedule.DAY";
	public static final String WEEK = "Schedule.WEEK";
	public static final String MONTH = "Schedule.MONTH";
	public static final String RUN = "Schedule.RUN";
	
	/**
	 * Keys used to store run information.
	 */
	public static String NEXT_RUN = "Schedule.NEXT_RUN";
	public static String LAST_RUN = "Schedule.LAST_RUN";
	public static String EXIT_CODE = "Schedule.EXIT_CODE";
	public static String LAST_SCHEDULED_RUN = "Schedule.LAST_SCHEDULED_RUN";
	public static String LAST_SCHEDULED_RUN_EXIT_CODE = "Schedule.LAST_SCHEDULED_RUN_EXIT_CODE";
	public static String RUN_DURATION = "Schedule.RUN_DURATION";
	public static String LAST_RUN_END_TIME = "Schedule.LAST_RUN_END_TIME";
	/**
	 * The possible schedule frequency options.
	 */
	public final static int SCHEDULE_BY_SECOND = 0;
	public final static int SCHEDULE_BY_MINUTE = 1;
	public final static int SCHEDULE_BY_HOUR = 2;
	public final static int SCHEDULE_BY_DAY = 3;
	public final static int SCHEDULE_BY_WEEK = 4;
	public final static int SCHEDULE_BY_MONTH = 5;
	/**
	 * Holds at most one Schedule per schedule path, as create enforces. Each Vector call is
	 * synchronized, but compound sequences are not.
	 */
	private static Vector<Schedule> SCHEDULE_OBJECTS = new Vector<Schedule>();
	/**
	 * Contains the title and scheduled time of recently suspended or cancelled
	 * schedules, limited to the last 500 entries.
	 */
	private static Vector<Vector<Comparable>> RECENT_SCHEDULES_INFORMATION = new Vector<Vector<Comparable>>();
	private static String propFileHeader = "SCHEDULER_SETTINGS";
	/** Set on a thread while it reschedules after a scheduling error. */
	private static final ThreadLocal<Boolean> RESCHEDULING_AFTER_ERROR = new ThreadLocal<Boolean>();
	private Properties props;
	private String schedPath;
	private Date scheduleTime;

	private Context context;
	private AlarmManager alarmManager;

	@SuppressWarnings("static-access")
	public Schedule(Context context) {
		this.context = context;
		alarmManager = (AlarmManager) context
				.getSystemService(context.ALARM_SERVICE);

	}

	/**
	 * Sets up the alarm for a specified schedule.
	 * 
	 * @param schedulePath
	 *            The filepath to the schedule representing the object being
	 *            created.
	 * @return this object, or null if no alarm was set
	 */
	private synchronized Schedule create(String schedulePath) {
		Schedule schedule = null;
		props = UtilityMethods.loadProperties(schedulePath);
		// A second create for a path already in SCHEDULE_OBJECTS is refused, so repeated calls do
		// not stack alarms.
		if (getScheduleObject(schedulePath) != null) {
			if (Log.isSchedDebug()) {
				String msg = "Schedule not created.  Schedule Object exists for: "
						+ schedulePath;
				Log.log(Log.debug, msg);
			}
		} else {
			String taskTitle = props
					.getProperty("Task.TASK_TITLE");
			String scheduleTitle = new File(schedulePath).getName();
			if (taskTitle == null) {
				String msg = Messages.getString("Schedule.faiReaTasTit")
						+ " = " + schedulePath;
				Log.log(Log.debug, msg);
			} else if (!"SCHEDULE_DATA_FORMAT_7".equals(props
					.getProperty("DATA_FORMAT"))) {
				String msg = Messages
						.getString("Schedule.invSchdDataFormat")
						+ " = "
						+ schedulePath;
				Log.log(Log.debug, msg);
				// The "<title>::NextScheduledRun" dynamic variable is the user-visible state of
				// the schedule: a date, suspended, expired or failure.
				VariableUtilities.setDynamicVariable(scheduleTitle
						+ "::NextScheduledRun", Messages
						.getString("Schedule.schdFailure"));
			} else {
				schedule = startTimer(taskTitle, scheduleTitle);
			}
		}
		return schedule;
	}

	/**
	 * Calculates the next run of a specified schedule and sets an alarm for
	 * it.
	 * 
	 * @param taskTitle
	 *            The title of the task to run when the alarm fires
	 * @param scheduleTitle
	 *            The title of the schedule that is being scheduled
	 */
	private Schedule startTimer(String taskTitle, String scheduleTitle) {

		Schedule schedule = this;
		String schedulePath = ReadData.getScheduleFilepath(scheduleTitle);
		// Props are reloaded from the path derived from the title, replacing those loaded in
		// create.
		props = UtilityMethods.loadProperties(schedulePath);

		Date currentTime = new Date();
		scheduleTime = new Date();
		try {
			ScheduleCalculator schCal = new ScheduleCalculator();
			scheduleTime = schCal.getNextRun(props);
			if (scheduleTime == null) {
				String msg = Messages.getString("Schedule.faiSetSch") + " = "
						+ schedulePath;
				Log.log(Log.debug, msg);
				VariableUtilities.setDynamicVariable(scheduleTitle
						+ "::NextScheduledRun", Messages
						.getString("Schedule.schdFailure"));
				cancelSchedule(schedulePath);
				schedule = null;
			} else {
				// Only a RUN value of "true" (any case) enables the schedule. A missing or other
				// value suspends it, but this object is still returned and kept with a null time.
				Boolean runtsk = new Boolean(props.getProperty(
						Schedule.RUN, "false"));
				if (runtsk.equals(Boolean.FALSE)) {
					VariableUtilities.setDynamicVariable(scheduleTitle
							+ "::NextScheduledRun",
							Messages.getString("Schedule.suspended"));
					setScheduleTime(null);
				} else {
					String enddate = props.getProperty(
							Schedule.END_DATE, "");
					if (enddate.length() > 0) {
						// An unparseable END_DATE becomes the epoch, so every next run falls after
						// it and the schedule is treated as expired.
						Date end = new Date(0);
						try {
							end = Schedule.SCHEDULE_CALCULATION_DATE_FORMAT
									.parse(enddate);
						} catch (ParseException e) {
							end = new Date(0);
						}
						if (scheduleTime.getTime() > end.getTime()) {
							String msg = Messages.getString("Schedule.nexSchTimMsg")
									+ scheduleTime.toString()
									+ Messages.getString("Schedule.isAftEndMsg")
									+ end.toString()
									+ Messages.getString("Schedule.schCanMsg")
									+ scheduleTitle;
							Log.log(Log.debug, msg);
							cancelSchedule(schedulePath);
							VariableUtilities.setDynamicVariable(scheduleTitle
									+ "::NextScheduledRun",
									Messages.getString("Schedule.expired"));
							// Returning null keeps a newly created object out of SCHEDULE_OBJECTS.
							// No alarm is set.
							return null;
						}
					}
					// create a new alarm for the desired time
					long delay = scheduleTime.getTime() - currentTime.getTime();
					// A next run at or before now is not armed. This thread sleeps 15 seconds,
					// then recreates the schedule. Returning null keeps this object from being
					// added, because the recreated object replaces it.
					if (delay <= 0) {
						String msg = "Next schedule time calculated is already past.  Will attempt to recalculate schedule in 15 seconds.  "
								+ "File="
								+ schedulePath
								+ " , "
								+ "task Title="
								+ taskTitle
								+ " , "
								+ "schedule title="
								+ scheduleTitle
								+ ", "
								+ "NextRun="
								+ Schedule.SCHEDULE_CALCULATION_DATE_FORMAT
										.format(scheduleTime)
								+ " , "
								+ "delay="
								+ Long.toString(delay);
						Log.log(Log.debug, msg);
						Thread.sleep(15000);
						recreateSchedule(schedulePath);
						schedule = null;
					} else {
						if (Log.isSchedDebug()) {
							String msg = "File=" + schedulePath + " , "
									+ "task Title=" + taskTitle + " , "
									+ "schedule title=" + scheduleTitle + ", "
									+ "NextRun="
									+ Schedule.SCHEDULE_CALCULATION_DATE_FORMAT
											.format(scheduleTime) + " , "
									+ "delay=" + Long.toString(delay);
							Log.log(Log.debug, msg);
						}
						// The time is stored before the alarm is set, so listings show it even if
						// setting the alarm throws.
						setScheduleTime(scheduleTime);

						VariableUtilities.setDynamicVariable(scheduleTitle
								+ "::NextScheduledRun",
								GUI_DISPLAY_DATE_FORMAT.format(scheduleTime));

						Intent intent = new Intent(context,
								OnScheduleReceiver.class);
						// scheduleTimeMillis is carried as a decimal string, for example
						// "1700000000000".
						intent.putExtra("scheduleTitle", scheduleTitle);
						intent.putExtra("scheduleTimeMillis",
								Long.toString(scheduleTime.getTime()));
						// The request code is derived only from the title, and suspendSchedule
						// rebuilds the same one to cancel. Extras are not part of PendingIntent
						// matching, so changing them does not change which alarm is replaced.
						// FLAG_CANCEL_CURRENT drops any earlier alarm intent for this title.
						int requestCode = scheduleTitle.hashCode();
						PendingIntent pi = PendingIntent.getBroadcast(context,
								requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

						// RTC_WAKEUP uses wall-clock time and wakes the device. On newer Android
						// levels, set() may deliver the alarm later than requested.
						alarmManager.set(AlarmManager.RTC_WAKEUP,
								scheduleTime.getTime(), pi);
					}

				}
			}
		} catch (Exception e) {
			String msg = Messages.getString("Schedule.faiSchTasErrMsg")
					+ taskTitle 
					+ ", " 
					+ Messages.getString(Schedule.SCHEDULE_TITLE)
					+ "="
					+ scheduleTitle 
					+ ". " 
					+ Messages.getString("Schedule.faiReaUnkMsg");
			Log.log(Log.debug, msg);
			Log.debug(e);
			// Exceptions while scheduling go to the configured error action after a 15-second
			// pause on this thread.
			schedulerError(schedulePath, msg);
			schedule = null;
		}

		return schedule;
	}

	private void schedulerError(String schdPath, String msg) {
		boolean rescheduling = RESCHEDULING_AFTER_ERROR.get() != null;
		try {
			Thread.sleep(15000);
			RESCHEDULING_AFTER_ERROR.set(Boolean.TRUE);
			// The action is reread from the settings file on each comparison. Any value other than
			// the two reschedule keys only logs, and so does an error while this thread is
			// already rescheduling after one.
			if (!rescheduling && getScheduleErrorAction().equals(
					Schedule.ERROR_RESCHEDULE_TASK))
				recreateSchedule(schdPath);
			else if (!rescheduling && getScheduleErrorAction().equals(
					Schedule.ERROR_RESCHEDULE_ALL_TASKS)) {
				// scheduleAll itself begins with cancelAll, so the explicit call here repeats it.
				cancelAll();
				scheduleAll();
			} else {
				Log.log(Log.out, msg);
				Log.log(Log.act, msg);
			}
		} catch (Exception e) {
			Log.debug(e);
		} finally {
			if (!rescheduling)
				RESCHEDULING_AFTER_ERROR.remove();
		}
	}

	private void cancelSchedule(Schedule schedule) {
		try {
			suspendSchedule(schedule);
			SCHEDULE_OBJECTS.remove(schedule);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Cancels the specified schedule object. This stops any future
	 * iterations of the task and removes it from the internal list of
	 * schedule objects.
	 * 
	 * @param schedulePath
	 *            The path of the schedule that should be cancelled.
	 */
	public void cancelSchedule(String schedulePath) {
		try {
			Schedule schedule = getScheduleObject(schedulePath);
			if (schedule != null)
				cancelSchedule(schedule);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Suspends the specified schedule object. This stops any future
	 * iterations of the task
	 * 
	 * @param schedule
	 *            The schedule object that should be suspended.
	 */
	public void suspendSchedule(Schedule schedule) {
		try {
			Vector<Comparable> CURRENT_SCHEDULE_INFORMATION = new Vector<Comparable>();
			CURRENT_SCHEDULE_INFORMATION.add(schedule
					.getSchduleTitle());
			CURRENT_SCHEDULE_INFORMATION.add(schedule
					.getScheduleTime());
			RECENT_SCHEDULES_INFORMATION.add(CURRENT_SCHEDULE_INFORMATION);
			// The history is capped at 500 entries by dropping the oldest.
			if (RECENT_SCHEDULES_INFORMATION.size() > 500)
				RECENT_SCHEDULES_INFORMATION.remove(0);
			String scheduleTitle = schedule.getSchduleTitle();
			Intent intent = new Intent(context,
					OnScheduleReceiver.class);
			intent.putExtra("scheduleTitle", scheduleTitle);
			int requestCode = scheduleTitle.hashCode();
			// The component and request code match those used in startTimer, which is what lets
			// cancel find the pending alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
			// Clearing the time marks the object as suspended. It stays in SCHEDULE_OBJECTS unless
			// cancelSchedule removes it.
			schedule.setScheduleTime(null);
			VariableUtilities.setDynamicVariable(
					scheduleTitle + "::NextScheduledRun",
					Messages.getString("Schedule.suspended"));
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Suspends the specified schedule object. This stops any future
	 * iterations of the task
	 * 
	 * @param schedulePath
	 *            The path of the schedule that should be suspended.
	 */
	public void suspendSchedule(String schedulePath) {
		try {
			Schedule schedule = getScheduleObject(schedulePath);
			if (schedule != null)
				suspendSchedule(schedule);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Reset and start the specified scheduler object. If schedule object does
	 * not currently exist in SCHEDULE_OBJECTS vector, then create new object.
	 * This is useful if scheduler options have been changed when it was already
	 * running
	 * 
	 * @param schedulePath
	 *            the path of the scheduler to be started
	 */
	public void resumeSchedule(String schedulePath) {
		try {
			Schedule schedule = getScheduleObject(schedulePath);
			if (schedule == null) {
				createSchedule(schedulePath);
			} else {
				Properties props = UtilityMethods.loadProperties(schedulePath);
				String taskTitle = props
						.getProperty("Task.TASK_TITLE");
				String scheduleTitle = new File(schedulePath).getName();
				// Rerunning startTimer on the existing object recalculates the next run and
				// replaces its alarm in place.
				schedule.startTimer(taskTitle, scheduleTitle);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * This method will stop all scheduling services.
	 */
	public void cancelAll() {
		try {
			// cancelSchedule removes element 0 each pass, which is what ends the loop.
			while (SCHEDULE_OBJECTS.size() > 0) {
				Schedule s = SCHEDULE_OBJECTS.get(0);
				cancelSchedule(s);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Create a schedule that will run at specified time.
	 * 
	 * @param schdPath
	 *            The path to the schedule to be scheduled.
	 */
	public void createSchedule(String schdPath) {
		try {
			// Paths containing ".properties" are never treated as schedule files.
			if (schdPath.contains(".properties")) {
			} else {
				// Each schedule gets its own instance. Its path must be set before create, because
				// getScheduleObject and getSchduleTitle read it.
				Schedule schedule = new Schedule(this.context);
				schedule.setSchedPath(schdPath);
				if (schedule.create(schdPath) != null) {
					SCHEDULE_OBJECTS.add(schedule);
					if (Log.isSchedDebug()) {
						for (int i = 0; i < SCHEDULE_OBJECTS.size(); i++) {
							Schedule temp = SCHEDULE_OBJECTS.get(i);
							if (temp != null) {
								if (temp.getSchedPath().equals(schdPath)) {
									Date schedTime = temp
											.getScheduleTime();
									String s_schedTime = "";
									if (schedTime != null)
										s_schedTime = schedTime.toString();
									else
										s_schedTime = "suspended";
									String msg = "SCHEDULE_OBJECT["
											+ Integer.toString(i)
											+ "] - "
											+ temp.getSchedPath()
											+ " - next scheduled time = "
											+ s_schedTime;
									Log.log(Log.debug, msg);
								}
							}
						}
					}
				} else if (Log.isSchedDebug()) {
					Log.log(Log.debug,
							"No schedule created (maybe suspended/expired etc..): "
									+ schdPath);
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Re-create (schedule) a task for the specified schedule by calling the
	 * cancelSchedule and createSchedule methods.
	 */
	public void recreateSchedule(String schdPath) {
		try {
			cancelSchedule(schdPath);
			createSchedule(schdPath);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Schedule all tasks that are stored in the schedule files. The created
	 * schedule objects are kept in SCHEDULE_OBJECTS.
	 */
	public void scheduleAll() {
		try {
			// Clear current schedules
			cancelAll();

			Vector<?> fileList = ReadData.getScheduleFiles();
			// Create a vector that will hold the scheduled objects
			SCHEDULE_OBJECTS = new Vector<Schedule>();
			// Loop through all schedule files found there
			for (int i = 0; i < fileList.size(); i++) {
				File f = (File) fileList.get(i);
				String schdPath = f.getPath();
				createSchedule(schdPath);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	public static String getScheduleErrorAction() {
		// If the key is absent, the default is ERROR_LOG_ONLY.
		return UtilityMethods.loadProperties(
				Paths.SCHEDULER_SETTINGS_FILEPATH).getProperty(
				Schedule.ERROR_ACTION_KEY, Schedule.ERROR_LOG_ONLY);
	}

	public static void setScheduleErrorAction(String errorAction) {
		Properties props = UtilityMethods
				.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		props.put(Schedule.ERROR_ACTION_KEY, errorAction);
		UtilityMethods.saveProperties(props,
				Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader);
	}

	public static Schedule getScheduleObject(String schedulePath) {
		try {
			for (int i = 0; i < SCHEDULE_OBJECTS.size(); i++) {
				Schedule schedule = SCHEDULE_OBJECTS
						.get(i);
				String path = schedule.getSchedPath();
				// Compared as absolute paths, so a relative and an absolute path of one file match.
				if (new File(path).getAbsolutePath().equals(new File(schedulePath).getAbsolutePath())) {
					return schedule;
				}
			}
			return null;
		} catch (Exception e) {
			Log.debug(e);
			return null;
		}

	}

	public String getSchduleTitle() {
		// The title is the file name of the schedule path. It drives the alarm request code and
		// the dynamic variable name.
		return (new File(getSchedPath())).getName();
	}

	public Properties getProps() {
		return props;
	}

	public Date getScheduleTime() {
		return scheduleTime;
	}

	private void setScheduleTime(Date scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	/**
	 * returns the active schedule objects
	 */
	public static Vector<Schedule> getActiveSchedules() {
		return SCHEDULE_OBJECTS;
	}

	public static Vector<Vector<Comparable>> getRecentScheduleInformation() {
		return RECENT_SCHEDULES_INFORMATION;
	}

	/**
	 * returns the schedule information for active schedules <br>
	 * <br>
	 * Each element in the Vector contains another Vector. 1.*
	 * schedule title - String<br>
	 * 2.* date of next scheduled run - Date<br>
	 */
	public static Vector<Vector<Comparable>> getActiveScheduleInformation() {
		// This is a fresh snapshot of the active schedules. A null time means the schedule is
		// suspended.
		Vector<Vector<Comparable>> info = new Vector<Vector<Comparable>>();
		for (int i = 0; i < SCHEDULE_OBJECTS.size(); i++) {
			Vector<Comparable> CURRENT_SCHEDULE_INFORMATION = new Vector<Comparable>();
			CURRENT_SCHEDULE_INFORMATION.add(SCHEDULE_OBJECTS
					.get(i).getSchduleTitle());
			CURRENT_SCHEDULE_INFORMATION.add(SCHEDULE_OBJECTS
					.get(i).getScheduleTime());
			info.add(CURRENT_SCHEDULE_INFORMATION);
		}
		return info;
	}

	public String getSchedPath() {
		return schedPath;
	}

	public void setSchedPath(String schedPath) {
		this.schedPath = schedPath;
	}

}
