/*
 * An Android screen for editing a variables-output task, stored as a properties file at the
 * location passed in the launching intent's "path" extra. onCreate finds the widgets, fills the
 * three spinners and then calls loadData, which copies the saved values into the form when the
 * path names a file rather than a folder. save validates the title, builds a Properties object
 * from the widgets and writes it with WriteData.writeTaskData, closing the screen only after a
 * successful write. help and variables open the help text and the VariablesHelp screen.
 */
package com.galbelor.gui.mods.var;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class VariablesOutput extends AppCompatActivity {
        /**
         * The labels shown here are localized by Messages, but save stores the key that
         * Messages.getKey returns for the chosen label. loadData turns that key back into a label
         * with Messages.getString before finding it in the spinner, so this array only fixes the
         * display order.
         */
        String[] fileOptionsItems = {Messages.getString("VariablesOutputTask.CREATE_NEW_FILE"),
                        Messages.getString("VariablesOutputTask.INSERT_START"),
                        Messages.getString("VariablesOutputTask.APPEND_END"),
                        Messages.getString("VariablesOutputTask.INSERT_LINE_NUM"),
                        Messages.getString("VariablesOutputTask.BEFORE_FIRST_CONTAIN"),
                        Messages.getString("VariablesOutputTask.AFTER_FIRST_CONTAIN"),
                        Messages.getString("VariablesOutputTask.BEFORE_LAST_CONTAIN"),
                        Messages.getString("VariablesOutputTask.AFTER_LAST_CONTAIN"),
                        Messages.getString("VariablesOutputTask.BEFORE_FIRST_STRING"),
                        Messages.getString("VariablesOutputTask.AFTER_FIRST_STRING"),
                        Messages.getString("VariablesOutputTask.BEFORE_LAST_STRING"),
                        Messages.getString("VariablesOutputTask.AFTER_LAST_STRING")};
        /**
         * Separator names are not localized: save stores the selected text as is, and loadData
         * matches it back with cw.getIndex.
         */
        String[] sepItems = {"line", "space", ",", "tab"};
        /**
         * Holds a folder (a new task is created inside it), an existing task file to edit, or an
         * empty string (nothing is loaded).
         */
        String path;

        EditText titleText, optionValueText, filepathText;
        CheckBox addSepBefore, addSepAfter;
        AutoCompleteTextView variablesCombo;
        Spinner filingOptionsBox, beforeSepCombo, afterSepCombo;
        CommonWidgets cw;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.mods_var_variables_output_activity);
                // The intent must carry a "path" extra, because loadData and save call
                // path.length() on it.
                path = getIntent().getExtras().getString("path");

                /** Get all views */
                cw = new CommonWidgets();
                titleText = cw.getTitleText(this);
                optionValueText = (EditText)findViewById(R.id.option_value_text);
                filepathText = (EditText)findViewById(R.id.filepath_text);

                /** Add items to spinner */
                filingOptionsBox = (Spinner)findViewById(R.id.filing_options_spinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fileOptionsItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filingOptionsBox.setAdapter(adapter);

                beforeSepCombo = (Spinner)findViewById(R.id.before_insert_spinner);
                // The before and after spinners get separate adapters over the same sepItems
                // array.
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sepItems);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                beforeSepCombo.setAdapter(adapter2);

                afterSepCombo = (Spinner)findViewById(R.id.after_insert_spinner);
                ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sepItems);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                afterSepCombo.setAdapter(adapter3);

                variablesCombo = cw.getVariableListSpinner(this, this);

                addSepAfter = (CheckBox)findViewById(R.id.after_insert_check);
                addSepBefore = (CheckBox)findViewById(R.id.before_insert_check);

                // Must run after every view is assigned, since it writes into each of them.
                loadData();
        }
        /**
         * Loads the task data if exist
         */
        private void loadData() {
                // An empty path, or a path to a folder, means a new task, so the form keeps its
                // defaults.
                if(path.length() != 0) {
                        File f = new File(path);
                        if(!f.isDirectory()) {
                                String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
                                titleText.setText(taskTitle);
                                // A non-empty stored title disables the field, so the title cannot
                                // be edited; save still writes to this same file path.
                                if(taskTitle.length() > 0) {
                                        titleText.setEnabled(false);
                                }
                                // PARAMETERS indices 1 to 8 must match the ones save writes. Index
                                // 0 is not read here because the title comes from Task.TASK_TITLE.
                                variablesCombo.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
                                filepathText.setText(ReadData.getPar(path, Task.PARAMETERS[2]));
                                // The stored value is a Messages key. getString turns it back into
                                // the displayed label, which cw.getIndex then looks up.
                                filingOptionsBox.setSelection(cw.getIndex(filingOptionsBox, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[3]))));
                                optionValueText.setText(ReadData.getPar(path, Task.PARAMETERS[4]));
                                // Only the exact text "true", as written by save, ticks the box;
                                // any other value leaves it unticked.
                                if(ReadData.getPar(path, Task.PARAMETERS[5]).equals("true")) {
                                        addSepBefore.setChecked(true);
                                }
                                if(ReadData.getPar(path, Task.PARAMETERS[6]).equals("true")) {
                                        addSepAfter.setChecked(true);
                                }
                                // The separator name is matched directly against sepItems, for
                                // example "tab".
                                beforeSepCombo.setSelection(cw.getIndex(beforeSepCombo, ReadData.getPar(path, Task.PARAMETERS[7])));
                                afterSepCombo.setSelection(cw.getIndex(afterSepCombo, ReadData.getPar(path, Task.PARAMETERS[8])));
                        }
                }
        }
        /**
         * Saves the task parameters
         * @param view
         */
        public void save(View view) {
                // Any exception is logged and reported in a toast, and the activity stays open.
                String originalPath = path;
                try {
                        Properties props = new Properties();
                        String titleSelected = titleText.getText().toString();
                        // An empty title only shows a toast: nothing is written and the screen
                        // stays open.
                        if(titleSelected.equals("")) {
                                Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();
                        } else if(UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) {
                                // path changes only when it is a folder, for example ".../tasks"
                                // with title "Backup" becomes ".../tasks/Backup". For an existing
                                // file, props starts from its current contents, so keys not set
                                // below are kept.
                                if(path.length() > 0) {
                                        File file = new File(path);
                                        if(file.isDirectory()) {
                                                path = path + "/" + titleSelected;
                                        } else {
                                                props = UtilityMethods.loadProperties(path);
                                        }
                                }
                                // Read from the path, which may just have been extended, and
                                // copied in so the comment is written back with the rest.
                                props.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
                                props.setProperty("Task.TASK_TYPE", new String("TaskTypes.VARIABLES_OUTPUT"));
                                props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                                // The title is stored twice: under Task.TASK_TITLE, which loadData
                                // reads, and under PARAMETERS[0].
                                props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
                                props.setProperty(Task.PARAMETERS[1], variablesCombo.getText().toString());
                                props.setProperty(Task.PARAMETERS[2], filepathText.getText().toString());
                                props.setProperty(Task.PARAMETERS[3], Messages.getKey(filingOptionsBox.getSelectedItem().toString()));
                                props.setProperty(Task.PARAMETERS[4], optionValueText.getText().toString());
                                // Boolean.toString gives "true" or "false", which matches the
                                // equals("true") test in loadData.
                                props.setProperty(Task.PARAMETERS[5], new Boolean(addSepBefore.isChecked()).toString());
                                props.setProperty(Task.PARAMETERS[6], new Boolean(addSepAfter.isChecked()).toString());
                                props.setProperty(Task.PARAMETERS[7], beforeSepCombo.getSelectedItem().toString());
                                props.setProperty(Task.PARAMETERS[8], afterSepCombo.getSelectedItem().toString());
                                // The audit entries have their own try, so a failure there is only
                                // logged and the save goes on.
                                try {
                                        props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                                        // The key ends in the current millisecond count, so each
                                        // save adds a new Edited entry. Because an existing file's
                                        // properties are loaded first, these entries build up over
                                        // time.
                                        props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on "
                                                        + new Date().toString());
                                } catch(Exception e) {
                                        Log.debug(e);
                                }
                                // A false return becomes an exception, so the outer catch reports
                                // it and finish() is skipped.
                                if (!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
                                Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
                                // Reached only after the write succeeded.
                                // Otherwise the outer catch keeps the screen open.
                                finish();
                        }
                } catch(Exception e) {
                        Log.debug(e);
                        // Restores the folder path so a retry does not append the title twice, as
                        // in ".../tasks/Backup/Backup".
                        path = originalPath;
                        Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
                }
        }

        public void help(View view) {
                // Opens the help under the VARIABLES_OUTPUT task type key.
                new HelpFile("TaskTypes.VARIABLES_OUTPUT", this);
        }
        
        public void variables(View view) {
                // Starts VariablesHelp on top of this screen, so the form keeps its contents when
                // the user returns.
                Intent intent = new Intent(this, VariablesHelp.class);
                startActivity(intent);
        }
}
