/*
 * Uploads a local directory tree to an FTP server, one file at a time, as an observer of a
 * FileWalker. startFileWalker registers this object and walks localDir, and the walker hands each
 * visited File to update. For each file, update checks the stop request and the connection, then
 * applies the folder and name filters and any rename or suffix. It builds the remote path,
 * creating remote directories as needed, and applies the date and newness checks. It then uploads
 * the file and runs the optional follow-ups: temp-name rename, CSV row, MFMT, timestamp reset,
 * chmod, log line, local and remote backup, staging and source deletion. Counters and '#'-joined
 * name buffers build up across calls, and transferMode and listStyle must be non-null before
 * walking because update calls equals on both.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * Each instance carries the settings and running statistics for one upload walk; the walker
 * reaches it only through the Observer callback.
 */
public class FtpPutDirTree implements Observer {

    FTPFile[] cacheDirListing;
    String cacheDirName = "initialInvalidDirectoryName";
    /**
     * comparisonType, dateValue and periodType are passed unchanged to FtpUtilities.daysVerify,
     * and only when dateBased is true.
     */
    String comparisonType;
    String dateValue;
    String permissions;
    int exitCode;
    /**
     * Matched against the full parent directory path of each file, not just the folder name; the
     * constructors set it to "".
     */
    String folderFilter;
    /**
     * "Main" appends the suffix to the uploaded name only, "Backup" to the backup names only, and
     * "Both" to both; any other value leaves both names unchanged.
     */
    String appendToWhichFile;
    String line = Paths.line;
    /**
     * Funnel counters: files whose parent passed the folder filter, then the name filter, then the
     * date check, then the newness checks.
     */
    int passFolderFilter = 0;
    int passDate;
    int passName;
    int passNew;
    String periodType;
    /**
     * Counts uploads whose final rename from the temporary name failed; those files stay under the
     * temporary name.
     */
    int tempFailRename;


    // File modification stats.
    StringBuffer filenames100 = new StringBuffer();
    /**
     * Every name buffer uses the same format, "#a^#b^#c": the first entry gets "#" and each later
     * one "^#".
     */
    StringBuffer failedFilenames = new StringBuffer();
    StringBuffer failedLocalBackupFilenames = new StringBuffer();
    StringBuffer failedRemoteBackupFilenames = new StringBuffer();
    StringBuffer failedDeleteSourceFilenames = new StringBuffer();
    StringBuffer failedStagingFilenames = new StringBuffer();

    FTPClient ftp;
    String localDir;
    String remoteDir;
    String fileFilter;
    String appendToFilename;
    boolean includeSubdirs;
    boolean backupLocal;
    String locBackDir;
    boolean backupRemote;
    String remBackDir;
    boolean useStaging;
    String stagingDir;
    boolean tempFile;
    String tempExt;
    boolean dateBased;
    boolean logTransfer;
    boolean delSource;
    boolean transferNew;
    int offset;
    boolean transferNewLog;
    String listStyle;
    String maintainTimestamp;
    String resetTimestamp;
    boolean taskLog;
    File taskLogFile;
    CopyStreamListener listener;
    FileWalker fw;
    /**
     * Counts every successful upload, including those whose later steps failed; only the first 100
     * names go into filenames100.
     */
    int filesXfered;
    int locBackup;
    int locFailBackup;
    int remBackup;
    int remFailBackup;
    int sourceDeleted;
    int sourceFailDeleted;
    int staged;
    int stagedFail;
    /**
     * Incremented for each regular file reported, before any filter runs, so directories are not
     * counted.
     */
    int totalFiles;
    private TaskStopper taskStopper;
    String renameFileFilter;
    String transferMode;
    /**
     * Counts uploads where putFile returned false; those files get no follow-up steps and are
     * never deleted.
     */
    int failXfers;

    /**
     * Full constructor that takes every setting; transferMode and taskStopper are not among them
     * and must be set by their setters.
     */
    FtpPutDirTree(FTPClient ftp, String localDir, String remoteDir, String fileFilter,
            String appendToFilename, boolean includeSubdirs, boolean backupLocal,
            String locBackDir, boolean backupRemote, String remBackDir, boolean useStaging,
            String stagingDir, boolean tempFile, String tempExt, boolean dateBased,
            String comparisonType, String dateValue, String periodType, boolean logTransfer,
            boolean delSource, boolean transferNew, int offset,
            boolean transferNewLog, String listStyle, String maintainTimestamp,
            String resetTimestamp, String permissions, boolean taskLog, File taskLogFile) {
        this.ftp = ftp;
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        this.fileFilter = fileFilter;
        this.appendToFilename = appendToFilename;
        this.includeSubdirs = includeSubdirs;
        this.backupLocal = backupLocal;
        this.locBackDir = locBackDir;
        this.backupRemote = backupRemote;
        this.remBackDir = remBackDir;
        this.useStaging = useStaging;
        this.stagingDir = stagingDir;
        this.tempFile = tempFile;
        this.tempExt = tempExt;
        this.dateBased = dateBased;
        this.comparisonType = comparisonType;
        this.dateValue = dateValue;
        this.periodType = periodType;
        this.logTransfer = logTransfer;
        this.delSource = delSource;
        this.transferNew = transferNew;
        this.offset = offset;
        this.transferNewLog = transferNewLog;
        this.listStyle = listStyle;
        this.maintainTimestamp = maintainTimestamp;
        this.resetTimestamp = resetTimestamp;
        this.permissions = permissions;
        this.taskLog = taskLog;
        this.taskLogFile = taskLogFile;
        this.exitCode = 0;
        this.listener = null;
        this.folderFilter = "";
        this.renameFileFilter = "";

        // With "Both" as default, a non-empty appendToFilename changes the uploaded name and both
        // backup names alike.
        appendToWhichFile = "Both";

        passNew = 0;
        passName = 0;
        passDate = 0;
        filesXfered = 0;
        totalFiles = 0;

    }

    /**
     * Minimal constructor for a plain recursive upload: no filters, backups, staging, date check
     * or deletion, with newness checking on. Since taskLogFile is null, the logTransfer=true
     * default writes no log line.
     */
    public FtpPutDirTree(FTPClient ftp, String localDir, String remoteDir,
            CopyStreamListener listener, String listStyle) {
        this.ftp = ftp;
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        fileFilter = "";
        appendToFilename = "";
        includeSubdirs = true;
        backupLocal = false;
        locBackDir = "";
        backupRemote = false;
        remBackDir = "";
        useStaging = false;
        stagingDir = "";
        tempFile = false;
        tempExt = "";
        dateBased = false;
    comparisonType = "";
    dateValue = "";
    periodType = "";
        logTransfer = true;
        delSource = false;
        transferNew = true;
        transferNewLog = false;
        this.listener = listener;
        this.listStyle = listStyle;
        maintainTimestamp = "false";
        resetTimestamp = "false";
    permissions = "";
        taskLog = false;
        taskLogFile = null;
        exitCode = 0;
        folderFilter = "";
        renameFileFilter = "";
        appendToWhichFile = "Both";
    }

    /**
     * Both walk arguments are localDir, so the walk root and the base directory coincide; any
     * exception from the walk is logged here and not rethrown.
     */
    public void startFileWalker() {
        try {
            fw = new FileWalker();
            fw.addObserver(this);
            fw.walk(new File(localDir), new File(localDir), includeSubdirs);
        } catch (Exception e) {
            Log.debug(e);
            String error = e.getLocalizedMessage();
            Log.log(Log.out, error);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            // Checked once per reported entry, so a stop request takes effect at the next file;
            // the file in hand is not processed.
            if (taskStopper != null && taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
                fw.stopWalking();
                taskStopper.setTaskStopped(true);
            } else {
                try {
                    // Stops the walk when the client is null or disconnected, so no further files
                    // are attempted over a dead connection; an exception from the check is treated
                    // the same way.
                    if ((ftp == null) || !ftp.isConnected()) {
                        fw.stopWalking();
                        outputData("Connection closed. Stopping task");
                        return;
                    }
                } catch (Exception e) {
                    outputData("Connection closed. Stopping task");
                    fw.stopWalking();
                    return;
                }
                boolean deleteThisSourceFile = true;
                File f = (File) arg;
                if (f.isFile()) {
                    totalFiles++;
                    File parent = f.getParentFile();
                    // A null parent skips the folder filter entirely; otherwise the parent path
                    // must match folderFilter before the name filter is even tried.
                    if (parent == null || FilenameFilter.accept(parent.getPath(), folderFilter)) {
                        passFolderFilter++;
                        if (FilenameFilter.accept(f.getName(), fileFilter)) {
                            passName++;
                            String localPath = f.getPath();
                            String fileName = f.getName();
                            // Renaming runs before any suffix is appended, and it uses fileFilter
                            // as the source pattern and renameFileFilter as the target pattern; an
                            // empty renameFileFilter disables it.
                            if (renameFileFilter.length() > 0) {
                                fileName = new RenameCode().getRenameFilename(fileName,
                                        fileFilter, renameFileFilter);
                            }
			    //set file names for main output and remote backup
			    String backupFilename = fileName;
			    // For example, with suffix "_x", "a.txt" under "Main" uploads under the suffixed
			    // name and backs up as "a.txt"; under "Backup" it is the other way round.
			    if (appendToWhichFile.equals("Main")) {
				//append to main, remote backup keeps fileName
				fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
			    } else if (appendToWhichFile.equals("Backup")) {
				//append to remote backup only
				backupFilename = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
			    } else if (appendToWhichFile.equals("Both")) {
				//append to both
				fileName =
				    AppendFilenameCode.appendToFilename(fileName, appendToFilename);
				backupFilename = fileName;
			    }
                            // Flat default, used as-is when subdirectories are off: the file lands
                            // directly in remoteDir.
                            String remotePath = remoteDir + "/" + fileName;
                            String targetDir = remoteDir;
                            // In names-only listing mode the path is just the name, relative to
                            // the server's current directory; with includeSubdirs it is replaced
                            // by the full path below anyway.
                            if (listStyle.equals(FtpDirectoryListParser.NAMES_ONLY_LISTING)) {
                                outputData(Messages.getString("FtpGetDirTree.nameOnlyModeMsg") + fileName);
                                remotePath = fileName;
                            }
                            if (includeSubdirs) {
                                // get the path including Directory separators
                                String parentDir = f.getParent();
                                // Derives the part of the parent path below localDir; for example,
                                // localDir "/data/in" and parent "/data/in/a/b" give relDir
                                // "/a/b", and a file directly in localDir gives "".
                                int len = localDir.length();
                                int len1 = parentDir.length();
                                String relDir = "";
                                if (len > -1 && len < len1) {
                                    relDir = parentDir.substring(len);
                                }
				// Local separators become "/" for the server, so on Windows "\a\b" turns into
				// "/a/b".
				relDir = UtilityMethods.replaceString(relDir, File.separator, "/");
				// Covers a localDir ending in a separator: "/data/in/" with parent "/data/in/a"
				// yields "a", which becomes "/a".
				if (relDir.length() > 0 && !relDir.startsWith("/"))
				    relDir = "/" + relDir;

                                targetDir = remoteDir + relDir;
                                remotePath = targetDir + "/" + fileName;
                                // Check and create remote directories level by level.
				String tmpDir = remoteDir;
				ftp.makeDirectory(tmpDir);
				if (tmpDir.endsWith("/"))
				    tmpDir = tmpDir.substring(0,tmpDir.length()-1);
				// For remoteDir "/up" and relDir "/a/b" this creates "/up", "/up/a" and "/up/a/b";
				// empty tokens, such as the one before a leading "/", are skipped.
				ArrayList dirs = UtilityMethods.getTokens(relDir, "/");
				for (int i=0; i< dirs.size(); i++) {
				    if (!((String)dirs.get(i)).equals("")) {
					tmpDir = tmpDir+"/"+(String)dirs.get(i);
					tmpDir = UtilityMethods.replaceString(tmpDir, "//", "/");
					ftp.makeDirectory(tmpDir);
				    }
				}
                            }
			    // Collapses doubled slashes, such as "/" + "/" + name from a remoteDir of "/",
			    // before any server command uses the path.
			    remotePath = UtilityMethods.replaceString(remotePath, "//", "/");
                            Date modified = new Date();
                            modified.setTime(f.lastModified());
                            // The local last-modified time is the date tested; with dateBased
                            // false every file passes.
                            if (!dateBased || (new FtpUtilities()).daysVerify(modified, dateValue,
                                    comparisonType, periodType, taskLogFile)) {
                                passDate++;
                                // The remote newness test is skipped in names-only mode or when
                                // transferNew is off; otherwise newRemFile decides using
                                // targetDir, the listing style and the time offset.
                                if (listStyle.equals(FtpDirectoryListParser.NAMES_ONLY_LISTING) ||
                                        !transferNew ||
                                        (new FtpUtilities()).newRemFile(ftp, modified, targetDir, remotePath, listStyle,
                                        offset, taskLogFile)) {
                                    // A further newness test against the task's own log: a file
                                    // the log shows as not modified since its last record is
                                    // skipped with a message and not counted in passNew.
                                    if (taskLogFile != null && transferNewLog &&
                                            !(new FtpLogger(taskLogFile.getName())).sourceModified(localPath, modified)) {
                                        outputData(localPath + Messages.getString("FtpPutDirTree.locFileNotModMsg"));
                                    } else {
                                        passNew++;
                                        String origPath = "";
                                        // With tempFile on, the upload goes to name+tempExt and is
                                        // renamed to the real name only after it succeeds;
                                        // origPath keeps the real name.
                                        if (tempFile) {
                                            origPath = remotePath;
                                            remotePath = remotePath + tempExt;
                                        }
					// Auto mode picks the file type from the name for each file before the put;
					// other modes leave the client's current type as it is.
					if (transferMode.equals(FtpTask.AUTO_MODE)) {
					    int txType = FtpUtilities.getAutoTransferMode(fileName);
					    ftp.setFileType(txType);
					}
                                        boolean goodTransfer = (new FtpUtilities()).putFile(ftp,
						localPath, remotePath, listener, f.length(), taskLogFile);
                                        // A failed upload records the name and skips everything in
                                        // the else branch, so no backup, staging or source
                                        // deletion happens for this file.
                                        if (!goodTransfer) {
                                            failXfers++;
                                            if (failedFilenames.length() == 0) {
                                                failedFilenames.append("#" + fileName);
                                            } else {
                                                failedFilenames.append("^#" + fileName);
                                            }
                                        } else {
                                            if (tempFile) {
                                                // Removes any existing file at the final name before
                                                // the rename; the delete result is not checked, so a
                                                // missing target does not matter.
                                                ftp.deleteFile(origPath);
                                                if (ftp.rename(remotePath, origPath)) {
                                                    outputData(Messages.getString("FtpGetDirTree.renamedMsg") +
                                                            remotePath + Messages.getString("FtpGetDirTree.toMsg") + origPath);
                                                    remotePath = origPath;
                                                } else {
                                                    outputData(Messages.getString("FtpGetDirTree.failRenErrMsg") +
                                                            remotePath + Messages.getString("FtpGetDirTree.toMsg") + origPath);
                                                    outputData(ftp.getReplyString());
                                                    // After a failed rename, remotePath still holds the
                                                    // temporary name, so MFMT, chmod, staging and
                                                    // logging act on that name. The local source is also
                                                    // kept.
                                                    deleteThisSourceFile = false;
                                                    tempFailRename++;
                                                }
                                            }
                                            filesXfered++;
                                            // Only the first 100 uploaded names are kept: the
                                            // 101st success raises filesXfered to 101 and adds
                                            // nothing.
                                            if (filesXfered < 101) {
                                                if (filenames100.length() == 0) {
                                                    filenames100.append("#" + fileName);
                                                } else {
                                                    filenames100.append("^#" + fileName);
                                                }
                                            }

                                            if (taskLogFile != null) {
                                                // One CSV per task log, in the variables folder;
                                                // each row holds the local name, local path, remote
                                                // name and remote path.
                                                CSVApi csv = new CSVApi(new File(Paths.VARIABLES_FOLDER +
                                                        File.separator + "ARRAY--" + taskLogFile.getName() +
                                                        "--TransferredFiles"));
                                                csv.AddRow(new String[]{new File(localPath).getName(),
                                                            localPath, fileName, remotePath});
                                            }

                                            if (maintainTimestamp.equals("true")) {
                                                // MFMT takes the UTC yyyyMMddHHmmss stamp of the
                                                // local modified time; the server's reply is logged
                                                // whether or not it accepted the command.
                                                String mfmtTime = getMfmtTime(modified);
                                                ftp.sendCommand("MFMT " + mfmtTime + " " + remotePath);
                                                outputData(ftp.getReplyString());
                                            }

                                            if (resetTimestamp.equals("true")) {
                                                try {
                                                    // Reads the server's timestamp by listing targetDir
                                                    // and looking up fileName. If the temp rename
                                                    // failed, no match is found, the lookup returns null
                                                    // and the exception branch reports the failure. The
                                                    // `modified` value is replaced, so the later log
                                                    // line records the server time.
                                                    modified = getFtpFile(targetDir, fileName).getTimestamp().getTime();
                                                    DateFormat df = DateFormat.getDateTimeInstance();
                                                    if (f.setLastModified(modified.getTime())) {
                                                        outputData(Messages.getString("FtpPutDirTree.resetLocTimestampMsg") +
                                                                localPath + " : " + df.format(modified));
                                                    } else {
                                                        outputData(Messages.getString("FtpPutDirTree.failResetLocTimestampMsg") +
                                                                localPath);
                                                    }
                                                } catch (Exception e) {
                                                    outputData(Messages.getString("FtpPutDirTree.failRemTimestampMsg") +
                                                            fileName);
                                                    Log.debug(e);
                                                }
                                            }

                                            // Only a value of exactly three characters, such as
                                            // "644", triggers SITE CHMOD; an empty string or any
                                            // other length skips it.
                                            if (permissions.length() == 3) {
						String command = "SITE CHMOD "+permissions+" "+remotePath;
						outputData(Messages.getString("FtpPutDirTree.sendSiteCommMsg")+command);
						ftp.sendCommand(command);
						outputData(Messages.getString("FtpPutDirTree.commRepMsg")+ftp.getReplyString());
					    }

                                            if (taskLogFile != null && logTransfer) {
                                                DateFormat df = DateFormat.getDateTimeInstance();
                                                // Fields are joined by "|*|": operation, local path,
                                                // remote path, modified time, upload time and size
                                                // in bytes; this local shadows the `line` field.
                                                String line = "Put|*|" + localPath + "|*|" + remotePath + "|*|" +
                                                        df.format(modified) + "|*|" + df.format(new Date()) +
                                                        "|*|" + new Long(f.length()).toString();
                                                (new FtpLogger(taskLogFile.getName())).appendFtpLog(line);
                                            }
                                            if (backupLocal) {
                                                // Backups use backupFilename, so the suffix rule
                                                // from appendToWhichFile applies; a failed copy
                                                // keeps the source file from being deleted.
                                                String backupPath = locBackDir + File.separator + backupFilename;
                                                if ((new CopyFile()).copyFile(localPath, backupPath, taskLogFile)) {
                                                    outputData(Messages.getString("FtpGetDirTree.locFileBackupMsg") +
                                                            backupPath);
                                                    locBackup++;
                                                } else {
                                                    outputData(Messages.getString("FtpGetDirTree.failBackLocFileMsg") +
                                                            backupPath);
                                                    deleteThisSourceFile = false;
                                                    locFailBackup++;
                                                    if (failedLocalBackupFilenames.length() == 0) {
                                                        failedLocalBackupFilenames.append("#" + fileName);
                                                    } else {
                                                        failedLocalBackupFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }
                                            if (backupRemote) {
                                                String backupPath = remBackDir + "/" + backupFilename;
                                                // The remote backup is a second upload from the
                                                // local file, not a copy made on the server, so it
                                                // costs a full extra transfer.
                                                boolean rt = (new FtpUtilities()).putFile(ftp, localPath, backupPath, listener, f.length(), taskLogFile);
                                                if (rt) {
                                                    remBackup++;
                                                    outputData("File remotely backed up to: " + backupPath);
                                                } else {
                                                    remFailBackup++;
                                                    outputData("Failed to remotely backup to: " + backupPath);
                                                    deleteThisSourceFile = false;
                                                    if (failedRemoteBackupFilenames.length() == 0) {
                                                        failedRemoteBackupFilenames.append("#" + fileName);
                                                    } else {
                                                        failedRemoteBackupFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }
                                            if (useStaging) {
                                                // Staging moves the uploaded file by server rename
                                                // to stagingDir under the main name, not
                                                // backupFilename; on failure the file stays at
                                                // remotePath.
                                                String stagingPath = stagingDir + "/" + fileName;
                                                boolean rt = ftp.rename(remotePath, stagingPath);
                                                if (rt) {
                                                    outputData(Messages.getString("FtpPutDirTree.stagingMsg") +
                                                            stagingPath);
                                                    staged++;
                                                } else {
                                                    outputData(Messages.getString("FtpPutDirTree.stagingFailMsg") +
                                                            stagingPath);
                                                    deleteThisSourceFile = false;
                                                    stagedFail++;
                                                    if (failedStagingFilenames.length() == 0) {
                                                        failedStagingFilenames.append("#" + fileName);
                                                    } else {
                                                        failedStagingFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }
                                            // The source is deleted only if deletion is on and
                                            // every enabled step above succeeded (temp rename,
                                            // local backup, remote backup and staging).
                                            if (delSource && deleteThisSourceFile) {
                                                if (f.delete()) {
                                                    outputData(Messages.getString("FtpPutDirTree.locFileDelMsg") + localPath);
                                                    sourceDeleted++;
                                                } else {
                                                    outputData(Messages.getString("FtpTask.failDelMsg") + localPath);
                                                    sourceFailDeleted++;
                                                    if (failedDeleteSourceFilenames.length() == 0) {
                                                        failedDeleteSourceFilenames.append("#" + fileName);
                                                    } else {
                                                        failedDeleteSourceFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Reached when the newness check finds the remote copy is not
                                    // older, so the file is skipped without upload.
                                    outputData(remotePath + Messages.getString("FtpGetDirTree.newFileExistMsg"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.debug(e);
            String error = e.getLocalizedMessage();
            Log.log(Log.out, error);
        }
    }

    /**
     *  Formats the given date as a yyyyMMddHHmmss stamp for the MFMT command.
     *  Returns an empty string if formatting fails.
     */
    public String getMfmtTime(Date modified) {
        // The result is 14 digits, yyyyMMddHHmmss. Single-digit fields get a leading zero, so hour
        // 9 becomes "09" and month index 2 becomes "03". Fields are read in UTC. The method
        // returns "" if anything throws.
        String retval = "";
        try {
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            cal.setTime(modified);
            String yyyy = Integer.toString(cal.get(Calendar.YEAR));
            String MM = Integer.toString(cal.get(Calendar.MONTH) + 1);
            if (MM.length() == 1) {
                MM = "0" + MM;
            }
            String dd = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
            if (dd.length() == 1) {
                dd = "0" + dd;
            }
            String hh = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
            if (hh.length() == 1) {
                hh = "0" + hh;
            }
            String mm = Integer.toString(cal.get(Calendar.MINUTE));
            if (mm.length() == 1) {
                mm = "0" + mm;
            }
            String ss = Integer.toString(cal.get(Calendar.SECOND));
            if (ss.length() == 1) {
                ss = "0" + ss;
            }
            retval = yyyy + MM + dd + hh + mm + ss;
        } catch (Exception e) {
            Log.debug(e);
        }
        return retval;
    }

    /**
     * Messages go to the task log when one is set, otherwise to the general log; logging errors
     * are swallowed so they never interrupt a transfer.
     */
    public void outputData(String out) {
        try {
            if (taskLogFile != null) {
                Log.log(taskLogFile, out);
            } else {
                Log.log(Log.out, out);
            }
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * Lists the directory anew on each call, using the configured listing style, and returns the
     * first entry whose name matches exactly. On a listing error or no match it logs and returns
     * null, so callers must handle null.
     */
    public FTPFile getFtpFile(String dir, String filename) {
        try {
            FtpDirectoryListParser fp = new FtpDirectoryListParser(ftp, dir, listStyle);
            FTPFile[] dirContent = fp.getFileList();
            for (int i = 0; i < dirContent.length; i++) {
                if (dirContent[i].getName().equals(filename)) {
                    return dirContent[i];
                }
            }
        } catch (Exception e) {
            Log.debug(e);
            String error = e.getLocalizedMessage();
            Log.log(Log.out, error);
            Log.log(taskLogFile, error);

        }
        Log.log(Log.out, Messages.getString("FtpGetDirTree.noFileInfoMsg") + filename);
        return null;
    }


    /**
     * Must be called before walking: update compares transferMode on every file that reaches the
     * upload step.
     */
    public final void setTransferMode(String transferMode) {
	this.transferMode = transferMode;
    }

    public final void setAppendToFilename(String appendToFilename) {
        this.appendToFilename = appendToFilename;
    }

    public final void setBackupLocal(boolean backupLocal) {
        this.backupLocal = backupLocal;
    }

    public final void setBackupRemote(boolean backupRemote) {
        this.backupRemote = backupRemote;
    }

    public final void setComparisonType(String s) {
        comparisonType = s;
    }

    public final void setDateBased(boolean dateBased) {
        this.dateBased = dateBased;
    }

    public final void setDateValue(String s) {
        dateValue = s;
    }

    public final void setDelSource(boolean delSource) {
        this.delSource = delSource;
    }

    public final void setListStyle(String listStyle) {
        this.listStyle = listStyle;
    }

    public final void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public final void setLocBackDir(String locBackDir) {
        this.locBackDir = locBackDir;
    }

    /**
     * Overwrites the running local-backup counter; calling it during a walk changes the totals
     * reported afterwards.
     */
    public final void setLocBackup(int locBackup) {
        this.locBackup = locBackup;
    }

    public final void setLocFailBackup(int locFailBackup) {
        this.locFailBackup = locFailBackup;
    }

    public final void setLogTransfer(boolean logTransfer) {
        this.logTransfer = logTransfer;
    }

    public final void setMaintainTimestamp(String maintainTimestamp) {
        this.maintainTimestamp = maintainTimestamp;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final void setPassDate(int passDate) {
        this.passDate = passDate;
    }

    public final void setPeriodType(String s) {
        periodType = s;
    }

    public final void setRemBackDir(String remBackDir) {
        this.remBackDir = remBackDir;
    }

    public final void setRemoteDir(String remoteDir) {
        this.remoteDir = remoteDir;
    }

    public final void setStagingDir(String stagingDir) {
        this.stagingDir = stagingDir;
    }

    public final void setIncludeSubDirs(boolean includeSubDirs) {
        this.includeSubdirs = includeSubDirs;
    }

    public final void setTaskLog(boolean taskLog) {
        this.taskLog = taskLog;
    }

    public final void setTaskLogFile(File taskLogFile) {
        this.taskLogFile = taskLogFile;
    }

    public final void setTempExt(String tempExt) {
        this.tempExt = tempExt;
    }

    public final void setTempFile(boolean tempFile) {
        this.tempFile = tempFile;
    }

    public final void setTransferNew(boolean transferNew) {
        this.transferNew = transferNew;
    }

    public final void setTransferNewLog(boolean transferNewLog) {
        this.transferNewLog = transferNewLog;
    }

    public final void setCopyStreamListener(CopyStreamListener listener) {
        this.listener = listener;
    }

    public final void setUseStaging(boolean useStaging) {
        this.useStaging = useStaging;
    }

    /**
     * Applied to the full parent path of each file; the constructors initialise it to "".
     */
    public void setFolderFilter(String folderFilter) {
        this.folderFilter = folderFilter;
    }

    /**
     * A non-empty value turns on renaming of uploaded names, with fileFilter as the source
     * pattern.
     */
    public void setRenameFileFilter(String renameFileFilter) {
        this.renameFileFilter = renameFileFilter;
    }

    /**
     * With no stopper set, the walk runs until it finishes or the connection drops.
     */
    public void setTaskStopper(TaskStopper taskStopper) {
        this.taskStopper = taskStopper;
    }

    /**
     * Expected values are "Main", "Backup" or "Both"; any other value disables the suffix for all
     * names.
     */
    public void setAppendToWhichFile(String value) {
        appendToWhichFile = value;
    }

    /**
     * @param fileFilter The fileFilter to set.
     */
    public void setFileFilter( String fileFilter ) {
        // Used both to select files by name and as the source pattern when renameFileFilter is
        // set.
        this.fileFilter = fileFilter;
    }
}
