/*
 * Lets the user create or edit a variables task that compares a variable with a value and names a
 * task to run; the task is stored as properties at the "path" extra. onCreate builds the widgets
 * and then calls loadData, which fills them only when path names an existing task file. save
 * checks the title, works out the target file, layers the form values over any stored properties
 * and writes them, closing the activity only on success. help and variables open help screens.
 */
package com.galbelor.gui.mods.var;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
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
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 * @description 		UI for variables task creation
 *
 */
public class Variables extends AppCompatActivity {
	/**
	 * Empty, a directory (new task goes inside it) or a task file (edit); save may extend it and
	 * restores it on failure.
	 */
	String path;
	EditText titleText;
	EditText valueText;
	Spinner taskCombo;
	CommonWidgets cw;
	Spinner comparisonBox;
	AutoCompleteTextView variablesCombo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_var_variables_activity);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a "path" extra, since loadData and save call
		// path.length() on it.
		path = extras.getString("path");

		cw = new CommonWidgets();

		titleText = cw.getTitleText(this);

		valueText = (EditText) findViewById(R.id.variable_value_text);

		taskCombo = cw.getTaskToRunSpinner(this,this);	

		variablesCombo = cw.getVariableListSpinner(this, this);		

		comparisonBox = cw.getComparisonCriteriaSpinner(this,this);

		// Runs last because it writes into every widget found above.
		loadData();
	}

	private void loadData(){

		// An empty path or a directory means a new task, so the widgets keep their defaults.
		if(path.length() != 0){
			File f = new File(path);

			if(!f.isDirectory()){

				String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");

				titleText.setText(taskTitle);

				// A stored title disables the field, so an edit keeps the task title and save
				// writes back to the same file.
				if(taskTitle.length() > 0){
					titleText.setEnabled(false);
				}

				// Slots 1 to 4 hold variable name, value, comparison and task to run; save writes
				// the same indices, so the two must stay in step.
				variablesCombo.setText(ReadData.getPar(path,Task.PARAMETERS[1]));

				valueText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));

				// The comparison is stored as a message key and shown as its localized text. Save
				// turns it back with getKey, which leaves "=", "!=", ">" and "<" as shown.
				String comparison = ReadData.getPar(path,Task.PARAMETERS[3]);
				// If the stored key has no translated text, the raw stored value is searched for
				// instead.
				comparisonBox.setSelection(cw.getIndex(comparisonBox, Messages.getString(comparison).length() > 0 ? Messages.getString(comparison) : comparison));

				String task = ReadData.getPar(path,Task.PARAMETERS[4]);

				// "All.none" is stored as the key and shown translated; save maps it back.
				if(task.equals("All.none")){
					task = Messages.getString("All.none");
				}

				taskCombo.setSelection(cw.getIndex(taskCombo, task));
			}
		}	
	}

	/**
	 * Performs the saving of the task
	 * @param view
	 */
	public void save(View view){
		// save may append the title to path; the catch restores it so a retry starts from the same
		// folder, e.g. "/tasks" rather than "/tasks/Check".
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
						// Editing starts from the whole stored property set, so keys this form
						// never sets survive the rewrite.
						props = UtilityMethods.loadProperties(path);
					}
				}	
				props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.VARIABLES"));
				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());

				props.setProperty(Task.PARAMETERS[0],titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], variablesCombo.getText().toString());
				props.setProperty(Task.PARAMETERS[2], new String(valueText.getText().toString()));
				props.setProperty(Task.PARAMETERS[3], Messages.getKey(comparisonBox.getSelectedItem().toString()));

				String task = taskCombo.getSelectedItem().toString();

				// Turns the translated "none" entry back into its key so the stored value doesn't
				// depend on the display language.
				if(task.equals(Messages.getString("All.none"))){
					task = "All.none";
				}				
				props.setProperty(Task.PARAMETERS[4], task);

				// Audit entries sit in their own try: a failure here is only logged and the task
				// is still written.
				try{
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					// The key ends in the current epoch milliseconds, so each save adds a new
					// entry and those loaded from the file stay.
					props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());

				}catch(Exception e){
					Log.debug(e);
				} 
				
				// A false result is turned into an exception so it takes the same logged, reported
				// path as other failures.
				if (!WriteData.writeTaskData(path,props)) throw new Exception("Could not write " + path);

				Toast toast = Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT);
				toast.show();

				// The activity closes only after a successful write. Any exception above is
				// logged, shown to the user and leaves the form open with the path restored.
				this.finish();
			}
		} catch (Exception e) {
			Log.debug(e);
			path = originalPath;
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * Launches the help dialog
	 * @param view
	 */
	public void help(View view){
		// The help key matches the task type written by save.
		new HelpFile("TaskTypes.VARIABLES",this);
	}

	/**
	 * Launches the variable help dialog
	 * @param view
	 */
	public void variables(View view){
		// Opens the variable help screen on top; this form stays open beneath it.
		Intent myIntent = new Intent(this, VariablesHelp.class);
		this.startActivity(myIntent);
	}

}
