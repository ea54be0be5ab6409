/*
 * Walks a folder with FileWalker and, as the walker's observer, either deletes matching files or
 * removes empty folders, depending on mode. startFileWalker creates the walker and makes a pass in
 * mode 0: update passes each file through folder, name and optional date filters, deletes the
 * files that pass, and adds a row for each deletion to a per-task DeletedFiles CSV array file.
 * deleteEmptyFolders switches to mode 1 and walks again with the same walker, so it needs
 * startFileWalker to have run first. In that mode files are skipped, and each empty directory is
 * removed along with any parents it leaves empty, stopping below the source folder.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class DeleteDirTree implements Observer
{
	public int exitCode;
	/**
	 * Counters grow only in mode 0. A later empty-folder walk leaves them unchanged.
	 */
	int totalFiles = 0;
	int passFileFilter = 0;
	int passFolderFilter = 0;
	int passDateCheck = 0;
	int filesDeleted = 0;
	FileWalker fw;
	int mode = 0; // 0 = normal, 1 = delete only empty folders
	private TaskStopper taskStopper;
	/**
	 * Flags are kept as strings; only the exact value "true" enables them.
	 */
	String sourceDir, fileFilter, fileDateCheck, fileDateCrit1, fileDateCrit2
	, fileDateValue, includeDirs, deleteEmpty;
	File taskLogFile;
	String folderFilter;

	/**
	 * 
	 * @param sourceDir - source directory to delete files from
	 * @param fileFilter - mask for filenames
	 * @param fileDateCheck - "true" or "false", check modification date of file
	 * @param fileDateCrit1 - first date criterion
	 * @param fileDateValue - file modification date to check
	 * @param fileDateCrit2 - second date criterion
	 * @param includeDirs - true or false; include subdirectories when deleting
	 * @param deleteEmpty - true or false; delete empty directories
	 * @param taskLogFile - log file of the task
	 */
	public DeleteDirTree(String sourceDir, String fileFilter, String fileDateCheck
			, String fileDateCrit1, String fileDateValue, String fileDateCrit2
			, String includeDirs, String deleteEmpty, File taskLogFile)
	{
		this.sourceDir = sourceDir;
		this.fileFilter = fileFilter;
		this.fileDateCheck = fileDateCheck;
		this.fileDateCrit1 = fileDateCrit1;
		this.fileDateCrit2 = fileDateCrit2;
		this.fileDateValue = fileDateValue;
		this.includeDirs = includeDirs;
		this.deleteEmpty = deleteEmpty;
		this.taskLogFile = taskLogFile;
		// An empty folder filter is used unless setFolderFilter is called before walking.
		folderFilter = "";
	}

	/**
	 * Errors during the walk are logged to the console only and do not change exitCode.
	 */
	public void startFileWalker()
	{
		try
		{
			fw = new FileWalker();
			fw.addObserver(this);
			boolean subdirs = false;
			if (includeDirs.equals("true")) subdirs = true;
			fw.walk(new File(sourceDir), new File(sourceDir), subdirs);
		}
		catch (Exception e)
		{
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
		}
	}

	/**
	 * mode stays 1 afterwards, so later walks with this object no longer delete files.
	 */
	public void deleteEmptyFolders()
	{
		mode = 1;
		boolean subdirs = false;
		try
		{
			if (includeDirs.equals("true"))
				subdirs = true;
			File f = new File(sourceDir);
			if (f.exists())
				fw.walk(new File(sourceDir), new File(sourceDir), subdirs);
		}
		catch (Exception e)
		{
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
		}
	}

	@Override
	public void update(Observable o, Object arg)
	{
		String file, currentDir, currentFile;
		File f = (File)arg;
		File parent;
		if (!f.exists())
		{
			Log.log(Log.debug, "file or dir does not exist: " + f.getPath());
			return;
		}
		try
		{
			// The stop request is checked once per visited entry. On stop, the walker is halted
			// and the stopper is marked as stopped.
			if (taskStopper != null)
				if (taskStopper.checkPoint() == taskStopper.SHOULD_STOP)
				{
					fw.stopWalking();
					taskStopper.setTaskStopped(true);
					return;
				}
			if (f.isFile())
			{
				if (mode == 1)
					return;
				totalFiles += 1;
				currentDir = f.getParentFile().getPath();
				currentFile = f.getName();
				parent = f.getParentFile();
				if (parent != null)
				{
					// A file whose parent path fails the folder filter is not counted as passing
					// any filter.
					if (!FilenameFilter.accept(parent.getPath(), folderFilter))
						return;
				}
				passFolderFilter += 1;
				if (FilenameFilter.accept(currentFile, fileFilter))
				{
					passFileFilter += 1;
				}
				else
					return;
				if (fileDateCheck.equals("true"))
				{
					// The date check runs on the path rebuilt from the parent folder and name.
					// Files that fail it are neither counted in passDateCheck nor deleted.
					File fdate = new File(currentDir + File.separator + currentFile);
					if (!UtilityMethods.acceptDate(fdate, fileDateCrit1, fileDateValue, fileDateCrit2))
						return;
				}
				passDateCheck += 1;
				file = currentDir + File.separator + currentFile;
				if (deleteFile(file))
				{
					filesDeleted += 1;
					outputData(Messages.getString("DeleteDirTree.delMsg") + file);
					// Each deletion appends its name, absolute path and parent folder to
					// ARRAY--<log file name>--DeletedFiles.
					CSVApi csv = new CSVApi(new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" 
							+ taskLogFile.getName() + "--DeletedFiles"));
					csv.AddRow(new String[] {f.getName(), f.getAbsolutePath(), f.getParent()});
				}
				else
				{
					outputData(Messages.getString("FtpTask.failDelMsg") + file);
					exitCode = 1;
				}
				return;
			}
			// Folders are removed only in mode 1 and only when deleteEmpty is "true".
			if (deleteEmpty.equals("true") && (mode != 0))
			{
				if (f.equals(new File(sourceDir)))
					return; 
				File dir = f;
				parent = dir.getParentFile();
				// The source folder itself is never removed: comparisons use File.equals on paths.
				// For example, with source/a/b empty, visiting b deletes b, then a if it is now
				// empty, and the loop stops when dir reaches source.
				while (parent != null && !dir.equals(new File(sourceDir)))
				{
					String[] files = dir.list();
					String name = dir.getPath();
					// A null listing, for example from a read error, ends the climb without
					// deleting anything.
					if (files == null)
					{
						Log.log(Log.debug, "cannot obtain dir listing : " + name);
						return;
					}
					if (files.length == 0)
					{
						outputData(Messages.getString("DeleteDirTree.delEmpMsg") + name);
						// delete dir, if there is a problem with the file then break
						if (!dir.delete())
						{
							outputData(Messages.getString("DeleteDirTree.failDelFolMsg") + name);
							return;
						}
					}
					else
						return; // dir is not empty
					dir = parent;
					parent = parent.getParentFile();
				}
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
		}
	}

	// helper methods

	public void outputData(String out)
	{
		try
		{
			// display message in console
			Log.log(Log.out, out);
			// log message to log file
			if (taskLogFile != null)
				Log.log(taskLogFile, out);
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}

	/**
	 * Returns false both when File.delete fails and when it throws, so callers count both as
	 * failures.
	 */
	public boolean deleteFile(String path)
	{
		boolean delete = false;

		try
		{
			// deletes the file
			File file = new File(path);
			delete = file.delete();
		}
		catch (Exception e)
		{
			// if any error occurs
			Log.debug(e);
		}
		return delete;
	}

	public void setFolderFilter(String folderFilter) {
		this.folderFilter = folderFilter;
	}

	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}

}
