/*
 * An Android screen for editing a variables-set task, which stores a variable name and a value in
 * a properties file at the location given by the intent's "path" extra. onCreate finds the three
 * text fields and calls loadData, which fills them from an existing task file. save builds the
 * properties, writes them with WriteData.writeTaskData and closes the screen only if the write
 * succeeds. It follows the same path rules as the output task screen.
 */
package com.galbelor.gui.mods.var;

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
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class VariablesSet extends AppCompatActivity {
        /**
         * Holds a folder for a new task, a task file to edit, or an empty string; the intent must
         * supply it, because path.length() is called on it.
         */
        String path;

        EditText titleText, valueText, variablesCombo;
        CommonWidgets cw;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.mods_var_variables_set_activity);
                path = getIntent().getExtras().getString("path");

                /** Get all views */
                cw = new CommonWidgets();
                titleText = cw.getTitleText(this);
                valueText = (EditText)findViewById(R.id.variable_value_text);
                // A plain EditText here, not an autocomplete field.
                variablesCombo = (EditText)findViewById(R.id.variable_list_text);

                loadData();
        }
        /**
         * Loads the task data if exist
         */
        private void loadData() {
                // A folder or an empty path means a new task, so the fields stay blank.
                if(path.length() != 0) {
                        File f = new File(path);
                        if(!f.isDirectory()) {
                                String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
                                titleText.setText(taskTitle);
                                // A stored title disables the field, so save writes back to the
                                // same file.
                                if(taskTitle.length() > 0) {
                                        titleText.setEnabled(false);
                                }
                                variablesCombo.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
                                valueText.setText(ReadData.getPar(path, Task.PARAMETERS[2]));
                        }
                }
        }
        /**
         * Saves the task parameters
         * @param view
         */
        public void save(View view) {
                String originalPath = path;
                try {
                        Properties props = new Properties();
                        String titleSelected = titleText.getText().toString();
                        if(titleSelected.equals("")) {
                                Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
                        } else if(UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) {
                                // For a folder, the new file path is the folder plus "/" plus the
                                // title. For an existing file, its loaded properties are kept and
                                // overwritten key by key.
                                if(path.length() > 0) {
                                        File file = new File(path);
                                        if(file.isDirectory()) {
                                                path = path + "/" + titleSelected;
                                        } else {
                                                props = UtilityMethods.loadProperties(path);
                                        }
                                }
                                props.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
                                props.setProperty("Task.TASK_TYPE", new String("TaskTypes.VARIABLES_SET"));
                                props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                                // The title goes under both Task.TASK_TITLE and PARAMETERS[0];
                                // loadData reads only the first.
                                props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
                                props.setProperty(Task.PARAMETERS[1], variablesCombo.getText().toString());
                                props.setProperty(Task.PARAMETERS[2], new String(valueText.getText().toString()));
                                try {
                                        props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                                        // The key carries the current millisecond count, so each
                                        // save adds a separate Edited entry.
                                        props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on "
                                                        + new Date().toString());
                                } catch(Exception e) {
                                        Log.debug(e);
                                }
                                // A failed write skips the toast and finish(),
                                // leaving the screen open.
                                if (!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
                                Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
                                finish();
                        }
                } catch(Exception e) {
                        Log.debug(e);
                        // Restores the original path so a retry after a failure does not append
                        // the title again.
                        path = originalPath;
                        Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
                }
        }

        public void help(View view) {
                new HelpFile("TaskTypes.VARIABLES_SET", this);
        }
        
        public void variables(View view) {
                Intent intent = new Intent(this, VariablesHelp.class);
                startActivity(intent);
        }
}
