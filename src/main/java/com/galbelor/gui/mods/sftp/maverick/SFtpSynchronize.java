/*
 * Edits an SFTP synchronize task, following the same load-and-save pattern as the monitor screen
 * with a smaller set of parameters. onCreate binds the widgets and fills the profile spinner and
 * the two-entry direction spinner before loadData copies stored values in. Parameter slots 1 to 7
 * hold the profile, remote directory, local directory, direction key, two checkbox flags and the
 * umask text. save writes the same slots back with WriteData.writeTaskData and keeps the original
 * path so a failed save can restore it.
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
import com.galbelor.engine.mods.ftp.commons.FtpTask;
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

public class SFtpSynchronize extends AppCompatActivity {

    CommonWidgets cw;
    EditText titleText, remoteDirText, localDirText, umaskText;
    Spinner profileBox, optionsBox;
    CheckBox subdirCheckBox, synchronizeCheckBox;
    String path;

    /**
     * Built when the object is created. Index 0 is the translated GET_FILES label and index 1 is
     * the PUT_FILES label. loadData matches these labels, and save maps them back to keys with
     * Messages.getKey.
     */
    String [] ftpOptionsList = {Messages.getString(FtpTask.GET_FILES), Messages.getString(FtpTask.PUT_FILES)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_sftp_maverick_sftp_synchronize_activity);

        // getExtras() returns null when the intent has no extras, so the "path" extra is required.
        this.path = this.getIntent().getExtras().getString("path");

        this.cw = new CommonWidgets();

        this.titleText = this.cw.getTitleText(this);

        this.localDirText = this.cw.getLocalDirText(this);
        this.remoteDirText = this.cw.getRemoteDirText(this);


        this.umaskText = (EditText) this.findViewById(R.id.umask_permissions_text);

        this.profileBox = (Spinner) this.findViewById(R.id.serverprofiles_spinner);

        // Must come before loadData so the stored profile name can be found in the adapter.
        this.loadProfileNames();

        this.optionsBox = (Spinner) this.findViewById(R.id.ftpoption_spinner);

        // The adapter has to be attached before loadData calls setSelection on this spinner.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.ftpOptionsList);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.optionsBox.setAdapter(adapter1);

        this.subdirCheckBox = this.cw.getIncludeDirCheck(this);
        this.synchronizeCheckBox = (CheckBox) this.findViewById(R.id.delete_unpaired_files_check);

        this.loadData();

    }


    void loadProfileNames () {

        try {

            Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);


            ArrayList<String> profileList = new ArrayList<String>();

            Enumeration<?> enumer = props.propertyNames();

            while (enumer.hasMoreElements()) {

                String key = (String) enumer.nextElement();

                // Only values of keys starting with "profile_" are listed, in the hash order that
                // Properties enumeration gives.
                if (key.startsWith("profile_")) {
                    profileList.add(props.getProperty(key));

                }

            }

            // Creating adapter for spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileList);
            // Drop down layout style - list view with radio button
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // attaching data adapter to spinner
            profileBox.setAdapter(adapter);

            if (profileList.size() == 0) {


                Toast.makeText(this, "No FTP server profiles found.  Please create a FTP server profile first", Toast.LENGTH_LONG).show();

                // finish() does not stop this method; the lines below still run.
                this.finish();

            }
            String profile = props.getProperty("last_profile");


            int index = profileList.indexOf(profile);
            // Unlike the monitor screen, an unknown last_profile leaves the spinner at its default
            // position and sets no selection.
            if (index >= 0) this.profileBox.setSelection(index);

        } catch (Exception e) {
            Log.debug(e);
        }

    }


    private void loadData() {

        // A new task with no path keeps the widget defaults.
        if (this.path.length() == 0) return;

        //Load data
        File f = new File (this.path);

        // A directory is only the place where save will create a new file, so there is nothing to
        // read.
        if (!f.isDirectory()) { //Don't read dir data

            String taskTitle = ReadData.getPar (this.path, "Task.TASK_TITLE");

            this.titleText.setText(taskTitle);

            if (taskTitle.length() > 0) {

                // A stored title is locked, so an existing task keeps its name.
                this.titleText.setEnabled(false);

            }

            // The profile is stored and matched by its shown name, without any Messages lookup.
            this.profileBox.setSelection(this.cw.getIndex(this.profileBox, ReadData.getPar(this.path, Task.PARAMETERS[1])));

            this.remoteDirText.setText(ReadData.getPar(this.path, Task.PARAMETERS[2]));
            this.localDirText.setText(ReadData.getPar(this.path, Task.PARAMETERS[3]));

            // The stored key is translated to its label and found in ftpOptionsList; save reverses
            // this with Messages.getKey.
            this.optionsBox.setSelection(this.cw.getIndex(this.optionsBox, Messages.getString (ReadData.getPar(this.path, Task.PARAMETERS[4]))));

            // Only the exact text "true" ticks a box, matching what Boolean.toString writes in
            // save.
            if (ReadData.getPar(this.path, Task.PARAMETERS[5]).equals("true")) {
                this.subdirCheckBox.setChecked(true);
            }

            if (ReadData.getPar(this.path, Task.PARAMETERS[6]).equals("true")) {
                this.synchronizeCheckBox.setChecked(true);
            }

            this.umaskText.setText(ReadData.getPar(this.path, Task.PARAMETERS[7]));

        }

    }


    public void save (View view) {

        // Restored on failure so a retry does not append the title to a path that already ends
        // with it.
        String origPath = path;

        try {

            Properties props = new Properties();

            String titleSelected = this.titleText.getText().toString();

            // An empty title only shows a message and keeps the screen open.
            if (titleSelected.equals("")) {

                Toast.makeText(this, "Please enter Task Title", Toast.LENGTH_LONG).show();

            }

            else {

                boolean isNewTitle = UtilityMethodsGui.checkValidTitle(this, titleSelected, this.path, true);


                // Nothing is saved unless checkValidTitle returns true.
                if (isNewTitle) {

                    if (this.path.length() > 0) {

                        File file = new File (this.path);

                        // A directory becomes "dir/title" with fresh properties. An existing file
                        // is loaded first so that keys not set here survive.
                        if (file.isDirectory()) {

                            this.path += "/" + titleSelected;
                        } else {

                            props = UtilityMethods.loadProperties (this.path);

                        }

                    }

                    // For a new task, this.path now points at the file that is about to be
                    // written.
                    props.setProperty("Task.COMMENT", ReadData.getPar(this.path, "Task.COMMENT"));
                    props.setProperty("Task.TASK_TYPE", "TaskTypes.SFTP_SYNCHRONIZE");
                    props.setProperty("Task.TASK_TITLE", this.titleText.getText().toString());

                    // The title goes both into Task.TASK_TITLE and into parameter slot 0.
                    props.setProperty(Task.PARAMETERS[0], this.titleText.getText().toString());
                    props.setProperty(Task.PARAMETERS[1], this.profileBox.getSelectedItem().toString());
                    props.setProperty(Task.PARAMETERS[2], this.remoteDirText.getText().toString());
                    props.setProperty(Task.PARAMETERS[3], this.localDirText.getText().toString());
                    props.setProperty(Task.PARAMETERS[4], Messages.getKey(this.optionsBox.getSelectedItem().toString()));
                    props.setProperty(Task.PARAMETERS[5], new Boolean (this.subdirCheckBox.isChecked()).toString());
                    props.setProperty(Task.PARAMETERS[6], new Boolean (this.synchronizeCheckBox.isChecked()).toString());
                    props.setProperty(Task.PARAMETERS[7], this.umaskText.getText().toString());

                    try {

                        // Properties rejects a null user.name, and the catch keeps the save going
                        // without these keys.
                        props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                        // The millisecond suffix makes each save add its own "Edited" entry.
                        props.setProperty("Edited" + Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + (new Date()).toString());
                    } catch (Exception e) {
                        Log.debug(e);
                    }


                    // A false result becomes an exception so it reaches the path-restoring catch
                    // below.
                    if (!WriteData.writeTaskData (path, props)) throw new Exception("Could not write " + path);

                    Toast.makeText(this, "Saved Task Settings", Toast.LENGTH_SHORT).show();

                    // The screen closes only after a successful write. On failure the error is
                    // logged and reported.
                    this.finish();

                }

            }

        } catch (Exception e) {
            Log.debug (e);
            path = origPath;
            Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
        }

    }


    public void help (View view) {

        // The help topic key is the same string that save stores as Task.TASK_TYPE.
        new HelpFile("TaskTypes.SFTP_SYNCHRONIZE", this);

    }


    public void variables (View view) {

        // Shows the variables reference screen; it returns nothing to this one.
        Intent intent = new Intent (this, VariablesHelp.class);

        this.startActivity(intent);

    }


}
