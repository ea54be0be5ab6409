/*
 * Streams a JSON file with a Jackson parser, finds the first array that is the value of a field
 * named arrayName, and runs the configured task once per element of that array. runTask reads the
 * parameters with loadTaskData, then runJsonLoop hands off to readJSONFileUsingSaxparser, which
 * raises the shared totalLoops counter and sets dynamic variables prefixed with the task title.
 * When the scan ends, runTask stores TotalLoops. Each object directly in the array counts as one
 * loop: its field values are stored as variables, and the task runs when the object closes. Each
 * scalar directly in the array counts as one loop and is stored as CurrentValue.
 */
package com.galbelor.engine.mods.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * Reads a specified json array and performs tasks for each item in the array
 */
public class JsonLoopTask extends Thread {

  private String taskToRun;
  private String jsonFilepath;
  private String taskType;
  private String arrayName;
  private String taskTitle;
  /**
   * Set only at construction and raised during the scan; runTask does not reset it, so a second
   * runTask on the same instance keeps counting from the earlier total.
   */
  private int totalLoops;
  String[] par;
  String header;
  public int exitCode = 0;

  File taskLogFile;

  public JsonLoopTask(String[] par) {
    this.par = par;
  }

  public void run() {
    runTask(par);
  }

  int runTask(String[] par) {
    this.exitCode = 0;
    taskType = "TaskTypes.JSON_LOOP";
    taskTitle = par[0];
    header = Messages.getString(taskType) + " - " + taskTitle + " - ";
    taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

    // 100 means some parameter could not be read, for example when par has fewer than four
    // entries; the task then stops before any variable is set.
    this.exitCode = loadTaskData(par);
    if (this.exitCode == 100) {
      return this.exitCode;
    }

    // loop through json file
    this.exitCode = runJsonLoop();
    // Reached even when the file could not be opened or parsed, in which case the total is 0.
    logResponseData("Task Completed.  Total loops = " + Integer.toString(totalLoops));
    VariableUtilities.setDynamicVariable(taskTitle + "::TotalLoops", Integer.toString(totalLoops));

    return exitCode;
  }

  /**
   * Perform json loop:
   * for each object or scalar value in the array named arrayName,
   * increment the loop count, set the CurrentLoop variable
   * and the field or CurrentValue variables, and run the configured task.
   */
  private int runJsonLoop() {
    int code = 0;
    // read json file
    this.readJSONFileUsingSaxparser();
    // Returns 0 in every case, because read and parse failures are only logged inside the reader.
    return code;
  }

  /**
   * Load the task data for Json loop task
   */
  int loadTaskData(String[] par) {
    int code = 0;
    try {
      jsonFilepath = GetVariables.parseVariables(par[1]);
      // The array name is used as given, without variable substitution, unlike the file path.
      arrayName = par[2];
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
   * Read json file  
   */
  void readJSONFileUsingSaxparser() {
    // Once set it is never cleared: the END_ARRAY closing that array ends the scan, so only the
    // first array with this name is visited.
    boolean inArrayLoop = false;
    // Depth of objects and arrays currently open inside the looped array.
    int nestDepth = 0;
    try {
      JsonUtils ju = new JsonUtils();
      JsonParser jParser = ju.getJsonParser(jsonFilepath);
      if (jParser == null) {
        logResponseData("Failed to Read or Parse JSON File.  Please confirm that file exists and is a valid JSON file");
      } else {
        try {
        while (jParser.nextToken() != null) {
          if (jParser.getCurrentToken() == JsonToken.START_ARRAY) {
            // Jackson reports the enclosing field name here, so a root-level array or an array
            // inside another array has a null name and cannot match.
            String currElement = jParser.getCurrentName();
            if (inArrayLoop) {
              nestDepth++;
            } else if (currElement != null && currElement.equals(arrayName)) {
              inArrayLoop = true;
            }
          } else if (jParser.getCurrentToken() == JsonToken.END_ARRAY) {
            if (inArrayLoop) {
              if (nestDepth > 0) {
                nestDepth--;
              } else {
                // An END_ARRAY at depth 0 closes the looped array, so the scan stops and later
                // content is never read.
                break;
              }
            }
          } else if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
            if (inArrayLoop) {
              // Trace for [{"a":1},{"b":2}]: the first START_OBJECT at depth 0 sets CurrentLoop to
              // 1 and depth to 1. Field a stores "1". END_OBJECT brings depth back to 0 and runs
              // the task. The second object repeats this with CurrentLoop 2.
              if (nestDepth == 0) {
                totalLoops++;
                VariableUtilities.setDynamicVariable(taskTitle + "::CurrentLoop", Integer.toString(totalLoops));
              }
              nestDepth++;
            }
          } else if (jParser.getCurrentToken() == JsonToken.END_OBJECT) {
            if (inArrayLoop) {
              nestDepth--;
              // The task runs only after the whole element has closed, so every field variable of
              // that element is already set; a nested object closing at depth 1 does not trigger
              // it.
              if (nestDepth == 0 && !taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")) {
                logResponseData("Running Task for loop : " + Integer.toString(totalLoops));
                new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
              }
            }
          } else if (jParser.getCurrentToken() == JsonToken.FIELD_NAME) {
            if (inArrayLoop) {
              String fieldName = jParser.getCurrentName();
              if (fieldName != null) {
                // The value token is consumed here, so scalar field values never reach the scalar
                // branch below. A nested START token is likewise not seen by the loop, which is
                // why depth is raised here.
                jParser.nextToken();
                if (jParser.getCurrentToken() == JsonToken.START_ARRAY || jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                  nestDepth++;
                }
                // For a nested object or array this stores the text of its start token, not its
                // content.
                String fieldValue = jParser.getText();
                if (fieldValue != null) {
                  logResponseData("Setting variable: " + fieldName + " , value = " + fieldValue);
                  VariableUtilities.setDynamicVariable(taskTitle + "::" + fieldName, fieldValue);
                }
              }
            }
          } else if (jParser.getCurrentToken() == JsonToken.VALUE_FALSE || jParser.getCurrentToken() == JsonToken.VALUE_TRUE
              || jParser.getCurrentToken() == JsonToken.VALUE_STRING || jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT
              || jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
            // Depth 0 limits this to scalars that are direct array elements; scalars inside nested
            // arrays are skipped.
            if (inArrayLoop && nestDepth == 0) {
              String val = jParser.getText();
              totalLoops++;
              VariableUtilities.setDynamicVariable(taskTitle + "::CurrentLoop", Integer.toString(totalLoops));
              logResponseData("Setting current loop variable value = " + val);
              VariableUtilities.setDynamicVariable(taskTitle + "::CurrentValue", val);
              if (!taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")) {
                logResponseData("Running Task for loop : " + Integer.toString(totalLoops));
                new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
              }
            }
          }
        }
        } finally {
          jParser.close();
        }
      }
    } catch (JsonParseException e) {
      logResponseData(e.getMessage());
      Log.debug(e);
    } catch (IOException e) {
      logResponseData(e.getMessage());
      Log.debug(e);
    }

  }

}
