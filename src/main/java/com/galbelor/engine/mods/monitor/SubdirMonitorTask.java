/*
 * Runs one subdirectory monitoring task on its own thread. It reads a positional parameter array,
 * lists the entries of a source folder, and applies at most one of four checks to the
 * subdirectories whose names pass a filter: existence, file count, total file size, or
 * modification age. Each check walks the shared fileList, publishes details of matches as dynamic
 * variables prefixed with the task title, and builds caret-joined name and path lists. The check
 * result becomes the exit code, and -100 (at least one match) starts the configured follow-up
 * task. Per-run state lives in instance fields that subdirMonitorTask resets, and loadTaskData
 * must succeed before monitorSubdirectories runs.
 */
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

/**
 * Monitors source directory for subdirectories, subdirectory date thresholds, file number thresholds, and file size thresholds
 */
public class SubdirMonitorTask extends Thread {
	int taskGlobal;
	File taskLogFile;

	/**
	 * Prefix for every log line: the localized task type text, the title and a dash. It is built
	 * in subdirMonitorTask before any logging.
	 */
	String header;
	String taskType;
	String taskTitle;
	String sourceDir;
	String fileFilter;
	/**
	 * Age comparison key; only NEWER_THAN and OLDER_THAN are acted on, and any other value matches
	 * nothing in subdirDateCheck.
	 */
	String fileDateCrit1;
	/**
	 * Time unit key for fileDateValue: MINUTE, HOUR or DAY. Any other value falls back to minutes.
	 */
	String fileDateCrit2;
	/**
	 * Number of time units added to a subdirectory's modification time before it is compared with
	 * the current time. It stays 0 on a fresh instance when the parameter is blank.
	 */
	int fileDateValue;

	boolean subdirExistsCheck;
	boolean subdirDateCheck;

	boolean fileTotalsCheck;
	int fileTotalsValue;
	/**
	 * Comparison key for the file count; only GREATER_THAN and LESS_THAN are acted on.
	 */
	String fileTotalsCrit;

	boolean fileSizeTotalCheck;
	/**
	 * Size threshold in bytes, stored as the entered value times 1024.
	 */
	float fileSizeTotalValue;
	String fileSizeTotalCrit;

	/**
	 * Name of the follow-up task; "none" or "All.none" in any letter case disables it.
	 */
	String taskToRun;
	long sourceDate;

	/**
	 * Entries of the source folder, filled by monitorSubdirectories and read by every check
	 * method. It holds plain files as well as subdirectories, so each check tests isDirectory
	 * before using an entry.
	 */
	File[] fileList;

	String modifiedFiles = ""; // delimited string of matching subdirectory names
	String modifiedPaths = ""; // delimited string of matching subdirectory paths
	boolean fileInUseCheck = false; // file in use check option from task data
	/**
	 * Set once the First* variables have been written, so later matches in the same run leave them
	 * unchanged.
	 */
	boolean firstFileEntered = false;
	int filePassFileName = 0; // count of subdirectories passing the name filter

	/**
	 * Default sort settings, replaced in loadTaskData only by non-blank parameters.
	 */
	String sortOrder = "VariablesTask.ASCENDING_ORDER";
	String sortType = "FileListSorter.SORT_BY_NAME";
	/**
	 * Public so a caller can read the result after the thread ends. The values are 100 for a load
	 * failure, 3 for an invalid folder, 1 for an error, 0 for no match or no check selected, and
	 * -100 for a match.
	 */
	public int exitCode = 0;
	String[] par;

	/**
	 * Constructor.
	 */
	public SubdirMonitorTask(String[] par) {
		// The array is only stored here; parsing and all file access happen later in run, on the
		// new thread.
		this.par = par;
	}

	/**
	 * Starts thread
	 */
	public void run() {
		// The returned code is discarded here, but the same value is also kept in exitCode.
		subdirMonitorTask(par);
	}

	/**
	 * Main method
	 */
	int subdirMonitorTask(String[] par) {
		// The flags are cleared first because loadTaskData only ever sets them to true, never to
		// false. Without this reset, a reused instance would keep checks enabled by an earlier
		// parameter set, and the match lists would keep growing across runs.
		subdirExistsCheck = false;
		subdirDateCheck = false;
		fileTotalsCheck = false;
		fileSizeTotalCheck = false;
		modifiedFiles = "";
		modifiedPaths = "";
		firstFileEntered = false;

		exitCode = 0;
		taskType = "TaskTypes.FILE_MONITOR";

		// par[0] is the task title. It names the log file under the task logs folder and prefixes
		// every dynamic variable.
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// A load failure returns 100 at once, before any variable is reset or the folder is
		// touched.
		if ((exitCode = loadTaskData(par)) == 100) {
			return exitCode;// error loading task data
		}

		exitCode = monitorSubdirectories();
		// Only the match code -100 starts the follow-up task. Errors (1, 3) and no match (0) do
		// not.
		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")) {
			TaskToRun ttr = new TaskToRun();
			ttr.monitoringTaskToRun(taskToRun, taskLogFile);
		}
		return exitCode; // return exit code
	}

	/**
	 * Loads and examines task data
	 */
	int loadTaskData(String[] par) {
		try {
			// The indices 1 to 17 are positional. A short array throws
			// ArrayIndexOutOfBoundsException, and a non-numeric count, age or size throws
			// NumberFormatException; either one makes the method return 100. Fields assigned
			// before the failing index keep their new values. Only the folder and the filter go
			// through variable substitution; the rest are used as given.
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);

			if (par[3].equals("true")) subdirExistsCheck = true;
			if (par[4].equals("true")) subdirDateCheck = true;
			fileDateCrit1 = par[5];
			// A blank number leaves the field unchanged, which is 0 on a fresh instance.
			if (par[6].length() > 0) fileDateValue = Integer.parseInt(par[6]);
			fileDateCrit2 = par[7];
			if (par[8].equals("true")) fileTotalsCheck = true;
			fileTotalsCrit = par[9];
			if (par[10].length() > 0) fileTotalsValue = Integer.parseInt(par[10]);
			taskToRun = par[11];
			if (par[12].equals("true")) fileSizeTotalCheck = true;
			fileSizeTotalCrit = par[13];
			// The entered size is scaled by 1024. An entry of 5 gives a threshold of 5120 bytes,
			// and 0.5 gives 512.
			if (par[14].length() > 0) fileSizeTotalValue = Float.parseFloat(par[14]) * 1024;
			// Blank sort entries keep the name / ascending defaults.
			if (par[15].length() > 0) sortOrder = par[15];
			if (par[16].length() > 0) sortType = par[16];
			if (par[17].equals("true")) fileInUseCheck = true;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}

		return 0;
	}

	/**
	 * Writes response data to console and file
	 */
	void logResponseData(String message) {
		// Every message goes both to the console log and to the task's own log file.
		String s = header + message;
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	/**
	 * Checks source folder subdirectories against the selected criteria and returns the exit value
	 */
	int monitorSubdirectories() {
		// Starts at 1, so an exception anywhere below leaves the error code in place.
		int exitValue = 1;

		try {
			// Every variable is first set to a placeholder. A run with no matches therefore
			// overwrites values left from an earlier run, and the checks replace the placeholders
			// only for matching subdirectories.
			VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath", sourceDir);
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", "");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", "No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", "No_SUBDIRECTORIES_FOUND");

			//create a new file object
			File f = new File(sourceDir);

			//check to make sure it is a directory
			if (!f.isDirectory()) {
				logResponseData("Invalid source directory");
				// A folder that does not exist also ends here, because isDirectory is false for
				// it.
				return 3; // new file object should represent a directory
			}
			fileList = f.listFiles();
			// The sorter is given fileList and the sort settings, but its instance is not kept.
			// Only what it does to the array itself affects the match order seen by the checks
			// below.
			new FileListSorter(fileList, sortType, sortOrder);
			if (Log.isDirListingDebug()) {
				// The debug listing is written before any check runs and shows at most 100
				// entries.
				outputLocalDirList(fileList, sourceDir);
			}
			//	begin checking subdirectories

			if (subdirExistsCheck) { // if subdirectory exists
				// Only the first enabled check runs, in this priority: exists, file count, total
				// size, date. With none enabled the result is 0 and the follow-up is never
				// started.
				exitValue = subdirExistsCheck();
			} else if (fileTotalsCheck) { // if total file thresholds
				exitValue = fileTotalsCheck();
			} else
			if (fileSizeTotalCheck) { // if total file size thresholds
				exitValue = fileSizeTotalCheck();
			} else if (subdirDateCheck) {
				exitValue = subdirDateCheck();
			} else {
				exitValue = 0;
			}

		} catch (Exception e) {
			Log.debug(e);
			// The message is logged, but exitValue keeps its initial 1.
			logResponseData(e.getLocalizedMessage());
		}

		return exitValue; // return exit value
	}

	/**
	 * Checks to see if matching subdirectories exist in source directory and set dynamic variables
	 */
	private int subdirExistsCheck() {
		// Returns -100 if at least one subdirectory passes the filter, 0 if none does, and 1 on an
		// exception. Unlike the other checks, it republishes the name and path lists after each
		// match rather than once after the loop.
		int e = 0;
		try {
			for (int i = 0; i < fileList.length; i++) {
				String fileName = fileList[i].getName();
				String localPath = fileList[i].getPath();
				// File.length on a directory has an unspecified value, and it is published as-is
				// in SubdirectorySize.
				long size = fileList[i].length();
				Date modified = new Date();
				modified.setTime(fileList[i].lastModified());
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);
				DateFormat df = DateFormat.getDateTimeInstance();

				// check for subdirectory
				if (fileList[i].isDirectory()) {
					if (FilenameFilter.accept(fileName, fileFilter)) { // if subdirectory matches filter criteria
						filePassFileName++;
						logResponseData("Subdirectory found: " + localPath);
						// Only the first match in sorted order sets the First* variables.
						// firstFileEntered is cleared at the start of each subdirMonitorTask run.
						if (!firstFileEntered) {
							VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);
							VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);
							firstFileEntered = true;
						}
						// The single-value variables are overwritten on every match, so after the
						// loop they describe the last matching subdirectory in list order.
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
						VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", Long.toString(modified.getTime()));

						// Entries are joined as "#name" items separated by "^". For example,
						// matches alpha then beta give "#alpha^#beta".
						if (modifiedFiles.length() == 0) {
							modifiedFiles = "#" + fileName;
						} else {
							modifiedFiles += "^#" + fileName;
						}
						if (modifiedFiles.length() > 0) {
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);
						}
						if (modifiedPaths.length() == 0) {
							modifiedPaths = "#" + localPath;
						} else {
							modifiedPaths += "^#" + localPath;
						}
						if (modifiedPaths.length() > 0) {
							VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);
						}
						e = -100;
					}
				}
			}
		} catch (Exception ex) {
			Log.debug(ex);
			e = 1;
		}
		return e;
	}

	/**
	* Check total subdirectory file size 
	*/
	private int fileSizeTotalCheck() {
		// Sums File.length over the direct children of each matching subdirectory without
		// descending further, so a nested folder adds only its own length value. Returns -100 on
		// any match, 0 on none, and 1 on an exception.
		int e = 0;
		long totalFileSize;

		try {
			for (int i = 0; i < fileList.length; i++) {
				// Reset for each entry so every subdirectory gets its own total.
				totalFileSize = 0;

				// process subdirectories
				if (fileList[i].isDirectory()) {
					String fileName = fileList[i].getName();
					String localPath = fileList[i].getPath();
					long size = fileList[i].length();
					Date modified = new Date();
					modified.setTime(fileList[i].lastModified());
					Calendar modifiedDate = Calendar.getInstance();
					modifiedDate.setTime(modified);
					DateFormat df = DateFormat.getDateTimeInstance();

					if (FilenameFilter.accept(fileName, fileFilter)) { // if subdirectory matches filter criteria
						// get total file size for subdirectory
						File[] subdirlist = fileList[i].listFiles();
						for (int j = 0; j < subdirlist.length; j++) {
							totalFileSize += subdirlist[j].length();
						}

						// if total more than threshold
						if (fileSizeTotalCrit.equals("VariablesTask.GREATER_THAN")) {
							if (totalFileSize > fileSizeTotalValue) {
								if (!firstFileEntered) {
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);
									firstFileEntered = true;
								}
								VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", Long.toString(totalFileSize));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", Long.toString(modified.getTime()));
								if (modifiedFiles.length() == 0) {
									modifiedFiles = "#" + fileName;
								} else {
									modifiedFiles += "^#" + fileName;
								}
								if (modifiedPaths.length() == 0) {
									modifiedPaths = "#" + localPath;
								} else {
									modifiedPaths += "^#" + localPath;
								}
								logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") + " (" + fileList[i].getPath() + " ) = " + Long.toString(totalFileSize));
								e = -100;
							}
						}

						// if total less than threshold
						if (fileSizeTotalCrit.equals("VariablesTask.LESS_THAN")) {
							if (totalFileSize < fileSizeTotalValue) {
								if (!firstFileEntered) {
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);
									firstFileEntered = true;
								}
								VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize", Long.toString(totalFileSize));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", Long.toString(modified.getTime()));
								if (modifiedFiles.length() == 0) {
									modifiedFiles = "#" + fileName;
								} else {
									modifiedFiles += "^#" + fileName;
								}
								if (modifiedPaths.length() == 0) {
									modifiedPaths = "#" + localPath;
								} else {
									modifiedPaths += "^#" + localPath;
								}
								logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") + " (" + fileList[i].getPath() + " ) = " + Long.toString(totalFileSize));
								e = -100;
							}
						}
					}            
				}  
			}

			// The lists are published once, after the loop. With no matches, the placeholders set
			// by monitorSubdirectories remain.
			if (modifiedFiles.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);
			}
			if (modifiedPaths.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);
			}
		} catch (Exception ex) {
			Log.debug(ex);
			e = 1;
		}

		return e;
	}

	/**
	 * Check total number of files in subdirectory
	 */
	private int fileTotalsCheck() {
		// Counts only regular files directly inside each matching subdirectory; nested folders and
		// their contents are not counted. For example, 3 files plus 1 folder give 3, which matches
		// GREATER_THAN 2 but not GREATER_THAN 3.
		int e = 0;
		long totalFiles;
		try {
			for (int i = 0; i < fileList.length; i++) {
				totalFiles = 0;

				// process subdirectories
				if (fileList[i].isDirectory()) {
					String fileName = fileList[i].getName();
					String localPath = fileList[i].getPath();
					long size = fileList[i].length();
					Date modified = new Date();
					modified.setTime(fileList[i].lastModified());
					Calendar modifiedDate = Calendar.getInstance();
					modifiedDate.setTime(modified);
					DateFormat df = DateFormat.getDateTimeInstance();

					if (FilenameFilter.accept(fileName, fileFilter)) { // if subdirectory matches filter criteria

						// get total of files in subdirectory
						File[] subdirlist = fileList[i].listFiles();
						// As in the size check, a null listing throws here and the method returns
						// 1.
						for (int j = 0; j < subdirlist.length; j++) {
							if (subdirlist[j].isFile()) {
								totalFiles++;
							}
						}

						// if total more than threshold
						if (fileTotalsCrit.equals("VariablesTask.GREATER_THAN")) {
							// The int threshold is widened to long, and an equal count matches
							// neither key.
							if (totalFiles > fileTotalsValue) {
								if (!firstFileEntered) {
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);
									firstFileEntered = true;
								}
								VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Long.toString(totalFiles));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", Long.toString(modified.getTime()));
								if (modifiedFiles.length() == 0) {
									modifiedFiles = "#" + fileName;
								} else {
									modifiedFiles += "^#" + fileName;
								}
								if (modifiedPaths.length() == 0) {
									modifiedPaths = "#" + localPath;
								} else {
									modifiedPaths += "^#" + localPath;
								}
								logResponseData("Total files in subdirectory (" + fileList[i].getPath() + " ) = " + Long.toString(totalFiles));
								e = -100;
							}
						}

						// if total less than threshold
						if (fileTotalsCrit.equals("VariablesTask.LESS_THAN")) {
							if (totalFiles < fileTotalsValue) {
								if (!firstFileEntered) {
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);
									firstFileEntered = true;
								}
								VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Long.toString(totalFiles));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
								VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", Long.toString(modified.getTime()));
								if (modifiedFiles.length() == 0) {
									modifiedFiles = "#" + fileName;
								} else {
									modifiedFiles += "^#" + fileName;
								}
								if (modifiedPaths.length() == 0) {
									modifiedPaths = "#" + localPath;
								} else {
									modifiedPaths += "^#" + localPath;
								}
								logResponseData("Total files in subdirectory (" + fileList[i].getPath() + " ) = " + Long.toString(totalFiles));
								e = -100;
							}
						}
					}     
				}  
			}

			// Published once after the loop; with no matches, the placeholders stay in place.
			if (modifiedFiles.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);
			}
			if (modifiedPaths.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);
			}
		} catch (Exception ex) {
			Log.debug(ex);
			e = 1;
		}
		return e;
	}

	/**
	 * Checks subdirectory date modified
	 */
	private int subdirDateCheck() {
		// Matches subdirectories by age. Each modification time is shifted forward by
		// fileDateValue units and compared with the current time.
		String localPath;
		String fileName;
		long size;
		Date modified;
		Calendar modifiedDate;
		Calendar now;
		int calendarField;
		DateFormat df;
		int e = 0;

		try {
			for (int i = 0; i < fileList.length; i++) {
				fileName = fileList[i].getName();
				localPath = fileList[i].getPath();
				size = fileList[i].length();
				modified = new Date();
				modified.setTime(fileList[i].lastModified());
				modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(modified);
				// The current time is read again for each entry, so it advances slightly during a
				// long loop.
				now = Calendar.getInstance();
				df = DateFormat.getDateTimeInstance();

				// check for subdirectory which matches filter criteria
				if (fileList[i].isDirectory()) {
					if (FilenameFilter.accept(fileName, fileFilter)) { // if subdirectory matches filter criteria
						if (subdirDateCheck) {

							// Unknown unit keys fall back to minutes. Calendar.HOUR is the 12-hour
							// field, but add on it still moves the time by whole hours.
							calendarField = Calendar.MINUTE;
							if (fileDateCrit2.equals("Schedule.MINUTE")) calendarField = Calendar.MINUTE;
							if (fileDateCrit2.equals("Schedule.HOUR")) calendarField = Calendar.HOUR;
							if (fileDateCrit2.equals("Schedule.DAY")) calendarField = Calendar.DATE;

							// if newer than
							if (fileDateCrit1.equals("VariablesTask.NEWER_THAN")) {
								// NEWER_THAN matches when modified plus value is still in the
								// future. For example, modified at 10:00 with a value of 30
								// minutes gives 10:30; at 10:20 that is after now and matches, but
								// at 10:40 it would not.
								modifiedDate.add(calendarField, fileDateValue);

								if (modifiedDate.after(now)) { // if shifted date is after current date/time
									logResponseData("Subdirectory found which meets date modified criteria: " + localPath);
									if (!firstFileEntered) {
										VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);
										VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", Long.toString(modified.getTime()));
									// record files/paths found
									if (modifiedFiles.length() == 0) {
										modifiedFiles = "#" + fileName;
									} else {
										modifiedFiles += "^#" + fileName;
									}
									if (modifiedPaths.length() == 0) {
										modifiedPaths = "#" + localPath;
									} else {
										modifiedPaths += "^#" + localPath;
									}
									e = -100;

								}
							}

							// if older than
							if (fileDateCrit1.equals("VariablesTask.OLDER_THAN")) {
								// OLDER_THAN matches when modified plus value has already passed.
								// For example, modified at 09:00 with a value of 30 minutes gives
								// 09:30; at 10:20 that is before now, so it matches.
								modifiedDate.add(calendarField, fileDateValue);

								if (modifiedDate.before(now)) { // if shifted date is before current date/time
									logResponseData("Subdirectory found which meets date modified criteria: " + localPath);

									if (!firstFileEntered) {
										VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName", fileName);
										VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath", localPath);
										firstFileEntered = true;
									}
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName", fileName);
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath", localPath);
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize", Long.toString(size));
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate", df.format(modified));
									VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis", Long.toString(modified.getTime()));
									// record files/paths found
									if (modifiedFiles.length() == 0) {
										modifiedFiles = "#" + fileName;
									} else {
										modifiedFiles += "^#" + fileName;
									}
									if (modifiedPaths.length() == 0) {
										modifiedPaths = "#" + localPath;
									} else {
										modifiedPaths += "^#" + localPath;
									}
									e = -100;
								}
							}
						}
					}            
				}  
			}

			// Published once after the loop; with no matches, the placeholders stay in place.
			if (modifiedFiles.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames", modifiedFiles);
			}
			if (modifiedPaths.length() > 0) {
				VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths", modifiedPaths);
			}
		} catch (Exception ex) {
			Log.debug(ex);
			e = 1;
		}
		return e;
	}

	/**
	 * Logs the file list found in local directory
	 */
	void outputLocalDirList(File[] fileList, String localDir) {
		try {
			Date date;
			String dateString;
			String listing;
			String line;
			int displayListings;
			DateFormat df = DateFormat.getDateTimeInstance();

			// Listings of more than 100 entries use a different heading and show only the first
			// 100.
			if (fileList.length > 100) {
				listing = Messages.getString("FtpTask.list50Msg") + localDir;
				displayListings = 100;
			} else {
				listing = Messages.getString("FtpTask.dirListMsg") + localDir;
				displayListings = fileList.length;
			}
			// An empty folder logs a no-files message instead of a listing.
			if (displayListings == 0) {
				logResponseData(Messages.getString("FtpTask.noFilesMsg") + localDir);
			} else {
				for (int i = 0; i < displayListings; i++) {
					date = new Date(fileList[i].lastModified());
					dateString = df.format(date);
					// Each line holds the name, the formatted date, and either [DIR] or the byte
					// length, separated by five spaces.
					line = fileList[i].getName() + "     " + dateString;

					if (fileList[i].isDirectory()) {
						line += "     [DIR]";
					} else {
						line += "     " + fileList[i].length();
					}

					// Lines are joined with Paths.line and logged as a single message after the
					// loop.
					listing += Paths.line + line;
				}     
				logResponseData(listing);
			}
		} catch (Exception e) {
			// Failures here go only to the debug log, so the check that follows still runs.
			Log.debug(e);
		}
	}

}
