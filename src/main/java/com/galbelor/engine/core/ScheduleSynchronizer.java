/*
 * Decides whether another run of a task, identified by its title, may start while an earlier run
 * of the same title is still recorded as running. startSynchronize picks the first matching
 * synchronization profile by priority and then, holding the class monitor, reads and updates
 * per-title running and waiting counters in the shared static syncData to allow the run, refuse it
 * or make the caller wait. endSynchronize lowers the running counter when a run ends, so each
 * admitted start is expected to be followed by one end call. All counter access goes through
 * getPropVal and putPropVal, which lock the same class monitor as the waiting block.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ScheduleSynchronizer {

	// ******************** Variable declarations *******************************

	public static final String  taskListKey = "_taskList";
	/**
	 * Suffixes appended to a profile name to form keys in the profiles file, for example a profile
	 * named P keeps its option under "P_option".
	 */
	public static final  String optionKey = "_option";
	public static final String waitTimeKey = "_waitTime";
	public static final  String priorityKey = "_priority";
	public static final String afterWaitKey = "_afterWait";
	/**
	 * Suffixes appended to a task title to form the counter keys kept in syncData.
	 */
	static final String instancesRunningKey = "_instancesRunning";
	static final String instancesWaitingKey = "_instancesWaiting";
	public static final String lastProfileKey = "last_profile"; //last chosen profile
	/**
	 * Prefix of profile-file keys whose values are profile names.
	 */
	public static final String profileKey = "profile_";

	/**
	 * Shared by all callers; holds per-title counters as strings, read and written only through
	 * the synchronized helpers below.
	 */
	static Properties syncData = new Properties();

	// ******************** END Variable declarations ***************************

	/**
	 * Return true if task is allowed to run and false otherwise.
	 */
	static public boolean startSynchronize(String taskTitle, String taskType, String instance, File taskLogFile) {

		// Set once this call has claimed the single waiting slot, so the catch block knows to
		// release it.
		boolean waited = false;
		try {
			if (Log.isSyncDebug()) {
				Log.log(Log.debug, "startSynchronize: taskTitle=" + taskTitle + ", INSTANCE=" + instance);
			}

			String msg, header = Messages.getString(taskType) + " - " + taskTitle + Messages.getString("Task.staIns") + " = " + instance + " - ";
			boolean found = false;
			//Default values
			String option = Messages.getString("ScheduleSynchronizer.allOveTasInsOpt");
			int waitTime = 60;
			String afterWaitOption = Messages.getString("ScheduleSynchronizer.runTasOpt");

			// Sort profile in ascending order and select the first match
			Properties props = UtilityMethods.loadProperties(Paths.SYNCHRONIZE_PROFILES_FILEPATH);
			Vector<String> profileList = new Vector<String>();

			// Collects the value of each "profile_" key as a profile name.
			Enumeration<?> enumer = props.propertyNames();
			while (enumer.hasMoreElements()) {
				String key = (String) enumer.nextElement();
				if (key.startsWith(profileKey)) {
					String profile = props.getProperty(key);
					profileList.add(profile);
				}
			}

			Object[] list = profileList.toArray();

			// Sort in ascending order according to priority
			Arrays.sort(list, new Comparator<Object>() {
			@Override
				public int compare(Object o1, Object o2) {
					// The profiles file is reloaded on every comparison.
					Properties props = UtilityMethods.loadProperties(Paths.SYNCHRONIZE_PROFILES_FILEPATH, null);

					String priority1 = props.getProperty(o1 + priorityKey, "1");
					String priority2 = props.getProperty(o2 + priorityKey, "1");
					// Ascending order, so a profile with priority 1 sorts before one with priority
					// 3 (1 - 3 = -2); a missing priority counts as 1.
					return Integer.parseInt(priority1) - Integer.parseInt(priority2);
				}
			});

			// The first profile, in priority order, whose task list matches the title wins.
			for (int i=0; i < list.length; i++) {
				String profile = list[i].toString();

				// Check if the task exist in the task list
				String taskList = props.getProperty(profile + taskListKey);

				if (EmailNotifyCode.satisfyTaskCrit(taskTitle, taskList)) {
					option = props.getProperty(profile + optionKey);
					// A missing or non-numeric wait time throws here, which ends in the catch
					// block and the task is allowed to run.
					waitTime = Integer.parseInt(props.getProperty(profile + waitTimeKey));
					afterWaitOption = props.getProperty(profile + afterWaitKey);

					if (Log.isSyncDebug()) {
						Log.log(Log.debug, "startSynchronize: Profile =" + profile + " .  Option =" + option + ", After Wait Time Option =" + afterWaitOption);
					}

					found = true;
					break;
				}

			} // End for all synchronize profiles loop

			String runningKey = taskTitle + instancesRunningKey;
			String waitingKey = taskTitle + instancesWaitingKey;

			// The whole decision is made under the class monitor, so two starts of the same title
			// cannot both see running == 0.
			synchronized (ScheduleSynchronizer.class) {

			String instRunning = getPropVal(runningKey);
			String instWaiting = getPropVal(waitingKey);

			// The string "null" is treated the same as a missing value.
			if ((instRunning == null) || (instRunning.equals("null"))) {
				// No instance of this task has been recorded yet
				putPropVal(runningKey, "1");
				putPropVal(waitingKey, "0");

				return true;
			}

			if ((instWaiting == null) || (instWaiting.equals("null"))) {
				// This should occur if there is just one instance running and we get the second instance
				instWaiting = "0";
				putPropVal(waitingKey, "0");
			}

			int running = Integer.parseInt(instRunning);
			int waiting = Integer.parseInt(instWaiting);

			// A counter of 0 means the last recorded run has ended; this caller becomes the
			// running instance.
			if (running == 0) {
				// Allow this first instance to run
				putPropVal(runningKey, "1");
				putPropVal(waitingKey, "0");

				return true;
			}

			if (running > 0) {

				// Without a matching profile, overlapping runs are refused.
				if (!found) {
					// No synchronization profile matches this task
					msg = header + "A previous instance of this task is running.  This instance will stop immediately. To change overlap behaviour, use Synchronization feature";
					logResponseData(msg, taskLogFile);

					return false;
				}

				// Assume running > 0 and "found" a profile with this task name
				if (option.equals(Messages.getString("ScheduleSynchronizer.allOveTasInsOpt"))) {

					// Overlap is allowed without raising the running counter; the extra
					// endSynchronize calls are absorbed because endSynchronize clamps at 0.
					msg = header + Messages.getString("ScheduleSynchronizer.preInsRunMsg") + " = " + Messages.getString("ScheduleSynchronizer.allOveTasInsOpt");
					logResponseData(msg, taskLogFile);

					return true;
				} else if (option.equals(Messages.getString("ScheduleSynchronizer.noOveTasInsNoInsWaiOpt"))) {

					//We now have option 2
					putPropVal(waitingKey, "0");

					// Refused; no instance is kept waiting under this option.
					msg = header + Messages.getString("ScheduleSynchronizer.preInsRunInsStoMsg") + " = " + Messages.getString("ScheduleSynchronizer.noOveTasInsNoInsWaiOpt");
					logResponseData(msg, taskLogFile);

					return false;
				} else if (option.equals(Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt"))) {

					// Only one instance may wait; any further caller is refused.
					if (waiting > 0) {
						msg = header + Messages.getString("ScheduleSynchronizer.preInsTasRunPreInsWaiMsg") + " = " + Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt");
						logResponseData(msg, taskLogFile);

						return false;
					} else {

						putPropVal(waitingKey, "1");
						waited = true;

						msg = header + Messages.getString("ScheduleSynchronizer.preInsRunTasWaiMsg") + " = " + Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt");
						logResponseData(msg, taskLogFile);

						// Each pass waits up to 60000 ms, so a wait time of 60 allows up to about
						// an hour. wait() releases the class monitor, letting endSynchronize,
						// which locks the same monitor, lower the counter meanwhile.
						for (int i = 0; i < waitTime; i++) {
							// Wait time is in milliseconds; the lock is released while waiting
							ScheduleSynchronizer.class.wait(1 * 60 * 1000);

							instRunning = getPropVal(runningKey);

							// Re-read after each wake-up to see whether the earlier run has ended.
							if ((instRunning == null) || (instRunning.equals("0")) || (instRunning.equals("null"))) {

								// Run now
								putPropVal(waitingKey, "0");

								putPropVal(runningKey, "1");

								msg = header + Messages.getString("ScheduleSynchronizer.preInsFinTasRunMsg") + " = " + Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt");
								logResponseData(msg, taskLogFile);

								return true;
							}
						} // End for wait time loop

						if (afterWaitOption.equals(Messages.getString("ScheduleSynchronizer.runTasOpt"))) {

							//Run Now
							running++;
							// running is the value read before waiting, so 1 becomes 2 no matter
							// what changed during the wait.
							putPropVal(runningKey, Integer.toString(running));
							putPropVal(waitingKey, "0");

							msg = header + Messages.getString("ScheduleSynchronizer.preNoFinTasRunMsg") + " = " + Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt")
								+ Messages.getString("ScheduleSynchronizer.waiOptMsg") +  Messages.getString("ScheduleSynchronizer.runTasOpt");

							logResponseData(msg, taskLogFile);

							return true;
						} else {
							//Do not run
							putPropVal(waitingKey, "0");

							// The waiting slot is released so a later caller can wait.
							msg = header + Messages.getString("ScheduleSynchronizer.preInsNotFinMsg") + " = " + Messages.getString("ScheduleSynchronizer.noOveTasInsSinInsWaiOpt")
								+ Messages.getString("ScheduleSynchronizer.waiOptMsg") + Messages.getString("ScheduleSynchronizer.notRunTasOpt");
							logResponseData(msg, taskLogFile);

							return false;
						}

					}

				}
			} // End if running > 0
			}

		} catch (Exception e) {

			Log.debug(e);
			// Releases the waiting slot and counts this run as running, because the method goes on
			// to return true.
			if (waited) {
				synchronized (ScheduleSynchronizer.class) {
					putPropVal(taskTitle + instancesWaitingKey, "0");
					putPropVal(taskTitle + instancesRunningKey, Integer.toString(getRunning(taskTitle) + 1));
				}
			}
		}
		// Reached after an exception, or when the profile option matches none of the known
		// options; in both cases the task is allowed to run.
		return true;

	}

	/**
	 * Lowers the running counter for the title and clamps it to 0 or 1.
	 */
	static public synchronized void endSynchronize(String taskTitle, String instance) {
		try {

			if (Log.isSyncDebug()) {
				Log.log(Log.debug, "endSynchronize: taskTitle=" + taskTitle + ", INSTANCE=" + instance);
			}

			String runningKey = taskTitle + instancesRunningKey;
			String instRunning = getPropVal(runningKey);

			if ((instRunning == null) || (instRunning.equals("null"))) {
				putPropVal(runningKey, "0");
				return;
			}

			int instances = Integer.parseInt(instRunning);
			instances--;
			// Example: 0 becomes -1 and is clamped to 0; 3 becomes 2 and is clamped to 1.
			if (instances < 0) {
				instances = 0;
			}
			if (instances > 1) {
				instances = 1;
			}

			putPropVal(runningKey, Integer.toString(instances));

		} catch (Exception e) {

			Log.debug(e);
		}
	}

	/**
	 * Writes the same message to the activity log, the output log and the task's own log file.
	 */
	static void logResponseData(String message, File taskLogFile) {
		Log.log(Log.act, message);
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	/**
	 * A missing key makes parseInt(null) throw, so this returns 0.
	 */
	static synchronized int getRunning(String taskTitle) {
		try {
			String key = taskTitle + instancesRunningKey;
			String val = getPropVal(key);
			if (Log.isSyncDebug()) {
				Log.log(Log.debug, key + "=" + val);
			}
			return Integer.parseInt(val);
		} catch (Exception e) {
			Log.debug(e);
			return 0;
		}
	}

	/**
	 * Same as getRunning, for the waiting counter.
	 */
	static synchronized int getWaiting(String taskTitle) {
		try {
			String key = taskTitle + instancesWaitingKey;
			String val = getPropVal(key);
			if (Log.isSyncDebug()) {
				Log.log(Log.debug, key + "=" + val);
			}
			return Integer.parseInt(val);
		} catch (Exception e) {
			Log.debug(e);
			return 0;
		}
	}

	/**
	 * Returns null when the key is absent.
	 */
	static synchronized String getPropVal(String key) {
		try {
			String val = syncData.getProperty(key);
			if (Log.isSyncDebug()) {
				Log.log(Log.debug, key + "=" + val);
			}
			return val;
		} catch (Exception e) {
			Log.debug(e);
			return null;
		}
	}

	/**
	 * Locks the class monitor, so it is safe to call while startSynchronize already holds it.
	 */
	static synchronized void putPropVal(String key, String val) {
		try {
			if (Log.isSyncDebug()) {
				Log.log(Log.debug, "Setting: " + key + "=" + val);
			}
			syncData.setProperty(key, val);
		} catch (Exception e) {
			Log.debug(e);
		}
	}

}
