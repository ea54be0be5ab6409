/*
 * Lets the user create or edit a variable manipulation task: a source variable, find text,
 * replacement text and a new variable name, stored as properties at the "path" extra. onCreate
 * looks up the widgets and calls loadData, which copies stored values into them only when path is
 * an existing task file. save validates the title, resolves the target file, layers the form
 * values over any stored properties and writes them, finishing only on success. help and variables
 * open help screens.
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

public class VariablesManipulate extends AppCompatActivity {
	/**
	 * Empty, a directory (create a new task there) or a task file (edit it); save may append the
	 * title and restores the old value on failure.
	 */
	String path;
	EditText titleText;
	/**
	 * Text to find, parameter slot 2.
	 */
	EditText findText;
	/**
	 * Replacement text, parameter slot 3.
	 */
	EditText replaceText;
	/**
	 * Name of the variable to create, parameter slot 4.
	 */
	EditText newVariableText;
	CommonWidgets cw;
	AutoCompleteTextView variablesCombo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_var_variables_manipulate_activity);

		Bundle extras = getIntent().getExtras();
		// The intent must carry a "path" extra; both loadData and save call path.length() on it.
		path = extras.getString("path");

		cw = new CommonWidgets();

		titleText = cw.getTitleText(this);

		findText = (EditText) findViewById(R.id.find_string_text);

		replaceText = (EditText) findViewById(R.id.replace_string_text);

		newVariableText = (EditText) findViewById(R.id.new_variable_name_text);

		variablesCombo = cw.getVariableListSpinner(this, this);

		// Must run after the widgets are found, since it fills them.
		loadData();
	}


	private void loadData(){
		// A new task (empty path or directory) starts with blank fields.
		if(path.length() != 0){
			File f = new File(path);

			if(!f.isDirectory()){

				String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");

				titleText.setText(taskTitle);

				if(taskTitle.length() > 0){
					// A stored title locks the field so saving an edit overwrites the same task
					// file.
					titleText.setEnabled(false);
				}

				// Slots 1 to 4 are variable, find, replace and new name, matching the indices save
				// writes.
				variablesCombo.setText(ReadData.getPar(path,Task.PARAMETERS[1]));

				findText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));

				replaceText.setText(ReadData.getPar(path,Task.PARAMETERS[3]));

				newVariableText.setText(ReadData.getPar(path,Task.PARAMETERS[4]));

			}
		}

	}
	public void save(View view){
		// Saved because a new task's path has the title appended; the catch puts it back so a
		// retry starts from the original folder.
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
						// An edit begins with every stored property, so keys not set by this form
						// are preserved.
						props = UtilityMethods.loadProperties(path);
					}
				}
				// Carries the comment over from the file at path so this form does not lose it.
				props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.VARIABLES_MANIPULATE"));
				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());

				// Slot 0 duplicates the title next to Task.TASK_TITLE.
				props.setProperty(Task.PARAMETERS[0],titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], variablesCombo.getText().toString());
				// Slots 2 to 4 must match loadData: find text, replacement and new variable name.
				props.setProperty(Task.PARAMETERS[2], new String(findText.getText().toString()));

				props.setProperty(Task.PARAMETERS[3], new String(replaceText.getText().toString()));

				props.setProperty(Task.PARAMETERS[4], new String(newVariableText.getText().toString()));

				// Audit entries are optional: an exception here is logged and the task is still
				// written.
				try{
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					// The key is "Edited" plus epoch milliseconds, so each save records a separate
					// entry.
					props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());

				}catch(Exception e){
					Log.debug(e);
				} 

				// A failed write is raised as an exception so it goes through the catch that
				// reports it.
				if (!WriteData.writeTaskData(path,props)) throw new Exception("Could not write " + path);

				Toast toast = Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT);
				toast.show();
				
				// Closes only when the write succeeded. Failures above are logged, reported and
				// leave the form open with the path restored.
				this.finish();
			}
		} catch (Exception e) {
			Log.debug(e);
			path = originalPath;
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		} 
	}

	public void help(View view){
		// Help key matches the task type that save stores.
		new HelpFile("TaskTypes.VARIABLES_MANIPULATE",this);		
	}

	public void variables(View view){
		// Opens the variable help screen above this form.
		Intent myIntent = new Intent(this, VariablesHelp.class);
		this.startActivity(myIntent);
	}	

}
