package com.galbelor.gui.mods.misc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.var.VariablesHelp;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 * Editor screen for an echo task. The message text is loaded from and saved to Task.PARAMETERS[1]
 * of the task file at path.
 */
public class Echo extends AppCompatActivity {
    String path = "";

    private EditText titleText;
    private EditText echoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the Intent that started this activity and extract paths
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The starting intent must carry a "path" extra. An empty path leaves the form blank. A
        // directory path means save creates a new task inside that directory.
        path = extras.getString("path");
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.mods_misc_echo_activity);
        // Reference the title text
        titleText = (EditText) findViewById(R.id.task_title_text);
        titleText.setHint("Please use alphabets, numbers and - or _ only");
        //Reference other text boxes
        echoText = (EditText) findViewById(R.id.message_text);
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
        ////////////////////////////
        // Fill the window
        ////////////////////////////
        echoText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
    }

    /**
     * Save data structure for this node - TaskTypes.ECHO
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
                    // New task: the file is named after the title inside the chosen directory. For
                    // example, "tasks" and "Hello" give "tasks/Hello".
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
                    "TaskTypes.ECHO"));
            /* Title of the this front end task */
            task.setProperty("Task.TASK_TITLE", titleText.getText()
                    .toString());
            /* Store title along with data */
            task.setProperty(Task.PARAMETERS[0], titleText
                    .getText().toString());
            /* Store echo text data */
            task.setProperty(Task.PARAMETERS[1], echoText.getText()
                    .toString());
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
        new HelpFile("TaskTypes.ECHO", this);
    }

    /**
     * calls the help system for variables
     */
    public void variables(View v) {
        Intent intent = new Intent(this, VariablesHelp.class);
        startActivity(intent);
    }
}
