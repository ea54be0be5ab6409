/*
 * Checks one remote SFTP folder per run against the configured conditions and publishes what it
 * finds as dynamic variables prefixed with the task title. The conditions are file existence,
 * size, modification age, total file count, or a change in the folder since the last run.
 * Thread.run calls sFtpMonitorTask, which first parses the parameter array with loadTaskData and
 * then calls MonitorFiles. MonitorFiles connects (logonToServer, then setupClient), lists and
 * sorts the folder, runs the checks and always closes the connection in its finally block. An exit
 * code of -100 means a condition matched and a follow-up task should run. The change check
 * compares the listing with an array variable saved by the previous change check, and writes a new
 * one.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.ArrayVariable;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Runs as a thread; the caller reads the public exitCode after the thread ends, since run returns
 * nothing.
 */
public class SFtpMonitorTask extends Thread {
	String header;
	String[] par;
	File taskLogFile;
	String taskType;
	String taskTitle;
	String taskToRun;
	String profile;
	String sourceDir;
	String fileFilter;
	boolean fileExistsCheck;
	boolean fileLengthCheck;
	String fileLengthCrit;
	/**
	 * Held in bytes: loadTaskData multiplies the entered value by 1024, so "2" becomes 2048.
	 */
	float fileLengthValue;
	boolean fileDateCheck;
	String fileDateCrit1;
	String fileDateCrit2;
	/**
	 * Number of units added to a file's modification time; fileDateCrit2 picks the unit (minute,
	 * hour or day).
	 */
	int fileDateValue;
	boolean fileTotalsCheck;
	String fileTotalsCrit;
	int fileTotalsValue;
	/**
	 * Matched names as "#name" entries joined by "^", for example "#a.txt^#b.txt"; published as
	 * ::Filenames.
	 */
	String modifiedFiles = "";
	String modifiedFolders = "";
	boolean dirChangeCheck;
	/**
	 * Counts every file whose name passes fileFilter, whether or not any enabled check matched it.
	 */
	int filePassFileName = 0;
	// Custom sort order option
	String sortOrder = "VariablesTask.ASCENDING_ORDER";
	String sortType = "FileListSorter.SORT_BY_NAME";
	/**
	 * Shared by MonitorFiles and checkIfModified so that ::FirstFileFound is set only once.
	 */
	boolean firstFileEntered = false;
	
	SshClient sshClient;
	String host;
	String port;
	String username;
	String password;
	SftpClient sftpClient;
	String pvtKeyFile;
	String usePvtKey;
	// 0 = normal; 1 = error; -100 = success and run taskToRun
	public int exitCode = 0;
	/**
	 * Initializes the Maverick library only when SFtpUtilities has not yet registered it.
	 */
	public SFtpMonitorTask(String[] par) {
		this.par = par;
		if (!SFtpUtilities.registeredLicense)
			SFtpUtilities.initMav();
	}

	public void run() {		
		exitCode = sFtpMonitorTask(par);
	}			
	/**
	 * Returns 100 when parameters fail to parse or an exception escapes. Otherwise it returns the
	 * MonitorFiles code: 1 for an error, 0 for no match, -100 for a match.
	 */
	int sFtpMonitorTask (String[] par) { 	
	// Stays 100 if an exception is thrown before result is assigned.
	int result = 100;
	try {		
		usePvtKey = "false";
		dirChangeCheck = false;
		fileExistsCheck = false;
		fileLengthCheck = false;
		fileDateCheck = false;
		fileTotalsCheck = false;
		exitCode = 0;
		taskType = "TaskTypes.SFTP_MONITOR";
		taskTitle = par[ 0 ];
		header = Messages.getString( taskType ) + " - " + taskTitle + " - ";
		taskLogFile = new File( Paths.TASKLOGS_FOLDER + File.separator + taskTitle );
		// loadTaskData returns 100 on any exception, such as a missing index or a bad number.
		if (( exitCode = loadTaskData( par )) == 100) return 100;
		exitCode = MonitorFiles();		
		// if files were found run a task
		if ( exitCode == -100 ) {
			// "All.none" and "none" both mean no follow-up task. exitCode stays -100 on both
			// branches, so the caller still sees a match.
			if (!taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none") )
				new TaskToRun().monitoringTaskToRun( taskToRun, taskLogFile );
			else
				exitCode = -100;
		}
		result = exitCode;
	}					
	catch( Exception e ) {
		Log.debug( e );
	}
	return result;
	}
	
	/**
	 * Expects at least 19 entries: title, folder, filter, then flag/criterion/value groups for
	 * existence, size, date and totals, then the change flag, follow-up task, profile, sort order
	 * and sort type. An empty numeric field leaves the previous value, which is 0 on a fresh
	 * instance.
	 */
	public int loadTaskData( String[] par ) {
		try {
			int errCode = 0;
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			if (par[3].equals("true"))
				fileExistsCheck = true;
			else
				fileExistsCheck = false;
			if (par[4].equals("true"))
				fileLengthCheck = true;
			else
				fileLengthCheck = false;
			fileLengthCrit = par[5];
			if (par[6].length() > 0)
				fileLengthValue = Float.parseFloat(par[6]) * 1024;
			if (par[7].equals("true"))
				fileDateCheck = true;
			else
				fileDateCheck = false;
			fileDateCrit1 = par[8];
			if (par[9].length() > 0)
				fileDateValue = Integer.parseInt(par[9]);
			fileDateCrit2 = par[10];
			if (par[11].equals("true"))
				fileTotalsCheck = true;
			else
				fileTotalsCheck = false;
			fileTotalsCrit = par[12];
			if (par[13].length() > 0)
				fileTotalsValue = Integer.parseInt(par[13]);
			// Only ever set to true here; sFtpMonitorTask clears it to false beforehand, so the
			// order of those calls matters.
			if (par[14].equals("true"))
				dirChangeCheck = true;
			taskToRun = par[15];		
			// Names the connection settings that SSH2Connect uses in logonToServer.
			profile = GetVariables.parseVariables(par[16]);
			if (par[17].length() > 0)
				sortOrder = par[17];
			if (par[18].length() > 0)
				sortType = par[18];
			return errCode;
		}
		catch (Exception ex) {
			Log.debug(ex);
		}
		return 100;
	}
	
	public void logResponseData( String str ) {
		str = header + str;
		Log.log( taskLogFile, str );
	}
	
	/**
	 * Returns true only when SSH2Connect yields a non-null, authenticated client. A null client or
	 * an exception also sets exitCode to 1; MonitorFiles sets 1 for the unauthenticated case.
	 */
	public boolean logonToServer() {
		boolean connected = false;
		try {
			SSH2Connect con = new SSH2Connect();
			sshClient = con.connect( profile, taskLogFile );
			if (sshClient == null) {
				exitCode = 1;
			}
			else {
				if (sshClient.isAuthenticated()) {
					connected = true;
				}	
			}												
		}
		catch (Exception ex) {
			Log.debug( ex );
			exitCode = 1;
		}
		return connected;
	}

	/**
	 * Opens the SFTP client and replaces an empty sourceDir with the login folder. It then opens
	 * the folder to log its permissions, so an unreachable folder fails here, before any listing.
	 * Each failure logs its message, sets exitCode to 1 and returns false.
	 */
	public boolean setupClient() {						
		try {			
			sftpClient = new SftpClient( sshClient );			
			String defaultDir = sftpClient.pwd();
			logResponseData( Messages.getString("SFtpTask.defDirMsg") + defaultDir ); 
			if ( sourceDir.length() == 0 ) // use login default folder
				sourceDir = defaultDir;
			logResponseData(Messages.getString("SFtpTask.verPermMsg") + sourceDir);
			SftpFile sftpDir = sftpClient.getSubsystemChannel().openDirectory(sourceDir);
			SftpFileAttributes sfa = sftpDir.getAttributes();
			logResponseData(Messages.getString("SFtpTask.dirMsg") + sourceDir + Messages.getString("SFtpTask.permMsg") + sfa.getPermissionsString());
			return true;
		}
		catch (SshException ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());			
			exitCode = 1;
		}		
		catch (ChannelOpenException ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());			
			exitCode = 1;			
		}
		catch (SftpStatusException ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());			
			exitCode = 1;			
		}
		catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());			
			exitCode = 1;	
		}
		return false;
	}
	
	/**
	 * Returns -100 if any enabled check matched, 0 if none did, and 1 on a connection failure or
	 * exception. The variables are reset first so that values from an earlier run never survive a
	 * run that finds nothing.
	 */
	public int MonitorFiles() {	
		int exitValue = 0;
		try {						
			int totFiles;
			long modDate;
			long size;
			Date fileModifyDate;
			Calendar modifiedDate;
			Calendar now;
			int calendarField;
			VariableUtilities.setDynamicVariable( taskTitle + "::SourceDir", "");
			VariableUtilities.setDynamicVariable( taskTitle + "::DirChanged", "false");
			VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable( taskTitle + "::TotalFiles", "");
			VariableUtilities.setDynamicVariable( taskTitle + "::FileSize", "");
			VariableUtilities.setDynamicVariable( taskTitle + "::FileDate", "");	
			VariableUtilities.setDynamicVariable( taskTitle + "::PassFileName", "");	
			VariableUtilities.setDynamicVariable( taskTitle + "::Filenames", "No_FILE_FOUND");			
			if( !logonToServer() ) {	
				exitCode = 1;	
				return exitCode;
			}						
			if( !setupClient() ) 
				return exitCode;	// set to 1 by setupClient
			String defaultDir = sftpClient.pwd();
			if ( sourceDir.length() == 0 ) // use login default folder
				sourceDir = defaultDir;
			SftpFile[] fileList = sftpClient.ls(sourceDir);
			// The sorter object is not kept, so fileList must be sorted in place. That order
			// decides which name becomes ::FirstFileFound and the order of ::Filenames.
			new SFtpFileListSorter(fileList, sortType, sortOrder);			
			VariableUtilities.setDynamicVariable( taskTitle + "::SourceDir", sourceDir);
			if (Log.isDirListingDebug()) {
				String remoteDirListing = SFtpUtilities.outputRemoteDirList(fileList, sourceDir);
				logResponseData(remoteDirListing);				
			}
			// A detected change returns -100 at once and skips the totals and per-file checks. The
			// finally block still closes the connection. With no change, the other checks run as
			// usual.
			if (dirChangeCheck) {
				boolean folderChanged = checkIfModified(fileList, sourceDir);
				if (folderChanged) {
					logResponseData( Messages.getString( "FtpMonitorTask.dirChangeDetectedMsg" )); 
					exitValue = -100;
					VariableUtilities.setDynamicVariable( taskTitle + "::DirChanged", "true");
					return exitValue;
				}
				else
					logResponseData( Messages.getString( "FtpMonitorTask.noDirChangeDetectedMsg" ));
			}
			totFiles = 0;
			// Counts regular files only; folders and links are left out, and fileFilter is not
			// applied.
			for ( int i = 0; i < fileList.length; i++ ) {
				if ( fileList[i].isFile() == true)
					totFiles++;
			}	
			VariableUtilities.setDynamicVariable( taskTitle + "::TotalFiles", Integer.toString(totFiles));
			// Both criteria are strict, so with a value of 5, exactly 5 files triggers neither.
			if (fileTotalsCheck) {
				if (fileTotalsCrit.equals("VariablesTask.GREATER_THAN")) {		
					if (totFiles > fileTotalsValue) {
						logResponseData( Messages.getString( "FtpMonitorTask.totFilesMsg" ) + " = " + Integer.toString(totFiles));
						exitValue = -100;
					}
				}
				if (fileTotalsCrit.equals("VariablesTask.LESS_THAN")) {
					if (totFiles < fileTotalsValue) {
						logResponseData( Messages.getString( "FtpMonitorTask.totFilesMsg" ) + " = " + Integer.toString(totFiles));
						exitValue = -100;
					}
				}
			}
			for ( int i = 0; i < fileList.length; i++ ) {
				if (fileList[i].isFile()) {
					String fileName = fileList[i].getFilename();		
					SftpFileAttributes fa = fileList[i].getAttributes();						
					// The SFTP modification time is in seconds, so it is multiplied by 1000 to get
					// the milliseconds Date expects.
					modDate = (fa.getModifiedTime()).longValue() * 1000;
					size = (fa.getSize()).longValue();
					fileModifyDate = new Date( modDate );
					modifiedDate = Calendar.getInstance();
					modifiedDate.setTime(fileModifyDate);
					now = Calendar.getInstance();	
					// Each enabled check that matches appends the name again, so a file meeting
					// two checks appears twice in modifiedFiles.
					if (FilenameFilter.accept(fileName, fileFilter)) {
						filePassFileName++;						
						if (fileExistsCheck) {						
							logResponseData( Messages.getString( "FtpMonitorTask.fileFndMsg" ) + fileName);
							if (! firstFileEntered) {
								VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", fileName);
								firstFileEntered = true;								
							}
							VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", fileName);
							VariableUtilities.setDynamicVariable( taskTitle + "::FileSize", Long.toString(size));
							VariableUtilities.setDynamicVariable( taskTitle + "::FileDate", fileModifyDate.toString());
							if (modifiedFiles.length() == 0)
								modifiedFiles = "#" + fileName;
							else
								modifiedFiles = modifiedFiles + "^" + "#" + fileName;
							exitValue = -100;
						}			
						// The size is compared with the threshold in bytes. With a value of "10"
						// the threshold is 10240, so a 12000-byte file passes GREATER_THAN.
						if (fileLengthCheck) {
							if (fileLengthCrit.equals("VariablesTask.GREATER_THAN")) {
								if (size > fileLengthValue) {
									logResponseData( Messages.getString( "FtpMonitorTask.fileFndSizeMsg" ) + fileName);
									if (! firstFileEntered) {
										VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", fileName);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", fileName);

									VariableUtilities.setDynamicVariable( taskTitle + "::FileSize", Long.toString(size));
									VariableUtilities.setDynamicVariable( taskTitle + "::FileDate", fileModifyDate.toString());
									if (modifiedFiles.length() == 0)
										modifiedFiles = "#" + fileName;
									else
										modifiedFiles = modifiedFiles + "^" + "#" + fileName;
									exitValue = -100;
								}
							}
							if (fileLengthCrit.equals("VariablesTask.LESS_THAN")) {
								if (size < fileLengthValue) {
									logResponseData( Messages.getString( "FtpMonitorTask.fileFndSizeMsg" ) + fileName);
									if (! firstFileEntered) {
										VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", fileName);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", fileName);
									VariableUtilities.setDynamicVariable( taskTitle + "::FileSize", Long.toString(size));
									VariableUtilities.setDynamicVariable( taskTitle + "::FileDate", fileModifyDate.toString());
									if (modifiedFiles.length() == 0)
										modifiedFiles = "#" + fileName;
									else
										modifiedFiles = modifiedFiles + "^" + "#" + fileName;
									exitValue = -100;
								}
							}
						}					
						if (fileDateCheck) {
							calendarField = Calendar.MINUTE;
							if (fileDateCrit2.equals("Schedule.MINUTE"))
								calendarField = Calendar.MINUTE;
							if (fileDateCrit2.equals("Schedule.HOUR"))
								calendarField = Calendar.HOUR;
							if (fileDateCrit2.equals("Schedule.DAY"))
								calendarField = Calendar.DATE;
							// Matches when the modification time plus the value is still in the
							// future, meaning the file changed within that window. Example: 30
							// minutes, modified at 10:00, now 10:20; 10:30 is after now, so it
							// matches.
							if (fileDateCrit1.equals("VariablesTask.NEWER_THAN")) {
								modifiedDate.add(calendarField, fileDateValue);
								if(modifiedDate.after(now)) {									
									logResponseData( Messages.getString( "FtpMonitorTask.fileFndDatModMsg" ) + fileName);
									if (! firstFileEntered) {
										VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", fileName);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", fileName);
									VariableUtilities.setDynamicVariable( taskTitle + "::FileSize", Long.toString(size));
									VariableUtilities.setDynamicVariable( taskTitle + "::FileDate", fileModifyDate.toString());								
									if (modifiedFiles.length() == 0)
										modifiedFiles = "#" + fileName;
									else
										modifiedFiles = modifiedFiles + "^" + "#" + fileName;
									exitValue = -100;
								}								
							}							
							// Matches when the modification time plus the value is already past.
							// Example: 2 days, modified 3 days ago; that point is a day ago, so it
							// matches. Only one criterion branch runs, so the time is shifted
							// once.
							if (fileDateCrit1.equals("VariablesTask.OLDER_THAN")) {
								modifiedDate.add(calendarField, fileDateValue);
								if(modifiedDate.before(now)) {
									logResponseData( Messages.getString( "FtpMonitorTask.fileFndDatModMsg" ) + fileName);
									if (! firstFileEntered) {
										VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", fileName);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", fileName);
									VariableUtilities.setDynamicVariable( taskTitle + "::FileSize", Long.toString(size));
									VariableUtilities.setDynamicVariable( taskTitle + "::FileDate", fileModifyDate.toString());	
									if (modifiedFiles.length() == 0)
										modifiedFiles = "#" + fileName;
									else
										modifiedFiles = modifiedFiles + "^" + "#" + fileName;
									exitValue = -100;
								}								
							}
						}
					}				
				}	
			}			
			// When nothing matched, ::Filenames keeps the No_FILE_FOUND value set at the start.
			if (modifiedFiles.length() > 0)
				VariableUtilities.setDynamicVariable( taskTitle + "::Filenames", modifiedFiles);	
			VariableUtilities.setDynamicVariable( taskTitle + "::PassFileName", Integer.toString(filePassFileName));
			return exitValue;
		}
		catch( Exception ex ) {
			Log.debug( ex );
			logResponseData( ex.getLocalizedMessage() );
			exitValue = 1;
		}		
		finally {	
			// The nested finally disconnects the SSH client even if quitting the SFTP client
			// throws.
			try {
				if (sftpClient != null)
					sftpClient.quit();
			} catch (SshException e) {
				Log.debug( e );
			} finally {
				try {
					if (sshClient != null)
						sshClient.disconnect();
				} catch (Exception e) {
					Log.debug( e );
				}
			}		
		}		
		return exitValue;
	}
	/**
	 * Compares the current listing with rows saved by an earlier run, whose column 4 holds the
	 * name and column 2 the modification time in milliseconds. Returns true when the entry count
	 * differs, an entry is new, or a timestamp differs. On the first run the saved array is empty,
	 * so every entry counts as new. An exception returns whatever was found before it.
	 */
	boolean checkIfModified(SftpFile[] fileList, String sourceDir) {
		boolean modified = false;
		try {
			String arrayVariableName = "ARRAY--" + taskTitle + "--directoryListing";
			ArrayVariable av = new ArrayVariable(arrayVariableName);	
			String filename, filenameOld, modDate, modDateOld;
			int count = fileList.length;
			int countOld = av.getRowCount();
			// This count includes folders and links, unlike totFiles, so a removed entry is
			// noticed only through this count.
			if (count != countOld) { // # of files/folders changed  
				modified = true;
				logResponseData("Current amount of Files and SubFolders: " + Integer.toString(count) + " . Previous amount of Files and SubFolders: " + Integer.toString(countOld)); 
			}
			for (int i=0; i < count; i++) {
				filename = fileList[i].getFilename();
				modDate = Long.toString(fileList[i].getAttributes().getModifiedDateTime().getTime());
				String objType = "file";
				if (fileList[i].isDirectory()) objType = "subfolder";
				if (fileList[i].isLink()) objType = "link";
				boolean fileFound = false;
				// Rows are 1-based, and the columns follow the {type, modifyDate, size, filename}
				// layout that writeNewDirectoryListVariable writes.
				for (int j=1; j <= countOld; j++) {
					 filenameOld = av.getValueAt(j, 4);
					 if (filename.equals(filenameOld)) {
						fileFound = true;
						modDateOld = av.getValueAt(j, 2);
						// The times are compared as strings of milliseconds, so a timestamp that
						// moved earlier or later both count as modified.
						if (!modDate.equals(modDateOld)) { // File modified
							modified = true;
							logResponseData("Modified: " + filename + " . New Timestamp =" + (new Date(Long.parseLong(modDate))).toString() +" . Old Timestamp =" + (new Date(Long.parseLong(modDateOld))).toString());
							if (fileList[i].isDirectory()) {
								if (modifiedFolders.length() == 0)
									modifiedFolders = "#" + filename;
								else
									modifiedFolders = modifiedFolders + "^" + "#" + filename;
							}
							else {			
								if (! firstFileEntered) {
									VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", filename);
									firstFileEntered = true;
								}
								VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", filename);
								if (modifiedFiles.length() == 0)
									modifiedFiles = "#" + filename;
								else
									modifiedFiles = modifiedFiles + "^" + "#" + filename;
							}							
						}
					}									
				}
				if (!fileFound) { // New File
					modified = true;
					logResponseData("New " + objType + " found: " + filename);
					if (fileList[i].isDirectory()) {
						if (modifiedFolders.length() == 0)
							modifiedFolders = "#" + filename;
						else
							modifiedFolders = modifiedFolders + "^" + "#" + filename;						
					}
					else {	
						if (! firstFileEntered) {
							VariableUtilities.setDynamicVariable( taskTitle + "::FirstFileFound", filename);
							firstFileEntered = true;
						}
						VariableUtilities.setDynamicVariable( taskTitle + "::FileFound", filename);
						if (modifiedFiles.length() == 0)				
							modifiedFiles = "#" + filename;
						else
							modifiedFiles = modifiedFiles + "^" + "#" + filename;
					}						
				}			
			}			
			// The saved listing is replaced only when a change is found, so the baseline is the
			// listing from the last change.
			if (modified) {
				writeNewDirectoryListVariable(fileList, arrayVariableName);
				if (modifiedFiles.length() > 0)
					VariableUtilities.setDynamicVariable( taskTitle + "::Filenames", modifiedFiles);
				if (modifiedFolders.length() > 0)
					VariableUtilities.setDynamicVariable( taskTitle + "::SubfolderNames", modifiedFolders);				
			}
			else
				logResponseData("No change detected in directory since last run");
		}
		catch (Exception ex) {
			Log.debug(ex);					
		}		
		return modified;
	}
	/**
	 * Clears the array, then adds one row per entry: type f, d or l, then modification time in
	 * milliseconds, size, and name. On the first entry that throws, it logs and stops; rows
	 * already added stay.
	 */
	private void writeNewDirectoryListVariable(SftpFile[] fileList, String arrayVariableName) {
		ArrayVariable av = new ArrayVariable(arrayVariableName);
		boolean cleared = av.clearArray();
		if (!cleared) logResponseData("ERROR: failed to clear previously saved directly listing");
		String type, filename, modifyDate, size;
		int count = fileList.length;
		for (int i=0; i < count ; i++) {
			try {
				type = "f";
				// The folder test comes first, so an entry reported as both folder and link is
				// stored as "d".
				if (fileList[i].isDirectory()) type = "d";
				else if (fileList[i].isLink()) type = "l";
				filename = fileList[i].getFilename();
				modifyDate = Long.toString(fileList[i].getAttributes().getModifiedDateTime().getTime());
				size = Long.toString(fileList[i].getAttributes().getSize().longValue());
				av.addRow(new String[] {type, modifyDate, size, filename});
			} catch (Exception e) {
				logResponseData("Error:  " + e.getMessage());
				Log.debug(e);
				break;
			}
		}
	}	
}
