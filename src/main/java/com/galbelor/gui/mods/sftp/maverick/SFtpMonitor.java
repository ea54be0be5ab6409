/*
 * Edits the settings of an SFTP monitor task and writes them to a properties file. onCreate reads
 * the "path" extra and binds the widgets. It then fills the server profile spinner from the SSH
 * profiles file, and loadData copies stored parameters into the widgets when the path names an
 * existing task file. save reverses that mapping: each widget goes back into the Task.PARAMETERS
 * slot it was read from, with spinner labels turned back into message keys, and the result is
 * written with WriteData.writeTaskData. The path field is shared by load and save, and save may
 * change it.
 */
package com.galbelor.gui.mods.sftp.maverick;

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
import com.galbelor.engine.core.Paths;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class SFtpMonitor extends AppCompatActivity  {

    CommonWidgets cw;
    EditText titleText, dirText, fileFilterText, fileLengthText, fileDateText, fileTotalsText;
    Spinner taskCombo, sortTypeCombo, sortOrderCombo, fileLengthCombo, fileDateCombo1, fileDateCombo2, fileTotalsCombo, profileCombo;
    CheckBox fileExistsCheck, fileLengthCheck, fileDateCheck, fileTotalsCheck, dirChangeCheck;
    /**
     * Either empty (a new task, nothing to load), a directory (a new task to be created inside it)
     * or the file of an existing task.
     */
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_sftp_maverick_sftp_monitor_activity);

        // getExtras() returns null when the launching intent has no extras, so the caller must
        // always supply "path".
        this.path = this.getIntent().getExtras().getString("path");

        this.cw = new CommonWidgets();
        this.titleText = this.cw.getTitleText(this);
        this.dirText = this.cw.getGenericPathText(this);
        this.cw.setGenericPathLabel(this, "Directory Path");
        this.fileFilterText = this.cw.getFileFilterText(this);
        this.fileLengthText = (EditText) this.findViewById(R.id.filesizevalue_text);
        this.fileDateText = (EditText) this.findViewById(R.id.filedatevalue_text);
        this.fileTotalsText = (EditText) this.findViewById(R.id.filetotalvalue_text);
        this.taskCombo = this.cw.getTaskToRunSpinner(this, this);
        this.sortTypeCombo = this.cw.getSortTypeSpinner (this, this);
        this.sortOrderCombo = this.cw.getSortOrderSpinner(this, this);
        this.fileLengthCombo = this.cw.getFileLengthSpinner(this, this);
        this.fileTotalsCombo = this.cw.getFileTotalSpinner(this, this);
        this.fileDateCombo1 = this.cw.getFileDateComparisonTypeSpinner(this, this);
        this.fileDateCombo2 = this.cw.getFileDateComparisonPeriodSpinner(this, this);
        this.dirChangeCheck = (CheckBox) this.findViewById(R.id.anychangeindir_check);
        this.fileExistsCheck = (CheckBox) this.findViewById(R.id.fileexists_check);
        this.fileLengthCheck = (CheckBox) this.findViewById(R.id.filesize_check);
        this.fileDateCheck = (CheckBox) this.findViewById(R.id.filedate_check);
        this.fileTotalsCheck = (CheckBox) this.findViewById(R.id.filetotal_check);
        this.profileCombo = (Spinner) this.findViewById(R.id.serverprofiles_spinner);
        // Must run before loadData, which selects a stored profile by looking it up in the adapter
        // filled here.
        this.loadProfileNames();
        this.loadData();
    }



    void loadProfileNames () {

        try {

            Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);


            ArrayList<String> profileList = new ArrayList<String>();

            Enumeration<?> enumer = props.propertyNames();

            while (enumer.hasMoreElements()) {

                String key = (String) enumer.nextElement();

                // Only keys starting with "profile_" count, and the value, not the key, is the
                // shown name. The list order follows Properties enumeration, which is hash order
                // rather than file order.
                if (key.startsWith("profile_")) {
                    profileList.add(props.getProperty(key));

                }

            }

            // Creating adapter for spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileList);
            // Drop down layout style - list view with radio button
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // attaching data adapter to spinner
            profileCombo.setAdapter(adapter);

            // finish() only asks for the screen to close; it does not return, so the selection
            // code below still runs.
            if (profileList.size() == 0) {


                Toast.makeText(this, "No FTP server profiles found.  Please create a FTP server profile first", Toast.LENGTH_LONG).show();

                this.finish();

            }
            String profile = props.getProperty("last_profile");


            int index = profileList.indexOf(profile);
            // The profile named by last_profile is preselected; if it is missing, indexOf gives -1
            // and the first entry is chosen instead. For example, last_profile "b" in ["a", "b"]
            // selects 1, and an unknown name selects 0.
            this.profileCombo.setSelection(index < 0 && profileList.size() > 0 ? 0 : index);

        } catch (Exception e) {
            Log.debug(e);
        }

    }




    private void loadData () {

        // An empty path leaves every widget at the default set by the layout and CommonWidgets.
        if (this.path.length() == 0) return;

        //Load data
        File f = new File (this.path);

        // A directory holds no task parameters; it is only where a new task file will be created
        // on save.
        if (!f.isDirectory()) { //Don't read dir data

            String taskTitle = ReadData.getPar (this.path, "Task.TASK_TITLE");

            this.titleText.setText(taskTitle);

            // A stored title is shown read-only, so an existing task cannot be renamed here.
            if (taskTitle.length() > 0) {

                this.titleText.setEnabled(false);

            }


            // loadData does not read slot 0; the title comes from Task.TASK_TITLE instead.
            this.dirText.setText(ReadData.getPar (this.path, Task.PARAMETERS [1]));

            this.fileFilterText.setText(ReadData.getPar (this.path, Task.PARAMETERS [2]));

            // Only the exact text "true", as written by save through Boolean.toString, ticks the
            // box; any other value leaves it as it was.
            if (ReadData.getPar (this.path, Task.PARAMETERS [3]).equals("true")) {
                this.fileExistsCheck.setChecked(true);
            }

            if (ReadData.getPar(this.path, Task.PARAMETERS[4]).equals("true")) {
                this.fileLengthCheck.setChecked(true);
            }

            // The file stores a message key. Messages.getString turns it into the shown label, and
            // cw.getIndex finds that label in the spinner. save uses Messages.getKey to map the
            // label back.
            this.fileLengthCombo.setSelection(this.cw.getIndex(this.fileLengthCombo, Messages.getString(ReadData.getPar(this.path, Task.PARAMETERS[5]))));

            this.fileLengthText.setText(ReadData.getPar(this.path, Task.PARAMETERS[6]));

            if (ReadData.getPar(this.path, Task.PARAMETERS[7]).equals("true")) {
                this.fileDateCheck.setChecked(true);
            }

            this.fileDateCombo1.setSelection(this.cw.getIndex(this.fileDateCombo1, Messages.getString(ReadData.getPar(this.path, Task.PARAMETERS[8]))));

            this.fileDateText.setText(ReadData.getPar(this.path, Task.PARAMETERS[9]));

            this.fileDateCombo2.setSelection(this.cw.getIndex(this.fileDateCombo2, Messages.getString(ReadData.getPar(this.path, Task.PARAMETERS[10]))));

            if (ReadData.getPar(this.path, Task.PARAMETERS[11]).equals("true")) {
                this.fileTotalsCheck.setChecked(true);
            }

            this.fileTotalsCombo.setSelection(this.cw.getIndex(this.fileTotalsCombo, Messages.getString(ReadData.getPar(this.path, Task.PARAMETERS[12]))));

            this.fileTotalsText.setText(ReadData.getPar(this.path, Task.PARAMETERS[13]));

            if (ReadData.getPar(this.path, Task.PARAMETERS[14]).equals("true")) {
                this.dirChangeCheck.setChecked(true);
            }

            String task = ReadData.getPar(this.path, Task.PARAMETERS[15]);

            // "All.none" is stored as the key and shown as its translated text, while every other
            // task name is stored and matched as shown.
            if (task.equals("All.none")) {
                task = Messages.getString("All.none");
            }

            this.taskCombo.setSelection(this.cw.getIndex(this.taskCombo, task));

            // Profiles are stored by their shown name, so no Messages lookup is done here.
            this.profileCombo.setSelection(this.cw.getIndex(this.profileCombo, ReadData.getPar(this.path, Task.PARAMETERS[16])));

            this.sortOrderCombo.setSelection(this.cw.getIndex(this.sortOrderCombo, Messages.getString(ReadData.getPar(this.path, Task.PARAMETERS[17]))));
            this.sortTypeCombo.setSelection(this.cw.getIndex(this.sortTypeCombo, Messages.getString(ReadData.getPar(this.path, Task.PARAMETERS[18]))));

        }


    }

    /**
     * Validates the title, settles the target file, fills a Properties object from every widget
     * and writes it. The screen closes only after a successful write.
     */
    public void save (View view) {

        // Kept so a failed save can undo the change to path below. Without it, a retry after a
        // failure would append the title again, turning "/tasks/T" into "/tasks/T/T".
        String origPath = path;

        try {

            Properties props = new Properties();

            String titleSelected = this.titleText.getText().toString();

            // An empty title only shows a message: nothing is written and the screen stays open.
            if (titleSelected.equals("")) {

                Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();

            }

            else {

                boolean isNewTitle = UtilityMethodsGui.checkValidTitle(this, titleSelected, this.path, true);


                // Nothing is saved unless checkValidTitle returns true.
                if (isNewTitle) {

                    if (this.path.length() > 0) {

                        File file = new File (this.path);

                        // A directory path becomes a new file named after the title, for example
                        // "/tasks" with title "T" becomes "/tasks/T", and it starts from empty
                        // properties.
                        if (file.isDirectory()) {

                            this.path += "/" + titleSelected;
                        } else {

                            // An existing file is loaded first, so keys this screen does not set,
                            // such as earlier "Edited" entries, are kept.
                            props = UtilityMethods.loadProperties (this.path);

                        }

                    }

                    // This reads this.path after the directory case above, so for a new task it
                    // looks at the file that is about to be created.
                    props.setProperty("Task.COMMENT", ReadData.getPar(this.path, "Task.COMMENT"));
                    props.setProperty("Task.TASK_TYPE", new String ("TaskTypes.SFTP_MONITOR"));
                    props.setProperty("Task.TASK_TITLE", this.titleText.getText().toString());

                    // The title is written twice, under Task.TASK_TITLE and in parameter slot 0.
                    props.setProperty(Task.PARAMETERS[0], this.titleText.getText().toString());

                    props.setProperty(Task.PARAMETERS[1], this.dirText.getText().toString());

                    props.setProperty(Task.PARAMETERS[2], this.fileFilterText.getText().toString());

                    props.setProperty(Task.PARAMETERS[3], new Boolean (this.fileExistsCheck.isChecked()).toString());

                    props.setProperty(Task.PARAMETERS[4], new Boolean (this.fileLengthCheck.isChecked()).toString());

                    // Spinner labels are stored as message keys so that loadData's
                    // Messages.getString can turn them back into the same labels.
                    props.setProperty(Task.PARAMETERS[5], Messages.getKey(this.fileLengthCombo.getSelectedItem().toString()));

                    props.setProperty(Task.PARAMETERS[6], this.fileLengthText.getText().toString());

                    props.setProperty(Task.PARAMETERS[7], new Boolean (this.fileDateCheck.isChecked()).toString());

                    props.setProperty(Task.PARAMETERS[8], Messages.getKey(this.fileDateCombo1.getSelectedItem().toString()));

                    props.setProperty(Task.PARAMETERS[9], this.fileDateText.getText().toString());

                    props.setProperty(Task.PARAMETERS[10], Messages.getKey(this.fileDateCombo2.getSelectedItem().toString()));

                    props.setProperty(Task.PARAMETERS[11], new Boolean (this.fileTotalsCheck.isChecked()).toString());

                    props.setProperty(Task.PARAMETERS[12], Messages.getKey(this.fileTotalsCombo.getSelectedItem().toString()));

                    props.setProperty(Task.PARAMETERS[13], this.fileTotalsText.getText().toString());

                    props.setProperty(Task.PARAMETERS[14], new Boolean (this.dirChangeCheck.isChecked()).toString());

                    // Reverse of loadData: the translated "none" label is stored as the key
                    // "All.none".
                    String task = this.taskCombo.getSelectedItem().toString();

                    if (task.equals(Messages.getString("All.none"))) {
                        task = "All.none";
                    }

                    props.setProperty(Task.PARAMETERS[15], task);

                    props.setProperty(Task.PARAMETERS[16], this.profileCombo.getSelectedItem().toString());

                    props.setProperty(Task.PARAMETERS[17], Messages.getKey(this.sortOrderCombo.getSelectedItem().toString()));

                    props.setProperty(Task.PARAMETERS[18], Messages.getKey(this.sortTypeCombo.getSelectedItem().toString()));

                    try {

                        // Properties rejects null values, so an unset user.name throws here; the
                        // catch logs it and the save goes on without these keys.
                        props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                        // The key carries the current time in milliseconds, so each save adds a
                        // new "Edited" entry instead of replacing the last one.
                        props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + (new Date()).toString());
                    } catch (Exception e) {
                        Log.debug(e);
                    }


                    // A false result is turned into an exception so that it takes the same
                    // path-restoring error branch below.
                    if (!WriteData.writeTaskData (path, props)) throw new Exception("Could not write " + path);

                    Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();

                    // The screen closes only after the write succeeds. On an exception it stays
                    // open.
                    this.finish();

                }


            }



        } catch (Exception e) {
            // Errors are logged, and the user is told the task was not saved.
            Log.debug (e);
            // Undoes the title appended for a directory path, so the next attempt starts from the
            // original location.
            path = origPath;
            Toast.makeText(this, "Unable to save Task Settings", Toast.LENGTH_LONG).show();
        }



    }



    public void help (View view) {

        // The help topic uses the same task-type key that save writes to Task.TASK_TYPE.
        new HelpFile("TaskTypes.SFTP_MONITOR", this);

    }


    public void variables (View view) {

        // Opens the variables reference screen on top of this one; no result comes back.
        Intent intent = new Intent (this, VariablesHelp.class);

        this.startActivity(intent);

    }


}
