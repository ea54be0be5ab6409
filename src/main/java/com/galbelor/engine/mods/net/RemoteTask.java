package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

/**
 * RemoteTask is used to run a task on a remote system.
 */

public class RemoteTask extends Thread
{
   String[] par = null; // task parameters
   String taskTitle, header, host, port, remoteTask, waitTime, pwd; // remote task data
   int  iWait;  // milliseconds to wait for reply
   File taskLogFile; // task log file
   public int exitCode = 0; // task level exit code 

  /**
   * Constructor
   *
   * @param par String[] - Task parameters
   */

   public RemoteTask(String[] par)
   {
      this.par = par;
   } // RemoteTask

  /**
   * Invokes the remoteTask method.
   *
   */

   public void run()
   {
      remoteTask(par);
   } // run

  /**
   * Implements the remote task method.
   *
   * @param par String[] - Task paramaters
   * @return int
   */

   int remoteTask(String[] par)
   {
      exitCode = 0; // set task exit code to OK

      // ----------------------------------------------------------------------------------
      // Sets logging parameters.
      // ----------------------------------------------------------------------------------

      String taskType = "TaskTypes.REMOTE_TASK";
      taskTitle = par[0];
      header = Messages.getString(taskType) + " - " + taskTitle + " - ";
      taskLogFile = new java.io.File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
      
      // ----------------------------------------------------------------------------------
      // Loads task configuration.
      // ----------------------------------------------------------------------------------

      if ((exitCode = loadTaskData(par)) == 100) 
         return exitCode;
      else   
         {
         // ----------------------------------------------------------------------------------
         // Runs the remote task.
         // ----------------------------------------------------------------------------------
         
            exitCode = runRemoteTask();
            return exitCode;
         } // if/else
   } // remoteTask

  /**
   * Loads remote task configuration.
   *
   * @param par String[] - Task paramaters.
   * @return int - Task exit code
   */

   int loadTaskData(String par[])
   {
      try
      {
         // Only the host goes through variable substitution; port, task name, wait and password
         // are used as given.
         host = GetVariables.parseVariables(par[1]);
         port = par[2];
         remoteTask = par[3];
         waitTime = par[4];
         // The wait is in minutes, so "5" becomes 300000 ms. A missing par[4] element throws and
         // gives 100 rather than this default.
         if (waitTime == null)
         {
            waitTime = "5";
         } // if
         iWait = Integer.parseInt(waitTime) * 60000;

         // A negative wait becomes one minute. That includes a value whose int multiplication
         // overflows to a negative. Zero stays zero, which setSoTimeout treats as no timeout.
         if (iWait < 0)
         {
            iWait = 60000;
         } // if

         pwd = par[5];

         return 0;
      }
      catch (Exception ex)
      {
		  Log.debug(ex); 
         logResponseData(ex.getLocalizedMessage());
         return 100;
      } // try catch
   } // loadTaskData

  /**
   * Logs remote task data.
   *
   * @param message String
   */

   void logResponseData(String message)
   {
      message = header + message;
      Log.log(Log.out, message);
      Log.log(taskLogFile, message);
   } // logResponseData

  /**
   * Runs the remote task by sending the password, the run command and the task name to the remote instance.
   *
   * @return int
   */

   int runRemoteTask()
   {
      Socket s = null;
      try
      {
         String msg = "RUN_TASK_CROSS_SYSTEM^" + remoteTask;

         // The line sent is password^RUN_TASK_CROSS_SYSTEM^task. A stored password of three
         // characters or fewer is replaced by "***" and is not decoded. A null pwd throws and
         // gives 1.
         if (pwd.length() > 3)
         {
            msg = PasswordEncDec.decodePassword(pwd) + "^" + msg;
         }
         else
         {
            msg = "***" + "^" + msg;
         } // if

         s = new Socket(host, Integer.parseInt(port));

         // The timeout bounds only the reply read. On expiry readLine throws, and the task returns
         // 1.
         s.setSoTimeout(iWait); // sets timeout on reply

         PrintStream ps = new PrintStream(s.getOutputStream());
         InputStream is = s.getInputStream();
         BufferedReader br = new BufferedReader(new InputStreamReader(is));

         // println ends the message with the platform line separator, and the reply is read as a
         // single line.
         ps.println(msg);
         ps.flush();

         // ----------------------------------------------------------------------------------
         // Gets return code from remote instance.
         // ----------------------------------------------------------------------------------

         String reply = br.readLine();

         is.close();
         br.close();
         s.close();

         // The reply line is the remote exit code and is returned as the task's own. A closed
         // connection (null) or non-numeric text throws, giving 1.
         return Integer.parseInt(reply);
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
         return 1;
      }
      finally
      {
         if (s != null)
         {
            try { s.close(); } catch (Exception e) { Log.debug(e); }
         } // if
      } // try, catch, finally
   } // runRemoteTask
}
