package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Ping task that will test and log host and port connectivity.
 */
public class PingTask extends Thread
{
   String[] par = null; // task parameters
   String taskType, taskTitle, host, port, header, propFile, lastRunForHost, lastRunVal; // general
   // task
   // data
   Properties prop; // instance of properties setting
   File taskLogFile; // task log file
   long sourceDate, targetDate; // start and end date
   public int exitCode = 0; // task level exit code

   /**
    * Constructor
    * 
    * @param par
    *           String[] - Task parameters
    */
   public PingTask(String[] par)
   {
      this.par = par;
   } // Constructor

   /**
    * Invokes the ping method.
    * 
    */
   public void run()
   {
      pingTask(par);
   } // run

   /**
    * Implements the ping task.
    * 
    * @param par
    *           String[] - Task parameters
    * @return int
    */
   int pingTask(String[] par)
   {
      // Resetting here keeps a reused instance from carrying the last result into updateStats,
      // which labels the run from exitCode.
      exitCode = 0; // set task exit code to OK

      // ----------------------------------------------------------------------------------
      // Sets logging parameters.
      // ----------------------------------------------------------------------------------
      taskType = "TaskTypes.PING";
      // The title names both the task log file and the "_statistics" file, so tasks with the same
      // title share one set of counters. A missing par[0] throws before any logging is set up.
      taskTitle = par[0];
      header = Messages.getString(taskType) + " - " + taskTitle + " - ";
      taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

      // ----------------------------------------------------------------------------------
      // Loads task configuration.
      // ----------------------------------------------------------------------------------
      if ((exitCode = loadTaskData(par)) == 100)
         return exitCode;
      else
         // ----------------------------------------------------------------------------------
         // Compares run time to check policy.
         // ----------------------------------------------------------------------------------
         if ((exitCode = verifyRun()) == 5)
            return exitCode;
         else
         {
            // ----------------------------------------------------------------------------------
            // Pings host.
            // ----------------------------------------------------------------------------------
            exitCode = ping();
            // Only a run that actually pinged reaches this point. A load failure (100) or a
            // refused run (5) returns earlier, so it is neither counted as a test nor moves the
            // stored last-run time.
            updateStats(); // update statistics
            return exitCode;
         } // if/else
   } // pingTask

   /**
    * Loads ping task data.
    * 
    * @param par
    *           String[] - Task parameters.
    * @return int - Task exit code
    */
   int loadTaskData(String par[])
   {
      try
      {
         // A missing index throws and becomes exit code 100. The port is not parsed until ping(),
         // so a non-numeric port passes this step and fails there with code 1.
         host = par[1];
         port = par[2];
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
    * Logs response data.
    * 
    * @param message
    *           String
    */
   void logResponseData(String message)
   {
      message = header + message;
      Log.log(Log.out, message);
      Log.log(taskLogFile, message);
   } // logResponseData

   /**
    * Checks the last run for this task and compares the current run time. Then applies the five second policy check. You
    * can't run a task for the same host more than once every five seconds.
    * 
    * @return int
    */
   int verifyRun()
   {
      try
      {
         prop = getPingData();
         // Keys are per host and port. For example, host "srv" with port "80" gives
         // "srv-80-Last_Run", and the counters in updateStats use the same "srv-80-" prefix.
         lastRunForHost = host + "-" + port + "-Last_Run";

         lastRunVal = (String) prop.get(lastRunForHost); // get last run time

         // ----------------------------------------------------------------------------------
         // Gets current date and time.
         // ----------------------------------------------------------------------------------
         DateFormat df = DateFormat.getDateTimeInstance();
         // The last-run value is written and read with this same default DateFormat. A stored
         // value it cannot parse throws and returns 1, and pingTask only stops on 5, so the ping
         // still runs.
         Calendar now = Calendar.getInstance();

         // ----------------------------------------------------------------------------------
         // If last run value is null (i.e. initial run), then it is set to current date and
         // time.
         // ----------------------------------------------------------------------------------
         if (lastRunVal == null)
         {
            lastRunVal = df.format(new Date());
            return 0;
         }
         else
         {
            // ----------------------------------------------------------------------------------
            // If current run time is before last run time, resets to current date and time from
            // last run time.
            // ----------------------------------------------------------------------------------
            Date lastRunTime = df.parse(lastRunVal);
            Calendar lastRunCal = Calendar.getInstance();
            lastRunCal.setTime(lastRunTime); // sets a calendar date to last run time

            // A stored time later than now is logged and replaced with the current time, so it
            // does not block every run until that time passes.
            if (now.before(lastRunCal))
            {
               logResponseData(Messages.getString("PingTask.incRunTimeErrMsg") + lastRunVal);
               lastRunVal = df.format(new Date());
               return 0;
            }
            else
            {
               // Example: a last run at 10:00:00 refuses any run before 10:00:05.
               lastRunCal.add(Calendar.SECOND, 5); // adds five seconds to last run time

               // ----------------------------------------------------------------------------------
               // Test if current run time is before last run time plus 5 seconds. In other words if
               // hosts pinged within last 5 seconds don't run.
               // ----------------------------------------------------------------------------------
               if (now.before(lastRunCal))
               {
                  logResponseData(Messages.getString("PingTask.minPerErrMsg") + lastRunVal);
                  // A refused run skips updateStats, so the stored time is not moved and the
                  // window always counts from the last run that went ahead.
                  return 5;
               }
               else
               {
                  // The new time is only held in memory here; updateStats writes it to the
                  // statistics file.
                  lastRunVal = df.format(new Date());
                  return 0;
               } // if/else
            } // if/else
         } // if/else
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
         return 1;
      } // try catch
   } // verifyRun

   /**
    * Pings the host and port specified in par[1] and par[2] respectively.
    * 
    * @return - Task exit Code
    */
   int ping()
   {
      try
      {
         Socket pingSocket;
         try
         {
            // A non-numeric port throws NumberFormatException, which the outer catch turns into 1.
            // No connect timeout is set here.
            pingSocket = new Socket(host, Integer.parseInt(port));
         }
         catch (UnknownHostException ex)
         {
            Log.debug(ex);
            logResponseData(Messages.getString("PingTask.ipAddErrMsg") + ex.getLocalizedMessage());
            return 1;
         }
         catch (IOException ex)
         {
            Log.debug(ex);
            logResponseData(ex.getLocalizedMessage());
            return 1;
         } // try , catch

         try
         {
            // Only the connection is tested; no data is sent and the socket is closed at once. A
            // failure to close also counts as no connection.
            pingSocket.close();
         }
         catch (IOException ex)
         {
            Log.debug(ex);
            logResponseData(ex.getLocalizedMessage());
            return 1;
         } // try , catch

         logResponseData(host + "-" + port + Messages.getString("PingTask.isUpMsg"));

         return 0;
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
         return 1;
      } // try ,catch
   } // ping

   /**
    * Stores and calculates the ping statistics in the task's statistics file and as dynamic variables.
    * 
    */
   void updateStats()
   {
      try
      {
         String name_Last_Result = host + "-" + port + "-Last_Result";
         String name_Num_Tests = host + "-" + port + "-Number_Tests";
         String name_Up_Count = host + "-" + port + "-Number_Connected";
         String name_Up_Percentage = host + "-" + port + "-Percent_Connected";
         String last_Result = "";
         int iCount = 0;
         int iPass = 0;
         float iPercentUp;

         // A counter missing from the file, as on a first run, starts from zero. A non-numeric
         // stored value throws, and the catch skips the whole update.
         String countVal = (String) prop.get(name_Num_Tests);
         String upCountVal = (String) prop.get(name_Up_Count);

         if (countVal != null)
         {
            iCount = Integer.parseInt(countVal);
         } // if

         if (upCountVal != null)
         {
            iPass = Integer.parseInt(upCountVal);
         } // if

         iCount = iCount + 1;

         // ping() returns only 0 or 1, so exactly one of the two labels is set.
         if (exitCode == 0)
         {
            last_Result = "Connected";
            iPass = iPass + 1;
         } // if

         if (exitCode == 1)
         {
            last_Result = "No Connection";
         } // if

         // iCount is at least 1 after the increment, so there is no division by zero. Example: 3
         // connected out of 4 tests gives 75.0.
         iPercentUp = iPass * 100.0F / iCount;

         prop.put(name_Last_Result, last_Result);
         prop.put(name_Num_Tests, Integer.toString(iCount));
         prop.put(name_Up_Count, Integer.toString(iPass));
         prop.put(name_Up_Percentage, Float.toString(iPercentUp));
         // This stores the time verifyRun compares against on the next run.
         prop.put(lastRunForHost, lastRunVal);

         // The whole property set is rewritten, including keys for other host and port pairs under
         // the same title.
         savePingData(prop);

         VariableUtilities.setDynamicVariable(taskTitle + "::LastResult", last_Result);
         VariableUtilities.setDynamicVariable(taskTitle + "::TestCount", Integer.toString(iCount));
         VariableUtilities.setDynamicVariable(taskTitle + "::UpCount", Integer.toString(iPass));
         VariableUtilities.setDynamicVariable(taskTitle + "::UpPercent", Float.toString(iPercentUp));
         VariableUtilities.setDynamicVariable(taskTitle + "::LastRuntime", lastRunVal);
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
      } // try catch
   } // updateStats

   /**
    * Gets the ping statistics for the task loads them in a properties file. Returns the loaded properties file.
    * 
    * @return Properties
    */
   Properties getPingData()
   {
      Properties prop = new Properties();
      try
      {

         File f = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle + "_statistics");
         if (!f.exists())
         {
            // Creating an empty file lets the first load succeed with no entries. Any failure is
            // only logged at debug level and an empty set is returned.
            f.createNewFile();
         }

         FileInputStream fis = new FileInputStream(f);

         prop.load(fis);
         fis.close();
      }
      catch (Exception ex)
      {
         Log.debug(ex);
      } // try, catch

      return prop;
   } // getPingData

   /**
    * Saves the ping statistics to the tasks ping statistics properties file.
    * 
    * @param prop
    *           Properties
    */
   void savePingData(Properties prop)
   {
      File f = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle + "_statistics");

      try
      {
         String output = taskTitle + "-Ping_Statistics";
         FileOutputStream fos = new FileOutputStream(f);
         // Properties.store writes the comment line and a timestamp line above the entries.
         prop.store(fos, output);
         fos.close();
      }
      catch (Exception ex)
      {
         Log.debug(ex);
      } // try, catch
   } // savePingData
}
