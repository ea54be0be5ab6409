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

/**
 * Check json files for changes to values
 * 
 * If value for field changes, change variable containing current value and run task(s)
 *
 */
public class JsonFieldChangeTask extends Thread {

  private String taskToRun;
  private String jsonFilepath;
  private String taskType;
  private String fieldName;
  private String taskTitle;
  String[] par;
  String header;
  public int exitCode = 0;
  /**
   * The value read for the field is checked against this text to detect a missing field
   * (JsonUtils.getJSONFieldValue gives "" when there is none).
   */
  private String NOT_FOUND = "";
  File taskLogFile;

  public JsonFieldChangeTask(String[] par) {
    this.par = par;
  }


  public void run() {
    runTask(par);
  }

  /**
   * Returns 100 when parameters cannot be loaded, 1 when the field is not found or an error
   * occurs, -100 when the value changed (the task is then launched) and 0 otherwise.
   */
  int runTask(String[] par) {
    this.exitCode = 0;
    taskType = "TaskTypes.JSON_FIELD_CHANGE";
    taskTitle = par[0];
    header = Messages.getString(taskType) + " - " + taskTitle + " - ";
    taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

    this.exitCode = loadTaskData(par);
    if (this.exitCode == 100) {
      return this.exitCode;
    }

    // Clear /TaskTitle/ElementValueSatisfyingCriteria variable
    VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", "");

    // perform task
    this.exitCode = runJsonChange();

    // run task to run if there is a change
    if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")
        && !taskToRun.equalsIgnoreCase("none")) {
      logResponseData("JSON Monitor: Running Task: " + taskToRun);
      new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
    }
    return exitCode;
  }

  /**
   * Execute Json field change task: 
   * Read field value from Json file based on field name.
   * If field not found return code 1
   * If field value is different than previous, return code -100 which will cause configured task to be run
   * Otherwise return code 0
   * Set variables: CurrentFieldValue with current field value,
   *                PreviousFieldValue with field value from previous run 
   */
  private int runJsonChange() {
    try {
      // read previous field value
      String fieldValue = GetVariables.getValue(taskTitle + "::CurrentFieldValue");

      // read current value
      String currentValue = this.readJSONFileUsingSaxparser();

      // set current field value variable
      VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFieldValue", currentValue);
      VariableUtilities.setDynamicVariable(taskTitle + "::PreviousFieldValue", fieldValue);

      // if field not found return code 1
      if (currentValue.equals(NOT_FOUND)) {
        logResponseData("No field found which match name = " + fieldName);
        return 1;
      } else { // found string to be compared
        if (currentValue.equals(fieldValue)) {
          logResponseData("Field value is unchanged.  Current value = " + currentValue);
          return 0;
        } else {
          logResponseData("Field value changed.  Current value = " + currentValue + " .  Previous value = " + fieldValue);
          return -100;
        }
      }
    } catch (Exception e) {// error
      logResponseData(e.getMessage());
      Log.debug(e);
      return 1;
    }
  }

  /**
   * Load the task data for Json field change task
   */
  int loadTaskData(String[] par) {
    // par holds title, file path, field name and task to run; path and field name have variables
    // expanded. A missing entry gives 100.
    int code = 0;
    try {
      jsonFilepath = GetVariables.parseVariables(par[1]);
      fieldName = GetVariables.parseVariables(par[2]);
      taskToRun = par[3];
    } catch (Exception e) {
      Log.debug(e);
      code = 100;
    }
    return code;
  }

  /**
   * Write info to log and screen
   */
  void logResponseData(String text) {
    String output = header + text;
    Log.log(Log.out, output);
    if (taskLogFile != null) {
      Log.log(taskLogFile, output);
    }
  }

  /**
   * Read json file using saxparser
   *
   * parse the json file and extract 
   * the value of the field
   * named fieldName.
   */
  private String readJSONFileUsingSaxparser() {

    // Returned as is when the file cannot be opened, so that counts as a missing field.
    String currentFieldValue = "";
    try {
      JsonUtils ju = new JsonUtils();
      JsonParser jParser = ju.getJsonParser(jsonFilepath);
      if (jParser == null) {
        logResponseData("Failed to Read or Parse JSON File.  Please confirm that file exists and is a valid JSON file");
        return currentFieldValue;
      }
      try {
        currentFieldValue = ju.getJSONFieldValue(jParser, fieldName);
      } finally {
        jParser.close();
      }
    } catch (JsonParseException e) {
      logResponseData(e.getMessage());
      Log.debug(e);
    } catch (IOException e) {
      logResponseData(e.getMessage());
      Log.debug(e);
    }

    return currentFieldValue;
  }

}
