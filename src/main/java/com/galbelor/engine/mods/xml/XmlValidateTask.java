/*
 * Validates each XML file in a folder, and optionally its subfolders, that passes both a
 * folder-name filter and a filename filter, using SaxValidator. It publishes the counts and the
 * names and paths of failed files as dynamic variables. runTask first presets every result
 * variable, then loads the parameters, runs runXmlValidate, and publishes the counters and a
 * logged summary. runXmlValidate walks the list from getFileList and counts files at each filter
 * stage. Before it resolves the validation-file path, it sets variables for the current file.
 */
package com.galbelor.engine.mods.xml;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RecursiveList;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class XmlValidateTask extends Thread {
		
	String[] par;
	/**
	 * Holds 0 when every tested file passed or none was tested, 1 when any file failed or an
	 * exception occurred, and 100 when the parameters could not be read.
	 */
	public int exitCode = 0;
	File taskLogFile;

	String header;
	private String taskType;
	private String taskTitle;
	private String sourceDir;
	private String filenameFilter;
	private String folderFilter;
	private boolean includeSubdirectories;
	private String validationMethod;
	private String validationFilepath;
	
	/**
	 * These counters follow the filter stages in order. The filename-and-folder count and the
	 * tested count always rise together.
	 */
	private int totalFilesInFolder;
	private int totalFilesPassedFolderFilter;
	private int totalFilesPassedFilenameAndFolderFilter;
    private int totalFilesTestedForValidation;
    private int totalFilesPassedValidation;
    private int totalFilesFailedValidation;
	/**
	 * Entries are added with a trailing comma each; runTask removes the final comma before
	 * publishing.
	 */
	private String filenamesFailedValidation = "";
	private String filepathsFailedValidation = "";
	
	public XmlValidateTask(String[] par) {
		this.par = par;
		
	}
	
	public void run() {
		runTask(par);
	}
	
	int runTask(String[] par) {		
		exitCode = 0;
		taskType = "TaskTypes.XML_VALIDATE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";	
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		
		// The variables are preset before loadTaskData, so a return of 100 still leaves them at
		// zero or empty.
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalFilesinFolder",  "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPassedFolderFilter",  "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPassedFolderAndFilenameFilter",  "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalFilesTestedForValidation",  "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPassedValidation",  "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesFailedValidation",  "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::FilenamesFailedValidation",  "");
		VariableUtilities.setDynamicVariable(taskTitle + "::FilepathsFailedValidation",  "");	
		

		if ((exitCode = loadTaskData(par)) == 100) return exitCode; 
				
		exitCode = runXmlValidate();
		
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalFilesinFolder",  Integer.toString(this.totalFilesInFolder));
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPassedFolderFilter",  Integer.toString(this.totalFilesPassedFolderFilter));
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPassedFolderAndFilenameFilter", Integer.toString(this.totalFilesPassedFilenameAndFolderFilter));
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalFilesTestedForValidation", Integer.toString(this.totalFilesTestedForValidation));
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesPassedValidation", Integer.toString(this.totalFilesPassedValidation));
		VariableUtilities.setDynamicVariable(taskTitle + "::FilesFailedValidation", Integer.toString(this.totalFilesFailedValidation));
		// Both strings gain an entry at the same time, so a trailing comma on one means the other
		// has one too. For example, "a.xml,b.xml," becomes "a.xml,b.xml".
		if (filenamesFailedValidation.endsWith(",")) {
			filenamesFailedValidation = filenamesFailedValidation.substring(0, filenamesFailedValidation.length()-1);
			filepathsFailedValidation = filepathsFailedValidation.substring(0, filepathsFailedValidation.length()-1);
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::FilenamesFailedValidation", filenamesFailedValidation);
		VariableUtilities.setDynamicVariable(taskTitle + "::FilepathsFailedValidation", filepathsFailedValidation);
	
		this.logResponseData("Task Summary");
		this.logResponseData("Files tested for validation = " + Integer.toString(totalFilesTestedForValidation));
		this.logResponseData("Files passed validation = " + Integer.toString(totalFilesPassedValidation));
		this.logResponseData("Files failed validation = " + Integer.toString(totalFilesFailedValidation));	
		if (filenamesFailedValidation.length() > 0) {
			this.logResponseData("Filenames which failed validation = " + filenamesFailedValidation);
		}
		return exitCode;
	}
	
	/**
	 * An exception stops the walk and yields 1, and the counters keep the values reached so far.
	 */
	private int runXmlValidate() {
		int code = 0;
		String dynamicValidationFilepath;	
		try {
			Vector<File> fileList = this.getFileList();
			Enumeration<File> enumerator = fileList.elements();
			while (enumerator.hasMoreElements()) {
				// In the non-recursive case, this count also includes subdirectory entries that
				// listFiles returns.
				totalFilesInFolder++;
				File file = enumerator.nextElement();
				// The folder filter is tested against the name of the immediate parent folder
				// only; for /data/in/a.xml that name is "in".
				if (FilenameFilter.accept(file.getParentFile()
						.getName(), folderFilter)) {
					totalFilesPassedFolderFilter++;
					if (FilenameFilter.accept(file
							.getName(), filenameFilter)) {
						totalFilesPassedFilenameAndFolderFilter++;
						totalFilesTestedForValidation++;
						// For "report.v2.xml", the value is "report.v2". A name without a dot
						// leaves the variable holding the previous file's value.
						int extIndex = file.getName().lastIndexOf(".");
						if (extIndex > -1) {
							VariableUtilities.setDynamicVariable(taskTitle + "::CurrentXmlFileWithoutExtension", file.getName().substring(0, extIndex));
						}
						VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFolder", file.getParent());
						// The path is resolved again for each file, after the current-file
						// variables are set, so the result can differ from file to file.
						dynamicValidationFilepath =  GetVariables.parseVariables(validationFilepath);
						logResponseData("Validating File: " + file.getAbsolutePath());
						if (dynamicValidationFilepath.length() > 0) {
							logResponseData("External Validation File: " + dynamicValidationFilepath);
						}
						SaxValidator sv = new SaxValidator(file.getAbsolutePath(), validationMethod, dynamicValidationFilepath);
						if (sv.isValid()) {
							logResponseData("File validated: " + file.getAbsolutePath()); 
							totalFilesPassedValidation++;
						}
						else {
							// Once set, the code stays 1; files that pass later do not clear it.
							code = 1;
							totalFilesFailedValidation++;
							filenamesFailedValidation += file.getName() + ",";
							filepathsFailedValidation += file.getAbsolutePath() + ",";
							ArrayList<String> errMessages = sv.getErrorMessages();
							logResponseData("File validation failed: " + file.getAbsolutePath());
							for (int i=0; i<errMessages.size(); i++) {
								logResponseData(errMessages.get(i));
							}
						}
					}					
				}
			}
		} catch (Exception e) {
			Log.debug(e);
			code = 1;
		}
		return code;
	}
	
	/**
	 * When includeSubdirectories is false, only the direct entries of sourceDir are taken. If
	 * sourceDir is not a readable directory, listFiles returns null and the length access throws,
	 * which runXmlValidate turns into 1.
	 */
	private Vector<File> getFileList() {
		Vector<File> fileList = new Vector<File>();
		
		if (includeSubdirectories) {
			RecursiveList rl = new RecursiveList();
			rl.listFiles(new File(sourceDir));
			fileList = rl.getFileList();
		}
		else {
			File[] list = new File(sourceDir).listFiles();
			for (int i=0; i<list.length; i++) {
				fileList.add(list[i]);
			}
		}
		return fileList;
	}
	
	/**
	 * Recursion is enabled only when par[4] is exactly "true". The validation method and path are
	 * kept as given, and the path is resolved for each file later.
	 */
	int loadTaskData(String[] par) {
		int i = 0;
		try {
			sourceDir = GetVariables.parseVariables(par[1]);
			filenameFilter = GetVariables.parseVariables(par[2]);
			folderFilter =  GetVariables.parseVariables(par[3]);
			if (par[4].equals("true")) {
				includeSubdirectories = true;
			}
			else {
				includeSubdirectories = false;
			}
			validationMethod = par[5];
			validationFilepath = par[6];
		} catch (Exception e) {
			Log.debug(e); i = 100;
		}		
		return i;
	}
	
	/**
	 * Every line is prefixed with the header and written to the general log, and also to the task
	 * log file when one is set.
	 */
	void logResponseData (String message) {
		String s = header + message;
    	Log.log(Log.out, s);
    	if (taskLogFile != null) Log.log(taskLogFile, s);
	}
}
