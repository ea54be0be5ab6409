/*
 * Edits an archive-logs task that is stored as a properties file. onCreate reads a path from the
 * launching intent, builds the form widgets through CommonWidgets, and calls loadData. loadData
 * fills the form only when that path names an existing file rather than a directory. save checks
 * the title, then either extends a directory path with the title to make a new task file or
 * reloads the existing file. It then overwrites the task keys from the form and writes the result
 * back.
 */
package com.galbelor.gui.mods.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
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

public class ArchiveLogs extends AppCompatActivity {

	private EditText titleText;
	private EditText targetDirText;
	private CheckBox clearLogsCheck;
	private Spinner subdirectoryBox;
	private Spinner appendBox;

	/**
	 * Holds the task file being edited, or the folder for a new task; save may extend this field
	 * and restores it on failure.
	 */
	String path;
	
	CommonWidgets cw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_admin__archivelogs_activity);
		//get intent data
		Intent i = getIntent();
		//Selected Task Path
		path = i.getExtras().getString("path");
		//instance of common widgets
		this.cw = new CommonWidgets();
		//get title
		this.titleText = cw.getTitleText(this);
		//get target directory
		this.targetDirText = cw.getTargetDirText(this);
		//backup subdirectory
		this.subdirectoryBox = cw.getSubdirectorySpinner(this,this);
		//append spinner
		this.appendBox = cw.getAppendSpinner(this,this);
		//clear logs after archiving
		this.clearLogsCheck = this.getClearLogsCheck(this);

		loadData();
	}

	private void loadData(){
		// An empty path leaves every widget at the defaults set in onCreate.
		if(path.length() != 0){File f = new File(path);
		// A directory means a new task, so the form stays blank.
		if(f.isDirectory()){}
		else{
			String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");
			this.titleText.setText(taskTitle);
			if(taskTitle.length() > 0){
				// Once a task has a title it is locked here, because save built the file name from
				// it when the task was first written.
				this.titleText.setEnabled(false);
			}
			this.targetDirText.setText(ReadData.getPar(path,Task.PARAMETERS[1]));
			// Spinners show translated text while the file holds message keys, so the stored key
			// goes through Messages.getString before its position is looked up; save reverses this
			// with Messages.getKey.
			this.appendBox.setSelection(cw.getIndex(appendBox, Messages.getString(ReadData.getPar(path,Task.PARAMETERS[2]))));
			this.subdirectoryBox.setSelection(cw.getIndex(subdirectoryBox, Messages.getString(ReadData.getPar(path,Task.PARAMETERS[3]))));
			// Only the exact string "true" ticks the box; any other value leaves the unchecked
			// default from getClearLogsCheck.
			if(ReadData.getPar(path,Task.PARAMETERS[4]).equals("true")){this.clearLogsCheck.setChecked(true);}
		}}
	}

	public void save(View v){
		// Kept because the directory branch below appends to the field itself, so the catch can
		// put it back.
		String originalPath = this.path;
		try
		{
			Properties props = new Properties();
			String titleSelected = this.titleText.getText().toString();
			if(titleSelected.equals("")){
				Toast.makeText(ArchiveLogs.this, "Please enter Task Title", Toast.LENGTH_LONG).show();
			}
			//save settings
			else if(UtilityMethodsGui.checkValidTitle(ArchiveLogs.this,titleSelected,this.path,true)){
				if(this.path.length() > 0){
					File file = new File(this.path);
					if(file.isDirectory()){
						// For example, a folder /tasks and the title Nightly give /tasks/Nightly,
						// which is the file written below.
						path += "/" + this.titleText.getText().toString();
					}else{
						props = UtilityMethods.loadProperties(path);
					}
				}
				// The comment is carried over from the file at path, since the form has no field
				// for it.
				props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", "TaskTypes.ARCHIVE_LOGS"); 
				props.setProperty("Task.TASK_TITLE", this.titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[0], this.titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], this.targetDirText.getText().toString());
				props.setProperty(Task.PARAMETERS[2], Messages.getKey(this.appendBox.getSelectedItem().toString()));
				props.setProperty(Task.PARAMETERS[3], Messages.getKey(this.subdirectoryBox.getSelectedItem().toString()));
				// Written as "true" or "false", which is the form loadData tests for.
				props.setProperty(Task.PARAMETERS[4], new Boolean(this.clearLogsCheck.isChecked()).toString());
				try{
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					// The key includes the current time in milliseconds, so each save adds a new
					// Edited entry beside those kept from a loaded file.
					props.setProperty("Edited" + Long.toString((new Date()).getTime()),System.getProperty("user.name") + " on " + (new Date()).toString());
				}catch(Exception ex){Log.debug(ex);}
				if(!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
				Toast.makeText(ArchiveLogs.this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
				// The screen closes only after a successful write. Any failure above is logged
				// and reported to the user, and the screen stays open.
				this.finish();
			}
		}
		catch(Exception e){
			// Without this, a retry after a failed write would use /tasks/Nightly as its base
			// instead of /tasks.
			this.path = originalPath;
			Log.debug(e);
			Toast.makeText(ArchiveLogs.this, "Task Settings could not be saved", Toast.LENGTH_LONG).show();
		}
	}

	public CheckBox getClearLogsCheck(AppCompatActivity act){
		CheckBox check = (CheckBox)act.findViewById(R.id.clearlogs_check);
		// Starts unchecked so that only a stored "true" turns it on.
		check.setChecked(false);
		return check;
	}

	public void help(View v){
		new HelpFile("TaskTypes.ARCHIVE_LOGS",this);
	}
	
	public void variables(View v){
		Intent i = new Intent(ArchiveLogs.this, VariablesHelp.class);
		this.startActivity(i);
	}

}
