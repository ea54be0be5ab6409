/*
 * Edits an automatic-backup task stored as a properties file, using the same load and save flow as
 * the archive-logs screen with fewer fields. The path comes from the launching intent; loadData
 * fills the title, target directory and subdirectory widgets when that path is an existing file.
 * save builds a new file path from a folder plus the title, or reloads the existing file, then
 * writes the form values back. Task.PARAMETERS entries 2 and 4 are neither read nor written here.
 */
package com.galbelor.gui.mods.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

public class AutoBackup extends AppCompatActivity {

    private EditText titleText;
    private EditText targetDirText;
    private Spinner subdirectoryBox;

    /**
     * Either an existing task file or the folder a new task is created in; save never changes it.
     */
    String path;

    CommonWidgets cw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_admin_autobackup_activity);
        //get intent data
        Intent i = getIntent();
        //Selected Task Path
        path = i.getExtras().getString("path");
        //instance of common widgets
        this.cw = new CommonWidgets();
        //get title
        this.titleText = cw.getTitleText(this);
        //get target directory
        this.targetDirText = cw.getTargetDirText(this);
        //backup subdirectory
        this.subdirectoryBox = cw.getSubdirectorySpinner(this,this);
        loadData();
    }

    private void loadData(){
        // With an empty path, the widgets keep their CommonWidgets defaults.
        if(path.length() != 0){File f = new File(path);
            // A directory path is a new task, so nothing is loaded.
            if(f.isDirectory()){}
            else{
                String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");
                this.titleText.setText(taskTitle);
                if(taskTitle.length() > 0){
                    // A task that already has a title cannot be renamed, because the title became
                    // its file name when it was first saved.
                    this.titleText.setEnabled(false);
                }
                this.targetDirText.setText(ReadData.getPar(path,Task.PARAMETERS[1]));
                // The file stores a message key, so it is translated back to display text before
                // the spinner index is found.
                this.subdirectoryBox.setSelection(cw.getIndex(subdirectoryBox, Messages.getString(ReadData.getPar(path,Task.PARAMETERS[3]))));
            }}
    }

    public void save(View v){
        try
        {
            Properties props = new Properties();
            // This local copy shadows the field, so appending the title below leaves this.path
            // unchanged and a failed save needs no restore.
            String path = this.path;
            String titleSelected = this.titleText.getText().toString();
            if(titleSelected.equals("")){
                Toast.makeText(AutoBackup.this, "Please enter Task Title", Toast.LENGTH_LONG).show();
            }
            //save settings
            else if(UtilityMethodsGui.checkValidTitle(AutoBackup.this,titleSelected,this.path,true)){
                // This tests the field, which still equals the local copy at this point.
                if(this.path.length() > 0){
                    File file = new File(this.path);
                    if(file.isDirectory()){
                        // For example, /tasks with the title Weekly becomes /tasks/Weekly.
                        path += "/" + this.titleText.getText().toString();
                    }else{
                        // Editing starts from the file's current keys, so entries this screen does
                        // not set, such as parameters 2 and 4, are written back unchanged.
                        props = UtilityMethods.loadProperties(path);
                    }
                }
                props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
                props.setProperty("Task.TASK_TYPE", "TaskTypes.AUTO_BACKUP");
                props.setProperty("Task.TASK_TITLE", this.titleText.getText().toString());
                props.setProperty(Task.PARAMETERS[0], this.titleText.getText().toString());
                props.setProperty(Task.PARAMETERS[1], this.targetDirText.getText().toString());
                // The display text is converted back to its message key, which is the form
                // loadData expects.
                props.setProperty(Task.PARAMETERS[3], Messages.getKey(this.subdirectoryBox.getSelectedItem().toString()));
                try{
                    props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                    // A timestamped key is added on every save, so edit entries accumulate in a
                    // reloaded file.
                    props.setProperty("Edited" + Long.toString((new Date()).getTime()),System.getProperty("user.name") + " on " + (new Date()).toString());
                }catch(Exception ex){Log.debug(ex);}
                // A false return is turned into an exception so that it reaches the same catch and
                // message as other errors.
                if(!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
                Toast.makeText(AutoBackup.this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
                // The screen is reached only after a successful write. Failures are logged and
                // reported, and leave the screen open.
                this.finish();
            }
        }
        catch(Exception e){
            Log.debug(e);
            Toast.makeText(AutoBackup.this, "Task Settings could not be saved", Toast.LENGTH_LONG).show();
        }
    }

    public void help(View v){
        new HelpFile("TaskTypes.AUTO_BACKUP",this);
    }

    public void variables(View v){
        Intent i = new Intent(AutoBackup.this, VariablesHelp.class);
        this.startActivity(i);
    }

}
