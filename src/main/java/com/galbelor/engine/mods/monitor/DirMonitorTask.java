/*
 * Scans a directory for entries that match a filename filter and are new or changed since the
 * previous run, records the results in dynamic variables, and can launch a follow-up task when
 * anything changed. Modification times from earlier runs persist in a per-task property file keyed
 * by path, which is seeded from a shared dirMonitor.jsd when it is absent. dirMonitorTask prepares
 * the files and loadTaskData reads par. MonitorDirs then lists, sorts and checks each entry, saves
 * the updated times and drops entries for paths that no longer exist.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A class that generates variables for file names and counters.
 */

public class DirMonitorTask extends Thread {

  String header;
  String taskTitle;
  String taskType;

  File taskLogFile;

  String[] par;

  //  Monitor Parameters

  String sourceDir;
  String propFile;
  String fileFilter;

  File[] fileList;

  /**
   * Map from path to last-seen modification time in milliseconds, loaded from propFile;
   * checkIfModified reads and updates it during a scan.
   */
  Properties props;

  String sortOrder="VariablesTask.ASCENDING_ORDER";
  String sortType="FileListSorter.SORT_BY_NAME";

  long sourceDate;

  String taskToRun;
  boolean includeDirs=false;

  int taskGlobal;

  public int exitCode=0;

  String sourceFile;

  /**
   * Names of modified files, joined as #a.txt for the first and ^#b.txt for each later one, giving
   * for example #a.txt^#b.txt for the Filenames variable.
   */
  StringBuffer modifiedFiles=new StringBuffer( );

  /**
   * Object constructor.
   */

  public DirMonitorTask(String[] par) {

    this.par = par;
  }

  /**
   * run method called when using Thread calls.
   */

  public void run() {

    dirMonitorTask(par);
  }

  /**
   * Runs the monitoring task.
   */

  int dirMonitorTask(String[] par) {

    exitCode=0;

    taskType="TaskTypes.DIRECTORY_MONITOR";

    taskTitle=par[0];
    header=Messages.getString(taskType)+" - "+taskTitle+" - ";

    taskLogFile=new File(Paths.TASKLOGS_FOLDER+File.separator+taskTitle);

    propFile=Paths.SETTINGS_FOLDER+File.separator+"dirMonitor_"+taskTitle+".jsd";

    // The shared template is copied only when this task has no property file of its own yet.
    File pf=new File(propFile);
    if (!pf.exists()){

      File pf2=new File(Paths.SETTINGS_FOLDER+File.separator+"dirMonitor.jsd");

      if ( pf2.exists ( ) ) {
        new CopyFile ( ).copyFile(pf2.getAbsolutePath(), pf.getAbsolutePath(),taskLogFile);      
      }
    }

    exitCode=loadTaskData(par);
    if ( exitCode == 100 ) {
      return exitCode;
    }

    // MonitorDirs yields -100 when at least one matching entry changed; only then does a follow-up
    // task run, and only if taskToRun is neither All.none nor none, compared ignoring case.
    exitCode=MonitorDirs();
    if ( ( exitCode == -100 )
      && !taskToRun.equalsIgnoreCase("All.none")
      && ! taskToRun.equalsIgnoreCase("none")) {

      new TaskToRun().monitoringTaskToRun ( taskToRun,taskLogFile );
    }
    return exitCode;
  }

  /**
   * Returns 100 on any failure, such as fewer than seven parameters; an empty sort order or sort
   * type keeps the default.
   */
  int loadTaskData(String[] par) {

    int result=0;

    try {

      sourceDir=GetVariables.parseVariables(par[1]);
      fileFilter=GetVariables.parseVariables(par[2]);

      // Only the exact string true puts directories in the listing.
      if ( par[3].equals("true") ) {
        includeDirs=true;
      } else {
        includeDirs=false;
      }

      taskToRun=par[4];

      if ( par[5].length() > 0 ) {
        sortOrder=par[5];
      }
      if ( par[6].length() > 0 ) {
        sortType=par[6];
      }
    } catch ( Exception e ) {

      Log.debug ( e );

      try {
        throw e;

      } catch ( Exception err ) {

        result=100;

      } 
    }
    return result;
  }

  void logResponseData ( String message ) {

    String s=header+message;
    Log.log ( Log.out,s );
    Log.log ( taskLogFile,s );
  }

  /**
   * Returns 3 when sourceDir is not a directory and 1 on any exception; otherwise it returns
   * exitCode, which isModified sets to -100 once any entry changes and which stays 0 if none does.
   */
  int MonitorDirs ( ) {

    int result;
    String firstFilename="";
    String lastFilename="";

    try { 

      File f=new File(sourceDir);

      if ( !f.isDirectory( ) ) {
        result=3;

      } else {

        // Variables are first reset to placeholders so that values from an earlier run do not
        // remain if the scan finds nothing.
        VariableUtilities.setDynamicVariable(taskTitle+"::FolderPath", sourceDir);
        VariableUtilities.setDynamicVariable(taskTitle+"::Filenames", "No_FILE_FOUND");
        VariableUtilities.setDynamicVariable(taskTitle+"::TotalObjects", "");
        VariableUtilities.setDynamicVariable(taskTitle+"::ModifiedObjects", "");
        VariableUtilities.setDynamicVariable(taskTitle+"::FirstFileName", "No_FILE_FOUND");
        VariableUtilities.setDynamicVariable(taskTitle+"::FileName", "No_FILE_FOUND");

        // Stored times must be loaded before the loop, because checkIfModified reads and writes
        // props.
        props=UtilityMethods.loadProperties ( propFile );

        boolean isValidDir;
        
        fileList = UtilityMethods.listFiles ( f,includeDirs );

        new FileListSorter(fileList, sortType, sortOrder);

        int totalObjects=0;
        int modifiedObjects=0;

        // totalObjects counts every listed entry, including those the filter rejects; only files
        // set the first and last names, in sorted order, while directories are counted without
        // names.
        for ( int filePosition=0; ( filePosition < fileList.length ); filePosition++ ) {

          totalObjects++;

          isValidDir=isModified ( fileList[filePosition] );

          if ( isValidDir ) {

            if (fileList[filePosition].isFile() && firstFilename.equals("") ) {

              firstFilename=fileList[filePosition].getName( );
            }

            if (fileList[filePosition].isFile() ) {

              lastFilename=fileList[filePosition].getName( );
            }
            modifiedObjects++;
          }
        }

        logResponseData(Messages.getString("DirMonitorTask.sessSummMsg"));
        logResponseData(Messages.getString("DirMonitorTask.totObjMsg")+" = "+Integer.toString ( totalObjects ));
        logResponseData(Messages.getString("DirMonitorTask.totModObjMsg")+" = "+Integer.toString ( modifiedObjects ));

        if (modifiedFiles.length() > 0 ) {

          VariableUtilities.setDynamicVariable(taskTitle+"::Filenames", modifiedFiles.toString());
        }

        VariableUtilities.setDynamicVariable(taskTitle+"::TotalObjects", Integer.toString ( totalObjects ));
        VariableUtilities.setDynamicVariable(taskTitle+"::ModifiedObjects", Integer.toString ( modifiedObjects ));
        VariableUtilities.setDynamicVariable(taskTitle+"::FirstFileName", firstFilename);
        VariableUtilities.setDynamicVariable(taskTitle+"::FileName", lastFilename);

        new VariableUtilities().outputFilenamePartVariables ( taskTitle+"::FileName" );

        // Saving comes before trimming because trimPropertyFile reloads the file from disk rather
        // than using props.
        UtilityMethods.saveProperties ( props,propFile, "File Modified Time in Milliseconds" );

        trimPropertyFile ( );

        result=exitCode;
      }

    } catch ( Exception e ) {

      Log.debug ( e );
      logResponseData ( e.getLocalizedMessage( ) );

      result=1;
    }

    return result;
  }

  /**
   * Removes entries whose path no longer exists so deleted files keep no stored times; errors are
   * only logged at debug level.
   */
  void trimPropertyFile ( ) {

    try{

      Properties props=UtilityMethods.loadProperties(propFile, null);

      Enumeration<?> enumer=props.propertyNames();

      while ( enumer.hasMoreElements() ) {

        String key=(String)enumer.nextElement();

        File f=new File(key); 
        if (!f.exists() ) {
          props.remove(key);
        } 
      }

      UtilityMethods.saveProperties ( props,propFile, "File Modified Time in Milliseconds" );

    } catch ( Exception e ) {
      Log.debug ( e );
    } 
  }

  /**
   * A path with no stored time, or with a newer time than the stored one, counts as modified; for
   * example, stored 1000 and current 1500 gives true and stores 1500. The current time is stored
   * either way, so an unchanged file reports false on the next run.
   */
  public boolean checkIfModified(File f) {

    boolean modified=false;

    try { 

      long modifiedDate=f.lastModified();

      String s=(String)props.get(f.getPath( ));

      long archiveDate=0;
      if ( s != null ) {
        archiveDate=(Long.parseLong(s));
      }

      if ((s==null) || ( modifiedDate > archiveDate ) ) {

        modified=true;
      }

      props.put(f.getPath( ), (Long.toString( modifiedDate )));

    } catch ( Exception e ) {
      Log.debug ( e );
    } 

    return modified;
  }

  /**
   * Entries the filter rejects return false without touching props, so their times are never
   * stored.
   */
  public boolean isModified(File f) {

    boolean updated=false;

    try { 

      boolean accepted=FilenameFilter.accept(f.getName(), fileFilter);

      if ( accepted ) {

        updated=checkIfModified(f);

        if ( updated ) {

          String message=Messages.getString("DirMonitorTask.fileModMsg")+f.getPath( );

          logResponseData(message);

          if ( f.isFile( ) ) {

            if ( modifiedFiles.length( ) == 0 ) {

              modifiedFiles.append( "#"+f.getName( ) );

            } else {

              modifiedFiles.append( "^#"+f.getName( ) );
            }
          }
          exitCode=-100;
        }
      }
    } catch ( Exception e ) {

      Log.debug ( e );
      logResponseData(e.getLocalizedMessage());
    }
    return updated;
  }
}
