/*
 * Watches one file or directory by polling its last-modified time until a time limit passes, and
 * can launch a follow-up task when a change is seen. RunTask reads the path, the limit, the
 * polling period, the follow-up task and the daemon flag from par. It then loops: check the
 * optional TaskStopper, sleep, and compare the path's timestamp with the last reset time. Without
 * daemon mode the first change ends the task; in daemon mode watching goes on with the reset time
 * moved forward.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * A class that monitors directories for additions and modifications.
 */

public class DirChangeTask extends Thread {

    String[] par;
    String header;
    private TaskStopper taskStopper;

    File taskLogFile;

    //  Global Parameters

    public int exitCode;
    long currentTime;

    long startTime;
    long resetTime;

    /**
     * terminateTime is in minutes and pollingPeriod in seconds: with 5 and 30, the path is checked
     * every 30 seconds until more than 300000 ms have passed.
     */
    int terminateTime;
    String taskToRun;

    int pollingPeriod;

    boolean daemon;

    boolean terminateProcess;
    /**
     * run method called when using Thread calls.
     */

    public void run() {

        RunTask(par);
    }

    /**
     * Object constructor.
     */

    public DirChangeTask(String[] par, TaskStopper stopper) {

        this.par = par;
        this.taskStopper = stopper;
    }

    /**
     * Executes the monitoring task.
     */

    int RunTask(String[] par) {
        // Returns 2 when the path is neither a file nor a directory, -100 when a change ends a
        // non-daemon watch, 0 on timeout, 201 on any exception, and the current exitCode when the
        // stopper asks the task to stop.
        try {

            exitCode = 0;

            String taskType = "TaskTypes.DIRECTORY_CHANGE";
            String taskTitle = par[0];

            header = Messages.getString(taskType) +" - "+ taskTitle + " - ";

            String dirToMonitor = GetVariables.parseVariables(par[1]);

            File f = new File(dirToMonitor);

            if (f.isFile() || f.isDirectory()) {

            } else {

                // This goes only to standard output, because taskLogFile is not assigned until
                // further down.
                Log.log(Log.out,header);
                Log.log(Log.out, Messages.getString("DirChangeTask.notFileOrDirMsg"));
                exitCode = 2;
                return exitCode;
            }

            terminateTime = Integer.parseInt(par[2]);
            pollingPeriod = Integer.parseInt(par[3]);

            taskToRun=par[4];



            if (par[5].equals("true")) {

                daemon = true;

            } else {

                daemon = false;
            }

            File path = new File(dirToMonitor);

            taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

            //GetTimes

            startTime=System.currentTimeMillis();

            resetTime=startTime;

            //Begin wait period

            do {

                // The stop request is checked only at the start of each pass, so a stop is noticed
                // after at most one polling period.
                if(taskStopper!=null && taskStopper.checkPoint()==taskStopper.SHOULD_STOP){

                    taskStopper.setTaskStopped(true);

                    return exitCode;

                }
                Thread.sleep(pollingPeriod * 1000);

                //Check period

                currentTime = System.currentTimeMillis();

                long lastModified = path.lastModified();

                // Only changes after startTime, or after the last detected change in daemon mode,
                // count; a timestamp equal to resetTime is ignored.
                if (lastModified > resetTime) {

                    exitCode = -100;
                    String message = Messages.getString("DirChangeTask.dirDetMsg");
                    Log.log(Log.out, message);
                    Log.log(taskLogFile, message);


                    if (!taskToRun.equalsIgnoreCase("All.none")){

                        new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
                    }

                    if (!daemon) {
                        return exitCode;
                    }
                    // Moving resetTime to the detection time keeps the same change from being
                    // reported again on the next poll.
                    resetTime = currentTime;
                }
            } while ((currentTime - startTime) <= (60000 * terminateTime));

            String message = Messages.getString("DirChangeTask.dirWaitExcMsg");
            Log.log(Log.out, message);
            Log.log(taskLogFile, message);
            // Returns 0 even when daemon mode detected changes, though the exitCode field still
            // holds -100.
            return 0;

        } catch (Exception err) {

            Log.debug(err);
            String error = header + err.getLocalizedMessage();
            exitCode = 201;
            Log.log(Log.out, error);
            Log.log(taskLogFile, error);

        }

        return exitCode;
    }
}
