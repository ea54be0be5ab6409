/*
 * Synchronizes two folders on its own thread, using a positional string array that holds the
 * title, both folders, the action, the folder flag, the filters and the critical folder option.
 * synchronizeFolders builds a table for each folder with getDataArray, where each row holds the
 * File, its relative path, its modified time and a matched flag. uniDirectional pairs rows by
 * relative path through getMatchingFile and copies new or newer files into targetDir.
 * Bidirectional mirroring swaps the two folders and runs that copy again. Unidirectional mirroring
 * instead deletes target entries that were never matched, using pruneFiles and then pruneFolders.
 * The counters, failedFilenames and exitCode are instance state that every pass adds to, and at
 * the end they are logged and published as dynamic variables.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.CriticalFolder;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;

/**
 * Synchronizes folders. Can update based on file dates and, when mirroring,
 * delete unmatched files and folders in the target.
 *
 */

public class SynchronizeTask extends Thread {
    /**
     * The action from par[3] is compared with these keys; any value that is neither the copy key
     * nor the bidirectional key takes the unidirectional mirror path.
     */
    public static final String UNIDIRECTIONAL_MIRROR = "SynchronizeTask.UNIDIRECTIONAL_MIRROR";
    public static final String BIDIRECTIONAL_MIRROR = "SynchronizeTask.BIDIRECTIONAL_MIRROR";
    public static final String UNIDIRECTIONAL_COPY = "SynchronizeTask.UNIDIRECTIONAL_COPY";

    String sourceDir, targetDir, action, subdirectory, fileFilter, folderFilter, header;
    boolean includeDirs = false;
    String taskTitle, taskType;

    public int exitCode;
    String criticalFolderCheck = "true";

    /**
     * Never reset inside a run, so in bidirectional mode they add up both directions.
     */
    int newFilesCopied, filesUpdated, newerFilesOverwritten, filesDeleted, foldersDeleted, foldersCreated;
    File taskLogFile;

    /**
     * Names of files that failed to copy, joined as "#a^#b"; only the file name is kept, not its
     * path.
     */
    StringBuffer failedFilenames = new StringBuffer();

    String[] par;

    private TaskStopper taskStopper;

    public SynchronizeTask(String[] par, TaskStopper taskStopper) {
        this.par = par;
        this.taskStopper = taskStopper;
    }

    public void run() {
        synchronizeTask(par);
    }

    int synchronizeTask(String[] par) {

        exitCode = 0;

        taskType = "TaskTypes.SYNCHRONIZE";
        taskTitle = par[0];

        header = Messages.getString(taskType) + " - " + taskTitle + " - ";
        taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

        // loadTaskData only returns 0 or 100, so only a load failure skips the sync.
        if ((exitCode = loadTaskData(par)) == 100) {
            return exitCode;
        }

        exitCode = synchronizeFolders();
        return exitCode;
    }

    /**
     * Method to load common variables
     *
     * @param par String array containing task properties
     * @return int exit code
     */

    int loadTaskData(String[] par) {
        int returnValue = 0;

        // par needs at least 8 entries; a shorter array or a null entry is caught and gives 100,
        // with no message in the task log.
        try {
            sourceDir = GetVariables.parseVariables(par[1]);
            targetDir = GetVariables.parseVariables(par[2]);
            action = par[3];

            // Only the exact text "true" makes folders part of the listings and lets missing
            // folders be created.
            if (par[4].equals("true")) {
                includeDirs = true;
            }
            else {
                includeDirs = false;
            }

            fileFilter = GetVariables.parseVariables(par[5]);
            folderFilter = GetVariables.parseVariables(par[6]);

            criticalFolderCheck = par[7];
            // An empty value keeps the check on; any value other than "true" turns it off.
            if ( criticalFolderCheck.equals("") ) {
                criticalFolderCheck = "true";
            }
        } catch (Exception e) {
            Log.debug(e);
            returnValue = 100;
        }

        return returnValue;
    }

    /**
     * Writes information to the disk and console logs
     *
     * @param message String
     */

    void logResponseData(String message) {
        try {
            String printData = header + message;
            Log.log(Log.out, printData);
            Log.log(taskLogFile, printData);
        } catch (Exception er) {
            Log.debug(er);
        }
    }

    /**
     * Exit codes are 2 if the target can't be created, 4 for a critical folder, 3 if the source is
     * not a directory, 99 if stopped, and 1 for an exception. Otherwise exitCode is returned,
     * which helpers may have set to 1 while the run carried on.
     */
    int synchronizeFolders() {
        try {
            // Every published variable is reset at the start, so an early return leaves zeros
            // rather than stale values.
            VariableUtilities.setDynamicVariable(taskTitle + "::NewFilesCopied", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesUpdated", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::NewerFilesOverwritten", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::FoldersDeleted", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::FoldersCreated", Integer.toString(0));
            VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");

            File tf = new File(targetDir);
            // The target is created before the source is checked, so a missing target is made even
            // when the source then proves invalid and the task returns 3.
            if ( !tf.isDirectory() ) {
                logResponseData("Target directory does not exist.  Creating target directory - " + targetDir);
                if (tf.mkdirs() == false) {
                   logResponseData("Failed to create target directory - " + targetDir);
                   return 2;
                }
            }

    // Start critical folder check. Check if folder is a critical folder.
           if ( criticalFolderCheck.equals("true") ) {
              // The target is checked first, and after it may have been created; the source gets
              // the same check once it is known to be a directory.
              CriticalFolder cf = new CriticalFolder(targetDir);
              if ( cf.isCriticalFolder() == true ) {
                 logResponseData("Target folder is a critical folder.  Please verify folder and if sure, "
                                 + "then edit task settings and unselect option to check for critical folders");
                 return 4;
              }
           }
           // end check


            File sf = new File(sourceDir);
            if (!sf.isDirectory()) {
               logResponseData(Messages.getString("EncryptTask.invSouDirMsg") + " - " + sourceDir);
               return 3;
            }

    // Start critical folder check. Check if folder is a critical folder.
           if ( criticalFolderCheck.equals("true") ) {
              CriticalFolder cf = new CriticalFolder(sourceDir);
              if ( cf.isCriticalFolder() == true ) {
                 logResponseData("Source folder is a critical folder.  Please verify folder and if sure, "
                                 + "then edit task settings and unselect option to check for critical folders");
                 return 4;
              }
           }
           // end check




            File[] sourceArray = UtilityMethods.listFiles(sf, new Boolean(includeDirs));
            // listFiles is given includeDirs, which decides whether folder rows appear at all; the
            // base path passed here is what getDataArray cuts off to get relative paths.
            Object[][] sData = getDataArray(sourceArray, sourceDir);

            File[] targetArray = UtilityMethods.listFiles(tf, new Boolean(includeDirs));
            Object[][] tData = getDataArray(targetArray, targetDir);

            if (action.equals(UNIDIRECTIONAL_COPY) ) {
                uniDirectional(sData, tData);
            }
            else if (action.equals(BIDIRECTIONAL_MIRROR) ) {
                // First pass copies from the source into the target, marking matched target rows.
                uniDirectional(sData, tData);

                if ( (taskStopper != null) && (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) ) {
                   taskStopper.setTaskStopped(true);
                   return 99;
                }


                // Swapping the fields makes uniDirectional write into the original source, because
                // it builds new paths from targetDir.
                String temp = sourceDir;
                sourceDir = targetDir;
                targetDir = temp;

                // Both tables are rebuilt after the swap, so they reflect the files the first pass
                // copied and start with all matched flags false.
                sourceArray = UtilityMethods.listFiles(new File(sourceDir), new Boolean(includeDirs));
                sData = getDataArray(sourceArray, sourceDir);

                targetArray = UtilityMethods.listFiles(new File(targetDir), new Boolean(includeDirs));
                tData = getDataArray(targetArray, targetDir);

                logResponseData(Messages.getString("SynchronizeTask.revCopDirMsg"));
                uniDirectional(sData, tData);

            }
            else {
                // Unidirectional mirror, determine if there are any new folders/files
                uniDirectional(sData, tData);

                // Checked between the copy and the deletions, so a stop request never leaves the
                // prune steps half run.
                if ( (taskStopper != null) && (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) ) {
                   taskStopper.setTaskStopped(true);
                   return 99;
                }


                String temp = sourceDir;
                sourceDir = targetDir;
                targetDir = temp;

                logResponseData(Messages.getString("SynchronizeTask.delUnmFilMsg"));
                // tData comes first here: target rows left unmatched by the copy pass are tested
                // against the source table, and only then deleted.
                pruneFiles(tData, sData);

                logResponseData(Messages.getString("SynchronizeTask.delUnmFolMsg"));
                // Repeat so nested folders emptied in one pass are removed in the next; stop when a pass removes nothing
                boolean allDeleted = false;
                // Starting deletedBefore at -1 makes the first pass run even when the count is 0.
                // Example: the target has an unmatched /a holding an unmatched /a/b, and /a is
                // listed first. In pass one /a can't be deleted because it is not empty, while
                // /a/b is deleted, so the count goes to 1 and the result is false. In pass two /a
                // is deleted, the count goes to 2 and the result is true. A folder that never
                // empties ends the loop once a pass deletes nothing new.
                int deletedBefore = -1;
                while (allDeleted == false && foldersDeleted != deletedBefore) {
                   deletedBefore = foldersDeleted;
                   allDeleted = pruneFolders(tData, sData);
                }


            }

            // Also catches a stop request made during the final uniDirectional pass, which only
            // returns without any exit code.
            if ( (taskStopper != null) && (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) ) {
               taskStopper.setTaskStopped(true);
               return 99;
            }

            logResponseData(Messages.getString("SynchronizeTask.syncSesSumMsg"));
            logResponseData(Messages.getString("SynchronizeTask.numCopMsg") + " = " + Integer.toString(newFilesCopied));
            logResponseData(Messages.getString("SynchronizeTask.numUpdMsg") + " = " + Integer.toString(filesUpdated));
            logResponseData(Messages.getString("SynchronizeTask.numNewOverMsg") + " = " + Integer.toString(
                         newerFilesOverwritten));
            logResponseData(Messages.getString("SynchronizeTask.numDelMsg") + " = " + Integer.toString(filesDeleted));
            logResponseData(Messages.getString("SynchronizeTask.numFolDelMsg") + " = " + Integer.toString(
                         foldersDeleted));
            logResponseData(Messages.getString("SynchronizeTask.numNewFolMsg") + " = " + Integer.toString(
                         foldersCreated));

            VariableUtilities.setDynamicVariable(taskTitle + "::NewFilesCopied", Integer.toString(newFilesCopied));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesUpdated", Integer.toString(filesUpdated));
            VariableUtilities.setDynamicVariable(taskTitle + "::NewerFilesOverwritten",
                                                 Integer.toString(newerFilesOverwritten));
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDeleted", Integer.toString(filesDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FoldersDeleted", Integer.toString(foldersDeleted));
            VariableUtilities.setDynamicVariable(taskTitle + "::FoldersCreated", Integer.toString(foldersCreated));

            // A fixed marker stands in for an empty list, so the variable is never blank.
            if (failedFilenames.length() > 0) {
               VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", failedFilenames.toString());
            }
            else {
               VariableUtilities.setDynamicVariable(taskTitle + "::FailedFilenames", "NO_FAILED_FILENAMES");
            }

            // Updates and overwrites are both added under the copied files total, together with
            // new copies.
            Statistics.addValue("TOTAL_FILES_COPIED", newFilesCopied);
            Statistics.addValue("TOTAL_FILES_COPIED", filesUpdated);
            Statistics.addValue("TOTAL_FILES_COPIED", newerFilesOverwritten);
            Statistics.addValue("TOTAL_FILES_DELETED", filesDeleted);
        }
        catch (Exception e) {
                Log.debug(e);
                logResponseData(e.getLocalizedMessage());
                exitCode = 1;
        }

        // Early returns above skip this; synchronizeTask stores whatever is returned in exitCode.
        return exitCode;
    }

    /**
     * Builds a file array of Files, relative filenames, modified times, and a boolean Object (defaulted
     * to false) based on fileArray and returns it back in the form of an Array[][] for comparison reasons
     * 
     * @param fileArray as the source
     * @return Array[][] containing file information
     */     
    
    Object [][] getDataArray(File [] fileArray, String basePath) {

       // Row layout: index 0 is the File, 1 the relative path, 2 the last modified time as a Long,
       // 3 the matched flag.
       Object [][] dataArray = new Object[fileArray.length][4];

       try {

          for (int i = 0; i < fileArray.length; i++) {

             dataArray[i][0] = fileArray[i];

             String path = fileArray[i].getPath();
             // The base prefix is cut off and a leading separator is added when missing. For
             // example, base "/src" and base "/src/" both give "/a/b.txt" for "/src/a/b.txt", so
             // source and target relative paths have the same form.
             String relPath = path.substring(basePath.length());
             if ( !relPath.startsWith(File.separator) ) {
                relPath = File.separator + relPath;
             }
             dataArray[i][1] = relPath;

             // A missing file gives 0 here, and uniDirectional compares these values to decide
             // whether to update.
             dataArray[i][2] = new Long( fileArray[i].lastModified() );

             // Every row starts unmatched; uniDirectional and pruneFolders set this flag to true.
             dataArray[i][3] = new Boolean(false);

          }
       }
       catch (Exception e) {
          Log.debug(e);
          logResponseData(e.getLocalizedMessage());
          // On failure the whole table becomes null; a later access to its length throws inside
          // the caller's try, which sets exit code 1.
          dataArray = null;
       }

       return dataArray;
    }

    /**
     * Returns the index of the entry in secondArray that has the same relative path
     * as firstArray[row], or -1 if there is none.
     *
     */
    int getMatchingFile(int row, Object[][] firstArray, Object[][] secondArray) {

       // Linear scan where the first equal relative path wins; comparison is case sensitive and
       // exact.
       int matchingIndex = -1;

       try {
          String relPath1 = firstArray[row][1].toString();
          for (int i = 0; i < secondArray.length; i++) {
              String relPath2 = secondArray[i][1].toString();

              if ( (relPath1.equals(relPath2))) {
                 matchingIndex = i;
                 break;
              }
          }
       }
       catch (Exception e) {
          Log.debug(e);
          logResponseData(e.getLocalizedMessage());
          // An error is reported as -1, which callers read as "no match", so pruning would treat
          // that entry as unmatched.
          exitCode = 1;
       }

       return matchingIndex;
    }

    /**
     *
     * Copies new and newer files (and, if enabled, new folders) from the source
     * entries to targetDir, marking matched target entries.
     *
     */

    void uniDirectional(Object[][] sourceData, Object[][] targetData) {
        // Source rows are handled in listing order, and a stop request ends the loop at the next
        // row.
        try {
            int row;

            for (int i = 0; i < sourceData.length; i++) {

                if ( (taskStopper != null)
                    && (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) ) {
                   taskStopper.setTaskStopped(true);
                   return;
                          }

                // Rows already flagged as matched are skipped.
                if (((Boolean)sourceData[i][3]).booleanValue()) {
                   continue;
                }


                if ( (row = getMatchingFile(i, sourceData, targetData) ) > -1) {

                   // Matched target rows, folders included, are flagged so that pruneFiles and
                   // pruneFolders leave them alone.
                   targetData[row][3] = new Boolean(true);


                   File sf, tf;

                   long sourceTime = ((Long)sourceData[i][2]).longValue();
                   long targetTime = ((Long)targetData[row][2]).longValue();

                   sf = (File) sourceData[i][0];
                   tf = (File) targetData[row][0];

                   // The file filter is tested on the bare name and the folder filter on the full
                   // path; a matched folder needs no action.
                   if ( (FilenameFilter.accept(sf.getName(), fileFilter))
                       && (FilenameFilter.accept(sf.getPath(), folderFilter))
                       && (!sf.isDirectory()) ) {

                       // A newer source replaces the target, for example a source time of 2000
                       // against a target time of 1000; equal times copy nothing.
                       if (sourceTime > targetTime) {
                           if (new CopyFile().copyFile(sf.getPath(), tf.getPath(), taskLogFile)) {
                               filesUpdated++;
                               logResponseData(Messages.getString("SynchronizeTask.repMsg") + sf.getPath() +
                                            Messages.getString("FtpUtilities.toMsg") + tf.getPath());
                           } else {
                               logResponseData(Messages.getString("SynchronizeTask.repFailMsg") + sf.getPath() +
                                            Messages.getString("FtpUtilities.toMsg") + tf.getPath());
                               String failname = sf.getName();
                               if (failedFilenames.length() == 0) {
                                  // The first failure is written without a separator and later
                                  // ones get "^" in front, for example "#a.txt^#b.txt".
                                  failedFilenames.append("#" + failname);
                               }
                               else {
                                  failedFilenames.append("^#" + failname);
                               }


                               // The failure is recorded and the loop carries on with the next
                               // row.
                               exitCode = 1;
                           }
                       }
                       else if ( (sourceTime < targetTime) && (action.equals(UNIDIRECTIONAL_MIRROR)) ) {

                           // An older source overwrites a newer target only in unidirectional
                           // mirror mode; the copy action leaves it alone, and in bidirectional
                           // mode the reverse pass copies it the other way.
                           if (new CopyFile().copyFile(sf.getPath(), tf.getPath(), taskLogFile)) {
                               newerFilesOverwritten++;
                               logResponseData(Messages.getString("SynchronizeTask.mirrWarnMsg") + sf.getPath()
                                            +
                                            Messages.getString("FtpUtilities.toMsg") + tf.getPath());
                           } else {
                               logResponseData(Messages.getString("SynchronizeTask.repFailMsg") + sf.getPath() +
                                            Messages.getString("FtpUtilities.toMsg") + tf.getPath());
                               String failname = sf.getName();
                               if (failedFilenames.length() == 0) {
                                  failedFilenames.append("#" + failname);
                               }
                               else {
                                  failedFilenames.append("^#" + failname);
                               }

                               exitCode = 1;
                           }
                       }
                   }

                }
                else {
                    File sf = (File) sourceData[i][0];

                    // An unmatched plain file is copied whenever the filters allow it; an
                    // unmatched folder is only created when includeDirs is on.
                    if ( sf.isFile() ) {
                       if ( (FilenameFilter.accept(sf.getName(), fileFilter))
                           && (FilenameFilter.accept(sf.getPath(), folderFilter) ) ) {


                           String sourcePath = sf.getPath();
                           // The relative path already begins with a separator, so adding another
                           // gives, for example, "//a/b.txt", and the loop reduces that to
                           // "/a/b.txt", removing runs of any length.
                           String relname = File.separator + sourceData[i][1].toString();
                           String doubleSeparator = File.separator + File.separator;
                           while ( relname.indexOf(doubleSeparator) > -1 ) {
                              relname = UtilityMethods.replaceString(relname, doubleSeparator, File.separator);
                           }


                           String targetPath = targetDir + relname;
                           // Parent folders are created first; if that fails it is logged and
                           // exitCode set, but the copy is still tried.
                           File parent = new File(targetPath).getParentFile();
                           if (parent.isDirectory() == false) {
                             if (parent.mkdirs()) {
                                foldersCreated++;
                                logResponseData(Messages.getString("SynchronizeTask.madeDirMsg") + parent.getPath());
                             }
                             else {
                                logResponseData(Messages.getString("SynchronizeTask.failMakeDirMsg") + parent.getPath());
                                exitCode = 1;
                             }
                           }


                           if (new CopyFile().copyFile(sourcePath, targetPath, taskLogFile)) {
                              newFilesCopied++;
                              logResponseData(Messages.getString("SynchronizeTask.copyMsg") + sourcePath +
                                           Messages.getString("FtpUtilities.toMsg") + targetPath);
                           } else {
                               logResponseData(Messages.getString("SynchronizeTask.copFailMsg") + sourcePath +
                                            Messages.getString("FtpUtilities.toMsg") + targetPath);
                               String failname = sf.getName();
                               if (failedFilenames.length() == 0) {
                                  failedFilenames.append("#" + failname);
                               }
                               else {
                                  failedFilenames.append("^#" + failname);
                               }


                               exitCode = 1;
                           }


                       }

                    }
                    else if ( (FilenameFilter.accept(sf.getPath(), folderFilter)) && (includeDirs) ) {
                       // Is a directory
                        String targetPath = targetDir + sourceData[i][1];
                        // Relative paths always start with a separator, so folder paths are joined directly.
                        File tf = new File(targetPath);

                        // An existing folder is left as it is, and only folders created here count
                        // toward foldersCreated.
                        if (tf.isDirectory() == false) {
                            if ( tf.mkdirs() ) {
                               foldersCreated++;
                               logResponseData(Messages.getString("SynchronizeTask.madeDirMsg") + tf.getPath());
                            }
                            else {
                               logResponseData(Messages.getString("SynchronizeTask.failMakeDirMsg") + tf.getPath());
                               exitCode = 1;
                            }
                        }
                    } 
                }

            }
            // Skips the catch below on normal completion; a stop request has already returned
            // earlier.
            return;
        }
        catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
        }

    }



    // Deletes target files that have no match in the source data
    void pruneFiles(Object[][] targetData, Object[][] sourceData) {

         try {

            // Only plain files are deleted here; unmatched folders are left for pruneFolders.
            for (int i = 0; i < targetData.length; i++) {

               if (((Boolean)targetData[i][3]).booleanValue()) {
                  continue;
                }


               // A row is deleted only if it is unflagged and no source row has its relative path.
               if ( getMatchingFile(i, targetData, sourceData) == -1) {

                  File tf = (File) targetData[i][0];
                  // Only the file filter on the name is applied here; the folder filter is not
                  // used when deleting files.
                  if ( FilenameFilter.accept(tf.getName(), fileFilter) ) {

                     String path = tf.getPath();
                     if ( tf.isFile() ) {
                        if (tf.delete()) {
                            filesDeleted++;
                            logResponseData(Messages.getString("SynchronizeTask.delUnmMsg") + path);
                        } else {
                            logResponseData(Messages.getString("SynchronizeTask.delFailUnmMsg") + path);
                            exitCode = 1;
                        }
                     }
                  }
               }
            }
         }
         catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
         }

      }


      // Deletes unmatched target folders; returns false if any of them could not be deleted
      boolean pruneFolders(Object[][] targetData, Object[][] sourceData) {

         boolean allDeleted = true;
         try {

            // java.io.File.delete removes a directory only when it is empty, so a parent becomes
            // deletable on a later pass once its children are gone.
            for (int i = 0; i < targetData.length; i++) {

               if (((Boolean)targetData[i][3]).booleanValue()) {
                  continue;
                }


               if ( getMatchingFile(i, targetData, sourceData) == -1) {


                  File tf = (File) targetData[i][0];
                  // The folder filter is tested on the full path; the file filter does not apply
                  // to folders.
                  if ( FilenameFilter.accept(tf.getPath(), folderFilter) ) {

                     String path = tf.getPath();
                     if ( tf.isDirectory() ) {
                        if (tf.delete()) {
                            foldersDeleted++;
                            // Deleted folders are flagged so that later passes skip them and do
                            // not count them twice.
                            targetData[i][3] = new Boolean(true);
                            logResponseData(Messages.getString("SynchronizeTask.delUnmFol2Msg") + path);
                        } else {
                            // The failure is not logged; it only makes the caller run another
                            // pass.
                            allDeleted = false;
                        }
                     }
                  }
               }
            }
         }
         catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
         }

         return allDeleted;

      }

}
