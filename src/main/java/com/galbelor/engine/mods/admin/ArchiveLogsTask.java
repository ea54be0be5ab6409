/*
 * Copies the application logs and the per-task logs into a target folder as a thread-run task,
 * optionally inside a dated subfolder and with a suffix added to each copied name. par carries the
 * title, target folder, name suffix code, subfolder code and a flag that deletes each source after
 * a successful copy when it is "true". The two copy passes share targetDir, fileList and the
 * per-file fields, so they run one after the other. A file is copied only when it is newer than
 * its existing target. The result is 0, 100 for bad parameters, or the first nonzero code of the
 * two passes.
 */
package com.galbelor.engine.mods.admin;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class ArchiveLogsTask extends Thread
{
	String taskType;
	String taskTitle;
	String header;
	String sourceDir;
	String targetDir;
	String sourceFile;
	String targetFile;
	String clearLogs;
	String subdirectory;
	/**
	 * This default is replaced by par[2] in loadTaskData.
	 */
	String appendToFilename = "AppendFilenameCode.APPEND_NONE";
	
	File taskLogFile;
	File[] fileList;
	long sourceDate;
	long targetDate;
	
	/**
	 * Kept for getExitCode, since run discards the value that archiveLogsTask returns.
	 */
	private int exitCode = 0;
	
	String[] par;
	
	public ArchiveLogsTask(String[] par)
	{
		this.par = par;
	}
	
	public void run()
	{
		archiveLogsTask(par);
	}

	int archiveLogsTask(String[] par)
	{
		exitCode = 0;
		taskType = "TaskTypes.ARCHIVE_LOGS";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		
		exitCode = loadTaskData(par);
		// 100 stops before any copying, because the copy passes need every field that loadTaskData
		// sets.
		if (exitCode == 100) return exitCode;
		
		exitCode = CopyLogFiles();
		// The task-log pass runs even when the log pass failed; a nonzero log-pass code wins. For
		// example, a missing target folder gives 2 from the first pass, and that 2 is kept.
		int taskLogsCode = CopyTaskLogFiles();
		if (exitCode == 0) exitCode = taskLogsCode;
		
		return exitCode;
	}
		
	int loadTaskData(String[] par)
	{
		try
		{
			// A par with fewer than five entries throws here and becomes 100.
			targetDir = par[1];
			appendToFilename = par[2];
			subdirectory = par[3];
			clearLogs = par[4];
			
			return 0;
		}
		catch (Exception e)
		{
			Log.debug(e);
			return 100;
		}
	}
	

	void makeSubdirectory()
	{
		try
		{
			// The subfolder name is the task title with the date or date-time code from par[3]
			// applied.
			String subdirname = AppendFilenameCode.appendToFilename(taskTitle, subdirectory);
			String tempDir = targetDir + File.separator + subdirname;
		
			File f = new File(tempDir);
			f.mkdirs();
			// targetDir moves into the subfolder only if it exists after mkdirs; otherwise the
			// copies go to the base folder.
			if (f.isDirectory()) targetDir = tempDir;
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
	}
	
	
	void logResponseData(String message)
	{
		String s = header + message;
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	int CopyLogFiles()
	{
		try
		{
			File f = new File(targetDir);
			// 2 means the target folder is missing and 3 means the logs folder is missing; neither
			// case logs a message.
			if (!f.isDirectory()) return 2;
			
			sourceDir = Paths.LOGS_FOLDER;
			File f1 = new File(sourceDir);
			if (!f1.isDirectory()) return 3;
			
			// Only the two date codes create a subfolder. Because targetDir is changed in place,
			// CopyTaskLogFiles later writes into the same subfolder.
			if (subdirectory.equals("AppendFilenameCode.APPEND_DATE") || subdirectory.equals("AppendFilenameCode.APPEND_DATE_TIME")) makeSubdirectory();
			
			fileList = f1.listFiles();
			
			int filesCopied = 0;
			
			//Copy Log files
			
			for (int i = 0; i < fileList.length; i++)
			{
				if (fileList[i].isFile())
				{
					sourceFile = fileList[i].getName();
					// Only names with the output, activity or debug log prefixes are archived;
					// other files in the logs folder are skipped.
					if (sourceFile.startsWith("outputLog") || sourceFile.startsWith("activityLog") || sourceFile.startsWith("debugLog"))
					{
						targetFile = AppendFilenameCode.appendToFilename(sourceFile, appendToFilename);
						
						sourceFile = sourceDir + File.separator + sourceFile;
						targetFile = targetDir + File.separator + targetFile;
						
						File tf = new File(targetFile);
						// A target that does not exist reports lastModified 0, so any source with
						// a positive time is copied.
						targetDate = tf.lastModified();
						sourceDate = fileList[i].lastModified();
						
						DateFormat df = DateFormat.getDateTimeInstance();
						
						logResponseData(Messages.getString("CopyDirTree.srcEqMsg") + " = " + sourceFile + Messages.getString("CopyDirTree.dateEqMsg") + " = " + df.format(new Date(sourceDate)));
						
						// A source that is equal or older is skipped, so rerunning with unchanged
						// logs copies nothing.
						if (sourceDate <= targetDate)
						{
							logResponseData(Messages.getString("CopyDirTree.notCopMsg"));
						}
						else
						{
							if (new CopyFile().copyFile(sourceFile, targetFile, taskLogFile))
							{
								filesCopied++;
								logResponseData(Messages.getString("CopyDirTree.copToMsg") + targetFile);
								// The source is removed only after a successful copy and only when
								// the flag is exactly "true"; a failed delete is ignored.
								if (clearLogs.equals("true")) {try {fileList[i].delete();}catch (Exception e){}}
							}
							else
							{
								logResponseData(Messages.getString("CopyDirTree.copFailMsg") +targetFile);
							}
						}
					}
				}
			}
			// The count covers this pass only; the task-log pass logs its own.
			logResponseData(Messages.getString("CopyTask.numCopMsg") + Integer.toString(filesCopied));
						
			return 0;
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}
	
	

	
	/**
	 * Follows the same steps as CopyLogFiles for every plain file in the task-log folder, with no
	 * name filter and no subfolder creation. It reuses the targetDir that the log pass may already
	 * have moved into a dated subfolder.
	 */
	int CopyTaskLogFiles()
	{
		try
		{
			File f = new File(targetDir);
			if (!f.isDirectory()) return 2;
			
			sourceDir = Paths.TASKLOGS_FOLDER;
			File f1 = new File(sourceDir);
			if (!f1.isDirectory()) return 3;
			
			fileList = f1.listFiles();
			
			int filesCopied = 0;
			
			//Copy task log files
			
			for (int i = 0; i < fileList.length; i++)
			{
				if (fileList[i].isFile())
				{
					sourceFile = fileList[i].getName();
						
					targetFile = AppendFilenameCode.appendToFilename(sourceFile, appendToFilename);
						
					sourceFile = sourceDir + File.separator + sourceFile;
					targetFile = targetDir + File.separator + targetFile;
						
					File tf = new File(targetFile);
					targetDate = tf.lastModified();
					sourceDate = fileList[i].lastModified();
						
					DateFormat df = DateFormat.getDateTimeInstance();
						
					logResponseData(Messages.getString("CopyDirTree.srcEqMsg") + sourceFile + Messages.getString("CopyDirTree.dateEqMsg") + df.format(new Date(sourceDate)));
						
					if (sourceDate <= targetDate)
					{
						logResponseData(Messages.getString("CopyDirTree.notCopMsg"));
					}
					else
					{
						if (new CopyFile().copyFile(sourceFile, targetFile, taskLogFile))
						{
							filesCopied++;
							logResponseData(Messages.getString("CopyDirTree.copToMsg") + targetFile);
							if (clearLogs.equals("true")) {try {fileList[i].delete();}catch (Exception e){}}
						}
						else
						{
							logResponseData(Messages.getString("CopyDirTree.copFailMsg") +targetFile);
						}
					}
				}
			}
			logResponseData(Messages.getString("CopyTask.numCopMsg") + Integer.toString(filesCopied));
						
			return 0;
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}
	
	public int getExitCode() { return exitCode; }

}
