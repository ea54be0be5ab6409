/*
 * Edits the settings of a zip task and stores them as properties in a task file. onCreate takes
 * the "path" extra, finds the text boxes, spinners and check boxes through CommonWidgets and the
 * local helpers, and then loadData fills them from the file when the path names an existing task.
 * The save button gathers every widget into Properties, adds edit-history entries and writes them
 * with WriteData, closing the screen only when the write succeeds. The widget fields and path are
 * shared by all these methods, so the widgets must be set up before loadData or save reads them.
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
import android.widget.ImageView;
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
 *
 * Editor for the settings of a zip task
 *
 */
public class Zip extends AppCompatActivity {

    /**
     * These widgets are assigned once in onCreate and then read by both loadData and save.
     */
    private EditText titleText,sourceDirText,zipDirText,zipFileText,fileFilterText,folderFilterText;
    private CheckBox includeDirCheck,dateCheck;
    private Spinner appendBox,comparisonBox,periodTypeBox,pathTypeBox;
    private EditText timeValueText;
    /**
     * This is either a directory, where a new task file named after the title will be created, or
     * an existing task file to edit.
     */
    String path;

    /**
     * The spinner shows these display strings. save stores each choice through Messages.getKey,
     * and loadData turns the stored key back with Messages.getString so that getIndex can find its
     * position.
     */
    String[] pathTypeItems = {
        Messages.getString("ZipDirTree.REL_PATH_INCLUDE_SOURCE_DIR"),
        Messages.getString("ZipDirTree.REL_PATH_NOT_INCLUDE_SOURCE_DIR"),
        Messages.getString("ZipDirTree.ABSOLUTE_PATH"),
    };

    CommonWidgets cw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_archive_zip_activity);

        path = getIntent().getExtras().getString("path");
        cw = new CommonWidgets();
        titleText = cw.getTitleText(this);
        sourceDirText = cw.getSourceDirText(this);
        fileFilterText = cw.getFileFilterText(this);
        folderFilterText = cw.getFolderFilterText(this);
        timeValueText = cw.getDateBasedTimeValueText(this);
        zipDirText = getDirectoryToPlaceZipText(this);
        zipFileText = getZipFilenameText(this);
        appendBox = cw.getAppendSpinner(this,this);
        comparisonBox = cw.getDateBasedComparisonSpinner(this,this);
        periodTypeBox = cw.getDateBasedPeriodTypeSpinner(this,this);
        pathTypeBox = getPathTypeSpinner(this,this);
        includeDirCheck = cw.getIncludeDirCheck(this);
        dateCheck = cw.getDateBasedCheck(this);

        // This must come last: loadData calls setText and setSelection on widgets that are only
        // assigned by the lines above.
        loadData();
    }

    private void loadData() {
        // An empty path or a directory means a new task, so the widgets keep their defaults.
        if (path.length() != 0) {
            File f = new File(path);
            if (!f.isDirectory()) {
                String title = ReadData.getPar(path, "Task.TASK_TITLE");
                titleText.setText(title);
                // A task that already has a title keeps it, because the field is locked and save
                // reads the title from this same field.
                if (title.length() > 0) {
                    titleText.setEnabled(false);
                }
                sourceDirText.setText(ReadData.getPar(path,Task.PARAMETERS[1]));
                zipDirText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));
                zipFileText.setText(ReadData.getPar(path,Task.PARAMETERS[3]));
                fileFilterText.setText(ReadData.getPar(path,Task.PARAMETERS[4]));
                // The file holds a message key. Its display text is looked up, and getIndex turns
                // that text into the spinner position.
                appendBox.setSelection(cw.getIndex(appendBox,
                        Messages.getString(ReadData.getPar(path, Task.PARAMETERS[5]))));
                // Only the exact text "true" ticks the box; any other value leaves the box as it
                // was set up.
                if (ReadData.getPar(path,Task.PARAMETERS[6]).equals("true")) {
                    includeDirCheck.setChecked(true);
                }
                if (ReadData.getPar(path,Task.PARAMETERS[7]).equals("true")) {
                    dateCheck.setChecked(true);
                }
                comparisonBox.setSelection(cw.getIndex(comparisonBox,
                        Messages.getString(ReadData.getPar(path, Task.PARAMETERS[8]))));
                timeValueText.setText(ReadData.getPar(path,Task.PARAMETERS[9]));
                periodTypeBox.setSelection(cw.getIndex(periodTypeBox,
                        Messages.getString(ReadData.getPar(path, Task.PARAMETERS[10]))));
                pathTypeBox.setSelection(cw.getIndex(pathTypeBox,
                        Messages.getString(ReadData.getPar(path, Task.PARAMETERS[11]))));
                folderFilterText.setText(ReadData.getPar(path,Task.PARAMETERS[12]));
            }
        }
    }

    /**
     * Saves the editor contents to the task file along with who edited it
     *
     * @param view
     */
    public void save(View view) {
        try {
            Properties values = new Properties();
            // This local copy shadows the field, so adding the title for a new task never changes
            // the field. A retry after a failed save therefore starts again from the original
            // directory.
            String path = this.path;
            String titleSelected = titleText.getText().toString();
            // An empty title only shows a toast, and the screen stays open.
            if (titleSelected.equals("")) {
                Toast.makeText(this,"Please enter Task Title",Toast.LENGTH_LONG).show();
            } else if (UtilityMethodsGui.checkValidTitle(this,titleSelected,path,true)) {
                if (path.length() > 0) {
                    File file = new File(path);
                    // For a directory, the task file becomes directory/title, for example "/tasks"
                    // and "backup" give "/tasks/backup", and values starts empty. For a file, the
                    // existing properties are loaded first, so keys not set below, such as earlier
                    // "Edited" entries, are kept.
                    if (file.isDirectory()) {
                        path = path + "/" + titleSelected;
                    } else {
                        values = UtilityMethods.loadProperties(path);
                    }
                }
                // The comment is read again from the resolved path and put back, so editing never
                // drops it.
                values.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
                values.setProperty("Task.TASK_TYPE", "TaskTypes.ZIP");
                values.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                // The title is stored twice, under Task.TASK_TITLE and under the first parameter
                // key.
                values.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
                values.setProperty(Task.PARAMETERS[1], sourceDirText.getText().toString());
                values.setProperty(Task.PARAMETERS[2], zipDirText.getText().toString());
                values.setProperty(Task.PARAMETERS[3], zipFileText.getText().toString());
                values.setProperty(Task.PARAMETERS[4], fileFilterText.getText().toString());
                // Spinner choices are stored as message keys, which is the form loadData expects.
                values.setProperty(Task.PARAMETERS[5], Messages.getKey(appendBox.getSelectedItem().toString()));
                values.setProperty(Task.PARAMETERS[6], new Boolean(includeDirCheck.isChecked()).toString());
                values.setProperty(Task.PARAMETERS[7], new Boolean(dateCheck.isChecked()).toString());
                values.setProperty(Task.PARAMETERS[8], Messages.getKey(comparisonBox.getSelectedItem().toString()));
                // An empty time value is written back into the box as "1" before it is stored.
                if (timeValueText.getText().toString().equals("")) {
                    timeValueText.setText("1");
                }
                values.setProperty(Task.PARAMETERS[9], timeValueText.getText().toString());
                values.setProperty(Task.PARAMETERS[10], Messages.getKey(periodTypeBox.getSelectedItem().toString()));
                values.setProperty(Task.PARAMETERS[11], Messages.getKey(pathTypeBox.getSelectedItem().toString()));
                values.setProperty(Task.PARAMETERS[12], folderFilterText.getText().toString());
                 // LastModifiedByUser is replaced on every save. The key "Edited" followed by the
                 // current time in milliseconds adds a new history entry each time. A failure here
                 // is only logged and the save goes on.
                 try {
                    String status = "LastModifiedByUser";
                    String userName = System.getProperty("user.name");
                    values.setProperty(status,userName);
                    String value = System.getProperty("user.name") + " on " + new Date().toString();
                    values.setProperty("Edited" + Long.toString(new Date().getTime()),value);
                } catch (Exception e) {
                    Log.debug(e);
                }
                // A failed write reaches the outer catch, which shows an error toast and leaves
                // the screen open. finish runs only after a successful write.
                if(!WriteData.writeTaskData(path, values)) throw new Exception("Could not write " + path);
                Toast.makeText(this,"Saved Task Settings",Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            Log.debug(e);
            Toast.makeText(this,"Could not save Task Settings",Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * setup the filename text box
     *
     * @param act
     * @return
     */
    private EditText getZipFilenameText(AppCompatActivity act) {
        // findViewById only finds this box after setContentView, which onCreate calls before any
        // helper.
        EditText text = (EditText)act.findViewById(R.id.zipname_text);
        text.setHint("enter name for zip file");
        return text;
    }

    /**
     * set up the target directory text box
     * 
     * @param act
     * @return
     */
    private EditText getDirectoryToPlaceZipText(AppCompatActivity act) {
        EditText text = (EditText)act.findViewById(R.id.placezipindirectory_text);
        text.setHint("path to directory where zip will be placed");
        ImageView dirButton = (ImageView)act.findViewById(R.id.placezipindirectory_button);
        dirButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        return text;
    }

    /**
     * setup the path type spinner box
     *
     * @param context
     * @param act
     * @return
     */
    private Spinner getPathTypeSpinner(Context context,AppCompatActivity act) {
        // The adapter is built over pathTypeItems, so the spinner positions follow that array's
        // order.
        Spinner spinner = (Spinner)act.findViewById(R.id.filepathtype_spinner);
	ArrayAdapter<String> pathTypeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, pathTypeItems);
	pathTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(pathTypeAdapter);
        return spinner;
    }

    public void help(View view) {
        // Help is looked up by the same task type key that save writes.
        new HelpFile("TaskTypes.ZIP",this);
    }

    public void variables(View view) {
        // This opens the screen that lists the variables available to task settings.
        Intent intent = new Intent(this, VariablesHelp.class);
	startActivity(intent);
    }

}
