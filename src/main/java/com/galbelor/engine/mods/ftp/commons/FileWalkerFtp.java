package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.utils.Log;

import java.util.Observable;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Walks a remote FTP tree and notifies observers once per file, passing "path,name" as the
 * argument; directories themselves are never reported.
 */
class FileWalkerFtp extends Observable 
{

	FTPClient ftp = null;

	boolean stopWalking = false;

	public void walk(final String pathStr, final boolean subfolders, FTPClient ftp1, String mode) 
	{
		// The flag is checked only on entry, so a stop request takes effect at the next directory
		// rather than partway through a listing.
		if (!stopWalking) 
		{
			ftp = ftp1;
			FtpDirectoryListParser ftpf = null;
			FTPFile[] fs = null;
			try {
				// Use the utility to get directory listing from an ftp server
				// for the given mode
				ftpf = new FtpDirectoryListParser(ftp, pathStr, mode);
				fs = ftpf.getFileList();
				for (int i = 0; i < fs.length; i++) {
					FTPFile f = fs[i];
					// Check if the given array is representing a directory or
					// file
					// if directory then list files in the directory recursively
					if (f.isDirectory() && subfolders) {

						// Do not include "." and ".."
						if (!f.getName().equals(".") && !f.getName().equals("..")) {
							// Skipping "." and ".." above keeps this recursion from revisiting the
							// same directory forever.
							walk(pathStr + "/" + f.getName(), subfolders, ftp, mode);
						}
					} else if (f.isFile()) {
						// Notify ftp event to the listener
						// The event data has the path to the file, "," and the
						// file name to identify the path in the server and its
						// file name
						String ftpEventData = pathStr + "," + f.getName();
						// Observable delivers nothing unless setChanged is called before
						// notifyObservers.
						setChanged();
						notifyObservers(ftpEventData);
					}
				}
			} catch (Exception e) {
				// A failure ends only this directory's listing; the caller's loop goes on with its
				// siblings.
				Log.debug(e);
			}
		}
	}

	public void stopWalking() {
		stopWalking = true;
	}
}
