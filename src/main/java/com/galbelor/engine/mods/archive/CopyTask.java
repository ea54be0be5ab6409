/*
 * Runs one copy, move or rename job on its own thread from an array of string settings, and
 * reports the outcome through the console, a per-task log file and per-task dynamic variables. run
 * passes the array to copyTask, which builds the log header and log file and then calls
 * loadTaskData to parse the settings into fields. Unless parsing returned 100, copyTask calls
 * CopyDirs. CopyDirs resets the task's counters, validates the source and target folders, may add
 * a subdirectory under the target, and hands the walk to CopyDirTree. For moves it can then remove
 * emptied source folders with DeleteDirTree, and it finishes by publishing the counters and an
 * exit code.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.CriticalFolder;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;

/**
 * run discards the value that copyTask returns, so the outcome of a threaded run is available only
 * through the public exitCode field.
 */
public class CopyTask extends Thread
{
	/**
	 * These values double as message keys: CopyDirs logs the chosen action's display text through
	 * Messages.getString(action).
	 */
	public static String RENAME_ACTION 		= "CopyTask.RENAME_ACTION";
	public static String MOVE_ACTION 		= "CopyTask.MOVE_ACTION";
	public static String COPY_ACTION 		= "CopyTask.COPY_ACTION";
	public static String ATOMIC_MOVE_ACTION = "CopyTask.ATOMIC_MOVE_ACTION";
	/**
	 * Values: 0 for success, 1 when any copy or delete failed or an exception escaped, 2 when a
	 * missing target folder could not be created, 3 for an invalid or critical folder, and 100
	 * when the settings could not be parsed.
	 */
	public int exitCode;
	String taskTitle;
	String sourceDir;
	String targetDir;
	String sourceFile;
	String targetFile;
	long sourceDate;
	long targetDate;
	int taskGlobal;
	File[] fileList;
	String fileFilter;
	String header;
	String taskType;
	/**
	 * Replaced in loadTaskData by par[13], mapped to a constant only for "move" and "rename".
	 */
	String action 							= COPY_ACTION;
	boolean tempFile 						= false;
	String tempExt 							= "";
	String appendToFilename 				= "None";
	String subdirectory;
	/**
	 * The sort defaults stay in place when par[18] or par[19] is an empty string.
	 */
	String sortOrder 						= "VariablesTask.ASCENDING_ORDER";
	String sortType 						= "FileListSorter.SORT_BY_NAME";
	boolean includeDirs 					= false;
	File taskLogFile;
	String fileDateCrit1;
	String fileDateValue;
	String fileDateCrit2;
	String renameFileFilter;
	private TaskStopper taskStopper;
	String folderFilter;
	boolean fileDateCheck 					= false;
	boolean ignoreDate 						= false;
	boolean delEmptyMove 					= false;
	/**
	 * Kept as text; only the exact value "true" enables the source and target checks, and an empty
	 * setting is turned into "true".
	 */
	String criticalFolderCheck 				= "true";
	String[] par;

	/**
	 * Only stores the settings; nothing is parsed or checked until the thread runs.
	 */
	public CopyTask(String[] par, TaskStopper taskStopper)
	{
		this.par 				= par;
		this.taskStopper 		= taskStopper;
	}

	@Override
	public void run() 
	{
		copyTask(par);
	}

	int copyTask(String[] par) 
	{
		exitCode = 0;
		taskType = "TaskTypes.COPY";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		// The task title names this log file, and the file's name is reused by CopyDirs for the
		// CopiedFiles array file.
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		exitCode = loadTaskData(par);
		// loadTaskData returns 100 only when parsing threw, so CopyDirs never runs with
		// half-loaded fields.
		if (exitCode == 100) return exitCode;
		exitCode = CopyDirs();
		return exitCode;

	}

	/** Load runtime task properties */
	int loadTaskData(String[] par) {
		// Reads par[1] through par[20], so the array needs at least 21 entries; a shorter array
		// throws inside this block and yields 100. Most text values go through
		// GetVariables.parseVariables, while the flags, date criteria, action, sort settings and
		// critical check are used as given.
		try
		{
			int exitCode = 0;
			sourceDir = GetVariables.parseVariables(par[1]);
			targetDir = GetVariables.parseVariables(par[2]);
			fileFilter = GetVariables.parseVariables(par[3]);
			appendToFilename = GetVariables.parseVariables(par[4]);
			// Each flag becomes true only for the exact string "true"; any other text, including
			// "TRUE", means false.
			if (par[5].equals("true")) includeDirs = true; else includeDirs = false;
			subdirectory = GetVariables.parseVariables(par[6]);
			if (par[7].equals("true")) fileDateCheck = true; else fileDateCheck = false;
			fileDateCrit1 = par[8];
			fileDateValue = GetVariables.parseVariables(par[9]);
			fileDateCrit2 = par[10];
			if (par[11].equals("true")) ignoreDate = true; else ignoreDate = false;
			renameFileFilter = GetVariables.parseVariables(par[12]);
			action = par[13];
			// Any value other than "move" or "rename" is stored unchanged.
			if (action.equals("move")) action = MOVE_ACTION;
			else if (action.equals("rename")) action = RENAME_ACTION;
			if (par[14].equals("true")) delEmptyMove = true; else delEmptyMove = false;
			if (par[15].equals("true")) tempFile = true; else tempFile = false;
			tempExt = GetVariables.parseVariables(par[16]);
			folderFilter = GetVariables.parseVariables(par[17]);
			if (par[18].length() > 0) sortOrder = par[18];
			if (par[19].length() > 0) sortType = par[19];
			criticalFolderCheck = par[20];
			if (criticalFolderCheck.equals("")) criticalFolderCheck = "true";
			return exitCode;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
	}

	/**
	 * Builds a folder name from the subdirectory setting, creates it under targetDir and, on
	 * success, points targetDir at it so the copy lands inside it.
	 */
	void makeSubdirectory() {
		try
		{
			String subdirname = AppendFilenameCode.appendToFilename("", subdirectory);
			String tempDir = targetDir + File.separator + subdirname;
			File f = new File(tempDir);
			f.mkdirs();
			// Checking isDirectory rather than the result of mkdirs also accepts a folder that
			// already existed. If creation failed, targetDir stays unchanged and the copy goes to
			// the base target.
			if (f.isDirectory())
				targetDir = tempDir;
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
	}

	void logResponseData(String message)
	{
		try
		{
			// Each message is prefixed with the header built in copyTask. Logging errors are
			// swallowed so they cannot abort the task.
			String s = header + message;
			// display message in console
			Log.log(Log.out, s);
			// log message to log file
			Log.log(taskLogFile, s);
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}

	/** Copy directories and files */

	int CopyDirs() {
		String s = "";
		try
		{
			// Counters are zeroed before any check, so an early return of 2 or 3 leaves zeros
			// rather than the previous run's figures. FailRename and TargetDirectory are written
			// only at the end of a successful walk.
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::ForceCopy", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::SourceOlder", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesCopied", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::CopyFailed", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(0));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
			VariableUtilities.setDynamicVariable(taskTitle + "::CopiedFiles", "ARRAY--" + taskTitle + "--CopiedFiles");
			File copiedFiles = new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" 
					+ taskLogFile.getName() + "--CopiedFiles");
			// Removing the array file for this task stops rows from an earlier run from mixing
			// with this run's copied files.
			if (copiedFiles.exists()) copiedFiles.delete();
			File f = new File(sourceDir);
			if (!f.isDirectory())
			{
				s = Messages.getString("EncryptTask.invSouDirMsg");
				logResponseData(s);
				return 3;
			}
			if (criticalFolderCheck.equals("true"))
			{
				CriticalFolder cf = new CriticalFolder(sourceDir);
				if (cf.isCriticalFolder())
				{
					s = "Source folder is a critical folder.  Please verify folder and if sure, then edit task settings and unselect option to check for critical folders";
					logResponseData(s);
					return 3;
				}
			}
			// A missing target is created on the fly. Only a failed creation returns 2.
			f = new File(targetDir);
			if (!f.isDirectory())
			{
				if (f.mkdirs())
				{
					s = "Target directory does not exist.  Directory dynamically created: " + targetDir;
					logResponseData(s);
				}
				else
				{
					s = "Target directory does not exist and failed to dynamically create directory: " 
							+ targetDir;
					logResponseData(s);
					return 2;
				}
			}
			// The target check comes after creation, so a target that was just created is checked
			// as well.
			if (criticalFolderCheck.equals("true"))
			{
				CriticalFolder cf = new CriticalFolder(targetDir);
				if (cf.isCriticalFolder())
				{
					s = "Target folder is a critical folder.  Please verify folder and if sure, then edit task settings and unselect option to check for critical folders";
					logResponseData(s);
					return 3;
				}
			}
			f = new File(sourceDir);
			// Here fileList is used only to produce the optional debug directory listing.
			fileList = f.listFiles();
			if (Log.isDirListingDebug())
			{
				String dirs = UtilityMethods.outputLocalDirList(fileList, sourceDir);
				logResponseData(dirs);
			}
			// A subdirectory is made unless the setting is the literal APPEND_NONE text, empty, or
			// "none" or "no" in any letter case.
			if (!subdirectory.equals("AppendFilenameCode.APPEND_NONE")
					&& !subdirectory.equalsIgnoreCase("") 
					&& !subdirectory.equalsIgnoreCase("none") 
					&& !subdirectory.equalsIgnoreCase("no"))
			{
				// This runs after the critical-folder checks, so those checks apply to the base
				// target and not to the added subdirectory.
				makeSubdirectory();
			}
			String log = Messages.getString("CopyTask.taskActionEq") + " = "
			+ Messages.getString(action);
			logResponseData(log);
			CopyDirTree cdt = new CopyDirTree(action, sourceDir, targetDir, fileFilter, renameFileFilter
					, appendToFilename, includeDirs, fileDateCheck, fileDateCrit1, fileDateValue, fileDateCrit2
					, ignoreDate, taskLogFile);
			cdt.setTaskStopper(taskStopper);
			cdt.setTempFile(tempFile);
			cdt.setTempExt(tempExt);
			cdt.setFolderFilter(folderFilter);
			cdt.setSortOrder(sortOrder);
			cdt.setSortType(sortType);
			// The walk happens inside this call; the counters read below are final once it
			// returns.
			cdt.startFileWalker();

			// Empty source folders are pruned only for a move that included subdirectories and had
			// the delete-empty option set.
			if (action.equals(MOVE_ACTION) && includeDirs && delEmptyMove)
			{
				s = Messages.getString("CopyTask.moveActionDelEmpMsg");
				logResponseData(s);
				String noFile = "#DONOTDELETEANYFILES.DOESNOTEXIST";
				// noFile is passed as the file filter so that the first walk, which never removes
				// folders, is expected to delete no files. The flags turn off date checks and turn
				// on subdirectories and empty-folder deletion.
				DeleteDirTree ddt = new DeleteDirTree(sourceDir, noFile, "false", "", "", "", "true", "true", taskLogFile);
				// startFileWalker must run first because it creates the walker that
				// deleteEmptyFolders reuses. The second walk, in mode 1, does the actual folder
				// removal.
				ddt.startFileWalker();
				ddt.setTaskStopper(null);
				ddt.deleteEmptyFolders();
			}
			s = Messages.getString("CopyTask.sessSumMsg");
			logResponseData(s);
			s = Messages.getString("EncryptTask.numFilesDirMsg") + " = "
			+ Integer.toString(cdt.totalFiles);
			logResponseData(s);
			// The folder-filter count is logged but not published as a dynamic variable.
			s = Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = "
			+ Integer.toString(cdt.passFolderFilter);
			logResponseData(s);
			s = Messages.getString("EncryptTask.numFilesPassFileFilterMsg") + " = "
			+ Integer.toString(cdt.passFileFilter);
			logResponseData(s);
			s = Messages.getString("EncryptTask.numFilesPassDateModCritMsg") + " = "
			+ Integer.toString(cdt.passDateCheck);
			logResponseData(s);

			s = Messages.getString("CopyTask.oldSrcCopMsg") + " = "
			+ Integer.toString(cdt.forceCopied);
			logResponseData(s);
			s = Messages.getString("CopyTask.oldSrcNotCopMsg") + " = "
			+ Integer.toString(cdt.sourceOlder);
			logResponseData(s);
			s = Messages.getString("CopyTask.numFailMsg") + " = "
			+ Integer.toString(cdt.copyFailed);
			logResponseData(s);
			s = Messages.getString("CopyTask.numFailDelMsg") + " = "
			+ Integer.toString(cdt.delFailed);
			logResponseData(s);
			s = Messages.getString("CopyTask.numCopMsg") + " = "
			+ Integer.toString(cdt.filesCopied);
			logResponseData(s);
			s = Messages.getString("FtpTask.totFailRenMsg") + " = "
			+ Integer.toString(cdt.tempFailRename);
			logResponseData(s);

			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(cdt.totalFiles));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(cdt.passFileFilter));
			VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(cdt.passDateCheck));
			VariableUtilities.setDynamicVariable(taskTitle + "::ForceCopy", Integer.toString(cdt.forceCopied));
			VariableUtilities.setDynamicVariable(taskTitle + "::SourceOlder", Integer.toString(cdt.sourceOlder));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesCopied", Integer.toString(cdt.filesCopied));
			VariableUtilities.setDynamicVariable(taskTitle + "::CopyFailed", Integer.toString(cdt.copyFailed));
			VariableUtilities.setDynamicVariable(taskTitle + "::DeleteFailed", Integer.toString(cdt.delFailed));
			VariableUtilities.setDynamicVariable(taskTitle + "::FailRename", Integer.toString(cdt.tempFailRename));
			VariableUtilities.setDynamicVariable(taskTitle + "::TargetDirectory", targetDir);
			// The list is written once and then rewritten, falling back to NO_FAILED_FILENAMES
			// when it is empty.
			VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", cdt.failedFilenames.toString());
			if (cdt.failedFilenames.length() > 0)
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", cdt.failedFilenames.toString());
			else 
				VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
			Statistics.addValue("TOTAL_FILES_COPIED", cdt.filesCopied);
			// exitCode is still 0 from loadTaskData, so the only change here is to 1 when any copy
			// or delete failed. For example, 5 files copied and 1 failed gives 1.
			if (cdt.filesCopied == 0)
				exitCode = 0;
			if (cdt.copyFailed > 0 || cdt.delFailed > 0)
				exitCode = 1;
			return exitCode;
		}
		catch (Exception e)
		{
			// Any unexpected exception ends the task with 1, after logging its message with the
			// task header.
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
	}

}
