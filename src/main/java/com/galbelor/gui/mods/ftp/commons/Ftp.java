/*
 * Edits the settings of one FTP transfer task and stores them as a properties file. onCreate binds
 * every widget, fills the server-profile spinner from the shared profiles file, then calls
 * loadData to copy a task file's values into the widgets. That order matters because loadData
 * selects items in spinners that must already have adapters. The "path" extra decides the mode: a
 * directory means a new task file named after the title is created inside it, and a file means its
 * values are shown and later overwritten. save reads every widget back into the same
 * Task.PARAMETERS slots that loadData reads, and closes the activity only after a successful
 * write.
 */
package com.galbelor.gui.mods.ftp.commons;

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

public class Ftp extends AppCompatActivity {

	/**
	 * Display strings for the transfer-type spinner, in spinner order; save stores the message key
	 * of the selected string via Messages.getKey rather than the text, and loadData turns it back
	 * with Messages.getString.
	 */
	String[] ftpTypeList = {Messages.getString(FtpTask.AUTO_MODE), Messages.getString(FtpTask.BINARY), Messages.getString(FtpTask.ASCII)};
	/**
	 * Display strings for the operation spinner, stored and restored through message keys the same
	 * way as ftpTypeList.
	 */
	String[] ftpOptionsList = {Messages.getString(FtpTask.GET_FILES), Messages.getString(FtpTask.PUT_FILES), Messages.getString(FtpTask.DELETE_FILES)};

	CommonWidgets cw;
	/**
	 * Value of the "path" intent extra: either a folder in which a new task is to be created or an
	 * existing task file to edit; loadData and save both branch on File.isDirectory.
	 */
	String path;

	EditText titleText;
	EditText localDirText,remoteDirText,backupDirText,backupRemDirText,stagingText;
	EditText fileFilterText,renameFileFilterText,folderFilterText;
	EditText tempfileText,daysText,permText,offsetText;

	Spinner subdirectoryBox,comparisonBox,periodTypeBox,ftpTypeBox,optionsBox, profileBox, appendToBox, appendBox;

	CheckBox verifyCheckBox, logCheckBox, subdirCheckBox, backupRemCheckBox;
	CheckBox tempfileCheckBox, backupCheckBox, timestampCheckBox, resetTimestampCheckBox;
	CheckBox daysCheckBox, verifyLogCheckBox, stagingCheckBox, deleteCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_ftp_commons_ftp_activity);

		Bundle extras = getIntent().getExtras();
		// getExtras() is dereferenced directly, so the starting Intent must carry a "path" string.
		path = extras.getString("path");

		cw =new CommonWidgets();
		titleText = cw.getTitleText(this);

		localDirText=cw.getLocalDirText(this);
		remoteDirText=cw.getRemoteDirText(this);
		backupDirText=cw.getLocalBackupDirText(this);
		backupRemDirText=cw.getRemoteBackupDirText(this);
		stagingText=cw.getStagingDirText(this);

		fileFilterText=cw.getFileFilterText(this);
		renameFileFilterText=cw.getRenameText(this);
		folderFilterText=cw.getFolderFilterText(this);

		tempfileText=cw.getTempFileText(this);
		daysText=cw.getDateBasedTimeValueText(this);
		permText=(EditText) findViewById(R.id.file_permissions_text);
		offsetText=(EditText) findViewById(R.id.ftp_server_time_offset_text);

		subdirectoryBox = cw.getSubdirectorySpinner(this, this);
		appendBox = cw.getAppendSpinner(this, this);
		appendToBox = cw.getAppendMainBackupSpinner(this, this);
		comparisonBox = cw.getDateBasedComparisonSpinner(this, this);
		periodTypeBox = cw.getDateBasedPeriodTypeSpinner(this, this);

		profileBox = (Spinner)findViewById(R.id.serverprofiles_spinner);
		// Must run before loadData, which selects the task's saved profile in this spinner and so
		// replaces the last_profile selection made here.
		loadProfileNames();

		optionsBox = (Spinner)findViewById(R.id.ftpoption_spinner);
		ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ftpOptionsList);
		optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionsBox.setAdapter(optionsAdapter);

		ftpTypeBox = (Spinner)findViewById(R.id.transfertype_spinner);
		ArrayAdapter<String> ftpTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ftpTypeList);
		ftpTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ftpTypeBox.setAdapter(ftpTypeAdapter);

		deleteCheckBox = (CheckBox)findViewById(R.id.deletesourcefile_check);
		tempfileCheckBox = cw.getTempfileCheck(this);

		subdirCheckBox = cw.getIncludeDirCheck(this);
		backupCheckBox = (CheckBox)findViewById(R.id.localbackupdir_check);
		backupRemCheckBox = (CheckBox)findViewById(R.id.remotebackupdir_check);
		stagingCheckBox = (CheckBox)findViewById(R.id.usestagingdir_check);
		timestampCheckBox= (CheckBox)findViewById(R.id.maintaintimestamp_check);
		resetTimestampCheckBox= (CheckBox)findViewById(R.id.resettimestamp_check);
		logCheckBox = (CheckBox)findViewById(R.id.logtransfer_check);
		verifyCheckBox = (CheckBox)findViewById(R.id.transfermodified_check);
		verifyLogCheckBox = (CheckBox)findViewById(R.id.transfermodifiedbasedonftplog_check);
		daysCheckBox = cw.getDateBasedCheck(this);

		// Runs last because it writes into every widget bound above.
		loadData();
	}

	/**
	 * Fills the profile spinner with the values of every key starting with "profile_" in the FTP
	 * profiles file; the keys themselves are not shown. The order follows
	 * Properties.propertyNames, which is hash order rather than file or alphabetical order.
	 */
	void loadProfileNames(){
		try{
			Properties properties = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH,null);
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
			// With no profiles the user is told and finish() is requested, but finish only
			// schedules the close, so this method and onCreate still run to the end.
			if(formattedList.size()==0){
				Toast.makeText(this, "No FTP server profiles found.  Please create a FTP server profile first", Toast.LENGTH_LONG).show();
				finish();
			}
			// Preselects the profile whose name is stored under last_profile.
			String profile = properties.getProperty("last_profile");
			int pos = formattedList.indexOf(profile);
			profileBox.setSelection(pos);
		}catch(Exception ex){Log.debug(ex);}
	}

	/**
	 * Copies a task file's stored values into the widgets; an empty path or a directory does
	 * nothing, so a new task starts from the widgets' defaults.
	 */
	private void loadData(){
		if(path.length()!=0){
			File file= new File(path);
			if(!(file.isDirectory())){
				// The title key is the literal string "Task.TASK_TITLE", the same key save writes.
				String title=ReadData.getPar(path, "Task.TASK_TITLE");
				titleText.setText(title);
				// A task that already has a title keeps it: the field is disabled so the title
				// cannot be changed while editing an existing task.
				if(title.length()>0){titleText.setEnabled(false);}

				// Each Task.PARAMETERS index is a fixed slot for one setting and must match the
				// index save writes to; for example slot 1 holds the remote directory in both
				// methods.
				remoteDirText.setText(ReadData.getPar(path,Task.PARAMETERS[1]));
				localDirText.setText(ReadData.getPar(path,Task.PARAMETERS[2]));
				fileFilterText.setText(ReadData.getPar(path,Task.PARAMETERS[3]));

				// Spinner settings are stored as message keys, so the key is turned into its
				// display text with Messages.getString and that text's position is used for the
				// selection.
				ftpTypeBox.setSelection(cw.getIndex(ftpTypeBox,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[4]))));
				optionsBox.setSelection(cw.getIndex(optionsBox,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[5]))));
				appendBox.setSelection(cw.getIndex(appendBox,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[6]))));
				// Boolean settings are stored as the strings "true" or "false"; only "true" ticks
				// a box and nothing is unticked, so any other value leaves the layout's default
				// state.
				if(ReadData.getPar(path,Task.PARAMETERS[7]).equals("true")){logCheckBox.setChecked(true);}
				if(ReadData.getPar(path,Task.PARAMETERS[8]).equals("true")){verifyCheckBox.setChecked(true);}
				if(ReadData.getPar(path,Task.PARAMETERS[9]).equals("true")){subdirCheckBox.setChecked(true);}
				// The profile and append-to settings are stored as plain display text rather than
				// message keys, so they are matched without Messages.
				profileBox.setSelection(cw.getIndex(profileBox,ReadData.getPar(path,Task.PARAMETERS[10])));
				if(ReadData.getPar(path,Task.PARAMETERS[11]).equals("true")){daysCheckBox.setChecked(true);}
				daysText.setText(ReadData.getPar(path,Task.PARAMETERS[12]));

				if(ReadData.getPar(path,Task.PARAMETERS[13]).equals("true")){deleteCheckBox.setChecked(true);}
				if(ReadData.getPar(path,Task.PARAMETERS[14]).equals("true")){tempfileCheckBox.setChecked(true);}
				tempfileText.setText(ReadData.getPar(path,Task.PARAMETERS[15]));

				if(ReadData.getPar(path,Task.PARAMETERS[16]).equals("true")){backupCheckBox.setChecked(true);}
				backupDirText.setText(ReadData.getPar(path,Task.PARAMETERS[17]));

				if(ReadData.getPar(path,Task.PARAMETERS[18]).equals("true")){backupRemCheckBox.setChecked(true);}
				backupRemDirText.setText(ReadData.getPar(path,Task.PARAMETERS[19]));

				if(ReadData.getPar(path,Task.PARAMETERS[20]).equals("true")){timestampCheckBox.setChecked(true);}
				if(ReadData.getPar(path,Task.PARAMETERS[21]).equals("true")){verifyLogCheckBox.setChecked(true);}
				comparisonBox.setSelection(cw.getIndex(comparisonBox,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[22]))));
				periodTypeBox.setSelection(cw.getIndex(periodTypeBox,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[23]))));
				if(ReadData.getPar(path,Task.PARAMETERS[24]).equals("true")){resetTimestampCheckBox.setChecked(true);}

				subdirectoryBox.setSelection(cw.getIndex(subdirectoryBox,Messages.getString(ReadData.getPar(path,Task.PARAMETERS[25]))));
				if(ReadData.getPar(path,Task.PARAMETERS[26]).equals("true")){stagingCheckBox.setChecked(true);}
				stagingText.setText(ReadData.getPar(path,Task.PARAMETERS[27]));
				permText.setText(ReadData.getPar(path,Task.PARAMETERS[28]));
				offsetText.setText(ReadData.getPar(path,Task.PARAMETERS[29]));
				folderFilterText.setText(ReadData.getPar(path,Task.PARAMETERS[30]));
				renameFileFilterText.setText(ReadData.getPar(path,Task.PARAMETERS[31]));
				appendToBox.setSelection(cw.getIndex(appendToBox,ReadData.getPar(path,Task.PARAMETERS[32])));
			}
		}
	}

	/**
	 * Writes all fields to the task file and closes the activity. On any exception or failed write
	 * it logs, tells the user, and the activity stays open.
	 */
	public void save(View view){
		try{
			Properties properties= new Properties();
			// A local copy lets the folder case append the title without changing the field, so a
			// retried save after a failure still starts from the original folder.
			String path = this.path;
			String title = titleText.getText().toString();
			if(title.equals("")){
				Toast.makeText(this, "Please enter Task Title",Toast.LENGTH_LONG).show();
			}else if(UtilityMethodsGui.checkValidTitle(this, title,path,true)){

				// For a folder, the task file is the folder plus the title, e.g. folder /tasks and
				// title Backup give /tasks/Backup; for an existing file its current properties are
				// loaded first so keys this screen does not set are kept.
				if(path.length()>0){
					File file= new File(path);
					if(file.isDirectory()){
						path=path +"/"+ title;
					} else{
						properties=UtilityMethods.loadProperties(path);
					}
				}
				// The comment is read from the target file and written back unchanged, since this
				// screen has no field for it.
				properties.setProperty("Task.COMMENT",ReadData.getPar(path, "Task.COMMENT"));
				properties.setProperty("Task.TASK_TYPE", "TaskTypes.FTP");
				properties.setProperty("Task.TASK_TITLE", titleText.getText().toString());
				// Slot 0 also holds the title, although loadData reads the title from
				// Task.TASK_TITLE instead.
				properties.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
				properties.setProperty(Task.PARAMETERS[1], remoteDirText.getText().toString());
				properties.setProperty(Task.PARAMETERS[2], localDirText.getText().toString());
				properties.setProperty(Task.PARAMETERS[3], fileFilterText.getText().toString());

				// Spinner choices are converted from display text back to message keys, the
				// reverse of loadData.
				properties.setProperty(Task.PARAMETERS[4], Messages.getKey(ftpTypeBox.getSelectedItem().toString()));
				properties.setProperty(Task.PARAMETERS[5], Messages.getKey(optionsBox.getSelectedItem().toString()));
				properties.setProperty(Task.PARAMETERS[6], Messages.getKey(appendBox.getSelectedItem().toString()));

				// Each checkbox becomes "true" or "false", the strings loadData compares against.
				properties.setProperty(Task.PARAMETERS[7], new Boolean(logCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[8], new Boolean(verifyCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[9], new Boolean(subdirCheckBox.isChecked()).toString());

				// Stored as the displayed profile name, not a key, matching how loadData selects
				// it.
				properties.setProperty(Task.PARAMETERS[10], profileBox.getSelectedItem().toString());
				properties.setProperty(Task.PARAMETERS[11], new Boolean(daysCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[12], daysText.getText().toString());
				properties.setProperty(Task.PARAMETERS[13], new Boolean(deleteCheckBox.isChecked()).toString());

				properties.setProperty(Task.PARAMETERS[14], new Boolean(tempfileCheckBox.isChecked()).toString());
				// An empty temp-file suffix is replaced by ".tmp" in the field itself before it is
				// read, so the saved value and the screen both show ".tmp".
				if(tempfileText.getText().toString().equals("")){tempfileText.setText(".tmp");}
				properties.setProperty(Task.PARAMETERS[15], tempfileText.getText().toString());
				properties.setProperty(Task.PARAMETERS[16], new Boolean(backupCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[17], backupDirText.getText().toString());

				properties.setProperty(Task.PARAMETERS[18], new Boolean(backupRemCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[19], backupRemDirText.getText().toString());

				properties.setProperty(Task.PARAMETERS[20], new Boolean(timestampCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[21], new Boolean(verifyLogCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[22], Messages.getKey(comparisonBox.getSelectedItem().toString()));
				properties.setProperty(Task.PARAMETERS[23], Messages.getKey(periodTypeBox.getSelectedItem().toString()));
				properties.setProperty(Task.PARAMETERS[24], new Boolean(resetTimestampCheckBox.isChecked()).toString());

				properties.setProperty(Task.PARAMETERS[25], Messages.getKey(subdirectoryBox.getSelectedItem().toString()));
				properties.setProperty(Task.PARAMETERS[26], new Boolean(stagingCheckBox.isChecked()).toString());
				properties.setProperty(Task.PARAMETERS[27], stagingText.getText().toString());
				properties.setProperty(Task.PARAMETERS[28], permText.getText().toString());
				properties.setProperty(Task.PARAMETERS[29], offsetText.getText().toString());

				properties.setProperty(Task.PARAMETERS[30], folderFilterText.getText().toString());
				properties.setProperty(Task.PARAMETERS[31], renameFileFilterText.getText().toString());
				properties.setProperty(Task.PARAMETERS[32], appendToBox.getSelectedItem().toString());

				// Kept in its own try: Properties rejects a null value with NullPointerException,
				// so a missing user.name only skips these audit entries instead of failing the
				// whole save.
				try{
					properties.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					// The key includes the current time in milliseconds, so each save adds a new
					// Edited entry rather than replacing the last one, and entries carried in from
					// the loaded file remain.
					properties.setProperty("Edited" + Long.toString((new Date()).getTime()), System.getProperty("user.name") + " on " + (new Date()).toString());
				}catch(Exception ex){
					Log.debug(ex);
				}

				// A false return is turned into an exception so it reaches the same catch as other
				// failures: the user sees the error toast and the activity stays open.
				if(!WriteData.writeTaskData(path, properties)) throw new Exception("Could not write " + path);
				Toast.makeText(this, "Saved Task Settings",Toast.LENGTH_SHORT).show();
				// Reached only after a successful write.
				finish();
			}
		}catch(Exception ex){
			Log.debug(ex);
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the help text for the FTP transfer task type.
	 */
	public void help(View view){
		new HelpFile("TaskTypes.FTP", this);
	}

	public void variables(View view){
		Intent i = new Intent(this, VariablesHelp.class);
		startActivity(i);
	}
}
