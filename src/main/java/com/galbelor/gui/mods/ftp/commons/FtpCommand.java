/*
 * Edits an FTP command task, a block of multi-line command text tied to one server profile, stored
 * as a properties file. onCreate binds the title, profile spinner and command box, fills the
 * spinner from the profiles file, and then calls loadData to fill the fields from an existing task
 * file. save writes the title, commands and profile back, with line breaks in the command text
 * encoded as *EOL* so that loadData can restore them.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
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

public class FtpCommand extends AppCompatActivity {

	/**
	 * Value of the "path" intent extra: a folder for a new task or an existing task file; loadData
	 * and save branch on File.isDirectory.
	 */
	String path;
	CommonWidgets cw;

	EditText titleText;
	Spinner profileBox;
	EditText commandArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_ftp_commons_ftp_command_activity);

		Bundle extras= getIntent().getExtras();
		path = extras.getString("path");

		cw =new CommonWidgets();
		titleText = cw.getTitleText(this);
		profileBox = (Spinner)findViewById(R.id.serverprofiles_spinner);
		commandArea=(EditText) findViewById(R.id.command_area_text);
		// Must precede loadData, which replaces the last_profile selection with the task's saved
		// profile.
		loadProfileNames();

		loadData();
	}

	/**
	 * Builds the spinner from the values of keys starting with "profile_", in Properties
	 * enumeration order; with none it warns and requests finish(), though the method still runs
	 * on.
	 */
	void loadProfileNames(){
		try{
			Properties properties=UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH,null);

			ArrayList<String> formattedList = new ArrayList<String>();

			Enumeration<?> enumer = properties.propertyNames();
			while(enumer.hasMoreElements()){
				String key = (String) enumer.nextElement();
				if(key.startsWith("profile_")){
					formattedList.add(properties.getProperty(key));
				}
			}
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formattedList);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			profileBox.setAdapter(adapter1);
			if(formattedList.size()==0){
				Toast.makeText(this, "No FTP server profiles found.  Please create a FTP server profile first", Toast.LENGTH_LONG).show();
				finish();
			}
			String profile = properties.getProperty("last_profile");
			int pos = formattedList.indexOf(profile);
			profileBox.setSelection(pos);
		}catch(Exception ex){Log.debug(ex);}
	}

	/**
	 * Reads only when path is an existing file; a folder or empty path leaves the fresh widgets as
	 * they are.
	 */
	public void loadData(){

		if(path.length()!=0){
			File file= new File(path);
			if(!file.isDirectory()){
				String title=ReadData.getPar(path, "Task.TASK_TITLE");
				titleText.setText(title);
				if(title.length()>0){titleText.setEnabled(false);}
				// Commands are stored with each line break written as *EOL*; this reverses it,
				// e.g. "ls*EOL*pwd" becomes the two lines "ls" and "pwd".
				String commands=UtilityMethods.replaceString(ReadData.getPar(path,Task.PARAMETERS[4]),"*EOL*","\n");
				commandArea.setText(commands);
				// This task type keeps the commands in slot 4 and the profile in slot 5, different
				// slots from the FTP transfer task.
				profileBox.setSelection(cw.getIndex(profileBox,ReadData.getPar(path,Task.PARAMETERS[5])));
			}
		}
	}

	public void save(View view){
		try{
			Properties properties= new Properties();
			// Local copy so a folder path can be extended with the title without changing the
			// field.
			String path = this.path;
			String title = titleText.getText().toString();
			if(title.equals("")){
				Toast.makeText(this, "Please enter Task Title",Toast.LENGTH_LONG).show();
			}else if(UtilityMethodsGui.checkValidTitle(this, title, path, true)){

				// A folder gets a new file named by the title; an existing file is loaded first so
				// keys not set here are kept.
				if(path.length()>0){
					File file= new File(path);
					if(file.isDirectory()){
						path=path +"/"+ title;
					}else{
						properties=UtilityMethods.loadProperties(path);
					}
				}

				properties.setProperty("Task.COMMENT", ReadData.getPar(path, "Task.COMMENT"));
				properties.setProperty("Task.TASK_TYPE", "TaskTypes.FTP_COMMAND");
				properties.setProperty("Task.TASK_TITLE", titleText.getText().toString());
				properties.setProperty(Task.PARAMETERS[0], titleText.getText().toString());

				// Line breaks become *EOL* here, and loadData turns them back into line breaks.
				String commandString =UtilityMethods.replaceString(commandArea.getText().toString(),"\n","*EOL*");

				properties.setProperty(Task.PARAMETERS[4], new String(commandString));
				properties.setProperty(Task.PARAMETERS[5], profileBox.getSelectedItem().toString());

				// Separate try so a failure setting these audit entries, such as a null user.name,
				// does not stop the write.
				try{
					properties.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					properties.setProperty("Edited" + Long.toString((new Date()).getTime()), System.getProperty("user.name") + " on " + (new Date()).toString());
				}catch(Exception ex){Log.debug(ex);}

				// A failed write becomes an exception, so the catch shows the error and the
				// activity stays open.
				if(!WriteData.writeTaskData(path,properties)) throw new Exception("Could not write " + path);
				Toast.makeText(this,"Saved Task Settings",Toast.LENGTH_SHORT).show();
				finish();
			}
		}catch(Exception ex){
			Log.debug(ex);
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		}
	}

	public void help(View view){
		new HelpFile("TaskTypes.FTP_COMMAND",this);
	}

	public void variables(View view){
		Intent i = new Intent(this, VariablesHelp.class);
		startActivity(i);
	}
}
