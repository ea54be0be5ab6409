package com.galbelor.gui.mods.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Editor screen for a directory loop task. Load and save must use the same Task.PARAMETERS
 * indexes: 0 title, 1 directory, 2 file filter, 3 file-exists flag, 4 file-length flag, 5 length
 * criterion, 6 length value, 7 file-date flag, 8 date comparison type, 9 date value, 10 date
 * period, 11 sort order, 12 maximum loops, 13 delay, 14 task to run, 15 sort type, 16 include
 * subdirectories.
 */
public class DirectoryLoop extends AppCompatActivity {
    CommonWidgets cw;
    String path = "";

    EditText titleText;
    EditText dirText;
    EditText fileFilterText;
    EditText maxLoopsText;
    EditText delayText;
    Spinner taskCombo;
    Spinner fileLengthCombo;
    Spinner sortOrderCombo;
    Spinner sortTypeCombo;
    Spinner fileDateCombo1;
    Spinner fileDateCombo2;
    CheckBox fileExistsRadio;
    CheckBox fileLengthRadio;
    CheckBox fileDateRadio;
    CheckBox includeSubdirectoriesCheckbox;
    EditText fileLengthText;
    EditText fileDateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_monitor_directory_loop_activity);
        // Get the Intent that started this activity and extract path
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The starting intent must carry a "path" extra. An empty path leaves the form blank. A
        // directory path means save creates a new task inside that directory.
        path = extras.getString("path");
        cw = new CommonWidgets();
        // Reference the widgets
        titleText = cw.getTitleText(this);
        dirText = cw.getGenericPathText(this);
        // Set to the generic label.
        cw.setGenericPathLabel(this, "Directory Path");
        fileFilterText = cw.getFileFilterText(this);
        fileLengthText = (EditText) findViewById(R.id.filesizevalue_text);
        fileDateText = (EditText) findViewById(R.id.filedatevalue_text);
        maxLoopsText = (EditText) findViewById(R.id.maximum_loops_text);
        delayText = (EditText) findViewById(R.id.loop_delay_text);
        taskCombo = cw.getTaskToRunSpinner(this, this);
        sortTypeCombo = cw.getSortTypeSpinner(this, this);
        sortOrderCombo = cw.getSortOrderSpinner(this, this);
        fileLengthCombo = cw.getFileLengthSpinner(this, this);
        fileDateCombo1 = cw.getFileDateComparisonTypeSpinner(this, this);
        fileDateCombo2 = cw.getFileDateComparisonPeriodSpinner(this, this);
        includeSubdirectoriesCheckbox = (CheckBox) findViewById(R.id.includedir_check);
        fileExistsRadio = (CheckBox) findViewById(R.id.fileexists_check);
        fileLengthRadio = (CheckBox) findViewById(R.id.filesize_check);
        fileDateRadio = (CheckBox) findViewById(R.id.filedate_check);
        // The three condition boxes act as a radio group. Checking one clears the other two, and
        // unchecking one while no other is checked checks a fallback: exists falls back to date,
        // length to exists, and date to length. Any setChecked call that changes a box fires that box's own listener, so one
        // change can ripple through all three.
        fileExistsRadio.
                setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            fileLengthRadio.setChecked(false);
                            fileDateRadio.setChecked(false);
                        } else if (!fileLengthRadio.isChecked() && !fileDateRadio.isChecked())
                            fileDateRadio.setChecked(true);
                    }
                });

        fileLengthRadio.
                setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            fileExistsRadio.setChecked(false);
                            fileDateRadio.setChecked(false);
                        } else if (!fileExistsRadio.isChecked() && !fileDateRadio.isChecked())
                            fileExistsRadio.setChecked(true);
                    }
                });

        fileDateRadio.
                setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            fileLengthRadio.setChecked(false);
                            fileExistsRadio.setChecked(false);
                        } else if (!fileLengthRadio.isChecked() && !fileExistsRadio.isChecked())
                            fileLengthRadio.setChecked(true);
                    }
                });
        loadData();
    }

    /**
     * Load parameters for the selected command
     */
    private void loadData() {
        // Nothing to load for an empty path or a directory; the form stays blank.
        if (path.length() == 0) {
            return;
        }
	  /* If a directory was selected from the tree dialog then return */	
        File file = new File(path);
        if (file.isDirectory()) {
            return;
        }	
	  /*
	   * Get data stored in the node
	   */
        String title = ReadData.getPar(path, "Task.TASK_TITLE");
        titleText.setText(title);
        /* If title is not empty then set it non editable */
        if (title.length() > 0) {
            // A stored title is locked because, for a new task, save builds the file name from the
            // title.
            titleText.setEnabled(false);
        }
        ///////////////////////////////////////////////
        // Fill in the parameters
        ///////////////////////////////////////////////
        dirText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
        fileFilterText.setText(ReadData.getPar(path, Task.PARAMETERS[2]));
        // Only "true" checks a box; a stored "false" never unchecks one. Each check fires the
        // listeners set up in onCreate, so the order exists, length, date decides which box ends
        // up checked.
        if (ReadData.getPar(path, Task.PARAMETERS[3]).equals("true")) {
            fileExistsRadio.setChecked(true);
        }
        if (ReadData.getPar(path, Task.PARAMETERS[4]).equals("true")) {
            fileLengthRadio.setChecked(true);
        }
        // Criteria, comparison types and sort settings are stored as message keys and shown as
        // their text. Save reverses this with Messages.getKey.
        fileLengthCombo.setSelection(cw.getIndex(fileLengthCombo, Messages
                .getString(ReadData.getPar(path, Task.PARAMETERS[5]))));
        fileLengthText.setText(ReadData.getPar(path, Task.PARAMETERS[6]));

        if (ReadData.getPar(path, Task.PARAMETERS[7]).equals("true")) {
            fileDateRadio.setChecked(true);
        }
        fileDateCombo1.setSelection(cw.getIndex(fileDateCombo1, Messages
                .getString(ReadData.getPar(path, Task.PARAMETERS[8]))));
        fileDateText.setText(ReadData.getPar(path, Task.PARAMETERS[9]));
        fileDateCombo2.setSelection(cw.getIndex(fileDateCombo2, Messages
                .getString(ReadData.getPar(path, Task.PARAMETERS[10]))));

        sortOrderCombo.setSelection(cw.getIndex(sortOrderCombo, Messages
                .getString(ReadData.getPar(path, Task.PARAMETERS[11]))));
        maxLoopsText.setText(ReadData.getPar(path, Task.PARAMETERS[12]));
        delayText.setText(ReadData.getPar(path, Task.PARAMETERS[13]));
        String token = ReadData.getPar(path, Task.PARAMETERS[14]);
        // "All.none" is stored as a message key but shown as its translated text, so it is mapped
        // before the spinner lookup.
        if (token.equals("All.none")) {
            token = Messages.getString("All.none");
        }
        taskCombo.setSelection(cw.getIndex(taskCombo, token));

        sortTypeCombo.setSelection(cw.getIndex(sortTypeCombo, Messages
                .getString(ReadData.getPar(path, Task.PARAMETERS[15]))));
        if (ReadData.getPar(path, Task.PARAMETERS[16]).equals("true")) {
            includeSubdirectoriesCheckbox.setChecked(true);
        }
    }

    /**
     * Save data structure for this node - TaskTypes.DIRECTORY_LOOP
     *
     */
    public void save(View v) {
        String origPath = path;
        try {
            // Flags are written with Boolean.toString as "true" or "false", which loadData
            // matches. Maximum loops, delay, size and date values are stored exactly as typed,
            // with no check here.
            Properties task = new Properties();
            /* Get title from screen */
            String title = titleText.getText().toString();
            /* Check for a valid title */
            if (title.equals("")) {
                Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
                return;
            }
			/* Check task title is valid and unique */
            boolean proceed = UtilityMethodsGui.checkValidTitle(this, title, path, true);
            if (!proceed) {
                return;
            }
            if (path.length() > 0) {
                File file = new File(path);
                if (file.isDirectory()) {
                    // New task: the file is named after the title inside the chosen directory. For
                    // example, "dirs" and "Scan" give "dirs/Scan".
                    path = path + "/" + title;
                } else {
                    // Existing task: start from its stored properties so keys this screen does not
                    // set survive the rewrite.
                    task = UtilityMethods.loadProperties(path);
                }
            }

            task.setProperty("Task.COMMENT", ReadData.getPar(
                    path, "Task.COMMENT"));

            /* Task type of this Mod */
            task.setProperty("Task.TASK_TYPE", new String(
                    "TaskTypes.DIRECTORY_LOOP"));
            /* Title of the this front end task */
            task.setProperty("Task.TASK_TITLE", titleText.getText()
                    .toString());
            /* Store title along with data */
            task.setProperty(Task.PARAMETERS[0], titleText
                    .getText().toString());
            /* Store directory data */
            task.setProperty(Task.PARAMETERS[1], new String(dirText.getText().toString()));
            /* Store file filter */
            task.setProperty(Task.PARAMETERS[2], new String(fileFilterText.getText().toString()));
            /* Store for file exists */
            task.setProperty(Task.PARAMETERS[3], new Boolean(fileExistsRadio
                    .isChecked()).toString());
            /* Store for file length */
            task.setProperty(Task.PARAMETERS[4], new Boolean(fileLengthRadio
                    .isChecked()).toString());
            /* Store file size criteria */
            task.setProperty(Task.PARAMETERS[5], Messages.getKey(fileLengthCombo.
                    getSelectedItem().toString()));
            /* Store file size value */
            task.setProperty(Task.PARAMETERS[6], fileLengthText.getText().toString());
            /* Store for file date check */
            task.setProperty(Task.PARAMETERS[7], new Boolean(fileDateRadio
                    .isChecked()).toString());
            /* Store date comparison type */
            task.setProperty(Task.PARAMETERS[8], Messages.getKey(fileDateCombo1.
                    getSelectedItem().toString()));
            /* Store file date value */
            task.setProperty(Task.PARAMETERS[9], fileDateText.getText().toString());
            /* Store file date period comparison type */
            task.setProperty(Task.PARAMETERS[10], Messages.getKey(fileDateCombo2.
                    getSelectedItem().toString()));
            /* Store sort order */
            task.setProperty(Task.PARAMETERS[11], Messages.getKey(sortOrderCombo.
                    getSelectedItem().toString()));
            /* Store maximum loops */
            task.setProperty(Task.PARAMETERS[12], maxLoopsText.getText().toString());
            /* Store delay between loops */
            task.setProperty(Task.PARAMETERS[13], delayText.getText().toString());
            /* Fetch selected task */
            String taskName = taskCombo.getSelectedItem().toString();
            // Turn the translated "none" entry back into its key so the file does not depend on
            // the display language.
            if (taskName.equals(Messages.getString("All.none"))) {
                taskName = "All.none";
            }
            task.setProperty(Task.PARAMETERS[14], taskName);

				/* Sort Type */
            task.setProperty(Task.PARAMETERS[15], Messages.getKey(sortTypeCombo.
                    getSelectedItem().toString()));
            /* Sub Directory Value */
            task.setProperty(Task.PARAMETERS[16], new Boolean(
                    includeSubdirectoriesCheckbox.isChecked()).toString());

            // Edit stamps are best effort; a failure is logged and the save still goes ahead. The
            // "Edited" key ends with the current time in milliseconds, so each save adds a new
            // entry.
            try {
                /* Add it to the node */
                task.setProperty("LastModifiedByUser",
                        System.getProperty("user.name"));
                /* Append to Edit Array */
                task.setProperty("Edited"
                                + Long.toString((new Date()).getTime()),
                        System.getProperty("user.name") + " on "
                                + (new Date()).toString());
            } catch (Exception e) {
                Log.debug(e);
            }
            if (!WriteData.writeTaskData(path, task)) throw new Exception("Could not write " + path);
            Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT)
                    .show();
            finish();
        } catch (Exception e) {
            // Any other failure is logged and reported with a message; the screen stays open.
            Log.debug(e);
            path = origPath;
            Toast.makeText(this, "Unable to save Task Settings", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * calls the help system
     */
    public void help(View v) {
        new HelpFile("TaskTypes.DIRECTORY_LOOP", this);
    }

    /**
     * calls the help system for variables
     */
    public void variables(View v) {
        Intent intent = new Intent(this, VariablesHelp.class);
        startActivity(intent);
    }
}
