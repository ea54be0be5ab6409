/*
 * Edits the settings of a file-monitor task stored as a properties file. onCreate binds the
 * widgets, partly through CommonWidgets, and then loadData fills them from the file named by path.
 * save reverses that mapping and writes every field back. Both methods use the same
 * Task.PARAMETERS slots, so slot 5 is the file length comparison in both directions. Spinner
 * choices are stored as message keys: Messages.getString turns them into display text on load, and
 * Messages.getKey turns them back on save. The path field is shared state that save may extend,
 * and it is restored when writing fails.
 */
package com.galbelor.gui.mods.monitor;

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

public class FileMonitor extends AppCompatActivity {

    EditText titleText;
    EditText dirText;
    EditText fileFilterText;
    Spinner taskCombo;
    Spinner sortTypeCombo;
    Spinner sortOrderCombo;
    CheckBox fileExistsCheck;
    CheckBox fileLengthCheck;
    CheckBox fileDateCheck;
    CheckBox fileTotalsCheck;
    CheckBox fileSizeTotalCheck;
    Spinner fileLengthCombo;
    Spinner fileDateCombo1;
    Spinner fileDateCombo2;
    EditText fileLengthText;
    EditText fileDateText;
    EditText fileTotalsText;
    EditText fileSizeTotalText;
    Spinner fileTotalsCombo;
    Spinner fileSizeTotalCombo;
    /**
     * Empty, a directory in which a new task file is created, or an existing task file to edit;
     * save may append the title to it.
     */
    String path;
    CommonWidgets cw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_monitor_filemonitor_activity);
        // Taken from the "path" extra of the launching intent; loadData and save both branch on
        // its length and on whether it names a directory.
        path = getIntent().getExtras().getString("path");

        cw = new CommonWidgets();
        titleText = cw.getTitleText(this);
        dirText = cw.getGenericPathText(this);
        cw.setGenericPathLabel(this,"Directory Path");
        fileFilterText = cw.getFileFilterText(this);
        fileLengthText = (EditText) findViewById(R.id.filesizevalue_text);
        fileDateText = (EditText) findViewById(R.id.filedatevalue_text);
        fileTotalsText = (EditText) findViewById(R.id.filetotalvalue_text);
        fileSizeTotalText = (EditText) findViewById(R.id.filetotalsizevalue_text);
        taskCombo = cw.getTaskToRunSpinner(this,this);
        sortTypeCombo = cw.getSortTypeSpinner(this,this);
        sortOrderCombo = cw.getSortOrderSpinner(this,this);
        fileLengthCombo = cw.getFileLengthSpinner(this,this);
        fileTotalsCombo = cw.getFileTotalSpinner(this,this);
        fileSizeTotalCombo = cw.getFileTotalSizeSpinner(this,this);
        fileDateCombo1 = cw.getFileDateComparisonTypeSpinner(this,this);
        fileDateCombo2 = cw.getFileDateComparisonPeriodSpinner(this,this);
        fileExistsCheck = (CheckBox) findViewById(R.id.fileexists_check);
        fileLengthCheck = (CheckBox) findViewById(R.id.filesize_check);
        fileDateCheck = (CheckBox) findViewById(R.id.filedate_check);
        fileTotalsCheck = (CheckBox) findViewById(R.id.filetotal_check);
        fileSizeTotalCheck = (CheckBox) findViewById(R.id.filetotalsize_check);
        
        // Runs last because it writes into every widget bound above.
        loadData();
    }

    private void loadData() {

        // An empty path or a directory means a new task with no file to read, so every widget
        // keeps its default.
        if(path.length()==0) return;

        File f = new File(path);

        if(f.isDirectory()) return;

        String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
        titleText.setText(taskTitle);

        // A loaded title is locked. For an existing file, save writes back to path unchanged and
        // never builds a file name from the title.
        if(taskTitle.length()> 0) titleText.setEnabled(false);

        dirText.setText(ReadData.getPar(path,Task.PARAMETERS[1]));

        fileFilterText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));
        
        // Only the exact string "true" checks a box; any other stored value leaves it at its
        // layout default.
        if(ReadData.getPar(path,Task.PARAMETERS[3]).equals("true"))fileExistsCheck.setChecked(true);

        if(ReadData.getPar(path,Task.PARAMETERS[4]).equals("true"))fileLengthCheck.setChecked(true);

        // The stored key is turned into its display label, and getIndex finds that label's
        // position for setSelection.
        fileLengthCombo.setSelection(cw.getIndex(fileLengthCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[5]))));

        fileLengthText.setText(ReadData.getPar(path,Task.PARAMETERS[6]));

        if(ReadData.getPar(path,Task.PARAMETERS[7]).equals("true")) fileDateCheck.setChecked(true);

        fileDateCombo1.setSelection(cw.getIndex(fileDateCombo1,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[8]))));

        fileDateText.setText(ReadData.getPar(path,Task.PARAMETERS[9]));

        fileDateCombo2.setSelection(cw.getIndex(fileDateCombo2,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[10]))));

        if(ReadData.getPar(path,Task.PARAMETERS[11]).equals("true"))fileTotalsCheck.setChecked(true);

        fileTotalsCombo.setSelection(cw.getIndex(fileTotalsCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[12]))));

        fileTotalsText.setText(ReadData.getPar(path,Task.PARAMETERS[13]));

        String task = ReadData.getPar(path,Task.PARAMETERS[14]);

        // The task spinner shows task names as they are stored, so only the none entry is kept as
        // a key and needs translating.
        if(task.equals("All.none")) task = Messages.getString("All.none");

        taskCombo.setSelection(cw.getIndex(taskCombo,task));

        if(ReadData.getPar(path,Task.PARAMETERS[15]).equals("true")) fileSizeTotalCheck.setChecked(true);

        fileSizeTotalCombo.setSelection(cw.getIndex(fileSizeTotalCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[16]))));

        fileSizeTotalText.setText(ReadData.getPar(path,Task.PARAMETERS[17]));

        sortOrderCombo.setSelection(cw.getIndex(sortOrderCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[18]))));

        sortTypeCombo.setSelection(cw.getIndex(sortTypeCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[19]))));


    }

    public void save(View view) {

        // Kept so a failed write can undo the title appended below.
        String origPath = path;
        try{
            Properties props = new Properties();

            String titleSelected = titleText.getText().toString();

            // An empty title shows a warning and returns before path or any file changes.
            if(titleSelected.equals("")){
                Toast.makeText(this, "Please enter Task Title",Toast.LENGTH_LONG).show();
                return;
            }else if(UtilityMethodsGui.checkValidTitle(this,titleSelected,path,true)){

                if(path.length() > 0){
                    File file = new File(path);
                    // A directory means a new task whose file is named after the title; for
                    // example, directory dir and title Backup give path dir/Backup.
                    if(file.isDirectory()){
                        path += "/" + titleSelected;
                    }else{
                        // Editing starts from the file's current properties, so keys this screen
                        // does not set, such as earlier Edited entries, are written back too.
                        props = UtilityMethods.loadProperties(path);
                    }
                }

            }else return;

            // Placed after path is settled, so the comment is read from the final target file.
            props.setProperty("Task.COMMENT",ReadData.getPar(path,"Task.COMMENT"));
            props.setProperty("Task.TASK_TYPE", new String("TaskTypes.FILE_MONITOR"));
            props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
            // The title is written under both Task.TASK_TITLE and slot 0.
            props.setProperty(Task.PARAMETERS[0],titleText.getText().toString());
            props.setProperty(Task.PARAMETERS[1],dirText.getText().toString());
            props.setProperty(Task.PARAMETERS[2], new String(fileFilterText.getText().toString()));
            props.setProperty(Task.PARAMETERS[3], new Boolean(fileExistsCheck.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[4], new Boolean(fileLengthCheck.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[5], Messages.getKey(fileLengthCombo.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[6],fileLengthText.getText().toString());
            props.setProperty(Task.PARAMETERS[7], new Boolean(fileDateCheck.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[8], Messages.getKey(fileDateCombo1.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[9],fileDateText.getText().toString());
            props.setProperty(Task.PARAMETERS[10], Messages.getKey(fileDateCombo2.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[11], new Boolean(fileTotalsCheck.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[12],Messages.getKey(fileTotalsCombo.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[13], fileTotalsText.getText().toString());

            String task = taskCombo.getSelectedItem().toString();

            // Mirror of the load step: the translated none label goes back to its key, and other
            // task names are stored as shown.
            if(task.equals(Messages.getString("All.none"))) task = "All.none";

            props.setProperty(Task.PARAMETERS[14], task);
            props.setProperty(Task.PARAMETERS[15],new Boolean(fileSizeTotalCheck.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[16], Messages.getKey(fileSizeTotalCombo.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[17],fileSizeTotalText.getText().toString());
            props.setProperty(Task.PARAMETERS[18],Messages.getKey(sortOrderCombo.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[19],Messages.getKey(sortTypeCombo.getSelectedItem().toString()));


            try{
                // Properties rejects null values, so an unset user.name throws here. The inner
                // catch logs it and the save goes on without these entries.
                props.setProperty("LastModifiedByUser",System.getProperty("user.name"));
                // Each save adds a new key named by the current time in milliseconds, so edits of
                // an existing file accumulate rather than overwrite each other.
                props.setProperty("Edited" + Long.toString(new Date().getTime()),System.getProperty("user.name") + " on " + new Date().toString());
            }catch (Exception e){
                Log.debug(e);
            }

            // A false return becomes an exception so that it takes the same failure path as thrown
            // errors.
            if (!WriteData.writeTaskData(path,props)) throw new Exception("Could not write " + path);

            Toast.makeText(this,"Saved Task Settings",Toast.LENGTH_SHORT).show();

            // Reached only after the write succeeds. On any failure the outer catch logs it, and
            // the screen stays open with an error toast.
            finish();

        }catch (Exception e){
            // Without this, a retry after a failed new-task save would append the title again,
            // giving dir/Backup/Backup.
            path = origPath;
            Log.debug(e);
            Toast.makeText(this,"Could not save Task Settings",Toast.LENGTH_LONG).show();
        }

    }


    public void help(View view){
        // Shows help keyed by the same string that save stores in Task.TASK_TYPE.
        new HelpFile("TaskTypes.FILE_MONITOR", this);
    }

    public void variables(View view){
        // Opens the variable reference over this screen, which stays on the back stack with its
        // input intact.
        Intent intent = new Intent(this,VariablesHelp.class);
        startActivity(intent);
    }

}
