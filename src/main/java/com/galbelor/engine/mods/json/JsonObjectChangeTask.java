/*
 * Checks one JSON source, either a local file or a URL, for a named object and reports whether its
 * flattened content differs from the content the previous run stored. runTask loads the parameters
 * and clears the criteria variable. runJsonChange then reads the object through JsonUtils, stores
 * the truncated content as a per-task dynamic variable and compares it with the stored value. On a
 * change (-100) the configured follow-up task is started. All messages go through logResponseData,
 * which needs header and taskLogFile, so runTask sets both before anything else runs.
 */
package com.galbelor.engine.mods.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class JsonObjectChangeTask extends Thread {

	private String jsonFilepath;
	private String objectName;
	private int maxCharacters;
	private String taskToRun;

	private String taskType;
	private String taskTitle;
	File taskLogFile;
	String header;
	public int exitCode = 0;
	String[] par;

	/**
	 * Constructs a new json object change task with the given parameters
	 * 
	 * @param par
	 *            parameters
	 */
	public JsonObjectChangeTask(String[] par) {
		this.par = par;
	}

	/**
	 * Run the task
	 */
	@Override
	public void run() {
		runTask(par);
	}

	/**
	 * Loads the task data, checks the named JSON object for changes and runs
	 * the configured task when a change is detected
	 * 
	 * @param par
	 *            the parameters for the task
	 */
	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.JSON_OBJECT_CHANGE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);

		// load the task data
		exitCode = loadTaskData(par);
		// 100 means par had fewer than five entries or par[3] was not an integer; the task stops
		// before any variable is touched or any JSON is read.
		if (exitCode == 100) {
			return exitCode;
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", "");
		
		exitCode = runJsonChange();

		// -100 means a change was detected
		if (exitCode == -100) {
			// Either "All.none" or "none", in any letter case, means no follow-up task.
			if (!taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")) { //$NON-NLS-1$ //$NON-NLS-2$
				logResponseData("JSON Monitor: Running Task: " + taskToRun);
				new TaskToRun().monitoringTaskToRun(this.taskToRun, taskLogFile);
			}
		}
		return exitCode;
	}

	private int runJsonChange() {

		try {
			String previousContent = GetVariables.getValue(taskTitle + "::ObjectContent");
			Vector<String> objectContent = readJSONFileUsingSaxparser();

			String currentContent = objectContent.toString();
			// For example, with maxCharacters 10 the content "[x, 1, y, 2]" (12 characters)
			// becomes "[x, 1, y, ". A negative maxCharacters makes substring throw, which the
			// catch below turns into 1.
			if (currentContent.length()>maxCharacters){
				currentContent = currentContent.substring(0,maxCharacters);
			}
			// Stored before the empty check, so a missing object also overwrites the previous
			// content with "[]".
			VariableUtilities.setDynamicVariable(taskTitle + "::ObjectContent", currentContent);

			String content;

			if (objectContent.size() == 0) {
					logResponseData("No Object found which match name = "+objectName); //$NON-NLS-1$
					return 1;	
			}else{
				content = objectContent.toString();
				// Only the truncated text is compared, so a difference past maxCharacters does not
				// count as a change, while the log shows the full content.
				if (currentContent.equals(previousContent)) {
						logResponseData("Object content is unchanged.  Current content = " + content); //$NON-NLS-1$
						return 0;
				}else{
						logResponseData("Object content changed.  Current content:" + content); //$NON-NLS-1$
						logResponseData("Previous content:" + previousContent); //$NON-NLS-1$
						return -100;
				}
			}

		} catch (Exception ex) {
			// Any failure, including one from storing or reading variables, ends with result 1,
			// the same as a missing object.
			logResponseData(ex.getMessage());
			Log.debug(ex);
		}

		return 1;
	}

	int loadTaskData(String[] par) {
		try {
			jsonFilepath = GetVariables.parseVariables(par[1]);
			objectName = GetVariables.parseVariables(par[2]);
			// A non-numeric value throws here, as does a par shorter than five entries, and both
			// end in 100.
			maxCharacters = Integer.parseInt(par[3]);
			taskToRun = par[4];
			return 0;
		} catch (Exception e) {
			Log.debug(e);
		}
		return 100;
	}

	void logResponseData(String message) {
		String s = header + message;
		Log.log(Log.out, s);
		if (taskLogFile != null) {
			Log.log(taskLogFile, s);
		}
	}

	/**
	 * Reads the JSON document with the streaming parser and returns the
	 * content of the named object
	 */
	@SuppressWarnings("resource")
	private Vector<String> readJSONFileUsingSaxparser() {

		Vector<String> objectContent = new Vector<String>();

		try {
			JsonUtils ju = new JsonUtils();
			JsonParser jsonParser = ju.getJsonParser(jsonFilepath);

			// Null means the path was neither an existing regular file nor something a URL parser
			// could be built from. The empty result makes runJsonChange report that no object was
			// found.
			if (jsonParser == null) {
				logResponseData("Failed to Read or Parse JSON File.  Please confirm that file exists and is a valid JSON file");
				return objectContent;
			}
			
			try {
				objectContent = ju.getObjectContent(jsonParser, objectName);
			} finally {
				// Closed here because getObjectContent stops at the end of the match and leaves
				// the parser open.
				jsonParser.close();
			}

		} catch (JsonParseException e) {
			logResponseData(e.getMessage());
			Log.debug(e);
		} catch (IOException e) {
			logResponseData(e.getMessage());
			Log.debug(e);
		}
		return objectContent;
	}

	
}
