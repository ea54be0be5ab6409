package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.SshClient;
import com.sshtools.sftp.SftpClient;

import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * This class handles the listing of files in an SFTP provider.
 */
public class SFtpListRemDirTree implements Observer {
  /**
   * Single-entry cache of the last listed remote directory, reused for consecutive entries in the
   * same directory.
   */
  SftpFile[] cacheDirListing;
  /**
   * Set to a name no real directory should match, so the first lookup always lists the server.
   */
  String cacheDirName = "initialInvalidDirectoryName";
  SftpSubsystemChannel sftpChannel;
  SshClient sshClient;

  String fileFilter;
  boolean updateStatus;
  String appendToFilename;
  String localDir;
  String remoteDir;
  
  /**
   * Totals collected during the walk.
   */
  public int files;
  public long size;
  
  SftpClient sftp;
  String listStyle;

  /**
   * The constructor of the list remote dir tree class.
   * 
   * @param sftpClient connection variable to the SFTP object.
   * @param localDir String representing the local directory.
   * @param remoteDir String representing the remote directory that will be searched for the file(s).
   * @param fileFilter String representing the filter.
   * @param appendToFilename String representing the extra characters to append to a file name.
   * @param subDirs Boolean flag used to specify whether subdirectories will be included in the
   *        search.
   * @param updateStatus Boolean flag used to represent if the status of the task needs to be
   *        updated.
   * @param listStyle A String representing the ListStyle chosen to run the task with.
   */
  public SFtpListRemDirTree(SftpClient sftpClient, String localDir, String remoteDir, String fileFilter,
      String appendToFilename, boolean subDirs, boolean updateStatus, String listStyle) {
    this.fileFilter = fileFilter;
    this.updateStatus = updateStatus;
    this.appendToFilename = appendToFilename;
    this.localDir = localDir;
    this.remoteDir = remoteDir;
    this.files = 0;
    this.size = 0;
    this.sftp = sftpClient;
    this.listStyle = listStyle;
    // Walking starts inside the constructor, so every field update reads must be assigned before
    // this point.
    try {
      SFtpFileWalker fw = new SFtpFileWalker();
      fw.addObserver(this);
      fw.walk(remoteDir, subDirs, sftpClient);
    } catch (Exception e) {
      Log.debug(e);
      String error = e.getLocalizedMessage();
      Log.log(Log.out, error);
    }
  }

  /**
   * Counts each non-directory entry reported by the walker that passes the file filter and adds
   * its size.
   * 
   * @param o The observed file walker.
   * @param arg The reported entry as "dir,filename".
   * @see java.util.Observer#update(Observable, Object)
   */
  @Override
  public void update(Observable o, Object arg) {
    try {
      StringTokenizer st = new StringTokenizer(arg.toString(), ",");
      String dir = st.nextToken();
      String fileName = st.nextToken();
      // Filenames may themselves contain commas
      while (st.hasMoreTokens()) {
        fileName += "," + st.nextToken();
      }
      // A null result makes the next line throw. The catch below logs it and skips the entry
      // without counting it.
      SftpFile sftpFile = getSFtpFile(dir, fileName);
      if (sftpFile.isDirectory()) {
        // Don't process directory
      } else if (FilenameFilter.accept(fileName, fileFilter)) {
        files++;
        // Size is summed in bytes over every non-directory entry that passes the filter.
        size += sftpFile.getAttributes().getSize().longValue();
      }
    } catch (Exception e) {
      Log.debug(e);
      String error = e.getLocalizedMessage();
      Log.log(Log.out, error);
    }
  }

  /**
   * Gets a SftpFile object from the remote server.
   * 
   * @param dir String containing the remote directory.
   * @param filename String containing the name of the file.
   * @return A SftpFile representing the remote file, or null if not found.
   */
  public SftpFile getSFtpFile(String dir, String filename) {
    SftpFile file = null;
    try {
      SftpFile[] dirContent;
      if (dir.equals(cacheDirName)) {
        // If the directory information has been retrieved previously
        dirContent = cacheDirListing;
      } else {
        // First time retrieval of this specific directory

        SftpFile sdir = new SftpFile(dir, null);
        dirContent = SFtpUtilities.getRemoteDirList(sftp, sdir);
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
    }
    Log.log(Log.out, Messages.getString("FtpGetDirTree.noFileInfoMsg") + filename);
    return file;
  }
}
