/*
 * Edits the settings of a JSON object change task, which are stored as a properties file. onCreate
 * reads the "path" extra and builds the form, and loadData fills the form only when that path
 * names an existing task file. save checks the title and then works on a Properties object: a
 * fresh one for a folder, where the title is added to path, or the one loaded from an existing
 * file. It writes the form values into it through WriteData and closes the activity. listObjects
 * parses the JSON source on a background thread and shows its object names in a dialog, and the
 * chosen name fills the object name field.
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

public class JsonObjectChange extends AppCompatActivity {

    private EditText jsonFilepathText;
    private EditText objectNameText;
    private EditText maxCharactersText;
    private EditText titleText;
    private Spinner taskCombo;
    CommonWidgets cw;

    /**
     * Holds where the task settings live: empty, a folder to create a new task in, or an existing
     * task file. save may add the title to it and puts it back if the save fails.
     */
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.mods_json_object_change_activity);

        // loadData and save call path.length() right away, so the extra is expected to be present
        // and non-null.
        path = getIntent().getExtras().getString("path");
        cw = new CommonWidgets();

        titleText = cw.getTitleText(this);
        objectNameText = (EditText) findViewById(R.id.object_name_text);
        taskCombo = cw.getTaskToRunSpinner(this, this);
        jsonFilepathText = (EditText) findViewById(R.id.filepath_or_url_text);
        maxCharactersText = (EditText)findViewById(R.id.max_characters_text);
        ImageView jsonFilepathButton = (ImageView) findViewById(R.id.json_filepath_button);
        cw.setEditTextPath(this, jsonFilepathText, jsonFilepathButton, FileChooser.FILES_ONLY);

        if (Programs.getProgram().equals("JSONitor")) {  // hide taskToRun combo for the JSONitor program
            taskCombo.setVisibility(View.GONE);
            TextView taskLabel = (TextView) findViewById(R.id.tasktorun_label);
            taskLabel.setVisibility(View.GONE);
        }

        loadData();
    }



    /**
     * An empty path or a folder means a new task, so the fields stay blank. PARAMETERS indexes 1
     * to 4 hold the file path, object name, max characters and task to run, the same slots that
     * save writes.
     */
    private void loadData() {
        if(path.length() == 0){
            return;
        }

        File f = new File(path);
        if(f.isDirectory()){
            return;
        }

        String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
        titleText.setText(taskTitle);
        // Once a title is stored it is locked, so the title that is saved stays the one the task
        // was loaded with.
        if(taskTitle.length() > 0) {
            titleText.setEnabled(false);
        }

        jsonFilepathText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
        objectNameText.setText(ReadData.getPar(path, Task.PARAMETERS[2]));
        maxCharactersText.setText(ReadData.getPar(path, Task.PARAMETERS[3]));

        // The stored key "All.none" is turned into its display text so the spinner can find the
        // entry, and save turns it back into the key.
        String task = ReadData.getPar(path, Task.PARAMETERS[4]);
        if (task.equals("All.none")){
            task = Messages.getString("All.none");
        }
        taskCombo.setSelection(cw.getIndex(taskCombo, task));
    }

    /**
     * Returns early, with nothing written and the activity still open, when the title is empty or
     * the shared title check rejects it.
     */
    public void save(View view) {

        String origPath = path;
        try{

            Properties props = new Properties();

            String titleSelected = titleText.getText().toString();
            if (titleSelected.equals("")) {
                Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
                return;
            }
            if (!UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) {
                return;
            }

            // For a folder, the task file is named after the title inside it, so a path of /tasks
            // with the title Rename becomes /tasks/Rename. For an existing file its current
            // properties are loaded, so keys this form does not set are kept.
            if (path.length() > 0) {
                File file = new File(path);
                if (file.isDirectory()) {
                    path += "/" + titleSelected;  // add Task title to path
                } else {
                    // loading the Task Properties file
                    props = UtilityMethods.loadProperties(path);
                }
            }

            // Reads the comment from the file at path after the step above and carries it into the
            // rewritten properties.
            props.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));

            props.setProperty("Task.TASK_TYPE", new String("TaskTypes.JSON_OBJECT_CHANGE"));
            props.setProperty("Task.TASK_TITLE", titleText.getText().toString());

            // PARAMETERS[0] receives the title as well as Task.TASK_TITLE.
            props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
            props.setProperty(Task.PARAMETERS[1], jsonFilepathText.getText().toString());
            props.setProperty(Task.PARAMETERS[2], objectNameText.getText().toString());
            props.setProperty(Task.PARAMETERS[3], maxCharactersText.getText().toString());
            String taskChosen = taskCombo.getSelectedItem().toString();
            // The translated "none" choice is stored as the key "All.none", the reverse of
            // loadData.
            props.setProperty(Task.PARAMETERS[4], taskChosen.equals(Messages.getString("All.none")) ? "All.none" : taskChosen);

            // add to properties file the `last modified by user` and `modified by user date`
            try {
                props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                // Each save adds a new key made of "Edited" and the current time in milliseconds,
                // so edit entries build up instead of replacing each other. A null user.name makes
                // setProperty throw, and the inner catch only logs that.
                props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + (new Date()).toString());
            } catch (Exception e) {
                Log.debug(e);
            }

            // A false result is turned into an exception so it takes the same error path as any
            // other failure.
            if (!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);

            Toast.makeText(this,"Saved Task Settings", Toast.LENGTH_SHORT).show();
            finish();

        } catch (Exception e) {
            // Any other failure is logged and reported in a toast, and the activity stays open.
            Log.debug(e);
            // Puts path back so that a folder path already extended with the title is not extended
            // a second time on the next try.
            path = origPath;
            Toast.makeText(this, "ERROR: failed to save Task Settings", Toast.LENGTH_LONG).show();
        }

    }



    /**
     * Stops before any background work when the filepath field is empty.
     */
    public void listObjects(View view) {
        final String filepath = jsonFilepathText.getText().toString();
        if (filepath.length() == 0) {
            Toast.makeText(this, "Please enter JSON filepath or URL starting with http", Toast.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<String, Integer, ArrayList<String>>(){
            // Set in doInBackground and read in onPostExecute, which shows it only when the list
            // is empty.
            String errorMessage = "";

            @Override
            public ArrayList<String> doInBackground(String... params) {
                ArrayList<String> list = new ArrayList<String>();

                JsonUtils ju = new JsonUtils();

                // A null parser means the source could not be opened or parsed, so an empty list
                // is returned along with the error text.
                JsonParser parser = ju.getJsonParser(filepath);
                if(parser == null){
                    errorMessage = "ERROR:  failed to parse JSON file. Please confirm that filepath or URL is correct, and points to a Valid JSON file.";
                    return list;
                }

                list = ju.getObjectNames(parser);
                if(list.size() == 0){
                    errorMessage = "No JSON objects found in JSON file.";
                    return list;
                }

                return list;
            }

            @Override
            protected void onPostExecute(final ArrayList<String> list) {
                // Runs on the UI thread. A non-empty list becomes a pick list whose chosen index
                // writes that name into the object name field.
                if(list.size() > 0){
                    final String[] objects   = list.toArray(new String[list.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(JsonObjectChange.this);
                    builder.setTitle("Select Object")
                            .setItems(objects, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int selectedIndex) {
                                    objectNameText.setText(objects[selectedIndex]);
                                }
                            });
                    builder.create().show();

                }else{
                    Toast.makeText(JsonObjectChange.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
