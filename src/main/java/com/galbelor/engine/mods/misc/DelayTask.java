/*
 * Pauses a task thread for a configured time: par[0] is the task title, used for the log header
 * and the per-task log file, and par[1] is the delay, parsed by loadTaskData before delayTask
 * sleeps. Failures go both to standard output and to the task log.
 */
package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * A class that executes a delay task or pause.
 */

public class DelayTask extends Thread {

  String[] par;
  String taskTitle;
  String header;
  File taskLogFile;

  public int exitCode = 0;

  int delay;

  /**
   * Object constructor.
   */

  public DelayTask(String[] par) {

    this.par = par;
  }

  /**
   * run method called when using Thread calls.
   */

  public void run() {

    delayTask(par);
  }

  /**
   * Returns 0 after a full sleep, or 100 when the delay cannot be parsed or when any exception,
   * such as an interrupt during the sleep, is caught.
   */
  int delayTask(String[] par) {

    int result=100;

    try {

      exitCode=0;

      String taskType="TaskTypes.DELAY";
      taskTitle=par[0];

      header=Messages.getString(taskType)+" - "+taskTitle+" - ";

      taskLogFile=new File(Paths.TASKLOGS_FOLDER+File.separator+taskTitle);

      exitCode=loadTaskData(par);
      if ( exitCode == 100 ) {
        return exitCode;
      }

      // The delay is in milliseconds, so a par[1] of 10000 pauses for ten seconds.
      Thread.sleep(delay);

      result=exitCode;

    } catch ( Exception e ) {
      Log.debug ( e );
      logResponseData ( e.getLocalizedMessage() );
    }

    return result;
  }

  int loadTaskData(String[] par) {

    int result;

    try {

      delay=Integer.parseInt(par[1]);

      result=0;

    } catch ( Exception e ) {
      Log.debug ( e );
      logResponseData ( "ERROR:  Please edit the task, and enter a number for the delay time (example:  1000 or 10000)" );

      result=100;
    }

    return result;
  }

  void logResponseData ( String message ) {

    String s=header+message;
    Log.log ( Log.out,s );
    Log.log ( taskLogFile,s );
  }
}
