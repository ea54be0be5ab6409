/*
 * Edits the settings of a subdirectory-loop task and relabels the filter, date, total and size
 * labels so they name subdirectories. Four check boxes act as one radio group: the listeners set
 * in onCreate uncheck the other three whenever one is checked, and the subdirectory-exists box
 * starts checked. loadData fills the widgets from the task file at path, and save writes them back
 * to the same Task.PARAMETERS slots, storing spinner values as message keys. The slot layout
 * differs from the file-monitor task: totals use 4 to 6, the task to run uses 11, maximum loops
 * and delay use 12 and 13, sorting uses 14 and 15, and size totals use 16 to 18.
 */
package com.galbelor.gui.mods.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

public class SubDirectoryLoop extends AppCompatActivity {

    EditText titleText;
    EditText dirText;
    EditText fileFilterText;
    Spinner taskCombo;
    Spinner sortTypeCombo;
    Spinner sortOrderCombo;

    /**
     * Called radios because the listeners below uncheck the others when any one of them is
     * checked.
     */
    CheckBox fileExistsRadio;
    CheckBox fileDateRadio;
    CheckBox fileTotalsRadio;
    CheckBox fileSizeTotalRadio;

    Spinner fileDateCombo1;
    Spinner fileDateCombo2;
    EditText fileDateText;
    EditText fileTotalsText;
    EditText fileSizeTotalText;
    Spinner fileTotalsCombo;
    Spinner fileSizeTotalCombo;
    /**
     * Raw text for the maximum loop count and the delay between loops; save stores it as typed.
     */
    EditText maxLoopsText;
    EditText delayText;
    /**
     * Empty, a directory in which a new task file is created, or an existing task file to edit;
     * save may append the title to it.
     */
    String path;
    CommonWidgets cw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_monitor_sub_directory_loop_activity);
        path = getIntent().getExtras().getString("path");

        cw = new CommonWidgets();
        titleText = cw.getTitleText(this);
        dirText = cw.getGenericPathText(this);
        cw.setGenericPathLabel(this,"Directory Path");

        // The filter field is relabelled to filter subdirectory names, and the date, total and
        // size labels below are reworded the same way.
        fileFilterText = cw.getFileFilterText(this);
        ((TextView) findViewById(R.id.filefilter_label)).setText("Subdirectory name filter");
        
        maxLoopsText = (EditText) findViewById(R.id.maximum_loops_text);
        delayText = (EditText) findViewById(R.id.loop_delay_text);
        fileDateText = (EditText) findViewById(R.id.filedatevalue_text);
        ((TextView) findViewById(R.id.filedate_label)).setText("Run task if subdirectory date is");
        fileTotalsText = (EditText) findViewById(R.id.filetotalvalue_text);
        ((TextView) findViewById(R.id.filetotal_label)).setText("Run task if total files in subdirectory is");
        fileSizeTotalText = (EditText) findViewById(R.id.filetotalsizevalue_text);
        ((TextView) findViewById(R.id.filetotalsize_label)).setText("Run task if total file size in subdirectory is");

        taskCombo = cw.getTaskToRunSpinner(this,this);
        sortTypeCombo = cw.getSortTypeSpinner(this,this);
        sortOrderCombo = cw.getSortOrderSpinner(this,this);
        fileTotalsCombo = cw.getFileTotalSpinner(this,this);
        fileSizeTotalCombo = cw.getFileTotalSizeSpinner(this,this);
        fileDateCombo1 = cw.getFileDateComparisonTypeSpinner(this,this);
        fileDateCombo2 = cw.getFileDateComparisonPeriodSpinner(this,this);
        fileExistsRadio = (CheckBox) findViewById(R.id.fileexists_check);
        // Checked before the listeners exist, so nothing else is cleared; this makes existence the
        // default condition for a new task.
        fileExistsRadio.setChecked(true);

        fileDateRadio = (CheckBox) findViewById(R.id.filedate_check);
        fileTotalsRadio = (CheckBox) findViewById(R.id.filetotal_check);
        fileSizeTotalRadio = (CheckBox) findViewById(R.id.filetotalsize_check);

        // Each listener acts only when its box is checked, so unchecking a box clears nothing and
        // all four can end up unchecked. The setChecked(false) calls fire the other listeners with
        // false, which do nothing, so the listeners never trigger each other in a loop.
        fileExistsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    fileTotalsRadio.setChecked(false);
                    fileSizeTotalRadio.setChecked(false);
                    fileDateRadio.setChecked(false);
                }
            }
        });

        // Same rule for the size-total box.
        fileSizeTotalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    fileExistsRadio.setChecked(false);
                    fileDateRadio.setChecked(false);
                    fileTotalsRadio.setChecked(false);
                }
            }
        });

        // Same rule for the totals box.
        fileTotalsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    fileExistsRadio.setChecked(false);
                    fileSizeTotalRadio.setChecked(false);
                    fileDateRadio.setChecked(false);
                }
            }
        });

        // Same rule for the date box.
        fileDateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    fileTotalsRadio.setChecked(false);
                    fileSizeTotalRadio.setChecked(false);
                    fileExistsRadio.setChecked(false);
                }
            }
        });


        // Runs after the listeners are attached, so a loaded condition clears the default. For
        // example, if slot 4 is true, checking totals unchecks existence even when slot 3 is
        // false.
        loadData();
    }


    private void loadData() {

        // A new task has no file to read, so the defaults set in onCreate remain.
        if(path.length()==0) return;

        File f = new File(path);

        if(f.isDirectory()) return;

        String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
        titleText.setText(taskTitle);

        // A loaded title is locked; for an existing file, save keeps path as is rather than naming
        // a file after the title.
        if(taskTitle.length()> 0) titleText.setEnabled(false);

        dirText.setText(ReadData.getPar(path,Task.PARAMETERS[1]));

        fileFilterText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));

        // Only the string "true" checks a box. If several stored flags are true, the listeners let
        // the last one loaded win: date at slot 7 clears exists and totals, and size total at slot
        // 16 clears all the others.
        if(ReadData.getPar(path,Task.PARAMETERS[3]).equals("true")) fileExistsRadio.setChecked(true);

        if(ReadData.getPar(path,Task.PARAMETERS[4]).equals("true")) fileTotalsRadio.setChecked(true);

        // The stored key is turned into its display label, and getIndex finds that label's
        // position in the spinner.
        fileTotalsCombo.setSelection(cw.getIndex(fileTotalsCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[5]))));

        fileTotalsText.setText(ReadData.getPar(path,Task.PARAMETERS[6]));

        if(ReadData.getPar(path,Task.PARAMETERS[7]).equals("true")) fileDateRadio.setChecked(true);

        fileDateCombo1.setSelection(cw.getIndex(fileDateCombo1,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[8]))));

        fileDateText.setText(ReadData.getPar(path,Task.PARAMETERS[9]));

        fileDateCombo2.setSelection(cw.getIndex(fileDateCombo2,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[10]))));

        String task = ReadData.getPar(path,Task.PARAMETERS[11]);

        // Only the none entry of the task spinner is kept as a message key; other task names are
        // matched as stored.
        if(task.equals("All.none")) task = Messages.getString("All.none");

        taskCombo.setSelection(cw.getIndex(taskCombo,task));

        // Loop count and delay are put back as plain text with no parsing.
        maxLoopsText.setText(ReadData.getPar(path,Task.PARAMETERS[12]));

        delayText.setText(ReadData.getPar(path,Task.PARAMETERS[13]));

        sortOrderCombo.setSelection(cw.getIndex(sortOrderCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[14]))));

        sortTypeCombo.setSelection(cw.getIndex(sortTypeCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[15]))));

        if(ReadData.getPar(path,Task.PARAMETERS[16]).equals("true")) fileSizeTotalRadio.setChecked(true);

        fileSizeTotalCombo.setSelection(cw.getIndex(fileSizeTotalCombo,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[17]))));

        fileSizeTotalText.setText(ReadData.getPar(path,Task.PARAMETERS[18]));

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
                    // A directory means a new task named after the title; for example, directory
                    // dir and title Nightly give dir/Nightly.
                    if(file.isDirectory()){
                        path += "/" + titleSelected;
                    }else{
                        // An existing file is loaded first, so keys not set below, including
                        // earlier Edited entries, survive the rewrite.
                        props = UtilityMethods.loadProperties(path);
                    }
                }

            }else return;

            // Read after path is final, so the comment comes from the target file.
            props.setProperty("Task.COMMENT",ReadData.getPar(path,"Task.COMMENT"));
            props.setProperty("Task.TASK_TYPE", new String("TaskTypes.SUBDIRECTORY_LOOP"));
            props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
            props.setProperty(Task.PARAMETERS[0],titleText.getText().toString());
            props.setProperty(Task.PARAMETERS[1], new String(dirText.getText().toString()));
            props.setProperty(Task.PARAMETERS[2], new String(fileFilterText.getText().toString()));
            // Each condition flag has its own slot, in the same order that loadData reads them.
            props.setProperty(Task.PARAMETERS[3], new Boolean(fileExistsRadio.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[4], new Boolean(fileTotalsRadio.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[5], Messages.getKey(fileTotalsCombo.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[6],fileTotalsText.getText().toString());
            props.setProperty(Task.PARAMETERS[7], new Boolean(fileDateRadio.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[8], Messages.getKey(fileDateCombo1.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[9],fileDateText.getText().toString());
            props.setProperty(Task.PARAMETERS[10], Messages.getKey(fileDateCombo2.getSelectedItem().toString()));

            String task = taskCombo.getSelectedItem().toString();

            // Reverse of the load step: the translated none label is stored as its key.
            if(task.equals(Messages.getString("All.none"))) task = "All.none";

            props.setProperty(Task.PARAMETERS[11], task);
            props.setProperty(Task.PARAMETERS[12], maxLoopsText.getText().toString());
            props.setProperty(Task.PARAMETERS[13], delayText.getText().toString());
            props.setProperty(Task.PARAMETERS[14], Messages.getKey(sortOrderCombo.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[15],Messages.getKey(sortTypeCombo.getSelectedItem().toString()));

            // The size-total settings come after the sort slots, at 16 to 18, matching loadData.
            props.setProperty(Task.PARAMETERS[16], new Boolean(fileSizeTotalRadio.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[17],Messages.getKey(fileSizeTotalCombo.getSelectedItem().toString()));
            props.setProperty(Task.PARAMETERS[18],fileSizeTotalText.getText().toString());

            try{
                // Properties rejects null values, so an unset user.name throws here. The inner
                // catch logs it and the save continues.
                props.setProperty("LastModifiedByUser",System.getProperty("user.name"));
                // Each save adds a new key named by the current time in milliseconds, so the edit
                // entries of an existing file accumulate.
                props.setProperty("Edited" + Long.toString(new Date().getTime()),System.getProperty("user.name") + " on " + new Date().toString());
            }catch (Exception e){
                Log.debug(e);
            }

            // A false return becomes an exception so that it reaches the same catch as thrown
            // errors.
            if (!WriteData.writeTaskData(path,props)) throw new Exception("Could not write " + path);

            Toast.makeText(this,"Saved Task Settings",Toast.LENGTH_SHORT).show();

            // Reached only if the write succeeded. Otherwise the outer catch logs the error and the
            // form stays open.
            finish();

        }catch (Exception e){
            Log.debug(e);
            // Restoring path stops a retry after a failed new-task save from appending the title
            // twice, as in dir/Nightly/Nightly.
            path = origPath;
            Toast.makeText(this,"Could not save Task Settings",Toast.LENGTH_LONG).show();
        }


    }


    public void help(View view){
        // Shows help keyed by the same string that save stores in Task.TASK_TYPE.
        new HelpFile("TaskTypes.SUBDIRECTORY_LOOP", this);
    }

    public void variables(View view){
        // Opens the variable reference over this screen, which stays on the back stack with its
        // input intact.
        Intent intent = new Intent(this,VariablesHelp.class);
        startActivity(intent);
    }

}
