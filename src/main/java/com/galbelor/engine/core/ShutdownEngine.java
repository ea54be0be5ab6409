/*
 * Stops or restarts the engine process: it closes the engine server, logs the titles of active
 * schedules, optionally waits for running tasks to drain, then ends the JVM with System.exit(0).
 * The wait is controlled by two keys in the scheduler settings file, WAIT_SHUTDOWN and
 * MAX_WAIT_SHUTDOWN_TIME (in minutes), which the getters reread from disk on each call and the
 * setters write back. While waiting, the dynamic variables StoppedInstanceRunningTasks and
 * StoppedInstanceKilledTasks track how many tasks are still running and how many were left when
 * the wait ended.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Properties;
import java.util.Vector;

public class ShutdownEngine {

	/**
	 * Last value read or written for the wait limit in minutes; getMaxWaitShutdownTime overwrites
	 * it from the file on each call, so the file is what counts.
	 */
	private static int maxWaitShutdownTime;
	private static String MAX_WAIT_SHUTDOWN_TIME_KEY = "MAX_WAIT_SHUTDOWN_TIME";
	/**
	 * Cached the same way as maxWaitShutdownTime, for the wait flag.
	 */
	private static boolean waitShutdown = false;
	private static String WAIT_SHUTDOWN_KEY = "WAIT_SHUTDOWN";
	/**
	 * Header text passed to saveProperties whenever either setter rewrites the settings file.
	 */
	private static String propFileHeader = "SCHEDULER_SETTINGS";
	
	
	/**
	 * The server is closed first so no new requests arrive during shutdown. An exception thrown
	 * before System.exit skips the exit and is only logged through Log.debug.
	 */
	public static void shutdownEngine(){
		
		try{
			
			closeEngineServer();
			
			String info = Messages.getString("EngineServer.engShuReqMsg") + " = " + Integer.toString(Engine.getInstance());
			Log.log(Log.act, info);
			
			stopAllSchedules();
			
			waitForRunningTasks();

			// When the wait option is off, waitForRunningTasks has already exited the JVM, so this
			// line is reached only when waiting is enabled.
			System.exit(0);
			
		}catch(Exception e){
			Log.debug(e);
		}
		
	}
	

	/**
	 * Launches a new engine through EngineLauncher after closing this instance's server, then runs
	 * the same stop sequence as shutdownEngine so the current process ends with exit code 0.
	 */
	public static void restartEngine(){
		
		try{
			
			closeEngineServer();
			
			EngineLauncher.launchEngine();
			
			String info = Messages.getString("EngineServer.engShuReqMsg") + " = " + Integer.toString(Engine.getInstance());
			Log.log(Log.act, info);
			
			stopAllSchedules();
			
			waitForRunningTasks();
			
			// Logged only when waiting is enabled, since waitForRunningTasks exits the JVM first
			// otherwise.
			info = Messages.getString("Schedule.engSerShuMsg");
			Log.log(Log.act, info);
			
			System.exit(0);
			
		}catch(Exception e){
			Log.debug(e);
		}
		
	}
	
	/**
	 * Failures while closing are logged and swallowed so callers go on to the later shutdown
	 * steps.
	 */
	public static void closeEngineServer() {
		
		try {
			EngineServer.getServer().close();
		} catch (Exception e) {
			Log.debug(e);
		}
		
	}
	
	/**
	 * Logs the titles of the currently active schedules as one list; nothing is logged when none
	 * are active.
	 */
	public static void stopAllSchedules(){
		
		try {

			Vector<String> schdTitles;
			
			// getActiveSchedules is called again on each pass, so size and elements come from the
			// live list every time.
			if (Schedule.getActiveSchedules().size() > 0) {
				
				schdTitles = new Vector<String>();
				
				for (int i = 0; i < Schedule.getActiveSchedules().size(); i++) {
					Schedule schdImp = Schedule.getActiveSchedules().get(i);
					schdTitles.add(schdImp.getSchduleTitle());
				}
				
				Log.log(Log.act, "Cancelling schedules: " + schdTitles.toString());	
				
			}
			
		} catch (Exception e) {
			Log.debug(e);
		}

	}
	
	/**
	 * Either exits the JVM at once or polls running tasks every 15 seconds until none remain or
	 * the configured limit passes, then records the outcome.
	 */
	public static void waitForRunningTasks(){
		
		try{

			String info;
			
			// With waiting disabled, the JVM exits here and nothing below runs.
			if(!isWaitShutdown()){
				info = Messages.getString("EngineServer.noWaiOptMsg") + " = " + Integer.toString(Engine.getInstance());
				Log.log(Log.act, info);
				System.exit(0);
			}

			Vector<String> schdTitles;
			
			if (Task.getTasksRunning().size() > 0) {
				Log.log(Log.act, "Tasks running = " + Task.getTasksRunning().toString());
				// Seeds the counters: running equals the current count, killed starts at 0.
				VariableUtilities.setDynamicVariable("StoppedInstanceRunningTasks", Integer.toString(Task.getTasksRunning().size()));
				VariableUtilities.setDynamicVariable("StoppedInstanceKilledTasks", "0");
			}

			// each loop sleeps 15 seconds, so four loops per minute of the configured wait time
			int loops = 0;
			// Example: MAX_WAIT_SHUTDOWN_TIME=60 gives 240 loops of 15 s, about one hour; a value
			// of 0 or less skips the loop entirely.
			int maxLoops = getMaxWaitShutdownTime() * 4;
			while (Task.getTasksRunning().size() > 0 && loops < maxLoops) {
				
				VariableUtilities.setDynamicVariable("StoppedInstanceRunningTasks", Integer.toString(Task.getTasksRunning().size()));
				
				Thread.sleep(1000 * 15);
				loops++;
				
				// Logs the still active schedule titles on every pass.
				if (Schedule.getActiveSchedules().size() > 0) {
					
					schdTitles = new Vector<String>();
					
					for (int i = 0; i < Schedule.getActiveSchedules().size(); i++) {
						Schedule schdImp = Schedule.getActiveSchedules().get(i);
						schdTitles.add(schdImp.getSchduleTitle());
					}
					
					Log.log(Log.act, "Cancelling schedules: " + schdTitles.toString());
					
				}
				
			}

			// Tasks still running after the limit are logged as killed, and their count is stored
			// in StoppedInstanceKilledTasks.
			if (Task.getTasksRunning().size() <= 0) {
				info = Messages.getString("EngineServer.engShuMsg") + " = " + Integer.toString(Engine.getInstance());
			} else {
				Log.log(Log.act, "Tasks killed = " + Task.getTasksRunning().toString() + " , Instance = " + Integer.toString(Engine.getInstance()));
				info = Messages.getString("EngineServer.engWaiExcMsg") + " = " + Integer.toString(Engine.getInstance());
			}
			
			Log.log(Log.act, info);
			VariableUtilities.setDynamicVariable("StoppedInstanceRunningTasks", "0");
			VariableUtilities.setDynamicVariable("StoppedInstanceKilledTasks", Integer.toString(Task.getTasksRunning().size()));
			
		}catch(Exception e){
			Log.debug(e);
		}
		
	}
	
	/**
	 * getMaxWaitShutdownTime
	 * Read parameter value from the scheduler settings file
	 */
	public static int getMaxWaitShutdownTime() {
		
		// Reloads the file on each call, so edits to the settings file take effect on the next
		// call.
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		// Falls back to 60 minutes when the key is absent or its value is not numeric.
		String temp = props.getProperty(MAX_WAIT_SHUTDOWN_TIME_KEY, "60");
		try {
			maxWaitShutdownTime = Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			Log.log(Log.act, "Invalid " + MAX_WAIT_SHUTDOWN_TIME_KEY + " value \"" + temp + "\", using 60 minutes");
			maxWaitShutdownTime = 60;
		}
		return maxWaitShutdownTime;
		
	}
	
	/**
	 * Updates the cached value and persists it by loading the whole settings file, replacing one
	 * key and saving it back under propFileHeader, so other keys are kept.
	 */
	public static void setMaxWaitShutdownTime(int maxWaitShutdownTime) {
		
		ShutdownEngine.maxWaitShutdownTime = maxWaitShutdownTime;
		
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		props.put(MAX_WAIT_SHUTDOWN_TIME_KEY, Integer.toString(ShutdownEngine.maxWaitShutdownTime));
		UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader);
		
	}
	
	/**
	 * Anything other than a case-insensitive "true", including a missing key, yields false, per
	 * Boolean's String constructor.
	 */
	public static boolean isWaitShutdown() {
		
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		waitShutdown = new Boolean(props.getProperty(WAIT_SHUTDOWN_KEY, "false"));
		return waitShutdown;
		
	}
	
	/**
	 * Persists the flag with the same load, put and save sequence as setMaxWaitShutdownTime.
	 */
	public static void setWaitShutdown(boolean waitShutdown) {
		
		ShutdownEngine.waitShutdown = waitShutdown;
		
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		props.put(WAIT_SHUTDOWN_KEY, new Boolean(ShutdownEngine.waitShutdown).toString());
		UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader);
		
	}
	

}
