package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetTask extends Thread {

  String taskTitle;
  String header;
  String commands;
  String host;
  String port;
  String delay;
  int iDelay;
  File taskLogFile;
  private TaskStopper taskStopper;
  public int exitCode = 0;
  String par[];

  public TelnetTask(String[] par, TaskStopper ts1) {
    this.par = par;
    this.taskStopper = ts1;
    return;
  }

  public void run() {
    telnetTask(this.par);
  }

  int telnetTask(String[] par) {
    exitCode = 0;
    String taskType = "TaskTypes.TELNET";
    taskTitle = par[0];
    header = Messages.getString(taskType) + " - " + taskTitle + " - ";
    taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
    // A result of 100 means the parameters could not be loaded, so no connection is attempted.
    if ( (exitCode = loadTaskData(par)) == 100)
      return exitCode;
    exitCode = telnet();
    return exitCode;
  }

  int loadTaskData(String[] par) {
    try {
      host = GetVariables.parseVariables(par[1]);
      port = par[2];
      delay = par[3];
      commands = GetVariables.parseVariables(par[4]);
      iDelay = Integer.parseInt(delay);
      // A delay below 1 second is raised to 1. A non-numeric delay makes loading fail with 100.
      if (iDelay < 1)
        iDelay = 1;
      return 0;
    }
    catch (Exception e) {
      Log.debug(e);
      logResponseData(e.getLocalizedMessage());
      iDelay = 1;
    }
    return 100;
  }

  void logResponseData(String message) {
    String text = header + message;
    Log.log(Log.out, text);
    Log.log(taskLogFile, text);
  }

  int telnet() {
    TelnetClient telnet = null;
    try {
      String lineSep = Paths.line;

      // parse commands into array lines
      ArrayList<?> tokens = UtilityMethods.getTokens(commands, "*EOL*");

      //set all response values to empty so we don't have old data
      for (int i = 0; i < tokens.size(); i++) {
        // All ResponseN values are cleared first, so a run that stops or fails part way leaves
        // none from an earlier run.
        VariableUtilities.setDynamicVariable(taskTitle + "::Response" +
                                             Integer.toString(i + 1), "");
      }

      telnet = new TelnetClient();
      telnet.connect(host, Integer.parseInt(port));
      InputStream remoteInput = telnet.getInputStream();
      OutputStream remoteOutput = telnet.getOutputStream();
      String out;
      //default value of 5, may be overwritten by passing STEPTIME=xx^ in input eq command
      int stepDelay = 5;
      String stepDelayToken = "STEPTIME=";
      boolean overideGlobalDelay = false;
      for (int i = 0; i < tokens.size(); i++) {
        // The stop check runs before each step's wait. A stopped task returns 99.
        if (taskStopper != null &&
            taskStopper.checkPoint() == taskStopper.SHOULD_STOP) {
          taskStopper.setTaskStopped(true);
          remoteInput.close();
          remoteOutput.close();
          telnet.disconnect();
          return 99;
        }
        // A STEPTIME prefix on token i sets the wait before token i+1 only. If token i+1 has no
        // prefix, the flag clears and later waits go back to iDelay.
        if (overideGlobalDelay == true) {
          Thread.sleep(stepDelay * 1000);
        }
        else {
          Thread.sleep(iDelay * 1000);
        }
        // Each read collects whatever arrived during the wait before sending token i. Response1
        // therefore holds the greeting, and ResponseN holds the reply to command N-1.
        int count = remoteInput.available();
        // Make a byte array to hold the server response data
        byte[] buffer = new byte[count];
        remoteInput.read(buffer, 0, count);
        // Now, translate it to a string
        out = new String(buffer);
        logResponseData(out);

        VariableUtilities.setDynamicVariable(taskTitle + "::Response" +
                                             Integer.toString(i + 1), out);

        String line = tokens.get(i).toString() + lineSep;

        //check for any temporary change to global step delay
        //typical input follows example ================================
        //STEPTIME=15^ pwd ^Continue
        //*EOL*
        //n
        //*EOL*
        //Where 15 is the time in seconds and the rest of the text is what we want to send
        if (line.startsWith(stepDelayToken)) {
          overideGlobalDelay = true;
          try {
            // Only the text between the first and second '^' is sent. With "STEPTIME=15^pwd", the
            // line separator stays on "pwd". In "STEPTIME=15^ pwd ^Continue", " pwd " is sent and
            // the separator is dropped along with "Continue".
            StringTokenizer st1 = new StringTokenizer(line, "^");
            StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "=");
            st2.nextToken(); //skip first value
            String holdTime = st2.nextToken();
            stepDelay = Integer.parseInt(holdTime);
            //save input data without the STEPTIME= info
            line = st1.nextToken();
            logResponseData("Step time: " + holdTime);
          }
          catch (java.lang.RuntimeException e) {
            Log.debug(e);
            logResponseData(
                "Incorrect step delay format. example use:  STEPTIME=15^pwd");
          }

        } //end STEPTIME checking
        else
          overideGlobalDelay = false;

        logResponseData(Messages.getString("TelnetAdvTask.inpEqMsg") + line);
        // Send the command to the server
        if (line.length() != 0) {
          byte chars[] = line.getBytes();
          remoteOutput.write(chars);
          remoteOutput.flush();
        }

      }
      remoteInput.close();
      remoteOutput.close();
      telnet.disconnect();
      return 0;
    }
    catch (Exception e) {
      Log . debug(e);
      logResponseData(e.getLocalizedMessage());
      if (telnet != null && telnet.isConnected()) {
        try {
          telnet.disconnect();
        }
        catch (Exception e2) {
          Log.debug(e2);
        }
      }
    }
    // Any exception while connecting or exchanging data returns 1.
    return 1;
  }
}
