/*
 * Runs one scheduled task from its settings file and records how the run went. launchTask checks
 * the task type, may clear the task's log, reads the parameter array and hands it to runTask.
 * runTask takes a new instance number and publishes dynamic variables. It then gets a lock from
 * ScheduleSynchronizer, starts the thread class that matches the type, and waits up to the task's
 * maximum wait time. Afterwards it records the exit code, statistics and a history row, and
 * releases the lock. TASKS_RUNNING and RECENT_TASKS_INFORMATION are static, so every Task object
 * shares them. The priority lives in the scheduler settings file and is re-read on each run.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.admin.ArchiveLogsTask;
import com.galbelor.engine.mods.admin.AutoBackupTask;
import com.galbelor.engine.mods.admin.EmailLogsTask;
import com.galbelor.engine.mods.archive.CopyTask;
import com.galbelor.engine.mods.archive.DeleteTask;
import com.galbelor.engine.mods.archive.SynchronizeTask;
import com.galbelor.engine.mods.archive.UnzipTask;
import com.galbelor.engine.mods.archive.ZipTask;
import com.galbelor.engine.mods.array.ArrayLoopTask;
import com.galbelor.engine.mods.array.ArrayReadTask;
import com.galbelor.engine.mods.array.ArrayToFilenamesTask;
import com.galbelor.engine.mods.array.FilenamesToArrayTask;
import com.galbelor.engine.mods.csv.CSVLoopTask;
import com.galbelor.engine.mods.csv.CSVReadTask;
import com.galbelor.engine.mods.csv.CSVWriteTask;
import com.galbelor.engine.mods.database.DBSelectTask;
import com.galbelor.engine.mods.database.DBStoredProcedureTask;
import com.galbelor.engine.mods.email.EmailBulkTask;
import com.galbelor.engine.mods.email.EmailCheckTask;
import com.galbelor.engine.mods.email.EmailTask;
import com.galbelor.engine.mods.file.DirectoryListingTask;
import com.galbelor.engine.mods.file.FileDirPropertiesTask;
import com.galbelor.engine.mods.file.FileDirSetPermissionsTask;
import com.galbelor.engine.mods.file.MakeDirectoryTask;
import com.galbelor.engine.mods.ftp.commons.FtpCommandTask;
import com.galbelor.engine.mods.ftp.commons.FtpMonitorTask;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.mods.http.UrlMonitorTask;
import com.galbelor.engine.mods.http.WebTask;
import com.galbelor.engine.mods.json.JsonArrayChangeTask;
import com.galbelor.engine.mods.json.JsonFieldChangeTask;
import com.galbelor.engine.mods.json.JsonLoopTask;
import com.galbelor.engine.mods.json.JsonMonitorTask;
import com.galbelor.engine.mods.json.JsonObjectChangeTask;
import com.galbelor.engine.mods.logic.LogicForTask;
import com.galbelor.engine.mods.logic.LogicIfAndOrTask;
import com.galbelor.engine.mods.logic.LogicIfTask;
import com.galbelor.engine.mods.logic.LogicWhileTask;
import com.galbelor.engine.mods.misc.DelayTask;
import com.galbelor.engine.mods.misc.EchoTask;
import com.galbelor.engine.mods.monitor.DirChangeTask;
import com.galbelor.engine.mods.monitor.DirMonitorTask;
import com.galbelor.engine.mods.monitor.DirectoryLoopTask;
import com.galbelor.engine.mods.monitor.FileMonitorTask;
import com.galbelor.engine.mods.monitor.LogMonitorTask;
import com.galbelor.engine.mods.monitor.SubdirLoopTask;
import com.galbelor.engine.mods.monitor.SubdirMonitorTask;
import com.galbelor.engine.mods.net.PingTask;
import com.galbelor.engine.mods.net.RemoteTask;
import com.galbelor.engine.mods.net.TelnetAdvTask;
import com.galbelor.engine.mods.net.TelnetTask;
import com.galbelor.engine.mods.script.ChainTask;
import com.galbelor.engine.mods.script.CommandTask;
import com.galbelor.engine.mods.sftp.maverick.SFtpMonitorTask;
import com.galbelor.engine.mods.sftp.maverick.SFtpSynchronizeTask;
import com.galbelor.engine.mods.sftp.maverick.SFtpTask;
import com.galbelor.engine.mods.sftp.maverick.SSH2Task;
import com.galbelor.engine.mods.tasksequence.TaskSequenceTask;
import com.galbelor.engine.mods.text.GetKeyValueTask;
import com.galbelor.engine.mods.text.SetKeyValueTask;
import com.galbelor.engine.mods.text.TextSearchTask;
import com.galbelor.engine.mods.var.ParameterSetTask;
import com.galbelor.engine.mods.var.VariableSetTask;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesDateTask;
import com.galbelor.engine.mods.var.VariablesExtractTask;
import com.galbelor.engine.mods.var.VariablesManipulateTask;
import com.galbelor.engine.mods.var.VariablesMathTask;
import com.galbelor.engine.mods.var.VariablesOutputTask;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.mods.xml.XmlLoopTask;
import com.galbelor.engine.mods.xml.XmlMonitorTask;
import com.galbelor.engine.mods.xml.XmlValidateTask;
import com.galbelor.engine.mods.xml.XmlXPathLoopTask;
import com.galbelor.engine.mods.xml.XmlXPathTask;
import com.galbelor.engine.mods.xml.XslTransformTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/*
  * Task class that starts and ends tasks.
*/
public class Task
{

    /**
     * Suffix of the per-task instance key, for example "Backup::Instance". runTask writes this key
     * as a dynamic variable, and getTaskInstance reads the same key from the task's variables
     * file.
     */
    private static final String instanceKey = "Instance"; 
    /**
     * Key in the scheduler settings file. Its value is compared with NORMAL_PRIORITY, MAX_PRIORITY
     * and MIN_PRIORITY to choose the thread priority in runTask, and NORMAL_PRIORITY is the
     * default when the key is absent.
     */
    public static final String PRIORITY_KEY = "Task.PRIORITY_KEY"; 
    /**
     * Parameter name passed to ReadData.getPar in implementsTaskStopperInterface to read a task's
     * type from its file.
     */
    public static final String TASK_TYPE = "Task.TASK_TYPE"; 
    public static final String TASK_TITLE = "Task.TASK_TITLE"; 
    public static final String NORMAL_PRIORITY = "Task.NORMAL_PRIORITY"; 
    public static final String MAX_PRIORITY = "Task.MAX_PRIORITY"; 
    public static final String MIN_PRIORITY = "Task.MIN_PRIORITY"; 
    public static final String COMMENT = "Task.COMMENT"; 
    /**
     * Header text passed to UtilityMethods.saveProperties when setPriority rewrites the scheduler
     * settings file.
     */
    private static final String propFileHeader = "SCHEDULER_SETTINGS"; 
    /**
     * Appended to a task title to form its wait-time key in the task settings file, so a line such
     * as "Backup_WAIT_TIME=45" gives the task named Backup a limit of 45 seconds.
     */
    public static final String waitTimeKey = "_WAIT_TIME"; 
    /**
     * 51 parameter keys, indexes 0 to 50, where each key's trailing number equals its array index.
     */
    public static final String[] PARAMETERS = {
                                              "Task.PARAMETERS0", //0 
                                              "Task.PARAMETERS1", //1 
                                              "Task.PARAMETERS2", //2 
                                              "Task.PARAMETERS3", //3 
                                              "Task.PARAMETERS4", //4 
                                              "Task.PARAMETERS5", //5 
                                              "Task.PARAMETERS6", //6 
                                              "Task.PARAMETERS7", //7 
                                              "Task.PARAMETERS8", //8 
                                              "Task.PARAMETERS9", //9 
                                              "Task.PARAMETERS10", //10 
                                              "Task.PARAMETERS11", //11 
                                              "Task.PARAMETERS12", //12 
                                              "Task.PARAMETERS13", //13 
                                              "Task.PARAMETERS14", //14 
                                              "Task.PARAMETERS15", //15 
                                              "Task.PARAMETERS16", //16 
                                              "Task.PARAMETERS17", //17 
                                              "Task.PARAMETERS18", //18 
                                              "Task.PARAMETERS19", //19 
                                              "Task.PARAMETERS20", //20 
                                              "Task.PARAMETERS21", //21 
                                              "Task.PARAMETERS22", //22 
                                              "Task.PARAMETERS23", //23 
                                              "Task.PARAMETERS24", //24 
                                              "Task.PARAMETERS25", //25 
                                              "Task.PARAMETERS26", //26 
                                              "Task.PARAMETERS27", //27 
                                              "Task.PARAMETERS28", //28 
                                              "Task.PARAMETERS29", //29 
                                              "Task.PARAMETERS30", //30 
                                              "Task.PARAMETERS31", //31 
                                              "Task.PARAMETERS32", //32 
                                              "Task.PARAMETERS33", //33 
                                              "Task.PARAMETERS34", //34 
                                              "Task.PARAMETERS35", //35 
                                              "Task.PARAMETERS36", //36 
                                              "Task.PARAMETERS37", //37 
                                              "Task.PARAMETERS38", //38 
                                              "Task.PARAMETERS39", //39 
                                              "Task.PARAMETERS40", //40 
                                              "Task.PARAMETERS41", //41 
                                              "Task.PARAMETERS42", //42 
                                              "Task.PARAMETERS43", //43 
                                              "Task.PARAMETERS44", //44 
                                              "Task.PARAMETERS45", //45 
                                              "Task.PARAMETERS46", //46 
                                              "Task.PARAMETERS47", //47 
                                              "Task.PARAMETERS48", //48 
                                              "Task.PARAMETERS49", //49 
                                              "Task.PARAMETERS50", //50 
                                              
                                              };
    
    /**
     * Titles are added at the start of runTask and removed at its end or in its catch blocks.
     * Vector's remove drops only the first match, so two concurrent runs of one title leave two
     * entries until both finish.
     */
    private static Vector<String> TASKS_RUNNING = new Vector<String>(); //vector of tasks currently running 
    /**
     * Each inner vector holds six strings in order: title, instance, exit code, start time, end
     * time and runtime in milliseconds. The list is capped at 500 rows.
     */
    private static Vector<Vector<String>> RECENT_TASKS_INFORMATION = new Vector<Vector<String>>(); //cache of recent task information
    /**
     * A new TaskStopper replaces this one on every run that reaches step 5. It stays null before
     * the first such run.
     */
    private TaskStopper taskStopper; //allows a task to be stopped  
    
    /**
     * Start a task.
     * It is assumed that after reading the task that
     * the task title will be unique and the task type will be valid.
     * @param taskPath task path
     * @param taskType task type
     * @param taskTitle task title
     */
    public int launchTask (String taskPath, String taskType, String taskTitle) 
    { 
        // Default result, returned when the parameters cannot be read or a RuntimeException
        // escapes. Otherwise it is replaced by 1000 or by runTask's exit code.
        int i = 112;
        try
        { 
            // 1.  Check if task type is supported.  If not, exit gracefully
            if (ValidTaskTypes.isValidTaskType(taskType)==false) //Verify valid task type before running
            {                 
                // The message joins the program name, a fixed message text and the localised name
                // of the task type. The type string itself is used as the message key.
                String err = Programs.getProgram() + 
                Messages.getString("Task.notSupMsg") +
                Messages.getString(taskType);
                
                // The same text goes to both the output log and the activity log, and the task is
                // not started.
                Log.log(Log.out,  err);
                Log.log(Log.act,  err);
                // An unsupported type returns 1000, a code that runTask never produces.
                i =1000;
            }
            else  
            { 
                // 2.  Delete task log
                if (Log.isDelTaskLog()) 
                { 
                    // Builds the same path that runTask uses for taskLogFile, so the deletion
                    // clears this task's own log before the new run writes its header.
                    String name = Paths.TASKLOGS_FOLDER + 
                                           java.io.File.separator + taskTitle;
                    File f = new File(name); 
                    // The boolean from File.delete is ignored, so a missing log file or one that
                    // cannot be deleted does not stop the launch.
                    f.delete();
                 }
                // 3.  Parse task and launch it
                String [] par = ReadData.getTaskParameters(taskPath);
                // A null array means the task file could not be read. The method then logs and
                // returns the default 112 without calling runTask.
                if (par!=null) {
                
                    // From here the result is whatever runTask returns: the task's own code, 0,
                    // 999, 888 or 111.
                    i = runTask (taskType, taskTitle, par);
                }		  
                else 
                { 
                    // This failure path only logs. Nothing is added to TASKS_RUNNING and no
                    // dynamic variable is set.
                    String err ="Failed to read task parameters.  Task is not started: " +
                                 taskPath;
                    Log.log(Log.act, err);
                    Log.log(Log.out, err);
                 }
            } 
         }
         catch(RuntimeException e)
         {          
            // Only RuntimeException is caught here. runTask handles its own interruption, so the
            // launch result falls back to 112.
            Log.debug(e);
            String err = "Error occurred while launching task : " + taskPath;
            Log.log(Log.act, err);
            Log.log(Log.out, err);
          }
          // Example: an unsupported type returns 1000, unreadable parameters return 112, and a
          // completed ECHO task returns the thread's exitCode.
          return i;
    }

    /**
     * Start a task.  It does the following:
     * 1.  Check if synchronization is enabled, loops through tasks trying to lock the source or destination
     * 2.  Updates log with instance of task
     * 3.  Sets an object for the task stopper
     * 4.  Starts the task
     * 5.  Waits until the task is complete
     * 6.  Checks if running time was met
     * 7.  Sets task variables
     * 8.  Releases Lock
     * @param taskType task type
     * @param taskTitle task title
     * @param par task parameters
     * @return exit code
     */
    private int runTask(String taskType, String taskTitle, String[] par) 
    {
         // Stays 0 when synchronization is refused and when the type is SCHEDULE or matches no
         // branch. That is because no thread then sets it.
         int exitCode = 0;
         // Stays null until getTaskInstance returns. The catch blocks use this to skip resetting
         // IsRunning when nothing was yet set to "true".
         String instance = null;
         // Set only after startSynchronize succeeds and cleared right after endSynchronize. A
         // catch block therefore releases a lock only if one is actually held, and never releases
         // it twice.
         boolean locked = false;
         // The title is added first, so every exit path below must remove it again. The normal
         // path, the refused-lock path and both catch blocks each do so.
         try
         { 
            // 0.  Save task to track currently running tasks
            TASKS_RUNNING.add(taskTitle); 
            
            // Keep the title parameter in sync with the task title
            if (par[0].equals("")||par[0].equals(taskTitle)==false) 
            {                    
                // The net effect is that par[0] always ends up equal to taskTitle. A null par[0]
                // or an empty array throws here and ends in the RuntimeException catch with code
                // 111.
                par[0] = taskTitle; //update task title
            }

             // 1.  Set Instance Variable
            DateFormat df = DateFormat.getDateTimeInstance(); 
            // Wall-clock start of the whole run, including the wait for the lock. It is used for
            // LastRunStartTime and the history row, while runStartTime below times only the task
            // thread.
            Date startTime = new Date();  //start of task
            // Example: a variables file holding "Backup::Instance=41" gives instance "42" for this
            // run.
            instance = getTaskInstance(taskTitle);
            // Dynamic variable names are built as title or type, then "::", then a suffix. For
            // example, a task named Backup gets "Backup::Instance" and "Backup::IsRunning".
            VariableUtilities.setDynamicVariable(taskTitle +"::" + instanceKey,  instance);
            VariableUtilities.setDynamicVariable(taskTitle +"::" + "LastRunStartTime",  df.format(startTime));
            // Reset to 0 here and overwritten with the measured runtime only on the normal
            // completion path.
            VariableUtilities.setDynamicVariable(taskTitle +"::" + "LastRunRunTime",  Long.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle +"::" + "IsRunning",  "true");
            // Keyed by type rather than title, so it records the most recent title launched for
            // each type.
            VariableUtilities.setDynamicVariable(taskType +"::" + "LastTaskRun",  taskTitle);
            VariableUtilities.setDynamicVariable( "LastTaskTitleRun",  taskTitle);
            VariableUtilities.setDynamicVariable( "LastTaskTypeRun",  taskType);

            // 2.  Create a logger for task. Each task can have its own custom log if needed
            File taskLogFile = new File(Paths.TASKLOGS_FOLDER + 
                                                File.separator + taskTitle);

            //logging
            String header = Messages.getString(taskType)+" - " + taskTitle + Messages.getString("Task.staIns") +  " = " + instance;
            // The start header goes to the activity log, the output log and the task's own log
            // file through log().
            log(header,taskLogFile);

            // 3.  Check for synchronization.  Loop until the source or destination file is available
            if (ScheduleSynchronizer.startSynchronize(taskTitle,taskType,instance,taskLogFile) == false) //path has to be locked
            {                
                // The lock was refused, so the task never runs. The title is removed and the
                // running count is republished, but no end-time, exit-code, statistics or history
                // entries are written.
                TASKS_RUNNING.remove(taskTitle); //remove taskTitle
                VariableUtilities.setDynamicVariable("CurrentInstanceRunningTasks", Integer.toString(TASKS_RUNNING.size()));
                // A refused lock is reported as 0, the same value a successful run usually
                // returns.
                exitCode =0;
            }
            else  //task is not locked, continue
            {   
                // keep track of task running
                VariableUtilities.setDynamicVariable("CurrentInstanceRunningTasks", Integer.toString(TASKS_RUNNING.size()));
                // Written only after the lock is granted, unlike Instance above, so it names the
                // last instance that really ran.
                VariableUtilities.setDynamicVariable(taskTitle +"::" + "LastRunInstance",  instance);
                // From this point the catch blocks must call endSynchronize, because
                // ScheduleSynchronizer now holds a lock for this title and instance.
                locked = true;

                // 4.  Set priority. Default = 5
                int priority = 5;
                // Priority comes from the scheduler-wide setting, not from the task. MIN gives 1,
                // MAX gives 10 and anything else keeps 5, which match Java's Thread.MIN_PRIORITY,
                // NORM_PRIORITY and MAX_PRIORITY.
                if (getPriority().equals(Task.MIN_PRIORITY)) priority = 1;
                if (getPriority().equals(Task.MAX_PRIORITY)) priority =10;
                // The value is in milliseconds and 0 means no limit. Thread.join(0) waits until
                // the thread ends, and the runtime check in step 6 is skipped when waitTime is 0.
                int waitTime = getMaxWaitTime(taskTitle);
                // Taken after the lock is granted, so time spent waiting in startSynchronize does
                // not count against the wait time.
                Date runStartTime = new Date();

                // 5.  Create and Start Task
                taskStopper = new TaskStopper(this, taskTitle, instance);
                
                // start tasks
                if (taskType.equals("TaskTypes.ECHO")) 
                { 
                    // Every branch follows the same pattern: build the thread with par, set its
                    // priority, start it, join for at most waitTime ms, then read its exit code.
                    // If join times out, the thread keeps running and exitCode holds whatever the
                    // thread has stored so far.
                    EchoTask t = new EchoTask(par);
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode=t.exitCode;
                }
                else if (taskType.equals("TaskTypes.DELAY")) 
                { 
                    DelayTask t = new DelayTask(par);
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.COMMAND")) 
                { 
                    // Types built with taskStopper receive the object made above from this Task,
                    // the title and the instance. Types built from par alone do not receive it.
                    CommandTask t = new CommandTask(par, taskStopper);
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.DIRECTORY_CHANGE")) 
                { 
                    DirChangeTask t = new DirChangeTask(par, taskStopper);
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.WEB")) 
                { 
                    WebTask t = new WebTask(par);
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.URL_MONITOR")) 
                { 
                    UrlMonitorTask t = new UrlMonitorTask(par);
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.EMAIL")) 
                { 
                    EmailTask t = new EmailTask(par);
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.EMAIL_BULK")) 
                { 
                    EmailBulkTask t  = new EmailBulkTask(par, taskStopper); 
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.EMAIL_CHECK"))  
                {  
                    EmailCheckTask t  = new EmailCheckTask (par, taskStopper); 
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.CHAIN")) 
                { 
                    ChainTask t  = new ChainTask (par, taskStopper); 
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.VISUAL_SCRIPT")||taskType.equals("TaskTypes.TASK_SEQUENCE")) 
                 { 
                     TaskSequenceTask t = new TaskSequenceTask (par, taskStopper); //launch same task types
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.SYNCHRONIZE")) 
                 { 
                     SynchronizeTask t  = new SynchronizeTask (par, taskStopper); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.COPY")) 
                 { 
                     CopyTask t  = new CopyTask (par, taskStopper); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                  else if (taskType.equals("TaskTypes.TEXT_SEARCH")) 
                 { 
                     TextSearchTask t  = new TextSearchTask (par, taskStopper); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                   else if (taskType.equals("TaskTypes.SET_KEY_VALUE")) 
                 { 
                     SetKeyValueTask t  = new SetKeyValueTask (par); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }                 
                    else if (taskType.equals("TaskTypes.GET_KEY_VALUE")) 
                 { 
                     GetKeyValueTask t  = new GetKeyValueTask (par); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }                 
                 else if (taskType.equals("TaskTypes.ZIP")) 
                 { 
                     ZipTask t  = new ZipTask (par, taskStopper); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.UNZIP")) 
                 { 
                     UnzipTask t  = new UnzipTask(par, taskStopper); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }      
                 else if (taskType.equals("TaskTypes.PING")) 
                 { 
                     PingTask t  = new PingTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.TELNET")) 
                 { 
                     TelnetTask t  = new TelnetTask(par, taskStopper); 
                     t.setPriority(priority); t.start();t.join(waitTime);exitCode =t.exitCode;
                 }      
                 else if (taskType.equals("TaskTypes.TELNET_ADVANCED")) 
                 { 
                     TelnetAdvTask t  = new TelnetAdvTask(par, taskStopper); 
                     t.setPriority(priority); t.start();t.join(waitTime);exitCode =t.exitCode;
                 }      
                 else if (taskType.equals("TaskTypes.REMOTE_TASK")) 
                 { 
                     RemoteTask t  = new RemoteTask(par); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }      
                else if (taskType.equals("TaskTypes.DELETE_FILE")) 
                { 
                    DeleteTask t  = new DeleteTask (par, taskStopper); 
                    t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.DIRECTORY_MONITOR")) 
                { 
                     DirMonitorTask t  = new DirMonitorTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                 }      
                 else if (taskType.equals("TaskTypes.SUBDIRECTORY_MONITOR")) 
                 { 
                     SubdirMonitorTask t  = new SubdirMonitorTask(par); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.FILE_MONITOR")) 
                 { 
                     FileMonitorTask t  = new FileMonitorTask(par); 
                     t.setPriority(priority); t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.DIRECTORY_LOOP")) 
                 { 
                     DirectoryLoopTask t  = new DirectoryLoopTask (par, taskStopper); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                 }
                 else if (taskType.equals("TaskTypes.SUBDIRECTORY_LOOP")) 
                 { 
                     SubdirLoopTask t  = new SubdirLoopTask (par, taskStopper); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.LOG_MONITOR")) 
                { 
                     LogMonitorTask t  = new LogMonitorTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.VARIABLES")) 
                { 
                     VariablesTask t  = new VariablesTask (par); 
                     // Unlike every other branch, this one ignores the configured priority and
                     // always uses Thread.MAX_PRIORITY.
                     t.setPriority(Thread.MAX_PRIORITY);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.VARIABLES_OUTPUT")) 
                { 
                     VariablesOutputTask t  = new VariablesOutputTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.VARIABLES_MANIPULATE")) 
                { 
                     VariablesManipulateTask t  = new VariablesManipulateTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.VARIABLES_EXTRACT")) 
                { 
                     VariablesExtractTask t  = new VariablesExtractTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.VARIABLES_MATH")) 
                { 
                     VariablesMathTask t  = new VariablesMathTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                   else if (taskType.equals("TaskTypes.VARIABLES_DATE")) 
                { 
                     VariablesDateTask t  = new VariablesDateTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                    else if (taskType.equals("TaskTypes.VARIABLES_SET")) 
                { 
                     VariableSetTask t  = new VariableSetTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.SET_TASK_PARAMETER")) 
                { 
                     ParameterSetTask t  = new ParameterSetTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.SCHEDULE")) 
                {                     
                } //run nothing
                else if (taskType.equals("TaskTypes.DATABASE_SELECT")) 
                { 
                     DBSelectTask t  = new DBSelectTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.DATABASE_STORED_PROCEDURE")) 
                { 
                     DBStoredProcedureTask t  = new DBStoredProcedureTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.ARCHIVE_LOGS")) 
                { 
                     ArchiveLogsTask t  = new ArchiveLogsTask(par); 
                     // ArchiveLogsTask and SFtpTask expose their result through getExitCode()
                     // instead of a public exitCode field.
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.getExitCode();
                }
                else if (taskType.equals("TaskTypes.AUTO_BACKUP")) 
                { 
                     AutoBackupTask t  = new AutoBackupTask (par, taskStopper); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.EMAIL_LOGS")) 
                { 
                     EmailLogsTask t  = new EmailLogsTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.LOGIC_IF")) 
                { 
                     LogicIfTask t  = new LogicIfTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                   else if (taskType.equals("TaskTypes.LOGIC_IF_AND_OR")) 
                { 
                     LogicIfAndOrTask t  = new LogicIfAndOrTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.LOGIC_WHILE")) 
                { 
                     LogicWhileTask t  = new LogicWhileTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.LOGIC_FOR")) 
                { 
                     LogicForTask t  = new LogicForTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.FILE_DIRECTORY_PROPERTIES")) 
                { 
                     FileDirPropertiesTask t  = new FileDirPropertiesTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.DIRECTORY_LISTING")) 
                { 
                     DirectoryListingTask t  = new DirectoryListingTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.DIRECTORY_MAKE")) 
                { 
                     MakeDirectoryTask t  = new MakeDirectoryTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS")) 
                { 
                     FileDirSetPermissionsTask t  = new FileDirSetPermissionsTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                   else if (taskType.equals("TaskTypes.CSV_LOOP")) 
                { 
                     CSVLoopTask t  = new CSVLoopTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                    else if (taskType.equals("TaskTypes.CSV_READ")) 
                { 
                     CSVReadTask t  = new CSVReadTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.CSV_WRITE")) 
                { 
                     CSVWriteTask t  = new CSVWriteTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.ARRAY_LOOP")) 
                { 
                     ArrayLoopTask t  = new ArrayLoopTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.ARRAY_READ")) 
                { 
                     ArrayReadTask t  = new ArrayReadTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.ARRAY_TO_FILENAMES")) 
                { 
                     ArrayToFilenamesTask t  = new ArrayToFilenamesTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.FILENAMES_TO_ARRAY")) 
                { 
                     FilenamesToArrayTask t  = new FilenamesToArrayTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.XML_VALIDATE")) 
                { 
                     XmlValidateTask t  = new XmlValidateTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.XML_LOOP")) 
                { 
                     XmlLoopTask t  = new XmlLoopTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                   else if (taskType.equals("TaskTypes.XML_MONITOR")) 
                { 
                     XmlMonitorTask t  = new XmlMonitorTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.XSL_TRANSFORM")) 
                { 
                     XslTransformTask t  = new XslTransformTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.XML_XPATH")) 
                { 
                     XmlXPathTask t  = new XmlXPathTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.XML_XPATH_LOOP")) 
                { 
                     XmlXPathLoopTask t  = new XmlXPathLoopTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.JSON_LOOP")) 
                { 
                     JsonLoopTask t  = new JsonLoopTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                  else if (taskType.equals("TaskTypes.JSON_MONITOR")) 
                { 
                     JsonMonitorTask t  = new JsonMonitorTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                   else if (taskType.equals("TaskTypes.JSON_ARRAY_CHANGE")) 
                { 
                     JsonArrayChangeTask t  = new JsonArrayChangeTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                    else if (taskType.equals("TaskTypes.JSON_OBJECT_CHANGE")) 
                { 
                     JsonObjectChangeTask t  = new JsonObjectChangeTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                   else if (taskType.equals("TaskTypes.JSON_FIELD_CHANGE")) 
                { 
                     JsonFieldChangeTask t  = new JsonFieldChangeTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                    else if (taskType.equals("TaskTypes.FTP")) 
                { 
                     FtpTask t  = new FtpTask(par, taskStopper); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.FTP_COMMAND")) 
                { 
                     FtpCommandTask t  = new FtpCommandTask (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                   else if (taskType.equals("TaskTypes.FTP_MONITOR")) 
                { 
                     FtpMonitorTask t  = new FtpMonitorTask(par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.SSH2")) 
                { 
                     SSH2Task t  = new SSH2Task  (par); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                 else if (taskType.equals("TaskTypes.SFTP")) 
                { 
                     SFtpTask t  = new SFtpTask  (par, taskStopper); 
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.getExitCode();
                }
                    else if (taskType.equals("TaskTypes.SFTP_MONITOR")) 
                { 
                     SFtpMonitorTask t  = new SFtpMonitorTask(par);
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }
                else if (taskType.equals("TaskTypes.SFTP_SYNCHRONIZE")) 
                { 
                     SFtpSynchronizeTask t  = new SFtpSynchronizeTask(par);
                     t.setPriority(priority);t.start();t.join(waitTime); exitCode =t.exitCode;
                }

                // 6.  Check runtime
                java.util.Date endTime = new java.util.Date(); 
                // Math.abs keeps runTime non-negative even if the system clock moves backwards
                // between the two readings.
                long runTime = Math.abs(endTime.getTime() - runStartTime.getTime());
                // Example: waitTime 30000 and runTime 30012 give exit code 999, whatever the
                // thread reported. A run of 29990 ms keeps the thread's own code.
                if (runTime>=waitTime && waitTime!=0) 
                { 
                    String err =
                    Messages.getString(taskType)+ " - " + taskTitle + " - " +
                    "Task runtime detected as greater than set wait time. Setting exit code = 999";
                    log(err,taskLogFile);
                    // 999 replaces the thread's own exit code, and it is this value that is stored
                    // in ExitCode, LastExitCode and the history row.
                    exitCode = 999; 
                }

                // 7.  Set exit code
                VariableUtilities.setDynamicVariable(taskTitle +"::" + "LastRunEndTime",  df.format(endTime));
                // The normal completion path below records LastRunEndTime and ExitCode. The catch
                // blocks remove the title from TASKS_RUNNING, set IsRunning back to "false",
                // release any lock held and log.
                VariableUtilities.setDynamicVariable(taskTitle+"::" + "LastRunRunTime",  Long.toString(runTime));
                VariableUtilities.setDynamicVariable(taskTitle + "::" + "IsRunning",  "false");
                // Stored twice: per title in "<title>::ExitCode" and globally in LastExitCode,
                // which the next completed run overwrites.
                VariableUtilities.setDynamicVariable(taskTitle+"::" + "ExitCode",  Integer.toString(exitCode));
                VariableUtilities.setDynamicVariable("LastExitCode",  Integer.toString(exitCode));
                VariableUtilities.setDynamicVariable(taskType+"::" + "LastTaskRunCompleted",  taskTitle);
                VariableUtilities.setDynamicVariable("LastTaskTitleRunCompleted",  taskTitle);
                VariableUtilities.setDynamicVariable("LastTaskTypeRunCompleted",  taskType);
                // Statistics counts are keyed by the localised type name and by the title. Each
                // completed run adds 1 to both.
                Statistics.addValue("TaskTypeRuns_" + Messages.getString(taskType),1);
                Statistics.addValue("TaskTitleRuns_" + taskTitle,1);   
                String header1 = 
                Messages.getString(taskType) + " - " + taskTitle + 
                Messages.getString("Task.endIns") + " = " + instance + " , " + 
                Messages.getString("Task.exiCodMsg")  + " = " + Integer.toString(exitCode)+ 
                Messages.getString("Task.runTimMsg") +  " = " +  Long.toString(runTime);
                log(header1,taskLogFile);

                // 8.  Remove task title from list of tasks running
                TASKS_RUNNING.remove(taskTitle);

                // 9.  Keep the past 500 tasks in memory...
                Vector<String> CURRENT_TASK_INFORMATION = new Vector<String>(); 
                // Entries must stay in this order, because readers of getRecentTasksInformation
                // find each field by its position.
                CURRENT_TASK_INFORMATION.add(taskTitle); CURRENT_TASK_INFORMATION.add(instance);
                CURRENT_TASK_INFORMATION.add(Integer.toString(exitCode)); 
                CURRENT_TASK_INFORMATION.add(df.format(startTime)); 
                CURRENT_TASK_INFORMATION.add(df.format(endTime)); 
                CURRENT_TASK_INFORMATION.add(Long.toString(runTime));
                RECENT_TASKS_INFORMATION.add(CURRENT_TASK_INFORMATION);
                // The oldest row is dropped after adding. For example, adding the 501st row
                // removes index 0 and leaves 500. Only runs that reach this point are recorded.
                if (RECENT_TASKS_INFORMATION.size() > 500)RECENT_TASKS_INFORMATION.remove(0);

                // 10.  Keep track of tasks running in the scheduler instance
                VariableUtilities.setDynamicVariable("CurrentInstanceRunningTasks", Integer.toString(TASKS_RUNNING.size()));

                // 11.  Release lock on task (if any)
                ScheduleSynchronizer.endSynchronize(taskTitle, instance);
                // Cleared so the catch blocks cannot release this lock a second time if anything
                // after this point were to throw.
                locked = false;
            }
        }
        catch (InterruptedException e)
        {
            // Thread.join is the source of InterruptedException here. Cleanup mirrors the normal
            // path but records no end time, exit code or history.
            TASKS_RUNNING.remove(taskTitle); //remove taskTitle
            // Relies on the locked flag, so an interruption before the lock was granted does not
            // call endSynchronize.
            if (locked) ScheduleSynchronizer.endSynchronize(taskTitle, instance);
            // When instance is null, IsRunning was never set to "true", so it is left untouched.
            if (instance != null) VariableUtilities.setDynamicVariable(taskTitle + "::" + "IsRunning",  "false");
            Log.log(Log.debug, e.getLocalizedMessage());
            Log.log(Log.out, "Task was interrupted: " + taskTitle);
            Log.log(Log.act, "Task was interrupted: " + taskTitle);
            // 888 marks an interrupted run, distinct from 111 for a RuntimeException and 999 for a
            // timeout.
            exitCode = 888;       
        }
        catch(RuntimeException e)
        {
            TASKS_RUNNING.remove(taskTitle); //remove taskTitle
            if (locked) ScheduleSynchronizer.endSynchronize(taskTitle, instance);
            if (instance != null) VariableUtilities.setDynamicVariable(taskTitle + "::" + "IsRunning",  "false");
            Log.log(Log.debug, e.getLocalizedMessage());
            Log.log(Log.out, "Error occurred while launching task: " + taskTitle);
            Log.log(Log.act, "Error occurred while launching task: " + taskTitle);
            // Any RuntimeException from the start of runTask onwards gives 111, including one
            // thrown by a task constructor.
            exitCode = 111;
        }
        // Example: a completed run returns the thread's code or 999, a refused lock returns 0, an
        // interruption 888 and a RuntimeException 111.
        return exitCode;
     }
    
    /**
     * Read the optional maximum wait time specified in task settings
     * @param taskTitle task title
     * @return time in milliseconds.  return 0 if undefined or error occurs
     */
    private int getMaxWaitTime(String taskTitle)
    { 
        // Stays 0 on every failure: missing settings, an absent key, a value that is not a number,
        // or an IOException from createNewFile.
        int i = 0;
        try
        { 
            // A null result is treated as "settings file unavailable". No wait time is read in
            // that case.
            Properties props = UtilityMethods.loadProperties(Paths.TASK_SETTINGS_FILEPATH, null);
            if (props == null)  //create a blank file
            { 
                // Only creates the file when it does not exist. Either way this call returns 0,
                // and later calls read the file once it loads.
                File f = new File(Paths.TASK_SETTINGS_FILEPATH); //create an empty file
                if (!f.exists()) f.createNewFile();
            }
            else
            { 
                String key = taskTitle + waitTimeKey; //key is make up of taskTitle and waitTimeKey
                // An absent key defaults to "0", which runTask treats as no time limit.
                String value =  props.getProperty(key, "0"); //defaulted to zero
                // The setting is in seconds. For example, "45" becomes 45000 ms. The product is
                // computed in int, so a setting above 2147483 seconds wraps around.
                i = Integer.parseInt(value) * 1000; //time in milliseconds   
            }
        }
        catch(Exception e){Log.debug(e);}
        // A returned 0 is passed to Thread.join, which then waits without a timeout.
        return i;
    }

    /**
     * Log a message to the activity, output and task logs
     * @param message message to log
     * @param taskLogFile task log file
     */
    void log(String message, File taskLogFile)
    { 
        // runTask sends its start and end headers through here, so they appear identically in the
        // activity log, the output log and the task's file.
        Log. log(Log.act, message);
        Log. log(Log.out,  message);
        Log. log(taskLogFile,  message);
    }

	/**
	 * Simple method to get next task counter (instance)
     * @param taskTitle task title
	 */
	synchronized String getTaskInstance (String taskTitle) 
	{ 
		// Any exception while building the path or loading the file is caught below, so the method
		// never throws and falls back to "1".
		try 
		{ 
             // The counter is read from a file named after the task title in the variables folder.
             String s  = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
		     Properties props = UtilityMethods.loadProperties(s);
		     // Reads the same "<title>::Instance" key that runTask publishes as a dynamic variable
		     // after this call returns.
		     String instance = props.getProperty(taskTitle +"::" + instanceKey);
		     // Used when the key is absent or not an integer, so a task with no saved counter
		     // starts at instance 1.
		     String i = "1";
		     try
		     { 
		         // A null or non-numeric value throws NumberFormatException here, and the empty
		         // catch below keeps "1".
		         int inst = Integer.parseInt(instance);
		         // Example: stored "7" gives "8". Numbers are parsed and returned as strings.
		         i = Integer.toString(inst+1);
		     }
		     catch (Exception e){}
		     // The method is synchronized on this Task object, so it serializes only calls made
		     // through the same object.
		     return i;
		  }
		  catch (Exception e)
		  {
		      // Reached if loading the properties throws. Because the inner try already handles
		      // bad values, only load failures get here.
		      Log.debug(e);
		  }
		  // Same default as a missing counter, so a broken variables file restarts numbering at 1.
		  return "1";
    }

    /**
     * Retrieve priority setting
     * @return priority setting
     */
    public static String getPriority()
    {
        // The settings file is reloaded on every call, so a change saved by setPriority applies to
        // the next runTask.
        Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
        // An absent key yields NORMAL_PRIORITY, which runTask maps to thread priority 5.
        return props.getProperty(PRIORITY_KEY, Task.NORMAL_PRIORITY);
    }
    
     /**
      * Save task priority setting
      * @param priority priority setting
      */
    public static void setPriority(String priority)
    {
        // Load, change and save keep any other keys already in the scheduler settings file.
        Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
        // No check is made on the value. runTask maps anything other than MIN_PRIORITY or
        // MAX_PRIORITY to priority 5.
        props.put(PRIORITY_KEY, priority);
        // Writes under the SCHEDULER_SETTINGS header to the same file that getPriority reads.
        UtilityMethods.saveProperties(props,Paths.SCHEDULER_SETTINGS_FILEPATH,propFileHeader);    
    }

    /**
     * Determine if a task is currently running
     * @param taskTitle task title
     * @return true if task is currently running
     */
    public static boolean isTaskRunning(String taskTitle)
    { 
        // Matches exact, case-sensitive titles. It is true while any run of the title sits in
        // TASKS_RUNNING, including one still waiting for its lock.
        boolean b = false;
        // Reads by index. Vector synchronizes each call on its own, not the loop as a whole, so
        // another thread may add or remove titles between iterations.
        for (int i=0;i<TASKS_RUNNING.size();i++)
        { 
            String title  = TASKS_RUNNING.get(i);
            if (title.equals(taskTitle))
            { 
                // Stops at the first match, since one match is enough even when a title appears
                // more than once.
                b = true; break;
             }
        }
        return b;
    }

    /**
     * Retrieve the tasks currently running
     * @return vector of tasks running
     */
    public static Vector<String> getTasksRunning()
    {
        // Returns the shared static vector itself, so callers see live changes and any change they
        // make affects runTask's bookkeeping.
        return TASKS_RUNNING;
    }

    /**
     * Retrieve the recent tasks information
     * @return vector of recent tasks information
     */
    public static Vector<Vector<String>> getRecentTasksInformation()
    {
        // Returns the live shared history of at most 500 rows, oldest first, each in the six-field
        // order written by runTask.
        return RECENT_TASKS_INFORMATION;
    }


    /**
     * Determine if a task type implements the task stopper interface
     * @param taskTitle task title
     * @return true if it does
     */
    public static boolean implementsTaskStopperInterface(String taskTitle)
    { 
        // Stays false when the title has no task file.
        boolean b = false;
        // An empty path means the title could not be resolved to a file, which is handled by the
        // length check below.
        String path = ReadData.getTaskFilepath(taskTitle);
        if (path.length()!=0)
        { 
            // Reads the type string from the task file, not from a running instance, so the result
            // reflects the saved settings.
            String TaskType = ReadData.getPar(path,Task.TASK_TYPE);
            // Only the VISUAL_SCRIPT and TASK_SEQUENCE task types return true.
            if (TaskType.equals("TaskTypes.VISUAL_SCRIPT")||TaskType.equals("TaskTypes.TASK_SEQUENCE"))
            { 
                // Only these two type strings make the result true. Whether other thread classes
                // accept a TaskStopper is not considered.
                b = true;
             }
        }
        return b;
    }

    /**
     * @return the taskStopper
     */
    public TaskStopper getTaskStopper() {
        // Returns the stopper from the most recent run that reached step 5, or null if none has.
        return taskStopper;
    }

    /**
     * @param taskStopper the taskStopper to set
     */
    public void setTaskStopper(TaskStopper taskStopper) {
        // runTask assigns a new TaskStopper on each run, so a value set here is replaced when the
        // next run reaches step 5.
        this.taskStopper = taskStopper;
    }

}
