/*
 * Runs one configured FTP job on its own thread: the positional par array is parsed into fields, a
 * connection is opened from a profile, and then remote files are deleted, downloaded or uploaded.
 * The calls must go in order: loadTaskData fills the fields that logonToServer needs, and
 * logonToServer sets the shared ftp client that the chosen operation uses. Downloads and uploads
 * are handed to FtpGetDirTree and FtpPutDirTree. Their counters are then copied into the task log
 * and into dynamic variables named after taskTitle. Each stage leaves its result in exitCode, and
 * each operation logs out and disconnects in its finally block.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A Thread subclass, so the work starts with start() and its outcome is read from the public
 * exitCode field. The optional TaskStopper is polled in the delete loop and passed to both tree
 * walkers.
 */
public class FtpTask extends Thread {
    private TaskStopper taskStopper;
    /**
     * Option tokens compared with equals against par[4], the transfer type, and par[5], the
     * operation. AUTO_MODE is never tested here, so any type other than BINARY or ASCII leaves the
     * client's file type as the connection set it.
     */
    public static String AUTO_MODE = "FtpTask.AUTO_MODE";
    public static String BINARY = "FtpTask.BINARY";
    public static String ASCII = "FtpTask.ASCII";
    public static String PUT_FILES = "FtpTask.PUT_FILES";
    public static String GET_FILES = "FtpTask.GET_FILES";
    public static String DELETE_FILES = "FtpTask.DELETE_FILES";
    /**
     * Timestamp of the remote entry currently being examined in ftpDelFiles, handed to
     * FtpUtilities.daysVerify for the date test.
     */
    Date modified;
    String origFile = "";
    String username = "", password = "";
    String passive, tempExt = "", profile, permissions = "", listStyle = "Auto Detect", host = "", port = "",
            proxyHost = "", proxyPort = "", useProxy = "false";
    String locBackDir = "", remBackDir = "", maintainTimestamp = "false", resetTimestamp = "false", stagingDir = "",
            subdirectory = "";
    String taskTitle, header;
    String fireType, firewall, fireHost, firePort, fireUser, firePassword;
    boolean dateBased, delSource, logTransfer, backupLocal, backupRemote, transferNew, subDirs,
            transferNewLog, useStaging, tempFile;
    /**
     * Result of the run. Setup stages use 100, 10, 2, 4, 5 and 1, and the operations return 0,
     * -100, 1, 10 or 99. Read it only after the thread has finished, since run() assigns it last.
     */
    public int exitCode;
    File taskLogFile;
    Object[][] LogData;
    String fileFilter, remoteDir, localDir;
    /**
     * Positional settings, indices 0 to 32. A shorter array makes loadTaskData throw and end with
     * exit code 100.
     */
    String[] par;
    /**
     * Client set by logonToServer and shared by all three operations and both subdirectory
     * helpers. The operation methods close it in their finally blocks.
     */
    FTPClient ftp;
    String appendToFilename = "None", comparisonType, periodType, dateValue;
    String taskType;
    ArrayList<?> dirListArray;
    String ftpType;
    String ftpOption;
    String appendToWhichFile = "Both", folderFilter, renameFileFilter;
    String localFile, remoteFile, localPath, remotePath;
    long size;
    int totalLogs;
    Object maxLogRows;
    Object[][] tempLogData;
    /**
     * Numeric offset from par[29] (blank means 0), passed unchanged to both tree walkers.
     */
    int offset;

    /**
     * Only stores its arguments. No connection or parsing happens until the thread is started.
     */
    public FtpTask(String[] par, TaskStopper taskStopper) {
        this.par = par;
        this.taskStopper = taskStopper;
    }

    @Override
    public void run() {
        // The whole job runs on this thread, and its result is kept in exitCode for whoever
        // started the thread.
        exitCode = ftpTask(par);
    }

    /**
     * Resets the fields to defaults, clears the published counters, then runs load, logon and the
     * chosen operation. It returns early with the exitCode set by whichever stage fails.
     */
    int ftpTask(String[] par) {
        try {
            subDirs = false;
            exitCode = 0;
            dateBased = false;
            username = "";
            password = "";
            passive = "false";
            delSource = false;
            backupLocal = false;
            backupRemote = false;
            tempFile = false;
            transferNew = false;
            logTransfer = false;
            appendToFilename = "None";
            listStyle = "false";
            host = "";
            port = "";
            proxyHost = "";
            proxyPort = "";
            useProxy = "false";
            dateValue = "1000";
            // header prefixes error lines so that messages from several tasks in the shared
            // Log.out can be told apart.
            taskType = Messages.getString("TaskTypes.FTP");
            taskTitle = par[0];
            header = taskType + " - " + taskTitle + " - ";
            // One log file per task, named by its title under TASKLOGS_FOLDER. From here on,
            // logResponseData writes to it as well as to Log.out.
            taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
            // Every counter variable is set to "0" before any work, so a run that fails early
            // publishes zeros instead of leaving the values from an earlier run.
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesStaged", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedStaging", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", "0");
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", "0");
            // The variable holds the name of an array file rather than a list. For a task titled
            // Nightly it is "ARRAY--Nightly--TransferredFiles" in VARIABLES_FOLDER.
            VariableUtilities.setDynamicVariable(taskTitle + "::TransferredFiles",
                    "ARRAY--" + taskLogFile.getName() + "--TransferredFiles");
            File transferredFiles = new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" + taskLogFile.getName() + "--TransferredFiles");
            // Deleting the old array file makes the transferred-file list of this run start empty.
            if (transferredFiles.exists()) {
                transferredFiles.delete();
            }
            // Must run before logonToServer, which reads profile, remoteDir, localDir and ftpType
            // set here.
            if (!loadTaskData(par)) {
                return exitCode;
            }
            if (!logonToServer()) {
                return exitCode;
            }
            // ftpOption is always set when loadTaskData returned true, so these equals calls
            // cannot see null.
            if (ftpOption.equals(GET_FILES)) {
                return ftpGetFiles();
            }
            else if (ftpOption.equals(PUT_FILES)) {
                return ftpPutFiles();
            }
            else if (ftpOption.equals(DELETE_FILES)) {
                return ftpDelFiles();
            }
            else {
                // The option matched none of the three tokens. exitCode then keeps the 0 left by a
                // successful logon.
                logResponseData(header + "put/get/delete are not set");
            }
        }
        catch (Exception err) {
            Log.debug(err);
            String error = header + err.getLocalizedMessage();
            Log.log(Log.out, error);
            Log.log(taskLogFile, error);
        }
        return exitCode;
    }

    /**
     * Copies par into fields by index and returns true only when every value was read. Early exits
     * leave z false and set exitCode to 100 (no local directory or a parse failure) or 10 (bad
     * local backup directory).
     */
    boolean loadTaskData(String[] par) {
        boolean z = false;
        try {
            // Path-like values pass through GetVariables.parseVariables, while flags and plain
            // options such as par[12] and par[20] are used as given.
            remoteDir = GetVariables.parseVariables(par[1].trim());
            localDir = GetVariables.parseVariables(par[2]);
            fileFilter = GetVariables.parseVariables(par[3]);
            ftpType = par[4].trim();
            ftpOption = par[5].trim();
            // Deletion works only on the server, so it is the one option allowed to leave the
            // local directory blank.
            if (localDir.length() == 0 && !ftpOption.equals(DELETE_FILES)) {
                logResponseData("Local directory not entered.");
                exitCode = 100;
            }
            else {
                if (ftpOption.equals(PUT_FILES) || ftpOption.equals(GET_FILES)) {
                    File f1 = new File(localDir);
                    // A missing local directory for get or put is created with mkdirs. If that
                    // fails, ftpPutFiles later sees a null listing and returns 10.
                    if (!f1.isDirectory()) {
                        logResponseData("Local directory does not exist.  Creating directory : " + f1.getAbsolutePath());
                        f1.mkdirs();
                    }
                }
                appendToFilename = GetVariables.parseVariables(par[6].trim());
                // new Boolean(String) is true for "true" in any case, so "TRUE" works for par[7]
                // and par[8]. The equals tests on par[9], par[11] and the other flags accept only
                // lowercase "true".
                logTransfer = new Boolean(par[7].trim());
                transferNew = new Boolean(par[8].trim());
                if (par[9].equals("true")) {
                    subDirs = true;
                }
                else {
                    subDirs = false;
                }
                profile = GetVariables.parseVariables(par[10]);
                if (par[11].equals("true")) {
                    dateBased = true;
                }
                else {
                    dateBased = false;
                }
                // Kept as text. Its meaning is left to daysVerify together with comparisonType and
                // periodType.
                dateValue = par[12];
                if (par[13].equals("true")) {
                    delSource = true;
                }
                else {
                    delSource = false;
                }
                if (par[14].equals("true")) {
                    tempFile = true;
                }
                else {
                    tempFile = false;
                }
                tempExt = par[15];
                if (par[16].equals("true")) {
                    backupLocal = true;
                }
                else {
                    backupLocal = false;
                }
                locBackDir = GetVariables.parseVariables(par[17]);
                // The local backup directory is checked only when local backup is on. The remote
                // backup directory is not checked here.
                if (backupLocal) {
                    File f = new File(locBackDir);
                    if (!f.isDirectory()) {
                        logResponseData(Messages.getString("FtpTask.invBackDirErrMsg"));
                        exitCode = 10;
                        return z;
                    }
                }
                if (par[18].equals("true")) {
                    backupRemote = true;
                }
                else {
                    backupRemote = false;
                }
                remBackDir = GetVariables.parseVariables(par[19]);
                maintainTimestamp = par[20];
                if (par[21].equals("true")) {
                    transferNewLog = true;
                }
                else {
                    transferNewLog = false;
                }
                comparisonType = par[22];
                periodType = par[23];
                resetTimestamp = par[24];
                subdirectory = GetVariables.parseVariables(par[25]);
                if (par[26].equals("true")) {
                    useStaging = true;
                }
                else {
                    useStaging = false;
                }
                stagingDir = GetVariables.parseVariables(par[27]);
                permissions = par[28];
                // A blank offset becomes 0. "5" parses to 5, and non-numeric text throws
                // NumberFormatException, which ends in the catch below with 100.
                String soffset = par[29];
                if (soffset.equals("")) {
                    soffset = "0";
                }
                offset = Integer.parseInt(soffset);
                folderFilter = GetVariables.parseVariables(par[30]);
                renameFileFilter = GetVariables.parseVariables(par[31]);
                appendToWhichFile = par[32];
                // A blank choice falls back to "Both", the same as the field default.
                if (appendToWhichFile.equals("")) {
                    appendToWhichFile = "Both";
                }
                z = true;
            }
        }
        catch (Exception e) {
            exitCode = 100;
            Log.debug(e);
            logResponseData(header + Messages.getString("FtpTask.failLoadErrMsg"));
        }
        return z;
    }

    /**
     * Sends one message to Log.out and, once taskLogFile is set, to the task log too. The null
     * check lets it be called before ftpTask creates the file.
     */
    void logResponseData(String res) {
        Log.log(Log.out, res);
        if (taskLogFile != null) {
            Log.log(taskLogFile, res);
        }
    }

    /**
     * Connects with the profile, moves to remoteDir and sets the file type. exitCode is set before
     * each step so that a failure there leaves that step's code: 2 for connect, 4 for the
     * directory change, 5 for the file type and 1 for an exception. Only full success returns true
     * with exitCode 0.
     */
    boolean logonToServer() {
        boolean z = false;
        try {
            exitCode = 2;
            FtpConnect c = new FtpConnect();
            ftp = c.connect(profile, taskLogFile);
            // A null client from FtpConnect returns false with exitCode still 2. No logout is
            // needed because nothing is connected.
            if (ftp == null) {
                logResponseData("Failed to connect to Server");
            }
            else {
                // The list style reported by FtpConnect replaces the default set in ftpTask and is
                // passed to every directory parser and walker later.
                listStyle = c.getListStyle();
                listStyle = listStyle.trim();
                String msg = Messages.getString("FtpTask.defDirMsg") + ftp.printWorkingDirectory();
                logResponseData(msg);
                exitCode = 4;
                // A blank remoteDir keeps the server's default directory, which was just logged.
                if (remoteDir.length() > 0) {
                    ftp.changeWorkingDirectory(remoteDir);
                    logResponseData(ftp.getReplyString());
                    // A rejected CWD closes the session here, because none of the operation
                    // methods will run to close it.
                    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                        ftp.logout();
                        ftp.disconnect();
                        exitCode = 4;
                        return z;
                    }
                }
                // remoteDir is replaced by the directory FtpUtilities reports for the session.
                // Later listings and the remote subdirectory path build on that value, not on the
                // configured text.
                remoteDir = new FtpUtilities().getWorkingDirectory(ftp);
                // Strips one trailing separator so that later joins such as localDir +
                // File.separator + name do not double it. For example, "/data/out/" becomes
                // "/data/out".
                if (localDir.endsWith(File.separator)) {
                    localDir = localDir.substring(0, localDir.length() - 1);
                }
                String msg1 = Messages.getString("FtpTask.currFtpDirMsg") + ftp.printWorkingDirectory();
                logResponseData(msg1);
                exitCode = 5;
                // When neither BINARY nor ASCII matches, no TYPE command is sent. The reply
                // checked below is then the one from the PWD issued for the message above.
                if (ftpType.equals(BINARY)) {
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                }
                else {
                    if (ftpType.equals(ASCII)) {
                        ftp.setFileType(FTP.ASCII_FILE_TYPE);
                    }
                }
                logResponseData(ftp.getReplyString());
                if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                    ftp.logout();
                    ftp.disconnect();
                    exitCode = 5;
                }
                else {
                    exitCode = 0;
                    z = true;
                }
            }
        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            if (ftp != null && ftp.isConnected()) {
                try {
                    ftp.logout();
                }
                catch (IOException f) {
                }
                try {
                    ftp.disconnect();
                }
                catch (IOException f) {
                }
            }
            exitCode = 1;
        }
        return z;
    }

    /**
     * Deletes the remote files in remoteDir that pass the name filter and, if enabled, the date
     * test. Only the top level is processed; directory entries are skipped. Returns 1 if a delete
     * raised an error, else -100 if at least one file was deleted, otherwise 0. Counts nest:
     * totalFiles >= passName >= passDate.
     */
    int ftpDelFiles() {
        int filesDeleted = 0;
        int totalFiles = 0, passName = 0, passDate = 0, deleteFailed = 0;
        try {
            // The listing covers only remoteDir, the session's working directory, using the list
            // style found at logon.
            FtpDirectoryListParser fdp = new FtpDirectoryListParser(ftp, remoteDir, listStyle);
            FTPFile[] dirlistArray = fdp.getFileList();
            // Returning inside try still runs the finally block, so the connection is closed on
            // this path with exit code 10.
            if (dirlistArray == null) {
                logResponseData(Messages.getString("FtpTask.failObtDirListMsg"));
                exitCode = 10;
                return exitCode;
            }
            if (Log.isDirListingDebug()) {
                outputRemoteDirList(dirlistArray, remoteDir);
            }
            for (int i = 0; i < dirlistArray.length; i++) {
                // Checked once per entry before any work on it. The 99 return skips publishing the
                // counts, so the variables keep the zeros set in ftpTask.
                if (taskStopper != null) {
                    if (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) {
                        taskStopper.setTaskStopped(true);
                        // stopped on request: no summary is logged
                        return 99;
                    }
                }
                remoteFile = dirlistArray[i].getName();
                size = dirlistArray[i].getSize();
                modified = dirlistArray[i].getTimestamp().getTime();
                if (dirlistArray[i].isFile()) {
                    totalFiles++;
                    // Only plain files reach the name filter. Entries for which isFile is false
                    // still had their name, size and timestamp read above.
                    if (FilenameFilter.accept(remoteFile, fileFilter)) {
                        passName++;
                        boolean verify = true;
                        // Without the date test, every file that passes the name filter also
                        // counts toward passDate.
                        if (dateBased) {
                            verify = new FtpUtilities().daysVerify(modified, dateValue, comparisonType, periodType,
                                    taskLogFile);
                        }
                        if (verify) {
                            passDate++;
                            // A failure on one file is logged and the loop moves on to the next.
                            // That file is counted in deleteFailed and the result becomes 1.
                            try {
                                logResponseData(
                                        Messages.getString("FtpTask.delMsg") + remoteFile + Messages.getString("FtpTask.sizeMsg")
                                                + Long.toString(size));
                                // The bare entry name is used because the session is already in
                                // remoteDir after logon.
                                boolean z = ftp.deleteFile(remoteFile);
                                if (z) {
                                    filesDeleted++;
                                    logResponseData(
                                            Messages.getString("FtpTask.del2Msg") + remoteFile + Messages.getString("FtpTask.sizeMsg")
                                                    + Long.toString(size));
                                }
                                else {
                                    // A refused delete is counted but leaves exitCode unchanged.
                                    // With three candidates, two deleted and one refused, the
                                    // method returns -100.
                                    deleteFailed++;
                                    logResponseData(Messages.getString("FtpTask.failDelMsg") + remoteFile
                                            + Messages.getString("FtpTask.sizeMsg") + Long.toString(size));
                                }
                            }
                            catch (Exception ftpErr) {
                                Log.debug(ftpErr);
                                logResponseData(ftpErr.getLocalizedMessage());
                                deleteFailed++;
                                exitCode = 1;
                            }
                        }
                    }
                }
            }
            // Counts are logged and published only when the loop ends normally, not on the 99, 10
            // or outer-exception paths.
            logResponseData(Messages.getString("FtpTask.ftpDelSummMsg"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(totalFiles));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(passDate));
            logResponseData(Messages.getString("FtpTask.totFilesNotDelMsg") + " = " + Integer.toString(deleteFailed));
            logResponseData(Messages.getString("FtpTask.totFileDelMsg") + " = " + Integer.toString(filesDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(deleteFailed));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(filesDeleted));
        }
        catch (Exception ftpErr) {
            // A failure outside the per-file try, such as in the listing parser, stops the whole
            // run with 1. The finally block still closes the session.
            Log.debug(ftpErr);
            logResponseData(ftpErr.getLocalizedMessage());
            exitCode = 1;
            return exitCode;
        }
        finally {
            // Runs on every exit from the try, including the early returns. The second isConnected
            // test skips disconnect when logout has already closed the socket.
            if (ftp != null && ftp.isConnected()) {
                try {
                    ftp.logout();
                }
                catch (IOException f) {
                    Log.debug(f);
                }
                if (ftp != null && ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    }
                    catch (IOException e) {
                        Log.debug(e);
                    }
                }
            }
        }
        // Evaluated only after the loop completes. A per-file exception outranks successful
        // deletes, so five deletes plus one exception return 1.
        if (exitCode == 1) {
            return exitCode;
        }
        if (filesDeleted > 0) {
            return -100;
        }
        else {
            return 0;
        }
    }

    /**
     * Downloads through FtpGetDirTree and then publishes its counters. The listing fetched here is
     * used only to confirm that remoteDir can be read and for debug output. It is not passed to
     * the walker, which does its own traversal.
     */
    int ftpGetFiles() {
        FTPFile[] dirlistArray;
        try {
        FtpDirectoryListParser fdp = new FtpDirectoryListParser(ftp, remoteDir, listStyle);
        dirlistArray = fdp.getFileList();
        if (dirlistArray == null) {
            logResponseData(Messages.getString("FtpTask.failObtDirListMsg"));
            exitCode = 10;
            return exitCode;
        }
        if (Log.isDirListingDebug()) {
            outputRemoteDirList(dirlistArray, remoteDir);
        }
        // No subdirectory is made when the setting is the literal "AppendFilenameCode.APPEND_NONE"
        // (case-sensitive), blank, "none" or "no" (these in any case). Any other value creates a
        // local subdirectory.
        if (subdirectory.equals("AppendFilenameCode.APPEND_NONE") || subdirectory.equalsIgnoreCase("") || subdirectory.equalsIgnoreCase("none") || subdirectory.equalsIgnoreCase("no")) {
        }
        else {
            // Must run before the walker is built, because it may replace localDir, which the
            // constructor receives.
            makeLocalSubdirectory();
        }
            FtpGetDirTree fgdt;
            // Arguments are positional and must match the FtpGetDirTree constructor order exactly.
            // Most are the fields loaded from par.
            fgdt = new FtpGetDirTree(ftp, localDir, remoteDir, fileFilter, appendToFilename, subDirs,
                    backupLocal, locBackDir, backupRemote, remBackDir, useStaging, stagingDir, tempFile, tempExt, dateBased, comparisonType, dateValue, periodType,
                    logTransfer, delSource, transferNew, offset, transferNewLog, listStyle, maintainTimestamp, true, null, taskLogFile);
            // The setters are applied before startFileWalker so that the walk uses them. Counters
            // are read from the walker's fields right after startFileWalker returns.
            fgdt.setTaskStopper(taskStopper);
            fgdt.setTransferMode(ftpType);
            fgdt.setFolderFilter(folderFilter);
            fgdt.setRenameFileFilter(renameFileFilter);
            fgdt.setAppendToWhichFile(appendToWhichFile);
            fgdt.startFileWalker();
            logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(fgdt.totalFiles));
            logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(fgdt.locBackup));
            logResponseData(
                    Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(fgdt.locFailBackup));
            logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(fgdt.remBackup));
            logResponseData(
                    Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(fgdt.remFailBackup));
            logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(fgdt.staged));
            logResponseData(
                    Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(fgdt.stagedFail));
            logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(fgdt.sourceDeleted));
            logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(fgdt.sourceFailDeleted));
            logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(fgdt.tempFailRename));
            logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(fgdt.passFolderFilter));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(fgdt.passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(fgdt.passDate));
            logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(fgdt.passNew));
            logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(fgdt.failXfers));
            logResponseData(Messages.getString("FtpTask.totFilDownMsg") + " = " + Integer.toString(fgdt.filesXfered));
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(fgdt.totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", Integer.toString(fgdt.locBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(fgdt.locFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", Integer.toString(fgdt.remBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(fgdt.remFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesStaged", Integer.toString(fgdt.staged));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedStaging", Integer.toString(fgdt.stagedFail));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(fgdt.sourceDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(fgdt.sourceFailDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", Integer.toString(fgdt.tempFailRename));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(fgdt.passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(fgdt.passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer.toString(fgdt.passNew));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", Integer.toString(fgdt.failXfers));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", Integer.toString(fgdt.filesXfered));
            // Empty name lists are published as fixed markers rather than empty strings. A run
            // with no transfers sets Filenames100 to "NO_FILES_TRANSFERRED".
            if (fgdt.filenames100.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", fgdt.filenames100.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", "NO_FILES_TRANSFERRED");
            }
            if (fgdt.failedFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", fgdt.failedFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
            }
            if (fgdt.failedLocalBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", fgdt.failedLocalBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", "NO_FAILED_FILENAMES");
            }
            if (fgdt.failedRemoteBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", fgdt.failedRemoteBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", "NO_FAILED_FILENAMES");
            }
            if (fgdt.failedStagingFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", fgdt.failedStagingFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
            }
            if (fgdt.failedDeleteSourceFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", fgdt.failedDeleteSourceFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", "NO_FAILED_FILENAMES");
            }
            // Adds this run's transfers to the shared TOTAL_FILES_TRANSFERRED statistic, even when
            // some steps failed.
            Statistics.addValue("TOTAL_FILES_TRANSFERRED", fgdt.filesXfered);
            // Any failure counter above zero outranks success. Ten downloads with one failed
            // rename end with 1, ten with no failures end with -100, and none at all ends with 0.
            // The passName, passDate and passNew counts do not affect the result.
            exitCode = 0;
            if (fgdt.filesXfered > 0) {
                exitCode = -100;
            }
            if (fgdt.failXfers > 0 || fgdt.stagedFail > 0 || fgdt.tempFailRename > 0 || fgdt.sourceFailDeleted > 0
                    || fgdt.remFailBackup > 0 || fgdt.locFailBackup > 0) {
                exitCode = 1;
            }
            return exitCode;
        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            return exitCode;
        }
        finally {
            // Closes the session on every exit, including the exit code 10 return above.
            if (ftp != null && ftp.isConnected()) {
                try {
                    ftp.logout();
                }
                catch (IOException f) {
                    Log.debug(f);
                }
                if (ftp != null && ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    }
                    catch (IOException e) {
                        Log.debug(e);
                    }
                }
            }
        }
    }

    /**
     * Uploads through FtpPutDirTree, mirroring ftpGetFiles. It lists the local directory instead
     * of the remote one and may create a remote subdirectory.
     */
    int ftpPutFiles() {
        File[] fileListArray;
        try {
        File dir = new File(localDir);
        // listFiles returns null when localDir is not a directory or cannot be read. That ends the
        // run with 10, and the finally block still closes the session.
        fileListArray = dir.listFiles();
        if (fileListArray == null) {
            logResponseData(Messages.getString("FtpTask.failObtLocDirMsg"));
            exitCode = 10;
            return exitCode;
        }
        if (Log.isDirListingDebug()) {
            logResponseData(UtilityMethods.outputLocalDirList(fileListArray, localDir));
        }
        // Uses the same "no subdirectory" values as ftpGetFiles. Any other value creates a
        // directory on the server before the walker receives remoteDir.
        if (subdirectory.equals("AppendFilenameCode.APPEND_NONE") || subdirectory.equalsIgnoreCase("") || subdirectory.equalsIgnoreCase("none") || subdirectory.equalsIgnoreCase("no")) {
        }
        else {
            makeRemoteSubdirectory();
        }
        FtpPutDirTree fpdt;
            // Unlike the download walker, this one also receives resetTimestamp and permissions
            // from par[24] and par[28].
            fpdt = new FtpPutDirTree(ftp, localDir, remoteDir, fileFilter, appendToFilename, subDirs,
                    backupLocal, locBackDir, backupRemote, remBackDir, useStaging, stagingDir, tempFile, tempExt, dateBased, comparisonType, dateValue, periodType,
                    logTransfer, delSource, transferNew, offset, transferNewLog, listStyle, maintainTimestamp,
                    resetTimestamp, permissions, true, taskLogFile);
            fpdt.setTaskStopper(taskStopper);
            fpdt.setTransferMode(ftpType);
            fpdt.setFolderFilter(folderFilter);
            fpdt.setRenameFileFilter(renameFileFilter);
            fpdt.setAppendToWhichFile(appendToWhichFile);
            fpdt.startFileWalker();
            logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(fpdt.totalFiles));
            logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(fpdt.locBackup));
            logResponseData(
                    Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(fpdt.locFailBackup));
            logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(fpdt.remBackup));
            logResponseData(
                    Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(fpdt.remFailBackup));
            logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(fpdt.staged));
            logResponseData(
                    Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(fpdt.stagedFail));
            logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(fpdt.sourceDeleted));
            logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(fpdt.sourceFailDeleted));
            logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(fpdt.tempFailRename));
            logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(fpdt.passFolderFilter));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(fpdt.passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(fpdt.passDate));
            logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(fpdt.passNew));
            logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(fpdt.failXfers));
            // The upload summary uses its own message key for the transferred count. All other
            // keys and variable names match the download path.
            logResponseData(Messages.getString("FtpTask.totFileUpMsg") + " = " + Integer.toString(fpdt.filesXfered));
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(fpdt.totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", Integer.toString(fpdt.locBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(fpdt.locFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", Integer.toString(fpdt.remBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(fpdt.remFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesStaged", Integer.toString(fpdt.staged));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedStaging", Integer.toString(fpdt.stagedFail));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(fpdt.sourceDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(fpdt.sourceFailDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", Integer.toString(fpdt.tempFailRename));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(fpdt.passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(fpdt.passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer.toString(fpdt.passNew));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", Integer.toString(fpdt.failXfers));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", Integer.toString(fpdt.filesXfered));
            if (fpdt.filenames100.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", fpdt.filenames100.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", "NO_FILES_TRANSFERRED");
            }
            if (fpdt.failedFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", fpdt.failedFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
            }
            if (fpdt.failedLocalBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", fpdt.failedLocalBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", "NO_FAILED_FILENAMES");
            }
            if (fpdt.failedRemoteBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", fpdt.failedRemoteBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", "NO_FAILED_FILENAMES");
            }
            if (fpdt.failedStagingFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", fpdt.failedStagingFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
            }
            if (fpdt.failedDeleteSourceFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", fpdt.failedDeleteSourceFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", "NO_FAILED_FILENAMES");
            }
            // The same exit-code order as ftpGetFiles applies: failures give 1, otherwise any
            // upload gives -100, and no uploads give 0.
            Statistics.addValue("TOTAL_FILES_TRANSFERRED", fpdt.filesXfered);
            exitCode = 0;
            if (fpdt.filesXfered > 0) {
                exitCode = -100;
            }
            if (fpdt.failXfers > 0 || fpdt.stagedFail > 0 || fpdt.tempFailRename > 0 || fpdt.sourceFailDeleted > 0
                    || fpdt.remFailBackup > 0 || fpdt.locFailBackup > 0) {
                exitCode = 1;
            }
            return exitCode;
        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            return exitCode;
        }
        finally {
            // Closes the session on every exit path, as in the other two operations.
            if (ftp != null && ftp.isConnected()) {
                try {
                    ftp.logout();
                }
                catch (IOException f) {
                    Log.debug(f);
                }
                if (ftp != null && ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    }
                    catch (IOException e) {
                        Log.debug(e);
                    }
                }
            }
        }
    }

    /**
     * Builds one log message holding at most the first 50 entries, each shown as formatted date,
     * name and a [DIR] mark. With 120 entries, 50 lines appear under the list50Msg heading.
     */
    void outputRemoteDirList(FTPFile[] fileList, String remoteDir) {
        try {
            DateFormat df = DateFormat.getDateTimeInstance();
            String listing = "";
            int displayListings;
            if (fileList.length > 50) {
                listing = Messages.getString("FtpTask.list50Msg") + remoteDir;
                displayListings = 50;
            }
            else {
                listing = Messages.getString("FtpTask.dirListMsg") + remoteDir;
                displayListings = fileList.length;
            }
            // An empty listing logs a single "no files" line instead of a bare heading.
            if (displayListings == 0) {
                logResponseData(Messages.getString("FtpTask.noFilesMsg") + remoteDir);
            }
            else {
                for (int i = 0; i < displayListings; i++) {
                    String line = "";
                    Date date = fileList[i].getTimestamp().getTime();
                    String dateString = df.format(date);
                    line = dateString + "         " + fileList[i].getName();
                    if (fileList[i].isDirectory()) {
                        line = line + "   [DIR]";
                    }
                    // Paths.line separates the rows, so the whole listing goes to the log as one
                    // message.
                    listing = listing + Paths.line + line;
                }
                logResponseData(listing);
            }
        }
        catch (Exception e) {
            // Failures here are only logged at debug level, so debug output can never change the
            // task's exit code.
            Log.debug(e);
        }
    }

    /**
     * The folder name comes from AppendFilenameCode.appendToFilename applied to an empty base with
     * the subdirectory setting. With localDir "/data/in" and a result of "X", files go to
     * "/data/in/X".
     */
    void makeLocalSubdirectory() {
        try {
            String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
            String tempDir = localDir + File.separator + subdirname;
            File f = new File(tempDir);
            f.mkdirs();
            // localDir is switched only if the folder exists after mkdirs. Otherwise the download
            // goes to the original localDir.
            if (f.isDirectory()) {
                localDir = tempDir;
            }
        }
        catch (Exception ioErr) {
            Log.debug(ioErr);
            logResponseData(ioErr.getLocalizedMessage());
        }
    }

    /**
     * Builds the remote path with "/" whatever the local separator is, and switches remoteDir only
     * when makeDirectory returns true. Otherwise uploads go to remoteDir itself.
     */
    void makeRemoteSubdirectory() {
        try {
            String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
            String tempDir = remoteDir + "/" + subdirname;
            if (ftp.makeDirectory(tempDir)) {
                remoteDir = tempDir;
            }
        }
        catch (Exception ftpErr) {
            Log.debug(ftpErr);
            logResponseData(ftpErr.getLocalizedMessage());
        }
    }
}
