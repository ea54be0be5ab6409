/*
 * Lists one source directory, keeps the subdirectories that pass one chosen test (existence under
 * a name filter, file count, total size or modification age), publishes their names, paths and
 * details as dynamic variables prefixed with the task title, then walks that list and runs a
 * configured task for each entry. run calls directoryLoopTask, which calls loadTaskData to fill
 * the fields from the par array, then getFiles to list, sort and test entries into passList, then
 * loop to act on passList. Each stage runs only if the previous one returned the code it expects.
 * The check methods and loop share fileList, passList and the accumulator strings as instance
 * state, so a check must not run before getFiles has filled fileList. Results are integer codes:
 * 100 for unusable parameters, 3 for a missing directory, 1 for an exception, 0 when no check is
 * enabled or nothing passes, 99 when stopped, and -100 when subdirectories passed.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Starting this thread runs the whole scan and loop on it; the constructor only stores its inputs,
 * so a stop request through the stopper is honoured only between subdirectories in loop.
 */
public class SubdirLoopTask extends Thread {

	String sourceDir;
	String header;
	File taskLogFile;
	File[] fileList;
	String taskTitle;
	String taskType;
	long sourceDate;
	Vector<File> passList;
	int maxLoops;
	int fileTotalsValue;
	float fileSizeTotalValue;
	int fileDateValue;
	String taskToRun;
	boolean subdirExistsCheck;
	boolean fileTotalsCheck;
	boolean subdirDateCheck;
	boolean fileSizeTotalCheck;
	String fileDateCrit1;
	String fileDateCrit2;
	/**
	 * These defaults are message keys handed to FileListSorter; loadTaskData always overwrites
	 * sortOrder from par[14] but replaces sortType only when par[15] is non-empty.
	 */
	String sortOrder = "VariablesTask.ASCENDING_ORDER";
	String sortType = "FileListSorter.SORT_BY_NAME";
	String fileTotalsCrit;
	String fileSizeTotalCrit;
	int delay;
	String fileFilter;
	/**
	 * Accumulates matches as "#name" entries joined by "^#", so matches "alpha" then "beta" give
	 * "#alpha^#beta"; modifiedPaths holds the matching paths in the same form.
	 */
	String modifiedFiles = "";
	String modifiedPaths = "";
	/**
	 * May be null, in which case loop runs every iteration without checking for a stop request.
	 */
	private TaskStopper taskStopper;
	int taskGlobal;
	/**
	 * Becomes true after the First* variables are written, so later matches update only the
	 * Subdirectory* variables, which end up describing the last match.
	 */
	boolean firstFileEntered = false;
	String[] par;
	/**
	 * Incremented only by subdirExistsCheck; the other checks add to passList without counting
	 * here.
	 */
	int filePassFileName = 0;
    /**
     * Holds the code of the latest stage: directoryLoopTask overwrites it with the results of
     * loadTaskData, getFiles and loop in turn, so after the thread ends it matches the value
     * directoryLoopTask returned.
     */
    public int exitCode = 0;
	
	/**
	 * Loop over the subdirectories of a directory that meet certain criteria
	 * 
	 * @param par Task parameters
	 * @param stopper Task stopper
	 */
	public SubdirLoopTask(String[] par, TaskStopper stopper){
		// The array is kept by reference and read only when the thread runs; indexes 0 to 18 are
		// read, and a shorter array makes loadTaskData return 100.
		this.par = par;
		this.taskStopper = stopper;
	}

	public void run(){
		// The returned code is dropped here, but the same value is left in exitCode.
		directoryLoopTask(par);
	};
	
	/**
	 * Drives the three stages and returns the code of the last stage reached: 100 from
	 * loadTaskData, any code other than -100 from getFiles, or the code from loop.
	 */
	int directoryLoopTask(String[] par)   {
		// These flags are cleared first because loadTaskData only ever sets them to true; a
		// "false" in par leaves the cleared value in place.
		subdirExistsCheck = false;
		fileTotalsCheck = false;
		subdirDateCheck = false;
		modifiedFiles = "";
		exitCode=0;
        int exitValue = 0;
        taskType = "TaskTypes.SUBDIRECTORY_LOOP";
        taskTitle = par[0];
        // Every line written by logResponseData starts with this prefix of the translated task
        // type and the task title.
        header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		// The per-task log file is named after the task title inside the task logs folder.
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// loadTaskData returns only 0 or 100, so 100 is the single code that stops the run before
		// any directory access.
		if((exitCode=loadTaskData(par))==100){
			exitValue = exitCode;
		} else {
	    	// A fresh list per run keeps entries found by an earlier run of the same object out of
	    	// this loop.
	    	passList = new Vector<File>();
	    	exitCode=getFiles();
	    	// -100 means at least one subdirectory passed the criteria
			if (exitCode != -100){
				exitValue = exitCode;
			} else {
				sort();
				exitCode=loop();
				exitValue = exitCode;
		    }
		}
		return exitValue;
	}

	private void sort() {
	}

	/**
	 * Visits the first loops entries of passList in order, setting the Current* variables for
	 * each, optionally running the configured task, then sleeping delay seconds; returns -100
	 * after a normal pass, 99 when stopped, or 1 if any iteration threw.
	 */
	private int loop(){
		int exitValue = 0;
		int loops = passList.size();

		logResponseData("Number of Subdirectories passing criteria = " + loops);
		// maxLoops of 0 or below means no cap; otherwise the smaller count wins, e.g. 5 passing
		// subdirectories with maxLoops 3 gives 3 iterations, while maxLoops 8 still gives 5.
		if (this.maxLoops  > 0 && this.maxLoops < loops){
			loops = maxLoops;
		}
		logResponseData(Messages.getString("DirectoryLoopTask.maxLoopsMsg") + " = " + loops);
		if (loops > 0){
			exitValue = -100;
		}
	    for (int i=0;i<loops;i++){
	    // The try sits inside the for, so an exception skips only the rest of this iteration; the
	    // loop continues, but the result stays 1 even if later iterations succeed.
	    try {
    		// Checked before each subdirectory: on a stop request the stopper is marked stopped
    		// and the remaining entries are skipped with code 99.
    		if(this.taskStopper != null && this.taskStopper.checkPoint() == this.taskStopper.SHOULD_STOP){
				this.taskStopper.setTaskStopped(true);
      			exitValue = 99;
      			break;
    		}
			File currentFile = passList.get(i);
			String currentName = currentFile.getName();
			String currentPath = currentFile.getAbsolutePath();
			String currentDate = new Date(currentFile.lastModified()).toString();
			// These three variables are overwritten on every iteration, so after the loop they
			// describe the last subdirectory processed.
			VariableUtilities.setDynamicVariable(taskTitle + "::CurrentSubdirectoryName",currentName);
	    	VariableUtilities.setDynamicVariable(taskTitle + "::CurrentSubdirectoryPath",currentPath);
	    	VariableUtilities.setDynamicVariable(taskTitle + "::CurrentSubdirectoryDate",currentDate);
	    	logResponseData(Integer.toString(i) + ". " + Messages.getString("DirectoryLoopTask.varSetMsg") + currentPath);
	    	// Either "All.none" or "none", in any letter case, disables running a task; the
	    	// variables are still set and the delay still applies.
	    	if (!taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")){
	    		logResponseData(Integer.toString(i) + ". " + Messages.getString("DirectoryLoopTask.runningTaskMsg") + taskToRun);
	    		TaskToRun runner = new TaskToRun();
	    		runner.monitoringTaskToRun(taskToRun, taskLogFile);
	    	}

	    	// Sleeps after every iteration, including the last, so 3 iterations with the default
	    	// delay of 60 spend about 180 seconds sleeping; an interrupt during the sleep throws
	    	// and is counted as a failure with code 1.
	    	java.lang.Thread.sleep(this.delay * 1000);
	    }catch (Exception ex) {
			Log.debug(ex);
			exitValue = 1;
	    }
	    }
		return exitValue;
	}

	/**
	 * Load data entered by user into incoming par array into 
	 * local variables
	 *
	 */
	int loadTaskData(String[] par){
		// Any missing index or unparsable number lands in the catch and yields 100; otherwise the
		// result is 0.
		int exitValue = 0;
		try{
		// Only the source directory and the name filter go through variable substitution; every
		// other entry is used as given.
		sourceDir = GetVariables.parseVariables(par[1]);
		fileFilter = GetVariables.parseVariables(par[2]);
		if (par[3].equals("true")) {subdirExistsCheck = true;}
		if (par[4].equals("true")) {fileTotalsCheck = true;}
		fileTotalsCrit = par[5];
		// A blank numeric entry leaves the field at its current value (0 on a fresh instance),
		// while a non-numeric entry throws and yields 100.
		if(par[6].length()>0) {fileTotalsValue = Integer.parseInt(par[6]);}
		if (par[7].equals("true")) {subdirDateCheck = true;}
		fileDateCrit1 = par[8];
		if(par[9].length()>0) {fileDateValue = Integer.parseInt(par[9]);}
		fileDateCrit2 = par[10];
		taskToRun = par[11];
		// A blank maxLoops becomes 0, which loop treats as no cap; a blank delay becomes 60
		// seconds.
		if(par[12].length()>0) {maxLoops = Integer.parseInt(par[12]);}else{maxLoops=0;}
		if(par[13].length()>0) {delay = Integer.parseInt(par[13]);}else{delay=60;}
		sortOrder = par[14];
		if (par[15].length() > 0){sortType = par[15];}
		if (par[16].equals("true")) {fileSizeTotalCheck = true;}
		fileSizeTotalCrit = par[17];
		// Value is entered in kilobytes
		if(par[18].length()>0) {fileSizeTotalValue = Float.parseFloat(par[18]) * 1024.0F;}
	    }catch (Exception ex) {
			Log.debug(ex);
			// Returning 100 makes directoryLoopTask stop before listing the directory.
			exitValue = 100;
	    }
	    return exitValue;
	}

	/**
	 * Each message goes both to the shared output log and to this task's own log file, with the
	 * header prefix.
	 */
	void logResponseData(String message){
		String taskOutput = this.header + message;
		Log.log(Log.out, taskOutput);
		Log.log(this.taskLogFile, taskOutput);
	}

	/**
	 * Publishes default variables, lists and sorts the source directory, and runs at most one
	 * check to fill passList; returns that check's code, 3 for a missing directory, 0 when no
	 * check is enabled, or 1 after an exception.
	 */
	int getFiles(){
		// Starts at 1 so that an exception thrown before any branch assigns a code returns
		// failure.
		int exitValue = 1;
	    try {
	    	// The folder path is published as given after substitution, whether or not it turns
	    	// out to exist.
	    	VariableUtilities.setDynamicVariable(taskTitle + "::FolderPath",sourceDir);
			// In case we don't find any subdirectories, set the related variables
			// to default value
	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName","No_SUBDIRECTORIES_FOUND");
	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath","No_SUBDIRECTORIES_FOUND");
	    	VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName","No_SUBDIRECTORIES_FOUND");
	    	VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath","No_SUBDIRECTORIES_FOUND");
	    	// Size, date and counts default to empty strings and the timestamp to "0", while name
	    	// and path variables get the not-found marker.
	    	VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize","");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate","");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis","0");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles","");
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize","");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames","No_SUBDIRECTORIES_FOUND");
			VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths","No_SUBDIRECTORIES_FOUND");

			File f = new File(sourceDir);
            // If there is no folder where we expect files to be, stop task
			// There is nothing we can do here

			if (!f.isDirectory()){
                logResponseData("Invalid source directory");
				exitValue = 3;
				} else {

        		fileList = f.listFiles();
        		// Sort the file list
                new FileListSorter(fileList, sortType, sortOrder);
                if(Log.isDirListingDebug()) outputLocalDirList(fileList, sourceDir);
          		// Only the first enabled check in this chain runs: with both fileTotalsCheck and
          		// subdirDateCheck true, only the file count test is applied and the date settings
          		// are ignored.
          		if(subdirExistsCheck){
        			exitValue = subdirExistsCheck();
        		}else

          		if(fileTotalsCheck){
        			exitValue = fileTotalsCheck();
        		}else
        			
          		if(fileSizeTotalCheck){
        			exitValue = fileSizeTotalCheck();
        		}else
        			
           		if(subdirDateCheck){
        			exitValue = subdirDateCheck();
        		}else
        			
				{exitValue = 0;}

			} // end else if directory is accessible

	    } catch (Exception e) {
			Log.debug(e);
			// The exception's message is also written to the console and task log, not only to the
			// debug log.
			logResponseData(e.getLocalizedMessage());
	    }
		return exitValue;
	}

	/**
	 * Passes every entry that is a directory and matches the name filter, with no further test;
	 * returns -100 if at least one passed, 0 if none did, 1 on an exception.
	 */
	private int subdirExistsCheck(){
		String fileName = "";
		int exitValue = 0;

        String localPath = "";

        long size = 0;
        Calendar modifiedDate;

        try {
	    	for (int i=0;i<fileList.length;i++) {

				fileName = fileList[i].getName();
                localPath = fileList[i].getPath();
				size = fileList[i].length();
				Date d = new Date();
				d.setTime(fileList[i].lastModified());

                modifiedDate = Calendar.getInstance();
                modifiedDate.setTime(d);

                DateFormat df = DateFormat.getDateTimeInstance();

				// Regular files are skipped even when their names match the filter.
				if(fileList[i].isDirectory() && (FilenameFilter.accept(fileName, fileFilter)==true)){

                    filePassFileName ++;
                    passList.add(fileList[i]);
                    logResponseData("Subdirectory found: " + localPath);
                    // Only the first match in fileList order sets the First* variables; each later
                    // match overwrites the Subdirectory* ones.
                    if (firstFileEntered == false){
    	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName",fileName);
    	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath",localPath);
    	                firstFileEntered = true;
                    }
	    	    	// At end of task, this variable will be set to the last subdirectory found
    	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName",fileName);
    	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath",localPath);
    	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize",Long.toString(size));
    	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate",df.format(d));
    	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis",Long.toString(d.getTime()));
                    if (modifiedFiles.length() == 0){
                        modifiedFiles = "#" + fileName;
                    }else{
                        modifiedFiles = modifiedFiles + "^#" + fileName;
                    }
                    // The names and paths variables are rewritten after every match rather than
                    // once after the loop, so they are already complete when the loop ends.
                    if (modifiedFiles.length() > 0){               	
    	    	        VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames",modifiedFiles);
                    }
                    if (modifiedPaths.length() == 0){
                        modifiedPaths = "#" + localPath;
                    }else{
                        modifiedPaths = modifiedPaths + "^#" + localPath;
                    }
                    if (modifiedPaths.length() > 0){               	
    	    	        VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths",modifiedPaths);
                    }

                  	exitValue = -100;

                } // end if filename matches file name filter criteria

		    } // end for fileList.length loop
	    } catch (Exception ex) {
		// An exception after some matches still returns 1, so directoryLoopTask skips the loop
		// even though passList holds entries.
		Log.debug(ex);
		exitValue = 1;
	    }
		return exitValue;
	}

	/**
	 * Passes filtered subdirectories whose summed entry lengths compare strictly greater or
	 * strictly less than fileSizeTotalValue, depending on fileSizeTotalCrit; returns -100 if any
	 * passed, 0 if none, 1 on an exception.
	 */
	private int fileSizeTotalCheck(){

		int	exitValue = 0;
     	long totalFileSize = 0;
     	File[] subdirlist;

       	try {

       	for (int i=0;i<fileList.length;i++){

       		// The sum restarts for every entry, so each subdirectory is judged on its own contents
       		// only.
       		totalFileSize = 0;

       		if (fileList[i].isDirectory()){
				String fileName = fileList[i].getName();
                String localPath = fileList[i].getPath();
				long size = fileList[i].length();
				Date d = new Date();
				d.setTime(fileList[i].lastModified());

                Calendar modifiedDate = Calendar.getInstance();
                modifiedDate.setTime(d);

                DateFormat df = DateFormat.getDateTimeInstance();

                if (FilenameFilter.accept(fileName, fileFilter)==true){
                    // If listFiles returns null, the following length access throws, and the whole
                    // scan ends with 1 instead of skipping that subdirectory.
                    subdirlist = fileList[i].listFiles();
                    // Only the immediate entries are summed; nested directories are not descended,
                    // and each nested directory entry adds its own length value.
                    for (int j=0;j<subdirlist.length;j++){

                    	totalFileSize += subdirlist[j].length();
    	    		}
                    // Comparisons are strict, e.g. with a limit of 1 KB (1024 bytes), entries of
                    // 600 and 500 bytes sum to 1100 and pass GREATER_THAN, while a sum of exactly
                    // 1024 passes neither criterion.
                    if ((fileSizeTotalCrit.equals("VariablesTask.GREATER_THAN")) && (totalFileSize > fileSizeTotalValue)) {

                    	passList.add(fileList[i]);
                        if (firstFileEntered == false){
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName",fileName);
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath",localPath);
        	                firstFileEntered = true;
                        }
        	    	    // TotalFileSize is overwritten on each match, so it ends up holding the
        	    	    // sum for the last passing subdirectory.
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize",Long.toString(totalFileSize));
                        VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName",fileName);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath",localPath);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize",Long.toString(size));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate",df.format(d));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis",Long.toString(d.getTime()));
                        if (modifiedFiles.length() == 0){
                            modifiedFiles = "#" + fileName;
                        }else{
                            modifiedFiles = modifiedFiles + "^#" + fileName;
                        }
                        if (modifiedPaths.length() == 0){
                            modifiedPaths = "#" + localPath;
                        }else{
                            modifiedPaths = modifiedPaths + "^#" + localPath;
                        }
                        logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") + " (" + fileList[i].getPath() + " ) = " + Long.toString(totalFileSize));


                       	exitValue = -100;

                    }
                    if ((fileSizeTotalCrit.equals("VariablesTask.LESS_THAN")) && (totalFileSize < fileSizeTotalValue)){

                    	passList.add(fileList[i]);
                        if (firstFileEntered == false){
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName",fileName);
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath",localPath);
        	                firstFileEntered = true;
                        }
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::TotalFileSize",Long.toString(totalFileSize));
                        VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName",fileName);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath",localPath);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize",Long.toString(size));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate",df.format(d));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis",Long.toString(d.getTime()));
                        if (modifiedFiles.length() == 0){
                            modifiedFiles = "#" + fileName;
                        }else{
                            modifiedFiles = modifiedFiles + "^#" + fileName;
                        }
                        if (modifiedPaths.length() == 0){
                            modifiedPaths = "#" + localPath;
                        }else{
                            modifiedPaths = modifiedPaths + "^#" + localPath;
                        }
                        logResponseData(Messages.getString("FileMonitorTask.totFilSizeMsg") + " (" + fileList[i].getPath() + " ) = " + Long.toString(totalFileSize));


                       	exitValue = -100;
                    }

    		} // end if filename matches file name filter criteria
       		} // end if a directory

		    } // end for int i=0 loop

            // Here the names and paths variables are written once after the scan; if nothing
            // passed they keep the not-found markers set in getFiles.
            if (modifiedFiles.length() > 0){
                VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames",modifiedFiles);
            }
            if (modifiedPaths.length() > 0){
                VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths",modifiedPaths);
            }
    	    } catch (Exception ex) {
    		Log.debug(ex);
    		exitValue = 1;
    	    }
    		return exitValue;
	}

	
	/**
	 * Passes filtered subdirectories whose count of immediate regular files compares strictly
	 * greater or strictly less than fileTotalsValue, depending on fileTotalsCrit; returns -100 if
	 * any passed, 0 if none, 1 on an exception.
	 */
	private int fileTotalsCheck(){

		int	exitValue = 0;
     	long totalFiles = 0;
     	File[] subdirlist;

       	try {

       	for (int i=0;i<fileList.length;i++){

       		totalFiles = 0;

       		if (fileList[i].isDirectory()){
				String fileName = fileList[i].getName();
                String localPath = fileList[i].getPath();
				long size = fileList[i].length();
				Date d = new Date();
				d.setTime(fileList[i].lastModified());

                Calendar modifiedDate = Calendar.getInstance();
                modifiedDate.setTime(d);

                DateFormat df = DateFormat.getDateTimeInstance();

                if (FilenameFilter.accept(fileName, fileFilter)==true){
                    subdirlist = fileList[i].listFiles();
                    for (int j=0;j<subdirlist.length;j++){
                    	// Only regular files are counted; nested directories are neither counted
                    	// nor searched.
                    	if (subdirlist[j].isFile()){
                         	totalFiles += 1;
                    	}
    	    		}
                    // With a limit of 3, a subdirectory holding 5 files passes GREATER_THAN, one
                    // holding 2 passes LESS_THAN, and one holding exactly 3 passes neither.
                    if ((fileTotalsCrit.equals("VariablesTask.GREATER_THAN")) && (totalFiles > fileTotalsValue)) {

                    	passList.add(fileList[i]);
                        if (firstFileEntered == false){
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName",fileName);
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath",localPath);
        	                firstFileEntered = true;
                        }
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles",Long.toString(totalFiles));
                        VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName",fileName);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath",localPath);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize",Long.toString(size));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate",df.format(d));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis",Long.toString(d.getTime()));
                        if (modifiedFiles.length() == 0){
                            modifiedFiles = "#" + fileName;
                        }else{
                            modifiedFiles = modifiedFiles + "^#" + fileName;
                        }
                        if (modifiedPaths.length() == 0){
                            modifiedPaths = "#" + localPath;
                        }else{
                            modifiedPaths = modifiedPaths + "^#" + localPath;
                        }
                        logResponseData("Total files in subdirectory (" + fileList[i].getPath() + " ) = " + Long.toString(totalFiles));


                       	exitValue = -100;

                    }
                    if ((fileTotalsCrit.equals("VariablesTask.LESS_THAN")) && (totalFiles < fileTotalsValue)){

                    	passList.add(fileList[i]);
                        if (firstFileEntered == false){
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName",fileName);
        	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath",localPath);
        	                firstFileEntered = true;
                        }
        	    	    // TotalFiles ends up holding the count for the last passing subdirectory.
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles",Long.toString(totalFiles));
                        VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName",fileName);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath",localPath);
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize",Long.toString(size));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate",df.format(d));
        	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis",Long.toString(d.getTime()));
                        if (modifiedFiles.length() == 0){
                            modifiedFiles = "#" + fileName;
                        }else{
                            modifiedFiles = modifiedFiles + "^#" + fileName;
                        }
                        if (modifiedPaths.length() == 0){
                            modifiedPaths = "#" + localPath;
                        }else{
                            modifiedPaths = modifiedPaths + "^#" + localPath;
                        }
                        logResponseData("Total files in subdirectory (" + fileList[i].getPath() + " ) = " + Long.toString(totalFiles));


                       	exitValue = -100;
                    }

    		} // end if filename matches file name filter criteria
       		} // end if a directory

		    } // end for int i=0 loop

            if (modifiedFiles.length() > 0){
                VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames",modifiedFiles);
            }
            if (modifiedPaths.length() > 0){
                VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths",modifiedPaths);
            }
    	    } catch (Exception ex) {
    		Log.debug(ex);
    		exitValue = 1;
    	    }
    		return exitValue;
	}

	/**
	 * Passes filtered subdirectories whose last-modified time, shifted forward by fileDateValue
	 * units, lies after now (NEWER_THAN) or before now (OLDER_THAN); returns -100 if any passed, 0
	 * if none, 1 on an exception.
	 */
	private int subdirDateCheck(){

		int	exitValue = 0;
        Calendar modifiedDate;
       	try {

       	for (int i=0;i<fileList.length;i++){

			String fileName = fileList[i].getName();
            String localPath = fileList[i].getPath();
			long size = fileList[i].length();
			Date d = new Date();
			d.setTime(fileList[i].lastModified());

            modifiedDate = Calendar.getInstance();
            modifiedDate.setTime(d);

            // The current time is read again for every entry, so a long scan compares later
            // entries against a later moment.
            Calendar now = Calendar.getInstance();

            DateFormat df = DateFormat.getDateTimeInstance();

            if ((fileList[i].isDirectory()) && (FilenameFilter.accept(fileName, fileFilter)==true)){

                // Check last modified date against user specifications, if any.
                if (subdirDateCheck == true){
                    // Minutes are used whenever fileDateCrit2 matches none of the three units.
                    int calendarField = Calendar.MINUTE;
                    if (fileDateCrit2.equals("Schedule.MINUTE")){
                        calendarField = Calendar.MINUTE;
                    }
                    if (fileDateCrit2.equals("Schedule.HOUR")){
                        // Adding to Calendar.HOUR moves the time forward by whole hours, the same
                        // as HOUR_OF_DAY would for an add.
                        calendarField = Calendar.HOUR;
                    }
                    if (fileDateCrit2.equals("Schedule.DAY")){
                        calendarField = Calendar.DATE;
                    }
                    if (fileDateCrit1.equals("VariablesTask.NEWER_THAN")){

                        // A subdirectory modified at 10:00 with a limit of 30 minutes becomes
                        // 10:30; if now is 10:20 that is after now, so it counts as modified
                        // within the last 30 minutes and passes.
                        modifiedDate.add(calendarField, fileDateValue);
                        if (modifiedDate.after(now)){

                            passList.add(fileList[i]);
                            logResponseData("Subdirectory found which meets date modified criteria: " + localPath);
                            if (firstFileEntered == false){
            	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName",fileName);
            	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath",localPath);
            	                firstFileEntered = true;
                            }
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName",fileName);
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath",localPath);
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize",Long.toString(size));
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate",df.format(d));
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis",Long.toString(d.getTime()));
                            if (modifiedFiles.length() == 0){
                                modifiedFiles = "#" + fileName;
                            }else{
                                modifiedFiles = modifiedFiles + "^#" + fileName;
                            }
                            if (modifiedPaths.length() == 0){
                                modifiedPaths = "#" + localPath;
                            }else{
                                modifiedPaths = modifiedPaths + "^#" + localPath;
                            }
                           	exitValue = -100;
                        }   
                    }
                    if (fileDateCrit1.equals("VariablesTask.OLDER_THAN")){

                        // A subdirectory modified at 10:00 with a limit of 30 minutes becomes
                        // 10:30; if now is 11:00 that is before now, so it is older than 30
                        // minutes and passes.
                        modifiedDate.add(calendarField, fileDateValue);
                        if (modifiedDate.before(now)){

                            passList.add(fileList[i]);
                            logResponseData("Subdirectory found which meets date modified criteria: " + localPath);
                            if (firstFileEntered == false){
            	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryName",fileName);
            	    	    	VariableUtilities.setDynamicVariable(taskTitle + "::FirstSubdirectoryPath",localPath);
            	                firstFileEntered = true;
                            }
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryName",fileName);
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPath",localPath);
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectorySize",Long.toString(size));
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryDate",df.format(d));
            	    	    VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryTimestampMillis",Long.toString(d.getTime()));
                            if (modifiedFiles.length() == 0){
                                modifiedFiles = "#" + fileName;
                            }else{
                                modifiedFiles = modifiedFiles + "^#" + fileName;
                            }
                            if (modifiedPaths.length() == 0){
                                modifiedPaths = "#" + localPath;
                            }else{
                                modifiedPaths = modifiedPaths + "^#" + localPath;
                            }
                           	exitValue = -100;
                        }   
                    }
                } // end if user specified date modified crieria

			} // end if filename matches file name filter criteria

		    } // end for int i=0 loop

        // If nothing passed, the names and paths variables keep the not-found markers set in
        // getFiles.
        if (modifiedFiles.length() > 0){
            VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryNames",modifiedFiles);
        }
        if (modifiedPaths.length() > 0){
            VariableUtilities.setDynamicVariable(taskTitle + "::SubdirectoryPaths",modifiedPaths);
        }
	    } catch (Exception ex) {
		Log.debug(ex);
		exitValue = 1;
	    }
		return exitValue;
	}

	/**
	 * Logs up to 100 entries of the listing, one line each with the name, the formatted
	 * modification time, and either "[DIR]" or the length in bytes.
	 */
	void outputLocalDirList(File[] fileList, String localDir){

        try {
            int displayListings = 0;
            String line = "";
            String listing = "";
            DateFormat df = DateFormat.getDateTimeInstance();

            // Listings longer than 100 entries are cut to the first 100 in fileList order, so 250
            // entries log only 100 lines.
            if (fileList.length > 100) {

                listing = Messages.getString("FtpTask.list50Msg") + localDir;
                displayListings = 100;

            } else {

                listing = Messages.getString("FtpTask.dirListMsg") + localDir;
                displayListings = fileList.length;
            }

            // An empty directory logs a single no-files message instead of a listing.
            if (displayListings == 0){

                logResponseData(Messages.getString("FtpTask.noFilesMsg") + localDir);

            }else {

                for (int i = 0; i < displayListings; i++) {

                    Date date = new Date(fileList[i].lastModified());
                    String dateString = df.format(date);

                    line = fileList[i].getName() + "     " + dateString;

                    if(fileList[i].isDirectory()){
                    line = line + "     " + "[DIR]";
                    }else {
                        line = line + "     " + fileList[i].length();
                    }

                    // All lines are joined with the platform line separator from Paths and logged
                    // as one message, so the whole listing shares one header prefix.
                    listing = listing + Paths.line + line;
                }

                logResponseData(listing);
            }
        } catch(Exception e) {
		// Failures here are logged only at debug level and do not change the result of getFiles.
		Log.debug(e);
        }
    }


}
