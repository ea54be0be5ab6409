/*
 * Edits a task saved with type TaskTypes.UNZIP. The title sits in Task.PARAMETERS slot 0; slots 1
 * to 5 hold source directory, file filter, extract directory, a subdirectory choice and a
 * keep-modification-time flag. onCreate reads the "path" extra, finds the widgets, and calls
 * loadData to fill them from an existing task file. save writes them back and closes the screen
 * once WriteData.writeTaskData succeeds. The extract directory field gets a button that opens a
 * FileChooser through the public static helper setEditTextPath.
 */
package com.galbelor.gui.mods.archive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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
import com.galbelor.gui.utils.FileChooser;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class Unzip extends AppCompatActivity {

    /**
     * These fields are assigned in onCreate before loadData writes into them.
     */
    private EditText titleText, sourceDirText, fileFilterText, extractDirText;
    private Spinner subdirectoryBox;
    private CheckBox maintainModTimeCheck;
    String path;
    CommonWidgets cw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_archive_unzip_activity);
        path = getIntent().getExtras().getString("path");
        cw = new CommonWidgets();

        //Initiating textboxes/spinners/checkbox

        titleText = cw.getTitleText(this);
        sourceDirText = cw.getSourceDirText(this);
        fileFilterText = cw.getFileFilterText(this);
        // Built by the local helper, which also wires the directory chooser button.
        extractDirText = getExtractDirText(this);
        subdirectoryBox = cw.getSubdirectorySpinner(this, this);
        maintainModTimeCheck = cw.getMaintainTimestampCheck(this);

        loadData();

    }

    /**
     * Skipped for an empty path or a directory. The only checkbox is ticked just when its stored
     * value is "true".
     */
    private void loadData() {

          if(!(path.length()==0)) {
              File f = new File(path);
            if(!f.isDirectory())
            {

                String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
                titleText.setText(taskTitle);
                // A loaded title is locked against editing.
                if(taskTitle.length()>0){
                    titleText.setEnabled(false);
                }

                sourceDirText.setText(ReadData.getPar(path, Task.PARAMETERS[1]));
                fileFilterText.setText(ReadData.getPar(path, Task.PARAMETERS[2]));
                extractDirText.setText(ReadData.getPar(path, Task.PARAMETERS[3]));
                subdirectoryBox.setSelection(cw.getIndex(subdirectoryBox, Messages.getString(ReadData.getPar(path, Task.PARAMETERS[4]))));
                if(ReadData.getPar(path, Task.PARAMETERS[5]).equals("true"))
                    maintainModTimeCheck.setChecked(true);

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
            // A local copy, so appending the title for a directory does not change the field.
            String path = this.path;
            String titleSelected = titleText.getText().toString();
            if (!titleSelected.equals("")) {
                if (!UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true)) {
                    // invalid title: nothing is saved
                } else {
                    if (path.length() > 0) {
                        File f = new File(path);
                        // For a directory, the new file is directory/title. For an existing file,
                        // its properties are loaded so other keys are kept.
                        if (f.isDirectory())
                            path = path + "/" + titleSelected;
                        else
                            taskDetails = UtilityMethods.loadProperties(path);
                    }
                    // The comment is read from the final path, after any title was appended.
                    taskDetails.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
                    taskDetails.setProperty("Task.TASK_TYPE", "TaskTypes.UNZIP");
                    taskDetails.setProperty("Task.TASK_TITLE", titleText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[1], sourceDirText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[2], fileFilterText.getText().toString());
                    taskDetails.setProperty(Task.PARAMETERS[3], extractDirText.getText().toString());
                    // The stored value is Messages.getKey of the shown label, which loadData
                    // reverses with Messages.getString.
                    taskDetails.setProperty(Task.PARAMETERS[4], Messages.getKey(subdirectoryBox.getSelectedItem().toString()));
                    taskDetails.setProperty(Task.PARAMETERS[5], new Boolean(maintainModTimeCheck.isChecked()).toString());

                    try {
                        taskDetails.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                        // Each save adds an Edited key stamped with the current milliseconds. A
                        // failure here is only logged.
                        taskDetails.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + new Date().toString());
                    } catch (Exception e) {
                        Log.debug(e);
                    }

                    if (!WriteData.writeTaskData(path, taskDetails)) throw new Exception("Could not write " + path);

                    Toast.makeText(this,"Saved Task Settings", Toast.LENGTH_SHORT).show();
                    // This is reached only after a successful write.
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
     * The text field and button are looked up by id in act, and the button's chooser is limited to
     * directories.
     */
    private EditText getExtractDirText(final AppCompatActivity act) {
        final EditText text = (EditText)act.findViewById(R.id.extractdirectory_text);
        text.setHint("path to directory where zip will be placed");
        final ImageView dirButton = (ImageView)act.findViewById(R.id.extractdirectory_button);
        setEditTextPath(act, text, dirButton, FileChooser.DIRECTORIES_ONLY);

        return text;
    }

    public void help(View v) {
        new HelpFile("TaskTypes.UNZIP", Unzip.this);
    }

    public void variables(View v) {
        Intent intent = new Intent(this, VariablesHelp.class);
        startActivity(intent);
    }

    /**
     * Each click on dirButton opens a new FileChooser in the given mode. When a file is selected,
     * its absolute path replaces the text in the field.
     */
    public static void setEditTextPath(final Activity act, final EditText text, final ImageView dirButton, final int fileChooserMode) {
        dirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileChooser.FileSelectedListener fsl = new FileChooser.FileSelectedListener() {

                    @Override
                    public void fileSelected(File file) {
                        text.setText(file.getAbsolutePath());
                    }
                };
                FileChooser fc = new FileChooser(act, fsl, fileChooserMode);
                fc.show();
            }
        });
    }

}
