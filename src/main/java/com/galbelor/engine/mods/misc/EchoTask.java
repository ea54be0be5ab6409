/*
 * Writes one message, taken from par[1] after variable substitution, to standard output and to the
 * task's log file, under a header built from the task type and the title in par[0].
 */
package com.galbelor.engine.mods.misc;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * A class that output strings to log and standard output.
 */

public class EchoTask extends Thread {

  String[] par;
  String taskTitle;
  String header;
  File taskLogFile;

  public int exitCode = 0;

  String echo;

  /**
   * Object constructor.
   */

  public EchoTask(String[] par) {

    this.par = par;
  }

  /**
   * run method called when using Thread calls.
   */

  public void run() {

    echoTask(par);
  }

  /**
   * Returns 0 once the message is logged, or 100 when loading it fails, in which case the failure
   * text is logged instead.
   */
  int echoTask(String[] par) {

    exitCode=0;

    String taskType="TaskTypes.ECHO";
    taskTitle=par[0];

    header=Messages.getString(taskType)+" - "+taskTitle+" - ";

    taskLogFile=new File(Paths.TASKLOGS_FOLDER+File.separator+taskTitle);

    exitCode=loadTaskData(par);
    if ( exitCode == 100 ) {
      return exitCode;
    }

    logResponseData ( echo );

    return exitCode;
  }
  
  int loadTaskData(String[] par) {

    int result;

    try {
      
       // Variables are expanded here, so the logged text is the substituted value rather than the
       // raw parameter.
       echo=GetVariables.parseVariables(par[1]);

      
      result=0;

    } catch ( Exception e ) {
      Log.debug ( e );
      logResponseData ( e.getLocalizedMessage() );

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
