/*
 * Edits the settings of a JSON array change task, which are kept as a properties file. onCreate
 * binds the widgets, hides the task-to-run choice when the program is "JSONitor", and then calls
 * loadData. loadData fills the fields from an existing task file. save writes the fields back, and
 * listArrays lets the user pick an array name read from the JSON source. The shared path field
 * decides the mode: a directory means a new task, a file means an edit.
 */
package com.galbelor.gui.mods.json;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

public class JsonArrayChange extends AppCompatActivity {

	/**
	 * Holds either a directory, under which save creates a new task named by its title, or an
	 * existing task file being edited; save may extend it and restores it on failure.
	 */
	String path;
	CommonWidgets cw;
	private EditText titleText;
	private EditText jsonFilepathText;
	private EditText arrayNameText;
	private EditText maxCharactersText;
	private Spinner taskCombo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_json_array_change_activity);

		// Requires the launching intent to carry a "path" extra; loadData and save both call
		// methods on it without a null check.
		path = this.getIntent().getExtras().getString("path"); 
		
		cw = new CommonWidgets();
		titleText = cw.getTitleText(this);

		arrayNameText = (EditText) findViewById(R.id.array_name_text);

		taskCombo = cw.getTaskToRunSpinner(this, this);

		jsonFilepathText = (EditText) findViewById(R.id.filepath_or_url_text); 
		maxCharactersText = (EditText) findViewById(R.id.max_characters_text); 
		ImageView jsonFilepathButton = (ImageView) findViewById(R.id.json_filepath_button);

		cw.setEditTextPath(this, jsonFilepathText, jsonFilepathButton, FileChooser.FILES_ONLY);		

		// Only the visibility changes here; save still reads the hidden spinner's selection, so it
		// keeps whatever loadData selected.
		if (Programs.getProgram().equals("JSONitor")) {
		    taskCombo.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.tasktorun_label);
			tv.setVisibility(View.GONE);
		}
		
		// Runs last because it writes into every widget bound above.
		loadData();
	}


	/**
	 * Leaves the form blank for a new task (empty path or a directory). The parameter slots read
	 * here (1 file path, 2 array name, 3 max characters, 4 task to run) must match the slots save
	 * writes.
	 */
	private void loadData() {

		if (path.length() == 0)
			return;

		File f = new File(path);

		if (f.isDirectory())
			return;

		String s = ReadData.getPar(path, "Task.TASK_TITLE");
		titleText.setText(s);
		// Locks a loaded title so an edit cannot rename the task; the title only shapes the file
		// path when a new task is saved into a directory.
		if (s.length() > 0) 
			titleText.setEnabled(false);

		// load filepath
		s = ReadData.getPar(path, Task.PARAMETERS[1]);
		jsonFilepathText.setText(s);

		// load name
		s = ReadData.getPar(path, Task.PARAMETERS[2]);
		arrayNameText.setText(s);
		
		// load max characters
		s = ReadData.getPar(path, Task.PARAMETERS[3]);
		maxCharactersText.setText(s);				

		// load task to run
		s = ReadData.getPar(path, Task.PARAMETERS[4]);
		// save stores the key "All.none" rather than its translated text, so the key is translated
		// back before the spinner is searched by display text.
		if (s.equals("All.none"))
			s = Messages.getString("All.none");
		taskCombo.setSelection(cw.getIndex(taskCombo, s));
	}


	public void save(View view) {
		// Kept so a failed save can undo the directory-to-file change below; without it a retry
		// would append the title twice, e.g. "/tasks/Daily/Daily".
		String origPath = path;
		try{

			Properties props = new Properties();

			String titleSelected = titleText.getText().toString();
			// An empty title only shows a toast; nothing is written and the activity stays open.
			if (titleSelected.equals("")) {
				Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
			} else {
				if (!UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true))
					return;

				// For a directory the new file path is built from the title, e.g. "/tasks" and
				// "Daily" give "/tasks/Daily". For an existing file its properties are loaded
				// first, so keys not set below, such as earlier "Edited…" entries, survive the
				// rewrite.
				if (path.length() > 0) {
					File f = new File(path);
					if (f.isDirectory()) 
						path = path + "/" + titleSelected; 
					else
						props = UtilityMethods.loadProperties(path);
				}

				props.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.JSON_ARRAY_CHANGE"));

				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
				// Slot 0 carries the title as well as Task.TASK_TITLE, so both stay equal.
				props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], jsonFilepathText.getText().toString());
				props.setProperty(Task.PARAMETERS[2], arrayNameText.getText().toString());
				props.setProperty(Task.PARAMETERS[3], maxCharactersText.getText().toString());
				String taskChosen = taskCombo.getSelectedItem().toString();
				// Stores the language-independent key instead of the translated "none" text, which
				// loadData reverses.
				props.setProperty(Task.PARAMETERS[4], taskChosen.equals(Messages.getString("All.none")) ? "All.none" : taskChosen);

				// The editor details are kept apart so a failure here is only logged and the save
				// still goes ahead.
				try {
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));					
					// Each save adds a new key built from the current milliseconds, so an edited
					// file builds up one entry per save.
					props.setProperty("Edited" + Long.toString(new Date().getTime()),  System.getProperty("user.name") + " on " + new Date().toString());
				} catch (Exception ex) {Log.debug(ex);}

				// A false return is turned into an exception so the outer handler logs it,
				// restores path and shows the failure toast.
				if (!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
				
				Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
				finish();
			}
		}catch(Exception e){Log.debug(e); path = origPath; Toast.makeText(this, "Failed to save Task Settings", Toast.LENGTH_LONG).show();}
	}


	/**
	 * Reads the JSON on a background thread, since the source may be a URL, and offers the array
	 * names it finds in a pick list.
	 */
	public void listArrays(View view) {
		// Captured by the background task, so later edits to the field do not affect a read
		// already running.
		final String filepath = jsonFilepathText.getText().toString();
		if (filepath.length() == 0) {
			Toast.makeText(this, "Please enter JSON filepath or URL starting with http", Toast.LENGTH_LONG).show();
		} else {
			AsyncTask<String, Integer, ArrayList<String>> x = new AsyncTask<String, Integer, ArrayList<String>>() {

				// Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards
				// on the UI thread; it is only shown when the returned list is empty.
				String errorMessage = "";
				
				public ArrayList<String> doInBackground(String... params) {
					ArrayList<String> arrayNamesList = new ArrayList<>();

					JsonUtils ju = new JsonUtils();
					JsonParser jp = ju.getJsonParser(filepath);

					if (jp == null) {
						errorMessage = "ERROR:  failed to parse JSON file. Please confirm that filepath or URL is correct, and points to a Valid JSON file.";
					} else {

						ArrayList<String> arrayNames = ju.getArrayNames(jp);
						
						if (arrayNames.size() == 0) {
							errorMessage = "No JSON arrays found in JSON file.";
						} else {
							arrayNamesList.addAll(arrayNames);
						}
					}
					return arrayNamesList;
				}

				protected void onPostExecute(ArrayList<String> arrayNamesList) {
					if (arrayNamesList.size() > 0) {
						// Final so the click listener can index it with the position the user
						// taps.
						final String[] arrays = arrayNamesList.toArray(new String[arrayNamesList.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(JsonArrayChange.this);
						builder.setTitle("Select Array")
						.setItems(arrays, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								arrayNameText.setText(arrays[which]);
							}
						});

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} else {
						Toast.makeText(JsonArrayChange.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			};
			// No arguments are passed; doInBackground ignores params and uses the captured
			// filepath.
			x.execute();
		}
	}
}
