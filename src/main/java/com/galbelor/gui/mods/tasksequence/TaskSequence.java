/*
 * Builds and edits a task sequence, which is an ordered list of task files kept as one sequence
 * task. onCreate reads the path extra, wires the toolbar buttons, and loads any existing sequence
 * into fileList, the list that TaskSequenceAdapter shares and shows. newTask appends steps through
 * a dialog over all stored task files. save writes the step count, the comma-joined step names and
 * each step's enabled flag into the sequence's properties file. saveSucceeded carries the result
 * of the last save to settings and to the adapter's step options, which both call save first and
 * go on only if it succeeded.
 */
package com.galbelor.gui.mods.tasksequence;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.tasksequence.TaskSequenceTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.var.VariablesHelp;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class TaskSequence extends AppCompatActivity {
	
	//Initializing Layout variables
	private ListView listView;
	/**
	 * Created with fileList, so list changes made here or in the adapter show up once
	 * notifyDataSetChanged is called.
	 */
	private TaskSequenceAdapter adapter;
	/**
	 * The same list object is shared with the adapter, which reorders and deletes entries in it in
	 * place.
	 */
	private ArrayList<File> fileList;
	
	//Initializing string variables
	String path;
	/**
	 * Set to false at the start of each save and to true only after the file is written; callers
	 * read it right after calling save.
	 */
	boolean saveSucceeded;
	
	//Initializing layout variables
	CommonWidgets cw;
	private EditText titleText;
	
	/**
	 * Originating method
	**/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_tasksequence_task_sequence_activity);
		
		// An empty path means no task yet, a folder path means create inside it, and a file path
		// means edit that task.
		this.path = this.getIntent().getExtras().getString("path");
		cw = new CommonWidgets();
		titleText = cw.getTitleText(this);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		
		ImageView newTaskButton = (ImageView) toolbar.findViewById(R.id.new_task_button);
		newTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newTask();
			}
		});
		
		ImageView saveButton = (ImageView) toolbar.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		ImageView settingsButton = (ImageView) toolbar.findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings();
			}
		});

		ImageView helpButton = (ImageView) toolbar.findViewById(R.id.help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				help();
			}
		});
		
		listView = (ListView) findViewById(R.id.task_sequence_listview);
		fileList = new ArrayList<File>();
		// The adapter is built before loadData so that loadData can notify it, and it is attached
		// to the list after the data is in place.
		adapter = new TaskSequenceAdapter (TaskSequence.this, fileList);
		loadData();
		listView.setAdapter(adapter);  
	}
	
	/**
	 *	Create new task data
	**/
	private void newTask() {
		String titleSelected = titleText.getText().toString();
			
		//Checks
		if (titleSelected.equals("")) {
			Toast.makeText(TaskSequence.this,"Please enter Task Title",Toast.LENGTH_LONG).show();
		}
		else if(UtilityMethodsGui.checkValidTitle(this,titleSelected,path,true)){
			adapter.setSequenceTitle(titleSelected);
			//Add new step to taskfilelist, set step enabled, display in list
			final Vector<File> tasksFileList = ReadData.getTaskFiles();
			CharSequence[] names = new CharSequence[tasksFileList.size()];
			for(int i=0; i<tasksFileList.size(); i++) {
				names[i] = tasksFileList.get(i).getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(TaskSequence.this);
			builder.setTitle("Select Task to add to sequence:");
			builder.setItems(names, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The same task may be added more than once; each add also marks that step enabled
				// through the adapter.
				fileList.add(tasksFileList.get(id));
				adapter.setStepEnabled(tasksFileList.get(id), true);
				adapter.notifyDataSetChanged();
			}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 *	Save data, write to .properties file
	**/
	void save() {
		saveSucceeded = false;
		// Kept so the failure branch can restore it after a new sequence's path has been extended
		// with the title.
		String origPath = path;
		try {
			Properties props = new Properties();
			String titleSelected = titleText.getText().toString(); 
			//Checks
			if (titleSelected.equals("")) {
				Toast.makeText(TaskSequence.this,"Please enter Task Title",Toast.LENGTH_LONG).show();
			}
			else if(UtilityMethodsGui.checkValidTitle(this,titleSelected,path,true)) {
				adapter.setSequenceTitle(titleSelected);
				if(this.path.length() > 0) {
					File file = new File(this.path); 
					// A folder path becomes folder/title for a new sequence; an existing file is
					// loaded first so that keys not set here are kept.
					if (file.isDirectory()) {
						this.path = this.path + "/" + titleSelected;
					}
					else {
						props = UtilityMethods.loadProperties(this.path);
					}
				}
					
				props.setProperty("Task.COMMENT", ReadData.getPar(this.path,"Task.COMMENT"));
				props.setProperty("Task.TASK_TYPE", new String("TaskTypes.TASK_SEQUENCE"));
				props.setProperty("Task.TASK_TITLE", titleText.getText().toString());
				props.setProperty(Task.PARAMETERS[0], titleText.getText().toString());
				// PARAMETERS[1] holds the step count and [2] the joined names; loadData rebuilds
				// the list from [2] alone.
				props.setProperty(Task.PARAMETERS[1],Integer.toString(fileList.size()));
				props.setProperty(Task.PARAMETERS[2],getTaskTitles());
					
				//Set step enabled variables
				for (int i=0; i< fileList.size(); i++){
					String stepEnabled = adapter.getStepEnabled(fileList.get(i)).toString();
					props.setProperty(fileList.get(i).getName() + TaskSequenceTask.stepEnabledKey, stepEnabled);
				}
				
				// Properties rejects a null user.name, so this block is best effort; each save
				// also adds a new Edited key named by epoch milliseconds.
				try {
					props.setProperty("LastModifiedByUser", System.getProperty("user.name"));
					props.setProperty("Edited" +  Long.toString(new Date().getTime()), System.getProperty("user.name") + " on " + (new Date()).toString());
				}
				catch (Exception e) {
					Log.debug(e);
				}
				// A false return becomes an exception, so saveSucceeded stays false and the path
				// is restored below.
				if (!WriteData.writeTaskData(this.path, props)) throw new Exception("Could not write " + path);
				saveSucceeded = true;
				Toast.makeText(TaskSequence.this,"Saved Task Settings",Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e) {
			Log.debug(e);
			path = origPath;
			Toast.makeText(TaskSequence.this,"Could not save Task Settings",Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Get task data to display
	**/
	private void loadData() {
		//If task already exists, get data
		if (path.length()!=0) {
			File f= new File(path); 
			// Only an existing sequence file is read back; a folder path leaves the list empty for
			// a new sequence.
			if(!f.isDirectory()) {
				//Load data
				String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE"); 
				titleText.setText(taskTitle); 
				if(taskTitle.length()>0) {
					// An existing sequence's title is locked, because save uses it as the file
					// name when creating a sequence.
					titleText.setEnabled(false);
				}
				//Add each task to taskfilelist
				Vector<String> titles = UtilityMethods.getTokens2(ReadData.getPar(path,Task.PARAMETERS[2]),",");
				for( int i=0; i<titles.size(); i++) {
					String title = titles.get(i);
					// Each name is resolved to its task file path; this local path hides the field
					// of the same name.
					String path = ReadData.getTaskFilepath(title);
					File file = new File(path);
					fileList.add(file);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 *	Returns comma-separated string of step titles
	**/
	private String getTaskTitles() {
		// Joins the step file names in list order, so a, b, c give "a,b,c", one step gives its
		// bare name, and an empty list gives the empty string.
		String titles = "";
		if (fileList.size() > 0) {
			titles = fileList.get(0).getName();
		}
		if (fileList.size() > 1) {
			for(int i=1; i<fileList.size(); i++) {
				titles = titles + "," + fileList.get(i).getName();
			}
		}
		return titles;
	}
	
	/**
	 *	Opens activity to set sequence settings
	**/
	private void settings() {
		String titleSelected = titleText.getText().toString();
			
		//Checks
		if (titleSelected.equals("")) {
			Toast.makeText(TaskSequence.this,"Please enter Task Title",Toast.LENGTH_LONG).show();
		}
		else if(UtilityMethodsGui.checkValidTitle(this,titleSelected,path,true)){
			// The sequence is saved first so the settings screen opens on a file that exists; for
			// a new sequence, save also turns the folder path into the file path that is passed
			// on.
			save();
			if (!saveSucceeded) {
				return;
			}
			Intent intent = new Intent(TaskSequence.this,TaskSequenceSettings.class);
			// path is read after save, so the settings screen gets the extended path of a newly
			// created sequence.
			intent.putExtra("path", path);
			intent.putExtra("taskTitle",titleText.getText().toString());
			startActivity(intent); 
		}
	}
	
	/**
	 * Open the corresponding help file
	**/
	public void help() {
		new HelpFile("TaskTypes.TASK_SEQUENCE",this);
	}
	
	/**
	 * Open the variables page
	**/
	public void variables(View view) {
		Intent intent = new Intent(this, VariablesHelp.class);
		startActivity(intent);
	}
}
