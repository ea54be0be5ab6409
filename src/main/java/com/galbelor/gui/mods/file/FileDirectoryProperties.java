/*
 * Edits a task that targets one file or directory path, saving its settings as key/value
 * properties in a task file. onCreate reads the "path" extra, and loadData shows the stored title
 * and path when that path is an existing task file. save rejects an empty or invalid title. It
 * either creates a task file named after the title inside a directory or reloads the existing
 * file, then sets the type, title, path and editor stamps. The screen finishes only after
 * WriteData succeeds. help builds a HelpFile for this task type, and variables starts the
 * variables help screen.
 */
package com.galbelor.gui.mods.file;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

public class FileDirectoryProperties extends AppCompatActivity
{
	private EditText titleText,filepathText;
	/**
	 * This is the path from the intent: a task file, a directory for a new task, or empty. save
	 * works on a local copy, so this value is kept across attempts.
	 */
	String path;
	CommonWidgets cw;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.mods_file_filedirectoryproperties_activity);
        
        // The launching intent needs extras with a "path" string. Without one, getString gives
        // null and loadData's length() check has nothing to measure.
        path = getIntent().getExtras().getString("path");
        
       	cw = new CommonWidgets();
    	titleText = cw.getTitleText(this);
    	filepathText = cw.getGenericPathText(this);
    	cw.setGenericPathLabel(this, "File or Directory Path");
    
       	// populate input fields with current values
       	loadData();
    }
    
    private void loadData()
    {
      	// Only an existing task file is read back. A directory or an empty path leaves the form
      	// blank.
      	if (path.length() != 0) 
        {
        	File f = new File(path);
        	
        	if(f.isDirectory() == false)
        	{	       		
        		String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
        		// A non-blank title is locked. For tasks created in a directory, save used the
        		// title as the file name.
        		titleText.setText(taskTitle);
        		
        		// render widget disabled if not blank
        		if (taskTitle.length() > 0)
        			titleText.setEnabled(false);
               
	       		// PARAMETERS[1] holds the target path and must match the index used in save.
	       		filepathText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
        	}
        }
    }
    
    public void save(View view)
    {
    	try 
    	{
    		Properties props = new Properties();
    		// This shadows the field. Appending the title below leaves this.path as it was.
    		String path = this.path;
    		
			String titleSelected = titleText.getText().toString();
    		       		
    		// An empty title prompts the user and writes nothing. A false result from
    		// checkValidTitle likewise ends the save without writing.
    		if (titleSelected.equals("")) 
    			Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
    		
    		else if (UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) 
    		{
    			if(path.length() > 0)
    			{
	    			File file = new File(path);
	    			
	    			// If "/data" is a directory and the title is "Info", the task goes to
	    			// "/data/Info" with new properties. A task file is reloaded, so keys outside
	    			// this form survive. An empty path skips both branches.
	    			if(file.isDirectory() == true)
	    				path = path + "/" + titleSelected;
	    			
		    		else
		                 // load the property file for operation
		    			props = UtilityMethods.loadProperties(path);
    			}
                
                // default properties
                props.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
                // The comment is carried over from the target file. The type string is the same
                // key that help() gives HelpFile.
                props.setProperty("Task.TASK_TYPE", new String("TaskTypes.FILE_DIRECTORY_PROPERTIES"));
                               
                // task title is a common attribute for all (implicit setting of title)		                
                props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                
                // widget values
                props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
                props.setProperty(Task.PARAMETERS[1], filepathText.getText().toString());                              
    			
                try
        		{
                	// setProperty throws a NullPointerException when user.name is null. That is
                	// logged here, and the save still proceeds without these entries.
                	props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                	// A fresh key is added on every save, for example "Edited12345" for a time of
                	// 12345 ms. Reloaded files keep all earlier entries.
                	props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());
        		}
    			catch (Exception e)
    			{
    				Log.debug(e);
    			}
               
                // store properties to disk
                if(!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
              				
    			// This is reached only when the write succeeded. The editor then closes.
    			Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
				finish();
        	}    					
    	} 
    	catch (Exception e)
    	{
			// Any failure is logged and reported with a toast. The screen stays open, as finish()
			// comes after the write.
			Log.debug(e);
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		}
    }
    
    public void help(View view)
    {
    	// The HelpFile instance is not retained. Its key equals the TASK_TYPE stored by save.
    	new HelpFile("TaskTypes.FILE_DIRECTORY_PROPERTIES", this);
    }
    
    public void variables(View view)
    {
    	// The variables screen starts above this one, which keeps its entered values.
    	Intent intent = new Intent(FileDirectoryProperties.this, VariablesHelp.class);			
		startActivity(intent);
    }
}
