/*
 * Edits one SSH2 task on an Android screen and writes its settings to that task's properties file.
 * onCreate reads the path extra and binds the form fields. It then fills the profile spinner from
 * the SSH profiles file, and loadData fills the form when the path names an existing task file.
 * save, wired to a view click, merges the form into the existing properties, or into a new set
 * when the path is a folder, writes them and closes the screen. The path field is shared by these
 * steps, and save extends it with the title when a new task is created inside a folder.
 */
package com.galbelor.gui.mods.sftp.maverick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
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

public class SSH2 extends AppCompatActivity {
	
	//Initializing string variables
	String path;
	
	//Initialize Layout Items
	EditText titleText;
	/**
	 * Lists profile names taken from the values of keys that start with profile_ in the profiles
	 * file.
	 */
	Spinner profileBox;
	EditText maxCommWaitText;
	EditText pollingText;
	EditText promptText;
	EditText maxCharsText;
	EditText commandArea;
	CommonWidgets cw;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_sftp_maverick_ssh2_activity);
		
		//Set variables
		path = this.getIntent().getExtras().getString("path");
		cw = new CommonWidgets();
		titleText = cw.getTitleText(this);
		profileBox = (Spinner) findViewById(R.id.serverprofiles_spinner);
		maxCommWaitText = (EditText) findViewById(R.id.command_time_text);
		pollingText = (EditText) findViewById(R.id.polling_period_text);
		promptText = (EditText) findViewById(R.id.ssh_prompt_text);
		maxCharsText = (EditText) findViewById(R.id.prompt_length_text);	
		commandArea = (EditText) findViewById(R.id.command_area_text);
		
		// Profiles are loaded before loadData so the spinner already holds the names that loadData
		// selects from.
		loadProfileNames();
		loadData();
	}
	
	/**
	 * Get list of profiles from profiles file and display in Spinner
	**/
	void loadProfileNames() {
		try {
			Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH,null);
			ArrayList <String> profileList = new ArrayList <String> ();
			// Properties enumerates its keys in hash order, so the spinner order need not follow
			// the order in the file.
			Enumeration <?> enumer = props.propertyNames();
			while(enumer.hasMoreElements()) {
				String key = (String)enumer.nextElement();
				// Only the values of profile_ keys are listed, so other entries such as
				// last_profile never appear as choices.
				if(key.startsWith("profile_")) {
					profileList.add(props.getProperty(key));
				}
			}
			
			ArrayAdapter <String> adapter = new ArrayAdapter <String> (
				SSH2.this,android.R.layout.simple_spinner_item,profileList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			profileBox.setAdapter(adapter);
			
			//If no profiles stored
			if(profileList.size() == 0) {
				Toast.makeText(SSH2.this, 
					"No FTP server profiles found.  Please create a FTP server profile first", Toast.LENGTH_LONG).show();
				// finish only asks the activity to close, so the rest of this method and loadData
				// still run afterwards.
				finish();
			}
			
			//Retrieve previous profile from profiles properties file
			String profile = props.getProperty("last_profile");
			// indexOf returns -1 when last_profile is missing (null) or names a profile that is no
			// longer listed, and the spinner then keeps its first item.
			int index = profileList.indexOf(profile);
			if (index >= 0) profileBox.setSelection(index);
		}
		catch(Exception e) {
			// Any failure while loading is only logged, so the spinner keeps whatever it held
			// before.
			Log.debug(e);
		}
	}
	
	/**
	 * Get data to display
	**/
	public void loadData() {
		//If task already exists, get data
		if (path.length()!=0) {
			// An empty path means there is no task yet, and a folder path means a new task will be
			// created inside it, so only a file path is read back.
			File f= new File(path); 
			if(!f.isDirectory()) {
				//Load data
				String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE"); 
				titleText.setText(taskTitle); 
				if(taskTitle.length()>0) {
					// An existing task's title is locked, because save uses the title as the file
					// name when it creates a task.
					titleText.setEnabled(false);
				}
				profileBox.setSelection(cw.getIndex(profileBox, ReadData.getPar(this.path, Task.PARAMETERS[1])));
				// The PARAMETERS indexes 1 to 6 here must match the ones save writes: profile,
				// command wait, polling, prompt, max chars and commands.
				maxCommWaitText.setText(ReadData.getPar(this.path, Task.PARAMETERS[2]));
				pollingText.setText(ReadData.getPar(this.path, Task.PARAMETERS[3]));
				promptText.setText(ReadData.getPar(this.path, Task.PARAMETERS[4]));
				maxCharsText.setText(ReadData.getPar(this.path, Task.PARAMETERS[5]));
				String commandString = ReadData.getPar(this.path, Task.PARAMETERS[6]);
				// Commands are stored on one line with *EOL* in place of each line break; for
				// example "ls*EOL*pwd" becomes the two lines ls and pwd here.
				commandString = UtilityMethods.replaceString(commandString,"*EOL*","\n");
				commandArea.setText(commandString);
			}
		}
	}
	
	/**
	 *	Save data, write to .properties file
	 **/
	public void save(View view) {
		// The original path is kept so that the failure branch can restore it, because a new
		// task's path is extended with its title below.
		String origPath = path;
		try{
			Properties props = new Properties();
			String titleSelected = titleText.getText().toString(); 
			//Checks
			if (titleSelected.equals("")) {
				Toast.makeText(SSH2.this,"Please enter Task Title",Toast.LENGTH_LONG).show();
			}
			else if(UtilityMethodsGui.checkValidTitle(this,titleSelected,path,true)) {
				// For a folder path the title becomes the file name, so folder /tasks with title
				// Backup gives /tasks/Backup. For an existing file its current properties are
				// loaded first, so keys this form does not set are kept.
				if(this.path.length() > 0) {
					File file= new File(this.path); 
					if (file.isDirectory()) {
						this.path = this.path + "/" + titleSelected;
					}
					else {
						props = UtilityMethods.loadProperties(this.path);
					}
				}
			
				// The comment is copied from whatever the target path holds, so an existing task
				// keeps its comment when it is rewritten.
				props.setProperty("Task.COMMENT", ReadData.getPar(this.path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", "TaskTypes.SSH2");
				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
				// With no profiles the spinner has no selection, getSelectedItem returns null, and
				// the exception that follows goes to the failure branch below.
				props.setProperty(Task.PARAMETERS[1], profileBox.getSelectedItem().toString());
				props.setProperty(Task.PARAMETERS[2], maxCommWaitText.getText().toString());
				props.setProperty(Task.PARAMETERS[3], pollingText.getText().toString());		
				props.setProperty(Task.PARAMETERS[4], promptText.getText().toString());
				String commandString = commandArea.getText().toString();
				// This is the reverse of the load step: "ls\npwd" is stored as "ls*EOL*pwd".
				commandString = UtilityMethods.replaceString(commandString,"\n","*EOL*");
				props.setProperty(Task.PARAMETERS[5], maxCharsText.getText().toString());
				props.setProperty(Task.PARAMETERS[6], commandString);
				// Properties rejects a null value, so an unset user.name throws here, and the
				// catch keeps that from stopping the save. Each save adds a new Edited key named
				// by the current epoch milliseconds, so one entry builds up per save.
				try {
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					props.setProperty("Edited" +  Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + (new Date()).toString());
				}
				catch (Exception e) {
					Log.debug(e);
				}
				// A false return becomes an exception, so the same branch restores the path and
				// reports the failure.
				if (!WriteData.writeTaskData(this.path, props)) throw new Exception("Could not write " + path);
				Toast.makeText(SSH2.this,"Saved Task Settings",Toast.LENGTH_SHORT).show();
				// The screen closes only after a write that succeeded.
				finish();
			}
		}
		catch(Exception e) {
			Log.debug(e);
			path = origPath;
			Toast.makeText(SSH2.this,"Failed to save Task Settings",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Open the corresponding help file
	**/
	public void help(View view) {
		new HelpFile("TaskTypes.SSH2",this);
	}
	
	/**
	 * Open the variables page
	**/
	public void variables(View view) {
		Intent intent = new Intent(this, VariablesHelp.class);
		startActivity(intent); 
	}
}
