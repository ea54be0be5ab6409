package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.ftp.commons.FtpLogger;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * This class implements the get file from dir tree. It observes the SFTP file walker and
 * retrieves each reported file with SFTP commands.
 */
public class SFtpGetDirTree implements Observer {
  /**
   * Single-entry cache of the last remote listing. The walker reports files one directory at a
   * time, so files from the same directory reuse one ls call.
   */
  SftpFile[] cacheDirListing;
  /**
   * Starts as a name no real directory should match, so the first lookup always lists the server.
   */
  String cacheDirName = "initialInvalidDirectoryName";
  String localDir;
  String remoteDir;
  String line = Paths.line;
  int failXfers;

  /**
   * Counters for each filter stage and outcome, read after the walk. totalFiles counts every
   * regular file found; the pass* counters count those that got through each successive filter.
   */
  int passFolderFilter = 0;
  /**
   * Name lists use "#name" for the first entry and "^#name" for each later one. For example, "a"
   * then "b" gives "#a^#b".
   */
  StringBuffer filenames100 = new StringBuffer();
  StringBuffer failedFilenames = new StringBuffer();
  StringBuffer failedLocalBackupFilenames = new StringBuffer();
  StringBuffer failedRemoteBackupFilenames = new StringBuffer();
  StringBuffer failedDeleteSourceFilenames = new StringBuffer();
  StringBuffer failedStagingFilenames = new StringBuffer();

  // Traversal attributes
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
  int offset;
  int locBackup;
  int locFailBackup;
  int remBackup;
  int remFailBackup;
  int staged;
  int stagedFail;
  int sourceDeleted;
  int sourceFailDeleted;
  int tempFailRename;
  boolean transferNewLog;
  SftpClient sftpClient;
  boolean taskLog;
  File taskLogFile;
  int exitCode;
  String folderFilter;
  String renameFileFilter;
  String appendToWhichFile;
  int passNew;
  int passName;
  int passDate;
  int filesXfered;
  int totalFiles;
  String transferMode;
  SFtpFileWalker fw;

  private TaskStopper taskStopper;
  String maintainTimestamp;

  /**
   * A basic constructor with only the required attributes set.
   * 
   * @param localDir
   * @param remoteDir
   */
  public SFtpGetDirTree(SftpClient sftpClient, String localDir, String remoteDir) {
    // transferMode is not set here; setTransferMode must be called before the walk starts.
    this.sftpClient = sftpClient;
    this.localDir = localDir;
    this.remoteDir = remoteDir;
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
    this.transferNew = true;
    this.offset = 0;
    this.transferNewLog = false;
    this.maintainTimestamp = "false";
    this.taskLog = false;
    this.taskLogFile = null;
    this.exitCode = 0;
    this.folderFilter = "";
    this.renameFileFilter = "";
    this.appendToWhichFile = "Both";
    this.passNew = 0;
    this.passName = 0;
    this.passDate = 0;
    this.filesXfered = 0;
    this.totalFiles = 0;
  }

  /**
   * The constructor if all attributes are set.
   * 
   * @param localDir
   * @param remoteDir
   * @param fileFilter
   * @param appendToFilename
   * @param subDirs
   * @param backupLocal
   * @param locBackDir
   * @param backupRemote
   * @param remBackDir
   * @param useStaging
   * @param stagingDir
   * @param tempFile
   * @param tempExt
   * @param dateBased
   * @param comparisonType
   * @param dateValue
   * @param periodType
   * @param logTransfer
   * @param delSource
   * @param transferNew
   * @param offset
   * @param transferNewLog
   * @param maintainTimestamp
   * @param taskLog
   * @param taskLogFile
   */
  SFtpGetDirTree(SftpClient sftpClient, String localDir, String remoteDir, String fileFilter,
      String appendToFilename, boolean subDirs, boolean backupLocal, String locBackDir,
      boolean backupRemote, String remBackDir, boolean useStaging, String stagingDir,
      boolean tempFile, String tempExt, boolean dateBased, String comparisonType, String dateValue,
      String periodType, boolean logTransfer, boolean delSource, boolean transferNew, int offset,
      boolean transferNewLog, String maintainTimestamp, boolean taskLog, File taskLogFile) {
    // transferMode, folderFilter, renameFileFilter and appendToWhichFile are not parameters. They
    // keep the defaults below until their setters are called.
    this.sftpClient = sftpClient;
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
    this.maintainTimestamp = maintainTimestamp;
    this.taskLog = taskLog;
    this.taskLogFile = taskLogFile;
    this.exitCode = 0;
    this.folderFilter = "";
    this.renameFileFilter = "";
    this.appendToWhichFile = "Both";
    this.passNew = 0;
    this.passName = 0;
    this.passDate = 0;
    this.filesXfered = 0;
    this.totalFiles = 0;
  }

  /**
   * This method initializes and starts the file walker.
   */
  public void startFileWalker() {
    // The walk runs on the calling thread and calls update once for each entry found, so this
    // returns only when the walk ends or is stopped.
    try {
      fw = new SFtpFileWalker();
      fw.addObserver(this);
      fw.walk(remoteDir, includeSubdirs, sftpClient);
    } catch (Exception e) {
      Log.debug(e);
      String error = e.getLocalizedMessage();
      Log.log(Log.out, error);
      Log.log(taskLogFile, error);
    }
  }

  /**
   * Implement the update method to retrieve the file.
   * 
   * @see java.util.Observer#update(Observable, Object)
   */
  @Override
  public void update(Observable o, Object arg) {
    // Any exception while handling one file is logged at the end of this method, and the walk
    // moves on to the next entry.
    try {
      // Stop the task if checkPoint informs to stop
      if (taskStopper != null && (taskStopper.checkPoint() == TaskStopper.SHOULD_STOP)) {
        fw.stopWalking();
        taskStopper.setTaskStopped(true);
      } else {
        try {
          // A closed session would make every later transfer fail, so the whole walk is stopped
          // rather than skipping one file.
          if (sftpClient == null || sftpClient.isClosed()) {
            fw.stopWalking();
            outputData("Connection closed. Stopping task");
            return;
          }
        } catch (Exception e) {
          // The connection state could not be checked, so treat it as closed
          outputData("Connection closed. Stopping task");
          fw.stopWalking();
          return;
        }
        boolean deleteThisSourceFile = true;

        // Get file to transfer; each comma is tried in turn until the entry is found
        String entry = arg.toString();
        int comma = entry.indexOf(',');
        while (entry.indexOf(',', comma + 1) >= 0 && getSFtpFile(
            UtilityMethods.replaceString(entry.substring(0, comma), "//", "/"), entry.substring(comma + 1)) == null) {
          comma = entry.indexOf(',', comma + 1);
        }
        String dir = entry.substring(0, comma);
        // Make sure there is only a single slash between directories.
        dir = UtilityMethods.replaceString(dir, "//", "/");

        String fileName = entry.substring(comma + 1);
        // For example, dir "/in/" and name "a.txt" give "/in//a.txt", which becomes "/in/a.txt"
        // below.
        String remotePath = dir + "/" + fileName;

        // Make sure there is only a single slash between directories.
        remotePath = UtilityMethods.replaceString(remotePath, "//", "/");
        SftpFile sftpFile = getSFtpFile(dir, fileName);

        if (sftpFile != null) {
          // Directories and other non-regular entries fall through without being counted.
          if (!sftpFile.isFile()) {
            // Only process regular files
          } else {
            totalFiles++;
            // Verify that the regular file is in a SubDir that passes the
            // folderFilter
            if (dir == null || FilenameFilter.accept(dir, folderFilter)) {
              passFolderFilter++;

              // Verify that the regular file passes the filter spec
              if (FilenameFilter.accept(fileName, fileFilter)) {
                passName++;

                // Rename file if needed
                if (renameFileFilter.length() > 0) {
                  // Just rename the filename (not its path)
                  fileName =
                      new RenameCode().getRenameFilename(fileName, fileFilter, renameFileFilter);
                }
                String localPath = localDir;
                // The backup name starts from the (possibly renamed) name. It differs from
                // fileName only when appendToWhichFile is "Backup".
                String backupFilename = fileName;
                if (includeSubdirs) {
                  // Build a localPath
                  int len = remoteDir.length();
                  int len1 = remotePath.length();
                  String relName = "";
                  if (len > -1 && len < len1) {
                    relName = remotePath.substring(len);
                  }
                  relName = UtilityMethods.replaceString(relName, "/", File.separator);
                  localPath = localDir + File.separator + relName;
                  // Make sure there is only a single slash between directories.
                  localPath = UtilityMethods.replaceString(localPath, "//", "/");
                  // Remote names containing ".." could resolve above localDir. Such files are
                  // skipped and not counted as failures.
                  if (!isInsideLocalDir(localPath)) {
                    outputData("Skipping remote file that maps outside the local folder: "
                        + remotePath);
                    return;
                  }
                  File child = new File(localPath);
                  File parent = child.getParentFile();
                  // Local subfolders that mirror the remote tree are created before the download,
                  // because the download does not create them.
                  parent.mkdirs();

                  // fileName keeps the rename above. An appendToWhichFile value other than the
                  // three handled here appends nothing.
                  if (appendToWhichFile.equals("Main")) {
                    fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                  } else if (appendToWhichFile.equals("Backup")) {
                    backupFilename = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                  } else if (appendToWhichFile.equals("Both")) {
                    fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                    backupFilename = fileName;
                  }
                  localPath = parent.getPath() + File.separator + fileName;
                } else {
                  // Not including Subdirs so use localDir for the file transfer
                  // destination.
                  if (appendToWhichFile.equals("Main")) {
                    fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                  } else if (appendToWhichFile.equals("Backup")) {
                    backupFilename = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                  } else if (appendToWhichFile.equals("Both")) {
                    fileName = AppendFilenameCode.appendToFilename(fileName, appendToFilename);
                    backupFilename = fileName;
                  }
                  localPath = localPath + File.separator + fileName;
                  if (!isInsideLocalDir(localPath)) {
                    outputData("Skipping remote file that maps outside the local folder: "
                        + remotePath);
                    return;
                  }
                }

                SftpFileAttributes fa = sftpFile.getAttributes();
                // Size is kept only for the transfer log line.
                long fileSize = fa.getSize().longValue();
                // Modified time is in seconds; convert to milliseconds
                long modDate = fa.getModifiedTime().longValue() * (long) 1000.0;
                Date modified = new Date(modDate);
                DateFormat df = DateFormat.getDateTimeInstance();

                // Verify whether or not the file date matches the selected
                // criteria
                if (dateBased
                    && !SFtpUtilities.daysVerify(modified, dateValue, comparisonType, periodType)) {
                  // File did not pass date test to be included
                } else {
                  passDate++;

                  // Verify if new (existing local file is older then remote
                  // file)
                  if (transferNew && !SFtpUtilities.newLocFile(modified, localPath, offset,
                      taskLogFile)) {
                    outputData(localPath + Messages.getString("FtpGetDirTree.newFileExistMsg"));
                  } else {

                    // A file the FTP log records as unchanged since its last transfer is skipped.
                    // This check needs a task log file, because the log is keyed by its name.
                    if (taskLogFile != null && transferNewLog) {
                      if (!new FtpLogger(taskLogFile.getName()).sourceModified(remotePath,
                          modified)) {
                        outputData(remotePath + Messages.getString("FtpGetDirTree.remNotModMsg")
                            + df.format(modified));
                        return;
                      } else {
                        outputData(remotePath + Messages.getString("FtpGetDirTree.remModMsg")
                            + df.format(modified));
                      }
                    }
                    passNew++;

                    // Temp Transfer modifications part 1
                    String origPath = "";
                    // With tempFile, the download goes to a temporary name, so a partial download
                    // never appears under the final name.
                    if (tempFile) {
                      origPath = localPath;
                      localPath = localPath + tempExt;
                    }

                    // Perform the SFTP transfer
                    if (transferMode.equals(FtpTask.AUTO_MODE)) {
                      // Auto transfer mode so pick the mode from the filename.
                      sftpClient.setTransferMode(SFtpUtilities.getAutoTransferMode(fileName));
                    }
                    boolean goodTransfer =
                        new SFtpUtilities().getFile(sftpClient, localPath, remotePath, taskLogFile);
                    // Failed transfers add to failXfers and the name list, and skip every later
                    // step, so backups, staging and source deletion happen only after a good
                    // download.
                    System.gc();

                    if (!goodTransfer) {
                      failXfers++;
                      if (failedFilenames.length() == 0) {
                        failedFilenames.append("#" + fileName);
                      } else {
                        failedFilenames.append("^#" + fileName);
                      }
                    } else {

                      // Temp Transfer modifications part 2
                      if (tempFile) {
                        // Rename the temp file back to the original name
                        File tmp = new File(localPath);
                        File org = new File(origPath);
                        // The existing local file is removed first because renameTo may fail when
                        // the target already exists.
                        if (org.exists()) {
                          org.delete();
                        }
                        // Rename the tmp file to now be named as the
                        // original file
                        if (tmp.renameTo(new File(origPath))) {
                          outputData(Messages.getString("FtpGetDirTree.renamedMsg") + localPath
                              + Messages.getString("FtpGetDirTree.toMsg") + origPath);
                          localPath = origPath;
                        } else {
                          outputData(Messages.getString("FtpGetDirTree.failRenErrMsg") + localPath
                              + Messages.getString("FtpGetDirTree.toMsg") + origPath);
                          // If the temporary file cannot be renamed, the remote source is kept.
                          // localPath still points at the temporary name, so the later steps act
                          // on that file.
                          deleteThisSourceFile = false; // Don't want to delete
                                                        // the source file
                                                        // because can't rename
                                                        // temp file to correct
                                                        // name
                          tempFailRename++;
                        }
                      }

                      // Update the count of successfully transferred files
                      filesXfered++;
                      // Only the first 100 successful names are kept, so the list stays bounded on
                      // large trees.
                      if (filesXfered < 101) {
                        if (filenames100.length() == 0) {
                          filenames100.append("#" + fileName);
                        } else {
                          filenames100.append("^#" + fileName);
                        }
                      }

                      // Add transfer to TransferredFiles List
                      if (taskLogFile != null) {
                        // Each successful transfer adds one row to the task's TransferredFiles
                        // array. Columns are local name, local path, file name and remote path.
                        CSVApi csv =
                            new CSVApi(new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--"
                                + taskLogFile.getName() + "--TransferredFiles"));
                        csv.AddRow(new String[] {new File(localPath).getName(), localPath,
                            fileName, remotePath});
                      }

                      if (taskLogFile != null && logTransfer) {
                        // Fields are separated by "|*|": direction, remote path, local path,
                        // remote modified time, transfer time, size in bytes.
                        String line = "Get|*|" + remotePath + "|*|" + localPath + "|*|"
                            + df.format(modified) + "|*|" + df.format(new Date()) + "|*|"
                            + new Long(fileSize).toString();
                        new FtpLogger(taskLogFile.getName()).appendFtpLog(line);
                      }

                      // Set time stamp
                      if (maintainTimestamp.equals("true")) {
                        File f = new File(localPath);
                        if (f.setLastModified(modified.getTime())) {
                          outputData(Messages.getString("SFtpGetDirTree.modTimestampMsg")
                              + localPath + Messages.getString("SFtpGetDirTree.timestampEqMsg")
                              + df.format(modified));
                        } else {
                          outputData(Messages.getString("SFtpGetDirTree.failModTimestampMsg")
                              + localPath + Messages.getString("SFtpGetDirTree.timestampEqMsg")
                              + df.format(modified));
                        }
                      }

                      // Perform the local back up file transfer
                      if (backupLocal) {
                        // Copy the downloaded file to the local backup folder
                        String backupPath = locBackDir + File.separator + backupFilename;

                        if (new CopyFile().copyFile(localPath, backupPath, taskLogFile)) {
                          outputData(Messages.getString("FtpGetDirTree.locFileBackupMsg")
                              + backupPath);
                          locBackup++;
                        } else {
                          outputData(Messages.getString("FtpGetDirTree.failBackLocFileMsg")
                              + backupPath);
                          deleteThisSourceFile = false; // Don't want to delete
                                                        // main source file
                                                        // if can't locally
                                                        // backup the local
                                                        // file
                          locFailBackup++;
                          if (failedLocalBackupFilenames.length() == 0) {
                            failedLocalBackupFilenames.append("#" + backupFilename);
                          } else {
                            failedLocalBackupFilenames.append("^#" + backupFilename);
                          }
                        }
                      }

                      // Perform the remote back up file transfer
                      if (backupRemote) {
                        // The remote backup uploads the downloaded local copy, not a server-side
                        // copy of the source.
                        String backupPath = remBackDir + "/" + backupFilename;
                        goodTransfer =
                            new SFtpUtilities().putFile(sftpClient, localPath, backupPath,
                                taskLogFile);
                        System.gc();
                        if (goodTransfer) {
                          remBackup++;
                          outputData("File remotely backed up to: " + backupPath);
                        } else {
                          remFailBackup++;
                          outputData("Failed to remotely backed up to: " + backupPath);
                          deleteThisSourceFile = false; // Don't want to delete
                                                        // main source file if
                                                        // can't remotely backup
                                                        // the local file
                          if (failedRemoteBackupFilenames.length() == 0) {
                            failedRemoteBackupFilenames.append("#" + backupFilename);
                          } else {
                            failedRemoteBackupFilenames.append("^#" + backupFilename);
                          }
                        }
                      }

                      // Perform the staging transfer
                      if (useStaging) {
                        // Move the local file to the staging location
                        String stagingPath = stagingDir + File.separator + fileName;
                        if (new CopyFile().copyFile(localPath, stagingPath, taskLogFile)) {
                          // Staging transfer was successful so delete current
                          // local file.
                          new File(localPath).delete();

                          outputData(Messages.getString("FtpGetDirTree.stagingMsg") + stagingPath);
                          staged++;
                        } else {
                          outputData(Messages.getString("FtpGetDirTree.stagingFailMsg")
                              + stagingPath);
                          deleteThisSourceFile = false; // Don't want to delete
                                                        // main source file if
                                                        // staging transfer
                                                        // failed
                          stagedFail++;
                          if (failedStagingFilenames.length() == 0) {
                            failedStagingFilenames.append("#" + fileName);
                          } else {
                            failedStagingFilenames.append("^#" + fileName);
                          }
                        }
                      }

                      // Delete the remote source of this successfully
                      // transferred file
                      if (delSource && deleteThisSourceFile) {
                        if (SFtpUtilities.removeFile(sftpClient, remotePath)) {
                          outputData(Messages.getString("FtpGetDirTree.remFileDelMsg")
                              + remotePath);
                          sourceDeleted++;
                        } else {
                          outputData(Messages.getString("FtpTask.failDelMsg") + remotePath);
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
      Log.log(taskLogFile, error);
    }
  }

  /**
   * This method retrieves the file attributes for the remote file.
   * 
   * @param dir
   * @param filename
   * @return SftpFile object with requested attributes, or null if not found.
   */
  SftpFile getSFtpFile(String dir, String filename) {
    // Returns null and logs when the listing fails or no entry has this exact name. Callers then
    // skip the file.
    try {
      SftpFile[] dirContent;
      if (dir.equals(cacheDirName)) {
        // The directory information has been previously retrieved
        dirContent = cacheDirListing;
      } else {
        // Retrieve the directory listing
        dirContent = sftpClient.ls(dir);
        cacheDirListing = dirContent;
        cacheDirName = dir;
      }
      // Find file and its attribute information
      for (int i = 0; i < dirContent.length; i++) {
        if (dirContent[i].getFilename().equals(filename)) {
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
   * Checks whether the given local path resolves to a location inside the local directory.
   * 
   * @param path the local path built for a remote file.
   * @return true if the path lies within the local directory.
   */
  private boolean isInsideLocalDir(String path) throws IOException {
    // Both sides are made canonical so that "..", "." and symbolic links are resolved before
    // comparing. The path is inside only if localDir is one of its ancestors or the path itself.
    File base = new File(localDir + File.separator).getCanonicalFile();
    for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile()) {
      if (f.equals(base)) {
        return true;
      }
    }
    return false;
  }

  /**
   * This method handles the output.
   * 
   * @param out the string that will be the output.
   */
  void outputData(String out) {
    try {
      // Messages go to the task log when there is one, otherwise to the general log, never to
      // both. Logging errors are swallowed so they never stop a transfer.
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
   * @return String representing the transfer mode in the SFtpGetDirTree.
   */
  public final String getTransferMode() {
    return transferMode;
  }


  /**
   * @param transferMode string to be used as the transfer mode for the SFtpGetDirTree class.
   */
  public final void setTransferMode(String transferMode) {
    this.transferMode = transferMode;
  }

  /**
   * Specify Folder filter used to select which directories to process based on directory name.
   * 
   * @param pFilter specify source folder filter
   */
  public void setFolderFilter(String pFilter) {
    // Matched against the remote directory of each file, not against its name.
    folderFilter = pFilter;
  }

  /**
   * Specify rename file filter used to select which files to apply renaming pattern to
   * 
   * @param pRenameFileFilter specify source filename pFilter
   */
  public void setRenameFileFilter(String pRenameFileFilter) {
    renameFileFilter = pRenameFileFilter;
  }

  /**
   * Setter for the task stopper.
   * 
   * @param toStop The instance of the task stopper class, made to control the flow of the task.
   */
  public void setTaskStopper(TaskStopper toStop) {
    taskStopper = toStop;
  }

  /**
   * Set the filter that files must pass.
   * 
   * @param fileFilter string representing the filter.
   */
  public void setFileFilter(String fileFilter) {
    this.fileFilter = fileFilter;
  }

  /**
   * Specify whether to include sub directories in the search.
   * 
   * @param includeSubdirs boolean flag
   */
  public void setIncludeSubdirs(boolean includeSubdirs) {
    this.includeSubdirs = includeSubdirs;
  }

  /**
   * Specify which file to append value to. Valid values are "Main", "Backup", or "Both". Use "Main"
   * to append to source filename. Use "Backup" to append to backup filename. Use "Both" to append
   * to source (Main) and backup filename.
   * 
   * @param appendToWhichFile
   */
  public void setAppendToWhichFile(String appendToWhichFile) {
    this.appendToWhichFile = appendToWhichFile;
  }
}
