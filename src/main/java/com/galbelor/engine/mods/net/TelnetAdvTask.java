package com.galbelor.engine.mods.net;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * The advanced Telnet task can be used to log into a telnet server and to run any number of command separated by *EOL*. You
 * can set a polling period so that this task is not over taxing on the server, and responses are stored as dynamic
 * variables.
 */
public class TelnetAdvTask extends Thread
{
   String[] par = null; // task parameters
   String taskTitle, host, port, user, password, loginPrompt, telnetPrompt, commands;
   String header;
   /**
    * The default is replaced by par[10] in loadTaskData.
    */
   int maxPromptChars = 10; // max number of characters for prompt
   int loginTime, commandTime, pollingPeriod; // login time, command time and polling period
   int numLoginCommands; // number of login commands
   InputStream remoteInput; // instance of remote input
   OutputStream remoteOutput; // instance of remote output
   File taskLogFile; // task log file
   public int exitCode = 0; // task level exit code
   TelnetClient telnet;
   private TaskStopper taskStopper;

   /**
    * Constructor
    * 
    * @param par
    *           String[] - Task parameters
    */
   public TelnetAdvTask(String[] par, TaskStopper stopper)
   {
      this.par = par;
      // The stopper may be null; the stop checks are then skipped.
      this.taskStopper = stopper;
   } // Constructor

   /**
    * Invokes the Advanced Telnet task.
    * 
    */
   public void run()
   {
      telnetAdvTask(par);
   } // run

   /**
    * Implements the advanced Telnet task method.
    * 
    * @param par
    *           String[] - Task parameters
    * @return int - Task exit code
    */
   int telnetAdvTask(String[] par)
   {
      exitCode = 0; // set task exit code to OK

      // ----------------------------------------------------------------------------------
      // Sets logging parameters
      // ----------------------------------------------------------------------------------

      String taskType = "TaskTypes.TELNET_ADVANCED";
      taskTitle = par[0];
      header = Messages.getString(taskType) + " - " + taskTitle + " - ";
      taskLogFile = new java.io.File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

      // ----------------------------------------------------------------------------------
      // Loads task configuration.
      // ----------------------------------------------------------------------------------

      if ((exitCode = loadTaskData(par)) == 100)
         return exitCode;
      else
         // ----------------------------------------------------------------------------------
         // If the commands do not start with CUSTOMLOGIN, a simple telnet login with the
         // user and password is performed. The commands, separated by *EOL*, are then run
         // once logged in.
         // ----------------------------------------------------------------------------------

         if (commands.startsWith("CUSTOMLOGIN"))
         {
            // ----------------------------------------------------------------------------------
            // If the commands start with CUSTOMLOGIN, the first line has the form
            // CUSTOMLOGIN^<n>^... and tells how many of the following lines are login commands.
            // These are sent after the login prompt; the remaining lines are sent as commands
            // after the telnet prompt.
            // ----------------------------------------------------------------------------------

            exitCode = telnetCustomLogin();
            // The CUSTOMLOGIN path sends no user or password on its own. Login text comes only
            // from the command lines.
            return exitCode;
         }
         else
            exitCode = telnet();
         return exitCode;
   } // telnetAdvTask

   /**
    * Loads the Advanced Telnet task data.
    * 
    * @param par
    *           String[] - Task arguments.
    * @return int - Task exit code
    */
   int loadTaskData(String par[])
   {
      try
      {
         // Host, user, password and commands go through variable substitution; port, prompts and
         // times are used as given.
         host = GetVariables.parseVariables(par[1]);
         port = par[2];
         user = GetVariables.parseVariables(par[3]);
         password = GetVariables.parseVariables(par[4]);

         // Only a password starting with "***" is decoded; any other value is sent as it stands.
         if (password.startsWith("***"))
         {
            password = PasswordEncDec.decodePassword(password);
         }
         // Units as used by the wait loops: loginTime and pollingPeriod in seconds, commandTime in
         // minutes. Any parse failure gives 100.
         loginTime = Integer.parseInt(par[5]);
         loginPrompt = par[6];
         commandTime = Integer.parseInt(par[7]);
         pollingPeriod = Integer.parseInt(par[8]);
         telnetPrompt = par[9];
         maxPromptChars = Integer.parseInt(par[10]);
         commands = GetVariables.parseVariables(par[11]);

         return 0;
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
         return 100;
      } // try, catch

   } // loadTaskData

   /**
    * Logs task response data.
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
    * The advanced telnet is a script which can be set to run multiple commands once logged into a telnet server. Using this
    * method, you can set the polling period so that the external process is not as hard on the server.
    * 
    * @return int - Task exit code
    */
   int telnet()
   {
      try
      {
         telnet = new TelnetClient(); // new telnet instance
         telnet.connect(host, Integer.parseInt(port)); // connects to host and port
         remoteInput = telnet.getInputStream(); // gets the input stream of the remote stream
         remoteOutput = telnet.getOutputStream(); // gets the output stream of the remote stream
         // The 995 ms read timeout keeps each getData call short, so the wait loops can check
         // their deadlines. A timeout ends getData with what was read so far.
         telnet.setSoTimeout(995); // sets the socket timeout in milliseconds
         int responseNum = 0;

         String command, out, response;

         // ----------------------------------------------------------------------------------
         // Runs the user and then password sequels. This can vary on some systems.
         // ----------------------------------------------------------------------------------

         for (int pass = 0; pass < 2; pass++)
         {
            // There are two fixed passes: wait for loginPrompt and send the user, then wait for
            // loginPrompt again and send the password. The password prompt must therefore contain
            // loginPrompt text too, or the second wait ends only by timeout.
            out = ""; // response to compare to prompt
            response = ""; // response from server
            long startTime = System.currentTimeMillis(); // start time of login process

            // ----------------------------------------------------------------------------------
            // Waits until the response contains the login prompt.
            // ----------------------------------------------------------------------------------

            while (out.indexOf(loginPrompt) == -1)
            {
               // Each check looks at the kept tail of earlier reads plus the chunk just read.
               String chunk = new String(getData());
               out = out + chunk;

               if (chunk.length() > 0)
               {
                  response = response + chunk;
                  logResponseData(chunk);
               } // if

               if (out.length() > this.maxPromptChars) // is signifigantly longer than any anticipated prompt
               {
                  // Example: with maxPromptChars 10, a 200-character chunk is searched only in its
                  // last 10 characters. A prompt longer than maxPromptChars then never matches,
                  // and the wait ends only by timeout.
                  out = out.substring(out.length() - this.maxPromptChars); // note last several characters for prompt
                                                                           // comparison
               } // if

               // ----------------------------------------------------------------------------------
               // Calculates the time we have been trying to log in and compares to timeout.
               // ----------------------------------------------------------------------------------

               if ((System.currentTimeMillis() - startTime) > loginTime * 1000)
               {
                  logResponseData(Messages.getString("TelnetAdvTask.logTimeExcMsg"));
                  // A timeout only ends the wait. The user or password is still sent and the task
                  // carries on.
                  break;
               } // if

               // ----------------------------------------------------------------------------------
               // Waits one second.
               // ----------------------------------------------------------------------------------

               Thread.sleep(1000);
            } // while

            responseNum++;
            // Responses are numbered in order: Response1 and Response2 precede the user and
            // password, and Response3 is the text before the first command. The text after the
            // last command is read up to the telnet prompt and stored as the last response.
            VariableUtilities.setDynamicVariable(taskTitle + "::Response" + Integer.toString(responseNum), response);

            // ----------------------------------------------------------------------------------
            // If on first pass through (i.e. login prompt), the username is used. If on second
            // pass through, (i.e. password prompt) the password is used.
            // ----------------------------------------------------------------------------------

            if (pass == 0)
            {
               command = user; // login
               logResponseData(Messages.getString("TelnetAdvTask.usrEqMsg") + " = " + command);
            }
            else
            {
               command = password;
               logResponseData(Messages.getString("TelnetAdvTask.pwdEqMsg")); // do not display password
            } // if/else

            sendCommand(command);

         } // for

         // ----------------------------------------------------------------------------------
         // Creates an ArrayList of the commands to run on each login
         // ----------------------------------------------------------------------------------

         ArrayList<?> al = UtilityMethods.getTokens(commands, "*EOL*");

         // Dropping a trailing empty element keeps commands ending in *EOL* from sending an extra
         // blank line.
         if (al.get(al.size() - 1).equals(""))
         {
            al.remove(al.size() - 1); // removes last element if nothing follows the last EOL
         } // if

         // RUNS RESPECIFIED COMMANDS PAST LOGIN INFORMATION
         int stepDelay = 5;
         // A line STEPTIME=<minutes>^<command> sends <command> and sets the timeout for the wait
         // that follows it. The next line without the token returns to commandTime.
         final String stepDelayToken = "STEPTIME=";
         boolean overideGlobalDelay = false;

         for (int pass = 0; pass <= al.size(); pass++)
         {
            // TEST IF THIS TASK SHOULD BE STOPPED
            if (taskStopper != null && (taskStopper.checkPoint() == taskStopper.SHOULD_STOP))
            {
               taskStopper.setTaskStopped(true);
               return 99;
            }
            out = ""; // response to compare to prompt
            response = ""; // response from server
            long startTime = System.currentTimeMillis(); // start time of command process

            // ----------------------------------------------------------------------------------
            // Waits until the response contains the telnet prompt.
            // ----------------------------------------------------------------------------------

            while (out.indexOf(telnetPrompt) == -1)
            {
               String chunk = new String(getData());
               out = out + chunk;

               if (chunk.length() > 0)
               {
                  response = response + chunk;
                  logResponseData(chunk);
               } // if

               if (out.length() > this.maxPromptChars) // is signifigantly longer than any anticipated prompt
               {
                  out = out.substring(out.length() - this.maxPromptChars); // note last several characters for prompt
                                                                           // comparison
               } // if

               // ----------------------------------------------------------------------------------
               // Calculates the time we have been trying to finish the commands and compares to
               // timeout.
               // ----------------------------------------------------------------------------------
               int currentStepTime = commandTime;
               if (overideGlobalDelay)
               {
                  currentStepTime = stepDelay;
               }
               // Example: commandTime 2 allows 120000 ms; after STEPTIME=15 the next wait allows
               // 900000 ms. The loop sleeps pollingPeriod seconds between reads, on top of the
               // read timeout.
               if ((System.currentTimeMillis() - startTime) > currentStepTime * 60 * 1000)
               {
                  logResponseData(Messages.getString("SSH2Task.commTimeExcMsg"));
                  break;
               } // if

               // ----------------------------------------------------------------------------------
               // Waits for the polling period.
               // ----------------------------------------------------------------------------------

               Thread.sleep(pollingPeriod * 1000);
            } // while

            responseNum++;
            VariableUtilities.setDynamicVariable(taskTitle + "::Response" + Integer.toString(responseNum), response);
            if (pass == al.size())
               break; // the last command's output is stored, and nothing more is sent

            // A stop request is checked once per command, before the prompt wait. Returning 99
            // still disconnects the session.
            command = al.get(pass).toString().trim();

            // TEST IF THIS IS A STEPDELAY COMMAND
            if (command.startsWith(stepDelayToken))
            {
               overideGlobalDelay = true;
               try
               {
                  StringTokenizer st = new StringTokenizer(command, "^");
                  StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
                  st1.nextToken();
                  String delayTime = st1.nextToken();
                  // If the number does not parse, the override flag stays set and stepDelay keeps
                  // its previous value (5 at first). The whole STEPTIME line is then sent as the
                  // command.
                  stepDelay = Integer.parseInt(delayTime);
                  command = st.nextToken();
                  logResponseData("Step time: " + delayTime);
               }
               catch (RuntimeException ex)
               {
                  Log.debug(ex);
                  logResponseData("Incorrect step delay format. example use:  STEPTIME=15^pwd");
               }
            }
            else
            {
               overideGlobalDelay = false;
            }

            logResponseData(Messages.getString("TelnetAdvTask.inpEqMsg") + command);

            sendCommand(command); // sends command to be run

         } // for pass

         telnet.disconnect();

         return 0;
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
         return 1;
      }
      finally
      {
         disconnectQuietly();
      } // try, catch, finally

   } // telnet

   /**
    * Runs a custom login sequence followed by the commands. The first line of the commands gives the number of login
    * commands that follow it.
    * 
    * @return int - Task exit code
    */
   int telnetCustomLogin()
   {
      try
      {
         // Unlike telnet(), the user and password fields are not used on this path.
         logResponseData(Messages.getString("TelnetAdvTask.cusLogMsg"));
         telnet = new TelnetClient(); // new telnet client
         telnet.connect(host, Integer.parseInt(port)); // connects to host and port
         remoteInput = telnet.getInputStream(); // sets an input stream
         remoteOutput = telnet.getOutputStream(); // sets an output stream
         telnet.setSoTimeout(995); // sets the socket timeout in milliseconds
         int responseNum = 0;

         // ----------------------------------------------------------------------------------
         // creates an array list of the entire commands list
         // ----------------------------------------------------------------------------------

         ArrayList<?> al = UtilityMethods.getTokens(commands, "*EOL*");

         // ----------------------------------------------------------------------------------
         // the first line of the commands contains information about the login sequence lenght
         // ----------------------------------------------------------------------------------

         String firstLine = al.get(0).toString();
         // The first line has the form CUSTOMLOGIN^<n>^...; for example "CUSTOMLOGIN^2" makes the
         // next two lines login commands. A missing or non-numeric count throws and gives 1.
         ArrayList<?> commandGroups = UtilityMethods.getTokens(firstLine, "^");
         numLoginCommands = Integer.parseInt(commandGroups.get(1).toString().trim());
         int commandNum = 0;

         // Trimming happens after the header is read, so the header is always index 0.
         if (al.get(al.size() - 1).equals(""))
         {
            al.remove(al.size() - 1); // removes last element if nothing follows the last EOL
         } // if

         String command, out, response;

         // RUNS RESPECIFIED COMMANDS PAST LOGIN INFORMATION
         int stepDelay = 5;
         final String stepDelayToken = "STEPTIME=";
         boolean overideGlobalDelay = false;

         // Index 0 is the CUSTOMLOGIN header and is never sent.
         for (int pass = 1; pass <= al.size(); pass++) // START AT ARRAY POSITION 1
         {
            // TEST IF THIS TASK SHOULD BE STOPPED
            if (taskStopper != null && (taskStopper.checkPoint() == taskStopper.SHOULD_STOP))
            {
               taskStopper.setTaskStopped(true);
               return 99;
            }

            out = ""; // response to compare to prompt
            response = ""; // response from server

            // commandNum advances with pass from 1, so the first numLoginCommands lines after the
            // header are login commands.
            commandNum++;

            // this is a login command
            if (commandNum <= numLoginCommands && pass < al.size())
            {
               // Login waits use loginTime seconds and one-second sleeps, not commandTime or
               // pollingPeriod.
               long startTime = System.currentTimeMillis();

               while (out.indexOf(loginPrompt) == -1)
               {
                  String chunk = new String(getData());
                  out = out + chunk;

                  if (chunk.length() > 0)
                  {
                     response = response + chunk;
                     logResponseData(chunk);
                  } // if

                  if (out.length() > this.maxPromptChars) // is signifigantly longer than any anticipated prompt
                  {
                     out = out.substring(out.length() - this.maxPromptChars); // note last several characters for prompt
                                                                              // comparison
                  } // if

                  // ----------------------------------------------------------------------------------
                  // Calculates the time we have been trying to log in and compares to timeout.
                  // ----------------------------------------------------------------------------------

                  if ((System.currentTimeMillis() - startTime) > loginTime * 1000)
                  {
                     logResponseData(Messages.getString("TelnetAdvTask.logTimeExcMsg"));
                     break;
                  } // if

                  // ----------------------------------------------------------------------------------
                  // Waits one second.
                  // ----------------------------------------------------------------------------------

                  Thread.sleep(1000);
               } // while

               responseNum++;
               VariableUtilities.setDynamicVariable(taskTitle + "::Response" + Integer.toString(responseNum), response);
            }
            else
            // IT IS NOT A LOGIN COMMAND
            {
               out = ""; // response to compare to prompt
               response = ""; // response from server
               long startTime = System.currentTimeMillis(); // start time of command process

               // ----------------------------------------------------------------------------------
               // Waits until the response contains the telnet prompt.
               // ----------------------------------------------------------------------------------

               while (out.indexOf(telnetPrompt) == -1)
               {
                  String chunk = new String(getData());
                  out = out + chunk;

                  if (chunk.length() > 0)
                  {
                     response = response + chunk;
                     logResponseData(chunk);
                  } // if

                  if (out.length() > this.maxPromptChars) // is signifigantly longer than any anticipated prompt
                  {
                     out = out.substring(out.length() - this.maxPromptChars); // note last several characters for prompt
                                                                              // comparison
                  } // if

                  // ----------------------------------------------------------------------------------
                  // Calculates the time we have been trying to finish the commands and compares to
                  // timeout.
                  // ----------------------------------------------------------------------------------
                  int currentStepTime = commandTime;
                  if (overideGlobalDelay)
                  {
                     currentStepTime = stepDelay;
                  }
                  if ((System.currentTimeMillis() - startTime) > currentStepTime * 60 * 1000)
                  {
                     logResponseData(Messages.getString("SSH2Task.commTimeExcMsg"));
                     break;
                  } // if

                  // ----------------------------------------------------------------------------------
                  // Waits for the polling period.
                  // ----------------------------------------------------------------------------------

                  Thread.sleep(pollingPeriod * 1000);
               } // while

               responseNum++;
               VariableUtilities.setDynamicVariable(taskTitle + "::Response" + Integer.toString(responseNum), response);

            } // END IF ABOUT TO RUN A LOGIN COMMAND
            if (pass == al.size())
               break; // the last command's output is stored, and nothing more is sent

            // A STEPTIME line is also accepted as a login command, but the override only changes
            // waits for the telnet prompt.
            command = al.get(pass).toString().trim();

            // TEST IF THIS IS A STEPDELAY COMMAND
            if (command.startsWith(stepDelayToken))
            {
               overideGlobalDelay = true;
               try
               {
                  StringTokenizer st = new StringTokenizer(command, "^");
                  StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
                  st1.nextToken();
                  String delayTime = st1.nextToken();
                  stepDelay = Integer.parseInt(delayTime);
                  command = st.nextToken();
                  logResponseData("Step time: " + delayTime);
               }
               catch (RuntimeException ex)
               {
                  Log.debug(ex);
                  logResponseData("Incorrect step delay format. example use:  STEPTIME=15^pwd");
               }
            }
            else
            {
               overideGlobalDelay = false;
            }
            logResponseData(Messages.getString("TelnetAdvTask.inpEqMsg") + command);

            sendCommand(command);

         } // for pass

         telnet.disconnect();

         return 0;
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
         return 1;
      }
      finally
      {
         disconnectQuietly();
      } // try ,catch, finally
   } // telnetCustomLogin

   /**
    * Disconnects the telnet client if it is still connected.
    */
   private void disconnectQuietly()
   {
      try
      {
         if (telnet != null && telnet.isConnected())
            telnet.disconnect();
      }
      catch (Exception ex)
      {
         Log.debug(ex);
      }
   } // disconnectQuietly

   /**
    * Invoked to send a server command through Telnet on a remote server.
    *
    * @param command String
    */

   void sendCommand(String command)
   {

      try
      {
         // Paths.line ends each command. getBytes uses the platform default charset. A failed
         // write is logged and ends the task with an error.
         String line = command + Paths.line;
         byte[] chars = line.getBytes();
         remoteOutput.write(chars);
         remoteOutput.flush();
      }
      catch (Exception ex)
      {
         Log.debug(ex);
         logResponseData(ex.getLocalizedMessage());
         throw new RuntimeException(ex);
      } // try, catch

   } // sendCommand

   /**
    * Returns a new string buffer. This method is called repeatedly to check login information and command result information.
    *
    * @return StringBuffer
    */

   StringBuffer getData()
   {
      StringBuffer sb = new StringBuffer();

      try
      {
         do
         {
            // The first read blocks up to the 995 ms timeout. Reading then continues while bytes
            // are already available, so a chunk is whatever has arrived so far.
            int read = remoteInput.read();

            if (read == -1)
            {
               break;
            }
            else
            {
               // Each byte becomes one char with no charset decoding.
               sb.append((char) read);
            } // if
         }
         while (remoteInput.available() != 0);

      }
      catch (Exception ex)
      {
         // A timeout returns the partial or empty chunk. Callers treat an empty chunk as nothing
         // yet and keep waiting until their deadline.
         return sb;
      } // try, catch

      return sb;
   } // getData
}
