package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This class is a task that extracts all zips of a directory matching a filter
 * into an extract directory
 */
public class UnzipTask extends Thread {	
	
	/**
	 * the task stopper
	 */
	private TaskStopper taskStopper;
	
	/**
	 * 0=ok
	 * 1=exception error
	 * 2=invalid zip path
	 * 3=invalid extract directory
	 * 99=user stopped
	 * 100=task data could not be loaded
	 */
	public int exitCode = 0;
	
	/**
	 * task parameters
	 */
	String[] par;
	
	/**
	 * the task type
	 */
	private String taskType;
	
	/**
	 * the task title
	 */
	private String taskTitle;
	
	/**
	 * header used for each response string
	 */
	private String header;

	/**
	 * the task logfile
	 */
	private File taskLogFile;
	
	/**
	 * the directories where the zips reside
	 */
	private String zipFileDir;
	
	/**
	 * the files filter
	 */
	private String fileFilter;
	
	/**
	 * the directories where to extract the zips to
	 */
	private String extractDir;

	/**
	 * make a new subdir or not
	 */
	private String subdirectory;
	
	/**
	 * count of total files unzipped
	 */
	private int totalFiles;
	
	/**
	 * keep the original time stamp
	 */
	private String maintainTimestamp;
	
	/**
	 * constructer
	 * @param par parameters array
	 * @param taskStopper a task stopper
	 */
	public UnzipTask(String[] par, TaskStopper taskStopper) {
		this.par = par;
		this.taskStopper = taskStopper;
	}
	
	/**
	 * execute the task
	 */
	public void run() {
		unzipTask(par);
	}
	
	/**
	 * the task
	 */
	int unzipTask(String[] par) {
		// 0=ok
		// 1=fail
		// 2=invalid zip path
		// 3=invalid extract directory
		// 99=user stopped
		// 100=task data could not be loaded

		exitCode = 0;
		
		// This literal is a message key for Messages, not a constant reference; the header is
		// built from whatever text that key maps to.
		taskType = "TaskTypes.UNZIP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		// The per-task log file is named by the task title, so tasks with the same title share one
		// log.
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		// call loads the task parameters from the arguments
		// provided and initializes variables the class needs.
		if ((exitCode = loadTaskData(par)) == 100) {
			return exitCode;				
		} else {
			exitCode = unzip();
		}		
		return exitCode;
	}
	
	/**
	 * load the parameters
	 * @param par the parameters array
	 * @return an exit code(if a problem occurs)
	 */
	int loadTaskData(String[] par) {
		
		// 0=ok
		// 100=task data could not be loaded
		int exitCode = 0;
		
		// par must hold at least six entries; any exception here, including a short array, makes
		// the task return 100 without unzipping.
		try {
			zipFileDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			extractDir = GetVariables.parseVariables(par[3]);
			subdirectory = GetVariables.parseVariables(par[4]);
			maintainTimestamp = GetVariables.parseVariables(par[5]);
		} catch (Exception ex) {
			Log.debug(ex);
			exitCode = 100;
		}
		
		return exitCode;
	}
	
	/**
	 * initializes the variables and unzips all the zips in the folder 
	 * with the filter specified. 
	 */
	int unzip() {
		
		try {		
			// The zip task is to unzip all zip files in zipFileDir matching the filter
			// 1. validate zip and extract directories
			// 2. create an unzip subdirectory if entered
			// 3. loop through all zip files in the folder
			// 4. extract the files into the extractDir
			
			// init the variables used
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(0));
			// Result variables are reset before validation, so an early failure reports zeros and
			// "none" rather than values from a previous run.
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalZips", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalSuccessUnzip", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFailUnzip", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailZipnames", "none");
			VariableUtilities.setDynamicVariable(taskTitle + "::SuccessZipnames", "none");
			VariableUtilities.setDynamicVariable(taskTitle + "::ExtractDirectory", "");
			
			File zipDir = new File(zipFileDir);
			
			if (zipDir.isDirectory()){
			
				// make the extract directory if it does not exist
				File f = new File(extractDir);
				// Exit code 3 is returned only when the extract directory is missing and cannot be
				// created.
				if (!f.isDirectory()) {
					boolean madeDir = f.mkdirs();
					if (!madeDir) {
						logResponseData("Extract directory does not exist.  Failed to dynamically create directory: " + extractDir);
						return 3;
					} else {
						logResponseData("Extract directory does not exist.  Directory dynamically created: " + extractDir);
					}
				} 				
			
				// make the unzip subdirectory if it does not exist
				if (!(subdirectory.equals("AppendFilenameCode.APPEND_NONE") 
						|| subdirectory.equalsIgnoreCase("") 
						|| subdirectory.equalsIgnoreCase("none") 
						|| subdirectory.equalsIgnoreCase("no"))) {
					// This may change extractDir, so it must run before the ExtractDirectory
					// variable is set and before any zip is extracted.
					makeSubdirectory();
				}
				
				// set extract directory variable
				VariableUtilities.setDynamicVariable(taskTitle + "::ExtractDirectory", extractDir);				

				// reset the result variables
				totalFiles = 0;
				// totalFiles is a field because unzipFileDir increments it; the other counters are
				// local.
				int totalZips = 0;
				int totalSuccessUnzip = 0;
				int totalFailUnzip = 0;	
				String successZipnames = "";
				String failZipnames = "";
				
				// get all the files within the folder
				File[] list = zipDir.listFiles();
				
				// listFiles returns null on an I/O error; the resulting exception is caught below
				// and the task returns 1.
				for (int i=0; i<list.length; i++) {

					// check the stop flag
					if (taskStopper != null) {
						// A stop returns 99 before the summary, so the result variables keep their
						// reset values.
						int result = taskStopper.checkPoint();
						if (result == taskStopper.SHOULD_STOP) {
							taskStopper.setTaskStopped(true);
							return 99;
						}
					}					

					// get a file object
					if (list[i].isFile()) {
						
						String name = list[i].getName();
						
						// Only regular files whose name passes the filter count as zips;
						// directories are never descended into.
						if (FilenameFilter.accept(name, fileFilter)) {
							totalZips++;							
							logResponseData(Messages.getString("UnzipTask.unzMsg") + list[i].getPath());
							// This local exitCode shadows the field; the field is only set on
							// failure, so one bad zip does not stop the loop.
							int exitCode = unzipFileDir(list[i], extractDir);
							if (exitCode != 0) {
								totalFailUnzip++;
								if (failZipnames.length() == 0) {
									// Names are joined as "#name" separated by "^", e.g. a.zip
									// then b.zip gives "#a.zip^#b.zip". With no match the variable
									// ends up as an empty string, not "none".
									failZipnames = "#" + name;
								} else {
									failZipnames = failZipnames + "^#" + name;
								}
								this.exitCode = exitCode;
							} else {
								totalSuccessUnzip++;
								if (successZipnames.length() == 0) {
									successZipnames = "#" + name;
								} else {
									successZipnames = successZipnames + "^#" + name;
								}
							}
						}
					}						
				}
																

				// session summary
				logResponseData(Messages.getString("UnzipTask.sesSumMsg"));
				logResponseData(Messages.getString("UnzipTask.fileExtMsg") + " = " + Integer.toString(totalFiles));
				logResponseData(Messages.getString("UnzipTask.zipSuccMsg") + " = " + Integer.toString(totalSuccessUnzip));
				logResponseData(Messages.getString("UnzipTask.zipFailMsg") + " = " + Integer.toString(totalFailUnzip));
				
				// set variables used to record results
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(totalFiles));
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalZips", Integer.toString(totalZips));
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalSuccessUnzip", Integer.toString(totalSuccessUnzip));
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalFailUnzip", Integer.toString(totalFailUnzip));	
				VariableUtilities.setDynamicVariable(taskTitle + "::FailZipnames", failZipnames);
				VariableUtilities.setDynamicVariable(taskTitle + "::SuccessZipnames", successZipnames);
				VariableUtilities.setDynamicVariable(taskTitle + "::ExtractDirectory", extractDir);					
				
				// update statistics
				Statistics.addValue("TOTAL_FILES_EXTRACTED", totalFiles);

				// This is the field: 0 if every zip extracted, otherwise the code of the last
				// failing zip.
				return exitCode;
				
			} else {
				logResponseData(Messages.getString("UnzipTask.invZipPathMsg"));			
				return 2;
			}
			
		} catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
			return 1;
		}
		
	}

	/**
	 * unzips a file to a directory
	 * @param destinationDirectory the destination directory to unzip to
	 * @param zipfileDir the file to unzip
	 * @throws IOException
	 */
	int unzipFileDir(File zipfileDir, String destinationDirectory) throws IOException {
	
		BufferedOutputStream bos = null;
		ZipInputStream zipInput = null;		
		
		try {
			
			if (zipfileDir != null && zipfileDir.exists()) {

				if (destinationDirectory != null) {
					
					ZipFile zip = null;
					
					try {
						// Opening with ZipFile makes a non-zip file throw here, so it fails with 1
						// before anything is written; the actual reading uses a stream.
						zip = new ZipFile(zipfileDir.getAbsolutePath());
						zip.close();

						zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfileDir.getAbsoluteFile())));						
						ZipEntry entry;
						while ((entry = zipInput.getNextEntry()) != null) {
							
							// check for stop
							if (taskStopper != null) {
								int result = taskStopper.checkPoint();
								if (result == taskStopper.SHOULD_STOP) {
									taskStopper.setTaskStopped(true);
									// Breaking skips the remaining entries and still returns 0, so
									// the zip is counted as a success.
									break;
								}								
							}
							
							if (entry.isDirectory()) {
								
								// Entry names may contain ".." or absolute parts, hence the
								// containment check before anything is created.
								File dirs = new File(destinationDirectory + File.separator + entry.getName());
								
								// skip entries that would end up outside the destination directory
								if (!isInsideDirectory(dirs, destinationDirectory)) {
									logResponseData("Skipped entry outside the extract directory: " + entry.getName());
									continue;
								}
								
								if (!dirs.isDirectory()) {
									dirs.mkdirs();
								}

							} else {
								int size;
								byte[] buffer = new byte[2048];
								String unzippedFileName = destinationDirectory + File.separator + entry.getName();
								File unzippedFile = new File(unzippedFileName);
								
								// skip entries that would end up outside the destination directory
								if (!isInsideDirectory(unzippedFile, destinationDirectory)) {
									logResponseData("Skipped entry outside the extract directory: " + entry.getName());
									continue;
								}
								
								// Parent directories are created here because a stream may deliver
								// file entries without a preceding directory entry.
								File parentDirectory = unzippedFile.getParentFile();
								
								if (!parentDirectory.isDirectory())
									parentDirectory.mkdirs();
								
								// write file to disk
								FileOutputStream fos = new FileOutputStream(unzippedFileName);
								bos = new BufferedOutputStream(fos, buffer.length);
								// read returns -1 at the end of the current entry, not the end of
								// the archive.
								while ((size = zipInput.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, size);
								}
								// The flush must come before fos.close, otherwise up to 2048
								// buffered bytes never reach the file.
								bos.flush();
								fos.close();
								
								// set the time stamp
								if (maintainTimestamp.equals("true")) {
									long lastModifiedDate = entry.getTime();
									unzippedFile.setLastModified(lastModifiedDate);									
								}
								logResponseData(Messages.getString("UnzipTask.extMsg") + unzippedFile.getPath());
								totalFiles++;
								
							}
						}
						// Skipped entries do not affect the result; the zip still counts as a
						// success.
						return 0;

					} catch (Exception ex) {
						// A failure mid-archive returns 1 and leaves files already written in
						// place.
						Log.debug(ex);
						logResponseData(ex.getLocalizedMessage());
						return 1;
					}
					
				}
			}
			
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ioe) {
					Log.debug(ioe);
					logResponseData(ioe.getLocalizedMessage());
					// A return in finally overrides the try's return, so a close failure turns the
					// result into 1.
					return 1;
				}
			}			
			if (zipInput != null) {
				try {
					zipInput.close();
				} catch (IOException ioe) {
					Log.debug(ioe);
					logResponseData(ioe.getLocalizedMessage());
					return 1;
				}				
			}
		}
		// Reached when the zip file is null or missing or the destination is null; this counts as
		// a success with nothing extracted.
		return 0;
	}	

	/**
	 * check that a file lies within a directory
	 * @param file the file to check
	 * @param directory the directory it must lie in
	 * @return true if the file is the directory or inside it
	 * @throws IOException
	 */
	boolean isInsideDirectory(File file, String directory) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String base = new File(directory).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops "/out" from accepting "/outside/x"; a filesystem root
		// already ends with one.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * make the subdirectory if needed
	 */
	void makeSubdirectory() {
		
		try {			 
			// The subdirectory name is derived from the subdirectory setting by
			// AppendFilenameCode.
			String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
			String tempDir = extractDir + File.separator + subdirname;
			File f = new File(tempDir);
			f.mkdirs();
			// If the directory could not be made, extraction silently stays in the original
			// extract directory.
			if (f.isDirectory()) {
				extractDir = tempDir;
			}
		} catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
		}
	}	

	/**
	 * log the response data to the console and to the task log file
	 * @param rawResponse the response string
	 */
	void logResponseData(String rawResponse) {		
		// Every message is prefixed with the header built in unzipTask and goes to both the
		// console and the task log.
		String resultMsg = header + rawResponse;
		Log.log(Log.out, resultMsg);
		Log.log(taskLogFile, resultMsg);
	}	
	
}
