/*
 * Monitors a remote FTP directory on its own thread and, when a configured condition is met,
 * starts a follow-up task. run hands the parameter array to ftpMonitorTask, which resets state,
 * lets loadTaskData parse the array into the check fields, and then calls MonitorFiles.
 * MonitorFiles connects with the named profile, lists and sorts the directory, and applies the
 * checks in order: directory change, file total, then per-file existence, size and date. Results
 * are published as dynamic variables prefixed with the task title, and an exit value of -100 means
 * a condition matched and starts the follow-up task. checkIfModified compares the listing with the
 * snapshot that writeNewDirectoryListVariable saved in an array variable on an earlier run.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.ArrayVariable;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpMonitorTask extends Thread
{
	/**
	 * Set by MonitorFiles from FtpConnect; it is null until then and when connecting fails, which
	 * the finally block checks before logging out.
	 */
	FTPClient ftp;
	boolean dirChangeCheck;
	boolean fileExistsCheck; 
	boolean fileLengthCheck;
	boolean fileDateCheck;
	boolean fileTotalsCheck;
	/**
	 * Matched against "VariablesTask.GREATER_THAN" or "VariablesTask.LESS_THAN"; any other value
	 * makes the size check match nothing.
	 */
	String fileLengthCrit;
	/**
	 * Size threshold after loadTaskData multiplies the parameter by 1024, e.g. "2.5" becomes 2560,
	 * compared directly with FTPFile.getSize; it stays 0 when the parameter is empty.
	 */
	float fileLengthValue;
	/**
	 * fileDateCrit1 selects newer-than or older-than; fileDateCrit2 selects the unit (minute, hour
	 * or day) for fileDateValue, with minutes as the fallback.
	 */
	String fileDateCrit1;
	String fileDateCrit2;
	int fileDateValue;
	String fileTotalsCrit;
	/**
	 * Matched file names joined as "#first^#second"; a name is appended once per check it
	 * satisfies, so it can appear more than once.
	 */
	String modifiedFiles = "";
	/**
	 * Same "#a^#b" format, filled only by checkIfModified with changed or new folders.
	 */
	String modifiedFolders = "";
	int fileTotalsValue;
	String sourceDir;
	long sourceDate;
	String fileFilter;
	/**
	 * Set to 1 by any caught exception and cleared only at the start of ftpMonitorTask.
	 */
	int errorFlag;
	String taskType;
	File taskLogFile;
	/**
	 * Set to 1 whenever logResponseData writes a message.
	 */
	int inputFlag;
	String taskTitle;
	String header;
	String profile;
	String taskToRun;
	/**
	 * Defaults used when parameters 17 and 18 are empty; passed unchanged to FtpFileListSorter.
	 */
	String sortOrder = "VariablesTask.ASCENDING_ORDER";
	String sortType = "FileListSorter.SORT_BY_NAME";
	/**
	 * Count of listed files that pass fileFilter, published as ::PassFileName; it and
	 * firstFileEntered are initialized only with the instance, so they are not reset if
	 * ftpMonitorTask runs again on the same object.
	 */
	int filePassFileName = 0;
	boolean firstFileEntered = false;
	String[] par;
	/**
	 * Properties file read and written only by checkIfModifiedOld.
	 */
	final String propFile = Paths.SETTINGS_FOLDER + File.separator + "remMonitors.jsd";
	/**
	 * Public so whoever started the thread can read the result once it ends: -100 a condition
	 * matched, 0 none did, 100 bad parameters, 1 an error while monitoring, 4 a rejected directory
	 * change, otherwise FtpConnect's code.
	 */
	public int exitCode = 0;
	
	/**
	 * Stores the parameter array as given; nothing is parsed until the thread runs.
	 */
	public FtpMonitorTask (String[] par)
	{
		this.par = par;
	}
	
	/**
	 * The return value of ftpMonitorTask is dropped here, so callers rely on exitCode.
	 */
	public void run ()
	{
		ftpMonitorTask(par);
	}
	
	/**
	 * Returns 100 when the parameters cannot be parsed or an exception escapes, otherwise the
	 * result of MonitorFiles.
	 */
	int ftpMonitorTask(String[] par)
	{
		int exitValue = 100;
		try
		{
			// Flags are cleared first because loadTaskData only ever sets them to true.
			dirChangeCheck = false;
			fileExistsCheck = false; 
			fileLengthCheck = false;
			fileDateCheck = false;
			fileTotalsCheck = false;
			modifiedFiles = "";
			errorFlag = 0;
			inputFlag = 0;
			exitCode = 0;
			taskType = Messages.getString("TaskTypes.FTP_MONITOR");
			// par[0] is the task title, which names the task log file and prefixes every dynamic
			// variable.
			taskTitle = par[0];
			header = taskType + " - " + taskTitle + " - ";
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			exitCode = loadTaskData(par);
			// 100 means the array was too short or a number was malformed, so monitoring is
			// skipped.
			if (exitCode == 100)
			{
				return exitCode;
			}
			else
			{
				exitCode = MonitorFiles();					
			}
			// Only a matched condition starts the follow-up task, and not when taskToRun is "none"
			// or "All.none"; if monitoringTaskToRun throws, the method returns 100 although
			// exitCode already holds -100.
			if (exitCode == -100 && !(taskToRun.equalsIgnoreCase("All.none") || taskToRun.equalsIgnoreCase("none")))
			{
				new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
			}
			exitValue = exitCode;
			
		}
		catch (Exception exc1)
		{
			errorFlag = 1;
			Log.debug(exc1);
		}
		return exitValue;
	}
	
	/**
	 * Maps the positional array: 1 directory, 2 filter, 3 exists flag, 4-6 size flag, comparison
	 * and value, 7-10 date flag, comparison, amount and unit, 11-13 total flag, comparison and
	 * count, 14 directory-change flag, 15 follow-up task, 16 FTP profile, 17-18 sort order and
	 * type; a flag is on only for the exact string "true".
	 */
	public int loadTaskData(String[] par)
	{
		int exitValue = 0;
		try
		{
			// Directory, filter and profile go through variable substitution; comparison keys and
			// the task name are used literally.
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			
			if (par[3].equals("true")) fileExistsCheck = true;
			
			if (par[4].equals("true")) fileLengthCheck = true;
			fileLengthCrit = par[5];
			// An empty numeric parameter leaves the threshold at its current value, 0 for a fresh
			// instance.
			if (par[6].length() > 0) fileLengthValue = (Float.parseFloat(par[6]))*1024;
			
			if (par[7].equals("true")) fileDateCheck = true;
			fileDateCrit1 = par[8];
			if (par[9].length() > 0) fileDateValue = Integer.parseInt(par[9]);
			fileDateCrit2 = par[10];
			
			if (par[11].equals("true")) fileTotalsCheck = true;
			fileTotalsCrit = par[12];
			if (par[13].length() > 0) fileTotalsValue = Integer.parseInt(par[13]);
			
			if (par[14].equals("true")) dirChangeCheck = true;
			taskToRun = par[15];
			profile = GetVariables.parseVariables(par[16]);
			if (par[17].length() > 0) {sortOrder = par[17];}
			if (par[18].length() > 0) {sortType = par[18];}		
		}
		catch (Exception exc)
		{
			// Any exception, such as fewer than 19 entries or a non-numeric value, yields 100 and
			// leaves the fields parsed before it already set.
			errorFlag = 1;
			exitValue = 100; 
			Log.debug(exc);
		}

		return exitValue;
	}
	
	/**
	 * Writes one line, prefixed with task type and title, to both the general output log and the
	 * task's own log file.
	 */
	void logResponseData(String data)
	{
		inputFlag = 1;
		String log = header + data;
		Log.log(Log.out, log);
    	Log.log(taskLogFile, log);
	}
	
	/**
	 * Returns -100 when a check matches, 0 when none does, 1 on an exception, 4 when the directory
	 * cannot be entered, or FtpConnect's code when connecting fails.
	 */
	int MonitorFiles()
	{
		int exitValue = 0;
		try
		{
			// Every result variable is reset before connecting so values from an earlier run never
			// survive a failed or unmatched one.
			VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);
			VariableUtilities.setDynamicVariable(taskTitle + "::SourceDir", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::DirChanged", "false");
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubfolderNames", "No_FOLDER_CHANGE_FOUND");
			FtpConnect c = new FtpConnect();
			ftp = c.connect(profile, taskLogFile);			
			if (ftp == null)
			{
				// When connect returns null, its collected messages are logged and its code
				// becomes the exit value.
				logResponseData(c.getMessages().toString());
				exitValue = c.getCode();
				return exitValue;
			}
			if (sourceDir.length() > 0)
			{
				// Only a positive completion reply lets the listing proceed; otherwise the session
				// is closed here and 4 is returned, after which the finally block finds the client
				// disconnected.
				ftp.changeWorkingDirectory(sourceDir); 
	  		    logResponseData(ftp.getReplyString());
	    		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
	    		{
	    			ftp.logout();
			        ftp.disconnect();
			        exitCode = 4;
			        return exitCode;
	    		}
			}
			// sourceDir is replaced by the server's working directory, so the listing and later
			// messages use the resolved path even when no directory was configured.
			sourceDir = new FtpUtilities().getWorkingDirectory(ftp);
			Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
			// A profile without _listStyle lists in full, as FtpConnect does for the FTP task.
			String listStyle = props.getProperty(profile + "_listStyle", FtpDirectoryListParser.FULL_LISTING);  
			listStyle = listStyle.trim();
			// The listing style comes from the profile and decides how the parser reads the
			// directory.
			FtpDirectoryListParser parser = new FtpDirectoryListParser(ftp, sourceDir, listStyle);
			FTPFile[] fileList = parser.getFileList();
			// The sorter is built only for its effect on fileList; no reference to it is kept.
			new FtpFileListSorter(fileList, sortType, sortOrder);
			if (Log.isDirListingDebug())
			{
				outputRemoteDirList(fileList, sourceDir);
			}
			// A detected change returns -100 at once, so the total and per-file checks do not run.
			if (dirChangeCheck)
			{
	            if (checkIfModified(fileList, sourceDir))
				{
					logResponseData(Messages.getString("FtpMonitorTask.dirChangeDetectedMsg"));
					VariableUtilities.setDynamicVariable(taskTitle + "::DirChanged", "true");
					exitValue = -100;
					return exitValue;						
	            }
				else
				{
					logResponseData(Messages.getString("FtpMonitorTask.noDirChangeDetectedMsg"));	
				}
			}
			if (fileTotalsCheck)
			{
				// Only regular files are counted; folders and links are not, e.g. 3 files and 2
				// folders give 3.
				int totalFiles = 0;
				for (int i = 0; i < fileList.length; i++)
				{
					if (fileList[i].isFile())
					{
						totalFiles++;
					}
				}
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(totalFiles));
				// Comparisons are strict: with GREATER_THAN and a value of 5, exactly 5 files does
				// not match, and when neither branch matches the per-file checks still run.
				if (fileTotalsCrit.equals("VariablesTask.GREATER_THAN") && (totalFiles > fileTotalsValue))
				{
					logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + " = " + Integer.toString(totalFiles));
					exitValue = -100;
					return exitValue;						
				}
				else if (fileTotalsCrit.equals("VariablesTask.LESS_THAN") && (totalFiles < fileTotalsValue))
				{
					logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + " = " + Integer.toString(totalFiles));
					exitValue = -100;
					return exitValue;						
				}
			}
			// Every enabled per-file check runs on each file and sets -100 on its own; the loop
			// never stops early, so ::FileFound, ::FileSize and ::FileDate end up describing the
			// last match while ::FirstFileFound keeps the first.
			for (int i = 0; i < fileList.length; i++)
	    	{
				String fileName = fileList[i].getName();
				long size = fileList[i].getSize();
				// The timestamp is read before the folder test, so an entry without a timestamp
				// throws and the catch below turns the run into exit value 1.
				Date modified = fileList[i].getTimestamp().getTime();
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);
				Calendar now = Calendar.getInstance();
				
				//skip folders
  		    	if (fileList[i].isFile())
  		    	{
  		    		// Only files accepted by fileFilter are counted and checked.
  		    		if (FilenameFilter.accept(fileName, fileFilter))
  		    		{
  		    			filePassFileName++;
  		    			// The existence check matches every accepted file, so with it enabled any
  		    			// accepted file yields -100.
  		    			if (fileExistsCheck)
  		    			{
  		    				logResponseData(Messages.getString("FtpMonitorTask.fileFndMsg") + fileName);
  		    				if (!firstFileEntered)
  		    				{
  		    					VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
  		    					firstFileEntered = true;
  		    				}
  		    				VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
	  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
	  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());   	  		            	
		  	  		    	if (modifiedFiles.length() == 0)
		  	  		    	{
		  	  		    		modifiedFiles = "#" + fileName;
		  	  		    	}
		  	  		    	else
		  	  		    	{
		  	  		    		modifiedFiles = modifiedFiles + "^#" + fileName;
		  	  		    	}
  		    				exitValue = -100;
  		    			}
  		    			if (fileLengthCheck)
  		    			{
  		    				// Size is compared in bytes against fileLengthValue; e.g. parameter 1
  		    				// gives 1024, so a 2000-byte file matches GREATER_THAN.
  		    				if (fileLengthCrit.equals("VariablesTask.GREATER_THAN") && (size > fileLengthValue))
  		    				{
  		    					logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);
  		    					if (!firstFileEntered)
	  		    				{
	  		    					VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
	  		    					firstFileEntered = true;
	  		    				}
	  		    				VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
		  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
		  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());   	  		            	
			  	  		    	if (modifiedFiles.length() == 0)
			  	  		    	{
			  	  		    		modifiedFiles = "#" + fileName;
			  	  		    	}
			  	  		    	else
			  	  		    	{
			  	  		    		modifiedFiles = modifiedFiles + "^#" + fileName;
			  	  		    	}
	  		    					exitValue = -100;
  		    				}
  		    				if (fileLengthCrit.equals("VariablesTask.LESS_THAN") && (size < fileLengthValue))
  		    				{
  		    					logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);
  		    					if (!firstFileEntered)
  		    					{
  		    						VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
  		    						firstFileEntered = true;
  		    					}
  		    					VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
		  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
		  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());   	  		            	
			  	  		    	if (modifiedFiles.length() == 0)
			  	  		    	{
			  	  		    		modifiedFiles = "#" + fileName;
			  	  		    	}
			  	  		    	else
			  	  		    	{
			  	  		    		modifiedFiles = modifiedFiles + "^#" + fileName;
			  	  		    	}
  		    					exitValue = -100;
  		    				}
  		    			}
  		    			if (fileDateCheck)
  		    			{
  		    				// Minutes are the fallback for any unrecognized unit key.
  		    				int calendarField = Calendar.MINUTE;
  		    				if (fileDateCrit2.equals("Schedule.MINUTE")) {calendarField = Calendar.MINUTE;}
  		    				if (fileDateCrit2.equals("Schedule.HOUR")) {calendarField = Calendar.HOUR;}
  		    				if (fileDateCrit2.equals("Schedule.DAY")) {calendarField = Calendar.DAY_OF_MONTH;}
  		    				if (fileDateCrit1.equals("VariablesTask.NEWER_THAN"))
  		    				{
  		    					// Newer-than adds the amount to the modification time and matches
  		    					// if the result lies in the future: modified at 10:00 with 30
  		    					// minutes gives 10:30, which matches at 10:20 but not at 10:40.
  		    					modifiedDate.add(calendarField, fileDateValue);
  		    					if (modifiedDate.after(now))
  		    					{
  		    						logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
  		    						if (!firstFileEntered)
  		    						{
  		    							VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
  		    							firstFileEntered = true;
  		    						}
  		    						VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
			  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
			  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());   	  		            	
				  	  		    	if (modifiedFiles.length() == 0)
				  	  		    	{
				  	  		    		modifiedFiles = "#" + fileName;
				  	  		    	}
				  	  		    	else
				  	  		    	{
				  	  		    		modifiedFiles = modifiedFiles + "^#" + fileName;
				  	  		    	}
  		    						exitValue = -100;
  		    					} 	
  		    				}
  		    				if (fileDateCrit1.equals("VariablesTask.OLDER_THAN"))
  		    				{
  		    					// Older-than matches when modification time plus the amount is
  		    					// already past: modified two days ago with 1 day gives yesterday,
  		    					// which is before now.
  		    					modifiedDate.add(calendarField, fileDateValue);
  		    					if (modifiedDate.before(now))
  		    					{
  		    						logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
  		    						if (!firstFileEntered)
  		    						{
  		    							VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", fileName);
  		    							firstFileEntered = true;
  		    						}
  		    						VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", fileName);
			  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
			  	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", modified.toString());   	  		            	
				  	  		    	if (modifiedFiles.length() == 0)
				  	  		    	{
				  	  		    		modifiedFiles = "#" + fileName;
				  	  		    	}
				  	  		    	else
				  	  		    	{
				  	  		    		modifiedFiles = modifiedFiles + "^#" + fileName;
				  	  		    	}
  		    						exitValue = -100;
  		    					} 	
  		    				}
  		    				
  		    			}
  		    		} //end filter pass
	    		} //end if file
	    	} //end for loop
			// ::Filenames keeps "No_FILE_FOUND" unless at least one name was collected.
			if (modifiedFiles.length() > 0)
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", modifiedFiles);  
			}
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", Integer.toString(filePassFileName));
		}
		catch (Exception exc)
		{
		  	// Any exception while listing or checking yields 1, and its message is also written to
		  	// the task log.
		  	errorFlag = 1;
	    	Log.debug(exc);
	    	logResponseData(exc.getLocalizedMessage()); 
	    	exitValue = 1;
		}
		finally
		{
			// Nested so disconnect runs even if logout throws; an IOException from either is
			// ignored and leaves the exit value unchanged.
			if (ftp != null && ftp.isConnected())
		    {
		    	try
				{
					try
					{
						ftp.logout();
					}
					finally
					{
						ftp.disconnect();
					}
				}
				catch (IOException e)
				{
					//error
				} 	    
	    	}
		}

	    return exitValue;
	}
	
	/**
	 * Stored rows are read 1-based, with columns 1 type, 2 timestamp in milliseconds, 3 size and 4
	 * name, matching what writeNewDirectoryListVariable writes.
	 */
	boolean checkIfModified(FTPFile[] fileList, String sourceDir)
	{
		boolean modified = false;
		try
		{
			String arrayVariableName = "ARRAY--" + taskTitle + "--directoryListing";
			ArrayVariable av = new ArrayVariable(arrayVariableName);
			
			//compare these sets of values with old set of values:
			//- total number of files and folders
			//- Filename, Last modifed date/time
			
			int count = fileList.length;
			// When nothing is stored yet, every current entry is reported as new and a change is
			// found unless the directory is empty.
			int countOld = av.getRowCount();
			// A count difference alone marks a change; a deleted entry is noticed only this way,
			// since the loop below walks current entries.
			if (count != countOld)
			{
				modified = true;
				logResponseData("Current amount of Files and SubFolders: " + Integer.toString(count) + " . Previous amount of Files and SubFolders: " + Integer.toString(countOld));
			}
			
			// Each entry is matched by name against every stored row; only the timestamp is
			// compared, the stored size is not.
			for (int i=0; i < count; i++)
			{
				//get current values
				String filename = fileList[i].getName();
				String modDate = Long.toString(fileList[i].getTimestamp().getTime().getTime());
				String objType = "file";
				if (fileList[i].isDirectory()){objType = "subfolder";}
				// A symbolic link is labelled "link" even if it is also reported as a directory.
				if (fileList[i].isSymbolicLink()){objType = "link";}
				
				boolean fileFound = false;
				
				for (int j=1; j <= countOld; j++)
				{
					String filenameOld = av.getValueAt(j, 4);
					if (filename.equals(filenameOld))
					{
			   		   	fileFound = true;
			   		   	
			   		   	//get old values
			   		   	String modDateOld = av.getValueAt(j, 2);
			   		   	// Timestamps are compared as millisecond strings, so any difference, even
			   		   	// one second, counts as modified.
			   		   	if (!modDate.equals(modDateOld))
			   		   	{
			   		   		modified = true;
		   		   			logResponseData("Modified: " + filename + " . New Timestamp =" + new Date(Long.parseLong(modDate)).toString() + " . Old Timestamp =" + new Date(Long.parseLong(modDateOld)).toString());
			   		   		// Changed folders go to modifiedFolders and ::SubfolderNames; files
			   		   		// and links go to modifiedFiles and the file variables.
			   		   		if (fileList[i].isDirectory())
			   		   		{
				   		   		if (modifiedFolders.length() == 0)
				   		    	{
				   		    		modifiedFolders = "#" + filename;
				   		    	}
				   		    	else
				   		    	{
				   		    		modifiedFolders = modifiedFolders + "^#" + filename;
				   		    	}				   		   				
			   		   		}
			   		   		else //object is a file or a link
			   		   		{
			   		   			if (!firstFileEntered)
			   		   			{
			   		   				VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", filename);
			   		   				firstFileEntered = true;
			   		   			}
	  		    				VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", filename);
			   		   			if (modifiedFiles.length() == 0)
				   		    	{
				   		    		modifiedFiles = "#" + filename;
				   		    	}
				   		    	else
				   		    	{
				   		    		modifiedFiles = modifiedFiles + "^#" + filename;
				   		    	}
			   		   		}
			   		   	}
					}
				}
		   		
		   		if (!fileFound)
		   		{
		   			modified = true;
		   			logResponseData("New " + objType + " found: " + filename);
		   	   		if (fileList[i].isDirectory())
			   		{
		   	   			if (modifiedFolders.length() == 0)
			   		   	{
			   		   	   	modifiedFolders = "#" + filename;
			   		   	}
			   		   	else
			   		   	{
			   		   		modifiedFolders = modifiedFolders + "^#" + filename;
			   		   	}
			   		}
			   		else //object is a file or a link
			   		{
		  		    	if (!firstFileEntered)
	   		   			{
	   		   				VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileFound", filename);
	   		   				firstFileEntered = true;
	   		   			}
	  		    		VariableUtilities.setDynamicVariable(taskTitle + "::FileFound", filename);
			   			if (modifiedFiles.length() == 0)
			   		    {
			   		    	modifiedFiles = "#" + filename;
			   		   	}
			   		    else
			   		    {
		   	   				modifiedFiles = modifiedFiles + "^#" + filename;
			   		    }
			   		}
		   		}				
			}
			
			// The snapshot is rewritten only after a change, so an unchanged directory keeps its
			// earlier snapshot.
			if (modified)
			{
				writeNewDirectoryListVariable(fileList, arrayVariableName);
				if (modifiedFiles.length() > 0)
				{
					VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", modifiedFiles);  
				}
				if (modifiedFolders.length() > 0)
				{
					VariableUtilities.setDynamicVariable(taskTitle + "::SubfolderNames", modifiedFolders);  
				}
			}
			else
			{
				logResponseData("No change detected in directory since last run");
			}
		}
		catch (Exception exc)
		{
			// An exception is only logged; the method returns what it found so far, and the
			// snapshot is not rewritten if the exception came first.
			Log.debug(exc);
		}
		return modified;
	}

	/**
	 * Replaces the stored snapshot with one row per entry in the column order checkIfModified
	 * reads.
	 */
	private void writeNewDirectoryListVariable(FTPFile[] fileList, String arrayVariableName)
	{
		// save contents of directory in an array variable
		ArrayVariable av = new ArrayVariable(arrayVariableName);
		
		// A failed clear is logged but rows are still appended.
		if (!av.clearArray())
		{
			logResponseData("ERROR: failed to clear previously saved directly listing");
		}
		
		int count = fileList.length;
		for (int i=0; i < count; i++)
		{
			//f = file, d = directory, l = symbolic link
			String type = "f";
			// Directory wins over link when an entry reports both; checkIfModified never reads
			// this column back.
			if (fileList[i].isDirectory()){type = "d";}
			else if (fileList[i].isSymbolicLink()){type = "l";}
			String filename = fileList[i].getName();
			String modDate = Long.toString(fileList[i].getTimestamp().getTime().getTime());
			String size = Long.toString(fileList[i].getSize());
			String[] row = {type, modDate, size, filename}; 
			av.addRow(row);
		}	
	}
	
	/**
	 * Keeps one concatenated string per directory in propFile: the key is the path with every
	 * slash removed, e.g. "/pub/in/" becomes "pubin", and the value joins name, size and timestamp
	 * of each entry in listing order. A missing key or any difference reports a change, and the
	 * new value is always saved, so a second call with no changes returns false.
	 */
	boolean checkIfModifiedOld(FTPFile[] fileList, String sourceDir)
	{
		boolean modified = false;
		try
		{
			String key = UtilityMethods.replaceString(sourceDir, "/", "");
			String value = "";
			for (int i=0; i < fileList.length; i++)
			{
				long modDate = fileList[i].getTimestamp().getTime().getTime();
				value = value + fileList[i].getName()+Long.toString(fileList[i].getSize())+Long.toString(modDate);
			}
			Properties prop = UtilityMethods.loadProperties(propFile, null);
			String s = (String)prop.get(key);
			if ((s != null) && (value.equals(s)))
			{
				modified = false;
			}
			if ((s == null || !value.equals(s)))
			{
		   		modified = true;
			}
			prop.put(key, value);
			UtilityMethods.saveProperties(prop, propFile, "Remote Dir Monitor");
		}
		catch (Exception exc)
		{
			Log.debug(exc);
		}
		return modified;
	}
	
    /**
     * Logs a header and up to 50 entries as timestamp and name, marking folders with [DIR]; a
     * longer listing switches to the header that says only 50 are shown.
     */
    void outputRemoteDirList(FTPFile[] fileList, String remoteDir)
    {
    	try
    	{
    		DateFormat df = DateFormat.getDateTimeInstance();
    		String listing;
    		int displayListings;
    	        		
    		if (fileList.length > 50)
    		{
    			listing = Messages.getString("FtpTask.list50Msg") + remoteDir;
    			displayListings = 50;
    		}
    		else
    		{
    			listing = Messages.getString("FtpTask.dirListMsg") + remoteDir;
    			displayListings = fileList.length;
    		}
    		
    		// An empty listing logs a single no-files message instead.
    		if (displayListings == 0)
    		{
    			logResponseData(Messages.getString("FtpTask.noFilesMsg") + remoteDir);
    		}
    		else
    		{
		    	for (int i = 0; i < displayListings; i++)
		    	{
		    		Date date = fileList[i].getTimestamp().getTime();
		    		String dateString = df.format(date);
		    		String line = dateString + "         " + fileList[i].getName();
		    		if (fileList[i].isDirectory())
		    		{
		    			line = line + "   [DIR]";
		    		}
		    		// Lines are joined with Paths.line so the whole listing goes out in one log
		    		// call.
		    		listing = listing + Paths.line + line;
		    	}      	
		    	logResponseData(listing);
    		}
    	}
    	catch (Exception exc)
    	{
    		// Failures here are only logged and never affect the monitor's exit value.
    		Log.debug(exc);
    	}
    }
}
