/*
 * Edits a task that sets permissions on a file or directory. It keeps a path plus six flags: read,
 * write and execute, each with an owner-only variant. onCreate takes the "path" extra, and
 * loadData fills the fields when that path is an existing task file. save checks the title and
 * writes the flags as "true"/"false" strings under PARAMETERS[2] to [7], next to the title and
 * path. It stamps editor details and finishes only when WriteData reports success. help builds a
 * HelpFile for this task type, and variables starts the variables help screen.
 */
package com.galbelor.gui.mods.file;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galbelor.R;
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
import java.util.Date;
import java.util.Properties;

public class FileDirSetPermissions extends AppCompatActivity 
{

	private EditText titleText,filepathText;
	/**
	 * Each check box maps to one fixed PARAMETERS index, 2 to 7 in this declaration order, in both
	 * loadData and save. Reordering one side alone would swap the stored flags.
	 */
	private CheckBox readCheck, readOwnerOnlyCheck, writeCheck, writeOwnerOnlyCheck, executeCheck, executeOwnerOnlyCheck;
	/**
	 * This is the path from the intent: a task file, a directory for a new task, or empty. save
	 * copies it into a local, so this field never changes.
	 */
	String path;
	CommonWidgets cw;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_file_filedirsetpermissions_activity);
        
        // The intent must carry extras with a "path" string. A missing key gives null, which
        // loadData cannot take the length of.
        path = getIntent().getExtras().getString("path");
        
       	cw = new CommonWidgets();
    	titleText = cw.getTitleText(this);
    	filepathText = cw.getGenericPathText(this);
    	cw.setGenericPathLabel(this, "File/Directory Path");
       		
    	readCheck = (CheckBox) findViewById(R.id.read_check);
    	readOwnerOnlyCheck = (CheckBox) findViewById(R.id.readowneronly_check);
    	writeCheck = (CheckBox) findViewById(R.id.write_check);
    	writeOwnerOnlyCheck = (CheckBox) findViewById(R.id.writeowneronly_check);
    	executeCheck = (CheckBox) findViewById(R.id.execute_check);
    	executeOwnerOnlyCheck = (CheckBox) findViewById(R.id.executeowneronly_check);
       		
    	// populate input fields with current values
       	loadData();
    }
    
    private void loadData()
    {
      	// A directory or an empty path leaves every field blank and every box unchecked. Only a
      	// task file is read.
      	if (path.length() != 0) 
        {
        	File f = new File(path);
        	
        	if(f.isDirectory() == false)
        	{	       		
        		String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
        		// A stored title is locked, so it stays equal to the file name that save derived
        		// from it when the task was made in a directory.
        		titleText.setText(taskTitle);
        		
        		// render widget disabled if not blank
        		if (taskTitle.length() > 0)
        			titleText.setEnabled(false);
               
	       		// Index 1 is the target path. save writes the same index.
	       		filepathText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
	       		
	       		// new Boolean(String) is true only for "true" in any letter case. A missing or
	       		// other value, for example "yes" or null, leaves the box unchecked.
	       		readCheck.setChecked(new Boolean(ReadData.getPar(path, Task.PARAMETERS[2])));
	       		readOwnerOnlyCheck.setChecked(new Boolean(ReadData.getPar(path, Task.PARAMETERS[3])));
	       		writeCheck.setChecked(new Boolean(ReadData.getPar(path, Task.PARAMETERS[4])));
	       		writeOwnerOnlyCheck.setChecked(new Boolean(ReadData.getPar(path, Task.PARAMETERS[5])));
	       		executeCheck.setChecked(new Boolean(ReadData.getPar(path, Task.PARAMETERS[6])));
	       		executeOwnerOnlyCheck.setChecked(new Boolean(ReadData.getPar(path, Task.PARAMETERS[7])));
        	}
        }
    }
    
    public void save(View view)
    {
    	try 
    	{
    		Properties props = new Properties();
    		// The directory case changes only this local copy, so a failed save can be retried.
    		String path = this.path;
    		
			String titleSelected = titleText.getText().toString();
    		       		
    		// A blank title is refused with a prompt before anything is written. A false result
    		// from checkValidTitle also skips the save.
    		if (titleSelected.equals("")) 
    			Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
    		
    		else if (UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) 
    		{
    			if(path.length() > 0)
    			{
	    			File file = new File(path);
	    			
	    			// For example, with the directory "/tasks" and the title "Perms", the target
	    			// becomes "/tasks/Perms" with fresh properties. A task file is reloaded so
	    			// that keys not set below are kept. An empty path leaves both the properties
	    			// and the target empty.
	    			if(file.isDirectory() == true)
	    				path = path + "/" + titleSelected;
	    			
		    		else
		                 // load the property file for operation
		    			props = UtilityMethods.loadProperties(path);
    			}
                
    			// default properties
                props.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
                // Task.COMMENT is copied through from the target unchanged. This type string is
                // also the key that help() hands to HelpFile.
                props.setProperty("Task.TASK_TYPE", new String("TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS"));
                               
                // task title is a common attribute for all (implicit setting of title)		                
                props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                
                // widget values
                props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
                props.setProperty(Task.PARAMETERS[1], filepathText.getText().toString());
               	// The flags are written as "true" or "false", which the Boolean parse in loadData
               	// reads back exactly.
               	props.setProperty(Task.PARAMETERS[2], new Boolean(readCheck.isChecked()).toString());
               	props.setProperty(Task.PARAMETERS[3], new Boolean(readOwnerOnlyCheck.isChecked()).toString());
               	props.setProperty(Task.PARAMETERS[4], new Boolean(writeCheck.isChecked()).toString());
               	props.setProperty(Task.PARAMETERS[5], new Boolean(writeOwnerOnlyCheck.isChecked()).toString());
               	props.setProperty(Task.PARAMETERS[6], new Boolean(executeCheck.isChecked()).toString());
               	props.setProperty(Task.PARAMETERS[7], new Boolean(executeOwnerOnlyCheck.isChecked()).toString());
    			
               	try
        		{
                	// A null user.name makes Properties.setProperty throw a NullPointerException.
                	// The inner catch only logs it, so the write still happens without the stamps.
                	props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                	// The key takes the current time in milliseconds, so a time of 12345 ms gives
                	// "Edited12345". A reloaded file therefore keeps one such entry per save.
                	props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());
        		}
    			catch (Exception e)
    			{
    				Log.debug(e);
    			}
               
                // store properties to disk
                if(!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
              				
    			// This runs only after WriteData returns true. finish() then leaves the editor.
    			Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
				finish();
        	}    					
    	} 
    	catch (Exception e)
    	{
			// Failures are logged and reported with a toast. The screen stays open, because
			// finish() follows the write.
			Log.debug(e);
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		}
    }
    
    public void help(View view)
    {
    	// The instance is discarded. Its key matches the TASK_TYPE that save writes.
    	new HelpFile("TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS", this);
    }
    
    public void variables(View view)
    {
    	// The variables help screen is started on top, and this screen and its inputs remain
    	// below.
    	Intent intent = new Intent(FileDirSetPermissions.this, VariablesHelp.class);			
		startActivity(intent);
    }
}
