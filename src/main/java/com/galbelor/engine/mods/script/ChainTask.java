/*
 * Runs a list of other tasks as numbered steps on its own thread and decides after each one
 * whether to rerun it, stop, skip ahead or go on. chainTask resets the per-run settings,
 * loadChainData turns the parameters into the chainData table (one row per step, cells split on
 * "|#|"), and runTasks walks the rows from startStep. For each step, isValidTask matches the row
 * against the task files, loadCurrentTaskData copies the row into fields, and a RunChainTask is
 * started and joined. parseSkipCrit and parseRerunCrit then test its exit code against those same
 * fields. exitCode ends as 0, 101 for a step that was not found, or the one-based number of the
 * step where the chain stopped.
 */
package com.galbelor.engine.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/*

 Task parameters for Chain tasks

 TaskTitle
 Steps
 Chained Tasks seperated by |@|
 Notify per step
 Start at step
 Stop on exit code
*/

public class ChainTask extends Thread {

  String taskTitle;
  String taskType;
  File taskLogFile;
  private TaskStopper taskStopper;
  /**
   * Set by runTasks and isValidTask. chainTask returns 100 on a load failure without storing it
   * here.
   */
  public int exitCode;

  /**
   * Layout: [0] title, [1] step count, [2] steps joined by "|@|", [3] "true" to notify, [4] start
   * step as a one-based number, a step title or empty, [5] "false" to report 0 instead of the
   * stopping step.
   */
  String par[];

  //column headers for chain steps
  public static Object[] chainListColumns =
      {
      Messages.getString("Task.TASK_TYPE"),
      Messages.getString("Task.TASK_TITLE"),
      Messages.getString("Chain.waitTimeCol"),
      Messages.getString("Chain.chkExitCodeCol"),
      Messages.getString("Chain.exitCodeCritCol"),
      Messages.getString("Chain.exitCodeValCol"),
      Messages.getString("Chain.skipStepCol"),
      Messages.getString("Chain.rerStepCol"),
      Messages.getString("Chain.rerCriCol"), Messages.getString("Chain.rerValCol"),
      Messages.getString("Chain.rerTimesCol"),
      Messages.getString("Chain.delCol"),
      Messages.getString("Chain.stopChainCol"),
      Messages.getString("Chain.stepEnbCol"), "", "", "", "", "", "", "", "", ""
  };

  /**
   * One row per step with chainListColumns.length cells. Cells the step text does not supply stay
   * null.
   */
  String chainData[][];
  String message;
  Date current;
  String chainTaskType;
  String chainTaskTitle;
  int totalTasks;
  /**
   * Zero-based index of the step being handled. The exit code reported on a stop is this plus one.
   */
  int currentTask;
  /**
   * Runs already repeated for the current step. It goes back to 0 once the step leaves the rerun
   * branch.
   */
  int rerunCount;
  int maxRerunCount;
  /**
   * Minutes to sleep before a rerun.
   */
  int delayTime;
  String skipToStepCheck;
  String skipToStepECBox;
  int skipToStepECValue;
  /**
   * Zero-based target step. 1000 means the title lookup failed, which runTasks treats as past the
   * end.
   */
  int skipToStepValue;
  /**
   * Minutes runTasks waits in join for each step.
   */
  int maxWaitTime;
  /**
   * Zero-based first step. 1000 marks a start step that could not be found.
   */
  int startStep;
  boolean emailNotify;
  String rerunCheck;
  String exitCheck;
  String enableStepCheck;
  boolean stopStepExitCode;
  String rerunECBox;
  int rerunECValue;
  DateFormat df;
  /**
   * Task files read once at construction and reused for every step check. Each element is cast to
   * File.
   */
  private Vector<?> taskList;

  public void run() {
    chainTask(this.par);
  }

  public ChainTask(String[] par, TaskStopper ts1) {
    this.par = par;
    this.taskStopper = ts1;
    taskList = ReadData.getTaskFiles();
    return;
  }

  /**
   * Resets the defaults before loading, so values from an earlier run of this object do not carry
   * over.
   */
  int chainTask(String[] par) {
    exitCode = 0;
    rerunCount = 0;
    maxRerunCount = 0;
    maxWaitTime = 5;
    delayTime = 1;
    rerunCheck = "false";
    exitCheck = "false";
    skipToStepCheck = "false";
    enableStepCheck = "true";
    stopStepExitCode = true;
    df = DateFormat.getDateTimeInstance();
    current = new Date();
    taskType = Messages.getString("TaskTypes.CHAIN");
    taskTitle = par[0];
    message = Paths.line + df.format(current) + " - " +
        taskType + " - " + taskTitle;
    taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
    // Returns 100 when the parameters fail to load, otherwise whatever exitCode runTasks leaves.
    if (loadChainData(par)) {
      runTasks();
    }
    else
      return 100;
    return exitCode;
  }

  boolean loadChainData(String[] par) {
    try {
      String steps = par[1];
      totalTasks = Integer.parseInt(steps);
      int size[] = {
          totalTasks, chainListColumns.length
      };
      // Builds a totalTasks by column-count String array. The trailing unnamed header slots give
      // room for extra cells.
      chainData = (String[][]) Array.newInstance( (new String()).getClass(),
                                                 size);
      String chainItems = par[2];
      ArrayList<?> taskTokens = UtilityMethods.getTokens(chainItems, "|@|");
      int i;
      int j;
      // Reads exactly totalTasks tokens. Fewer tokens, or more cells than columns, throws into the
      // outer catch, which returns false. An empty token leaves that row all null.
      for (i = 0; i < totalTasks; i++) {
        String line = taskTokens.get(i).toString();
        if (!line.equals("")) {
          ArrayList<?> items = UtilityMethods.getTokens(line, "|#|");
          for (j = 0; j < items.size(); j++) {
            chainData[i][j] = items.get(j).toString();
          }
        }
      }
      String bool = par[3];
      if (bool.equals("true"))
        emailNotify = true;
      else
        emailNotify = false;

      startStep = 1000;
      // "3" gives index 2. A non-number is matched against step titles, and the last row with that
      // title wins.
      try {
        startStep = Integer.parseInt(par[4]) - 1;
      }
      catch (Exception e1) {
        for (j = 0; j < totalTasks; j++) {
          if (chainData[j][1].equals(par[4])) {
            startStep = j;
          }
        }
      } //end try-catch

      // An empty start step means the first step.
      if (par[4].equals("")) {
        startStep = 0;
      }

      // Loading still succeeds. runTasks then starts its loop at 1000, which runs no step of a
      // chain with at most 1000 steps.
      if (startStep == 1000) {
        logResponseData(Messages.getString("ChainTask.invStaStepMsg"));
      }

      String stopChainExitCode = par[5];
      // Any value other than "false" keeps stop-step reporting on.
      if (stopChainExitCode.equals("false"))
        stopStepExitCode = false;
      else
        stopStepExitCode = true;
      return true;
    }
    catch (Exception e) {
      Log . debug(e);
      logResponseData(e.toString());
    }
    return false;
  }

  void logResponseData(String text) {
    Log.log(Log.out, text);
    Log.log(taskLogFile, text);
  }

  void logActivityLog(String text) {
    Log.log(Log.act, text);
  }

  void runTasks() {
    try {

      // The loop counter is moved inside the body: --i repeats a step and i = skipToStepValue - 1
      // jumps.
      for (int i = startStep; i < totalTasks; i++) {
        if (taskStopper != null) {
          if (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) {
            taskStopper.setTaskStopped(true);
            return;
          }
        }
        currentTask = i;
        // isValidTask has already set exitCode 101 or logged the error.
        if (isValidTask(i) == false)
          return;
        loadCurrentTaskData(i);
        logResponseData(Messages.getString("ChainTask.stepEqMsg") + " = " +
                        Integer.toString(i + 1) +
                        Messages.getString("ChainTask.runEqMsg") + " = " +
                        Integer.toString(rerunCount + 1) + " : " +
                        Messages.getString(chainTaskType) + " : " +
                        chainTaskTitle);

        logActivityLog(taskType + " - " + taskTitle + " - " +
                       Messages.getString("ChainTask.stepEqMsg") + " = " +
                       Integer.toString(i + 1) +
                       Messages.getString("ChainTask.runEqMsg") + " = " +
                       Integer.toString(rerunCount + 1) + " : " +
                       Messages.getString(chainTaskType) + " : " +
                       chainTaskTitle);

        // A disabled step is logged and passed over. When it is the last step, the chain ends with
        // 0.
        if (enableStepCheck.equals("false")) {
          logResponseData(Messages.getString("ChainTask.stepDisMsg"));
          if (currentTask >= totalTasks - 1) {
            logResponseData(Messages.getString("ChainTask.lastStepDisMsg"));
            exitCode = 0;
            return;
          }
          continue;
        }

        RunChainTask cTask = new RunChainTask(this, emailNotify);
        cTask.start();
        try {
          // After maxWaitTime minutes the chain moves on even if the step thread is still running,
          // reading whatever exit code it holds then.
          cTask.join(maxWaitTime * 60 * 1000);
        }
        catch (Exception e1) {
          logResponseData(e1.getLocalizedMessage());
          Log . debug(e1);
        }

        logResponseData(Messages.getString(chainTaskType) + " : " +
                        chainTaskTitle +
                        Messages.getString("ChainTask.exitCodeEqMsg") + " = " +
                        cTask.exitCode);

        if (cTask.exitCode == 102) {
          message = Messages.getString("ChainTask.chainTaskNotComplete");
          logResponseData(message);
        }

        // Both criteria are taken from the same exit code before either action runs.
        boolean skipNumber = parseSkipCrit(cTask.exitCode);
        boolean rerunAction = parseRerunCrit(cTask.exitCode);

        // The delay happens only while reruns remain, so a step that has used all its reruns moves
        // on at once.
        if (rerunAction == true && rerunCount < maxRerunCount) {
          logResponseData(Messages.getString("ChainTask.chainDelayMessage") +
                          " = " + Integer.toString(delayTime));
          try {
            Thread.sleep(delayTime * 60 * 1000);
          }
          catch (InterruptedException e1) {
            Log . debug(e1);
            logResponseData(e1.toString());
          }
        }

        // --i cancels the loop increment so the same step runs again. With maxRerunCount 2, the
        // step runs up to three times: counts 0, 1, 2.
        if (rerunAction == true && rerunCount < maxRerunCount &&
            rerunCheck.equals("true")) {
          logResponseData(Messages.getString("ChainTask.chainTaskFailedRerun") +
                          " = " + Integer.toString(maxRerunCount));
          rerunCount++;
          --i;
          continue;
        }

        // Reruns are used up, so the step is treated as not rerunning and falls through to the
        // stop and skip checks.
        if (rerunAction == true && rerunCount >= maxRerunCount &&
            rerunCheck.equals("true")) {
          logResponseData(Messages.getString(
              "ChainTask.chainTaskFailedMaxRuns"));
          rerunAction = false;

          rerunCount = 0;
        }
        rerunCount = 0;

        // When the step is not being rerun, this flag ends the chain here. A stop at i = 2 with
        // reporting on gives exitCode 3.
        if (exitCheck.equals("true") && rerunAction == false) {
          logResponseData(Messages.getString("ChainTask.chainAlwaysStopHere"));
          if (stopStepExitCode == true) {
            exitCode = currentTask + 1;
            return;
          }
          else
            exitCode = 0;
          return;
        }

        if (skipNumber == true && rerunAction == false &&
            skipToStepCheck.equals("true")) {
          // A jump to itself or past the end, including the 1000 not-found value, stops the chain
          // like the stop flag.
          if (skipToStepValue == i || skipToStepValue >= totalTasks) {
            logResponseData(Messages.getString("ChainTask.chainFailedStopped"));
            if (stopStepExitCode == true) {
              exitCode = currentTask + 1;
              return;
            }
            else
              exitCode = 0;
            return;
          }
          else if (skipToStepValue < i) {
            String warning = Messages.getString(
                "ChainTask.warnSkipStepPrioMsg");
            logResponseData(warning);
          }
          logResponseData(Messages.getString("ChainTask.chainFailedSkipping") +
                          Integer.toString(skipToStepValue + 1) +
                          Messages.getString("ChainTask.totTaskEqMsg") + " = " +
                          totalTasks);

          //check for multiple tasks to run for skip to
          String taskTitle = chainData[i][6].trim();
          // Column 6 may read "target&taskA&taskB". The tokens after the target are started
          // without waiting. A leading "&" (index 0) is not treated as a list.
          if (taskTitle.indexOf("&") > 0) {
            StringTokenizer st1 = new StringTokenizer(taskTitle, "&");
            st1.nextToken(); //skips past the step to skip to
            while (st1.hasMoreTokens()) {
              taskTitle = st1.nextToken(); //start of tasks
              logResponseData(Messages.getString("ChainTask.mulTaskMsg") +
                              taskTitle);
              RunTask rTask = new RunTask();
              rTask.runTaskNoWait(taskTitle);
            }
          }

          //We do this i=i-1 because we add 1 each time at the end of i
          //and we don't want the actual skip step number to run next
          i = skipToStepValue - 1;
          // Skip target 4 (step 5) sets i to 3, and the loop increment makes it 4.
          rerunCount = 0;

          continue;
        }

      }
    }
    catch (Exception e) {
      // Any unexpected error ends the chain, leaving exitCode at its last value.
      Log . debug(e);
      logResponseData(e.toString());
    }

    return;
  }

  /**
   * For example, box ">" with value 0 and code 2 gives true. An unknown operator gives false, and
   * a null box throws and is caught as false.
   */
  boolean parseSkipCrit(int code) {
    boolean value = false;
    try {
      if (skipToStepCheck.equals("false"))
        value = false;
      else {
        if (skipToStepECBox.equals("=") && skipToStepECValue == code)
          value = true;
        if (skipToStepECBox.equals("!=") && skipToStepECValue != code)
          value = true;
        if (skipToStepECBox.equals(">") && code > skipToStepECValue)
          value = true;
        if (skipToStepECBox.equals("<") && code < skipToStepECValue)
          value = true;
      }
    }
    catch (Exception e) {
      Log . debug(e);
      logResponseData(e.toString());
      value = false;
    }
    return value;
  }

  /**
   * Same test as parseSkipCrit, using the rerun columns 7 to 9.
   */
  boolean parseRerunCrit(int code) {
    boolean value = false;
    try {
      if (rerunCheck.equals("false"))
        value = false;
      else {
        if (rerunECBox.equals("=") && rerunECValue == code)
          value = true;
        if (rerunECBox.equals("!=") && rerunECValue != code)
          value = true;
        if (rerunECBox.equals(">") && code > rerunECValue)
          value = true;
        if (rerunECBox.equals("<") && code < rerunECValue)
          value = true;
      }
    }
    catch (Exception e) {
      Log . debug(e);
      logResponseData(e.toString());
      value = false;
    }
    return value;
  }

  /**
   * A row matches only when both type (column 0) and title (column 1) equal a task file's values.
   * A match leaves chainTaskType and chainTaskTitle set to that file's values, and they feed the
   * step log lines. An exception returns false without changing exitCode.
   */
  boolean isValidTask(int taskNum) {
    boolean check = true;
    try {
      for (int i = 0; i < taskList.size(); i++) {
        File taskFile = (File) taskList.get(i);
        chainTaskType = ReadData.getPar(taskFile.getPath(), "Task.TASK_TYPE");
        chainTaskTitle = ReadData.getPar(taskFile.getPath(), "Task.TASK_TITLE");
        if (chainTaskType.equals(chainData[taskNum][0]) &&
            chainTaskTitle.equals(chainData[taskNum][1]))
          return check;
      }
      // No match: take type and title from the row so the log shows the missing step.
      chainTaskType = chainData[taskNum][0];
      chainTaskTitle = chainData[taskNum][1];
      message = Messages.getString("ChainTask.chainTaskNotFound") + " : " +
          chainTaskTitle;
      logResponseData(message);
      exitCode = 101;
      return false;
    }
    catch (Exception e) {
      Log . debug(e);
      logResponseData(e.toString());
      check = false;
    }
    return check;
  }

  /**
   * Column order follows chainListColumns. When a cell fails to parse, the fields after it keep
   * the previous step's values or chainTask's defaults.
   */
  void loadCurrentTaskData(int task) {
    try {
      //order must match !!!!
      maxWaitTime = Integer.parseInt(chainData[task][2]);
      skipToStepCheck = chainData[task][3].trim();
      skipToStepECBox = chainData[task][4].trim();
      skipToStepECValue = Integer.parseInt(chainData[task][5].trim());
      try {
        // A number is one-based, so "5" gives 4. Anything else is looked up as a step title.
        skipToStepValue = Integer.parseInt(chainData[task][6].trim()) - 1;
      }
      catch (Exception e1) {
        skipToStepValue = getStepFromTitle(chainData[task][6].trim());
      }
      rerunCheck = chainData[task][7].trim();
      rerunECBox = chainData[task][8].trim();
      rerunECValue = Integer.parseInt(chainData[task][9].trim());
      maxRerunCount = Integer.parseInt(chainData[task][10].trim());
      delayTime = Integer.parseInt(chainData[task][11].trim());
      exitCheck = chainData[task][12].trim();
      enableStepCheck = chainData[task][13].trim();
    }
    catch (Exception e) {
      Log . debug(e);
      logResponseData(e.toString());
    }
    return;
  }

  /**
   * Only the part before the first "&" is used as the title, and the last row with that title
   * wins. With no match the method returns 1000.
   */
  int getStepFromTitle(String taskTitle) {

    if (taskTitle.indexOf("&") > 0) {
      StringTokenizer st1 = new StringTokenizer(taskTitle, "&");
      taskTitle = st1.nextToken(); //first token is the step to skip to
    }

    int step = 1000;
    //find the step with this title
    for (int j = 0; j < totalTasks; j++) {
      if (chainData[j][1].equals(taskTitle)) {
        step = j;
      }
    }
    if (step == 1000) {
      logResponseData(Messages.getString("ChainTask.skipTaskNotFndMsg") +
                      " = " + taskTitle);
      if (skipToStepCheck.equals("true"))
        logResponseData(Messages.getString("ChainTask.skipAllTasksMsg"));
    }

    return step;
  }
}
