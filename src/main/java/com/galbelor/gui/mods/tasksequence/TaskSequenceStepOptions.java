/*
 * Edits the run options of one step in a task sequence, stored in the sequence's properties file
 * under keys made of the step title followed by a TaskSequenceTask key suffix. onCreate takes the
 * sequence path and step title from the intent extras, binds the widgets, fills the three spinners
 * and calls loadData. loadData fills each widget from the file and falls back to defaults when a
 * key or the whole file is missing. The toolbar save button calls save, which checks and defaults
 * the entries, reloads the file, sets this step's eleven keys and writes it back.
 */
package com.galbelor.gui.mods.tasksequence;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.tasksequence.TaskSequenceTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.CommonWidgets;

import java.util.Properties;

public class TaskSequenceStepOptions extends AppCompatActivity
{
    CheckBox rerunCheck;
    CheckBox skipToStepCheck;
    CheckBox exitCheck;
    Spinner rerunCountBox;
    Spinner rerunECBox;
    Spinner skipToStepECBox;
    EditText terminationTimeText;
    EditText skipToStepText;
    EditText skipToStepECText;
    EditText rerunECText;
    EditText delayText;
    String sequencePath;
    /**
     * Every stored key is this title plus a suffix, so two steps with the same title read and
     * write the same entries.
     */
    String stepTitle;
    
    /**
     * Comparison choices for both exit-code spinners; the selected string itself is what gets
     * stored, e.g. "!=".
     */
    String[] exitCodeItems = {"=", "!=", ">", "<"};
    /**
     * Rerun counts offered in the count spinner; the chosen item's text is stored as is, e.g. "3".
     */
    String[] rerunItems = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_tasksequence_step_options_activity);
        
        Bundle extras = getIntent().getExtras();
        sequencePath = extras.getString("sequencepath");
        stepTitle = extras.getString("steptitle");
        
        rerunCheck = (CheckBox) findViewById(R.id.rerun_checkbox);
        skipToStepCheck = (CheckBox) findViewById(R.id.exit_code_checkbox);
        exitCheck = (CheckBox) findViewById(R.id.stop_chain_checkbox);
        
        rerunCountBox = (Spinner) findViewById(R.id.rerun_count_Spinner);
        rerunECBox = (Spinner) findViewById(R.id.rerun_exit_code_Spinner);
        skipToStepECBox = (Spinner) findViewById(R.id.exit_code_Spinner);
        
        terminationTimeText = (EditText) findViewById(R.id.maximum_wait_time_text);
        skipToStepText = (EditText) findViewById(R.id.goto_step_text);
        skipToStepECText = (EditText) findViewById(R.id.exit_code_text);
        rerunECText = (EditText) findViewById(R.id.rerun_exit_code_text);
        delayText = (EditText) findViewById(R.id.rerun_delay_text);
        
        // spinners
        ArrayAdapter<String> adapterRerunEC = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                exitCodeItems);
        // Each spinner gets its own adapter, but the two exit-code spinners share the same item
        // array.
        adapterRerunEC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rerunECBox.setAdapter(adapterRerunEC);
        
        ArrayAdapter<String> adapterSkipToStepEC = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                exitCodeItems);
        adapterSkipToStepEC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        skipToStepECBox.setAdapter(adapterSkipToStepEC);
        
        ArrayAdapter<String> adapterRerunCount = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                rerunItems);
        adapterRerunCount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rerunCountBox.setAdapter(adapterRerunCount);
        
        Toolbar toolbar = findViewById(R.id.mods_common_top_toolbar);
        ImageView saveButton = toolbar.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // save step options
                save();
            }
        });
        
        // Runs after the adapters are set, so the setSelection calls in loadData have items to
        // select from.
        loadData();
        
    }
    
    private void loadData()
    {
        try
        {
            
            // A null result is treated as no saved options yet; with an empty Properties every
            // getProperty below returns its default.
            Properties stepProps = UtilityMethods.loadProperties(sequencePath, null);
            if (stepProps == null) // create new properties
            {
                stepProps = new Properties();
            }
            // Defaults to "5" when the step has no stored termination time.
            terminationTimeText.setText(stepProps.getProperty(stepTitle + TaskSequenceTask.terminateTimeKey, "5"));
            String skipToStep = stepProps.getProperty(stepTitle + TaskSequenceTask.skipToStepKey, "false");
            if (skipToStep.equals("true"))
            {
                skipToStepCheck.setChecked(true);
            }
            else
            {
                skipToStepCheck.setChecked(false);
            }
            
            CommonWidgets cw = new CommonWidgets();
            // The stored operator, or "=" when absent, is passed to getIndex with the spinner, and
            // the returned position is selected.
            skipToStepECBox.setSelection(cw.getIndex(skipToStepECBox, stepProps.getProperty(stepTitle
                    + TaskSequenceTask.skipToStepExitCodeCriteriaKey, "=")));
            skipToStepECText.setText(stepProps.getProperty(stepTitle + TaskSequenceTask.skipToStepExitCodeValueKey,
                    "0"));
            String skipToStepNumberOrTitle = stepProps.getProperty(stepTitle
                    + TaskSequenceTask.skipToStepNumberOrTitleKey, "100");
            skipToStepText.setText(skipToStepNumberOrTitle);
            // step stays 0 unless the stored target parses as an integer, so the rerun and stop
            // fields below are loaded unless the target is a negative number: "100" or a step
            // title load them, while "-1" skips them.
            int step = 0;
            try
            {
                step = Integer.parseInt(skipToStepNumberOrTitle);
            }
            catch (Exception e)
            {
                // a step title instead of a number keeps step at 0
            }
            if (step >= 0)
            {
                String rerunStep = stepProps.getProperty(stepTitle + TaskSequenceTask.rerunStepKey, "false");
                if (rerunStep.equals("true"))
                {
                    rerunCheck.setChecked(true);
                }
                else
                {
                    rerunCheck.setChecked(false);
                }
                rerunECBox.setSelection(cw.getIndex(rerunECBox, stepProps.getProperty(stepTitle
                        + TaskSequenceTask.rerunExitCodeCriteriaKey, "=")));
                rerunECText.setText(stepProps.getProperty(stepTitle + TaskSequenceTask.rerunExitCodeValueKey, "0"));
                // With no stored count, "0" is passed to getIndex.
                rerunCountBox.setSelection(cw.getIndex(rerunCountBox, stepProps.getProperty(stepTitle
                        + TaskSequenceTask.numberOfRerunsKey, "0")));
                delayText.setText(stepProps.getProperty(stepTitle + TaskSequenceTask.delayBetweenRerunsKey, "1"));
                
                String alwaysStopScriptAtThisStep = stepProps.getProperty(stepTitle
                        + TaskSequenceTask.alwaysStopScriptAtThisStepKey, "false");
                if (alwaysStopScriptAtThisStep.equals("true"))
                {
                    exitCheck.setChecked(true);
                }
                else
                {
                    exitCheck.setChecked(false);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged; widgets set before it keep their loaded values and the
            // rest keep their layout values.
            Log.debug(e);
        }
    }
    
    private void save()
    {
        try
        {
            String terminateTime = terminationTimeText.getText().toString();
            // More than four characters is refused with a toast and nothing is saved, e.g.
            // "12345"; "9999" passes.
            if (terminateTime.length() > 4)
            {
                Toast.makeText(this, "maximum termination time = 9999", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Empty or negative becomes "5"; non-numeric text makes parseInt throw, which
                // lands in the outer catch so nothing is saved.
                if (terminateTime.length() == 0 || Integer.parseInt(terminateTime) < 0)
                {
                    terminateTime = "5";
                }
                String skipToStep = "false";
                if (skipToStepCheck.isChecked())
                {
                    skipToStep = "true";
                }
                String skipToStepExitCodeCriteria = skipToStepECBox.getSelectedItem().toString();
                String skipToStepExitCodeValue = skipToStepECText.getText().toString();
                if (skipToStepExitCodeValue.length() == 0)
                {
                    skipToStepExitCodeValue = "0";
                }
                String skipToStepNumberOrTitle = skipToStepText.getText().toString();
                // An empty target falls back to "100", the same default loadData uses; any other
                // text, a number or a title, is stored as typed.
                if (skipToStepNumberOrTitle.length() == 0)
                {
                    skipToStepNumberOrTitle = "100";
                }
                String rerunStep = "false";
                if (rerunCheck.isChecked())
                {
                    rerunStep = "true";
                }
                String rerunExitCodeCriteria = rerunECBox.getSelectedItem().toString();
                String rerunExitCodeValue = rerunECText.getText().toString();
                if (rerunExitCodeValue.length() == 0)
                {
                    rerunExitCodeValue = "0";
                }
                String numberOfReruns = rerunCountBox.getSelectedItem().toString();
                String delayBetweenReruns = delayText.getText().toString();
                // More than two characters is refused with a toast and nothing is saved, e.g.
                // "100".
                if (delayBetweenReruns.length() > 2)
                {
                    Toast.makeText(this, "Maximum time between reruns is 99 minutes", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Empty or below 1 becomes "1", e.g. "0" is saved as "1"; non-numeric text
                    // throws to the outer catch.
                    if (delayBetweenReruns.length() == 0
                            || Integer.parseInt(delayBetweenReruns) < 1)
                    {
                        delayBetweenReruns = "1";
                    }
                    String alwaysStopScriptAtThisStep = "false";
                    if (exitCheck.isChecked())
                    {
                        alwaysStopScriptAtThisStep = "true";
                    }
                    
                    // The file is reloaded right before writing, so keys of other steps and other
                    // settings already in it are kept.
                    Properties stepProps = UtilityMethods.loadProperties(sequencePath, null);
                    if (stepProps == null)
                    {
                        stepProps = new Properties();
                    }
                    stepProps.setProperty(stepTitle + TaskSequenceTask.terminateTimeKey, terminateTime);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.skipToStepKey, skipToStep);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.skipToStepExitCodeCriteriaKey,
                            skipToStepExitCodeCriteria);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.skipToStepExitCodeValueKey,
                            skipToStepExitCodeValue);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.skipToStepNumberOrTitleKey,
                            skipToStepNumberOrTitle);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.rerunStepKey, rerunStep);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.rerunExitCodeCriteriaKey,
                            rerunExitCodeCriteria);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.rerunExitCodeValueKey, rerunExitCodeValue);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.numberOfRerunsKey, numberOfReruns);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.delayBetweenRerunsKey, delayBetweenReruns);
                    stepProps.setProperty(stepTitle + TaskSequenceTask.alwaysStopScriptAtThisStepKey,
                            alwaysStopScriptAtThisStep);
                    
                    // Only success shows a toast; in neither case is the screen closed.
                    if (WriteData.writeTaskData(sequencePath, stepProps))
                    {
                        Toast.makeText(this, "Saved Settings", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors such as a non-numeric time or delay are only logged, and the user sees no
            // message.
            Log.debug(e);
        }
    }
    
}
