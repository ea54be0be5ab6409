package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class performs a zip task
 * 
 */
public class ZipTask extends Thread {
	
   String[] par; //holds the parameter for the task
   String taskTitle;
   File taskLogFile;
   String sourceDir;
   String zipDir;
   String zipFile;
   String fileFilter;
   String header;
   String pathType;
   String folderFilter;
   String fileDateCrit1;
   String fileDateCrit2;
   String fileDateValue;
   String sourceFile;
   String appendToFilename = "AppendFilenameCode.APPEND_NONE";
   boolean includeDirs = false;
   boolean fileDateCheck = false;
   long zipDate;
   long sourceDate;
   File[] fileList;
   public int exitCode = 0;
   
   private TaskStopper taskStopper; // passed on to the ZipDirTree walker
   
   public ZipTask(String[] par, TaskStopper taskStopper) {
      this.par = par;
      this.taskStopper = taskStopper;
   }
   
   public void run() {
      zipTask(par);
   }
      
   /**
    * 
    * This method compresses the files in the source directory that 
    * meet the filter criteria and saves the compressed file in the
    * zip directory.
    * 
    * @param (String[]) par the task data
    * 
    * @return 0=success, 100=failed to read taskData, 1=general error, 
    *         2=invalid zip directory, 3=invalid source directory
    */
   int zipTask(String[] par) {
      
      exitCode = 0;
      
      String taskType = "TaskTypes.ZIP";
      
      // taskTitle must be set before loadTaskData runs, because loadTaskData uses it for the
      // default zip file name.
      taskTitle = par[0];
      header = Messages.getString(taskType) + " - " + taskTitle +  " - ";
      taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
      
      if ((exitCode = loadTaskData(par)) == 100) {
         return exitCode;
      } else {
         exitCode = ZipFiles();
         return exitCode;
      }
   }
   
   //get data from par array
   // sets the private class vars for the task
   /**
    * This method gets passed an array that contains the Task Data
    * and populates the class variables with that data
    * 
    * @param String[] par
    */
   int loadTaskData(String[] par) {
      // loadTaskData returns only 0 or 100. Any exception gives 100, including a par array with
      // fewer than 13 entries.
      try {
         // load the class variable with the provided task data
            sourceDir = GetVariables.parseVariables(par[1]); // may have variables
            zipDir = GetVariables.parseVariables(par[2]); // may have variables
            zipFile = GetVariables.parseVariables(par[3]); // may have variables 
               // An empty name after variable parsing falls back to the task title. For example, a
               // task titled "Backup" writes "Backup.zip".
               if (zipFile.equals("")) {
               // if no zip file name, use the task name
               zipFile = taskTitle + ".zip";
            }
            fileFilter = GetVariables.parseVariables(par[4]); // may have variables 
            appendToFilename = GetVariables.parseVariables(par[5]);
            // Only the exact, case-sensitive text "true" enables this. Anything else, including
            // "TRUE", gives false.
            if (par[6].equals("true")) {
               includeDirs = true;
            } else {
               includeDirs = false;
            }
            if (par[7].equals("true")) {
               fileDateCheck = true;
            } else {
               fileDateCheck = false;
            }
            fileDateCrit1 = par[8];
            fileDateValue = par[9];
            fileDateCrit2 = par[10];
            pathType = par[11];
            folderFilter = GetVariables.parseVariables(par[12]); // may have variables   
         
         return 0;
      } catch (Exception e) {
         Log.debug(e);
         return 100;
      }
   }
   
   
   void logResponseData(String data) {
      String statusLine = header + data;
      Log.log(Log.out, statusLine);
      Log.log(taskLogFile, statusLine);
   }
   
   
   int ZipFiles() {
      try {
         
         // init dynamic variables
         VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles", Integer.toString(0));
         // The totals are zeroed before any check. A run that ends with 1, 2 or 3 therefore leaves
         // zeros rather than an earlier run's totals.
         VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename", Integer.toString(0));
         VariableUtilities.setDynamicVariable(taskTitle + "::PassDate", Integer.toString(0));
         VariableUtilities.setDynamicVariable(taskTitle + "::FilesZipped", Integer.toString(0));
         // At this point zipFile is still the bare name. The full path is published again after
         // the archive is written.
         VariableUtilities.setDynamicVariable(taskTitle + "::ZipFilePath", zipFile);
         VariableUtilities.setDynamicVariable(taskTitle + "::ZipFileSize", Long.toString(0));
      
         // verify the zip directory exists, and fail task if it doesn't
         File zd = new File(zipDir);
         // Both directories are checked before the output stream is opened, so a failed check
         // creates no file. The zip directory is checked first, so 2 is returned even when the
         // source directory is also invalid.
         if (!zd.isDirectory()) {
            logResponseData(Messages.getString("ZipTask.invDirMsg"));
            return 2;
         }
         
         // verify the source directory exists, and fail if it doesn't
         File sd = new File(sourceDir);
         if (!sd.isDirectory()) {
            logResponseData(Messages.getString("EncryptTask.invSouDirMsg"));
            return 3;
         }
         
         // The append code is applied to the bare name before the directory is prefixed. It can
         // only change the file name, never the directory part.
         zipFile = AppendFilenameCode.appendToFilename(zipFile, appendToFilename);
         zipFile = zipDir + File.separator + zipFile;
                     
         // The zip file
         File zF = new File(zipFile); // this will be passed to the ZipDirTree class
         // The compressed output stream
         ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
         
         // Get directory listing recursively and compress it
         ZipDirTree zdt = new ZipDirTree(zos, sourceDir, pathType, fileFilter, includeDirs, 
        		 fileDateCheck, fileDateCrit1, fileDateValue, fileDateCrit2, 
        		 taskLogFile);
         zdt.setTaskStopper(taskStopper);
         zdt.setFolderFilter(folderFilter);
         zdt.setZipFile(zF);
         zdt.startFileWalker();
         
         // Closing writes the archive's trailing records, so the length read below is final only
         // after this call.
         zos.close();
         
         // collect the file size
         File zipFileCheck=new File(zipFile);
         String zipFileSize = "0";
         // The size stays "0" when the file does not exist.
         if (zipFileCheck.exists()) {
            zipFileSize = Long.toString(zipFileCheck.length());
         }
         
         // The session summary
         logResponseData(Messages.getString("ZipTask.sesSumMsg"));
         logResponseData(Messages.getString("EncryptTask.numFilesDirMsg") + " = " + Integer.toString(zdt.totalFiles));
         logResponseData(Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(zdt.passFolderFilter));
         logResponseData(Messages.getString("EncryptTask.numFilesPassFileFilterMsg") + " = " + Integer.toString(zdt.passFileFilter));
         logResponseData(Messages.getString("EncryptTask.numFilesPassDateModCritMsg") + " = " + Integer.toString(zdt.passDateCheck));
         logResponseData(Messages.getString("ZipTask.numZipEqMsg") + " = " + Integer.toString(zdt.filesZipped));
         logResponseData(Messages.getString("ZipTask.zipCreaMsg") + zipFile);
         logResponseData(Messages.getString("ZipTask.fileSizeMsg") + " = " + zipFileSize + Messages.getString("ZipTask.bytMsg"));
            
         // set the dynamic variables with the totals
         VariableUtilities.setDynamicVariable(taskTitle + "::TotalFiles",Integer.toString(zdt.totalFiles));
         VariableUtilities.setDynamicVariable(taskTitle + "::PassFilename",Integer.toString(zdt.passFileFilter));
         VariableUtilities.setDynamicVariable(taskTitle + "::PassDate",Integer.toString(zdt.passDateCheck));
         VariableUtilities.setDynamicVariable(taskTitle + "::FilesZipped",Integer.toString(zdt.filesZipped));
         VariableUtilities.setDynamicVariable(taskTitle + "::ZipFilePath", zipFile);
         VariableUtilities.setDynamicVariable(taskTitle + "::ZipFileSize", zipFileSize);
         
         Statistics.addValue("TOTAL_FILES_ZIPPED", zdt.filesZipped);
         
         //delete the zip file if it is empty
         if (zdt.filesZipped == 0) {
            zipFileCheck.delete();
         }
         
         // A run that zipped no files still reports success.
         if (zdt.filesZipped == 0 ){
            exitCode = 0; // successful zip
         }
         return exitCode;
      } catch (Exception e) {
         Log.debug(e);
         // A null message becomes the text "null" through the string concatenation in
         // logResponseData.
         String errorMsg = e.getLocalizedMessage();
         logResponseData(errorMsg);
         return 1; // general exception
      }

   }
}
