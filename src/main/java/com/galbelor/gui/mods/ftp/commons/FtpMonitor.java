/*
 * Edits the settings of an FTP monitor task stored as a properties file at the path passed in the
 * launching intent. onCreate binds the widgets, many through CommonWidgets, then fills the
 * server-profile spinner, and loadData copies an existing task's stored values into the widgets.
 * save does the reverse mapping into the same Task.PARAMETERS slots, turning spinner labels back
 * into message keys, and writes the result with WriteData. When the path is a folder, a new task
 * file named after the title is created in it. help and variables open the help text for this task
 * type and the variables screen.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.var.VariablesHelp;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class FtpMonitor extends AppCompatActivity {
  
  /**
   * Either empty, a folder in which a new task is created, or an existing task file that is being
   * edited.
   */
  String path;
  
  CheckBox fileExistsCheck;
  EditText dirText;
  EditText fileFilterText;
  CheckBox fileLengthCheck;
  Spinner fileLengthCombo;
  EditText fileLengthText;
  CheckBox fileDateCheck;
  Spinner fileDateCombo1;
  EditText fileDateText;
  Spinner fileDateCombo2;
  CheckBox fileTotalsCheck;
  Spinner fileTotalsCombo;
  EditText fileTotalsText;
  CheckBox dirChangeCheck;
  Spinner taskCombo;
  Spinner profileCombo;
  Spinner sortTypeCombo;
  Spinner sortOrderCombo;
  EditText titleText;
  
  CommonWidgets cw;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mods_ftp_commons_ftp_monitor_activity);
    
    // getExtras() is used without a check, so the starting intent must carry extras with a "path"
    // entry.
    path = getIntent().getExtras().getString("path");
    cw = new CommonWidgets();
    titleText = cw.getTitleText(this);

    dirText = cw.getGenericPathText(this);
    cw.setGenericPathLabel(this, "Directory Path");

    fileFilterText = cw.getFileFilterText(this);
    
    fileLengthText = (EditText) this.findViewById(R.id.filesizevalue_text);
    fileDateText = (EditText) this.findViewById(R.id.filedatevalue_text);
    fileTotalsText = (EditText) this.findViewById(R.id.filetotalvalue_text);
    
    taskCombo = cw.getTaskToRunSpinner(this, this);
    
    sortTypeCombo = cw.getSortTypeSpinner(this, this);
    
    sortOrderCombo = cw.getSortOrderSpinner(this, this);
    
    fileLengthCombo = cw.getFileLengthSpinner(this, this);
    
    fileTotalsCombo = cw.getFileTotalSpinner(this, this);
    
    fileDateCombo1 = cw.getFileDateComparisonTypeSpinner(this, this);
    
    fileDateCombo2 = cw.getFileDateComparisonPeriodSpinner(this, this);
    
    
    
    
    dirChangeCheck = (CheckBox) this.findViewById(R.id.anychangeindir_check);
    fileExistsCheck = (CheckBox) this.findViewById(R.id.fileexists_check);
    fileLengthCheck = (CheckBox) this.findViewById(R.id.filesize_check);
    fileDateCheck = (CheckBox) this.findViewById(R.id.filedate_check);
    fileTotalsCheck = (CheckBox) this.findViewById(R.id.filetotal_check);
    
    
    profileCombo = (Spinner) this.findViewById(R.id.serverprofiles_spinner);
    // Must run before loadData, which selects the task's stored profile within the adapter set
    // here.
    loadProfileNames();
    
    loadData();
  }
  
  // load profile names into the profile spinner
  void loadProfileNames() {
    try {
      Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
      ArrayList<String> profileList = new ArrayList<String>();
      Enumeration<?> enumer = props.propertyNames();
      while (enumer.hasMoreElements()) {
        String key = (String) enumer.nextElement();
        // Only keys starting with "profile_" are taken, and their values are the profile names;
        // the order follows the Properties key enumeration, not the order in the file.
        if (key.startsWith("profile_"))
          profileList.add(props.getProperty(key));
      }
      ArrayAdapter<String> profileAdapter = new ArrayAdapter<String>(this,
          android.R.layout.simple_spinner_item, profileList);
      profileAdapter
          .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      profileCombo.setAdapter(profileAdapter);
      // finish() does not end this method, so the selection below and loadData still run before
      // the screen closes.
      if( profileList.size() == 0 ) {
        Toast.makeText(FtpMonitor.this,
          "No FTP server profiles found.  Please create a FTP server profile first"
           , Toast.LENGTH_LONG).show();
        finish();
      }
      
      // set selection the last selected profile, get the value from properties file.
      String profile = props.getProperty("last_profile");
      // last_profile names the profile chosen last; indexOf gives -1 when it is absent or not in
      // the list.
      profileCombo.setSelection(profileList.indexOf(profile));
    } catch (Exception e) {
      Log.debug(e);
    }
  }
  
  private void loadData() {
    // Values are loaded only for an existing task file; for an empty path or a folder the widgets
    // keep their defaults.
    if( path.length() != 0 ) {
      File f = new File(path);
      if( !f.isDirectory() ) {
      
        String  taskTitle = ReadData.getPar( path, "Task.TASK_TITLE" );
        titleText.setText( taskTitle );
        // A stored title disables the title field, so an existing task's title can't be changed
        // here.
        if( taskTitle.length() > 0 )
          titleText.setEnabled(false);
          
        dirText.setText( ReadData.getPar( path, Task.PARAMETERS[1]) );
        fileFilterText.setText( ReadData.getPar( path, Task.PARAMETERS[2]) );
        // Flags are stored as the strings "true"/"false"; only an exact "true" checks a box.
        if( ReadData.getPar( path, Task.PARAMETERS[3]).equals("true") )
          fileExistsCheck.setChecked(true);
        if( ReadData.getPar( path, Task.PARAMETERS[4]).equals("true") )
          fileLengthCheck.setChecked(true);
       
        // Spinner values are stored as message keys: Messages.getString turns the key into the
        // shown label, and getIndex finds that label's position; save reverses this with
        // Messages.getKey.
        fileLengthCombo.setSelection( cw.getIndex(
            fileLengthCombo,Messages.getString( ReadData.getPar( path, Task.PARAMETERS[5]))) );
        fileLengthText.setText( ReadData.getPar( path, Task.PARAMETERS[6]) );
        
        if( ReadData.getPar( path, Task.PARAMETERS[7]).equals("true") )
          fileDateCheck.setChecked(true);
        
        // set selection
        fileDateCombo1.setSelection( cw.getIndex(
            fileDateCombo1,Messages.getString( ReadData.getPar( path, Task.PARAMETERS[8]))) );
        fileDateText.setText( ReadData.getPar( path, Task.PARAMETERS[9]) );
        // set selection
        fileDateCombo2.setSelection( cw.getIndex(
            fileDateCombo2,Messages.getString( ReadData.getPar( path, Task.PARAMETERS[10]))) );
        
        if( ReadData.getPar( path, Task.PARAMETERS[11]).equals("true") )
          fileTotalsCheck.setChecked(true);
        
        // set selection
        fileTotalsCombo.setSelection( cw.getIndex(
            fileTotalsCombo,Messages.getString( ReadData.getPar( path, Task.PARAMETERS[12]))) );
        fileTotalsText.setText( ReadData.getPar( path, Task.PARAMETERS[13]) );
        
        if( ReadData.getPar( path, Task.PARAMETERS[14]).equals("true") )
          dirChangeCheck.setChecked(true);
        
        // set selection
        String task = ReadData.getPar( path, Task.PARAMETERS[15]);
        // The "none" task is stored as the key All.none and shown as its translated text, while
        // other task names are stored as shown; save applies the reverse mapping.
        if( task.equals("All.none") ) 
          task = Messages.getString("All.none");
        taskCombo.setSelection( cw.getIndex( taskCombo, task) );       
        
       
        // set selection
        profileCombo.setSelection( cw.getIndex(
            profileCombo,ReadData.getPar( path, Task.PARAMETERS[16])) );
        
        // set selection
        sortOrderCombo.setSelection( cw.getIndex(
            sortOrderCombo,Messages.getString( ReadData.getPar( path, Task.PARAMETERS[17]))) );
        // set selection
        sortTypeCombo.setSelection( cw.getIndex(
            sortTypeCombo,Messages.getString( ReadData.getPar( path, Task.PARAMETERS[18]))) );   
      }
    }
    
  }  
  
  /**
   * Validates the title, builds the properties from the widgets and writes them; the screen closes
   * only after a successful write.
   */
  public void save( View v ) {
    try {
      
      Properties props = new Properties();
      String path = this.path;
      
      String titleSelected = titleText.getText().toString();
      // An empty title only shows a message and nothing is written.
      if( titleSelected.equals("") ) {
        Toast.makeText(FtpMonitor.this, "Please enter Task Title", Toast.LENGTH_LONG).show();
      } else if( UtilityMethodsGui.checkValidTitle(this, titleSelected, path, 
        true) ) 
      {
        
        // For a folder path the target becomes folder + "/" + title (for example "/tasks" and
        // "Watch" give "/tasks/Watch") and the properties start empty. For a file path its
        // existing properties are loaded, so keys not set below are kept. An empty path is left
        // unchanged.
        if( path.length() > 0 ) {
          File file = new File(path);
          if( file.isDirectory() ) {
            path = path + "/" + titleSelected;
          } else {
            props = UtilityMethods.loadProperties(path);
          }
        }
            
        // The comment is read from the target path, so an edited task keeps its comment.
        props.setProperty("Task.COMMENT", ReadData.getPar( path, "Task.COMMENT") );
        props.setProperty( "Task.TASK_TYPE", new String("TaskTypes.FTP_MONITOR") );
        props.setProperty( "Task.TASK_TITLE", titleText.getText().toString() );
       
        // Slot 0 holds the title again, alongside Task.TASK_TITLE.
        props.setProperty( Task.PARAMETERS[0], titleText.getText().toString() );
        props.setProperty( Task.PARAMETERS[1], dirText.getText().toString() );
        props.setProperty( Task.PARAMETERS[2], fileFilterText.getText().toString() );
        // Boolean.toString yields "true" or "false", the form loadData compares against.
        props.setProperty( Task.PARAMETERS[3], new Boolean(fileExistsCheck.isChecked()).toString() );
        props.setProperty( Task.PARAMETERS[4], new Boolean(fileLengthCheck.isChecked()).toString() );
        props.setProperty( Task.PARAMETERS[5], Messages.getKey(
            fileLengthCombo.getSelectedItem().toString()) );
        props.setProperty( Task.PARAMETERS[6], fileLengthText.getText().toString() );
        props.setProperty( Task.PARAMETERS[7], new Boolean(fileDateCheck.isChecked()).toString() );
        props.setProperty( Task.PARAMETERS[8], Messages.getKey(
            fileDateCombo1.getSelectedItem().toString()) );
        props.setProperty( Task.PARAMETERS[9], fileDateText.getText().toString() );
        props.setProperty( Task.PARAMETERS[10], Messages.getKey(
            fileDateCombo2.getSelectedItem().toString()) );
        props.setProperty( Task.PARAMETERS[11], new Boolean(fileTotalsCheck.isChecked()).toString() );
        props.setProperty( Task.PARAMETERS[12], Messages.getKey(
            fileTotalsCombo.getSelectedItem().toString()) );
        props.setProperty( Task.PARAMETERS[13], fileTotalsText.getText().toString() );
        props.setProperty( Task.PARAMETERS[14], new Boolean(dirChangeCheck.isChecked()).toString() );
       
        String task = taskCombo.getSelectedItem().toString();
        if( task.equals( Messages.getString("All.none") ) )
          task = "All.none";
        props.setProperty( Task.PARAMETERS[15], task );
        
        // add selected profile to parameters file
        props.setProperty( Task.PARAMETERS[16], profileCombo.getSelectedItem().toString() );
        
        props.setProperty( Task.PARAMETERS[17], Messages.getKey
            (sortOrderCombo.getSelectedItem().toString()) );
        
        props.setProperty( Task.PARAMETERS[18], Messages.getKey
            (sortTypeCombo.getSelectedItem().toString()) );

        // A failure while recording the editor is only logged and the save goes on. Each save adds
        // a new "Edited" key ending in the current time in milliseconds, so earlier entries loaded
        // from the file accumulate.
        try {
          props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
          props.setProperty("Edited" + Long.toString(new Date().getTime()) ,
              System.getProperty("user.name") + " on " + (new java.util.Date().toString()));
        } catch (Exception e) {
          Log.debug(e);
        }
        // writeTaskData reports failure by returning false; the exception sends it to the catch
        // below, which shows the failure message and keeps the screen open.
        if( !WriteData.writeTaskData(path, props) ) throw new Exception("Could not write " + path);
        Toast.makeText(FtpMonitor.this, "Saved Task Settings", Toast.LENGTH_SHORT)
        .show();
        // Reached only after the write succeeds; any exception leaves the screen open with an
        // error message.
        finish();
      }
    } catch( Exception e ) {
      Log.debug(e);
      Toast.makeText(FtpMonitor.this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
    }
 }

  

  
  /**
   * Shows the help text for the FTP_MONITOR task type; the HelpFile constructor does all the work.
   */
  public  void help( View v ) {

    new HelpFile( "TaskTypes.FTP_MONITOR", this );
    
  }

  /**
   * Opens the VariablesHelp screen on top of this one.
   */
  public  void variables( View v ) {
  
    Intent intent = new Intent(this, VariablesHelp.class);
    startActivity(intent);
    
  }
  
}
