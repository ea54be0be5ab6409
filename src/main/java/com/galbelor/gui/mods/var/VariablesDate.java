/*
 * Lets the user create or edit a date-variable task: a variable, a value, a comparison and a task
 * to run, plus the variable's date format and an output format, kept as properties at the "path"
 * extra. onCreate looks up the widgets and calls loadData, which fills them only when path names
 * an existing task file. save checks the title, picks the target file, layers the form values over
 * any stored properties and writes them, finishing only after a successful write. help and
 * variables open help screens.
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
 * @description 		UI for Date Variable creation
 *
 */
public class VariablesDate extends AppCompatActivity {
	/**
	 * Empty, a directory (new task) or a task file (edit); save may extend it and puts it back on
	 * failure.
	 */
	String path;
	EditText titleText;
	EditText valueText;
	Spinner taskCombo;
	CommonWidgets cw;
	Spinner comparisonBox;
	AutoCompleteTextView variablesCombo;
	/**
	 * Output format, stored in parameter slot 6.
	 */
	EditText outputFormatText;
	/**
	 * Format of the variable's date value, stored in parameter slot 5.
	 */
	EditText variableFormatText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_var_variables_date_activity);

		Bundle extras = getIntent().getExtras();
		// The intent must carry a "path" extra; loadData and save call path.length() on it.
		path = extras.getString("path");

		cw = new CommonWidgets();

		titleText = cw.getTitleText(this);

		valueText = (EditText) findViewById(R.id.variable_value_text);

		variableFormatText = (EditText) findViewById(R.id.variable_format_text);

		outputFormatText = (EditText) findViewById(R.id.output_format_text);

		taskCombo = cw.getTaskToRunSpinner(this,this);	

		variablesCombo = cw.getVariableListSpinner(this, this);		

		comparisonBox = cw.getComparisonCriteriaSpinner(this,this);

		// Called after all widgets exist because it writes into each of them.
		loadData();
	}

	private void loadData(){
		// Only a non-directory path is read as an existing task; otherwise the defaults stay.
		if(path.length() != 0){
			File f = new File(path);

			if(!f.isDirectory()){

				String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");

				titleText.setText(taskTitle);

				// A stored title locks the field, so saving an edit rewrites the same file.
				if(taskTitle.length() > 0){
					titleText.setEnabled(false);
				}

				variablesCombo.setText(ReadData.getPar(path,Task.PARAMETERS[1]));
				valueText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));
				// The comparison is kept as a message key and shown translated, and save reverses
				// this with getKey, which leaves "=", "!=", ">" and "<" as shown.
				String comparison = ReadData.getPar(path,Task.PARAMETERS[3]);
				comparisonBox.setSelection(cw.getIndex(comparisonBox, Messages.getString(comparison).length() > 0 ? Messages.getString(comparison) : comparison));

				String task = ReadData.getPar(path,Task.PARAMETERS[4]);

				// The key "All.none" is shown as its translated text; save reverses this.
				if(task.equals("All.none")){
					task = Messages.getString("All.none");
				}

				taskCombo.setSelection(cw.getIndex(taskCombo, task));

				// Slots 5 and 6 are specific to this task type; slots 1 to 4 share their layout
				// with the plain variables form.
				variableFormatText.setText(ReadData.getPar(path,Task.PARAMETERS[5]));
				outputFormatText.setText(ReadData.getPar(path,Task.PARAMETERS[6]));

			}
		}		
	}

	/**
	 * Performs the task saving
	 * @param view
	 */
	public void save(View view){
		// Kept so the catch can undo the title appended for a new task, letting a retry start from
		// the original folder.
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
						// Editing starts from all stored properties, so keys this form doesn't set
						// are kept.
						props = UtilityMethods.loadProperties(path);
					}	
				}

				// Re-reads the stored comment from path, which for a new task is the just-built
				// file path.
				props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.VARIABLES_DATE"));
				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());

				props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], variablesCombo.getText().toString());
				props.setProperty(Task.PARAMETERS[2], new String(valueText.getText().toString()));
				// Stores the message key for the shown comparison; loadData translates it back.
				props.setProperty(Task.PARAMETERS[3], Messages.getKey(comparisonBox.getSelectedItem().toString()));

				String task = taskCombo.getSelectedItem().toString();

				// Maps the translated "none" entry back to its key so the saved file doesn't
				// depend on the display language.
				if(task.equals(Messages.getString("All.none"))){
					task = "All.none";
				}

				props.setProperty(Task.PARAMETERS[4], task);				

				// Parameter slots must match loadData: 5 is the variable format, 6 the output
				// format.
				props.setProperty(Task.PARAMETERS[5], new String(variableFormatText.getText().toString()));
				props.setProperty(Task.PARAMETERS[6], new String(outputFormatText.getText().toString()));

				// Audit entries are optional: an exception here is logged and the save carries on.
				try{
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					// One key per save, "Edited" plus epoch milliseconds, so the edit history
					// builds up instead of being overwritten.
					props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());

				}catch(Exception e){
					Log.debug(e);
				} 

				// A failed write becomes an exception so it reaches the shared catch, which
				// reports it and keeps the form open.
				if (!WriteData.writeTaskData(path,props)) throw new Exception("Could not write " + path);

				Toast toast = Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT);
				toast.show();
				
				// Closes only after a successful write.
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
		// The help key matches the task type stored by save.
		new HelpFile("TaskTypes.VARIABLES_DATE",this);		
	}

	/**
	 * Launches the variable help dialog
	 * @param view
	 */
	public void variables(View view){
		Intent myIntent = new Intent(this, VariablesHelp.class);
		this.startActivity(myIntent);
	}
}
