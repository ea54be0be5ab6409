/*
 * Android screen for creating or editing one subdirectory-monitor task. onCreate builds and labels
 * the widgets through CommonWidgets, makes four checkboxes act as a one-of-four choice, then calls
 * loadData, which fills the widgets from a task file only when the "path" extra names an existing
 * non-directory. save reads the widgets back into a Properties object, mostly keyed by
 * Task.PARAMETERS entries 0 to 16, and writes it with WriteData.writeTaskData. The path field is
 * shared between these steps, and save may extend it with the task title. help and variables only
 * open other screens.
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

/**
 * Each public method that takes a View is reached from the layout rather than called in this
 * class.
 */
public class SubdirMonitor extends AppCompatActivity {

    EditText titleText, dirText, fileFilterText, fileDateText, fileTotalsText, fileSizeTotalText;
    Spinner taskCombo;
    Spinner sortTypeCombo;
    Spinner sortOrderCombo;
    Spinner fileDateCombo1, fileDateCombo2, fileTotalsCombo, fileSizeTotalCombo;
    CheckBox fileExistsRadio, fileTotalsRadio, fileSizeTotalRadio, fileDateRadio;
    /**
     * Empty means a new task with default widgets, a directory means a new task to be saved in
     * that directory under its title, and anything else is an existing task file that is loaded
     * and later overwritten.
     */
    String path;

    CommonWidgets cw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_monitor_subdir_monitor_activity);

        // The launching intent must carry a "path" extra, because loadData and save call
        // path.length() on it.
        path = getIntent().getExtras().getString("path");

        cw = new CommonWidgets();

        titleText = cw.getTitleText(this);
        dirText = cw.getGenericPathText(this);
        cw.setGenericPathLabel(this, "Directory Path");
        fileFilterText = cw.getFileFilterText(this);
        // The shared file-filter widget is relabelled so here it filters subdirectory names.
        TextView tV = (TextView) findViewById(R.id.filefilter_label);
        tV.setText("Subdirectory name filter");

        fileDateText = (EditText) findViewById(R.id.filedatevalue_text);
        tV = (TextView) findViewById(R.id.filedate_label);
        tV.setText("Run task if subdirectory date is");

        fileTotalsText = (EditText) findViewById(R.id.filetotalvalue_text);
        tV = (TextView) findViewById(R.id.filetotal_label);
        tV.setText("Run task if total files in subdirectory is");

        fileSizeTotalText = (EditText) findViewById(R.id.filetotalsizevalue_text);
        tV = (TextView) findViewById(R.id.filetotalsize_label);
        tV.setText("Run task if total file size in subdirectory is");

        taskCombo = cw.getTaskToRunSpinner(this, this);
        sortTypeCombo = cw.getSortTypeSpinner(this, this);
        sortOrderCombo = cw.getSortOrderSpinner(this, this);
        fileTotalsCombo = cw.getFileTotalSpinner(this, this);
        fileSizeTotalCombo = cw.getFileTotalSizeSpinner(this, this);
        fileDateCombo1 = cw.getFileDateComparisonTypeSpinner(this, this);
        fileDateCombo2 = cw.getFileDateComparisonPeriodSpinner(this, this);

        fileExistsRadio = (CheckBox) findViewById(R.id.fileexists_check);
        // This is the default condition for a new task; loadData may replace it, because checking
        // any other box clears this one through the listeners below.
        fileExistsRadio.setChecked(true);

        fileDateRadio = (CheckBox) findViewById(R.id.filedate_check);
        fileTotalsRadio = (CheckBox) findViewById(R.id.filetotal_check);
        fileSizeTotalRadio = (CheckBox) findViewById(R.id.filetotalsize_check);

        // The four listeners make the checkboxes behave like radio buttons: checking one unchecks
        // the other three. Unchecking does nothing, so the user can leave none checked, and the
        // nested setChecked(false) calls do not cascade further.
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

        // Loading runs after the listeners are attached, so each stored "true" flag clears the
        // others. If a file has several true flags, the last one applied wins, in the order
        // exists, date, totals, size; exists and size both true leaves only size checked.
        loadData();
    }

    private void loadData() {
        // An empty path leaves every widget at its default.
        if (path.length() != 0) {
            File f = new File(path);
            // A directory is where a new task will be created, so there is nothing to read yet.
            if (!f.isDirectory()) {
                String TASK_TITLE = "Task.TASK_TITLE";
                String s = ReadData.getPar(path, TASK_TITLE);
                titleText.setText(s);
                // A stored title locks the field, so an edited task keeps the name its file is
                // stored under.
                if (s.length()>0) titleText.setEnabled(false);

                s = Task.PARAMETERS[1];
                dirText.setText(ReadData.getPar(path, s));

                s = Task.PARAMETERS[2];
                fileFilterText.setText(ReadData.getPar(path, s));

                s = Task.PARAMETERS[3];
                if (ReadData.getPar(path, s).equals("true")) fileExistsRadio.setChecked(true);

                s = Task.PARAMETERS[4];
                if (ReadData.getPar(path, s).equals("true")) fileDateRadio.setChecked(true);

                s = Task.PARAMETERS[5];
                // Spinner choices are stored as message keys; Messages.getString turns a key into
                // the displayed text, and getIndex finds that text's position in the spinner.
                fileDateCombo1.setSelection(cw.getIndex(fileDateCombo1,
                        Messages.getString((ReadData.getPar(path, s)))));

                s = Task.PARAMETERS[6];
                fileDateText.setText(ReadData.getPar(path, s));

                s = Task.PARAMETERS[7];
                fileDateCombo2.setSelection(cw.getIndex(fileDateCombo2, Messages.getString(ReadData.getPar(path, s))));

                s = Task.PARAMETERS[8];
                if (ReadData.getPar(path, s).equals("true")) fileTotalsRadio.setChecked(true);

                s = Task.PARAMETERS[9];
                fileTotalsCombo.setSelection(cw.getIndex(fileTotalsCombo, Messages.getString(ReadData.getPar(path, s))));

                s = Task.PARAMETERS[10];
                fileTotalsText.setText(ReadData.getPar(path, s));

                s = Task.PARAMETERS[11];
                String TaskToRunName = ReadData.getPar(path, s);
                // Only the "none" choice is stored as a key; any other task name is stored and
                // matched literally.
                if (TaskToRunName.equals("All.none"))
                    TaskToRunName = Messages.getString("All.none");
                taskCombo.setSelection(cw.getIndex(taskCombo, TaskToRunName));

                s = Task.PARAMETERS[12];
                if (ReadData.getPar(path, s).equals("true")) fileSizeTotalRadio.setChecked(true);

                s = Task.PARAMETERS[13];
                fileSizeTotalCombo.setSelection(cw.getIndex(fileSizeTotalCombo, Messages.getString(ReadData.getPar(path, s))));

                s = Task.PARAMETERS[14];
                fileSizeTotalText.setText(ReadData.getPar(path, s));

                s = Task.PARAMETERS[15];
                sortOrderCombo.setSelection(cw.getIndex(sortOrderCombo,
                        Messages.getString(ReadData.getPar(path, s))));

                s = Task.PARAMETERS[16];
                sortTypeCombo.setSelection(cw.getIndex(sortTypeCombo,
                        Messages.getString(ReadData.getPar(path, s))));
            }
        }
    }

    public void save(View v) {

        Properties p;
        String s;
        // The original path is kept so a failure after path has been extended with the title can
        // restore it and a second save starts from the same state.
        String origPath = path;

        try {
            // A new task starts from empty properties, while an existing file is loaded first so
            // keys this screen does not edit survive the rewrite.
            p = new Properties();
            String titleSelected = (titleText.getText()).toString();
            // An empty title is rejected before the validity check, and either rejection returns
            // without writing or closing the screen.
            if (titleSelected.equals("")) {
                Toast.makeText(SubdirMonitor.this, "Please enter Task Title", Toast.LENGTH_LONG).show();
                return;
            } else if (!UtilityMethodsGui.checkValidTitle(this, titleSelected, path, true))
                return;
            if (path.length()>0) {                                        // Invoked from Add or Edit
                File f=new File(path);
                // For a directory the task file is named after the title, for example "/tasks" and
                // title "Backup" give "/tasks/Backup".
                if (f.isDirectory()) path=path+ "/"+titleSelected;
                else p = UtilityMethods.loadProperties(path);
            }

            s = new String("Task.COMMENT");
            // This screen has no comment field, so the comment is copied from whatever ReadData
            // returns for the current path.
            p.setProperty(s, ReadData.getPar(path, s));
            s = new String("Task.TASK_TYPE");
            p.setProperty(s, new String("TaskTypes.SUBDIRECTORY_MONITOR"));
            s = new String("Task.TASK_TITLE");
            p.setProperty(s, (titleText.getText()).toString().toString());

            // The title is stored both under Task.TASK_TITLE and under the first task parameter.
            p.setProperty(Task.PARAMETERS[0], (titleText.getText()).toString().toString());

            p.setProperty(Task.PARAMETERS[1], new String(dirText.getText().toString()));

            p.setProperty(Task.PARAMETERS[2], new String(fileFilterText.getText().toString()));

            // Flags are stored as "true" or "false", the exact text loadData compares against.
            p.setProperty(Task.PARAMETERS[3], (new Boolean(fileExistsRadio.isChecked())).toString());

            p.setProperty(Task.PARAMETERS[4], (new Boolean(fileDateRadio.isChecked())).toString());

            // Messages.getKey reverses the getString used when loading, so the file holds keys and
            // not the displayed wording.
            p.setProperty(Task.PARAMETERS[5],
                    Messages.getKey((fileDateCombo1.getSelectedItem()).toString()));

            p.setProperty(Task.PARAMETERS[6], fileDateText.getText().toString());

            p.setProperty(Task.PARAMETERS[7], Messages.getKey((fileDateCombo2.getSelectedItem()).toString()));

            p.setProperty(Task.PARAMETERS[8], (new Boolean(fileTotalsRadio.isChecked())).toString());

            p.setProperty(Task.PARAMETERS[9],
                    Messages.getKey((fileTotalsCombo.getSelectedItem()).toString()));

            p.setProperty(Task.PARAMETERS[10], fileTotalsText.getText().toString());

            String TaskToRunName = taskCombo.getSelectedItem().toString();
            // This reverses the "none" translation in loadData.
            if (TaskToRunName.equals(Messages.getString("All.none")))
                TaskToRunName = "All.none";

            p.setProperty(Task.PARAMETERS[11], TaskToRunName);

            p.setProperty(Task.PARAMETERS[12], (new Boolean(fileSizeTotalRadio.isChecked())).toString());

            p.setProperty(Task.PARAMETERS[13],
                    Messages.getKey((fileSizeTotalCombo.getSelectedItem()).toString()));

            p.setProperty(Task.PARAMETERS[14], fileSizeTotalText.getText().toString());

            p.setProperty(Task.PARAMETERS[15],
                    Messages.getKey((sortOrderCombo.getSelectedItem()).toString()));

            p.setProperty(Task.PARAMETERS[16],
                    Messages.getKey((sortTypeCombo.getSelectedItem()).toString()));

            // The audit stamp has its own try so a failure reading the user name does not block
            // the save. The key "Edited" plus the current time in milliseconds is new on each
            // save, so every edit adds an entry instead of replacing the last.
            try {
                p.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                Date d = new Date();
                String datePar = "Edited";
                datePar += Long.toString(d.getTime());
                p.setProperty(datePar, System.getProperty("user.name") + " on " + d.toString());
            } catch (Exception e) {
                Log.debug(e);
            }
            // A failed write is turned into an exception so it shares the error handling below.
            if (!WriteData.writeTaskData(path, p)) throw new Exception("Could not write " + path);
            Toast.makeText(SubdirMonitor.this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
            // The screen closes only after a successful write.
            finish();
        } catch (Exception e) {
            Log.debug(e);
            // Restoring the path undoes the title suffix added for a directory, so a retry does
            // not append the title a second time.
            path = origPath;
            Toast.makeText(SubdirMonitor.this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
        }
    }

    public void help(View v) {
        // The help topic uses the same task-type string that save stores under Task.TASK_TYPE.
        new HelpFile("TaskTypes.SUBDIRECTORY_MONITOR", this);
    }

    public void variables(View v) {
        // Opens the variables help screen on top of this one, leaving unsaved edits in place.
        Intent intent = new Intent(this, VariablesHelp.class);
        this.startActivity(intent);
    }
}
