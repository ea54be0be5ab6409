/*
 * Shows each task file of a sequence as a list row and carries out the row's menu actions. It
 * holds the fileList owned by TaskSequence, so moves and deletions change that list in place and
 * notifyDataSetChanged redraws it. Each step's data comes from outside the list: the task type
 * from the step's file, the exit code from stored variables, and the enabled flag read from and
 * written to task parameters. options casts its context to TaskSequence, so step options work only
 * when that activity created the adapter.
 */
package com.galbelor.gui.mods.tasksequence;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.tasksequence.TaskSequenceTask;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.gui.core.EditTask;
import com.galbelor.gui.mods.log.LogViewer;
import com.galbelor.gui.utils.TextViewer;

import java.io.File;
import java.util.ArrayList;

public class TaskSequenceAdapter extends ArrayAdapter<File> {
	private ArrayList<File> fileList;
	private AppCompatActivity context;
	private String sequenceTitle;
	/**
	 * These row views are reassigned on every getView call, so they hold only the row bound most
	 * recently.
	 */
	private ImageView objectTypeView;
	private TextView taskTitleView;
	private TextView taskTypeView;
	private CheckBox enableStepCheck;
	private TextView exitCodeView;
	
	public TaskSequenceAdapter(AppCompatActivity context, ArrayList<File> files) {
		super(context, R.layout.mods_tasksequence_task_sequence_list_row, files);
		// The same list is given to ArrayAdapter and kept here, so counting and getFile start out
		// on one list.
		this.fileList = files;
		this.context = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on each call and convertView is not reused, so no listener from an
		// earlier row carries over.
		final View rowView = inflater.inflate(R.layout.mods_tasksequence_task_sequence_list_row, null);
		try {
			//Row layout
			ViewGroup rowLayout = (ViewGroup) rowView.findViewById(R.id.core_task_sequence_list_rowlayout);
			// Rows at even positions, starting with the first, get a translucent white background
			// (alpha 0x33) for striping.
			if(position % 2 == 0) {
				rowLayout.setBackgroundColor(0x33FFFFFF);
			}
			
			//Object type image
			objectTypeView = (ImageView) rowView.findViewById(R.id.objecttype_imageview);
			setImage(objectTypeView, getFile(position));
			
			//Task title TextView
			taskTitleView = (TextView) rowView.findViewById(R.id.tasktitle_textview);
			taskTitleView.setText(getFile(position).getName());	
			
			//Task type TextView
			taskTypeView = (TextView) rowView.findViewById(R.id.tasktype_textview);
			taskTypeView.setText(getTaskType(getFile(position)));
			
			//Enable step Checkbox
			enableStepCheck = (CheckBox) rowView.findViewById(R.id.enablestep_checkbox);
			// The box shows the flag stored for this step, not a value held in the adapter.
			enableStepCheck.setChecked(getStepEnabled(getFile(position)));
			enableStepCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The clicked checkbox already shows its new state
					if(((CheckBox) view).isChecked()) {
						setStepEnabled(getFile(position), true);
					}
					else {
						setStepEnabled(getFile(position), false);
					}
				}
			});
			
			//Step exit code TextView
			exitCodeView = (TextView) rowView.findViewById(R.id.exitcode_textview);
			// Shows the ExitCode variable left by the step's last run, as read from the stored
			// variables.
			exitCodeView.setText(getExitCode(getFile(position)));
			
			//File options imageview
			final ImageView fileOptionsView = (ImageView) rowView.findViewById(R.id.row_options_imageview);
			fileOptionsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured when the row is bound, and the list is redrawn after
					// every change, so it still matches the row.
					showPopupMenu(position, getFile(position), fileOptionsView);
				}
			});			
		}
		catch (Exception ex) {
			Log.d(getClass().getName(), "Failed to bind row " + position, ex);
		}
		return rowView;
	}
	
	private void showPopupMenu(final int position, final File file, ImageView fileOptionsView) {
		PopupMenu popup = new PopupMenu(context, fileOptionsView);
		// The items are matched by their titles in the listener below, so a label changed here
		// must also change there.
		popup.getMenu().add("Step Options");
		popup.getMenu().add("Edit Step");
		popup.getMenu().add("Move");
		popup.getMenu().add("Move Up");
		popup.getMenu().add("Move Down");
		popup.getMenu().add("Delete Step");
		popup.getMenu().add("View FtpLog");
		popup.getMenu().add("View Variables");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
			
				if (item.getTitle().toString().equalsIgnoreCase("Delete Step")) {
					deleteStep(file, position);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Edit Step")) {
					edit(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("View FtpLog")) {
					tasklog(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("View Variables")) {
					variables(file);	
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Step Options")) {	   		
					options(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Move")) {	   		
					move(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Move Up")) {	   		
					moveUp(file, position);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Move Down")) {	   		
					moveDown(file, position);
				}
				// Returns true for every item, so the click always counts as handled.
				return true;
			}
		});
		popup.show();
	}
	
	/**
	 * Open sequence step options
	**/
	private void options(File file) {
		try {
			String stepTitle = file.getName();
			// Saved first, as for the sequence settings, so that a new sequence has the file that
			// keeps the step options.
			((TaskSequence) context).save();
			// A failed save has already shown its own message, so nothing more happens here.
			if (!((TaskSequence) context).saveSucceeded) return;
			// path is read after save, because save may have extended it with the title for a new
			// sequence.
			String path = ((TaskSequence) context).path;
			Intent intent = new Intent(context, TaskSequenceStepOptions.class);
			intent.putExtra("sequencepath", path);
			intent.putExtra("steptitle", stepTitle);
			context.startActivity(intent);
		}
		catch(Exception ex) {
			Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();		
		}
	}
	
	/**
	 * Edit step
	**/
	private void edit(File file) {
		// Opens the step's own task for editing by its absolute file path.
		new EditTask().editTask(file.getAbsolutePath(),context);
	}
	
	/**
	 * Delete step
	**/
	private void deleteStep(final File file, final int position) {
		new AlertDialog.Builder(context)
		.setTitle("Delete Step?")
		.setMessage("Do you really want to Delete?")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The step is removed by its row position, so when a task appears twice the
				// copy in the row that was used is the one removed.
				boolean success = fileList.remove(position) != null;
				if(success) {
					// Redraws the rows so positions captured by later rows match the shortened
					// list.
					notifyDataSetChanged();
					Toast.makeText(context, "Step removed", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(context, "Failed to remove Step", Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(android.R.string.no, null).show();
	}
	
	/**
	 * View variables log
	**/
	private void variables(File file) {
		try {
			String taskTitle = file.getName();
			// Each task's variables are kept in a file named after the task inside the variables
			// folder.
			String path = Paths.VARIABLES_FOLDER + "/" + taskTitle;
			Intent intent = new Intent(context, TextViewer.class);
			intent.putExtra("filepath", path);
			context.startActivity(intent); 
		}
		catch(Exception ex) {
			Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();		
		}
	}
	
	/**
	 * View task log
	**/
	private void tasklog(File file) {
		try {
			String taskTitle = file.getName();
			// Each task's log is kept in a file named after the task inside the task logs folder.
			String path = Paths.TASKLOGS_FOLDER + "/" + taskTitle;
			Intent intent = new Intent(context, LogViewer.class);
			intent.putExtra("filepath", path);
			context.startActivity(intent); 
		}
		catch(Exception ex) {
			Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();		
		}
	}
	
	/**
	 * Move step
	**/
	private void move(File file) {}
	
	/**
	 * Move step up
	**/
	private void moveUp(File file, int position) {
		// The first step cannot move up. Otherwise the step is removed and put back one slot
		// earlier, so moving c at 2 in [a,b,c] gives [a,c,b].
		if(position > 0) {
			try {
				fileList.remove(position);
				fileList.add(position-1, file);
				notifyDataSetChanged();
			}
			catch(Exception ex) {
				Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();		
			}
		}
	}
	
	/**
	 * Move step down
	**/
	private void moveDown(File file, int position) {
		try {
			// The last step cannot move down; moving a at 0 in [a,b,c] first leaves [b,c] and then
			// inserts at 1, giving [b,a,c].
			if(position < fileList.size()-1) {
				fileList.remove(position);
				fileList.add(position+1, file);
				notifyDataSetChanged();
			}
		}
		catch(Exception ex) {
			Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();		
		}
	}
	
	/**
	 * Set steps list
	**/
	public void setFileList(ArrayList<File> files) {
		// Only the reference used by getFile and the row actions changes; ArrayAdapter keeps
		// counting the list given to the constructor.
		this.fileList = files;
	}
	
	/**
	 * Get file
	**/
	public File getFile(int position) {
		return fileList.get(position);
	}
	
	/**
	 * Get exit code, retrieved from Variables
	**/
	public String getExitCode(File file) {
		// For a step named Backup the variable key is Backup::ExitCode.
		String taskTitle = file.getName();
		String varKey = taskTitle + "::ExitCode";
		return GetVariables.getTaskVariableValue(varKey);
	}
	
	/**
	 *	Get task type from the task file
	**/
	public String getTaskType(File file) {
		// The stored type key, such as TaskTypes.SSH2, is turned into display text by Messages.
		return Messages.getString(ReadData.getPar(file.getPath(), "Task.TASK_TYPE"));
	}
	
	/**
	 * Get StepEnabled parameter
	**/
	public Boolean getStepEnabled(File file) {
		String taskTitle = file.getName();
		String path = file.getAbsolutePath();
		// Read from the step's own task file under its title plus stepEnabledKey. new Boolean
		// gives true only for "true" in any letter case, so a missing value reads as false.
		String enabled = ReadData.getPar(path,taskTitle+TaskSequenceTask.stepEnabledKey);
		return new Boolean(enabled);
	}
	
	/**
	 * Set StepEnabled parameter
	**/
	public void setStepEnabled(File file, boolean enabled) {
		String taskTitle = file.getName();
		file.getAbsolutePath();
		String enabledKey = taskTitle+TaskSequenceTask.stepEnabledKey;
		String value = new Boolean(enabled).toString();		
		// The flag is written under the task title, with the same key that getStepEnabled reads.
		WriteData.writeTaskParameter(taskTitle,enabledKey,value);
	}
	
	/**
	 * Set image depending on file type (folder or note)
	 **/
	private void setImage(ImageView objectTypeView, File file) {
		// A folder gets the folder icon, and any other file gets the note icon.
		if (file.isDirectory()) {
			objectTypeView.setImageResource(R.drawable.ic_folder_blue_48dp);
		}
		else {
			objectTypeView.setImageResource(R.drawable.ic_note_white_48dp);
		}
	}
	
	/**
	 * Set sequence task title 
	 **/
	public void setSequenceTitle(String title) {
		// Called by TaskSequence with the checked title before a step is added and on every save.
		this.sequenceTitle = title;
	}
}
