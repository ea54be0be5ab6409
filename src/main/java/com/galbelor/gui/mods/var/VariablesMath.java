/*
 * Lets the user create or edit a variable math task: a source variable, an operation chosen from a
 * list, a number and the name of a result variable, stored as properties at the "path" extra.
 * onCreate finds the widgets, fills the operation spinner from VariablesMathTask.actionItems and
 * calls loadData, which copies stored values in only when path is an existing task file. save
 * validates the title, resolves the target file, layers the form values over any stored properties
 * and writes them, closing only after a successful write. help and variables open help screens.
 */
package com.galbelor.gui.mods.var;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.VariablesMathTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class VariablesMath extends AppCompatActivity {

	/**
	 * Empty, a directory for a new task or an existing task file; save may append the title and
	 * restores it on failure.
	 */
	String path;
	EditText titleText;
	/**
	 * Operand, stored in parameter slot 3.
	 */
	EditText numberText;
	/**
	 * Name of the result variable, stored in parameter slot 4.
	 */
	EditText newVariableText;
	CommonWidgets cw;
	AutoCompleteTextView variablesCombo;
	/**
	 * Operation picker; its item text is stored as is, with no message-key translation.
	 */
	Spinner actionCombo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_var_variables_math_activity);

		Bundle extras = getIntent().getExtras();
		// The intent must carry a "path" extra, since loadData and save call path.length() on it.
		path = extras.getString("path");

		cw = new CommonWidgets();

		titleText = cw.getTitleText(this);

		numberText = (EditText) findViewById(R.id.value_text);

		newVariableText = (EditText) findViewById(R.id.new_variable_name_text);

		variablesCombo = cw.getVariableListSpinner(this, this);

		actionCombo = (Spinner) findViewById(R.id.function_spinner);    
		// The spinner lists VariablesMathTask.actionItems, so a stored operation is matched
		// against the same list it was saved from.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, VariablesMathTask.actionItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionCombo.setAdapter(adapter);

		// Runs after the spinner's adapter is set, because it selects an item in it.
		loadData();
	}

	private void loadData(){
		// An empty path or a directory is a new task, so nothing is loaded.
		if(path.length() != 0){
			File f = new File(path);

			if(!f.isDirectory()){

				String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");

				titleText.setText(taskTitle);

				if(taskTitle.length() > 0){
					// A stored title is locked, so saving an edit writes back to the same task
					// file.
					titleText.setEnabled(false);
				}

				variablesCombo.setText(ReadData.getPar(path,Task.PARAMETERS[1]));

				// Selects the stored operation by looking up its text in the spinner items.
				actionCombo.setSelection(cw.getIndex(actionCombo, ReadData.getPar(path,Task.PARAMETERS[2])));

				// Slot 3 is the operand and slot 4 the result variable, matching save.
				numberText.setText(ReadData.getPar(path,Task.PARAMETERS[3]));

				newVariableText.setText(ReadData.getPar(path,Task.PARAMETERS[4]));

			}
		}

	}

	public void save(View view){
		// Kept because a new task's path gets "/" plus the title appended; the catch restores it
		// so a retry starts over.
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
						// An edit starts from every stored property, so keys this form doesn't
						// write are kept.
						props = UtilityMethods.loadProperties(path);
					}
				}
				props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.VARIABLES_MATH"));
				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());

				props.setProperty(Task.PARAMETERS[0],titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], variablesCombo.getText().toString());
				// Saves the operation's displayed text, which loadData later looks up to select it
				// again.
				props.setProperty(Task.PARAMETERS[2], new String(actionCombo.getSelectedItem().toString()));

				props.setProperty(Task.PARAMETERS[3], new String(numberText.getText().toString()));

				props.setProperty(Task.PARAMETERS[4], new String(newVariableText.getText().toString()));

				// Audit entries are best-effort: an exception is logged and the write goes ahead.
				try{
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					// A new "Edited" key with epoch milliseconds is added each save, so earlier
					// entries loaded from the file remain.
					props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());

				}catch(Exception e){
					Log.debug(e);
				} 

				// A false return is raised as an exception so the catch reports it and keeps the
				// form open.
				if (!WriteData.writeTaskData(path,props)) throw new Exception("Could not write " + path);

				Toast toast = Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT);
				toast.show();
				
				// Runs only after a successful write. Any exception above is logged and reported,
				// and the form stays open with the path restored.
				this.finish();
			}
		} catch (Exception e) {
			Log.debug(e);
			path = originalPath;
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		} 
	}

	public void help(View view){
		// Help key matches the task type written by save.
		new HelpFile("TaskTypes.VARIABLES_MATH",this);		
	}

	public void variables(View view){
		// Opens the variable help screen on top of this form.
		Intent myIntent = new Intent(this, VariablesHelp.class);
		this.startActivity(myIntent);
	}

}
