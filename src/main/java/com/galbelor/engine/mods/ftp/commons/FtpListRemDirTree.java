package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Counts the files that pass fileFilter under remoteDir and adds up their sizes. The whole walk runs inside the
 * constructor, so files and size are final once it returns.
 */
public class FtpListRemDirTree implements Observer {
    String fileFilter;
    boolean updateStatus;
    String appendToFilename;
    String localDir;
    String remoteDir;
    public int files;
    public long size;
    FTPClient ftp;
    String listStyle;

    // for caching purpose
    String cacheDirName = "initialInvalidDirectoryName";
    FTPFile[] cacheDirListing;

    public FtpListRemDirTree(FTPClient ftp, String localDir,
	    String remoteDir, String fileFilter,
	    String appendToFilename, boolean subDirs, boolean updateStatus,
	    String listStyle) {
	this.fileFilter = fileFilter;
	this.updateStatus = updateStatus;
	this.appendToFilename = appendToFilename;
	this.localDir = localDir;
	this.remoteDir = remoteDir;
	// The counters must be zero before the walk, because update adds to them for each reported
	// entry.
	files = 0;
	size = 0;
	this.ftp = ftp;
	this.listStyle = listStyle;
	try {
		FileWalkerFtp fw = new FileWalkerFtp();
		// The observer is registered before walk so every reported entry reaches update. If the
		// walk fails, the totals counted so far are kept.
		fw.addObserver(this);
		fw.walk(remoteDir, subDirs, ftp, listStyle);
	} catch (Exception e) {
	    Log.debug(e);
	    String error = e.getLocalizedMessage();
	    Log.log(Log.out, error);
	}
    }

    public void update(Observable o, Object arg) {
	try {
	    // arg is split at a comma into the directory and the entry name; each comma is tried
	    // in turn until the entry is found.
	    String entry = arg.toString();
	    FTPFile ftpFile = null;
	    for (int i = entry.indexOf(','); ftpFile == null && i >= 0; i = entry.indexOf(',', i + 1)) {
		ftpFile = getFtpFile(entry.substring(0, i), entry.substring(i + 1));
	    }
	    // Directories and files the filter refuses are skipped. If the entry is not found, the
	    // null result ends in the catch below, so it is not counted.
	    if (!ftpFile.isDirectory() && FilenameFilter.accept(ftpFile.getName(), fileFilter)) {
		files++;
		size += ftpFile.getSize();
	    }
	} catch (Exception e) {
	    Log.debug(e);
	    String error = e.getLocalizedMessage();
	    Log.log(Log.out, error);
	}
    }

    public FTPFile getFtpFile(String dir, String filename) {
	try {
		FTPFile[] dirContent;
		// Only the most recent directory listing is kept. Entries reported one after another from
		// the same directory reuse it instead of listing again.
		if (dir.equals(cacheDirName)) {
			dirContent = this.cacheDirListing;
		} else {
		    FtpDirectoryListParser ftpListParser = new FtpDirectoryListParser(ftp, dir, listStyle);
		    dirContent = ftpListParser.getFileList();
		    // The cache is updated only after getFileList returns.
		    cacheDirListing = dirContent;
		    cacheDirName = dir;
		}
		for (int i = 0; i < dirContent.length; i++) {
		    if (dirContent[i].getName().equals(filename)) {
			return dirContent[i];
		    }
		}
	} catch (Exception e) {
	    Log.debug(e);
	    String error = e.getLocalizedMessage();
	    Log.log(Log.out, error);
	}
	Log
	    .log(Log.out, Messages
		.getString("FtpGetDirTree.noFileInfoMsg")
		+ filename);
	return null;
    }

}
