/*
 * Runs one SFTP job on its own thread, driven entirely by a positional string array: a task title,
 * remote and local folders, filters and a run of option flags. The run resets the task's published
 * counters, parses the array into fields, connects through SSH2Connect using the named profile,
 * then opens an SFTP client and channel and configures encoding, umask and transfer mode. It then
 * takes exactly one of three paths: a download or an upload handed to SFtpGetDirTree or
 * SFtpPutDirTree, or a flat delete of matching remote files. Each path logs a summary, copies the
 * counts into dynamic variables and closes the session, and the resulting code is kept for
 * getExitCode.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Subclass of Thread: the work happens in run, so callers start the thread and read getExitCode
 * once it has finished.
 */
public class SFtpTask extends Thread {
    /**
     * Raw positional task settings, read by index in sFtpTask and loadTaskData.
     */
    String[] par;

    /**
     * Prefix of the task type and title, used in front of some log lines.
     */
    String header;
    String taskTitle;
    /**
     * Keys that a trimmed par[28] is compared with in setupClient to choose the remote line ending
     * for text transfers; any other value leaves the client's own setting.
     */
    public static final String EOL_DEFAULT = "SFtpTask.EOL_DEFAULT";
    public static final String EOL_LF = "SFtpTask.EOL_LF";
    public static final String EOL_CR_LF = "SFtpTask.EOL_CR_LF";
    public static final String EOL_CR = "SFtpTask.EOL_CR";
    /**
     * Live SSH connection from logonToServer; null until then, and disconnected by closeSession or
     * the finally block of the chosen transfer method.
     */
    SshClient sshClient;

    /**
     * SFTP client and its subsystem channel, both built in setupClient on top of sshClient and
     * then shared with the tree walkers and the delete loop.
     */
    SftpClient sftpClient;
    SftpSubsystemChannel sftpChannel;
    Object maxLogRows;
    Object[][] LogData;
    String taskType;
    /**
     * Per-task log file in the task logs folder, named after the task title; logResponseData
     * writes every message both here and to the main log.
     */
    File taskLogFile;
    boolean subDirs;
    boolean dateBased;
    boolean delSource;
    boolean backupLocal;
    boolean backupRemote;
    boolean tempFile;
    boolean transferNew;
    boolean logTransfer;
    boolean transferNewLog;
    boolean useStaging;
    String ftpOption;
    String fileFilter;
    String folderFilter;
    String renameFileFilter;
    String appendToFilename;
    String appendToWhichFile;
    String comparisonType;
    String dateValue;
    String periodType;
    String sftpType;
    String profile;
    Date modified;
    long size;
    String umask;
    String maintainTimestamp;
    String localDir;
    /**
     * remoteFile, remotePath, modified and size are overwritten for each entry in the ftpDelFiles
     * loop and describe the file currently being handled.
     */
    ArrayList<?> dirListArray;
    String localFile;
    String localPath;
    String origFile;
    String remoteDir;
    String remoteFile;
    String remotePath;
    String username;
    String password;
    String remoteEOL;
    String localEOL;
    String usePvtKey;
    String pvtKeyFile;
    String locBackDir;
    String remBackDir;
    String tempExt;
    String stagingDir;
    /**
     * Numeric form of par[29]; an empty string is read as 0.
     */
    int offset;
    String subdirectory;
    int totalLogs;
    Object[][] tempLogData;
    /**
     * Result of the last run: 0 for nothing done, -100 when files were transferred or deleted, 1
     * for a failure, 10 for a bad local backup folder, 100 for missing or unreadable settings, and
     * 99 when a stop request ends a delete run.
     */
    private int exitCode;
    /**
     * Optional; when null, stop requests are never checked.
     */
    private TaskStopper taskStopper;

    /******************************
     * Method name: SFtpTask
     ******************************/
    public SFtpTask(String[] par, TaskStopper stopper) {
        // Defaults that hold until loadTaskData reads the real settings; appendToFilename "None"
        // and appendToWhichFile "Both" match the values sFtpTask and loadTaskData fall back to.
        this.origFile = "";
        this.username = "";
        this.password = "";
        this.maintainTimestamp = "false";
        this.umask = "";
        this.remoteEOL = "";
        this.localEOL = "";
        this.appendToFilename = "None";
        this.appendToWhichFile = "Both";
        this.tempExt = "";
        this.locBackDir = "";
        this.remBackDir = "";
        this.stagingDir = "";
        this.par = par;
        this.taskStopper = stopper;

        // This check runs in the constructor, so on the creating thread before start, and only
        // while SFtpUtilities.registeredLicense is false.
        if (!SFtpUtilities.registeredLicense) {
            SFtpUtilities.initMav();
        }

    }

    /*******************************
     * Method name: run
     *******************************/
    @Override
    public void run() {
        // The value sFtpTask returns is stored in exitCode, so every return path, including 99
        // from a stop, is what getExitCode later reports.
        exitCode = sFtpTask(par);
    }

    /*******************************
     * Method name: sFtpTask
     *******************************/
    int sFtpTask(String[] par) {

        // The flags are reset before each load, so a second call on the same object does not carry
        // over options from the previous run.
        try {
            subDirs = false;
            exitCode = 0;
            dateBased = false;
            username = "";
            password = "";
            delSource = false;
            backupLocal = false;
            backupRemote = false;
            tempFile = false;
            transferNew = false;
            logTransfer = false;
            appendToFilename = "None";
            dateValue = "1000";
            taskType = Messages.getString("TaskTypes.SFTP");
            taskTitle = par[0];
            header = taskType + " - " + taskTitle + " - ";
            // From this point on, logging also goes to the task's own file, so the title must be
            // read before any call to logResponseData.
            taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

            // create us some statistics
            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "0");
            // Every published counter is set to "0" before any work starts, so a run that ends
            // early leaves zeros rather than the previous run's numbers.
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

            // The TransferredFiles variable holds the name of an array file in the variables
            // folder, not the list itself; any file left at that path from an earlier run is
            // deleted so the list starts empty.
            VariableUtilities.setDynamicVariable(taskTitle + "::TransferredFiles", "ARRAY--" + taskLogFile.getName() + "--TransferredFiles");
            File transferredFiles = new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" + taskLogFile.getName() + "--TransferredFiles");
            if (transferredFiles.exists()) {
                transferredFiles.delete();
            }

            // Each setup step sets exitCode itself before it returns false, so returning exitCode
            // here passes on the reason: 100 or 10 from loading, 1 from logon or client setup.
            if (!loadTaskData(par)) {
                return exitCode;
            }

            // The session is closed on these early exits because the transfer methods, which close
            // it in their finally blocks, are never reached.
            if (!logonToServer()) {
                closeSession();
                return exitCode;
            }
            if (!setupClient()) {
                closeSession();
                return exitCode;
            }

            // The option chooses exactly one action, and each action returns its own code.
            if (ftpOption.equals(FtpTask.GET_FILES)) {
                return ftpGetFiles();
            }
            if (ftpOption.equals(FtpTask.PUT_FILES)) {
                return ftpPutFiles();
            }
            if (ftpOption.equals(FtpTask.DELETE_FILES)) {
                return ftpDelFiles();
            }
            // None of the three options matched; the method falls through and returns the current
            // exitCode, which is 0 after a successful logon.
            logResponseData(this.header + "put/get/delete are not set");

        }
        catch (Exception err) {
            // Any unexpected exception, for example a missing par[0], is logged and the method
            // returns whatever exitCode already holds.
            Log.debug(err);
            String error = this.header + err.getLocalizedMessage();
            Log.log(Log.out, error);
            Log.log(taskLogFile, error);
        }

        return exitCode;

    }


    /*******************************
     * Method name: loadTaskData
     *******************************/
    boolean loadTaskData(String[] par) {
        // Stays false unless every setting is read, so the caller stops before connecting.
        boolean ok = false;

        // Any exception while reading, such as an array with fewer than 36 entries or a
        // non-numeric offset, is caught below and turns into exit code 100.
        try {
            remoteDir = GetVariables.parseVariables(par[1].trim());
            localDir = GetVariables.parseVariables(par[2]);
            fileFilter = GetVariables.parseVariables(par[3]);
            subdirectory = GetVariables.parseVariables(par[4].trim());
            // ftpOption is compared with the FtpTask constants exactly, after trimming, so the
            // case must match.
            ftpOption = par[5].trim();

            // A delete run works only on the remote side, so it is the one option allowed to have
            // no local folder.
            if (localDir.length() == 0 && !ftpOption.equals(FtpTask.DELETE_FILES)) {
                logResponseData("Local directory not entered.");
                exitCode = 100;
            }
            else {
                if (ftpOption.equals(FtpTask.PUT_FILES) || ftpOption.equals(FtpTask.GET_FILES)) {
                    // For put and get, a missing local folder is created rather than treated as an
                    // error; the result of mkdirs is not checked here, and for put an unusable
                    // folder surfaces later when listFiles returns null.
                    File f1 = new File(localDir);
                    if (!f1.isDirectory()) {
                        logResponseData("Local directory does not exist.  Creating directory : " + f1.getAbsolutePath());
                        f1.mkdirs();
                    }
                }

                appendToFilename = GetVariables.parseVariables(par[6].trim());
                // new Boolean accepts "true" in any case, while the flags below use a
                // case-sensitive equals; so "TRUE" turns logTransfer on but would leave subDirs
                // off.
                logTransfer = new Boolean(par[7].trim()).booleanValue();
                transferNew = new Boolean(par[8].trim()).booleanValue();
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
                // A missing local backup folder stops loading at once with code 10, before the
                // remaining settings are read.
                if (backupLocal) {
                    File f = new File(locBackDir);
                    if (!f.isDirectory()) {
                        logResponseData(Messages.getString("FtpTask.invBackDirErrMsg"));
                        exitCode = 10;
                        return ok;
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
                umask = par[24];
                if (par[25].equals("true")) {
                    useStaging = true;
                }
                else {
                    useStaging = false;
                }

                stagingDir = GetVariables.parseVariables(par[26]);
                sftpType = par[27].trim();
                remoteEOL = par[28].trim();
                String soffset = par[29];
                // An empty offset counts as 0; a value such as "5" parses to 5, and "abc" throws
                // NumberFormatException, which the catch below maps to code 100.
                if (soffset.equals("")) {
                    soffset = "0";
                }
                offset = Integer.parseInt(soffset);
                folderFilter = GetVariables.parseVariables(par[30]);
                renameFileFilter = GetVariables.parseVariables(par[31]);

                // Indices 32 and 33 are skipped; the local line ending comes from index 34.
                localEOL = par[34].trim();
                appendToWhichFile = par[35];
                // An empty setting falls back to "Both", the same default the constructor sets.
                if (appendToWhichFile.equals("")) {
                    appendToWhichFile = "Both";
                }
                ok = true;
            }
        }
        catch (Exception e) {
            exitCode = 100;
            Log.debug(e);
            this.logResponseData(header + Messages.getString("FtpTask.failLoadErrMsg"));
        }

        return ok;

    }


    /*******************************
     * Method name: logResponseData
     *******************************/
    public void logResponseData(String res) {
        // Writes the same text to the main log and to this task's log file.
        Log.log(Log.out, res);
        Log.log(taskLogFile, res);
    }

    /*******************************
     * Method name: logonToServer
     *******************************/
    public boolean logonToServer() {

        // The three outcomes are no client (connection failed), an authenticated client (success),
        // or a client that connected but did not authenticate; only the second returns true.
        boolean ok = false;
        try {
            SSH2Connect con = new SSH2Connect();
            // Host, credentials and key settings come from the named profile, not from the
            // username and password fields of this class.
            sshClient = con.connect(profile, taskLogFile);
            if (sshClient == null) {
                this.exitCode = 1;
                this.logResponseData("Failed to Connect.  Check network status and server availability.");
            }
            else if (sshClient.isAuthenticated()) {
                this.exitCode = 0;
                ok = true;
            }
            else {
                this.exitCode = 1;
                this.logResponseData("Failed to Authenticate.  Check your username and password entered.");
            }

        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            this.exitCode = 1;
        }

        return ok;

    }

    /*******************************
     * Method name: setupClient
     *******************************/
    public boolean setupClient() {

        // Starts true and is cleared by any of the catch blocks, so one failure anywhere in setup
        // sends the caller to closeSession.
        boolean ok = true;
        try {
            sftpClient = new SftpClient(sshClient);
            sftpChannel = sftpClient.getSubsystemChannel();

            Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);
            // The encoding is stored in the SSH profiles file under the profile name plus
            // "_encoding"; if the key is missing the sentinel DEFAULT_ENCODING comes back, and
            // that or an empty value leaves the channel's default charset in place.
            String encoding = props.getProperty(profile + "_encoding", "DEFAULT_ENCODING");

            if (!encoding.equals("DEFAULT_ENCODING") && !encoding.equals("")) {
                Log.log(Log.out, "Setting Encoding = " + encoding);
                sftpChannel.setCharsetEncoding(encoding);

            }

            logResponseData(Messages.getString("SFtpSynchronizeTask.sftpVersionMsg") + Integer.toString(sftpChannel.getVersion()));
            // The server's starting folder is logged and is used as the remote folder when none
            // was configured.
            String defaultDir = sftpClient.pwd();
            logResponseData(Messages.getString("SFtpTask.defDirMsg") + defaultDir);

            if (remoteDir.length() == 0) {
                remoteDir = defaultDir;
            }
            logResponseData(Messages.getString("SFtpTask.verPermMsg") + remoteDir);
            // Opening the folder checks that it exists and is readable before any transfer starts;
            // a failure throws, and the catches below turn it into code 1.
            SftpFile sftpDir = sftpChannel.openDirectory(remoteDir);

            SftpFileAttributes sfa = sftpDir.getAttributes();
            logResponseData(Messages.getString("SFtpTask.dirMsg") + remoteDir + Messages.getString("SFtpTask.permMsg") + sfa.getPermissionsString());

            // The umask is applied only when one is configured; an empty value leaves the server
            // default.
            if (umask.length() > 0) {
                sftpClient.umask(umask);
            }

            // If the transfer type matches neither constant, no mode is set and the client keeps
            // its default.
            if (sftpType.equals(FtpTask.BINARY)) {
                // binary transfer mode
                sftpClient.setTransferMode(1);
            }
            else if (sftpType.equals(FtpTask.ASCII)) {
                // text transfer mode
                sftpClient.setTransferMode(2);
                // remote line endings: 1 = CR/LF, 2 = LF, 3 = CR
                if (remoteEOL.equals(SFtpTask.EOL_CR)) {
                    // Local line endings are not set here; this step only maps the stored remote
                    // key to the client's numeric code.
                    sftpClient.setRemoteEOL(3);
                }
                else if (remoteEOL.equals(SFtpTask.EOL_LF)) {
                    sftpClient.setRemoteEOL(2);
                }
                else if (remoteEOL.equals(SFtpTask.EOL_CR_LF)) {
                    sftpClient.setRemoteEOL(1);
                }

            }

        }
        catch (UnsupportedEncodingException e) {
            // Every catch does the same thing; the separate blocks only list the failure kinds
            // that setup can raise.
            Log.debug(e);
            this.logResponseData(e.getLocalizedMessage());
            ok = false;
        }
        catch (SshException e) {
            Log.debug(e);
            this.logResponseData(e.getLocalizedMessage());
            ok = false;
        }
        catch (ChannelOpenException e) {
            Log.debug(e);
            this.logResponseData(e.getLocalizedMessage());
            ok = false;
        }
        catch (SftpStatusException e) {
            Log.debug(e);
            this.logResponseData(e.getLocalizedMessage());
            ok = false;
        }
        catch (Exception e) {
            Log.debug(e);
            this.logResponseData(e.getLocalizedMessage());
            ok = false;
        }

        // Sets code 1 for the caller, which then closes the session.
        if (!ok) {
            exitCode = 1;
            return ok;
        }

        return ok;

    }

    /*******************************
     * Method name: ftpDelFiles
     *******************************/
    int ftpDelFiles() {

        try {
            // Lists only the top level of remoteDir; the subDirs setting does not apply to
            // deletion.
            SftpFile sftpDir = SFtpUtilities.openDirectory(sftpChannel, remoteDir);

            // A null from the helper means the remote folder could not be opened, and the method
            // ends with code 1 after its finally block closes the session.
            if (sftpDir == null) {
                this.logResponseData(Messages.getString("SFtpSynchronizeTask.invRemDirMsg"));
                exitCode = 1;
                return exitCode;
            }
            SftpFile[] fileList = SFtpUtilities.getRemoteDirList(sftpClient, sftpDir);

            if (fileList == null) {
                this.logResponseData(Messages.getString("SFtpTask.failObtDirListMsg"));
                exitCode = 1;
                return exitCode;
            }

            if (Log.isDirListingDebug()) {
                SFtpUtilities.outputRemoteDirList(fileList, remoteDir);
            }

            // Counts build on each other: totalFiles counts regular files, passName those matching
            // the name filter, and passDate those that also pass the date test, or all name
            // matches when dateBased is off.
            int filesDeleted = 0;
            int totalFiles = 0;
            int passName = 0;
            int passDate = 0;
            int deleteFailed = 0;

            for (int i = 0; i < fileList.length; i++) {
                // The stop check runs before each entry, so a stop returns 99 without logging the
                // summary or publishing counters, which stay at "0"; the finally block still
                // closes the session.
                if ((this.taskStopper != null) && (this.taskStopper.checkPoint() == TaskStopper.SHOULD_STOP)) {
                    this.taskStopper.setTaskStopped(true);
                    return 99;
                }
                remoteFile = fileList[i].getFilename();
                remotePath = fileList[i].getAbsolutePath();
                SftpFileAttributes fa = fileList[i].getAttributes();
                // The attribute time is in seconds and Date expects milliseconds, so for example
                // 60 seconds becomes 60000.
                long modDate = fa.getModifiedTime().longValue() * 1000;
                size = fa.getSize().longValue();

                modified = new Date(modDate);

                // Folders and other non-file entries are skipped and do not count toward
                // totalFiles.
                if (fileList[i].isFile()) {
                    totalFiles++;

                    if (FilenameFilter.accept(remoteFile, fileFilter)) {
                        passName++;
                        // The date test runs only when dateBased is on; daysVerify compares the
                        // modified time using dateValue, comparisonType and periodType.
                        if (!this.dateBased || SFtpUtilities.daysVerify(modified, this.dateValue, this.comparisonType, this.periodType)) {
                            passDate++;
                            // Each delete has its own try, so one failure is counted and logged
                            // and the loop goes on with the next file.
                            try {
                                this.logResponseData(Messages.getString("FtpTask.delMsg") + remoteFile + Messages.getString("FtpTask.sizeMsg") + Long.toString(size));
                                sftpClient.rm(remotePath);
                                filesDeleted++;
                            }
                            catch (Exception e) {
                                Log.debug(e);
                                this.logResponseData(Messages.getString("FtpTask.failDelMsg") + remotePath);
                                this.logResponseData(e.getLocalizedMessage());
                                deleteFailed++;
                                // Setting exitCode here is what the deleteFailed check below
                                // returns.
                                exitCode = 1;
                            }
                        }
                    }
                }
            }
            // Example: with 10 files of which 4 match the name and 3 pass the date test, a run
            // with 2 deletes and 1 failure logs those counts and returns 1, because any failure
            // wins over a successful delete.
            logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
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
            // Returns 1 when any delete failed, -100 when at least one file was deleted, otherwise
            // the method falls through to return 0. The finally block below still closes the
            // session on every path.
            if (deleteFailed > 0) {
                return exitCode;
            }
            if (filesDeleted > 0) {
                return exitCode = -100;
            }
        }
        catch (Exception e) {
            // An exception outside the per-file try, for example while listing, ends the run with
            // code 1.
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            return exitCode;
        }
        finally {
            // The session is closed in finally on every path of this method, so closeSession is
            // not needed afterwards; only an SshException from quit is caught here.
            try {
                if (this.sftpClient != null) {
                    this.sftpClient.quit();
                }
            }
            catch (SshException e) {
                Log.debug(e);
            }

            try {
                if (this.sshClient != null) {
                    this.sshClient.disconnect();
                }
            }
            catch (Exception e) {
                Log.debug(e);
            }
        }
        return exitCode = 0;

    }

    /*******************************
     * Method name: ftpGetFiles
     *******************************/
    int ftpGetFiles() {

        try {
            // The initial listing is only used to confirm the remote folder is readable and for
            // debug output; the walker built below does its own walking.
            SftpFile sftpDir = SFtpUtilities.openDirectory(sftpChannel, remoteDir);

            if (sftpDir == null) {
                this.logResponseData(Messages.getString("SFtpSynchronizeTask.invRemDirMsg"));
                exitCode = 1;
                return exitCode;
            }

            SftpFile[] fileList = SFtpUtilities.getRemoteDirList(sftpClient, sftpDir);

            if (fileList == null) {
                this.logResponseData(Messages.getString("FtpTask.failObtDirListMsg"));
                exitCode = 1;
                return exitCode;
            }

            if (Log.isDirListingDebug()) {
                SFtpUtilities.outputRemoteDirList(fileList, remoteDir);
            }

            // A subdirectory is created only when the setting is not empty and not one of the
            // listed "none"-style values, compared case-insensitively except for the first
            // literal.
            if (!this.subdirectory.equals("AppendFilenameCode.APPEND_NONE") && !this.subdirectory.equalsIgnoreCase("")
                    && !this.subdirectory.equalsIgnoreCase("none") && !this.subdirectory.equalsIgnoreCase("no")) {

                // This must run before the walker is built, because it can repoint localDir to the
                // new subfolder that the walker is given.
                this.makeLocalSubdirectory();

            }
            // The walker receives every loaded option; the setters that follow must be called
            // before startFileWalker, which performs the transfers and fills the counters read
            // below.
            SFtpGetDirTree treeWalker = new SFtpGetDirTree(sftpClient, this.localDir, this.remoteDir, this.fileFilter, this.appendToFilename,
                    this.subDirs, this.backupLocal, this.locBackDir, this.backupRemote, this.remBackDir, this.useStaging, this.stagingDir,
                    this.tempFile, this.tempExt, this.dateBased, this.comparisonType, this.dateValue, this.periodType, this.logTransfer,
                    this.delSource, this.transferNew, this.offset, this.transferNewLog, this.maintainTimestamp, true, this.taskLogFile);

            treeWalker.setTaskStopper(this.taskStopper);
            treeWalker.setTransferMode(this.sftpType);
            treeWalker.setFolderFilter(this.folderFilter);
            treeWalker.setRenameFileFilter(this.renameFileFilter);
            treeWalker.setAppendToWhichFile(this.appendToWhichFile);
            treeWalker.startFileWalker();

            // The summary, the dynamic variables and the exit code all come from the walker's
            // counters after it has finished.
            logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(treeWalker.totalFiles));
            logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(treeWalker.locBackup));
            logResponseData(Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(treeWalker.locFailBackup));
            logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(treeWalker.remBackup));
            logResponseData(Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(treeWalker.remFailBackup));
            logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(treeWalker.staged));
            logResponseData(Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(treeWalker.stagedFail));
            logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(treeWalker.sourceDeleted));
            logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(treeWalker.sourceFailDeleted));
            logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(treeWalker.tempFailRename));
            logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(treeWalker.passFolderFilter));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(treeWalker.passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(treeWalker.passDate));
            logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(treeWalker.passNew));
            logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(treeWalker.failXfers));
            logResponseData(Messages.getString("FtpTask.totFilDownMsg") + " = " + Integer.toString(treeWalker.filesXfered));

            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(treeWalker.totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", Integer.toString(treeWalker.locBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(treeWalker.locFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", Integer.toString(treeWalker.remBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(treeWalker.remFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesStaged", Integer.toString(treeWalker.staged));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedStaging", Integer.toString(treeWalker.stagedFail));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(treeWalker.sourceDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(treeWalker.sourceFailDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", Integer.toString(treeWalker.tempFailRename));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(treeWalker.passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(treeWalker.passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer.toString(treeWalker.passNew));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", Integer.toString(treeWalker.failXfers));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", Integer.toString(treeWalker.filesXfered));

            // Each filename list gets a fixed marker when it is empty, so readers of these
            // variables always find a value rather than an empty string or an old result.
            if (treeWalker.filenames100.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", treeWalker.filenames100.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", "NO_FILES_TRANSFERRED");
            }

            if (treeWalker.failedFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", treeWalker.failedFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedLocalBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", treeWalker.failedLocalBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedRemoteBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", treeWalker.failedRemoteBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedStagingFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", treeWalker.failedStagingFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedDeleteSourceFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", treeWalker.failedDeleteSourceFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", "NO_FAILED_FILENAMES");
            }

            // Adds this run's downloaded count to the global transfer statistic.
            Statistics.addValue("TOTAL_FILES_TRANSFERRED", treeWalker.filesXfered);

            // Failures outrank success: for example 5 files downloaded with 1 staging failure
            // first sets -100, then 1; 0 remains only when nothing moved and nothing failed.
            exitCode = 0;
            if (treeWalker.filesXfered > 0) {
                exitCode = -100;
            }
            if ((treeWalker.failXfers > 0) ||
                    (treeWalker.stagedFail > 0) ||
                    (treeWalker.tempFailRename > 0) ||
                    (treeWalker.sourceFailDeleted > 0) ||
                    (treeWalker.remFailBackup > 0) ||
                    (treeWalker.locFailBackup > 0)) {
                exitCode = 1;
            }
        }
        catch (Exception e) {
            // Any exception from the walker or from publishing ends with code 1; the finally block
            // still closes the session.
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            return exitCode;
        }
        finally {
            // Same cleanup as in ftpDelFiles: quit the SFTP client, then disconnect SSH, each in
            // its own try so one failure does not skip the other.
            try {
                if (this.sftpClient != null) {
                    this.sftpClient.quit();
                }
            }
            catch (SshException e) {
                Log.debug(e);
            }

            try {
                if (this.sshClient != null) {
                    this.sshClient.disconnect();
                }
            }
            catch (Exception e) {
                Log.debug(e);
            }
        }

        return exitCode;

    }

    /*******************************
     * Method name: ftpPutFiles
     *******************************/
    int ftpPutFiles() {

        // Holds the code to return; it is copied to exitCode on each path as well.
        int result = 0;
        File f1 = new File(this.localDir);
        // listFiles returns null when the path is not a readable folder, which is the only local
        // check made before uploading.
        File[] fileList = f1.listFiles();

        if (fileList == null) {
            logResponseData(Messages.getString("FtpTask.failObtLocDirMsg"));
            // This early return happens outside the try below, so the session is closed here
            // explicitly.
            result = exitCode = 1;
            closeSession();
            return result;
        }

        // The listing is used only for debug output; the walker builds its own view of localDir.
        if (Log.isDirListingDebug()) {
            logResponseData(UtilityMethods.outputLocalDirList(fileList, this.localDir));
        }

        // Same subdirectory rule as in ftpGetFiles, but the new folder is created on the server
        // and replaces remoteDir before the walker is built.
        if (!this.subdirectory.equals("AppendFilenameCode.APPEND_NONE") && !this.subdirectory.equalsIgnoreCase("")
                && !this.subdirectory.equalsIgnoreCase("none") && !this.subdirectory.equalsIgnoreCase("no")) {

            this.makeRemoteSubdirectory();

        }

        try {
            // Unlike the download walker, this one also takes the channel, alongside the client.
            SFtpPutDirTree treeWalker = new SFtpPutDirTree(this.sftpClient, this.sftpChannel, this.localDir, this.remoteDir, this.fileFilter, this.appendToFilename,
                    this.subDirs, this.backupLocal, this.locBackDir, this.backupRemote, this.remBackDir, this.useStaging, this.stagingDir,
                    this.tempFile, this.tempExt, this.dateBased, this.comparisonType, this.dateValue, this.periodType, this.logTransfer,
                    this.delSource, this.transferNew, this.offset, this.transferNewLog, this.maintainTimestamp, true, this.taskLogFile);

            treeWalker.setTaskStopper(this.taskStopper);
            treeWalker.setTransferMode(this.sftpType);
            treeWalker.setFolderFilter(this.folderFilter);
            treeWalker.setRenameFileFilter(this.renameFileFilter);
            treeWalker.setAppendToWhichFile(this.appendToWhichFile);
            treeWalker.startFileWalker();

            logResponseData(Messages.getString("FtpTask.ftpSessSumm"));
            logResponseData(Messages.getString("FtpTask.totFilesMsg") + " = " + Integer.toString(treeWalker.totalFiles));
            logResponseData(Messages.getString("FtpTask.totLocBackMsg") + " = " + Integer.toString(treeWalker.locBackup));
            logResponseData(Messages.getString("FtpTask.totLocFailBackMsg") + " = " + Integer.toString(treeWalker.locFailBackup));
            logResponseData(Messages.getString("FtpTask.totRemBackMsg") + " = " + Integer.toString(treeWalker.remBackup));
            logResponseData(Messages.getString("FtpTask.totRemFailBackMsg") + " = " + Integer.toString(treeWalker.remFailBackup));
            logResponseData(Messages.getString("FtpTask.totStagingMsg") + " = " + Integer.toString(treeWalker.staged));
            logResponseData(Messages.getString("FtpTask.totFailStagingMsg") + " = " + Integer.toString(treeWalker.stagedFail));
            logResponseData(Messages.getString("FtpTask.totSouDelMsg") + " = " + Integer.toString(treeWalker.sourceDeleted));
            logResponseData(Messages.getString("FtpTask.totSouFailDelMsg") + " = " + Integer.toString(treeWalker.sourceFailDeleted));
            logResponseData(Messages.getString("FtpTask.totFailRenMsg") + " = " + Integer.toString(treeWalker.tempFailRename));
            logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(treeWalker.passFolderFilter));
            logResponseData(Messages.getString("FtpTask.c1CritMsg") + " = " + Integer.toString(treeWalker.passName));
            logResponseData(Messages.getString("FtpTask.c2CritMsg") + " = " + Integer.toString(treeWalker.passDate));
            logResponseData(Messages.getString("FtpTask.c3CritMsg") + " = " + Integer.toString(treeWalker.passNew));
            logResponseData(Messages.getString("FtpTask.totFailTransMsg") + " = " + Integer.toString(treeWalker.failXfers));
            // Same summary as for downloads, except that the last line reports uploaded files.
            logResponseData(Messages.getString("FtpTask.totFileUpMsg") + " = " + Integer.toString(treeWalker.filesXfered));

            VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(treeWalker.totalFiles));
            VariableUtilities.setDynamicVariable(taskTitle + "::LocBackup", Integer.toString(treeWalker.locBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailLocBackup", Integer.toString(treeWalker.locFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::RemBackup", Integer.toString(treeWalker.remBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRemBackup", Integer.toString(treeWalker.remFailBackup));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesStaged", Integer.toString(treeWalker.staged));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedStaging", Integer.toString(treeWalker.stagedFail));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(treeWalker.sourceDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(treeWalker.sourceFailDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", Integer.toString(treeWalker.tempFailRename));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(treeWalker.passName));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(treeWalker.passDate));
            VariableUtilities.setDynamicVariable(taskTitle + "::PassNew", Integer.toString(treeWalker.passNew));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedXfers", Integer.toString(treeWalker.failXfers));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesXfered", Integer.toString(treeWalker.filesXfered));
            if (treeWalker.filenames100.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", treeWalker.filenames100.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::Filenames100", "NO_FILES_TRANSFERRED");
            }
            if (treeWalker.failedFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", treeWalker.failedFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedLocalBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", treeWalker.failedLocalBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedLocalBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedRemoteBackupFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", treeWalker.failedRemoteBackupFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedRemoteBackupFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedStagingFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", treeWalker.failedStagingFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedStagingFilenames", "NO_FAILED_FILENAMES");
            }

            if (treeWalker.failedDeleteSourceFilenames.length() > 0) {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", treeWalker.failedDeleteSourceFilenames.toString());
            }
            else {
                VariableUtilities.setDynamicVariable(taskTitle + "::FailedDeleteSourceFilenames", "NO_FAILED_FILENAMES");
            }

            Statistics.addValue("TOTAL_FILES_TRANSFERRED", treeWalker.filesXfered);

            // Same ranking as in ftpGetFiles: -100 for any upload, overridden by 1 if any failure
            // counter is above zero.
            result = 0;
            if (treeWalker.filesXfered > 0) {
                result = -100;
            }
            if ((treeWalker.failXfers > 0) ||
                    (treeWalker.stagedFail > 0) ||
                    (treeWalker.tempFailRename > 0) ||
                    (treeWalker.sourceFailDeleted > 0) ||
                    (treeWalker.remFailBackup > 0) ||
                    (treeWalker.locFailBackup > 0)) {
                result = 1;
            }
            exitCode = result;
        }
        catch (Exception e) {
            // A failure here gives code 1; the finally block still closes the session.
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            result = exitCode = 1;
            return result;
        }
        finally {
            try {
                if (this.sftpClient != null) {
                    this.sftpClient.quit();
                }
            }
            catch (SshException e) {
                Log.debug(e);
            }

            try {
                if (this.sshClient != null) {
                    this.sshClient.disconnect();
                }
            }
            catch (Exception e) {
                Log.debug(e);
            }
        }

        return result;

    }

    /*****************************
     * Method name: makeLocalSubdirectory
     *****************************/
    void makeLocalSubdirectory() {
        try {
            // The folder name comes from AppendFilenameCode.appendToFilename applied to an empty
            // base with the subdirectory setting.
            String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
            String tempDir = this.localDir + File.separator + subdirname;
            File f = new File(tempDir);
            // mkdirs returns false both when creation fails and when the folder already exists, so
            // the isDirectory test below is what decides.
            f.mkdirs();
            if (f.isDirectory()) {
                // localDir changes only when the folder really exists; otherwise files go to the
                // base local folder and no error code is set.
                localDir = tempDir;
            }
        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
        }
    }

    /*****************************
     * Method name: makeRemoteSubdirectory
     *****************************/
    void makeRemoteSubdirectory() {
        try {
            // Built the same way as the local subfolder name, but joined with "/" because remote
            // paths use forward slashes whatever the local system uses.
            String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
            String tempDir = this.remoteDir + "/" + subdirname;

            try {
                sftpChannel.makeDirectory(tempDir);
            }
            catch (Exception e) {
                // directory may already exist; verified by opening it below
            }

            // If the folder neither existed nor could be made, this throws, the outer catch logs
            // it, and remoteDir keeps its base value.
            SftpFile f = sftpChannel.openDirectory(tempDir);

            if (f.isDirectory()) {
                remoteDir = tempDir;
            }
        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
        }
    }

    /*****************************
     * Method name: closeSession
     *****************************/
    private void closeSession() {
        // Both steps are guarded for null, because a failed logon may leave either client unset,
        // and any exception from quit is caught so that disconnect still runs.
        try {
            if (this.sftpClient != null) {
                this.sftpClient.quit();
            }
        }
        catch (Exception e) {
            Log.debug(e);
        }

        try {
            if (this.sshClient != null) {
                this.sshClient.disconnect();
            }
        }
        catch (Exception e) {
            Log.debug(e);
        }
    }

    /*****************************
     * Method name: getExitCode
     *****************************/
    public int getExitCode() {
        // Reads the code that run stored; read it after the thread has finished, for example after
        // join, to get the final value.
        return exitCode;
    }

}
