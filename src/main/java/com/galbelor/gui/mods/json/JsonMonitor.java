/*
 * Edits the settings of a JSON monitor task, which are kept as a properties file. The task
 * compares a JSON field's value with an entered value. onCreate binds the widgets and fills two
 * spinners from the static option lists. It hides the task-to-run choice for "JSONitor", then
 * loadData fills the form from an existing task file. save writes the settings back, storing the
 * comparison as a message key. listFields reads the JSON source in the background so a field name
 * can be picked. A directory path creates a new task under its title; a file path rewrites that
 * file.
 */
package com.galbelor.gui.mods.json;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.json.JsonMonitorTask;
import com.galbelor.engine.mods.json.JsonUtils;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.FileChooser;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class JsonMonitor extends AppCompatActivity {

	/**
	 * Directory for a new task or the task file being edited; save may append the title and puts
	 * it back on failure.
	 */
	String path;
	CommonWidgets cw;
	private EditText titleText;
	private EditText fieldNameText;
	private EditText jsonFilepathText;
	private Spinner taskCombo;
	private EditText valueText;
	private Spinner comparisonOptionsCombo;
	private Spinner fieldComparisonOptionsCombo;
	/**
	 * Built once when the class is loaded, so the translated texts come from the language active
	 * at that moment. The first six are translated messages and the last four are plain symbols;
	 * save and loadData turn between these and their keys.
	 */
	public static String[] comparisonOptionsItems = { Messages.getString("VariablesTask.OLDER_THAN"), Messages.getString("VariablesTask.NEWER_THAN"), Messages.getString("VariablesTask.EQUALS"), Messages.getString("VariablesTask.CONTAINS"),
		Messages.getString("VariablesTask.STARTS_WITH"), Messages.getString("VariablesTask.ENDS_WITH"), "=", "!=", ">", "<" };
	/**
	 * The field options come straight from the monitor task's constants and are stored as shown,
	 * with no key mapping.
	 */
	public static String[] fieldOptionItems = { JsonMonitorTask.ANY, JsonMonitorTask.ALL, JsonMonitorTask.FIRST, JsonMonitorTask.LAST };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_json_monitor_activity);

		// Needs a "path" extra on the launching intent; its absence is not handled here.
		path = this.getIntent().getExtras().getString("path"); 
		
		cw = new CommonWidgets();
		titleText = cw.getTitleText(this);

		fieldNameText = (EditText) findViewById(R.id.field_name_text);

		taskCombo = cw.getTaskToRunSpinner(this, this);

		jsonFilepathText = (EditText) findViewById(R.id.filepath_or_url_text); 
		valueText = (EditText) findViewById(R.id.comparison_value_text); 

		ImageView jsonFilepathButton = (ImageView) findViewById(R.id.json_filepath_button);

		cw.setEditTextPath(this, jsonFilepathText, jsonFilepathButton, FileChooser.FILES_ONLY);		

		// Each spinner shows its static list in order; loadData later selects entries by matching
		// text, not by position.
		fieldComparisonOptionsCombo = (Spinner) findViewById(R.id.field_comparison_options_spinner);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fieldOptionItems);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fieldComparisonOptionsCombo.setAdapter(adapter2);

		comparisonOptionsCombo = (Spinner) findViewById(R.id.comparison_options_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, comparisonOptionsItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		comparisonOptionsCombo.setAdapter(adapter);		
		
		// Only hides the widgets; save still stores the spinner's selection.
		if (Programs.getProgram().equals("JSONitor")) {
		    taskCombo.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.tasktorun_label);
			tv.setVisibility(View.GONE);
		}

		loadData();
	}


	/**
	 * Leaves the form empty for an empty path or a directory. Slot order must match save: 1 file
	 * path, 2 field name, 3 value, 4 comparison key, 5 field option, 6 task to run.
	 */
	private void loadData() {

		if (path.length() == 0)
			return;

		File f = new File(path);

		if (f.isDirectory())
			return;

		String s = ReadData.getPar(path, "Task.TASK_TITLE");
		titleText.setText(s);
		// Locks a loaded title so editing cannot change which file is written.
		if (s.length() > 0) 
			titleText.setEnabled(false);

		// load filepath
		s = ReadData.getPar(path, Task.PARAMETERS[1]);
		jsonFilepathText.setText(s);

		// load field name
		s = ReadData.getPar(path, Task.PARAMETERS[2]);
		fieldNameText.setText(s);
		
		// load value
		s = ReadData.getPar(path, Task.PARAMETERS[3]);
		valueText.setText(s);
		
		// load comparison options
		s = ReadData.getPar(path, Task.PARAMETERS[4]);
		// The file holds the message key written by save. It is translated back to the shown text
		// before the index lookup; "=", "!=", ">" and "<" have no key and are stored as shown.
		comparisonOptionsCombo.setSelection(cw.getIndex(comparisonOptionsCombo, Messages.getString(s).length() > 0 ? Messages.getString(s) : s));

		// load field comparison options
		s = ReadData.getPar(path, Task.PARAMETERS[5]);
		// Stored as its plain text, so it is looked up directly.
		fieldComparisonOptionsCombo.setSelection(cw.getIndex(fieldComparisonOptionsCombo, s));
		
		// load task to run
		s = ReadData.getPar(path, Task.PARAMETERS[6]);
		// The key "All.none" is turned into its shown text so the lookup by text can find it.
		if (s.equals("All.none"))
			s = Messages.getString("All.none");
		taskCombo.setSelection(cw.getIndex(taskCombo, s));
	}


	public void save(View view) {
		// Lets the catch block undo a path already extended with the title, so a retry does not
		// build "dir/title/title".
		String origPath = path;
		try{

			Properties props = new Properties();

			String titleSelected = titleText.getText().toString();
			// With no title the user only gets a toast; nothing is saved.
			if (titleSelected.equals("")) {
				Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
			} else {
				if (!UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true))
					return;

				// A directory gets the title appended to form the new file, e.g. "/tasks" and
				// "Watch" give "/tasks/Watch". An existing file is loaded so that keys not set
				// below are kept.
				if (path.length() > 0) {
					File f = new File(path);
					if (f.isDirectory()) 
						path = path + "/" + titleSelected; 
					else
						props = UtilityMethods.loadProperties(path);
				}

				props.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.JSON_MONITOR"));

				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], jsonFilepathText.getText().toString());
				props.setProperty(Task.PARAMETERS[2], fieldNameText.getText().toString());
				props.setProperty(Task.PARAMETERS[3], valueText.getText().toString());
				// Turns the shown comparison text back into its message key, the reverse of the
				// lookup in loadData.
				props.setProperty(Task.PARAMETERS[4], Messages.getKey((comparisonOptionsCombo.getSelectedItem().toString())));
				props.setProperty(Task.PARAMETERS[5], fieldComparisonOptionsCombo.getSelectedItem().toString());
				String taskChosen = taskCombo.getSelectedItem().toString();
				// Saves the key "All.none" instead of its translated text so the file reads the
				// same in any language.
				props.setProperty(Task.PARAMETERS[6], taskChosen.equals(Messages.getString("All.none")) ? "All.none" : taskChosen);

				// Recording the editor may fail without stopping the save; the error is only
				// logged.
				try {
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));					
					// The millisecond time in the key adds a new entry on every save, so edit
					// records pile up in the file.
					props.setProperty("Edited" + Long.toString(new Date().getTime()),  System.getProperty("user.name") + " on " + new Date().toString());
				} catch (Exception ex) {Log.debug(ex);}

				// A false result becomes an exception so the handler below logs it, restores path
				// and shows the failure toast.
				if (!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
				
				Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
				finish();
			}
		}catch(Exception e){Log.debug(e); path = origPath; Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();}
	}


	/**
	 * Runs the parse in the background because the source may be a URL. A non-empty list opens a
	 * dialog that fills the field name; otherwise errorMessage is shown.
	 */
	public void listFields(View view) {
		final String filepath = jsonFilepathText.getText().toString();
		if (filepath.length() == 0) {
			Toast.makeText(this, "Please enter JSON filepath or URL starting with http", Toast.LENGTH_LONG).show();
		} else {
			AsyncTask<String, Integer, ArrayList<String>> x = new AsyncTask<String, Integer, ArrayList<String>>() {

				// Written only when parsing fails or no fields are found; onPostExecute reads it
				// after doInBackground ends.
				String errorMessage = "";
				
				public ArrayList<String> doInBackground(String... params) {
					ArrayList<String> fieldNamesList = new ArrayList<>();

					JsonUtils ju = new JsonUtils();
					JsonParser jp = ju.getJsonParser(filepath);

					if (jp == null) {
						errorMessage = "ERROR:  failed to parse JSON file. Please confirm that filepath or URL is correct, and points to a Valid JSON file.";
					} else {

						ArrayList<String> fieldNames = ju.getFieldNames(jp);
						
						if (fieldNames.size() == 0) {
							errorMessage = "No JSON fields found in JSON file.";
						} else {
							fieldNamesList.addAll(fieldNames);
						}
					}
					return fieldNamesList;
				}

				protected void onPostExecute(ArrayList<String> fieldNamesList) {
					if (fieldNamesList.size() > 0) {
						// Final so the click listener can map the tapped position back to a name.
						final String[] fields = fieldNamesList.toArray(new String[fieldNamesList.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(JsonMonitor.this);
						builder.setTitle("Select Field")
						.setItems(fields, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								fieldNameText.setText(fields[which]);
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} else {
						Toast.makeText(JsonMonitor.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			};
			// Takes no parameters; the background step uses the captured filepath.
			x.execute();
		}
	}
}
