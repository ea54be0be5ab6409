/*
 * Saves schedule and task settings as properties files. It either writes a whole Properties set or
 * loads one file, changes a single key and saves the file back. Every save sets the DATA_FORMAT
 * key to the matching schedule or task format tag before handing the set to
 * UtilityMethods.saveProperties. Exceptions go to Log.debug and are swallowed, and only
 * writeTaskData reports success to its caller.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;

public class WriteData 
{
	/**
	 * Being static synchronized, concurrent calls to this method and to writeTaskData take turns
	 * on the WriteData class lock.
	 */
	public static synchronized void writeScheduleData(String path, Properties props)
	{
		try
		{
			// An empty path is replaced by the schedules folder joined with the Task.TASK_TITLE
			// property, so callers can pass "" for a new schedule.
			if (path.equals("")) path = Paths.SCHEDULES_FOLDER + File.separator + props.getProperty("Task.TASK_TITLE");
			File f = new File(path);
			if (!f.exists()) f.createNewFile();
			
			props.put("DATA_FORMAT","SCHEDULE_DATA_FORMAT_7");
			
			UtilityMethods.saveProperties(props, path, "SCHEDULE_DATA_FORMAT_7");
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}
	
	
	public static void writeScheduleParameter(String title, String par, String val)
	{
		try
		{
			String path = ReadData.getScheduleFilepath(title);
			File f = new File(path);
			if (!f.exists()) f.createNewFile();
			
			// Loads the current keys first, so only par changes and every other setting already in
			// the file survives the rewrite.
			Properties props = UtilityMethods.loadProperties(path);
			
			props.put(par, val);
			props.put("DATA_FORMAT","SCHEDULE_DATA_FORMAT_7");
			
			UtilityMethods.saveProperties(props, path, "SCHEDULE_DATA_FORMAT_7");
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}
	
	
	public static synchronized boolean writeTaskData(String path, Properties props)
	{
		try
		{
			// As in writeScheduleData, an empty path is built from the tasks folder and the
			// Task.TASK_TITLE property.
			if (path.equals("")) path = Paths.TASKS_FOLDER + File.separator + props.getProperty("Task.TASK_TITLE");
			File f = new File(path);
			if (!f.exists()) f.createNewFile();
			
			props.put("DATA_FORMAT","TASK_DATA_FORMAT_7");
			
			// The caller gets whatever saveProperties reports, and any exception leads to the
			// false below.
			return UtilityMethods.saveProperties(props, path, "TASK_DATA_FORMAT_7");
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
		return false;
	}
	
	
	public static void writeTaskParameter(String title, String par, String val)
	{
		try
		{
			String path = ReadData.getTaskFilepath(title);
			File f = new File(path);
			if (!f.exists()) f.createNewFile();
						
			Properties props = UtilityMethods.loadProperties(path);
			
			props.put(par, val);
			props.put("DATA_FORMAT","TASK_DATA_FORMAT_7");
			
			UtilityMethods.saveProperties(props, path, "TASK_DATA_FORMAT_7");
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}
	
	
	public WriteData()
	{
		super();
	}
}
