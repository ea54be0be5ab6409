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

/**
 * Compares a named JSON array with the content stored on the previous run and launches the
 * configured task when it differs.
 */
public class JsonArrayChangeTask extends Thread {

	private String taskToRun;
	private String jsonFilepath;
	private String taskType;
	private String arrayName;
	private String taskTitle;
	private int maxCharacters;
	String [] par;
	String header;
	public int exitCode = 0;

	File taskLogFile;

	public JsonArrayChangeTask(String [] par){
		this.par = par;
	}


	public void run(){
		runTask(par);
	}

	/**
	 * Returns 100 when parameters cannot be loaded, 1 when the array is empty, missing or an error
	 * occurs, -100 when the content changed, and 0 otherwise.
	 */
	int runTask(String [] par){
		this.exitCode = 0;
		taskType = "TaskTypes.JSON_ARRAY_CHANGE";
		taskTitle = par[0];
		header = Messages.getString(taskType)+" - "+taskTitle+" - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		this.exitCode = loadTaskData(par);
		if (this.exitCode == 100){
			return this.exitCode;
		}

		//Clear /TaskTitle/ElementValueSatisfyingCriteria variable
		VariableUtilities.setDynamicVariable(taskTitle+"::ElementValueSatisfyingCriteria", "");

		//perform task
		this.exitCode = runJsonChange();

		//run task to run if there is a change
		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")){
			logResponseData("JSON Monitor: Running Task: "+taskToRun);
			new TaskToRun().monitoringTaskToRun(taskToRun,taskLogFile);
		}
		return exitCode;
	}
	/**
	 * Execute Json change task:  
	 * Read array content.
	 * If array content is different than previous, return -100 which will cause configured task to be run
	 * Set variables: ArrayContent with current content
	 */
	private int runJsonChange(){
		int code = 0;
		try{
			// read previous array content
			String previousContent = GetVariables.getValue(taskTitle+"::ArrayContent");

			// read current content
			Vector<String> arrayContent = this.readJSONFileUsingSaxparser();
			String currentContent = arrayContent.toString();
			// The stored value is capped at maxCharacters; with 10, "[a, b, c, d]" (12 characters)
			// is stored as "[a, b, c, ".
			if (currentContent.length() > maxCharacters){
				currentContent = currentContent.substring(0, maxCharacters);
			}
			
			// set current content variable
			VariableUtilities.setDynamicVariable(taskTitle+"::ArrayContent", currentContent);

			// if array not found return code 1
			if (arrayContent.size() == 0){//contents not found
				logResponseData("No Object found which match name = "+arrayName);
				return 1;
			}
			else{ // found string to be compared
				String content = arrayContent.toString();
				if (currentContent.equals(previousContent)){
					logResponseData("Array content is unchanged.  Current content = "+content);
				}
				else{
					code = -100;
					logResponseData("Array content changed.  Current content:"+content);
					logResponseData("Previous content:"+previousContent);
				}
			}
		}
		catch (Exception e){//error
			logResponseData(e.getMessage());
			Log.debug(e);
			return 1;
		}
		return code;
	}

	/**
	 * Load the task data for Json array change task
	 */
	int loadTaskData(String [] par){
		int code = 0;
		try {
			jsonFilepath = GetVariables.parseVariables(par[1]);
			arrayName = GetVariables.parseVariables(par[2]);
			maxCharacters = Integer.parseInt(par[3]);
			taskToRun = par[4];
		} catch (Exception e) {
			Log.debug(e);
			code =100;
		}
		return code;
	}

	/**
	 * Write info to log and screen
	 */
	void logResponseData(String text){
		String output = header+text;
		Log.log(Log.out, output);
		if (taskLogFile != null){
			Log.log(taskLogFile,output);
		}
	}

	/**
	 * Read json file using saxparser
	 *
	 * parse the json file and extract 
	 * the content of the array
	 * named arrayName.
	 */
	private Vector<String> readJSONFileUsingSaxparser(){

		// Stays empty when the file cannot be opened or parsed.
		Vector<String> arrayContent = new Vector<String>();
		try {

			JsonUtils ju = new JsonUtils();
			JsonParser jParser = ju.getJsonParser(jsonFilepath);
			if (jParser == null){
				logResponseData("Failed to Read or Parse JSON File.  Please confirm that file exists and is a valid JSON file");
				return arrayContent;
			}
			try {
				arrayContent = ju.getArrayContent(jParser, arrayName);
			} finally {
				jParser.close();
			}
		} catch (JsonParseException e) {
			logResponseData(e.getMessage());
			Log.debug(e);
		}
		catch (IOException e) {
			logResponseData(e.getMessage());
			Log.debug(e);
		}

		return arrayContent;
	}

}
