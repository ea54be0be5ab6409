/*
 * Edits an email-logs task stored as a properties file: the title, recipients, a comma-separated
 * list of log names, and an email server profile. onCreate fills the profile spinner from
 * EmailProfiles and sets a default log list before loadData, which overwrites the fields when the
 * path is an existing task file. attachLogs offers a checklist dialog whose Save button rewrites
 * the log list text. save stores that text and the other field values under the task keys and
 * writes the file, building a new file name from a folder path plus the title.
 */
package com.galbelor.gui.mods.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.email.EmailProfiles;
import com.galbelor.gui.mods.var.VariablesHelp;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class EmailLogs extends AppCompatActivity {

	private EditText titleText;
	private EditText recipientText;
	private EditText logListText;
    private Spinner emailServerProfileBox;

	/**
	 * Holds an existing task file or the folder for a new one; save works on a local copy and
	 * leaves this field unchanged.
	 */
	String path;
	
	CommonWidgets cw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_admin_emaillogs_activity);
		//get intent data
		Intent i = getIntent();
		//Selected Task Path
		path = i.getExtras().getString("path");
		//instance of common widgets
		this.cw = new CommonWidgets();
		//get title
		this.titleText = cw.getTitleText(this);
		//get recipient
		this.recipientText = cw.getEmailRecipientsText(this);
		//log list
		this.logListText = cw.getAttachLogsText(this);
		// This default is shown for new tasks; loadData replaces it for existing ones.
		this.logListText.setText("task,activity");
        //set spinner
        emailServerProfileBox = (Spinner) this.findViewById(R.id.email_server_profiles_spinner);        
        // The spinner lists the profile names exactly as EmailProfiles returns them, so the stored
        // value is a plain name with no message-key translation.
        ArrayAdapter<String> adapter =new ArrayAdapter<String>(  
                this,android.R.layout.simple_list_item_1,EmailProfiles.getEmailProfileList());        
        emailServerProfileBox.setAdapter(adapter);  

		loadData();
	}

	private void loadData(){
		// An empty path or a folder leaves the defaults from onCreate in place.
		if(path.length() != 0){File f = new File(path);
		if(f.isDirectory()){}
		else{
			String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");
			this.titleText.setText(taskTitle);
			if(taskTitle.length() > 0){
				// An existing title is locked, because a new task's file name is built from it.
				this.titleText.setEnabled(false);
			}
			this.recipientText.setText(ReadData.getPar(path,Task.PARAMETERS[1]));
			this.logListText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));
            // The saved profile name is matched directly against the spinner items, which is the
            // same raw form save writes.
            this.emailServerProfileBox.setSelection(cw.getIndex(emailServerProfileBox, ReadData.getPar(path,Task.PARAMETERS[3])));
		}}
	}

	public void save(View v){
		try
		{
			Properties props = new Properties();
			String path = this.path;
			String titleSelected = this.titleText.getText().toString();
			if(titleSelected.equals("")){
				Toast.makeText(EmailLogs.this, "Please enter Task Title", Toast.LENGTH_LONG).show();
			}
			//save settings
			else if(UtilityMethodsGui.checkValidTitle(EmailLogs.this,titleSelected,this.path,true)){
				// The field equals the local copy here, so either may be tested.
				if(this.path.length() > 0){
					File file = new File(this.path);
					if(file.isDirectory()){
						// For example, /tasks with the title Mail gives /tasks/Mail.
						path += "/" + this.titleText.getText().toString();
					}else{
						// Loading the existing file keeps its other keys.
						props = UtilityMethods.loadProperties(path);
					}
				}
				props.setProperty("Task.COMMENT", ReadData.getPar(path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", "TaskTypes.EMAIL_LOGS"); 
				props.setProperty("Task.TASK_TITLE", this.titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[0], this.titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[1], this.recipientText.getText().toString());
				// The log list is saved as typed, or as last set by the attachLogs dialog.
				props.setProperty(Task.PARAMETERS[2], this.logListText.getText().toString());
                // getSelectedItem is null when no profiles exist. The resulting exception is
                // caught below, so nothing is saved and the user is told.
                props.setProperty(Task.PARAMETERS[3], this.emailServerProfileBox.getSelectedItem().toString());
				try{
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					props.setProperty("Edited" + Long.toString((new Date()).getTime()),System.getProperty("user.name") + " on " + (new Date()).toString());
				}catch(Exception ex){Log.debug(ex);}
				// A failed write becomes an exception so it is reported by the catch below and the
				// screen stays open.
				if(!WriteData.writeTaskData(path, props)) throw new Exception("Could not write " + path);
				Toast.makeText(EmailLogs.this, "Saved Task Settings", Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}
		catch(Exception e){
			Log.debug(e);
			Toast.makeText(EmailLogs.this, "Task Settings could not be saved", Toast.LENGTH_LONG).show();
		}
	}

	public void help(View v){
		new HelpFile("TaskTypes.EMAIL_LOGS",this);
	}
	
	public void variables(View v){
		Intent i = new Intent(EmailLogs.this, VariablesHelp.class);
		this.startActivity(i);
	}
	
	/**
	 * Shows a checklist of log names, and on Save replaces the log list field with the ticked
	 * names joined by commas.
	 */
	public void attachLogs(View v){
        //log files to attach
        String[] flist = {"activity", "debug", "task", "output"};
        //default checked
        boolean[] defaultChecked = {true,true,false,false};

        //show a list of checkbox
        final AlertDialog.Builder d = new AlertDialog.Builder(this);
        //set the checkbox list on listbox item click
        d.setMultiChoiceItems(flist, defaultChecked, new DialogInterface.OnMultiChoiceClickListener() {
            // No work is needed per click, because the dialog's ListView keeps the checked state
            // that the Save handler reads.
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });

        //set the positive button.    
        d.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The checked state is read back from the dialog's own list, because the
                // defaultChecked array is not consulted after the dialog is built.
                ListView temp = ((AlertDialog)dialog).getListView();
                StringBuilder stringBuilder = new StringBuilder();
                for(int i = 0; i < temp.getCount(); i++){
                    boolean checked = temp.isItemChecked(i);
                    if(checked){
                        // A comma is added only before the second and later names; for example,
                        // ticking activity and task gives "activity,task".
                        if(stringBuilder.length() > 0){stringBuilder.append(",");}
                        stringBuilder.append(temp.getItemAtPosition(i));
                    }
                }
                // Ticking nothing sets an empty string, which save stores as it is.
                logListText.setText(stringBuilder.toString());
            }
        });

        //create and show the alert dialog    
        d.create().show();
	}

}
