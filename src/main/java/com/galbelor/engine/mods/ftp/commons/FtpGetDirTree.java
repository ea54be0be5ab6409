/*
 * Downloads files from a remote FTP directory tree into a local folder, one file at a time, as an
 * Observer of a FileWalkerFtp. startFileWalker registers this object and starts the walk, and the
 * walker calls update for each entry it finds. update splits the entry into directory and name and
 * looks up its FTPFile through getFtpFile, which reuses the last directory listing. It passes the
 * file through folder, name, date, local-newness and log-based checks, builds the local path,
 * downloads the file (optionally under a temporary extension), and then records it, backs it up,
 * stages it and deletes the source. Counters and "^#"-joined name buffers are shared state that
 * grows across update calls, and the setters must be applied before the walk starts.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * None of the counters or failure buffers are reset by any method, so a second walk on the same
 * instance adds to the totals of the first.
 */
public class FtpGetDirTree implements Observer
{
    /**
     * Names the remote directory whose listing is held in cacheDirListing; the starting value is
     * there only so that the first lookup misses and fetches a fresh listing.
     */
    String cacheDirName = "initialInvalidDirectoryName";
    /**
     * Reused while consecutive lookups ask for the same directory string, so a folder of many
     * files is listed once per run of entries rather than once per file.
     */
    FTPFile[] cacheDirListing;

    String line = Paths.line;
    /**
     * Counts files whose remote directory path passed folderFilter; it is never below passName.
     */
    int passFolderFilter = 0;
    /**
     * Names of the first 100 transferred files, joined as "#a.txt^#b.txt".
     */
    StringBuffer filenames100 = new StringBuffer();

    /**
     * Each failure buffer uses the same format: the first name is prefixed "#" and later ones
     * "^#", so failures of a.txt and b.txt give "#a.txt^#b.txt".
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
	/**
	 * When true, the download is written to the local path plus tempExt and renamed to the real
	 * name only after it succeeds.
	 */
	boolean tempFile;
	String tempExt;
    boolean dateBased;
    String comparisonType;
    String dateValue;
    String periodType;
    boolean logTransfer;
    boolean delSource;
    boolean transferNew;
    /**
     * Passed to FtpUtilities.newLocFile as the time margin when comparing the remote timestamp
     * with an existing local file.
     */
    int offset;
    boolean transferNewLog;
    String listStyle;
	/**
	 * Kept as a String and compared with "true" by String.equals, so only that exact lowercase
	 * value turns the timestamp copy on.
	 */
	String maintainTimestamp;
    boolean taskLog;
    File taskLogFile;
    int exitCode;
    CopyStreamListener listener;
    /**
     * Counts downloads that FtpUtilities.getFile reported as failed; their names go to
     * failedFilenames.
     */
    int failXfers;

    /**
     * Outcome counters for the steps after a download: local backup, remote backup, staging,
     * source deletion and temporary-file rename.
     */
    int locBackup;
    int locFailBackup;
    int remBackup;
    int remFailBackup;
    int staged;
    int stagedFail;
    int sourceDeleted;
    int sourceFailDeleted;
    int tempFailRename;

    /**
     * Matched by FilenameFilter.accept against the whole remote directory path, not against a
     * single folder name.
     */
    String folderFilter;
    String renameFileFilter;
    /**
     * "Main" appends only to the local name, "Backup" only to the backup name, "Both" to both; any
     * other value leaves both names unchanged.
     */
    String appendToWhichFile;

    /**
     * Kept as a field so update can call stopWalking when a stop is requested or the connection is
     * lost.
     */
    FileWalkerFtp fw;
    /**
     * Set only by setTransferMode and compared with FtpTask.AUTO_MODE for every file that reaches
     * the download step; if it was never set, that comparison throws, the outer catch in update
     * logs it, and the file is skipped.
     */
    String transferMode;

    /**
     * totalFiles counts every entry that is a file; passName, passDate and passNew count those
     * surviving each later check in turn, so totalFiles >= passFolderFilter >= passName >=
     * passDate >= passNew, and filesXfered never exceeds passNew.
     */
    int passNew;
    int passName;
    int passDate;
    int filesXfered;
    int totalFiles;

	/**
	 * Optional; while it is null the stop check in update is skipped.
	 */
	private TaskStopper taskStopper;

    /**
     * Constructor
     * @param ftp
     *            FTPClient
     * @param localDir
     *            Local directory
     * @param remoteDir
     *            Remote directory
     * @param fileFilter
     *            Filename filter
     * @param appendToFilename
     *            Filename to append
     * @param subDirs
     *            Include subfolders
     * @param backupLocal
     *            Backup locally
     * @param locBackDir
     *            Local backup directory
     * @param backupRemote
     *            Backup remotely
     * @param remBackDir
     *            Remote backup directory
     * @param dateBased
     *            File is included/excluded based on a time period parameter
     * @param comparisonType
     *            File is included or excluded
     * @param dateValue
     *            Value used as time period parameter
     * @param periodType
     *            Time period parameter type such as days, hours, minutes, etc
	 * @param useStaging
	 *            Use intermediate staging directory for transfers
	 * @param stagingDir
	 *            Staging directory for transfers
	 * @param tempFile
	 *            Use temporary files for transferring new files
	 * @param tempExt
	 *            Extension appended to temporary files
     * @param logTransfer
     *            Log the file transfer
     * @param delSource
     *            Delete the source file
     * @param transferNew
     *            Transfer only new files
     * @param offset
     *            Time margin for deciding on whether to transfer an existing file
     * @param transferNewLog
     *            Transfer only new file as based on log entry
     * @param listStyle
     *            Directory list parsing engine to use
     * @param taskLog
     *            Log information to file
     * @param listener
     *            To monitor the transfer
     */
    FtpGetDirTree(FTPClient ftp, String localDir, String remoteDir, String fileFilter, String appendToFilename,
            boolean subDirs, boolean backupLocal, String locBackDir, boolean backupRemote, String remBackDir,
            boolean useStaging, String stagingDir, boolean tempFile, String tempExt, boolean dateBased, String comparisonType, String dateValue,
            String periodType, boolean logTransfer, boolean delSource, boolean transferNew, int offset,
            boolean transferNewLog, String listStyle, String maintainTimestamp, boolean taskLog, CopyStreamListener listener,
            File taskLogFile)
    {
        // Unlike the public constructor, this one takes every option at once, but transferMode is
        // still left unset and must be supplied through setTransferMode.
        this.ftp = ftp;
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        this.fileFilter = fileFilter;
        this.appendToFilename = appendToFilename;
        this.includeSubdirs = subDirs;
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
        this.taskLog = taskLog;
        this.taskLogFile = taskLogFile;
        this.exitCode = 0;
        this.listener = listener;

        // These three are not constructor parameters: the filters start empty and the append mode
        // starts as "Both" until the matching setters are called.
        folderFilter = "";
        renameFileFilter = "";
        appendToWhichFile = "Both";

        passNew = 0;
        passName = 0;
        passDate = 0;
        filesXfered = 0;
        totalFiles = 0;
    }

    /**
     * Constructor
     *
     * @param ftp
     *            FTP connection
     * @param localDir
     *            Local storage directory
     * @param remoteDir
     *            Remote storage directory
     * @param listener
     *            To monitor the transfer
     * @param listStyle
     *            List engine to use
     */
    public FtpGetDirTree(FTPClient ftp, String localDir, String remoteDir, CopyStreamListener listener, String listStyle)
    {
        // Defaults: walk subfolders, log transfers, download only files that newLocFile accepts
        // against the local copy, and leave backups, staging, temporary files, date filtering,
        // renaming and source deletion off.
        this.ftp = ftp;
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        this.listener = listener;
        this.fileFilter = "";
        this.appendToFilename = "";
        this.includeSubdirs = true;
        this.backupLocal = false;
        this.locBackDir = "";
        this.backupRemote = false;
        this.remBackDir = "";
        this.useStaging = false;
        this.stagingDir = "";
        this.tempFile = false;
        this.tempExt = "";
        this.dateBased = false;
        this.comparisonType = "";
        this.dateValue = "";
        this.periodType = "";
        this.logTransfer = true;
        this.delSource = false;
        // With this on, an existing local file that newLocFile rejects is not downloaded again and
        // a newFileExistMsg line is written instead.
        this.transferNew = true;
        this.offset = 0;
        this.transferNewLog = false;
        this.listener = listener;
        this.listStyle = listStyle;
        this.maintainTimestamp = "false";
        this.taskLog = false;
        // With no task log file, outputData writes to Log.out, and the CSV record, the transfer
        // log line and the log-based change check are all skipped.
        this.taskLogFile = null;
        this.exitCode = 0;

        folderFilter = "";
        renameFileFilter = "";
        appendToWhichFile = "Both";
    }

    /**
     * Start file walker
     */
    public void startFileWalker()
    {
        // The walker is created before walk so that update can stop it; an exception from the walk
        // is logged to the console and the task log and is not rethrown to the caller.
        try
        {
            fw = new FileWalkerFtp();
            fw.addObserver(this);
            // The walker lists through the same FTPClient that update downloads with, using the
            // same list style.
            fw.walk(remoteDir, includeSubdirs, ftp, listStyle);
        }
        catch (Exception e)
        {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
        }
    }

    /**
     * Update after a remote file is found
     * @param o
     *                FileWalker object
     * @param arg
     *            File path and name
     */
    public void update(Observable o, Object arg)
    {
        // Starts true and is cleared by a failed temporary rename, backup or staging step, so the
        // remote file is deleted only when every enabled step after the download succeeded.
        boolean deleteThisSourceFile = true;

        try
        {
			//stop walking if the task was asked to stop
			if(taskStopper != null && taskStopper.checkPoint() == taskStopper.SHOULD_STOP){
				// Checked at the start of each entry; marking the task stopped lets the owner of
				// taskStopper see that the walk ended early.
				fw.stopWalking();
				taskStopper.setTaskStopped(true);
				return;
			}


            //check whether server is still connected
            try
            {
                // Checked before any listing or download so that a dropped connection stops the
                // whole walk instead of failing once per remaining entry; an exception from
                // isConnected is handled the same as a closed connection.
                if (ftp == null || !ftp.isConnected())
                {
                        fw.stopWalking();
                        outputData("Connection closed. Stopping task");
                        return;
                }
            }
            catch (Exception e)
            {
                        outputData("Connection closed. Stopping task");
                        fw.stopWalking();
                        return;
            }

            // The walker passes "dir,fileName". Each comma is tried in turn until the entry is
            // found, so "/in,a,b.txt" gives dir "/in" and file "a,b.txt" when /in holds that file,
            // and dir "/in,a" and file "b.txt" otherwise.
            String entry = arg.toString();
            // With no comma, indexOf returns -1 and the substring calls below throw; the outer
            // catch logs this and the entry is skipped.
            int comma = entry.indexOf(',');
            // The loop never moves past the last comma, so when no split finds a file the entry is
            // split at the last comma without a check; "/in,x.txt" has one comma and goes straight
            // to dir "/in" and file "x.txt". Each failed lookup lists its directory, replaces the
            // cache and logs noFileInfoMsg.
            while (entry.indexOf(',', comma + 1) >= 0
                    && getFtpFile(UtilityMethods.replaceString(entry.substring(0, comma), "//", "/"), entry.substring(comma + 1)) == null)
            {
                comma = entry.indexOf(',', comma + 1);
            }
            // Collapses a doubled slash, so a joined dir such as "/in//sub" becomes "/in/sub".
            String dir = entry.substring(0, comma); dir = UtilityMethods.replaceString(dir, "//", "/");
            String fileName = entry.substring(comma + 1);

            // With dir "/" and file "a.txt" the join gives "//a.txt", which the replacement turns
            // into "/a.txt".
            String remotePath = dir + "/" + fileName; remotePath = UtilityMethods.replaceString(remotePath, "//", "/");

            // In names-only mode the remote path becomes the bare name, so the download and the
            // source deletion use it as given to the server, and the local-newness check further
            // down is skipped.
            if (listStyle.equals(FtpDirectoryListParser.NAMES_ONLY_LISTING))
            {
                outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.nameOnlyModeMsg") + fileName);
                remotePath = fileName;
            }

            // After the split loop this lookup is usually answered from the cache; a null result
            // means the entry is not processed further.
            FTPFile ftpFile = getFtpFile(dir, fileName);
            if (ftpFile != null)
            {
                // Directories and other non-file entries are ignored here and are not counted in
                // totalFiles.
                if (ftpFile.isFile())
                {
                    totalFiles += 1;

                    if (dir == null || FilenameFilter.accept(dir, folderFilter))
                    {
                        passFolderFilter++;

                        // The name filter is applied to the remote name before any renaming or
                        // appending.
                        if (FilenameFilter.accept(fileName, fileFilter))
                        {
                           passName++;

                            if (renameFileFilter.length() > 0)
                            {
                                // fileFilter is passed as the pattern to match and
                                // renameFileFilter as the new-name pattern; the result is used for
                                // the local name, the backup name and the logged name from here
                                // on.
                                fileName = (new RenameCode()).getRenameFilename(fileName, fileFilter, renameFileFilter);
                            }

                            String localPath = localDir;
                            // Stays equal to the renamed name unless the append mode makes the two
                            // differ.
                            String backupFilename = fileName;

                            //append to filename if required

                            if (includeSubdirs)
                            {
                                // relName is remotePath with its first remoteDir.length()
                                // characters removed: remoteDir "/in" and remotePath
                                // "/in/sub/a.txt" give "/sub/a.txt"; when remotePath is not longer
                                // than remoteDir it stays empty.
                                int len = remoteDir.length();
                                int len1 = remotePath.length();

                                String relName = "";

                                if (len > -1 && len < len1)
                                {
                                   relName = remotePath.substring(len);
                                }

                                relName = UtilityMethods.replaceString(relName, "/", File.separator);
                                // With localDir "/dl" and relName "/sub/a.txt" the join gives
                                // "/dl//sub/a.txt", which is collapsed to "/dl/sub/a.txt".
                                localPath = UtilityMethods.replaceString(localDir + File.separator + relName, "//", "/");

                                // Rejects any local path that normalizes to outside localDir, or
                                // onto localDir itself, for example a relative part containing
                                // ".." segments.
                                if (!isInsideFolder(localDir, localPath))
                                {
                                    outputData("Skipping file outside local folder: " + remotePath);
                                    return;
                                }

                                File child = new File(localPath);
                                File parent = child.getParentFile();

                                // Recreates the remote subfolder layout under localDir before the
                                // download needs it.
                                if (!parent.exists())
                                {
                                    parent.mkdirs();
                                }

                                if (appendToWhichFile.equals("Main"))
                                {
                                    fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                                }
                                else
                                {
                                    if (appendToWhichFile.equals("Backup"))
                                    {
                                        // Only the backup name changes here, and it is built from
                                        // the already renamed fileName.
                                        backupFilename = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                                    }
                                    else if (appendToWhichFile.equals("Both"))
                                        {
                                            fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                                            backupFilename = fileName;
                                        }
                                }

                                // Replaces the last segment of the relative path, so renaming and
                                // appending take effect in the local path, e.g. "/dl/sub/" plus
                                // the new name.
                                localPath = parent.getPath() + File.separator + fileName;
                            }
                            else
                            {
                                //append to filename if required
                                if (appendToWhichFile.equals("Main"))
                                {
                                    fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                                }
                                else
                                {
                                    if (appendToWhichFile.equals("Backup"))
                                    {
                                        backupFilename = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                                    }
                                    else if (appendToWhichFile.equals("Both"))
                                        {
                                            fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                                            backupFilename = fileName;
                                        }
                                }

                                // Without subfolders every file lands directly in localDir, so
                                // same-named files from different remote folders map to the same
                                // local path.
                                localPath += File.separator + fileName;

                                // Checked after appending because the final name itself could lead
                                // outside localDir.
                                if (!isInsideFolder(localDir, localPath))
                                {
                                    outputData("Skipping file outside local folder: " + remotePath);
                                    return;
                                }
                            }

                            //data checking
                            Date modified = new Date();
                            // The server listing timestamp is what the date filter, the newness
                            // checks, the transfer log and the timestamp copy all use.
                            modified = ftpFile.getTimestamp().getTime();

                            // Verify time period criteria
                            if (!dateBased || new FtpUtilities().daysVerify(modified, dateValue, comparisonType, periodType, taskLogFile))
                            {
                                passDate += 1;

                                //verify new file
                                if (listStyle.equals(FtpDirectoryListParser.NAMES_ONLY_LISTING) ||
                                        !transferNew ||
                                        new FtpUtilities().newLocFile(modified, localPath, offset, taskLogFile))
                                {
                                    //verify remote file is newer or has changed based on log  if enabled
                                    if (taskLogFile == null || !transferNewLog || new FtpLogger(taskLogFile.getName()).sourceModified(remotePath, modified))
                                    {
                                        passNew += 1;
                                        String origPath = "";
                                        if (tempFile)
                                        {
                                        	// origPath keeps the final name, so "/dl/a.txt" with
                                        	// tempExt ".part" downloads to "/dl/a.txt.part" and is
                                        	// renamed back after success.
                                        	origPath = localPath;
                                        	localPath += tempExt;
                                        }
   									 	// In auto mode the file type is chosen from each file's
   									 	// name before each download, because a type set on an
   									 	// FTPClient stays in force for later transfers.
   									 	if (transferMode.equals(FtpTask.AUTO_MODE))
	   									{
   									 		ftp.setFileType(com.galbelor.engine.mods.ftp.commons.FtpUtilities.getAutoTransferMode(fileName));
	   									}	
                                        //transfer file
                                        if (!new FtpUtilities().getFile(ftp, localPath, remotePath, listener, ftpFile.getSize(), taskLogFile))
                                        {
                                            failXfers++;

                                            if (failedFilenames.length() == 0)
                                            {
                                                failedFilenames.append("#" + fileName);
                                            }
                                            else
                                            {
                                                failedFilenames.append("^#" + fileName);
                                            }
                                        }
                                        else
                                        {
                                            if (tempFile)
                                            {
                                            	File tmp = new File(localPath);
                                            	File org1 = new File(origPath);
                                            	// An existing file with the final name is removed
                                            	// first, since File.renameTo can fail when the
                                            	// target exists on some platforms.
                                            	if(org1.exists())
                                            		 org1.delete();
                                                if (tmp.renameTo(new File(origPath)))
                                                {
                                                    outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.renamedMsg") +
                                                    		localPath + com.galbelor.engine.Messages.getString("FtpGetDirTree.toMsg") + origPath);
                                                    // After a successful rename, the later steps work on
                                                    // the final name; after a failed one, localPath
                                                    // still points at the temporary file.
                                                    localPath = origPath;
                                                }
                                                else
                                                {
                                                    outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.failRenErrMsg") +
                                                    		localPath + com.galbelor.engine.Messages.getString("FtpGetDirTree.toMsg") + origPath);
                                                    deleteThisSourceFile = false;
                                                    tempFailRename += 1;
                                                }
                                            }
                                            // Counts every successful download, including ones
                                            // whose temporary rename failed; only downloads 1 to
                                            // 100 have their names kept.
                                            filesXfered += 1;
                                            if (filesXfered < 101)
                                            {
                                                if (filenames100.length() == 0)
                                                {
                                                    filenames100.append("#" + fileName);
                                                }
                                                else
                                                {
                                                    filenames100.append("^#" + fileName);
                                                }
                                            }

                                            if (taskLogFile != null)
                                            {
	                                            // One CSV per task log, named "ARRAY--" + log name +
	                                            // "--TransferredFiles" (log "job.log" gives
	                                            // "ARRAY--job.log--TransferredFiles"), gains a row
	                                            // of local name, local path, final name and remote
	                                            // path.
	                                            CSVApi csv = new CSVApi(new File(Paths.VARIABLES_FOLDER + File.separator +
	                                                                                    "ARRAY--" +
	                                                                                    taskLogFile.getName() +
	                                                                                    "--TransferredFiles"));
	                                            csv.AddRow(new String[]
	                                            {
	                                                new File(localPath).getName(),
	                                                localPath,
	                                                fileName,
	                                                remotePath
	                                            });
                                            }

                                            //log file transfer
                                            if (taskLogFile != null && logTransfer)
                                            {
                                                DateFormat df = DateFormat.getDateTimeInstance();
                                                // Fields are joined with "|*|": direction "Get",
                                                // remote path, local path, remote timestamp, time of
                                                // transfer and size in bytes.
                                                String line = "Get|*|" +
                                                        remotePath + "|*|" +
                                                        localPath + "|*|" +
                                                        df.format(modified) + "|*|" +
                                                        df.format(new Date()) + "|*|" +
                                                        (new Long(ftpFile.getSize())).toString();
                                                new FtpLogger(taskLogFile.getName()).appendFtpLog(line);
                                            }

	                                     	//maintain local modification date same as FTP fle date
	                                     	if (maintainTimestamp.equals("true"))
	                                     	{
	                                     		// Done before backup and staging because both copy
	                                     		// from localPath, and staging then deletes it.
	                                     		File f = new File(localPath);
	                                     		f.setLastModified(modified.getTime());
	                                     	}

                                            //backup
                                            String backupPath;

                                            if (backupLocal)
                                            {
                                                // Local backups go flat into locBackDir under
                                                // backupFilename, even when the walk follows
                                                // subfolders.
                                                backupPath = locBackDir + File.separator + backupFilename;

                                                if (new CopyFile().copyFile(localPath, backupPath, taskLogFile))
                                                {
                                                    outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.locFileBackupMsg") + backupPath);
                                                    locBackup++;
                                                }
                                                else
                                                {
                                                    outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.failBackLocFileMsg") + backupPath);
                                                    deleteThisSourceFile = false;
                                                    locFailBackup++;

                                                    if (failedLocalBackupFilenames.length() == 0)
                                                    {
                                                        failedLocalBackupFilenames.append("#" + fileName);
                                                    }
                                                    else
                                                    {
                                                        failedLocalBackupFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }

                                            if (backupRemote)
                                            {
                                                backupPath = remBackDir + "/" + backupFilename;

                                                // The remote backup uploads the downloaded local
                                                // copy, using its local length as the size, to
                                                // remBackDir plus "/" plus backupFilename.
                                                if (new FtpUtilities().putFile(ftp,
                                                        localPath,
                                                        backupPath,
                                                        listener,
                                                        new File(localPath).length(),
                                                        null))
                                                {
                                                    outputData("File remotely backed up to: " + backupPath);
                                                    remBackup++;
                                                }
                                                else
                                                {
                                                    remFailBackup++;
                                                    outputData("Failed to remotely backed up to: " + backupPath);
                                                    deleteThisSourceFile = false;

                                                    if (failedRemoteBackupFilenames.length() == 0)
                                                    {
                                                        failedRemoteBackupFilenames.append("#" + fileName);
                                                    }
                                                    else
                                                    {
                                                        failedRemoteBackupFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }

                                            // Staging runs after both backups because it removes
                                            // the local copy that they read from.
                                            if (useStaging)
                                            {
                                                String stagingPath = stagingDir + File.separator + fileName;

                                                // On success the local copy is deleted, so the file
                                                // then exists only in stagingDir under fileName; on
                                                // failure the local copy stays and the source is
                                                // kept.
                                                if (new CopyFile().copyFile(localPath, stagingPath, taskLogFile))
                                                {
                                                    (new File(localPath)).delete();
                                                    outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.stagingMsg") + stagingPath);
                                                    staged++;
                                                }
                                                else
                                                {
                                                    outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.stagingFailMsg") + stagingPath);
                                                    deleteThisSourceFile = false;
                                                    stagedFail++;

                                                    if (failedStagingFilenames.length() == 0)
                                                    {
                                                        failedStagingFilenames.append("#" + fileName);
                                                    }
                                                    else
                                                    {
                                                        failedStagingFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }

                                            //delete source file
                                            if (delSource && deleteThisSourceFile)
                                            {
                                                if (ftp.deleteFile(remotePath))
                                                {
                                                    outputData(com.galbelor.engine.Messages.getString("FtpGetDirTree.remFileDelMsg") + remotePath);
                                                    sourceDeleted++;
                                                }
                                                else
                                                {
                                                    outputData(com.galbelor.engine.Messages.getString("FtpTask.failDelMsg") + remotePath);
                                                    sourceFailDeleted++;

                                                    if (failedDeleteSourceFilenames.length() == 0)
                                                    {
                                                        failedDeleteSourceFilenames.append("#" + fileName);
                                                    }
                                                    else
                                                    {
                                                        failedDeleteSourceFilenames.append("^#" + fileName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Reached when the log-based check decides the remote file
                                        // has not changed since it was logged.
                                        outputData(remotePath + com.galbelor.engine.Messages.getString("FtpGetDirTree.remNotModMsg"));
                                    }
                                }
                                else
                                {
                                    // Reached when newLocFile rejects the existing local file, so
                                    // no download is attempted.
                                    outputData(localPath + com.galbelor.engine.Messages.getString("FtpGetDirTree.newFileExistMsg"));
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
			// Any exception while handling one entry is logged here and update returns normally,
			// so the walker gets no error for that entry.
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
        }
    }

    /**
     * Return FTP file info
     * @param dir
     *            Remote directory
     * @param filename
     *            Filename
     * @return FTPFile
     *             FTPFile object or null
     */
    public FTPFile getFtpFile(String dir, String filename)
    {
        // Returns the listing entry whose name equals filename exactly, or null when it is missing
        // or the listing fails; noFileInfoMsg is logged in both null cases.
        try
        {
            FTPFile[] dirContent;

            // The cache key is the exact directory string, so "/in" and "/in/" are listed
            // separately.
            if (dir.equals(cacheDirName))
            {
                dirContent = cacheDirListing;
            }
            else
            {
                dirContent = new FtpDirectoryListParser(ftp, dir, listStyle).getFileList();
                cacheDirListing = dirContent;
                // Set only after a listing succeeds, so a failed listing leaves the previous cache
                // in place.
                cacheDirName = dir;
            }

            // A linear scan; the first entry with a matching name wins.
            for (int i = 0; i < dirContent.length; i++)
            {
                if (dirContent[i].getName().equals(filename))
                {
                    return dirContent[i];
                }
            }
        }
        catch (Exception e)
        {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
        }

        Log.log(Log.out, com.galbelor.engine.Messages.getString("FtpGetDirTree.noFileInfoMsg") + filename);

        return null;
    }

    /**
     * Check that a local path lies within the given folder
     * @param folder
     *            Local folder
     * @param path
     *            Local path
     * @return true if the path lies within the folder
     */
    private static boolean isInsideFolder(String folder, String path)
    {
        // Both paths are made absolute and normalized, so relative folders resolve against the
        // working directory and ".." segments are folded before the comparison.
        java.nio.file.Path base = java.nio.file.Paths.get(folder + File.separator).toAbsolutePath().normalize();
        java.nio.file.Path target = java.nio.file.Paths.get(path).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/dl2/x" is outside "/dl"; folder "/dl"
        // and path "/dl/../etc/x" normalize to "/etc/x" and give false, and a path equal to the
        // folder itself also gives false.
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Output status information
     * @param out
     *            Output string
     */
    public void outputData(String out)
    {
        try
        {
            // Messages go to the task log when one is set and to the console otherwise; a failure
            // to log is only passed to Log.debug.
            if (taskLogFile != null)
            {
                Log.log(taskLogFile, out);
            }
            else
            {
                Log.log(Log.out, out);
            }
        }
        catch (Exception e)
        {
			Log.debug(e);
        }
    }

	/**
	 * Must be called before startFileWalker, because update compares this value for every file it
	 * downloads.
	 */
	public final void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}
    
    /**
     * Set appendToFilename
     */
    public final void setAppendToFilename(String appendToFilename)
    {
        this.appendToFilename = appendToFilename;
    }

    /**
     * Set backupLocal
     */
    public final void setBackupLocal(boolean backupLocal)
    {
        this.backupLocal = backupLocal;
    }

    /**
     * Set backupRemote
     */
    public final void setBackupRemote(boolean backupRemote)
    {
        this.backupRemote = backupRemote;
    }

    /**
     * Set comparisonType
     */
    public final void setComparisonType(String comparisonType)
    {
        this.comparisonType = comparisonType;
    }

    /**
     * Set dateBased
     */
    public final void setDateBased(boolean dateBased)
    {
        this.dateBased = dateBased;
    }

    /**
     * Set dateValue
     */
    public final void setDateValue(String dateValue)
    {
        this.dateValue = dateValue;
    }

    /**
     * Set delSource
     */
    public final void setDelSource(boolean delSource)
    {
        this.delSource = delSource;
    }

    /**
     * Set listStyle
     */
    public final void setListStyle(String listStyle)
    {
        // Changes both the listing engine used by getFtpFile and whether names-only handling
        // applies in update.
        this.listStyle = listStyle;
    }

    /**
     * Set localDir
     */
    public final void setLocalDir(String localDir)
    {
        this.localDir = localDir;
    }

    /**
     * Set locBackDir
     */
    public final void setLocBackDir(String locBackDir)
    {
        this.locBackDir = locBackDir;
    }

    /**
     * Set locBackup
     */
    public final void setLocBackup(int locBackup)
    {
        // Overwrites a counter that update increments, so calling it during a walk replaces the
        // running total.
        this.locBackup = locBackup;
    }

    /**
     * Set locFailBackup
     */
    public final void setLocFailBackup(int locFailBackup)
    {
        this.locFailBackup = locFailBackup;
    }

    /**
     * Set logTransfer
     */
    public final void setLogTransfer(boolean logTransfer)
    {
        this.logTransfer = logTransfer;
    }

    /**
     * Set maintainTimestamp
     */
    public final void setMaintainTimestamp(String maintainTimestamp)
    {
        this.maintainTimestamp = maintainTimestamp;
    }

    /**
     * Set offset
     */
    public final void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * Set passDate
     */
    public final void setPassDate(int passDate)
    {
        // Overwrites the running count of files that passed the date check.
        this.passDate = passDate;
    }

    /**
     * Set periodType
     */
    public final void setPeriodType(String periodType)
    {
        this.periodType = periodType;
    }

    /**
     * Set remBackDir
     */
    public final void setRemBackDir(String remBackDir)
    {
        this.remBackDir = remBackDir;
    }

    /**
     * Set remoteDir
     */
    public final void setRemoteDir(String remoteDir)
    {
        this.remoteDir = remoteDir;
    }

    /**
     * Set stagingDir
     */
    public final void setStagingDir(String stagingDir)
    {
        this.stagingDir = stagingDir;
    }

    /**
     * Set subDirs
     */
    public final void setSubDirs(boolean subDirs)
    {
        this.includeSubdirs = subDirs;
    }

    /**
     * Set taskLog
     */
    public final void setTaskLog(boolean taskLog)
    {
        this.taskLog = taskLog;
    }

    /**
     * Set taskLogFile
     */
    public final void setTaskLogFile(File taskLogFile)
    {
        // Setting null sends output to the console and turns off the CSV record, the transfer log
        // and the log-based change check.
        this.taskLogFile = taskLogFile;
    }

	/**
	 * Set tempExt
	 */
	public final void setTempExt(String tempExt)
	{
		// Appended to the final local path as given, with no separator added.
		this.tempExt = tempExt;
	}

	/**
	 * Set tempFile
	 */
	public final void setTempFile(boolean tempFile)
	{
		this.tempFile = tempFile;
	}

    /**
     * Set transferNew
     */
    public final void setTransferNew(boolean transferNew)
    {
        this.transferNew = transferNew;
    }

    /**
     * Set transferNewLog
     */
    public final void setTransferNewLog(boolean transferNewLog)
    {
        this.transferNewLog = transferNewLog;
    }

    /**
     * Set listener
     */
    public final void setCopyStreamListener(CopyStreamListener listener)
    {
        this.listener = listener;
    }

    /**
     * Set useStaging
     */
    public final void setUseStaging(boolean useStaging)
    {
        this.useStaging = useStaging;
    }

    /**
     * Set folderFilter
     * @param filter
     */
    public void setFolderFilter(String filter)
    {
        folderFilter = filter;
    }

    /**
     * Set renameFileFilter
     * @param filter
     */
    public void setRenameFileFilter(String filter)
    {
        // A non-empty value turns on renaming, with fileFilter used as the pattern to match.
        renameFileFilter = filter;
    }

    /**
     * Set TaskStopper
     * @param taskStopper
     */
    public void setTaskStopper(TaskStopper taskStopper)
    {
        // Checked at the start of each update call; a stop request ends the walk before the next
        // entry is handled.
        this.taskStopper = taskStopper;
    }

    /**
     * Set appendToWhichFile
     * @param appendToWhichFile
     */
    public void setAppendToWhichFile(String appendToWhichFile)
    {
        this.appendToWhichFile = appendToWhichFile;
    }

    /**
     * Set fileFilter
     * @param fileFilter
     */
    public void setFileFilter(String fileFilter)
    {
        this.fileFilter = fileFilter;
    }

    /**
     * Set includeSubDirs
     * @param includeSubdirs
     */
    public void setIncludeSubDirs(boolean includeSubdirs)
    {
        // Writes the same field as setSubDirs.
        this.includeSubdirs = includeSubdirs;
    }

    /**
     * Return files transferred
     * @return filesXfered
     */
	public int getFilesXfered()
    {
        // Counts successful downloads, including those whose temporary file could not be renamed.
        return filesXfered;
    }
}
