package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileMonitorTask extends Thread{
	
	String taskTitle, header, taskType;
	String[] par;
	
	//source location variables
	String sourceDir;
	String fileFilter;
	
	//task parameters
	boolean fileExistsCheck;
	boolean fileLengthCheck;
	String fileLengthCrit;
	float fileLengthValue;
	boolean fileDateCheck;
	String fileDateCrit1;
	int fileDateValue;
	String fileDateCrit2;
	boolean fileTotalsCheck;
	String fileTotalsCrit;
	int fileTotalsValue;
	boolean fileSizeTotalCheck;
	String fileSizeTotalCrit;
	float fileSizeTotalValue;
	boolean fileInUseCheck = false;
	/**
	 * These defaults apply when par[18] or par[19] is empty.
	 */
	String sortOrder = "VariablesTask.ASCENDING_ORDER";
	String sortType = "FileListSorter.SORT_BY_NAME";
	String taskToRun;
	boolean firstFileEntered = false;
	
	int taskGlobal;
	String modifiedFiles = "";
	File[] fileList;
	int filePassFileName = 0;  //number of files that match specified filters
	public int exitCode = 0;	
	File taskLogFile; 

	/**
	 * par is stored and only parsed when the thread runs. Index 0 is the task title, which is also
	 * used as the task log file name and as the prefix of every dynamic variable.
	 */
	public FileMonitorTask(String[] s){
		par = s;
	}
	
	/**
	 * run task on separate thread
	 */
	public void run(){
		fileMonitorTask(par);
	}
	
	/**
	 * Task returns 0 for success, 100 when the task parameters cannot be loaded
	 * and -100 for notifications
	 * @return
	 *
	 */
	int fileMonitorTask(String par[]){		 
		// loadTaskData only ever sets these flags to true, so they are cleared first to keep an
		// earlier call's settings out of this run.
		fileExistsCheck = false;
		fileLengthCheck = false;
		fileDateCheck = false;
		fileTotalsCheck = false;
		fileSizeTotalCheck = false;
		modifiedFiles = "";
		exitCode = 0;
		filePassFileName = 0;
		firstFileEntered = false;

		//parse task parameters 
		taskType = "TaskTypes.FILE_MONITOR";
		taskTitle = par[0];

		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		//get task logfile
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		exitCode = loadTaskData(par);

		if (exitCode == 100) {
			return exitCode;
		}

		// MonitorFiles returns 0 when nothing matched, 1 when an exception was caught, 3 for a
		// missing source directory and -100 when something matched.
		exitCode = MonitorFiles();

		//on a notification event run the linked task
		if (exitCode == -100 && (!taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none"))){
			new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
		}

		return exitCode;
	}


	/**
	 * par must hold at least 21 entries: 0 is the title, 1 to 20 are read here. A short array or a
	 * non-numeric value at 6, 9, 13 or 17 throws and gives status 100. Fields set before the
	 * failing index keep their new values.
	 */
	int loadTaskData(String[] par){
		int status = 0;
		try{
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			if (par[3].equals("true")){
				fileExistsCheck =true;
			}
			if (par[4].equals("true")){
				fileLengthCheck =true;
			}
			fileLengthCrit=par[5];
			if (par[6].length()>0){
				// The value is entered in kilobytes and multiplied by 1024 so it can be compared
				// with File.length() in bytes. For example, "2.5" becomes 2560.
				fileLengthValue=Float.parseFloat(par[6])*1024;
			} 
			if (par[7].equals("true")){
				fileDateCheck =true;
			}
			fileDateCrit1=par[8];
			if (par[9].length()>0){
				fileDateValue=Integer.parseInt(par[9]);
			}
			fileDateCrit2=par[10];
			if (par[11].equals("true")){
				fileTotalsCheck =true;
			}
			fileTotalsCrit=par[12];
			if (par[13].length()>0){
				fileTotalsValue=Integer.parseInt(par[13]);
			}
			taskToRun = par[14];
			if (par[15].equals("true")){
				fileSizeTotalCheck=true;
			}
			fileSizeTotalCrit=par[16];
			if (par[17].length()>0){
				// This is kilobytes converted to bytes, as for fileLengthValue. The byte total it
				// is compared with is widened to float for the comparison.
				fileSizeTotalValue=Float.parseFloat(par[17])*1024;
			}
			if (par[18].length()>0){
				sortOrder=par[18];
			}
			if (par[19].length()>0){
				sortType=par[19];
			}
			if (par[20].equals("true")){
				fileInUseCheck=true;
			}
		}catch (Exception e) {
			Log.debug(e);
			status = 100;
		}

		return status;
	}


	void logResponseData(String message){
		String line = header + message;

		//log the response
		Log.log(Log.out,line);
		// Each response goes both to the shared output log and to this task's own log file.
		Log.log(taskLogFile,line);
	}

	
	/**
	 * checks files against applied task filters, when file matches certain criteria a notification event
	 * is sent to complete link tasks
	 * @return 0 = full success, 1 = general exception, 3 = invalid source directory, -100 = notification event
	 *
	 **/
	int MonitorFiles(){
				
		try {
			int exitValue = 0;
			
			//clear all monitoring related dynamic variables ...
			VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);
			// Every variable is reset before the directory check, so a later task reading them
			// never sees a previous run's values, even when the folder is invalid.
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileName", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileName", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", "No_FILE_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FileTimestampMillis", "0");

			//check configured source directory - does it exist?
			File f = new File(sourceDir);
			// A path that is missing or names a plain file stops here with exit code 3 and no
			// listing.
			if (!f.isDirectory()) {
				logResponseData("Invalid source directory");
				exitValue = 3;
			} else {

				//list files in directory...
				fileList = f.listFiles();

				//sort list of files as desired...
				new FileListSorter(fileList, sortType, sortOrder);

				//display file listing
				if (Log.isDirListingDebug()) {
					outputLocalDirList(fileList, sourceDir);
				}
				
				//setup to process total files & files size criteria
				if (fileTotalsCheck) {
					//Get count of files (not directories)
					int totalFiles = 0;
					// Only regular files are counted, and the name filter is not applied to this
					// total.
					for (int i=0; i< fileList.length; i++) {
						if (fileList[i].isFile()) {
							totalFiles++;   //count included files
						}
					}

					//save current count of files as a dynamic variable
					VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(totalFiles));

					//check number of files against specified criteria
					if (fileTotalsCrit.equals("VariablesTask.GREATER_THAN") && totalFiles > fileTotalsValue) {
						//file count criteria met
						logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + " = " + Integer.toString( totalFiles ));

						//send event for further processing
						exitValue = -100;
					}
					//check number of files against specified criteria
					if (fileTotalsCrit.equals("VariablesTask.LESS_THAN") && totalFiles < fileTotalsValue){
						//file count criteria met
						logResponseData(Messages.getString("FtpMonitorTask.totFilesMsg") + " = " + Integer.toString( totalFiles ));

						//send event for further processing
						exitValue = -100;
					}
				}

				//check files size
				if (fileSizeTotalCheck) {
					//Get total size of files (not directories)
					long totalFileSize = 0;
					// This sums regular files only, across the whole folder and regardless of the
					// name filter.
					for (int i=0; i< fileList.length; i++) {
						if (fileList[i].isFile()) {
							totalFileSize += fileList[i].length();   //add included files total file size
						}
					}

					//save current total size of files as a dynamic variable
					VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", Long.toString(totalFileSize));

					//check total size of files against specified criteria
					if (fileSizeTotalCrit.equals("VariablesTask.GREATER_THAN") && totalFileSize > fileSizeTotalValue) {
						//file size criteria met
						logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") + " = " + Long.toString( totalFileSize ));

						//send event for further processing
						exitValue = -100;
					}
					//check total size of files against specified criteria
					if (fileSizeTotalCrit.equals("VariablesTask.LESS_THAN") && totalFileSize < fileSizeTotalValue){
						//file size criteria met
						logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") + " = " + Long.toString( totalFileSize ));

						//send event for further processing
						exitValue = -100;
					}
				}

				//loop through file listing applying task filters
				for (int i=0; i< fileList.length; i++) {
					// Directories never take part in the per-file checks.
					if (fileList[i].isFile()) {
						//match file against selected rules
						String fileName = fileList[i].getName();
						String localPath = fileList[i].getPath();
						long size = fileList[i].length();
						// now is taken separately for each file, so a long listing compares later
						// files against a slightly later time.
						Date modified = new Date();
						modified.setTime(fileList[i].lastModified());
						Calendar modifiedDate = Calendar.getInstance();
						modifiedDate.setTime(modified);
						Calendar now = Calendar.getInstance();
						DateFormat df = DateFormat.getDateTimeInstance();

						//check file name
						if (FilenameFilter.accept(fileName, fileFilter)) {
							// This counts every file passing the name filter, whether or not any
							// other criterion matches.
							filePassFileName++;
							//if file exists check is set to true
							if (fileExistsCheck) {
								//Output to console
								logResponseData(Messages.getString("FtpMonitorTask.fileFndMsg") + fileName);
								//save filename related dynamic variables
								if (!firstFileEntered) {
									// Only the first matching file sets FirstFileName. Later
									// matches overwrite FileName, FilePath, FileSize and FileDate,
									// so those end up describing the last match.
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileName", fileName);
									firstFileEntered = true;
								}
								VariableUtilities.setDynamicVariable(taskTitle + "::FileName", fileName);
								(new VariableUtilities()).outputFilenamePartVariables(taskTitle + "::FileName");
								VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", localPath);
								VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
								VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", df.format(modified));
								VariableUtilities.setDynamicVariable(taskTitle + "::FileTimestampMillis", Long.toString(modified.getTime()));

								//add file to modified file related filenames dynamic variable string...
								if (modifiedFiles.length() == 0) {
									// Matches are joined as "#a.txt^#b.txt". A file meeting
									// several criteria is appended once per criterion.
									modifiedFiles = "#" + fileName;
								} else {
									modifiedFiles = modifiedFiles + "^#" + fileName;
								}

								//set exit code to success, but with notifications sent...
								exitValue = -100;
							}
							//if filelength check is set to true, check files size
							if (fileLengthCheck) {
								//if length criterion is greater than desired size check is true print message
								if (fileLengthCrit.equals("VariablesTask.GREATER_THAN") && size > fileLengthValue) {
									//Output to console
									logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);
									//save filename related dynamic variables
									if (!firstFileEntered) {
										VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileName", fileName);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable(taskTitle + "::FileName", fileName);
									(new VariableUtilities()).outputFilenamePartVariables(taskTitle + "::FileName");
									VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", localPath);
									VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
									VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", df.format(modified));
									VariableUtilities.setDynamicVariable(taskTitle + "::FileTimestampMillis", Long.toString(modified.getTime()));

									//add file to modified file related filenames dynamic variable string...
									if (modifiedFiles.length() == 0) {
										modifiedFiles = "#" + fileName;
									} else {
										modifiedFiles = modifiedFiles + "^#" + fileName;
									}

									//set exit code to success, but with notifications sent...
									exitValue = -100;
								}

								//lengthcheck 2: if length criterion is less than desired size check is true print message
								if (fileLengthCrit.equals("VariablesTask.LESS_THAN") && size < fileLengthValue){
									//Output to console
									logResponseData(Messages.getString("FtpMonitorTask.fileFndSizeMsg") + fileName);

									//save filename related dynamic variables
									if (!firstFileEntered) {
										VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileName", fileName);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable(taskTitle + "::FileName", fileName);
									(new VariableUtilities()).outputFilenamePartVariables(taskTitle + "::FileName");
									VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", localPath);
									VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
									VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", df.format(modified));
									VariableUtilities.setDynamicVariable(taskTitle + "::FileTimestampMillis", Long.toString(modified.getTime()));

									//add file to modified file related filenames dynamic variable string...
									if (modifiedFiles.length() == 0) {
										modifiedFiles = "#" + fileName;
									} else {
										modifiedFiles = modifiedFiles + "^#" + fileName;
									}

									//set exit code to success, but with notifications sent...
									exitValue = -100;
								}
							}
							//if datecheck is set to true then check file date modified
							if (fileDateCheck) {
								//set intervalType
								int intervalType = Calendar.MINUTE;
								// Any unrecognised unit leaves the interval in minutes.
								if (fileDateCrit2.equals("Schedule.MINUTE")) {
									intervalType = Calendar.MINUTE;
								}
								if (fileDateCrit2.equals("Schedule.HOUR")) {
									// Adding to Calendar.HOUR moves the time by that many hours,
									// the same as HOUR_OF_DAY would.
									intervalType = Calendar.HOUR;
								}
								if (fileDateCrit2.equals("Schedule.DAY")) {
									intervalType = Calendar.DATE;
								}
								//if fileDateCrit1 is equal to newer
								if (fileDateCrit1.equals("VariablesTask.NEWER_THAN")) {
									//check date modified against critieria
									modifiedDate.add(intervalType, fileDateValue);
									if (modifiedDate.after(now)) {
										//Output to console
										logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
										//save filename related dynamic variables
										if (!firstFileEntered) {
											VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileName", fileName);
											firstFileEntered = true;
										}
										VariableUtilities.setDynamicVariable(taskTitle + "::FileName", fileName);
										(new VariableUtilities()).outputFilenamePartVariables(taskTitle + "::FileName");
										VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", localPath);
										VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", df.format(modified));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileTimestampMillis", Long.toString(modified.getTime()));

										//add file to modified file related filenames dynamic variable string...
										if (modifiedFiles.length() == 0) {
											modifiedFiles = "#" + fileName;
										} else {
											modifiedFiles = modifiedFiles + "^#" + fileName;
										}

										//set exit code to success, but with notifications sent...
										exitValue = -100;
									} 
								}
								//if fileDatCrit1 is equal to older
								if (fileDateCrit1.equals("VariablesTask.OLDER_THAN")) {
									//	check date modified against criteria 
									modifiedDate.add(intervalType, fileDateValue);
									if (modifiedDate.before(now)) {
										//Output to console
										logResponseData(Messages.getString("FtpMonitorTask.fileFndDatModMsg") + fileName);
										//save filename related dynamic variables
										if (!firstFileEntered) {
											VariableUtilities.setDynamicVariable(taskTitle + "::FirstFileName", fileName);
											firstFileEntered = true;
										}
										VariableUtilities.setDynamicVariable(taskTitle + "::FileName", fileName);
										(new VariableUtilities()).outputFilenamePartVariables(taskTitle + "::FileName");
										VariableUtilities.setDynamicVariable(taskTitle + "::FilePath", localPath);
										VariableUtilities.setDynamicVariable(taskTitle + "::FileSize", Long.toString(size));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileDate", df.format(modified));
										VariableUtilities.setDynamicVariable(taskTitle + "::FileTimestampMillis", Long.toString(modified.getTime()));

										//add file to modified file related filenames dynamic variable string...
										if (modifiedFiles.length() == 0) {
											modifiedFiles = "#" + fileName;
										} else {
											modifiedFiles = modifiedFiles + "^#" + fileName;
										}

										//set exit code to success, but with notifications sent...
										exitValue = -100;
									}
								}	
							} 
						}
	
					}
				}

				//save modifiedFiles string as a dynamic variable
				if (modifiedFiles.length() > 0) {
					// With no match, Filenames keeps the "No_FILE_FOUND" value set at the start.
					VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", modifiedFiles);
				}

				//save total files passing file name filter as a dynamic variable
				VariableUtilities.setDynamicVariable(taskTitle + "::PassFileName", Integer.toString(filePassFileName));

			}

			return exitValue;
		}
		
		catch(Exception e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}

	}
	

	
	void outputLocalDirList(File[] fileList, String localDir){
		try {
			DateFormat df = DateFormat.getDateTimeInstance();
			Date date;
			String message;
			String dateString;
			String line;
			int displayListings = 0;
			
			//set message based upon number of files in local folder
			if (fileList.length>100){
				message = Messages.getString("FtpTask.list50Msg") + localDir;
				displayListings = 100;			
			} else {
				message = Messages.getString("FtpTask.dirListMsg") + localDir;
				displayListings = fileList.length;
			}
			
			//if no files are found -write message to console and leave
			if (displayListings == 0) {
				//Output to console
				logResponseData(Messages.getString("FtpTask.noFilesMsg") + localDir);
			} else {
			
				//loop through to add listings to message variable...
				for (int i=0; i< displayListings; i++) {
					//create line for current file listing
					date = new Date(fileList[i].lastModified());
					dateString = df.format(date);
					line = fileList[i].getName() + "     " + dateString;
					if (fileList[i].isDirectory()) {
						line = line + "     [DIR]";
					} else {
						// Directories show a [DIR] marker in place of a byte size.
						line = line + "     " + fileList[i].length();
					}
				
					//add to message string
					message = message + Paths.line + line;
				}
			
				//display string message
				logResponseData(message);
			}
		}
		catch(Exception e){
			Log.debug(e);
		}
	}
}
