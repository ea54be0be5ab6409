/*
 * Statistics reads per-task run counts from the property files in the variables folder, and keeps
 * file-processing counters in a single statistics property file. getTotalTaskInstancesRun and
 * getTaskTitleRuns scan every variables file whose name lacks "ARRAY--" and use the keys
 * containing "::Instance". getTotalFilesProcessed sums the seven TOTAL_FILES_* counters, and
 * addValue does a load-add-save on one counter. Every public method is static synchronized, so
 * within this class a read never interleaves with addValue's read-modify-write. Errors are
 * swallowed, so callers get 0, an empty string or a partial result rather than an exception.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Class that reads the number of times tasks of a particular title have been run (i.e., instances) and
 * keeps totals of the files processed by the engine.
 * 
 *
 */
public class Statistics {
	/******************************************************************
	 * 
	 *  Locally private and constant variables
	 * 
	 ******************************************************************/
	private static final String statisticsFile = Paths.VARIABLES_FOLDER + File.separator + "engine_statistics";
	/**
	 * Only these seven keys are summed by getTotalFilesProcessed; addValue stores any key it is
	 * given, but a counter under another name is never counted.
	 */
	public static final String totalFilesCopied = "TOTAL_FILES_COPIED";
	public static final String totalFilesDeleted = "TOTAL_FILES_DELETED";
	public static final String totalFilesZipped = "TOTAL_FILES_ZIPPED";
	public static final String totalFilesExtracted = "TOTAL_FILES_EXTRACTED";
	public static final String totalFilesEncrypted = "TOTAL_FILES_ENCRYPTED";
	public static final String totalFilesDecrypted = "TOTAL_FILES_DECRYPTED";
	public static final String totalFilesTransferred = "TOTAL_FILES_TRANSFERRED";
	
	/******************************************************************
	 * 
	 * Methods for getting total tasks run and files processed
	 * 
	 ******************************************************************/
	public static synchronized int getTotalTaskInstancesRun() {
		int totalTasksRun = 0;
		try {
			
			File dir = new File(Paths.VARIABLES_FOLDER);
			FilenameFilter arrayVariablesFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return !name.contains("ARRAY--"); // do not read array variables 
				}
			};
			// File.list returns null when the folder is missing or unreadable; names.length then
			// throws, the outer catch takes it, and 0 is returned.
			String [] names = dir.list(arrayVariablesFilter);
			for (int i=0;i<names.length;i++){
				// A file that fails to load, or a non-numeric count, abandons the rest of that
				// file only, while amounts already added from it stay in the total.
				try{
					Properties taskProps = UtilityMethods.loadProperties(Paths.VARIABLES_FOLDER + File.separator + names[i]);
					if (taskProps != null){
						Enumeration<?> enumer = taskProps.propertyNames();
						while (enumer.hasMoreElements()){
						    String key = (String) enumer.nextElement();
						    // indexOf matches "::Instance" anywhere in the key, so every key
						    // containing it is added, however many a file holds.
						    if (key.indexOf("::Instance") > -1) {
						    	String val = taskProps.getProperty(key,"0"); // get the number of times task title has run
						    	int ival = Integer.parseInt(val);
						    	totalTasksRun+=ival;
						    }
						}
					}
				}catch(Exception e){}
			}
		
		}catch(Exception e){}
		return totalTasksRun;
	}

	public static synchronized int getTotalFilesProcessed(){
		int totalFilesProcessed = 0;
		try{
			// If loadProperties yields null, propertyNames throws inside the try and the method
			// returns 0.
			Properties props = UtilityMethods.loadProperties(statisticsFile);
			Enumeration<?> enumer = props.propertyNames();
			while (enumer.hasMoreElements()){
			    String key = (String) enumer.nextElement();
			    if (key.equals(totalFilesCopied) || key.equals(totalFilesDeleted) || key.equals(totalFilesZipped)
			    		|| key.equals(totalFilesExtracted) || key.equals(totalFilesEncrypted) || key.equals(totalFilesDecrypted)
			    		|| key.equals(totalFilesTransferred)){
			    	String value = props.getProperty(key,"0");
			    	// A non-numeric counter is skipped without stopping the sum of the others.
			    	try{
			    		int ival = Integer.parseInt(value);
			    		totalFilesProcessed+= ival;
			    	}catch(Exception e){}
			    }
			}
		}catch(Exception e){}
		return totalFilesProcessed;
	}
	
	/******************************************************************
	 * 
	 * Methods for adding value to appropriate variable
	 * 
	 ******************************************************************/
	public static synchronized void addValue(String variable, int val){
		try{
			boolean exists = false;
			// The whole load, add and save runs under the class lock, so two concurrent addValue
			// calls cannot lose an update; for example, a stored "5" plus addValue(k, 3) is saved
			// as "8".
			Properties props = UtilityMethods.loadProperties(statisticsFile);
			Enumeration<?> enumer = props.propertyNames();
			while (enumer.hasMoreElements()){
			    String key = (String) enumer.nextElement();
			    if (key.equals(variable)){
			    	exists=true;
			    	String value = props.getProperty(key,"0");
			    	// If the stored value is not numeric, exists is already true but nothing is
			    	// put, so the old text is saved back unchanged.
			    	try{
			    		int ival = Integer.parseInt(value);
			    		val+=ival;
			    		props.put(key, Integer.toString(val));
			    	}catch(Exception e){}
			    }
			}
			// For a new key the amount is stored as given, e.g. addValue(k, 2) writes "2".
			if (!exists)
				props.put(variable, Integer.toString(val));
			UtilityMethods.saveProperties(props, statisticsFile, "engine_stats"); // save statistics
		}catch(Exception e){
			Log.debug(e);
		}
	}
	
	/******************************************************************
	 * 
	 * Get method for getting "task type=task title=runs" entries
	 * 
	 ******************************************************************/

	public static synchronized String getTaskTitleRuns(){
		String output = "";
		try{
			File dir = new File(Paths.VARIABLES_FOLDER);
			FilenameFilter arrayVariablesFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return !name.contains("ARRAY--"); // do not read array variables 
				}
			};
			String [] names = dir.list(arrayVariablesFilter);
			
			Vector <Vector <String>> runsTaskTitlesTaskTypes = new Vector<Vector <String>>();
		
			Vector<Integer> runs = new Vector<Integer>();
			// This is 10, the length of the "TaskTypes." prefix stripped below, e.g.
			// "TaskTypes.COPY" becomes "COPY"; a shorter type makes substring throw and the task
			// is skipped.
			int tokenLength = "TaskTypes.".length(); 
			for (int i=0;i<names.length;i++){
				try{
					Properties taskProps = UtilityMethods.loadProperties(Paths.VARIABLES_FOLDER + File.separator + names[i]);
					if (taskProps != null){
						// The variables file name doubles as the task title used to look up the
						// task's file.
						String taskTitle = names[i];
						String filepath = ReadData.getTaskFilepath(taskTitle);
						if (filepath.length()==0)
							continue;
						String taskType = ReadData.getPar(filepath, "Task.TASK_TYPE");
						if (taskType.length()==0)
							taskType = "[task deleted]";
						else // do not insert "TaskTypes." to save on the character count
							taskType = taskType.substring(tokenLength,taskType.length());
						Enumeration<?> enumer = taskProps.propertyNames();
						while (enumer.hasMoreElements()){
						    String key = (String) enumer.nextElement();
						    if (key.indexOf("::Instance") > -1) {
						    	String val = taskProps.getProperty(key,"0"); // get the number of times task title has run
						    	Vector <String> d1 = new Vector<String>();
						    	d1.add(val);
						    	d1.add(taskType+"="+taskTitle);
						    	runsTaskTitlesTaskTypes.add(d1);
						    	runs.add(new Integer(val));
						    }
						}
					}
				}catch(Exception e){}
			}
			// sort by number of runs
			Collections.sort(runs, Collections.reverseOrder());
			// The counts are sorted in descending order. For each of the top 25, the first unused
			// pair with the same count text is taken and removed, so ties map to distinct tasks in
			// scan order. For example, counts 7, 3, 3 give "COPY=a=7,ZIP=b=3,ZIP=c=3,".
			int max = runs.size();
			if (runs.size()>25) // list at most 25 tasks
				max=25;
			for (int i=0;i<max;i++){
				String taskruns = runs.get(i).toString();
				for (int j=0;j<runsTaskTitlesTaskTypes.size();j++){
					Vector<?> d1 = runsTaskTitlesTaskTypes.get(j);
					if (taskruns.equals(d1.get(0).toString())){
						output += d1.get(1).toString()+"="+d1.get(0).toString()+",";
						runsTaskTitlesTaskTypes.remove(j);
						break;
					}
				}
			}
		}catch(Exception e) {
			Log.debug(e);
		}
		// The list is cut at 800 characters, which can split an entry midway.
		if (output.length()>800){
			try{
			output = output.substring(0, 800);
			}catch(Exception e){}
		}
		return output;
	}
}
