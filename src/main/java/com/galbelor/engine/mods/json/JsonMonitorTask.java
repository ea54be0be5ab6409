package com.galbelor.engine.mods.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.CompareConditionValue;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/*
 * Json monitor task
 * 
 * This task starts at the head of a Json file and looks for element name(s) match.
 * If element name(s) found, then those element values are compared with 
 * comparison value using comparison criteria.
 * If condition satisfied then run task is executed.
 * Examples:
 * 	
 * 	element_name = isReadyFlag, comparison_value = true, comparison_criteria = Equal
 * 	look for isReadyFlag value, if = "true", then run task
 * 	
 *  element_name = numberOfErrors, comparison_value = 0, comparison_criteria = Equal
 *  look for numberOfErrors value, if = 0, then run task
 *  
 *  element_name = timeComplete, comparison_value = 2100, comparison_criteria = Equal
 *  look for timeComplete value, if not found do not proceed, 
 *  if found and time field = 2100 then run task
 *  
 *  if element_comparison_options = first, if the first element found is equal then task to run is run
 *  if element_comparison_options = last, if the last element found is equal then task to run is run
 *  if element_comparison_options = any, if any element found is equal then task to run is run
 *  if element_comparison_options = all, if all elements found are equal then task to run is run
 */

public class JsonMonitorTask extends Thread {

  private String taskToRun;
  private String jsonFilepath;
  private String taskType;
  private String elementName;
  private String comparisonValue;
  private String elementComparisonOption;
  private String taskTitle;
  private String comparisonCriteria;
  String[] par;
  String header;
  /**
   * Values of every field named elementName, in document order; rebuilt on each run.
   */
  private Vector<String> values;
  public int exitCode = 0;

  /**
   * Options are matched with equals, so the configured option must match these strings in case.
   */
  public static String ANY = "any";
  public static String ALL = "all";
  public static String FIRST = "first";
  public static String LAST = "last";
  File taskLogFile;

  public JsonMonitorTask(String[] par) {
    this.par = par;
  }


  public void run() {
    runTask(par);
  }

  /**
   * Returns 100 when parameters cannot be loaded, 1 on an error or unknown comparison option, -100
   * when the condition holds (the task is then launched) and 0 otherwise.
   */
  int runTask(String[] par) {
    this.exitCode = 0;
    taskType = "TaskTypes.JSON_MONITOR";
    taskTitle = par[0];
    header = Messages.getString(taskType) + " - " + taskTitle + " - ";
    taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

    this.exitCode = loadTaskData(par);
    if (this.exitCode == 100) {
      return this.exitCode;
    }

    //Clear /TaskTitle/ElementValueSatisfyingCriteria variable
    VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", "");

    //perform task
    this.exitCode = runJsonMonitor();

    //run task to run if condition is true
    if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")) {
      logResponseData("JSON Monitor: Running Task: " + taskToRun);
      new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
    }
    return exitCode;
  }

  private int runJsonMonitor() {
    int code = 0;
    try {
      // Allocated before the read, which appends into it.
      values = new Vector<String>();
      this.readJSONFileUsingSaxparser();

      // set number of values variable
      VariableUtilities.setDynamicVariable(taskTitle + "::NumberOfValuesFound", Integer.toString(values.size()));

      //nothing found return code 0 as condition cannot be satisfied
      if (values.size() > 0) {
        return this.isConditionSatisfied();
      } else
        logResponseData("No elements or attributes found which match name = " + elementName);
    } catch (Exception e) {//error
      logResponseData(e.getMessage());
      Log.debug(e);
      return 1;
    }
    return code;
  }

  /**
   * Called only with at least one value, so the first and last lookups below have an element.
   * Returns -100 when satisfied, 0 when not and 1 for an unknown option.
   */
  private int isConditionSatisfied() {
    int code = -100;
    String actualValue;

    if (elementComparisonOption.equals(ANY)) {
      for (int i = 0; i < values.size(); i++) {// for any value in list need to check if satisfied
        // if any value in list satisfies the comparison,
        // set ElementValueSatisfyingCriteria variable
        // to value found in json
        // log action
        actualValue = values.get(i);
        CompareConditionValue cv = new CompareConditionValue();
        if (cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
          VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", actualValue);
          logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = "
              + comparisonValue + " , actual value = " + actualValue);
          // The first satisfying value wins; later values are not checked and it is the one
          // stored.
          return -100;
        }
      }
      return 0;
    } else if (elementComparisonOption.equals(ALL)) {
      for (int i = 0; i < values.size(); i++) {// for all values in list need to check if satisfied
        // if all values in list satisfy the comparison,
        // set ElementValueSatisfyingCriteria variable
        // to values found in json
        // log action
        actualValue = values.get(i);
        CompareConditionValue cv = new CompareConditionValue();
        // One failing value is enough to return 0, leaving ElementValueSatisfyingCriteria empty as
        // cleared in runTask.
        if (!cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
          return 0;
        }
      }
      // All values are stored as one list text, e.g. "1" and "2" give "[1, 2]", capped at 1000
      // characters.
      String satisfyingValues = values.toString();
      if (satisfyingValues.length() > 1000) {
        logResponseData("Length of values exceeds 1000 characters.  Saving only first 1000 characters as variable: ElementValueSatisfyingCriteria");
        satisfyingValues = satisfyingValues.substring(0, 1000);
      }

      VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", satisfyingValues);
      logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = "
          + comparisonValue + " , actual value(s) = " + satisfyingValues);
      return -100;
    } else if (elementComparisonOption.equals(FIRST)) {//check first element found
      // FIRST and LAST refer to the document order of the matches.
      actualValue = values.get(0);
      CompareConditionValue cv = new CompareConditionValue();
      if (cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
        VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", actualValue);
        logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = "
            + comparisonValue + " , actual value = " + actualValue);
      } else {
        return 0;
      }
    } else if (elementComparisonOption.equals(LAST)) {//check last element found
      actualValue = values.get(values.size() - 1);
      CompareConditionValue cv = new CompareConditionValue();
      if (cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
        VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", actualValue);
        logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = "
            + comparisonValue + " , actual value = " + actualValue);
      } else {
        return 0;
      }
    } else {
      logResponseData("Invalid element comparison option: " + elementComparisonOption);
      return 1;
    }

    // Reached only after FIRST or LAST succeeded, so this is -100.
    return code;
  }

  /**
   * Load the task data for Json Monitor
   */
  int loadTaskData(String[] par) {
    // par holds title, file path, element name, comparison value, comparison criteria, element
    // comparison option and task to run; path, element name and comparison value have variables
    // expanded. The criteria doubles as a Messages key in the log. A missing entry gives 100.
    int code = 0;
    try {
      jsonFilepath = GetVariables.parseVariables(par[1]);
      elementName = GetVariables.parseVariables(par[2]);
      comparisonValue = GetVariables.parseVariables(par[3]);
      comparisonCriteria = par[4];
      elementComparisonOption = par[5];
      taskToRun = par[6];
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
   * parse the json file and collect 
   * the values of all fields
   * named elementName.
   */
  void readJSONFileUsingSaxparser() {

    try {
      JsonUtils ju = new JsonUtils();
      JsonParser jParser = ju.getJsonParser(jsonFilepath);
      if (jParser == null) {
        logResponseData("Failed to Read or Parse JSON File.  Please confirm that file exists and is a valid JSON file");
      } else {
        try {
        while (jParser.nextToken() != null) {
          if (jParser.getCurrentToken() == JsonToken.FIELD_NAME) {
            String fieldName = jParser.getCurrentName();
            if (fieldName != null) {
              // Matches at any depth and in any object, so values from unrelated objects with the
              // same field name are collected together.
              if (fieldName.equals(elementName)) {//found element or attribute
                jParser.nextToken();
                // getText gives the scalar's text; for an object or array value it gives just "{"
                // or "[", and for null it gives "null".
                values.add(jParser.getText());
              } //end if (fieldName.equals(elementName)
            } //end if null
          } //end if currentToken == FIELD_NAME
        } //end while nextToken() != null
        } finally {
          jParser.close();
        }
      }
    } catch (JsonParseException e) {
      logResponseData(e.getMessage());
      Log.debug(e);
      throw new RuntimeException(e.getMessage(), e);
    } catch (IOException e) {
      logResponseData(e.getMessage());
      Log.debug(e);
    }
  }

}
