/*
 * Runs one delete job on its own thread, described by a positional string array whose first entry
 * is the task title. run calls deleteTask, which builds the log header and log file, then
 * loadTaskData fills the fields from the array, and only then does DeleteFiles use them.
 * DeleteFiles checks the source folder, hands the walk to DeleteDirTree, and then logs its
 * counters and publishes them as dynamic variables named after the title. The result is 100 for
 * bad task data, 2 for a source that is not a directory, 3 for a critical folder, 1 for an
 * exception, and otherwise the exit code DeleteDirTree reports.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.CriticalFolder;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;

import java.io.File;

/**
 * Calls the DeleteDirTree class to delete files in the sourceDir
 * folder and its subfolders.  Uses common filters, fileFilter and folderFilter
 */


public class DeleteTask extends Thread {

    /**
     * Filled by loadTaskData; header is put in front of every message logResponseData writes.
     */
    String sourceDir, header, fileFilter, folderFilter;
    String taskTitle, taskType;
    /**
     * The flags stay strings and are tested with equals, so only the exact text "true" turns an
     * option on.
     */
    String fileDateCheck = "false";
    String fileDateCrit1, fileDateCrit2, fileDateValue;
    String includeDirs = "false";
    String deleteEmpty = "false";
    String criticalFolderCheck = "true";
    File taskLogFile;

    /**
     * Set to the value deleteTask returns, so it can be read once run has finished.
     */
    public int exitCode = 0;

    String[] par;

    private TaskStopper taskStopper;

    public DeleteTask(String[] par, TaskStopper taskStopper) {
        this.par = par;
        this.taskStopper = taskStopper;
    }

    public void run() {
        deleteTask(par);
    }

    int deleteTask(String[] par) {

        exitCode = 0;

        // A message key, not display text; Messages resolves it for the header.
        taskType = "TaskTypes.DELETE_FILE";
        taskTitle = par[0];

        header = Messages.getString(taskType) + " - " + taskTitle + " - ";
        // Each task logs to its own file, named by its title, inside the task logs folder.
        taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

        // loadTaskData only ever returns 0 or 100, so only a load failure stops the task here.
        if ((exitCode = loadTaskData(par)) == 100) {
            return exitCode;
        }

        exitCode = DeleteFiles();
        return exitCode;

    }

    /**
     * Method to load common variables
     *
     * @param par String array containing task properties
     * @return int exit code
     */

    int loadTaskData(String[] par) {
        int returnValue = 0;

        // par needs at least 11 entries; a shorter array throws, which is caught and gives 100.
        // Only the folder, the filters and the date value go through parseVariables; the flags and
        // date criteria are used as given.
        try {
            sourceDir = GetVariables.parseVariables(par[1]);
            fileFilter = GetVariables.parseVariables(par[2]);
            fileDateCheck = par[3];
            fileDateCrit1 = par[4];
            fileDateValue = GetVariables.parseVariables(par[5]);
            fileDateCrit2 = par[6];
            includeDirs = par[7];

            deleteEmpty = par[8];
            folderFilter = GetVariables.parseVariables(par[9]);

            criticalFolderCheck = par[10];
            // An empty value means the check is on; any other value besides "true" turns it off.
            if ( criticalFolderCheck.equals("") ) {
                criticalFolderCheck = "true";
            }
        } catch (Exception er) {
            Log.debug(er);
            logResponseData(er.getLocalizedMessage());
            returnValue = 100;
        }

        return returnValue;
    }

    /**
     * Writes information to the disk and console logs
     *
     * @param message String
     */

    void logResponseData(String message) {
        String printData = header + message;
        Log.log(Log.out, printData);
        Log.log(taskLogFile, printData);
    }

    int DeleteFiles() {
        int deleteExit;
        try {
            // Counters are set to 0 first, so a run that fails early does not leave the previous
            // run's values behind.
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(0));

            File f = new File(sourceDir);
            // A missing path or a plain file gives exit code 2, and no DeleteDirTree is built.
            if (!f.isDirectory()) {
                logResponseData(Messages.getString("EncryptTask.invSouDirMsg"));
                deleteExit = 2;
            }
            else {

                /**
                 * Start critical folder check. Check if folder is a critical folder.
                 */
                if ( criticalFolderCheck.equals("true") ) {
                   // Runs only when the option is exactly "true"; a critical source folder ends
                   // the task with 3 before anything is deleted.
                   CriticalFolder cf = new CriticalFolder(sourceDir);
                   if ( cf.isCriticalFolder() == true ) {
                      logResponseData("Source folder is a critical folder.  Please verify folder and if sure, "
                                      + "then edit task settings and unselect option to check for critical folders");
                      return 3;
                   }
                }
                // end check

                DeleteDirTree ddt = new DeleteDirTree(sourceDir,
                                                      fileFilter,
                                                      fileDateCheck,
                                                      fileDateCrit1,
                                                      fileDateValue,
                                                      fileDateCrit2,
                                                      includeDirs,
                                                      deleteEmpty,
                                                      taskLogFile);
                // The stopper and folder filter are passed through setters and must be in place
                // before startFileWalker runs.
                ddt.setTaskStopper(taskStopper);
                ddt.setFolderFilter(folderFilter);

                ddt.startFileWalker();

                // Empty folders are removed only after the walk has finished deleting files.
                if (deleteEmpty.equals("true")) {
                    ddt.deleteEmptyFolders();
                }

                logResponseData(Messages.getString("DeleteTask.sessSummMsg"));
                logResponseData(Messages.getString("EncryptTask.numFilesDirMsg") + " = " +
                             Integer.toString(ddt.totalFiles));
                logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " +
                             Integer.toString(ddt.passFolderFilter));
                logResponseData(Messages.getString("EncryptTask.numFilesPassFileFilterMsg") + " = " +
                             Integer.toString(ddt.passFileFilter));
                logResponseData(Messages.getString("EncryptTask.numFilesPassDateModCritMsg") + " = " +
                             Integer.toString(ddt.passDateCheck));
                logResponseData(Messages.getString("DeleteTask.filesDelMsg") + " = " +
                             Integer.toString(ddt.filesDeleted));

                // The same variables that were zeroed above now get the final counts from the
                // walker.
                VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(ddt.totalFiles));
                VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(ddt.passFileFilter));
                VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(ddt.passDateCheck));
                VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(ddt.filesDeleted));

                // Adds this run's deletions to the running total kept under this key.
                Statistics.addValue("TOTAL_FILES_DELETED", ddt.filesDeleted);

                deleteExit = ddt.exitCode;
            }
        } catch (Exception er) {
            // Any exception, including one from the walker, is logged and gives exit code 1.
            Log.debug(er);
            logResponseData(er.getLocalizedMessage());
            deleteExit = 1;
        }

        return deleteExit;
    }
}
