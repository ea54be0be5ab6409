/*
 * Provides an Android form for creating or editing an SFTP transfer task that is stored as a
 * properties file. onCreate binds every widget, either through CommonWidgets or by view id. It
 * fills the server-profile spinner from the SSH profiles file and the three fixed choice spinners,
 * then calls loadData, which copies values from an existing task file into the form. save reads
 * each widget back into properties under Task.TASK_TITLE, Task.PARAMETERS[0] to [31] and a few
 * bookkeeping keys, then writes them through WriteData. Spinner choices are stored as message keys
 * through Messages.getKey and turned back into labels with Messages.getString on load, so the two
 * directions must use the same key for each parameter index.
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

public class SFtp extends AppCompatActivity {

	/**
	 * Localized transfer-type labels in spinner order; save stores the matching message key, not
	 * the label, under PARAMETERS[27].
	 */
	String[] ftpTypeList = { Messages.getString(FtpTask.AUTO_MODE),
			Messages.getString(FtpTask.BINARY),
			Messages.getString(FtpTask.ASCII) };

	/**
	 * Operation choices for the task, saved as message keys under PARAMETERS[5].
	 */
	String[] ftpOptionsList = { Messages.getString(FtpTask.GET_FILES),
			Messages.getString(FtpTask.PUT_FILES),
			Messages.getString(FtpTask.DELETE_FILES)
			};

	/**
	 * Launch argument that decides the mode: empty, a directory where a new task file named after
	 * the title is created, or an existing task file that is loaded and edited in place.
	 */
	String path;

	EditText titleText;
	EditText localDirText;
	EditText remoteDirText;
	EditText backupDirText;
	EditText backupRemDirText;
	EditText stagingText;
	EditText fileFilterText;
	EditText renameFileFilterText;
	EditText folderFilterText;
	EditText tempfileText;
	EditText daysText;
	EditText umaskText;
	EditText offsetText;

	Spinner subdirectoryBox;
	Spinner appendBox;
	Spinner profileBox;
	Spinner optionsBox;
	Spinner sftpTypeBox;
	Spinner remoteEolBox;
	Spinner comparisonBox;
	Spinner periodTypeBox;

	CheckBox deleteCheckBox;
	CheckBox tempfileCheckBox;
	CheckBox subdirCheckBox;
	CheckBox backupCheckBox;
	CheckBox backupRemCheckBox;
	CheckBox stagingCheckBox;
	CheckBox timestampCheckBox;
	CheckBox logCheckBox;
	CheckBox verifyCheckBox;
	CheckBox verifyLogCheckBox;
	CheckBox daysCheckBox;

	CommonWidgets cw;
	
	/**
	 * Remote end-of-line choices, whose "SFtpTask.EOL_*" keys are what save writes to
	 * PARAMETERS[28].
	 */
	String[] remoteEolItems = 
		{ Messages.getString("SFtpTask.EOL_DEFAULT"), Messages.getString("SFtpTask.EOL_CR_LF"), Messages.getString("SFtpTask.EOL_CR"), Messages.getString("SFtpTask.EOL_LF")};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_sftp_maverick_sftp_activity);
		
		// The launching intent must carry extras with a "path" entry, since loadData and save call
		// path.length() without a null check.
		path = getIntent().getExtras().getString("path");	
		
		cw = new CommonWidgets();

		titleText = cw.getTitleText(this);
		localDirText = cw.getLocalDirText(this);
		remoteDirText = cw.getRemoteDirText(this);
		backupDirText = cw.getLocalBackupDirText(this);
		backupRemDirText = cw.getRemoteBackupDirText(this);
		stagingText = cw.getStagingDirText(this);
		fileFilterText = cw.getFileFilterText(this);
		renameFileFilterText = cw.getRenameText(this);
		folderFilterText = cw.getFolderFilterText(this);
		tempfileText = cw.getTempFileText(this);
		daysText = cw.getDateBasedTimeValueText(this);
		umaskText = (EditText) findViewById(R.id.umask_permissions_text);
		offsetText = (EditText) findViewById(R.id.ftp_server_time_offset_text);

		subdirectoryBox = cw.getSubdirectorySpinner(this, this);
		appendBox = cw.getAppendSpinner(this, this);
		comparisonBox = cw.getDateBasedComparisonSpinner(this, this);
		periodTypeBox = cw.getDateBasedPeriodTypeSpinner(this, this);

		// The profile spinner must be bound before loadProfileNames sets its adapter, and before
		// loadData selects a profile by name.
		profileBox = (Spinner) findViewById(R.id.serverprofiles_spinner);
		loadProfileNames();

		optionsBox = (Spinner) findViewById(R.id.ftpoption_spinner);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, ftpOptionsList);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionsBox.setAdapter(adapter1);
		
		sftpTypeBox = (Spinner) findViewById(R.id.transfertype_spinner);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ftpTypeList);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sftpTypeBox.setAdapter(adapter2);
		
		remoteEolBox = (Spinner) findViewById(R.id.set_remote_eol_spinner);
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, remoteEolItems);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		remoteEolBox.setAdapter(adapter3);

		deleteCheckBox = (CheckBox) findViewById(R.id.deletesourcefile_check);
		tempfileCheckBox = cw.getTempfileCheck(this);
		subdirCheckBox = cw.getIncludeDirCheck(this);
		backupCheckBox = (CheckBox) findViewById(R.id.localbackupdir_check);
		backupRemCheckBox = (CheckBox) findViewById(R.id.remotebackupdir_check);
		stagingCheckBox = (CheckBox) findViewById(R.id.usestagingdir_check);
		timestampCheckBox = (CheckBox) findViewById(R.id.maintaintimestamp_check);
		logCheckBox = (CheckBox) findViewById(R.id.logtransfer_check);
		verifyCheckBox = (CheckBox) findViewById(R.id.transfermodified_check);
		verifyLogCheckBox = (CheckBox) findViewById(R.id.transfermodifiedbasedonftplog_check);
		daysCheckBox = cw.getDateBasedCheck(this);

		// Runs last because it selects spinner items by looking them up in adapters that must
		// already be set.
		loadData();

	}
	
	/**
	 * Fills the profile spinner with the values of every "profile_"-prefixed key, in the
	 * Properties enumeration order, which is not sorted. With no profiles it shows a message and
	 * calls finish(), but the method keeps running to the end. Any exception, such as a missing
	 * profiles file, is only logged, which leaves the spinner without an adapter.
	 */
	void loadProfileNames() {
		try {
		
			Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);
			ArrayList<String> profileList = new ArrayList<String>();
			Enumeration<?> enumer = props.propertyNames();
			while (enumer.hasMoreElements()) {
				String key = (String) enumer.nextElement();
				if (key.startsWith("profile_")) {
					profileList.add(props.getProperty(key));
				}
			}
	
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					profileList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			profileBox.setAdapter(adapter);
			if (profileList.size() == 0) {
				Toast
						.makeText(
								SFtp.this,
								"No FTP server profiles found.  Please create a FTP server profile first",
								Toast.LENGTH_LONG).show();
				finish();
			}
			// Restores the last used profile by name: with profiles [a, b] and last_profile b,
			// indexOf gives 1 and b is selected; an unknown or absent name gives -1 and the
			// spinner keeps its first item.
			String profile = props.getProperty("last_profile");
			int index = profileList.indexOf(profile);
			if (index >= 0) {
				profileBox.setSelection(index);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
	

	/**
	 * Does nothing for an empty path or a directory, so a new task starts from the widgets'
	 * defaults.
	 */
	private void loadData() {
		if (path.length() != 0) {
			File f = new File(path);
			if (!f.isDirectory()) {

				String taskTitle = ReadData.getPar(path, "Task.TASK_TITLE");
				titleText.setText(taskTitle);
				// A non-empty stored title is locked, so an existing task keeps its title when it
				// is saved again.
				if (taskTitle.length() > 0) {
					titleText.setEnabled(false);
				}
				remoteDirText.setText(ReadData.getPar(path,
						Task.PARAMETERS[1]));
				localDirText.setText(ReadData.getPar(path,
						Task.PARAMETERS[2]));
				fileFilterText.setText(ReadData.getPar(path,
						Task.PARAMETERS[3]));
				// Stored keys become labels through Messages.getString, and cw.getIndex finds the
				// position of that label in the spinner.
				subdirectoryBox.setSelection(cw.getIndex(
						subdirectoryBox, Messages.getString(ReadData
								.getPar(path, Task.PARAMETERS[4]))));
				optionsBox.setSelection(cw.getIndex(optionsBox, Messages
								.getString(ReadData.getPar(path,
										Task.PARAMETERS[5]))));
				appendBox.setSelection(cw.getIndex(appendBox, Messages
								.getString(ReadData.getPar(path,
										Task.PARAMETERS[6]))));
				// Only the exact string "true" checks a box; "false", an empty value or any other
				// text leaves the box in its layout default.
				if (ReadData.getPar(path, Task.PARAMETERS[7])
						.equals("true")) {
					logCheckBox.setChecked(true);
				}
				if (ReadData.getPar(path, Task.PARAMETERS[8])
						.equals("true")) {
					verifyCheckBox.setChecked(true);
				}
				if (ReadData.getPar(path, Task.PARAMETERS[9])
						.equals("true")) {
					subdirCheckBox.setChecked(true);
				}
				// The profile is stored as its plain display name, so it is matched without a
				// Messages conversion, unlike the other spinners.
				profileBox.setSelection(cw.getIndex(profileBox, ReadData
						.getPar(path, Task.PARAMETERS[10])));
				if (ReadData.getPar(path, Task.PARAMETERS[11])
						.equals("true")) {
					daysCheckBox.setChecked(true);
				}
				daysText.setText(ReadData.getPar(path,
						Task.PARAMETERS[12]));
				if (ReadData.getPar(path, Task.PARAMETERS[13])
						.equals("true")) {
					deleteCheckBox.setChecked(true);
				}
				if (ReadData.getPar(path, Task.PARAMETERS[14])
						.equals("true")) {
					tempfileCheckBox.setChecked(true);
				}
				tempfileText.setText(ReadData.getPar(path,
						Task.PARAMETERS[15]));
				if (ReadData.getPar(path, Task.PARAMETERS[16])
						.equals("true")) {
					backupCheckBox.setChecked(true);
				}
				backupDirText.setText(ReadData.getPar(path,
						Task.PARAMETERS[17]));
				if (ReadData.getPar(path, Task.PARAMETERS[18])
						.equals("true")) {
					backupRemCheckBox.setChecked(true);
				}
				backupRemDirText.setText(ReadData.getPar(path,
						Task.PARAMETERS[19]));
				if (ReadData.getPar(path,
						Task.PARAMETERS[20])
						.equals("true")) {
					timestampCheckBox.setChecked(true);
				}
				if (ReadData.getPar(path,
						Task.PARAMETERS[21])
						.equals("true")) {
					verifyLogCheckBox.setChecked(true);
				}
				comparisonBox
						.setSelection(cw.getIndex(comparisonBox,
								Messages.getString(ReadData.getPar(
												path,
												Task.PARAMETERS[22]))));
				periodTypeBox.setSelection(cw.getIndex(
						periodTypeBox,
						Messages.getString(ReadData.getPar(
												path,
												Task.PARAMETERS[23]))));
				umaskText.setText(ReadData.getPar(path,
						Task.PARAMETERS[24]));
				if (ReadData.getPar(path, Task.PARAMETERS[25])
						.equals("true")) {
					stagingCheckBox.setChecked(true);
				}
				stagingText.setText(ReadData.getPar(path,
						Task.PARAMETERS[26]));
				sftpTypeBox.setSelection(cw.getIndex(sftpTypeBox,
								Messages.getString(ReadData.getPar(path, Task.PARAMETERS[27]))));
				remoteEolBox.setSelection(cw.getIndex(remoteEolBox,
								Messages.getString(ReadData.getPar(path, Task.PARAMETERS[28]))));
				offsetText.setText(ReadData.getPar(path, Task.PARAMETERS[29]));
				folderFilterText.setText(ReadData.getPar(path,
						Task.PARAMETERS[30]));
				renameFileFilterText.setText(ReadData.getPar(path,
						Task.PARAMETERS[31]));

			}
		}
	}

	/**
	 * Button handler that validates the title, builds the properties and writes them. An empty
	 * title only shows a prompt, and a title rejected by checkValidTitle writes nothing. For
	 * example, path "/tasks" as a directory with title "Nightly" saves to "/tasks/Nightly", while
	 * an existing file path is reloaded first so that keys this form does not set survive the
	 * rewrite.
	 */
	public void save(View view) {
		try {

			Properties props = new Properties();

			String titleSelected = titleText.getText().toString();
			if (titleSelected.equals("")) {
				Toast.makeText(this, "Please enter Task Title",
						Toast.LENGTH_LONG).show();
			} else {
				if (UtilityMethodsGui.checkValidTitle(this, titleSelected,
						path, true)) {

					String savePath = path;
					if (path.length() > 0) {
						File file = new File(path);
						if (file.isDirectory()) {
							savePath = path + "/" + titleSelected;
						} else {
							props = UtilityMethods.loadProperties(path);
						}
					}

					// The form has no comment field, so the comment is carried over from whatever
					// savePath currently holds.
					props.setProperty("Task.COMMENT",
							ReadData.getPar(savePath, "Task.COMMENT"));
					props.setProperty("Task.TASK_TYPE", "TaskTypes.SFTP");
					props.setProperty("Task.TASK_TITLE", titleText.getText()
							.toString());
					// The title is written twice, under Task.TASK_TITLE and under PARAMETERS[0].
					props.setProperty(Task.PARAMETERS[0],
							titleSelected);
					props.setProperty(Task.PARAMETERS[1],
							remoteDirText.getText().toString());
					props.setProperty(Task.PARAMETERS[2],
							localDirText.getText().toString());
					props.setProperty(
							Task.PARAMETERS[3],
							fileFilterText.getText().toString());
					// Spinner labels are converted back to message keys, the inverse of the
					// Messages.getString lookup in loadData.
					props.setProperty(Task.PARAMETERS[4],
							Messages.getKey(subdirectoryBox
									.getSelectedItem().toString()));
					props.setProperty(Task.PARAMETERS[5],
							Messages.getKey(optionsBox
									.getSelectedItem().toString()));
					props.setProperty(Task.PARAMETERS[6],
							Messages.getKey(appendBox
									.getSelectedItem().toString()));
					// Booleans are written as "true" or "false", matching the exact "true" test in
					// loadData.
					props.setProperty(
							Task.PARAMETERS[7],
							new Boolean(logCheckBox.isChecked())
									.toString());
					props.setProperty(Task.PARAMETERS[8],
							new Boolean(verifyCheckBox.isChecked())
									.toString());
					props
							.setProperty(
									Task.PARAMETERS[9],
									new Boolean(subdirCheckBox
											.isChecked()).toString());
					// If the profile spinner has no items, getSelectedItem() returns null and the
					// resulting exception is reported by the outer catch as a failed save.
					props.setProperty(Task.PARAMETERS[10],
							profileBox.getSelectedItem().toString());
					props
							.setProperty(
									Task.PARAMETERS[11],
									new Boolean(daysCheckBox
											.isChecked()).toString());
					props.setProperty(Task.PARAMETERS[12],
							daysText.getText().toString());
					props.setProperty(Task.PARAMETERS[13],
							new Boolean(deleteCheckBox.isChecked())
									.toString());
					props.setProperty(
							Task.PARAMETERS[14],
							new Boolean(tempfileCheckBox.isChecked())
									.toString());
					// An empty temp-file suffix is replaced by ".tmp" both in the form and in the
					// saved value.
					if (tempfileText.getText().toString().equals("")) {
						tempfileText.setText(".tmp");
					}
					props.setProperty(Task.PARAMETERS[15],
							tempfileText.getText().toString());
					props.setProperty(Task.PARAMETERS[16],
							new Boolean(backupCheckBox.isChecked())
									.toString());
					props.setProperty(Task.PARAMETERS[17],
							backupDirText.getText().toString());
					props
							.setProperty(
									Task.PARAMETERS[18],
									new Boolean(backupRemCheckBox
											.isChecked()).toString());
					props.setProperty(Task.PARAMETERS[19],
							backupRemDirText.getText().toString());
					props.setProperty(
									Task.PARAMETERS[20],
									new Boolean(timestampCheckBox
											.isChecked()).toString());
					props.setProperty(
									Task.PARAMETERS[21],
									new Boolean(verifyLogCheckBox
											.isChecked()).toString());
					props.setProperty(Task.PARAMETERS[22],
									Messages.getKey(comparisonBox.getSelectedItem().toString()));
					props.setProperty(Task.PARAMETERS[23],
									Messages.getKey(periodTypeBox.getSelectedItem().toString()));
					props.setProperty(Task.PARAMETERS[24],
							umaskText.getText().toString());
					props.setProperty(
							Task.PARAMETERS[25],
							new Boolean(stagingCheckBox.isChecked())
									.toString());
					props.setProperty(Task.PARAMETERS[26],
							stagingText.getText().toString());
					props.setProperty(
									Task.PARAMETERS[27],
									Messages.getKey(sftpTypeBox.getSelectedItem().toString()));
					props.setProperty(
									Task.PARAMETERS[28],
									Messages.getKey(remoteEolBox.getSelectedItem().toString()));
					props.setProperty(Task.PARAMETERS[29],
							offsetText.getText().toString());
					props.setProperty(Task.PARAMETERS[30],
							folderFilterText.getText().toString());
					props.setProperty(Task.PARAMETERS[31],
							renameFileFilterText.getText().toString());

					// Properties rejects a null value, so if user.name is unset the exception is
					// logged here and the save continues without these audit entries.
					try {
						props.setProperty("LastModifiedByUser", System
								.getProperty("user.name"));
						// The key contains the current time in milliseconds, so each save adds a
						// new "Edited" entry instead of replacing one, and edits build up in a
						// reloaded file.
						props.setProperty("Edited"
								+ Long.toString((new Date()).getTime()), System
								.getProperty("user.name")
								+ " on " + (new Date()).toString());
					} catch (Exception e) {
						Log.debug(e);
					}
					// A false result from writeTaskData becomes an exception, so the outer catch
					// shows the failure message and finish() is skipped.
					if (!WriteData.writeTaskData(savePath, props)) throw new Exception("Could not write " + savePath);
					Toast.makeText(this, "Saved Task Settings",
							Toast.LENGTH_SHORT).show();

					// The activity closes only after a successful write. On any exception the
					// error is logged and reported, and the form stays open.
					finish();
				}
			}
		} catch (Exception e) {
			// Catches any failure in building or writing the task, including a null spinner
			// selection.
			Log.debug(e);
			Toast.makeText(this, "Could not save Task Settings", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Constructing HelpFile with the task-type key is the whole action; the instance is not used
	 * afterwards.
	 */
	public void help(View view) {
		@SuppressWarnings("unused")
		HelpFile hf = new HelpFile("TaskTypes.SFTP", this);
	}

	/**
	 * Opens the VariablesHelp screen on top of this form, which stays in place underneath.
	 */
	public void variables(View view) {
		Intent intent = new Intent(this, VariablesHelp.class);
		startActivity(intent);
	}

}
