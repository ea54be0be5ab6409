package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.utils.Log;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Returns a list of files as a FTPFiles array based on listing style
 */
public class FtpDirectoryListParser {
	
    public static String FULL_LISTING = "FtpDirectoryListParser.FULL_LISTING";
    public static String NAMES_ONLY_LISTING = "FtpDirectoryListParser.NAMES_ONLY_LISTING";
	
	FTPFile fileList[] = null;
	/**
	 * Returns a FTPFiles array of files located by the ftp connection.
	 */
    public FtpDirectoryListParser(
    		FTPClient ftp, 	// FTP Connection
    		String dir,		// Directory Listing To Retrieve FTPFiles From
    		String listStyle)// Listing Style
	{
        // Only an exact match on FULL_LISTING parses full listings; every other style lists names
        // only.
        if (listStyle.equals(FULL_LISTING)) {
		  try {
            if (!ftp.changeWorkingDirectory(dir)) return;
            fileList = ftp.listFiles();
            // Falls back to names when listFiles yields null or throws. If both fail, getFileList
            // returns null.
            if (fileList == null) fileList = parseNamesList(ftp.listNames()); //If no FTPFile array is returned, use list of names to retrieve list of file names instead
		  }
		  catch (Exception e) {
            Log.debug(e);
			try {
  	          fileList = parseNamesList(ftp.listNames()); //If an Exception is thrown, use list of names to retrieve list of file names instead
			}
			catch (Exception e2) {
	          Log.debug(e2);
			}
		  }
        }
        else {
		  try {
            if (!ftp.changeWorkingDirectory(dir)) return;
            String names[] = ftp.listNames();
            fileList = parseNamesList(names);
		  }
		  catch (Exception e) {
            Log.debug(e);
		  }
        }
	}
    
    
    /**
     * Builds placeholder entries that all carry the current time, FILE type and size 1, so sorting
     * them by date or size gives no real order. A null names array yields null.
     */
    private FTPFile[] parseNamesList(String[] names) {
    	FTPFile files[] = null;
    	try {
        	files = new FTPFile[names.length];
        	for(int i = 0; i < names.length; i++) {
                FTPFile fileDetails = new FTPFile();
                Calendar fileDate = Calendar.getInstance();
                fileDetails.setTimestamp(fileDate);
                fileDetails.setType(FTPFile.FILE_TYPE);
                fileDetails.setSize(1L);
                fileDetails.setName(names[i]);
                files[i] = fileDetails;
        	}    		
    	}
    	catch (Exception e) {
    		Log.debug(e);
    		files = null;
    	}
    	return files;
    }
    
    
    /**
     * @return  Directory listing as an FTPFiles array
     */
	public FTPFile[] getFileList() {
		return fileList;
	}

}
