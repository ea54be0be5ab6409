/*
 * Edits a task saved with type TaskTypes.DELETE_FILE. onCreate reads the "path" extra, builds the
 * widgets and calls loadData, and save writes the fields back through WriteData.writeTaskData. The
 * parameter layout uses Task.PARAMETERS slots 0 to 10: slot 2 holds the file filter and slot 8 the
 * delete-empty flag. loadData and save must therefore use the same index for each field.
 */
package com.galbelor.gui.mods.archive;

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

public class Delete extends AppCompatActivity {

    /**
     * These fields are shared by onCreate, loadData and save, and loadData needs them assigned
     * first.
     */
    private EditText titleText, sourceDirText, fileFilterText, folderFilterText, timeValueText;
    private Spinner periodTypeBox;
    private CheckBox dateCheck, delEmptyCheck, criticalFolderCheck, includeDirCheck;
    String path;
    CommonWidgets cw;

    private Spinner comparisonBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_archive_delete_activity);
        // A "path" extra is required, since no null check is made.
        path = getIntent().getExtras().getString("path");
        cw = new CommonWidgets();

        //Initiating textboxes/spinners/checkbox
        titleText = cw.getTitleText(this);
        sourceDirText = cw.getSourceDirText(this);
        fileFilterText = cw.getFileFilterText(this);
        folderFilterText = cw.getFolderFilterText(this);
        timeValueText = cw.getDateBasedTimeValueText(this);
        comparisonBox = cw.getDateBasedComparisonSpinner(this, this);
        periodTypeBox = cw.getDateBasedPeriodTypeSpinner(this, this);
        includeDirCheck = cw.getIncludeDirCheck(this);
        criticalFolderCheck = cw.getCriticalFolderCheck(this);
        dateCheck = cw.getDateBasedCheck(this);
        // This box is found by the local helper below, not through cw.
        delEmptyCheck = getDeleteEmptyCheck(this);

        loadData();
    }

    /**
     * Runs only for a non-empty path that is not a directory. Each checkbox is ticked only on an
     * exact "true", and each spinner is selected by the index of its translated stored key.
     */
    private void loadData() {
        if (!(path.length() == 0)) {
            File f = new File(path);
            if (!f.isDirectory()) {
                // The title is taken from Task.TASK_TITLE, while save also stores it in
                // PARAMETERS[0].
                String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
                titleText.setText(taskTitle);
                if (taskTitle.length() > 0)
                    titleText.setEnabled(false);
                sourceDirText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
                fileFilterText.setText(ReadData.getPar(path, Task.PARAMETERS[2]));
                if (ReadData.getPar(path, Task.PARAMETERS[3]).equals("true"))
                    dateCheck.setChecked(true);
                comparisonBox.setSelection(cw.getIndex(comparisonBox, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[4]))));
                timeValueText.setText(ReadData.getPar(path, Task.PARAMETERS[5]));
                periodTypeBox.setSelection(cw.getIndex(periodTypeBox, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[6]))));
                if (ReadData.getPar(path, Task.PARAMETERS[7]).equals("true"))
                    includeDirCheck.setChecked(true);
                if (ReadData.getPar(path, Task.PARAMETERS[8]).equals("true"))
                    delEmptyCheck.setChecked(true);
                folderFilterText.setText(ReadData.getPar(path, Task.PARAMETERS[9]));
                if (ReadData.getPar(path, Task.PARAMETERS[10]).equals("true"))
                    criticalFolderCheck.setChecked(true);
            }
        }
    }

    /**
     * A blank or rejected title saves nothing; exceptions and failed writes are logged and
     * reported, and the screen stays open.
     */
    public void save(View v) {
        try {
            Properties taskDetails;
            taskDetails = new Properties();
            // This works on a copy, so appending the title for a directory leaves the field
            // untouched.
            String path = this.path;
            String titleSelected = titleText.getText().toString();
            if (!titleSelected.equals("")) {
                if (!UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) {
                    // invalid title: nothing is saved
                } else {
                    if (path.length() > 0) {
                        File f = new File(path);
                        // A directory becomes directory/title for a new file. Any other non-empty
                        // path is loaded first, so keys not set here are kept.
                        if (f.isDirectory())
                            path = path + "/" + titleSelected;
                        else
                            taskDetails = UtilityMethods.loadProperties(path);
                    }
                    // The comment is read from the final path, so an existing file's comment
                    // carries over.
                    taskDetails.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
                    taskDetails.setProperty("Task.TASK_TYPE", "TaskTypes.DELETE_FILE");
                    taskDetails.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[1], sourceDirText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[2], fileFilterText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[3], new Boolean(dateCheck.isChecked()).toString());
                    taskDetails.setProperty(Task.PARAMETERS[4], Messages.getKey(comparisonBox.getSelectedItem().toString()));
                    // A blank time value becomes 1, written into the field as well as into the
                    // file.
                    if (timeValueText.getText().toString().equals(""))
                        timeValueText.setText("1");
                    taskDetails.setProperty(Task.PARAMETERS[5], timeValueText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[6], Messages.getKey(periodTypeBox.getSelectedItem().toString()));
                    // Booleans are saved as true or false text, matching the "true" test in
                    // loadData.
                    taskDetails.setProperty(Task.PARAMETERS[7], new Boolean(includeDirCheck.isChecked()).toString());
                    taskDetails.setProperty(Task.PARAMETERS[8], new Boolean(delEmptyCheck.isChecked()).toString());
                    taskDetails.setProperty(Task.PARAMETERS[9], folderFilterText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[10], new Boolean(criticalFolderCheck.isChecked()).toString());

                    // A failure while getting user.name is only logged, and the write still
                    // happens.
                    try {
                        taskDetails.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                        // Each save adds one new Edited entry keyed by the current milliseconds,
                        // alongside any already in a loaded file.
                        taskDetails.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());
                    } catch (Exception e) {
                        Log.debug(e);
                    }

                    if (!WriteData.writeTaskData(path, taskDetails)) throw new Exception("Could not write " + path);

                    Toast.makeText(this,"Saved Task Settings", Toast.LENGTH_SHORT).show();
                    // This is reached only after writeTaskData returned true.
                    finish();

                }

            } else {
                Toast.makeText(this,"Please enter Task Title", Toast.LENGTH_LONG).show();
            }

        } catch(Exception ex) {
            Log.debug(ex);
            Toast.makeText(this,"Could not save Task Settings", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The box starts unchecked, and loadData ticks it from PARAMETERS[8].
     */
    public CheckBox getDeleteEmptyCheck(AppCompatActivity act) {
        CheckBox deleteEmptyScheck = (CheckBox)act.findViewById(R.id.deleteemptysubfolders_check);
        deleteEmptyScheck.setChecked(false);
        return deleteEmptyScheck;
    }

    public void help(View v) {
        // The help key matches the task type that save writes.
        new HelpFile("TaskTypes.DELETE_FILE", Delete.this);
    }

    public void variables(View v) {
        Intent intent = new Intent(this, VariablesHelp.class);
        startActivity(intent);
    }
}
