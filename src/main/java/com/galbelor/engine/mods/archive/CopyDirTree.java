/*
 * Copies, moves or renames the files under a source directory to the same relative paths under a
 * target directory, after folder, name and optional date filters. startFileWalker builds a
 * FileWalker with this object as its observer, and the walker hands each entry to update. update
 * applies the filters, builds the target name, compares modification times and then acts on the
 * file. The setters' values are read during the walk, so they should be set before
 * startFileWalker. Public counters and failedFilenames build up over the walk for the caller to
 * read afterwards.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RenameCode;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class CopyDirTree implements Observer{
	
	private FileWalker fw;
	String  action;		String  fileFilter;	String  renameFileFilter; String  appendToFilename = "None";
	boolean includeDirs; String sourceDir;	String targetDir; String fileDateCrit1; String fileDateCrit2;
	boolean fileDateCheck; String fileDateValue; boolean ignoreDate;
	File taskLogFile;
	public int totalFiles = 0;
	public int passFileFilter = 0;
	public int passFolderFilter = 0;
	public int passDateCheck = 0;
	public int filesCopied = 0;
	public int sourceOlder = 0;
	public int forceCopied = 0;
	public int delFailed = 0;
	public int copyFailed = 0;
	/**
	 * Counts temp-mode copies that succeeded but could not be renamed from the temp name to the
	 * final name.
	 */
	public int tempFailRename;
	String folderFilter;
	String sourceFile;
	String targetFile;
	boolean tempFile;
	String  tempExt;
	/**
	 * These defaults are passed unchanged to FileWalker.setSortOrder and setSortType unless the
	 * setters replace them.
	 */
	String  sortOrder    = "VariablesTask.ASCENDING_ORDER";
	String  sortType     = "FileListSorter.SORT_BY_NAME";
	boolean debug = false;
	/**
	 * Failed names are each prefixed with "#" and joined by "^", e.g. "#a.txt^#b.txt".
	 */
	StringBuffer failedFilenames;
	StringBuffer copiedFilenames;
	private TaskStopper taskStopper;

	public CopyDirTree(String action, String sourceDir, String targetDir, String fileFilter, String renameFileFilter, String appendToFilename, boolean includeDirs, boolean fileDateCheck, String fileDateCrit1, String fileDateValue, String fileDateCrit2, boolean ignoreDate, File taskLogFile) {
		this.action=action;
		this.fileFilter=fileFilter;
		this.renameFileFilter=renameFileFilter;
		this.appendToFilename=appendToFilename;
		this.includeDirs=includeDirs;
		this.sourceDir=sourceDir;
		this.targetDir=targetDir;
		this.fileDateCrit1=fileDateCrit1;
		this.fileDateCrit2=fileDateCrit2;
		this.fileDateCheck=fileDateCheck;
		this.fileDateValue=fileDateValue;
		this.ignoreDate=ignoreDate;
		
		// With no task log, output goes only to Log.out, and outputData then skips its second
		// write.
		if ( taskLogFile == null) this.taskLogFile= Log.out;
		else this.taskLogFile=taskLogFile;
		this.folderFilter="";
		this.failedFilenames=new StringBuffer();
		this.copiedFilenames=new StringBuffer();
	}

	public void startFileWalker() {
		try {
			fw = new FileWalker();
			fw.addObserver(this);
			fw.setSortOrder(sortOrder);
			fw.setSortType(sortType);
			// The source directory is passed as both the root and the starting point of the walk.
			fw.walk(new File(sourceDir), new File(sourceDir), includeDirs);
		} catch(Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
		}
	}

	public void update(Observable o, Object arg) {
		File f = (File) arg;
		try {
			// Reset so the catch block cannot report the previous file's name; new File(null) then
			// throws inside its own try, leaving failname empty.
			sourceFile = null;
			// The stop check runs before each entry, so the entry that triggers the stop is not
			// processed.
			if (taskStopper != null && taskStopper.checkPoint() == TaskStopper.SHOULD_STOP)   {      
				fw.stopWalking();
				taskStopper.setTaskStopped(true);
			}
			else {
				// Directory entries are ignored here, even when includeDirs makes the walker
				// report them.
				if (!f.isDirectory()){
					totalFiles++;
					File parent = f.getParentFile();
					// The folder filter is tested against the full parent path; a file with no
					// parent passes.
					if (parent==null || FilenameFilter.accept(parent.getPath(), folderFilter)) {
						passFolderFilter++;
						// A rejected file is counted only in totalFiles and passFolderFilter.
						if (!FilenameFilter.accept(f.getName(), fileFilter)) { }
						else {
							passFileFilter++;
							if (fileDateCheck && !UtilityMethods.acceptDate(f, fileDateCrit1, fileDateValue, fileDateCrit2)) { }
							else {
								passDateCheck++;
								sourceFile = f.getPath();
								long sourceDate = f.lastModified();
								DateFormat df = DateFormat.getDateTimeInstance();
								outputData(Messages.getString("CopyDirTree.srcEqMsg")+" = "+sourceFile +Messages.getString("CopyDirTree.dateEqMsg")+" = "+df.format(new Date(sourceDate)));
								// Example: sourceDir "/data/in" and file "/data/in/sub/a.txt" give
								// relname "/sub/a.txt" and tempDir "//sub/a.txt", which collapses
								// to "/sub/a.txt"; a targetDir of "/out" then gives
								// "/out/sub/a.txt".
								String relname = sourceFile.substring(sourceDir.length());
								String tempDir =  File.separator + relname;
								String doubleSeparator = File.separator+File.separator;
								// Repeats until no doubled separator remains, so runs of three or
								// more are also reduced to one.
								while (tempDir.indexOf(doubleSeparator)>-1) {
									tempDir =UtilityMethods.replaceString(tempDir, doubleSeparator, File.separator);
								}
								targetFile = targetDir + tempDir; 
								File tf = new File(targetFile);
								File parentDir =  tf.getParentFile();
								// The target folders are created even when the file is later
								// skipped as not newer.
								parentDir.mkdirs();
								String dirpath = parentDir.getPath();
								String filename = tf.getName();
								// Only the rename action maps the name from fileFilter to
								// renameFileFilter; the append option applies to every action.
								if (action.equals(CopyTask.RENAME_ACTION)) filename= new RenameCode().getRenameFilename(filename,fileFilter,renameFileFilter);
								filename=AppendFilenameCode.appendToFilename(filename,appendToFilename);
								targetFile = dirpath+File.separator+filename; // apply the append-to-filename option
								// A missing target reports 0, so a source with any positive
								// timestamp passes the check.
								long targetDate = new File(targetFile).lastModified();
								// Equal timestamps count as not newer, so an unchanged file is
								// skipped unless ignoreDate is set.
								if (sourceDate <= targetDate ) { 
									if (!ignoreDate) {
										outputData(Messages.getString("CopyDirTree.notCopMsg")+".  Target date =  "+df.format(new Date(targetDate)));
										sourceOlder++;
										return;
									} else {
										outputData(Messages.getString("CopyDirTree.forceCopMsg")+".  Target date =  "+df.format(new Date(targetDate)));
										forceCopied++;
									}
								}
								if (action.equals(CopyTask.COPY_ACTION) || action.equals(CopyTask.MOVE_ACTION)) {
									String origPath = "";
									// In temp mode the copy goes to the name plus tempExt and is
									// renamed to the final name afterwards.
									if (tempFile) {
										origPath = targetFile;
										targetFile=targetFile+tempExt;
									}
									if (new CopyFile().copyFile(sourceFile,targetFile,taskLogFile)) {    
										filesCopied++;
										outputData(Messages.getString("CopyDirTree.copToMsg")+targetFile);
										// Adds one row per copied file (name, absolute path,
										// parent) to a CSV in the variables folder, named after
										// the task log file.
										CSVApi csv = new CSVApi(new File( Paths.VARIABLES_FOLDER+File.separator+
										"ARRAY--"+taskLogFile.getName()+"--CopiedFiles"));
										csv.AddRow(new String[]{new File(sourceFile).getName(),new File(sourceFile).getAbsolutePath(),new File(sourceFile).getParent()});
										if (tempFile) {
											File tmp = new File(targetFile);
											File org = new File(origPath);
											// Any existing final file is removed first so that the
											// rename can take its place; the delete result is not
											// checked.
											if (org.exists()) org.delete();
											if (tmp.renameTo( new File(origPath) )) {
												outputData(Messages.getString("FtpGetDirTree.renamedMsg")+targetFile+Messages.getString("FtpGetDirTree.toMsg")+origPath);
												targetFile = origPath;
											}      
											else {
												outputData(Messages.getString("FtpGetDirTree.failRenErrMsg")+targetFile+Messages.getString("FtpGetDirTree.toMsg")+origPath);
												tempFailRename++;
											}
										}
										// The source is deleted only when there is no temp file or
										// the temp rename succeeded, so a failed rename keeps the
										// source.
										if (action.equals(CopyTask.MOVE_ACTION) && (!tempFile || targetFile.equals(origPath))) {
											try {            
												if (!new File(sourceFile).delete()) {
													delFailed++;
													outputData(Messages.getString("CopyDirTree.delFailMsg")+sourceFile);
												}
											} catch (Exception e) {
												Log.debug(e);
												delFailed++;
												outputData(Messages.getString("CopyDirTree.delFailMsg")+sourceFile);
											}
										}
									} else {
										copyFailed++;
										outputData(Messages.getString("CopyDirTree.copFailMsg")+targetFile);
										String failname = new File(sourceFile).getName();
										if (failedFilenames.length()==0) failedFilenames.append("#"+failname);
										else failedFilenames.append("^#"+failname);
									}
								}
								else if (action.equals(CopyTask.RENAME_ACTION)) {
									File target = new File(targetFile);
									File source = new File(sourceFile);
									// An existing target is moved aside to the temp folder under a
									// time-stamped name and put back if the rename fails.
									File temp = new File(Paths.TEMP_FOLDER, target.getName()+"_"+java.lang.Long.toString(System.currentTimeMillis()));
									boolean usingTemp = false;
									if (target.exists()) {
										target.renameTo(temp);
										usingTemp = true;
									}
									if ( source.renameTo(target) ) {     
										filesCopied++;
										outputData(Messages.getString("CopyDirTree.copToMsg")+targetFile);
										// The set-aside copy is discarded only after the source
										// has taken the target's place.
										if (usingTemp)	temp.delete();
									} else {
										copyFailed++;
										outputData(Messages.getString("CopyDirTree.copFailMsg")+targetFile);
										String failname = new File(sourceFile).getName();
										if (failedFilenames.length()==0) failedFilenames.append("#"+failname);
										else failedFilenames.append("^#"+failname);
										if (usingTemp)	temp.renameTo(target); //put file back
									}
								}
							}
						}				
					}//check folder filter
				}//not a directory
			}
		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out,error);
			String failname="";
			try { failname = new File(sourceFile).getName();} catch (java.lang.RuntimeException nameNotSet) {}
			if(failname.length()>0){
				if (failedFilenames.length()==0) failedFilenames.append("#"+failname);
				else failedFilenames.append("^#"+failname);
			}
		}
	}
	/**
	 * Writes each message to the main log and, when different, to the task log; logging errors are
	 * swallowed so they cannot stop the walk.
	 */
	void outputData(String out) { 
		try {
			Log.log(Log.out,out);
			if(taskLogFile != null && !taskLogFile.equals(Log.out)) Log.log(taskLogFile, out);
		} catch (Exception e) {
			Log.debug(e);
		} 
	}
	public void setTempExt(String tempExt) { this.tempExt = tempExt; }
	public void setTempFile(boolean tempFile) { this.tempFile = tempFile; }
	public void setFolderFilter(String folderFilter) { this.folderFilter = folderFilter; }
	public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }	
	public void setSortType(String sortType) { this.sortType = sortType; }
	public void setTaskStopper(TaskStopper taskStopper) { this.taskStopper=taskStopper; }
}
