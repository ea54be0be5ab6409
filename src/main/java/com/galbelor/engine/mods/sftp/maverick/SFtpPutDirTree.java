/*
 * Uploads a local directory tree to an SFTP server one file at a time. startFileWalker builds a
 * FileWalker, registers this object as its observer and walks localDir, and update handles each
 * reported entry. A file is skipped unless it passes the folder, name, date and "new file" checks.
 * Otherwise it is uploaded, optionally under a temporary name, then logged, given the local
 * timestamp, backed up, moved to staging and deleted locally, as options allow. Counters and
 * caret-joined name lists accumulate across calls, and setTransferMode must be called before the
 * walk because update compares transferMode without a null check.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.ftp.commons.FtpLogger;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.sftp.SftpSubsystemChannel;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class SFtpPutDirTree implements Observer {

	/**
	 * Compared with FtpTask.AUTO_MODE for every file that reaches the upload step. It has no
	 * default, so it must be set through setTransferMode before walking.
	 */
	String transferMode;

	/**
	 * Created in startFileWalker. update uses it to halt the walk when a stop is requested or the
	 * connection is closed.
	 */
	FileWalker fw;

	String line = Paths.line;

	/**
	 * Counts every regular file the walker reports, before any filter is applied.
	 */
	int totalFiles;

	/**
	 * Counts files whose parent path passes folderFilter, or that have no parent.
	 */
	int passFolderFilter = 0;

	/**
	 * Optional; while null, update never checks for a stop request.
	 */
	private TaskStopper taskStopper;

	// stats
	int failXfers;

	/**
	 * Counters for successful and failed remote and local backups, source deletions, staging moves
	 * and temp-name renames, each incremented once per file in update.
	 */
	int remBackup;

	int remFailBackup;

	int locBackup;

	int locFailBackup;

	int sourceDeleted;

	int sourceFailDeleted;

	int staged;

	int stagedFail;

	int tempFailRename;

	/**
	 * Holds the names of the first 100 uploaded files as "#name" entries joined by "^". For
	 * example, a.txt then b.txt gives "#a.txt^#b.txt".
	 */
	StringBuffer filenames100 = new StringBuffer();

	/**
	 * Failure lists use the same "#name^#name" format; each holds the target file name, after any
	 * rename or appended text.
	 */
	StringBuffer failedFilenames = new StringBuffer();

	StringBuffer failedLocalBackupFilenames = new StringBuffer();

	StringBuffer failedRemoteBackupFilenames = new StringBuffer();

	StringBuffer failedDeleteSourceFilenames = new StringBuffer();

	StringBuffer failedStagingFilenames = new StringBuffer();

	// declare vars
	// variables from parms
	SftpClient sftpClient;

	SftpSubsystemChannel sftpChannel;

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

	String comparisonType;

	String dateValue;

	String periodType;

	boolean logTransfer;

	boolean delSource;

	boolean transferNew;

	/**
	 * Passed unchanged to SFtpUtilities.newRemFile with the local modification time when
	 * transferNew is on.
	 */
	int offset;

	boolean transferNewLog;

	/**
	 * Kept as a String; only the exact value "true" turns on resetting the remote timestamp.
	 */
	String maintainTimestamp;

	boolean taskLog;

	File taskLogFile;

	int exitCode;

	String folderFilter;

	String renameFileFilter;

	/**
	 * "Main" appends appendToFilename to the upload name, "Backup" to the backup name and "Both"
	 * to both; any other value appends nothing.
	 */
	String appendToWhichFile;

	/**
	 * Counts files that passed the new-file and log checks and went on to upload.
	 */
	int passNew;

	int passName;

	int passDate;

	/**
	 * Counts successful primary uploads only; remote backup uploads are not included.
	 */
	int filesXfered;

	// constructor must receive sftp connection
	public SFtpPutDirTree(SftpClient client, SftpSubsystemChannel channel,
			String localDir, String remoteDir) {

		// set client to main task
		sftpClient = client;
		this.sftpChannel = channel;

		// assign default values
		this.localDir = localDir;
		this.remoteDir = remoteDir;
		// Defaults leave subdirectories walked, transfers logged and transferNew on, with no
		// backups, staging, temp naming, date filter or source deletion.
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
		offset = 0;
		transferNewLog = false;
		maintainTimestamp = "false";
		taskLog = false;
		taskLogFile = null;
		exitCode = 0;
		folderFilter = "";
		renameFileFilter = "";
		appendToWhichFile = "Both";
		// initialize var
		passNew = 0;
		passName = 0;
		passDate = 0;
		filesXfered = 0;
		totalFiles = 0;
	}

	// constructor must receive sftp connection
	SFtpPutDirTree(SftpClient client, SftpSubsystemChannel channel,
			String localDir, String remoteDir, String fileFilter,
			String appendToFilename, boolean includeSubdirs,
			boolean backupLocal, String locBackDir, boolean backupRemote,
			String remBackDir, boolean useStaging, String stagingDir,
			boolean tempFile, String tempExt, boolean dateBased,
			String comparisonType, String dateValue, String periodType,
			boolean logTransfer, boolean delSource, boolean transferNew,
			int offset, boolean transferNewLog, String maintainTimestamp,
			boolean taskLog, File taskLogFile) {
		// set client to main task
		sftpClient = client;
		// This constructor takes every option; folderFilter, renameFileFilter and
		// appendToWhichFile still take defaults and can be changed through the setters.
		this.sftpChannel = channel;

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
		this.maintainTimestamp = maintainTimestamp;
		this.taskLog = taskLog;
		this.taskLogFile = taskLogFile;
		// default values
		exitCode = 0;
		folderFilter = "";
		renameFileFilter = "";
		// set to default
		appendToWhichFile = "Both";
		// initialize var
		passNew = 0;
		passName = 0;
		passDate = 0;
		filesXfered = 0;
		totalFiles = 0;
	}

	// execute control
	public void startFileWalker() {
		try {
			fw = new FileWalker();
			// The observer is registered before walk so that update receives every entry the
			// walker reports.
			fw.addObserver(this); // Note SFtpPutDirTree is an Observer
			fw.walk(new File(localDir), new File(localDir), includeSubdirs);
		} catch (Exception ex) {
			Log.debug(ex);
			String error = ex.getLocalizedMessage();
			Log.log(Log.out, error);
		}
	}

	@Override
	public void update(Observable observable, Object obj) {
		try {

			// if stop was requested
			if (taskStopper != null
					&& taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
				fw.stopWalking();
				taskStopper.setTaskStopped(true);
			} else {
				try {
					// The connection is checked before each entry; if isClosed throws, the
					// connection is treated as closed and the walk stops.
					if (sftpClient == null || sftpClient.isClosed()) {
						fw.stopWalking();
						this.outputData("Connection closed. Stopping task");
						return;
					}
				} catch (Exception e) {
					this.outputData("Connection closed. Stopping task");
					fw.stopWalking();
					return;
				}
				// Starts true and is cleared by a failed temp rename, local backup, remote backup
				// or staging move, so the source is removed only when every enabled follow-up step
				// succeeded.
				boolean deleteThisSourceFile = true;

				File f = (File) obj;

				// Directories reported by the walker fall through here without being counted or
				// processed.
				if (f.isFile()) {
					// to capture the number of files
					totalFiles = totalFiles + 1;
					// if folder filter exists
					File parent = f.getParentFile();
					// The folder filter is matched against the full parent path, not the path
					// relative to localDir.
					if ((parent == null)
							|| (FilenameFilter.accept(parent.getPath(),
									folderFilter))) {
						// to capture the # of files that pass folder filter
						passFolderFilter = passFolderFilter + 1;
						if (FilenameFilter
								.accept(f.getName(), fileFilter)) {
							// to capture the number of name filtered files
							passName = passName + 1;
							// declare var
							String localPath = f.getPath();
							String fileName = f.getName();
							// if rename option selected
							if (renameFileFilter.length() > 0) {
								fileName = new RenameCode()
										.getRenameFilename(fileName,
												fileFilter, renameFileFilter);
							}
							// Captured before any text is appended, so with "Main" the backup
							// keeps the renamed name without the appended text.
							String backupFilename = fileName;
							// **Via the appendToFilename method, append the
							// appendToFilename to the main or backup filename
							// depending on the appendToWhichFile value
							if (appendToWhichFile.equals("Main")) {
								fileName = AppendFilenameCode
										.appendToFilename(fileName,
												appendToFilename);
							} else if (appendToWhichFile.equals("Backup")) {
								backupFilename = AppendFilenameCode
										.appendToFilename(fileName,
												appendToFilename);
							} else if (appendToWhichFile.equals("Both")) {
								fileName = AppendFilenameCode
										.appendToFilename(fileName,
												appendToFilename);
								backupFilename = fileName;
							}
							// set remote filename
							String remotePath = remoteDir + "/" + fileName;
							String remoteDir = this.remoteDir;
							// if including subDirs
							if (includeSubdirs) {
								String parentDir = f.getParent();
								// remove localDir to get correct dir structure
								// subDir piece
								int len = localDir.length();
								int len1 = parentDir.length();
								String relDir = "";
								if (len > -1 && len < len1) {
									relDir = parentDir.substring(len);
								}
								relDir = UtilityMethods.replaceString(relDir,
										File.separator, "/");
								// Covers a localDir with a trailing separator, such as "C:\in\"
								// with parent "C:\in\a", which leaves "a" and becomes "/a".
								if (relDir.length() > 0 && !relDir.startsWith("/")) {
									relDir = "/" + relDir;
								}
								String targetDir = this.remoteDir + relDir;
								remotePath = targetDir + "/" + fileName;
								try {
									// mkdirs is called for every file, even when the folder
									// already exists. A failure skips this file without counting
									// it as a failed transfer.
									sftpClient.mkdirs(targetDir);
								} catch (Exception e) {
									this.outputData("fail to create dir: "
											+ targetDir);
									return;
								}
							}
							// remove any double slash
							remotePath = UtilityMethods.replaceString(
									remotePath, "//", "/");
							// get last mod time
							Date modified = new Date();
							modified.setTime(f.lastModified());
							DateFormat df = DateFormat
									.getDateTimeInstance();
							// if date-based transfer
							if (dateBased == false
									|| SFtpUtilities.daysVerify(modified,
											dateValue, comparisonType, periodType)) {
								// to capture the number of date filtered files
								passDate = passDate + 1;
								// if transfer new files only
								if (transferNew == true
										&& SFtpUtilities.newRemFile(
												this.sftpChannel, modified,
												remotePath, offset, taskLogFile) == false) {
									this
											.outputData(remotePath
													+ Messages
													.getString("FtpGetDirTree.newFileExistMsg"));
								} else {
									// to log transfer-new file message
									if (taskLogFile != null && transferNewLog) {
										// With a task log and transferNewLog, FtpLogger checks the
										// local path and modification time against the task's log;
										// when sourceModified returns false the file is skipped by
										// returning early.
										if (new FtpLogger(taskLogFile.getName()).sourceModified(
												localPath, modified) == false) {
											this
													.outputData(localPath
															+ Messages
															.getString("FtpPutDirTree.locFileNotModMsg")
															+ df.format(modified));
											return;
										} else
											this
													.outputData(localPath
															+ Messages
															.getString("FtpPutDirTree.locFileModMsg")
															+ df.format(modified));
									} // end if
									// if still here, it's a go
									passNew = passNew + 1;
									// get temp filename if necessary
									String origPath = "";
									// Example: "/up/a.txt" with tempExt ".tmp" is uploaded as
									// "/up/a.txt.tmp" and renamed back after a successful upload.
									if (tempFile == true) {
										origPath = remotePath; // for later
										// rename back to
										// original name
										remotePath = remotePath + tempExt;
									}
									boolean goodTransfer;
									// if auto-detect transfer mode
									if (transferMode
											.equals(FtpTask.AUTO_MODE)) {
										sftpClient
												.setTransferMode(SFtpUtilities
														.getAutoTransferMode(fileName));
									}

									// transfer the file
									goodTransfer = new SFtpUtilities()
											.putFile(sftpClient,
													localPath, remotePath,
													taskLogFile);
									// force garbage collection here
									System.gc();
									// update stats
									if (goodTransfer == false) {
										failXfers = failXfers + 1;
										if (failedFilenames.length() == 0) {
											failedFilenames.append("#"
													+ fileName);
										} else {
											failedFilenames.append("^" + "#"
													+ fileName);
										}
									} else {
										// if using temp-file technique, rename
										// remote file back to orig filename
										if (tempFile == true) {
											// take care of residual, if needed
											// first
											SFtpUtilities.removeFile(
													sftpClient, origPath);
											if (SFtpUtilities.renameFile(
													sftpClient, remotePath,
													origPath)) {
												this
														.outputData(Messages
																.getString("FtpGetDirTree.renamedMsg")
																+ remotePath
																+ Messages
																.getString("FtpGetDirTree.toMsg")
																+ origPath);
												// Restoring the final name lets the log, timestamp
												// and staging steps act on it. If the rename fails,
												// remotePath keeps the temporary name for those
												// steps.
												remotePath = origPath; // to
												// re-establish
												// remote
												// pathfile
											} else {
												this
														.outputData(Messages
																.getString("FtpGetDirTree.failRenErrMsg")
																+ remotePath
																+ Messages
																.getString("FtpGetDirTree.toMsg")
																+ origPath);
												deleteThisSourceFile = false;
												tempFailRename = tempFailRename + 1;
											}
										}
										// to capture transfers and to capture
										// first 100 filenames
										filesXfered = filesXfered + 1;
										// filesXfered is incremented before this check, so the
										// names of transfers 1 to 100 are kept.
										if (filesXfered < 101) {
											if (filenames100.length() == 0) {
												filenames100
														.append("#"
																+ fileName);
											} else {
												filenames100
														.append("^" + "#"
																+ fileName);
											}
										}
										// write to transfer array for task log
										if (taskLogFile != null) {
											// One CSV file per task log name in the variables
											// folder, holding one row per upload: local file name,
											// local path, target name and remote path.
											CSVApi csv = new CSVApi(
													new File(
															Paths.VARIABLES_FOLDER
																	+ File.separator
																	+ "ARRAY--"
																	+ taskLogFile
																	.getName()
																	+ "--TransferredFiles"));
											csv
													.AddRow(new String[] {
															(new File(localPath))
																	.getName(),
															localPath,
															fileName,
															remotePath });
										}
										// to log transfer
										if ((taskLogFile != null)
												&& (logTransfer == true)) {
											// Fields are joined with "|*|": the operation, local
											// path, remote path, local modification time, time of
											// transfer and local size in bytes. This local
											// variable shadows the field of the same name.
											String line = "Put"
													+ "|*|"
													+ localPath
													+ "|*|"
													+ remotePath
													+ "|*|"
													+ df
													.format(modified)
													+ "|*|"
													+ df.format(new Date())
													+ "|*|"
													+
													// local file size
													new Long(f.length())
													.toString();
											// write to log
											new FtpLogger(taskLogFile.getName()).appendFtpLog(line);
										}
										// reset remote timestamp
										if (maintainTimestamp.equals("true")) {
											// Sets the remote file's time through the channel to
											// the local modification time; either outcome is only
											// reported.
											if (SFtpUtilities.setRemoteTimestamp(
													sftpChannel,
													remotePath, modified)) {
												this
														.outputData(Messages
																.getString("SFtpPutDirTree.resetTimestampMsg")
																+ remotePath
																+ Messages
																.getString("SFtpGetDirTree.timestampEqMsg")
																+ df
																.format(modified));
											} else {
												this
														.outputData(Messages
																.getString("SFtpPutDirTree.failResetTimestampMsg")
																+ remotePath
																+ Messages
																.getString("SFtpGetDirTree.timestampEqMsg")
																+ df
																.format(modified));
											}
										} // end if reset timestamp
										// if backup requested
										if (backupLocal == true) {
											// Local backups go flat into locBackDir, without the
											// subfolder structure used on the server.
											String backupPath = locBackDir
													+ File.separator
													+ backupFilename;
											if (new CopyFile().copyFile(
													localPath, backupPath,
													taskLogFile)) {
												this
														.outputData(Messages
																.getString("FtpGetDirTree.locFileBackupMsg")
																+ backupPath);
												locBackup = locBackup + 1;
											} else {
												this
														.outputData(Messages
																.getString("FtpGetDirTree.failBackLocFileMsg")
																+ backupPath);
												deleteThisSourceFile = false;
												locFailBackup = locFailBackup + 1;
												if (failedLocalBackupFilenames
														.length() == 0) {
													failedLocalBackupFilenames
															.append("#"
																	+ fileName);
												} else {
													failedLocalBackupFilenames
															.append("^"
																	+ "#"
																	+ fileName);
												}
											}
										}
										// if remote backup requested
										if (backupRemote == true) {
											String backupPath = remBackDir
													+ "/" + backupFilename;
											// The remote backup uploads the local file a second
											// time instead of copying the remote file.
											goodTransfer = new SFtpUtilities()
													.putFile(sftpClient,
															localPath,
															backupPath,
															taskLogFile);
											// force garbage collection
											System.gc();
											// update stats
											if (goodTransfer == true) {
												remBackup = remBackup + 1;
												this
														.outputData("File remotely backed up to: "
																+ backupPath);
											} else {
												remFailBackup = remFailBackup + 1;
												this
														.outputData("Failed to remotely backup to: "
																+ backupPath);
												deleteThisSourceFile = false;
												if (failedRemoteBackupFilenames
														.length() == 0) {
													failedRemoteBackupFilenames
															.append("#"
																	+ fileName);
												} else {
													failedRemoteBackupFilenames
															.append("^" + "#"
																	+ fileName);
												}
											}
										}
										// if staging requested
										if (useStaging == true) {
											// Staging moves the uploaded remote file, by its final
											// or temporary name, into stagingDir with no
											// subfolders.
											String stagingPath = stagingDir
													+ "/" + fileName;
											if (SFtpUtilities.renameFile(
													sftpClient,
													remotePath, stagingPath)) {
												this
														.outputData(Messages
																.getString("FtpPutDirTree.stagingMsg")
																+ stagingPath);
												staged = staged + 1;
											} else {
												this
														.outputData(Messages
																.getString("FtpPutDirTree.stagingFailMsg")
																+ stagingPath);
												deleteThisSourceFile = false;
												stagedFail = stagedFail + 1;
												if (failedStagingFilenames
														.length() == 0) {
													failedStagingFilenames
															.append("#"
																	+ fileName);
												} else {
													failedStagingFilenames
															.append("^" + "#"
																	+ fileName);
												}
											}
										}
										// if delete source option selected
										if ((delSource == true)
												&& (deleteThisSourceFile == true)) {
											// if delete successful
											if (f.delete()) {
												// Deletes the local source; a failure is counted and
												// listed, and the walk continues.
												outputData(Messages
														.getString("FtpPutDirTree.locFileDelMsg")
														+ localPath);
												sourceDeleted = sourceDeleted + 1;
											} else {
												outputData(Messages
														.getString("FtpTask.failDelMsg")
														+ localPath);
												sourceFailDeleted = sourceFailDeleted + 1;
												if (failedDeleteSourceFilenames
														.length() == 0) {
													failedDeleteSourceFilenames
															.append("#"
																	+ fileName);
												} else {
													failedDeleteSourceFilenames
															.append("^" + "#"
																	+ fileName);
												}
											} // end if
										} // end if - if delete source option
									} // end if
								} // end if - transfernew
							} // end now we have files
						} // end file name filter check
					} // end now if folder filter check
				} // end now if it's a file
			} // else
		} catch (Exception ex) {
			// An exception ends processing of the current entry only; it is logged and not
			// rethrown.
			Log.debug(ex);
			String error = ex.getLocalizedMessage();
			Log.log(Log.out, error);
		}
	}// end method

	public final String getTransferMode() {
		return this.transferMode;
	}

	public final void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	/**
	 * Messages go to the task log when one is set and to Log.out otherwise; a logging failure is
	 * recorded by Log.debug and swallowed.
	 */
	public void outputData(String out) {
		try {
			if (taskLogFile != null)
				Log.log(taskLogFile, out);
			else
				Log.log(Log.out, out);
		} catch (Exception ex) {
			Log.debug(ex);
		} // for recovery
	} // end method

	/**
	 * Matched against each file's full parent path in update.
	 */
	public void setFolderFilter(String folderFilter) {
		this.folderFilter = folderFilter;
	}

	/**
	 * Any non-empty value turns on renaming of target names through RenameCode, using fileFilter
	 * as the source pattern.
	 */
	public void setRenameFileFilter(String renameFileFilter) {
		this.renameFileFilter = renameFileFilter;
	}

	/**
	 * Checked at the start of each update call.
	 */
	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}

	/**
	 * Matched against each file's name only, not its path.
	 */
	public void setFileFilter(String fileFilter) {
		this.fileFilter = fileFilter;
	}

	/**
	 * Read both by startFileWalker and by update, so it must be set before the walk starts.
	 */
	public void setIncludeSubdirs(boolean includeSubdirs) {
		this.includeSubdirs = includeSubdirs;
	}

	/**
	 * Read for each file in update; "Main", "Backup" and "Both" are the values it recognises.
	 */
	public void setAppendToWhichFile(String appendToWhichFile) {
		this.appendToWhichFile = appendToWhichFile;
	}

}
