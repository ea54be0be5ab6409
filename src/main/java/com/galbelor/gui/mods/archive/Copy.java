/*
 * Edits the settings of a task saved with type TaskTypes.COPY, whose action is picked from copy,
 * move and rename labels. onCreate reads the "path" extra, builds each widget through
 * CommonWidgets or the two local builders, then calls loadData. loadData fills the fields only
 * when path is non-empty and not a directory. save reads the fields back into a Properties set
 * keyed by Task.PARAMETERS slots 0 to 20 plus a few fixed keys, and closes the screen once
 * WriteData.writeTaskData succeeds. Spinner values are stored as message keys: save turns the
 * shown label into a key with Messages.getKey, and loadData turns it back with Messages.getString.
 */
package com.galbelor.gui.mods.archive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.archive.CopyTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.var.VariablesHelp;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class Copy extends AppCompatActivity {

    /**
     * These widget fields are assigned once in onCreate and then read by loadData and save. Every
     * one must be assigned before loadData runs, because loadData writes into them.
     */
    private EditText titleText, sourceDirText, targetDirText, fileFilterText,
            renameFileFilterText, folderFilterText, timeValueText, tempfileText;
    private CheckBox includeDirCheck, ignoreDateCheck, tempfileCheckBox, criticalFolderCheck, dateCheck, delEmptyMoveCheck;
    private Spinner subdirectoryBox, actionBox, sortTypeCombo, sortOrderCombo, appendBox;
    private Spinner periodTypeBox, comparisonBox;
    /**
     * The launching intent's "path" extra. save treats a directory as the place for a new file
     * named after the title, and treats any other non-empty path as an existing task file to load
     * and update.
     */
    String path;
    CommonWidgets cw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_archive_copy_activity);
        // Neither getExtras() nor getString is checked for null, so the screen must be started
        // with a "path" extra. An empty string is accepted.
        path = getIntent().getExtras().getString("path");
        cw = new CommonWidgets();

        //Initiating textboxes/spinners/checkbox
        titleText = cw.getTitleText(this);
        sourceDirText = cw.getSourceDirText(this);
        targetDirText = cw.getTargetDirText(this);
        fileFilterText = cw.getFileFilterText(this);
        renameFileFilterText = cw.getRenameText(this);
        folderFilterText = cw.getFolderFilterText(this);
        timeValueText = cw.getDateBasedTimeValueText(this);
        tempfileText = cw.getTempFileText(this);
        actionBox = getCopyActionSpinner(this, this);
        subdirectoryBox = cw.getSubdirectorySpinner(this, this);
        appendBox = cw.getAppendSpinner(this, this);
        comparisonBox = cw.getDateBasedComparisonSpinner(this, this);
        periodTypeBox = cw.getDateBasedPeriodTypeSpinner(this, this);
        sortTypeCombo = cw.getSortTypeSpinner(this, this);
        sortOrderCombo = cw.getSortOrderSpinner(this, this);
        includeDirCheck = cw.getIncludeDirCheck(this);
        ignoreDateCheck = cw.getIgnoreDateCheck(this);
        tempfileCheckBox = cw.getTempfileCheck(this);
        criticalFolderCheck = cw.getCriticalFolderCheck(this);
        dateCheck = cw.getDateBasedCheck(this);
        delEmptyMoveCheck = getDeleteEmptyCheck(this);

        // This must come after every widget above is found, since it writes into them.
        loadData();
    }

    /**
     * This is initialised when the activity object is constructed, so it exists before onCreate
     * calls getCopyActionSpinner. Its order (copy, move, rename) is the spinner's item order.
     */
    String[] actionItems = {Messages.getString(CopyTask.COPY_ACTION),
            Messages.getString(CopyTask.MOVE_ACTION),
            Messages.getString(CopyTask.RENAME_ACTION)};

    /**
     * This only sets widgets. A checkbox is ticked when its stored value is exactly "true";
     * otherwise it stays as its builder left it. Each spinner moves to the index cw.getIndex finds
     * for the display label of the stored key.
     */
    private void loadData()
    {
          if(!(path.length()==0)) {
              File f = new File(path);
            if(!f.isDirectory())
            {
                // The title comes from the fixed Task.TASK_TITLE key, not PARAMETERS[0], although
                // save writes the title to both.
                String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
                titleText.setText(taskTitle);
                // A task loaded with a title keeps it locked, so save reuses the same title.
                if(taskTitle.length()>0)
                      titleText.setEnabled(false);
                sourceDirText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
                targetDirText.setText(ReadData.getPar(path, Task.PARAMETERS[2]));
                fileFilterText.setText(ReadData.getPar(path, Task.PARAMETERS[3]));
                appendBox.setSelection(cw.getIndex(appendBox, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[4]))));
                if(ReadData.getPar(path, Task.PARAMETERS[5]).equals("true"))
                    includeDirCheck.setChecked(true);
                subdirectoryBox.setSelection(cw.getIndex(subdirectoryBox, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[6]))));
                if(ReadData.getPar(path, Task.PARAMETERS[7]).equals("true"))
                    dateCheck.setChecked(true);
                comparisonBox.setSelection(cw.getIndex(comparisonBox,Messages.getString(ReadData.getPar(path, Task.PARAMETERS[8]))));
                timeValueText.setText(ReadData.getPar(path,Task.PARAMETERS[9]));
                periodTypeBox.setSelection(cw.getIndex(periodTypeBox,Messages.getString(ReadData.getPar(path, Task.PARAMETERS[10]))));
                if(ReadData.getPar(path, Task.PARAMETERS[11]).equals("true"))
                    ignoreDateCheck.setChecked(true);
                renameFileFilterText.setText(ReadData.getPar(path, Task.PARAMETERS[12]));
                // The translated action is compared with the plain words move and rename. A match
                // is swapped for the localized CopyTask label, so getIndex can find it among
                // actionItems; any other value goes to getIndex unchanged.
                String action = Messages.getString(ReadData.getPar(path, Task.PARAMETERS[13]));
                if(action.equals("move"))
                    action = Messages.getString(CopyTask.MOVE_ACTION);
                else if(action.equals("rename"))
                    action = Messages.getString(CopyTask.RENAME_ACTION);

                actionBox.setSelection(cw.getIndex(actionBox, action));
                if(ReadData.getPar(path, Task.PARAMETERS[14]).equals("true"))
                    delEmptyMoveCheck.setChecked(true);
                if(ReadData.getPar(path, Task.PARAMETERS[15]).equals("true"))
                    tempfileCheckBox.setChecked(true);
                tempfileText.setText(ReadData.getPar(path, Task.PARAMETERS[16]));
                folderFilterText.setText(ReadData.getPar(path, Task.PARAMETERS[17]));
                sortOrderCombo.setSelection(cw.getIndex(sortOrderCombo, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[18]))));
                sortTypeCombo.setSelection(cw.getIndex(sortTypeCombo, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[19]))));
                if(ReadData.getPar(path, Task.PARAMETERS[20]).equals("true"))
                    criticalFolderCheck.setChecked(true);
            }
          }
    }

    /**
     * A blank or rejected title saves nothing. Any exception or failed write is logged and
     * reported, and the screen stays open.
     */
    public void save(View v) {
        try {
            Properties taskDetails;
            taskDetails = new Properties();
            // This is a local copy. A directory path is extended with the title below without
            // changing the field, so a retry after a failed save starts from the same path.
            String path = this.path;
            String titleSelected = titleText.getText().toString();
            if (!titleSelected.equals("")) {
                if (!UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) {
                    // invalid title: nothing is saved
                } else {
                    // Example: path /tasks with title Backup becomes /tasks/Backup and starts from
                    // empty properties. A path to an existing file instead loads its properties,
                    // so keys this screen does not set survive the rewrite. An empty path skips
                    // both branches.
                    if (path.length() > 0) {
                        File f = new File(path);
                        if (f.isDirectory())
                            path = path + "/" + titleSelected;
                        else
                            taskDetails = UtilityMethods.loadProperties(path);
                    }

                    // The comment is read from the final path, after any title was appended, so an
                    // existing file's comment carries over.
                    taskDetails.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
                    taskDetails.setProperty("Task.TASK_TYPE", "TaskTypes.COPY");
                    taskDetails.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[0],titleText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[1],sourceDirText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[2],targetDirText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[3],fileFilterText.getText().toString());
                    // Each spinner is stored as the key Messages.getKey returns for the shown
                    // label, which is the form loadData turns back with Messages.getString.
                    taskDetails.setProperty(Task.PARAMETERS[4],Messages.getKey(appendBox.getSelectedItem().toString()));
                    // Checkboxes are stored as the text true or false, which loadData compares
                    // against "true".
                    taskDetails.setProperty(Task.PARAMETERS[5], new Boolean(includeDirCheck.isChecked()).toString());
                    taskDetails.setProperty(Task.PARAMETERS[6], Messages.getKey(subdirectoryBox.getSelectedItem().toString()));
                    taskDetails.setProperty(Task.PARAMETERS[7], new Boolean(dateCheck.isChecked()).toString());
                    taskDetails.setProperty(Task.PARAMETERS[8],Messages.getKey(comparisonBox.getSelectedItem().toString()));
                    // An empty time value is replaced with 1 in the field itself, so the screen
                    // shows the value that gets saved.
                    if(timeValueText.getText().toString().equals(""))
                        timeValueText.setText("1");
                    taskDetails.setProperty(Task.PARAMETERS[9],timeValueText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[10], Messages.getKey(periodTypeBox.getSelectedItem().toString()));
                    taskDetails.setProperty(Task.PARAMETERS[11], new Boolean(ignoreDateCheck.isChecked()).toString());
                    taskDetails.setProperty(Task.PARAMETERS[12],renameFileFilterText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[13], Messages.getKey(actionBox.getSelectedItem().toString()));
                    taskDetails.setProperty(Task.PARAMETERS[14], new Boolean(delEmptyMoveCheck.isChecked()).toString());
                    taskDetails.setProperty(Task.PARAMETERS[15], new Boolean(tempfileCheckBox.isChecked()).toString());
                    // The same applies to the temp file text, which defaults to .tmp.
                    if(tempfileText.getText().toString().equals(""))
                        tempfileText.setText(".tmp");
                    taskDetails.setProperty(Task.PARAMETERS[16], tempfileText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[17], folderFilterText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[18], Messages.getKey(sortOrderCombo.getSelectedItem().toString()));
                    taskDetails.setProperty(Task.PARAMETERS[19], Messages.getKey( sortTypeCombo.getSelectedItem().toString()));
                    taskDetails.setProperty(Task.PARAMETERS[20], new Boolean(criticalFolderCheck.isChecked()).toString());


                    // A failure while reading user.name is only logged, so the task is still
                    // written.
                    try {
                        taskDetails.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                        // The key embeds the current time in milliseconds, so each save adds a new
                        // Edited entry. Entries from earlier saves remain when the file was loaded
                        // above.
                        taskDetails.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());
                    } catch (Exception e) {
                        Log.debug(e);
                    }

                    // The screen closes only after a successful write; otherwise the outer catch
                    // logs and reports it and the form stays open.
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
     * Fills R.id.action_spinner with actionItems using the platform's simple spinner layouts. In
     * onCreate, context and act are both this activity.
     */
    public Spinner getCopyActionSpinner(Context context, AppCompatActivity act) {
        Spinner actionBox = (Spinner)act.findViewById(R.id.action_spinner);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, actionItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionBox.setAdapter(adapter);
        return actionBox;
    }

    /**
     * The box starts unchecked, so loadData only needs to tick it when the stored value is "true".
     */
    public CheckBox getDeleteEmptyCheck(AppCompatActivity act) {
        CheckBox deleteEmptyCheck = (CheckBox)act.findViewById(R.id.deleteemptysubfoldersaftermove_check);
        deleteEmptyCheck.setChecked(false);
        return deleteEmptyCheck;
    }

    /**
     * Opens help for the TaskTypes.COPY key, the same string save writes as the task type.
     */
    public void help(View v) {
        new HelpFile("TaskTypes.COPY", Copy.this); }

    /**
     * Opens the VariablesHelp screen without passing it any data.
     */
    public void variables(View v) {
        Intent intent = new Intent(this, VariablesHelp.class);
        startActivity(intent);
    }

}
