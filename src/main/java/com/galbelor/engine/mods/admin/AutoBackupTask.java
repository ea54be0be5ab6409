/*
 * Backs up the data folder into a target folder as a thread-run task by handing the tree walk to
 * CopyDirTree together with the given TaskStopper. par supplies the title, target folder and
 * subfolder code among its five entries, and a date code puts the backup in a dated subfolder
 * first. The result is 0 after the walk, 2 for a missing target, 3 for a missing data folder, 100
 * for bad parameters and 1 on an exception.
 */
package com.galbelor.engine.mods.admin;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.archive.CopyDirTree;
import com.galbelor.engine.mods.archive.CopyTask;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;

import java.io.File;

public class AutoBackupTask extends Thread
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
	String appendToFilename = "AppendFilenameCode.APPEND_NONE";
	
	File taskLogFile;
	File[] fileList;
	long sourceDate;
	long targetDate;
	
	public int exitCode = 0;
	
	String[] par;
	
	
	/**
	 * Handed to the CopyDirTree walker through setTaskStopper before the walk starts.
	 */
	private TaskStopper taskStopper;
	
	
	
	public AutoBackupTask(String[] par, TaskStopper taskStopper)
	{
		this.par = par;
		this.taskStopper = taskStopper;
	}
	
	public void run()
	{
		autoBackupTask(par);
	}

	int autoBackupTask(String[] par)
	{
		exitCode = 0;
		
		taskType = "TaskTypes.AUTO_BACKUP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		
		exitCode = loadTaskData(par);
		// 100 means par had fewer than five entries, and no folder is touched.
		if (exitCode == 100) return exitCode;
		
		exitCode = AutoBackupFiles();
				
		return exitCode;
	}
		
	int loadTaskData(String[] par)
	{
		try
		{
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
			String subdirname = AppendFilenameCode.appendToFilename(taskTitle, subdirectory);
			String tempDir = targetDir + File.separator + subdirname;
		
			File f = new File(tempDir);
			f.mkdirs();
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

	int AutoBackupFiles()
	{
		try
		{
			File f = new File(targetDir);
			if (!f.isDirectory()) 
			{
				// Unlike the missing-source case below, a missing target folder is reported in the
				// output and task logs.
				logResponseData("Invalid Backup Folder");
				return 2;
			}
			
			sourceDir = Paths.DATA_FOLDER;
			File f1 = new File(sourceDir);
			if (!f1.isDirectory())  return 3;
			
			// With a date code, targetDir is moved into a subfolder named from the title, so the
			// walker below copies there.
			if (subdirectory.equals("AppendFilenameCode.APPEND_DATE") || subdirectory.equals("AppendFilenameCode.APPEND_DATE_TIME")) makeSubdirectory();
			
			// The walker always copies from Paths.DATA_FOLDER into the possibly redirected
			// targetDir and is given the no-suffix code, whatever par held for the suffix.
			CopyDirTree cdt = new CopyDirTree(CopyTask.COPY_ACTION, 
												Paths.DATA_FOLDER, 
												targetDir, 
												"",
												"",
												"AppendFilenameCode.APPEND_NONE", 
												true,
												false,
												"",
												"1",
												"",
												true,
												taskLogFile); 
			
			cdt.setFolderFilter("");
			
			cdt.setTaskStopper(taskStopper);
			
			cdt.startFileWalker();
									
			// Logs the walker's filesCopied count as read after startFileWalker returns.
			logResponseData(Messages.getString("CopyTask.numCopMsg") + Integer.toString(cdt.filesCopied));
			
			// Returns 0 whatever filesCopied is; only missing folders and exceptions give another
			// code.
			return 0;
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}
}
