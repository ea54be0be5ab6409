/*
 * Lets the user create or edit a variable extract task, which pairs a variable name with a regular
 * expression and is stored as properties at the "path" extra. onCreate finds the widgets and calls
 * loadData, which fills them only when path is an existing task file. save validates the title,
 * chooses the target file, layers the form values over any stored properties and writes them. help
 * and variables open help screens.
 */
package com.galbelor.gui.mods.var;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class VariablesExtract extends AppCompatActivity {

	/**
	 * Empty, a directory where a new task is created, or an existing task file; save may extend it
	 * and restores it on failure.
	 */
	String path;
	EditText titleText;
	/**
	 * Regular expression text, stored in parameter slot 2.
	 */
	EditText regexText;
	CommonWidgets cw;
	AutoCompleteTextView variablesCombo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_var_variables_extract_activity);
		
		Bundle extras = getIntent().getExtras();
		// The intent must carry a "path" extra, as loadData and save call path.length() on it.
		path = extras.getString("path");
		
		cw = new CommonWidgets();

		titleText = cw.getTitleText(this);
	
		regexText = (EditText) findViewById(R.id.regex_text);
		
		variablesCombo = cw.getVariableListSpinner(this,this);
		
		loadData();
	}

	private void loadData(){
		// An empty path or a directory means a new task, so nothing is loaded.
		if(path.length() != 0){
			File f = new File(path);

			if(!f.isDirectory()){

				String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");

				titleText.setText(taskTitle);

				// A stored title disables editing it, so the task keeps its file name on save.
				if(taskTitle.length() > 0){
					titleText.setEnabled(false);
				}

				// Slot 1 is the variable name and slot 2 the regex; save uses the same indices.
				variablesCombo.setText(ReadData.getPar(path,Task.PARAMETERS[1]));
				
				regexText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));

			}
		}
	}
	
	public void save(View view){
		// Kept because a new task's path gains "/" plus the title below; the catch restores it so
		// a retry doesn't build on the changed path.
		String originalPath = path;
		try {						
			Properties props = new Properties();

			String titleSelected = titleText.getText().toString();

			if(titleSelected.equals("")){
				Toast toast = Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG);
				toast.show();		
			}else if(UtilityMethodsGui.checkValidTitle(this,titleSelected,path, true)){
				//check to see if directory and then append new task name to path var
				if(path.length() > 0){
					File file = new File(path);
					if(file.isDirectory()){
						path = path + "/" + titleSelected;
					}else{
						// An edit starts from all stored properties so unrelated keys are kept.
						props = UtilityMethods.loadProperties(path);
					}
				}
				props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.VARIABLES_EXTRACT"));
				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());

				// Slot 0 repeats the title alongside the Task.TASK_TITLE key.
				props.setProperty(Task.PARAMETERS[0],titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], variablesCombo.getText().toString());
				props.setProperty(Task.PARAMETERS[2], new String(regexText.getText().toString()));

				// Audit entries are best-effort: a failure is logged and the write still happens.
				try{
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					// Keyed by epoch milliseconds so every save adds its own "Edited" entry.
					props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());

				}catch(Exception e){
					Log.debug(e);
				} 

				// A failed write is raised as an exception so the catch reports it and keeps the
				// form open.
				if (!WriteData.writeTaskData(path,props)) throw new Exception("Could not write " + path);

				Toast toast = Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT);
				toast.show();
				
				// Reached only after the write succeeds. An exception is logged and reported and the form
				// stays open.
				this.finish();
			}
		} catch (Exception e) {
			Log.debug(e);
			path = originalPath;
			Toast.makeText(this, "Task Settings were not saved", Toast.LENGTH_LONG).show();
		} 

	}
	
	public void help(View view){
		// Help key matches the task type written by save.
		new HelpFile("TaskTypes.VARIABLES_EXTRACT",this);	
	}
	
	public void variables(View view){
		// Opens the variable help screen above this form.
		Intent myIntent = new Intent(this, VariablesHelp.class);
		this.startActivity(myIntent);
	}

}
