/*
 * Lets the user edit three parameters of a task sequence, those at indexes 3, 4 and 5 of
 * Task.PARAMETERS, which are kept in the task's properties file. onCreate takes the task title
 * from the intent extras and resolves the file path through ReadData. It then binds the widgets
 * and calls loadData to fill them from the stored values. The toolbar save button calls save,
 * which reloads the whole file, overwrites those parameters, stamps who edited it and when, and
 * writes it back.
 */
package com.galbelor.gui.mods.tasksequence;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.var.VariablesHelp;
import com.galbelor.gui.utils.HelpFile;

import java.util.Date;
import java.util.Properties;

public class TaskSequenceSettings extends AppCompatActivity
{
    /**
     * Resolved from taskTitle in onCreate; loadData and save both use it, so it must be set before
     * either runs.
     */
    String path;
    
    String taskTitle;
    
    private CheckBox emailNotifyCheck;
    private EditText startStepText;
    private CheckBox stopStepExitCodeCheck;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_tasksequence_settings_activity);
        
        taskTitle = getIntent().getExtras().getString("taskTitle");
        path = ReadData.getTaskFilepath(taskTitle);
        
        emailNotifyCheck = findViewById(R.id.email_notification_check);
        // Checked by default; loadData changes it only when the stored value is exactly "true" or
        // "false", so any other value keeps it checked.
        emailNotifyCheck.setChecked(true);
        stopStepExitCodeCheck = findViewById(R.id.set_exit_code_last_step_check);
        startStepText = findViewById(R.id.start_step_text);
        
        Toolbar toolbar = findViewById(R.id.mods_common_top_toolbar);
        ImageView saveButton = toolbar.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // save settings
                save();
            }
        });
        
        // Called last so every widget field is already bound when loadData sets it.
        loadData();
    }
    
    private void loadData()
    {
        // check if email notifications are checked
        String emailNotify = ReadData.getPar(path, Task.PARAMETERS[3]);
        // Only the exact lowercase strings count, so "True" leaves the default checked.
        if (emailNotify.equals("true"))
        {
            emailNotifyCheck.setChecked(true);
        }
        else if (emailNotify.equals("false"))
        {
            emailNotifyCheck.setChecked(false);
        }
        startStepText.setText(ReadData.getPar(path, Task.PARAMETERS[4]));
        String stopStepExitCode = ReadData.getPar(path, Task.PARAMETERS[5]);
        // Unlike the email flag, anything other than exactly "false" checks this box, including an
        // empty value.
        if (stopStepExitCode.equals("false"))
        {
            stopStepExitCodeCheck.setChecked(false);
        }
        else
        {
            stopStepExitCodeCheck.setChecked(true);
        }
    }
    
    private void save()
    {
        try
        {
            Properties props = new Properties();
            // The whole file is loaded so its other keys survive the write; only the three
            // parameters and the edit stamps are replaced.
            props = UtilityMethods.loadProperties(path);
            props.setProperty(Task.PARAMETERS[3], Boolean.valueOf(emailNotifyCheck.isChecked()).toString());
            props.setProperty(Task.PARAMETERS[4], startStepText.getText().toString());
            props
                    .setProperty(Task.PARAMETERS[5], Boolean.valueOf(stopStepExitCodeCheck.isChecked()).toString());
            
            // record who edited the task and when
            try
            {
                props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
                // The key carries the epoch milliseconds, so saves in different milliseconds each
                // add a separate Edited entry instead of replacing the last one.
                props.setProperty("Edited" + Long.toString(new java.util.Date().getTime()), System
                        .getProperty("user.name") + " on " + new java.util.Date().toString());
            }
            catch (Exception e)
            {
                // A failure while stamping is only logged, and the save still goes on to the
                // write.
                Log.debug(e);
                
            }
            
            // A false return becomes an exception so it reaches the same catch and failure toast
            // as other errors.
            if (!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
            Toast.makeText(this, "Saved Settings", Toast.LENGTH_SHORT).show();
            // The screen only closes after the write succeeded. On any exception it stays open and
            // the error is logged and shown to the user.
            finish();
            
        }
        catch (Exception e)
        {
            Log.debug(e);
            Toast.makeText(this, "Could not save settings", Toast.LENGTH_SHORT).show();
        }
        
    }
    
    /**
     * Public with a View parameter so the layout can bind it as a click handler.
     */
    public void help(View view)
    {
        
        HelpFile help = new HelpFile("TaskTypes.TASK_SEQUENCE", this);
    }
    
    public void variables(View view)
    {
        // Opens the variables screen with no extras.
        Intent intent = new Intent(this, VariablesHelp.class);
        startActivity(intent);
    }
    
}
