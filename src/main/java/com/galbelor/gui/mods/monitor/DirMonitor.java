package com.galbelor.gui.mods.monitor;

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

/**
 * Editor screen for a directory monitor task. Load and save must use the same Task.PARAMETERS
 * indexes: 0 title, 1 directory, 2 file filter, 3 include-directories flag, 4 task to run, 5 sort
 * order, 6 sort type.
 */
public class DirMonitor extends AppCompatActivity {
    CommonWidgets cw;
    String path = "";

    EditText titleText;
    EditText dirText;
    EditText fileFilterText;
    Spinner taskCombo;
    Spinner sortOrderCombo;
    Spinner sortTypeCombo;
    CheckBox includeDirCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_monitor_dir_monitor_activity);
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
        cw.setGenericPathLabel(this, "Directory Path");
        fileFilterText = cw.getFileFilterText(this);
        taskCombo = cw.getTaskToRunSpinner(this, this);
        sortTypeCombo = cw.getSortTypeSpinner(this, this);
        sortOrderCombo = cw.getSortOrderSpinner(this, this);
        includeDirCheck = (CheckBox) findViewById(R.id.includedir_check);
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
        // Only the exact text "true" checks the box; any other value leaves it unchecked.
        if (ReadData.getPar(path, Task.PARAMETERS[3]).equals("true"))
            includeDirCheck.setChecked(true);
        String token = ReadData.getPar(path, Task.PARAMETERS[4]);
        // "All.none" is stored as a message key but shown as its translated text, so it is mapped
        // before the spinner lookup.
        if (token.equals("All.none")) {
            token = Messages.getString("All.none");
        }
        taskCombo.setSelection(cw.getIndex(taskCombo, token));
        // Sort settings are stored as message keys and shown as their text; save reverses this
        // with Messages.getKey.
        sortOrderCombo.setSelection(cw.getIndex(sortOrderCombo, Messages
                .getString(ReadData.getPar(path, Task.PARAMETERS[5]))));
        sortTypeCombo.setSelection(cw.getIndex(sortTypeCombo, Messages
                .getString(ReadData.getPar(path, Task.PARAMETERS[6]))));
    }

    /**
     * Save data structure for this node - TaskTypes.DIRECTORY_MONITOR
     *
     */
    public void save(View v) {
        String origPath = path;
        try {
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
                    // New task: the file is named after the title inside the chosen directory.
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
                    "TaskTypes.DIRECTORY_MONITOR"));
            /* Title of the this front end task */
            task.setProperty("Task.TASK_TITLE", titleText.getText()
                    .toString());
            /* Store title along with data */
            task.setProperty(Task.PARAMETERS[0], titleText
                    .getText().toString());
            /* Store directory data */
            task.setProperty(Task.PARAMETERS[1], new String(dirText.getText().toString()));
            /* Store filter expression */
            task.setProperty(Task.PARAMETERS[2], new String(fileFilterText.getText().toString()));

            /* Store add sub directory flag */
            String flag;

            // Stored as "true" or "false", matching the check in loadData.
            if (includeDirCheck.isChecked()) {
                flag = "true";
            } else {
                flag = "false";
            }

            task.setProperty(Task.PARAMETERS[3], flag);

            /* Fetch selected task */
            String taskChosen = taskCombo.getSelectedItem().toString();
            // Turn the translated "none" entry back into its key so the file does not depend on
            // the display language.
            if (taskChosen.equals(Messages.getString("All.none"))) {
                taskChosen = "All.none";
            }
            task.setProperty(Task.PARAMETERS[4], taskChosen);

				/* Sort Order */
            task.setProperty(Task.PARAMETERS[5], Messages.getKey(sortOrderCombo.
                    getSelectedItem().toString()));
				/* Sort Type */
            task.setProperty(Task.PARAMETERS[6], Messages.getKey(sortTypeCombo.
                    getSelectedItem().toString()));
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
            Toast.makeText(this, "Saved Task Settings",Toast.LENGTH_SHORT)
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
        new HelpFile("TaskTypes.DIRECTORY_MONITOR", this);
    }

    /**
     * calls the help system for variables
     */
    public void variables(View v) {
        Intent intent = new Intent(this, VariablesHelp.class);
        startActivity(intent);
    }
}
