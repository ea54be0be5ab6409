/*
 * Keeps a text log of FTP transfers and uses it to decide whether a source file changed since it
 * was last logged. The constructor fixes the log path from the task title and the separate-logging
 * setting. appendFtpLog adds lines and rotates the file once it passes the size limit, readFtpLog
 * parses every line into six "|*|"-separated fields, and sourceModified scans those rows. Each
 * setting is read from or written to the log settings properties file on every call, so changes
 * take effect without a new instance.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class FtpLogger{
    private String LOG_SEPARATELY_KEY = "FtpLogger.FTP_LOG_SEPARATELY";
    private String MAX_LOG_SIZE_KEY = "FtpLogger.MAX_FTP_LOG_SIZE";
    public static String[] FtpLogColumns = {Messages.getString("FtpLogger.ftpType"),
				   Messages.getString("FtpLogger.sourcePath"),
				   Messages.getString("FtpLogger.targetPath"),
				   Messages.getString("FtpLogger.ftpDateModified"),
				   Messages.getString("FtpLogger.ftpDateTransferred"),
				   Messages.getString("FtpLogger.ftpFilesize")
				  };
    private String logFile;
    public FtpLogger(String taskTitle){
	// An empty title, or separate logging switched off, sends every task to the shared FtpLog.jsd
	// file.
	if(taskTitle.equals("") || !isLoggingSeparately()){
	    this.logFile = Paths.FTPLOGS_FOLDER + File.separator + "FtpLog.jsd";
	}else{
	    this.logFile = Paths.FTPLOGS_FOLDER + File.separator + taskTitle;
	}
    }
    
    public void appendFtpLog(String line){
	try{
	    File log = new File(logFile);
	    if(log.exists() == false){
		log.createNewFile();
	    }
	    BufferedWriter bw =
		new BufferedWriter(new FileWriter(logFile, true));
	    bw.write(line);
	    bw.newLine();
	    bw.close();
	    // The length is read after close, so the line just written counts toward the limit.
	    long len = log.length();
	    long len1 = getMaxFtpLogSize();
	    if(len > len1){
		Log.trimAndRotateLog(log, 50);
	    }	    
	}catch(Exception e){ Log.debug(e); }
    }
    
    
    /* function : compares timestamp of source file with that of lastmodified in log.
       returns : true if source has been modified. else false.
    */
    public boolean sourceModified(String sourcePath, Date sourceDate){
	try{
	    String[][] logData = readFtpLog();
	    int totalRow = logData.length;
	    if(totalRow == 0){
		return true;
	    }
	    boolean fileEntryExists = false;
	    // Rows are scanned from the last one back, so the most recent entry for the path decides;
	    // column 1 is the source path and column 3 the logged modification date.
	    for(int i = totalRow - 1; i >= 0; i--){
		String logSourcePath = logData[i][1];
		if(logSourcePath.equals(sourcePath)){
		    String dateModified = logData[i][3];
		    DateFormat df = DateFormat.getDateTimeInstance();
		    Date d1 = new Date();
		    Date logDate;
		    try { logDate = df.parse(dateModified); }
		    catch(RuntimeException re){
			Log.debug(re);
			return true;
			// if parse fails it means the log is corrupt or the log does not exist
		    }
		    // The source must be more than 1001 ms newer than the logged date. For example, 1000
		    // ms newer returns false, while 1002 ms newer returns true.
		    if(sourceDate.getTime() > logDate.getTime()+1001){
			return true;
		    }else{
			return false;
		    }
		}
	    }
	    // No row matched the path, so the file is treated as modified.
	    return !fileEntryExists;
	}catch(Exception e){
	    Log.debug(e);
	    return true;
	}
    }
    
    
    public String[][] readFtpLog(){
	// This one-row array is what is returned if reading fails before logData is reassigned.
	String[][] logData = new String[1][FtpLogColumns.length];
	try{
	    File f = new File(logFile);
	    if(f.exists() == false) f.createNewFile();
	    BufferedReader br = new BufferedReader(new FileReader(logFile));
	    String temp;
	    int totalRow = 0;
	    while((temp = br.readLine()) != null)  totalRow = totalRow + 1;
	    br.close();
	    // An empty log yields one row holding the info message in column 0 and empty strings
	    // elsewhere.
	    if(totalRow == 0){
		logData = new String[1][6];
		logData[0][0] = Messages.getString("FtpLogger.logInfoMsg");
		logData[0][1] = ""; logData[0][2] = "";
		logData[0][3] = ""; logData[0][4] = ""; logData[0][5] = "";
	    }else{
		logData = new String[totalRow][FtpLogColumns.length];
		String sep = "|*|";
		BufferedReader dataReader = new BufferedReader(new FileReader(logFile));
		for(int i = 0; i < totalRow; i++){
		    temp  = dataReader.readLine();
		    ArrayList dataArray = UtilityMethods.getTokens(temp, sep);
		    // A line without exactly six fields becomes a row of empty strings, keeping the row
		    // count equal to the line count.
		    if(dataArray.size() != FtpLogColumns.length){    // log is corrupt
			for(int j = 0; j < FtpLogColumns.length; j++){
			    logData[i][j] = "";
			}			
		    }else{
			for(int j = 0; j < FtpLogColumns.length; j++){
			    logData[i][j] = dataArray.get(j).toString();
			}
		    }
		}
		dataReader.close();
	    }
	}catch(Exception e){ Log.debug(e);}
	return logData;
    }
    
    public boolean isLoggingSeparately(){
	Properties props =
	    UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
	// A missing key means logging separately; any stored value other than "true", ignoring case,
	// gives false.
	return  new Boolean(props.getProperty(LOG_SEPARATELY_KEY, "true")).booleanValue();
    }
    
    public void setLogSeparately(boolean log_separately){
	Properties props =
	    UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
	props.put(LOG_SEPARATELY_KEY, new Boolean(log_separately).toString());
	UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH,
				    "LOG_SETTINGS");
    }
    
    /* returns size of max logfile in bytes. */
    public int getMaxFtpLogSize(){
	Properties props =
	    UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
	// The limit defaults to 500000 bytes; a non-numeric stored value throws NumberFormatException
	// to the caller.
	return  Integer.parseInt(props.getProperty(MAX_LOG_SIZE_KEY,
							   "500000"));
    }

    // max_log_size : size in bytes
    public void setMaxFtpLogSize(int max_log_size){
	Properties props =
	    UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
	props.put(this.MAX_LOG_SIZE_KEY,
	    Integer.toString(max_log_size));
	UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, "LOG_SETTINGS");
    }
}
