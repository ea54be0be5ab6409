/*
 * Runs as a thread that scans one local directory, or its whole tree, and keeps the files that
 * pass a name filter plus existence, size or age tests. It then steps through those files one at a
 * time. run calls directoryLoopTask, which calls loadTaskData to read the positional parameters,
 * getFiles to sort, filter and collect matches into passList, and loop to publish per-file dynamic
 * variables and start the configured task for each. These steps share state through fields, so
 * they must run in that order. Results are 100 for bad parameters, 3 for a missing directory, 1
 * for an error, 0 when nothing matched, -100 on success and 99 when stopped.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RecursiveList;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DirectoryLoopTask extends Thread {

    /**
     * Positional parameters; loadTaskData documents what each index means, and par[0] is the task
     * title.
     */
    String[] par;

    String taskTitle;
    File[] fileList;
    File taskLogFile;
    long sourceDate;
    /**
     * Matching names, each prefixed with "#" and joined by "^", e.g. two matches give
     * "#a.txt^#b.txt"; published as Filenames.
     */
    String modifiedFiles = "";
    boolean includeSubdirectories = false;
    boolean fileExistsCheck;
    boolean fileLengthCheck;
    /**
     * Size threshold in bytes, converted from the kilobyte value in par[6].
     */
    float fileLengthValue;
    String fileLengthCrit;
    boolean fileDateCheck;
    String fileDateCrit1;
    String fileDateCrit2;
    int fileDateValue;
    /**
     * Once set, later matches no longer overwrite FirstFileName, so it keeps the first match in
     * sort order.
     */
    boolean firstFileEntered = false;
    String fileFilter;
    String sourceDir;
    String header;
    String taskToRun;
    /**
     * Counts entries whose names pass the filter, directories included, since the isFile test
     * comes after the count; published as PassFileName.
     */
    int filePassFileName = 0;
    int taskGlobal;
    /**
     * Seconds to sleep after each loop iteration; 60 when par[13] is empty.
     */
    int delay;
    /**
     * Upper bound on iterations; 0 or a negative value means every matched entry is processed.
     */
    int maxLoops;
    String taskType;
    /**
     * Public so callers of run, which returns nothing, can read the result afterwards.
     */
    public int exitCode = 0;
    /**
     * Files that passed a check, in sort order; a file passing several enabled checks appears once
     * per check and so is looped over more than once.
     */
    Vector<File> passList;
    /**
     * FileListSorter sorts descending only for "VariablesTask.DESCENDING_ORDER"; any other value,
     * this default included, gives ascending order.
     */
    String sortOrder = "VariablesTask.ASCENDING_ORDER";
    String sortType = FileListSorter.SORT_BY_NAME;
    /**
     * May be null, in which case loop never checks for a stop request.
     */
    private TaskStopper taskStopper;

    /**
     * Only stores its inputs; all work happens on the thread started through run.
     */
    public DirectoryLoopTask(String[] par, TaskStopper stopper) {
        this.par = par;
        taskStopper = stopper;
    }

    public void run() {
        // The return value is dropped here; the outcome remains in exitCode.
        directoryLoopTask(par);
    }

    /**
     * Monitors a local filesystem directory for files matching the defined criteria and loops through the containing
     * files
     */
    int directoryLoopTask(String par[]) {
        // loadTaskData only ever sets these flags to true, so they are cleared first for a fresh
        // run.
        fileExistsCheck = false;
        fileLengthCheck = false;
        fileDateCheck = false;
        modifiedFiles = "";
        exitCode = 0;

        taskType = "TaskTypes.DIRECTORY_LOOP";
        taskTitle = par[0];

        // Prefix added to every line written by logResponseData.
        header = Messages.getString(taskType) + " - " + taskTitle + " - ";

        // Per-task log file named after the task title; also passed to the task started for each
        // file.
        taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

        // init all variables
        if ((exitCode = loadTaskData(par)) == 100) {
            // failure - return 100
        } else {
            // A fresh list per run, so matches from an earlier run never carry over into this
            // loop.
            passList = new Vector<File>();

            // getFiles returns -100 only when at least one file was added to passList; 0, 1 or 3
            // are returned as they are.
            if ((exitCode = getFiles()) != -100) {
                // failure or no files found - return 0, 1 or 3
            } else {
                // files exist and pass all check conditions
                exitCode = loop();
            }
        }
        return exitCode;
    }

    /**
     * Walks passList in order, publishing variables for each file and starting the configured
     * task. Returns -100 when it finishes, 99 on a stop request and 1 if any iteration threw.
     */
    private int loop() {
        int exitValue = 0;

        // Counts list entries, so duplicates from several passed checks each count.
        int loops = passList.size();
        logResponseData(Messages.getString("DirectoryLoopTask.passCritMsg") + " = " + loops);

        // Example: 10 matches with maxLoops 3 gives 3 iterations over the first three entries in
        // sort order; with maxLoops 0 all 10 run.
        if (maxLoops > 0 && maxLoops < loops) {
            loops = maxLoops;
        }
        logResponseData(Messages.getString("DirectoryLoopTask.maxLoopsMsg") + " = " + loops);

        // Success value; it is only replaced by 99 on a stop or by 1 after an exception.
        if (loops > 0) {
            exitValue = -100;
        }

        for (int i = 0; i < loops; i++) {
            try {
                // Check to see if we should stop
                if (taskStopper != null) if (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) {
                    taskStopper.setTaskStopped(true);
                    exitValue = 99;
                    return exitValue;
                }

                File currentFile = passList.get(i);
                String currentName = currentFile.getName();
                String currentPath = currentFile.getAbsolutePath();
                String currentSize = Long.toString(currentFile.length());
                String currentDirectoryPath = currentFile.getParentFile().getAbsolutePath();
                String currentDirectoryName = currentFile.getParentFile().getName();
                // One-based, whereas the log messages below number iterations from zero.
                String currentLoop = Integer.toString(i + 1);
                VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFilename", currentName);
                VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFilepath", currentPath);
                VariableUtilities.setDynamicVariable(taskTitle + "::CurrentDirectory",
                        currentDirectoryPath);
                VariableUtilities.setDynamicVariable(taskTitle + "::CurrentDirectoryName",
                        currentDirectoryName);
                // Overwrites CurrentDirectory set just above with getParent(), the parent as
                // written in the File's path rather than made absolute; for a relative sourceDir
                // the two values differ.
                String currentDir = currentFile.getParent();
                if (currentDir != null) {
                    VariableUtilities.setDynamicVariable(taskTitle + "::CurrentDirectory",
                            currentFile.getParent());
                }
                // Derives further variables from CurrentFilename, so it must run after that
                // variable is set for this file.
                new VariableUtilities().outputFilenamePartVariables(taskTitle + "::CurrentFilename");
                VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFilesize", currentSize);
                VariableUtilities.setDynamicVariable(taskTitle + "::CurrentLoop", currentLoop);
                logResponseData(Integer.toString(i) + ". " + Messages.getString("DirectoryLoopTask.varSetMsg") + currentName);

                // if task to run = none or All.none skip this step
                if (!taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")) {
                    logResponseData(Integer.toString(i) + ". " + Messages.getString("DirectoryLoopTask.runningTaskMsg") + taskToRun);
                    // Runs the named task, handing it the per-task log file; the variables set
                    // above describe the current file.
                    new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);

                }

                // wait delay
                Thread.sleep(delay * 1000);

            } catch (Exception e) {
                // An error in one file sets the result to 1 but the loop moves on to the next
                // file; the delay is skipped for the failed file if the error came first.
                Log.debug(e);
                exitValue = 1;
            }

        }

        return exitValue;
    }

    /**
     * Load all local variables from scheduler
     */
    int loadTaskData(String par[]) {

        // Index map: 1 source directory and 2 name filter, both variable-expanded; 3 existence
        // check; 4–6 size check, criterion and kilobytes; 7–10 date check, newer/older, amount and
        // unit; 11 sort order; 12 max loops; 13 delay; 14 task to run; 15 sort type; 16 include
        // subdirectories. A missing index or an unparsable number lands in the catch and yields
        // 100.
        try {

            sourceDir = GetVariables.parseVariables(par[1]);
            fileFilter = GetVariables.parseVariables(par[2]);

            // Only the exact string "true" enables a check; anything else leaves it off.
            if (par[3].equals("true")) {
                fileExistsCheck = true;
            }

            if (par[4].equals("true")) {
                fileLengthCheck = true;
            }
            fileLengthCrit = par[5];
            if (par[6].length() > 0) {
                // Example: "1.5" gives 1536 bytes; an empty value leaves the previous threshold, 0
                // on a new instance.
                fileLengthValue = Float.parseFloat(par[6]) * 1024;
            }

            if (par[7].equals("true")) {
                fileDateCheck = true;
            }
            fileDateCrit1 = par[8];
            // An empty value leaves fileDateValue unchanged, 0 on a new instance.
            if (par[9].length() > 0) {
                fileDateValue = Integer.parseInt(par[9]);
            }
            fileDateCrit2 = par[10];

            sortOrder = par[11];

            // loop total
            if (par[12].length() > 0) {
                maxLoops = Integer.parseInt(par[12]);
            } else {
                maxLoops = 0;
            }
            // loop delay
            if (par[13].length() > 0) {
                delay = Integer.parseInt(par[13]);
            } else {
                delay = 60;
            }
            taskToRun = par[14];

            // Only a non-empty value replaces the name-sort default.
            if (par[15].length() > 0) {
                sortType = par[15];
            }

            if (par[16].equals("true")) {
                includeSubdirectories = true;
            }

        } catch (Exception e) {
            Log.debug(e);
            return 100;
        }

        return 0;
    }

    /**
     * Output data to log file and log screen
     */
    void logResponseData(String message) {

        // Same text goes to the general log and to the task's own log file.
        String s = header + message;

        Log.log(Log.out, s);

        Log.log(taskLogFile, s);

    }

    /**
     * process all files defined for this task that meet the selection criteria and place them in a list
     */
    int getFiles() {
        // Resets the task's dynamic variables, lists and sorts the directory, and tests each
        // regular file whose name passes the filter against every enabled check. Matches go into
        // passList and the file variables. Returns -100 if anything matched, 0 if not, 3 for a
        // missing directory and 1 on any exception, including a failed listing.
        try {
            int exitValue = 0;

            // setup empty variables if no file ends up used
            VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileName", "No_FILE_FOUND");
            // Placeholder values so a run with no match leaves readable values in place of a
            // previous run's values.
            VariableUtilities.setDynamicVariable(taskTitle + "::FileName", "No_FILE_FOUND");
            VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);
            VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", "No_FILE_FOUND");
            VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", "");
            VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", "");
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", "");
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", "");
            VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", "No_FILE_FOUND");

            VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFilename", "No_FILE_FOUND");
            VariableUtilities
                    .setDynamicVariable(taskTitle + "::CurrentFilepath", "No_FILE_FOUND");
            VariableUtilities.setDynamicVariable(taskTitle + "::CurrentDirectory", "No_FILE_FOUND");
            VariableUtilities.setDynamicVariable(taskTitle + "::CurrentDirectoryName",
                    "No_FILE_FOUND");

            VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFilesize", "");
            // "0" rather than empty, so the timestamp variable always holds a number.
            VariableUtilities.setDynamicVariable(taskTitle + "::FileTimestampMillis", "0");

            // create reference to a specified directory
            File f = new File(sourceDir);

            // exit code 3 if directory does not exist
            if (!f.isDirectory()) {
                // No listing happens, so PassFileName keeps the empty placeholder.
                exitValue = 3;
            } else {

                if (includeSubdirectories) {
                    // get the list of files in that tree's directory
                    fileList = getFilesInDirectoryTree(f);
                } else {
                    // get the list of files in that directory
                    fileList = f.listFiles();
                }

                // The constructor sorts the array in place and the instance is discarded; because
                // sorting comes before filtering, passList order follows the sort, and FileName
                // ends up holding the last match.
                new FileListSorter(fileList, sortType, sortOrder);

                // output directory listing to the log when directory listing debug is on
                if (Log.isDirListingDebug()) {
                    // Logs the sorted listing before filtering.
                    outputLocalDirList(fileList, sourceDir);
                }

                // create variables for all files matching filter
                for (int i = 0; i < fileList.length; i++) {
                    String fileName = fileList[i].getName();
                    String localPath = fileList[i].getPath();
                    long size = fileList[i].length();

                    // get file date
                    Date modified = new Date();
                    // Last-modified time, used both for the age test and for the FileDate and
                    // FileTimestampMillis variables.
                    modified.setTime(fileList[i].lastModified());
                    Calendar modifiedDate = Calendar.getInstance();
                    modifiedDate.setTime(modified);

                    // Taken separately for each file, so in a long listing later files are
                    // compared with a slightly later time.
                    Calendar now = Calendar.getInstance();
                    DateFormat df = DateFormat.getDateTimeInstance();

                    // The filter test alone raises the count; the checks below apply only to
                    // regular files.
                    if (FilenameFilter.accept(fileName, fileFilter)) {
                        filePassFileName++;

                        if (fileList[i].isFile()) {

                            // Every regular file whose name passes the filter passes this check.
                            if (fileExistsCheck) {
                                passList.add(fileList[i]);
                                logResponseData(Messages.getString("FtpMonitorTask.fileFndMsg") + fileName);
                                // just put the first file in variables if a file already exists.
                                // we do not need to check for other values
                                if (!firstFileEntered) {
                                    VariableUtilities.setDynamicVariable(taskTitle
                                            + "::FirstFileName", fileName);
                                    firstFileEntered = true;
                                }
                                VariableUtilities.setDynamicVariable(taskTitle + "::FileName",
                                        fileName);
                                VariableUtilities.setDynamicVariable(taskTitle + "::FilePath",
                                        localPath);
                                VariableUtilities.setDynamicVariable(taskTitle + "::FileSize",
                                        Long.toString(size));
                                VariableUtilities.setDynamicVariable(taskTitle + "::FileDate",
                                        df.format(modified));
                                VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileTimestampMillis",
                                        Long.toString(modified.getTime()));
                                if (modifiedFiles.length() == 0) {
                                    modifiedFiles = "#" + fileName;
                                } else {
                                    modifiedFiles = modifiedFiles + "^#" + fileName;
                                }
                                // Marks that at least one file passed, which makes
                                // directoryLoopTask go on to loop.
                                exitValue = -100;
                            }
                            if (fileLengthCheck) {
                                if (fileLengthCrit.equals("VariablesTask.GREATER_THAN")) {
                                    // Strictly greater: with a 1.5 KB threshold (1536 bytes), a
                                    // 2000-byte file passes and a 1536-byte file does not.
                                    if (size > fileLengthValue) {
                                        passList.add(fileList[i]);
                                        logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);
                                        // just put the first file in variables if a file already exists.
                                        // we do not need to check for other values
                                        if (!firstFileEntered) {
                                            VariableUtilities.setDynamicVariable(taskTitle
                                                    + "::FirstFileName", fileName);
                                            firstFileEntered = true;
                                        }
                                        VariableUtilities
                                                .setDynamicVariable(taskTitle + "::FileName",
                                                        fileName);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FilePath", localPath);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileSize", Long.toString(size));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileDate", df.format(modified));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                        + "::FileTimestampMillis",
                                                Long.toString(modified.getTime()));
                                        if (modifiedFiles.length() == 0) {
                                            modifiedFiles = "#" + fileName;
                                        } else {
                                            modifiedFiles = modifiedFiles + "^#" + fileName;
                                        }
                                        exitValue = -100;
                                    }
                                }
                                // Strictly less; a criterion matching neither string passes no
                                // file on size.
                                if (fileLengthCrit.equals("VariablesTask.LESS_THAN")) {
                                    if (size < fileLengthValue) {
                                        passList.add(fileList[i]);
                                        logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);
                                        // just put the first file in variables if a file already exists.
                                        // we do not need to check for other values
                                        if (!firstFileEntered) {
                                            VariableUtilities.setDynamicVariable(taskTitle
                                                    + "::FirstFileName", fileName);
                                            firstFileEntered = true;
                                        }
                                        VariableUtilities
                                                .setDynamicVariable(taskTitle + "::FileName",
                                                        fileName);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FilePath", localPath);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileSize", Long.toString(size));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileDate", df.format(modified));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                        + "::FileTimestampMillis",
                                                Long.toString(modified.getTime()));
                                        if (modifiedFiles.length() == 0) {
                                            modifiedFiles = "#" + fileName;
                                        } else {
                                            modifiedFiles = modifiedFiles + "^#" + fileName;
                                        }
                                        exitValue = -100;
                                    }
                                }
                            }
                            if (fileDateCheck) {
                                // Minutes are used when the unit string is not one of the three
                                // recognised values.
                                int calendarField = Calendar.MINUTE;
                                if (fileDateCrit2.equals("Schedule.MINUTE")) {
                                    calendarField = Calendar.MINUTE;
                                }
                                if (fileDateCrit2.equals("Schedule.HOUR")) {
                                    calendarField = Calendar.HOUR;
                                }
                                if (fileDateCrit2.equals("Schedule.DAY")) {
                                    calendarField = Calendar.DATE;
                                }
                                if (fileDateCrit1.equals("VariablesTask.NEWER_THAN")) {
                                    // Adds the amount to the file's time: with 30 minutes, a file
                                    // modified 10 minutes ago lands 20 minutes ahead of now and
                                    // passes, meaning it changed within the last 30 minutes.
                                    modifiedDate.add(calendarField, fileDateValue);
                                    if (modifiedDate.after(now)) {
                                        passList.add(fileList[i]);
                                        logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);

                                        if (!firstFileEntered) {
                                            VariableUtilities.setDynamicVariable(taskTitle
                                                    + "::FirstFileName", fileName);
                                            firstFileEntered = true;
                                        }
                                        VariableUtilities
                                                .setDynamicVariable(taskTitle + "::FileName",
                                                        fileName);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FilePath", localPath);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileSize", Long.toString(size));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileDate", df.format(modified));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                        + "::FileTimestampMillis",
                                                Long.toString(modified.getTime()));
                                        if (modifiedFiles.length() == 0) {
                                            modifiedFiles = "#" + fileName;
                                        } else {
                                            modifiedFiles = modifiedFiles + "^#" + fileName;
                                        }
                                        exitValue = -100;
                                    }
                                }
                                if (fileDateCrit1.equals("VariablesTask.OLDER_THAN")) {
                                    // With 2 days, a file modified 3 days ago lands 1 day before
                                    // now and passes, meaning it changed more than 2 days ago.
                                    modifiedDate.add(calendarField, fileDateValue);
                                    if (modifiedDate.before(now)) {
                                        passList.add(fileList[i]);
                                        logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
                                        if (!firstFileEntered) {
                                            VariableUtilities.setDynamicVariable(taskTitle
                                                    + "::FirstFileName", fileName);
                                            firstFileEntered = true;
                                        }

                                        VariableUtilities
                                                .setDynamicVariable(taskTitle + "::FileName",
                                                        fileName);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FilePath", localPath);
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileSize", Long.toString(size));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                + "::FileDate", df.format(modified));
                                        VariableUtilities.setDynamicVariable(taskTitle
                                                        + "::FileTimestampMillis",
                                                Long.toString(modified.getTime()));
                                        if (modifiedFiles.length() == 0) {
                                            modifiedFiles = "#" + fileName;
                                        } else {
                                            modifiedFiles = modifiedFiles + "^#" + fileName;
                                        }
                                        exitValue = -100;
                                    }
                                }
                            }
                        }
                    }
                }
                // Filenames is only replaced when something matched; otherwise the placeholder
                // stays.
                if (modifiedFiles.length() > 0) {
                    VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", modifiedFiles);
                }

                VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName",
                        Integer.toString(filePassFileName));

            }
            return exitValue;
        } catch (Exception e) {
            // Any failure, including a listing that could not be read, is logged and reported as
            // 1.
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            return 1;
        }
    }

    /**
     * This method gets all the subdirectories and files beneath the passed in directory
     */
    private File[] getFilesInDirectoryTree(File dir) {
        // Collects the tree listing and copies it into an array, so sorting, logging and filtering
        // treat it like a single directory's listing.
        RecursiveList rl = new RecursiveList();
        rl.listFiles(dir);
        Vector<File> filesVector = rl.getFileList();
        File[] list = new File[filesVector.size()];
        for (int i = 0; i < filesVector.size(); i++) {
            list[i] = filesVector.get(i);
        }
        return list;
    }

    /**
     * Output a list of all the files in the directory we are going to search through. Limit to 100 lines if dir is to
     * big.
     */
    void outputLocalDirList(File[] fileList, String localDir) {
        // Logs the already sorted entries as one message, each line holding a name, a timestamp
        // and either "[DIR]" or the size in bytes.
        try {
            String listing;
            int displayListings;
            // get the current system date format to use in directory listing of file
            DateFormat df = DateFormat.getDateTimeInstance();

            // Example: 250 entries log only the first 100 under the shorter-listing heading; 40
            // entries log all 40.
            if (fileList.length > 100) {
                listing = Messages.getString("FtpTask.list50Msg") + localDir;
                displayListings = 100;
            } else {
                listing = Messages.getString("FtpTask.dirListMsg") + localDir;
                displayListings = fileList.length;
            }
            // An empty directory logs a single no-files message instead of a listing.
            if (displayListings == 0) {
                logResponseData(Messages.getString("FtpTask.noFilesMsg") + localDir); // just send output to log
            } else {
                for (int i = 0; i < displayListings; i++) {
                    Date date = new Date(fileList[i].lastModified());
                    String dateString = df.format(date);
                    String line = fileList[i].getName() + "     " + dateString;
                    if (fileList[i].isDirectory()) {
                        line = line + "     [DIR]";
                    } else {
                        line = line + "     " + fileList[i].length();
                    }
                    // Lines are joined with Paths.line so the whole listing is written in one
                    // logResponseData call.
                    listing = listing + Paths.line + line;
                }
                logResponseData(listing);
            }
        } catch (Exception e) {
            // Listing errors are only logged for debugging and never change getFiles' result.
            Log.debug(e);
        }
    }

}
