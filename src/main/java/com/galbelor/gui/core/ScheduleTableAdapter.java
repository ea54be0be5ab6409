/*
 * Shows a folder's schedule files and subfolders as list rows and carries out the actions chosen
 * on each row. getView builds every row from its File: the enable checkbox read from Schedule.RUN,
 * an icon, the name, the task type, the comment, and an options icon that opens a popup. Each
 * popup choice opens a dialog or an activity. Actions that change the disk (copy, rename, delete,
 * new subfolder, move) call ScheduleTableListener.refresh with the folder to reload on success,
 * while comment edits and checkbox toggles call notifyDataSetChanged. A folder keeps its comment
 * in a "<folder>.properties" file inside itself.
 */
package com.galbelor.gui.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.RecursiveList;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.log.LogViewer;
import com.galbelor.gui.utils.TextViewer;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class ScheduleTableAdapter extends ArrayAdapter<File>
{
	/**
	 * Rows by position; this is the same list handed to the ArrayAdapter superclass at
	 * construction.
	 */
	private ArrayList<File> fileList;
	private File currentDirectory;
	private AppCompatActivity context;
	/**
	 * Told which folder to reload after a disk change, because this adapter never re-lists a
	 * directory itself.
	 */
	private ScheduleTableListener scheduleTableListener;
	/**
	 * These view fields are reassigned on each getView call, so between calls they hold only the
	 * last row built.
	 */
	private CheckBox enableScheduleCheck;
	private ImageView objectTypeView;
	private TextView taskTitleView;
	private TextView commentView;
	private TextView taskTypeView;

	public ScheduleTableAdapter(AppCompatActivity context, ScheduleTableListener listener, ArrayList<File> allRows, File currentDirectory)
	{
		// The row layout given to the superclass is not what getView uses; getView inflates the
		// same layout itself.
		super(context, R.layout.core_schedule_table_list_row, allRows);
		this.fileList = allRows;
		this.context = context;
		this.currentDirectory=currentDirectory;
		this.scheduleTableListener=listener;
	}

	/**
	 * Inflates a new row on each call and ignores convertView. Any exception is only logged, and
	 * the row is returned filled up to the step that failed.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.core_schedule_table_list_row, null);

		try
		{
	  	// 0x33ffffff is white at alpha 0x33, so even positions 0, 2, 4 get a faint light band and
	  	// odd positions keep the layout's own background.
	  	ViewGroup rowLayout=(ViewGroup) rowView.findViewById(R.id.core_schedule_table_list_rowlayout);
	  	//add background color of all pair rows
	  	if((position % 2) == 0)
	  			rowLayout.setBackgroundColor(0x33ffffff);

			final File file=getFile(position);

      enableScheduleCheck = (CheckBox) rowView.findViewById(R.id.enable_schedule_checkbox);
      // INVISIBLE rather than GONE, so a folder row keeps the checkbox's space in the layout.
      if (file.isDirectory()) {
        // Make the view invisible.
        enableScheduleCheck.setVisibility(View.INVISIBLE);
      }
      else
      {
        // The checked state is set before the change listener is attached below, so filling the
        // row does not write Schedule.RUN or touch the alarm.
        enableScheduleCheck.setChecked(isScheduleEnabled(file));
      }

			//set the object type image
      objectTypeView = (ImageView) rowView.findViewById(R.id.objecttype_imageview);
      setImage(objectTypeView, file);

			//set the task title
      taskTitleView = (TextView) rowView.findViewById(R.id.tasktitle_textview);
      taskTitleView.setText(file.getName());

			//set the task type
      taskTypeView = (TextView) rowView.findViewById(R.id.tasktype_textview);
      taskTypeView.setText(getTaskType(file));

			//set the comment
      commentView = (TextView) rowView.findViewById(R.id.comment_textview);
      commentView.setText(getComment(file));

			final ImageView fileOptionsView = (ImageView) rowView.findViewById(R.id.row_options_imageview);
			fileOptionsView.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
			 {
					 showPopupMenu(file, fileOptionsView);
				 }
		 });

     // The flag is written by file name alone and the alarm is resumed or suspended by absolute
     // path. Copy keeps file names unique by checking getScheduleFilepath, which is what makes the
     // name lookup reach the right schedule.
     enableScheduleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
       @Override
       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         if (isChecked) {
           // Save to schedule property.
           WriteData.writeScheduleParameter(file.getName(), "Schedule.RUN", "true");
           new Schedule(context).resumeSchedule(file.getAbsolutePath());
           Toast.makeText(context, "Schedule enabled", Toast.LENGTH_SHORT).show();
         }
         else {
           // Save to schedule property.
           WriteData.writeScheduleParameter(file.getName(), "Schedule.RUN", "false");
           new Schedule(context).suspendSchedule(file.getAbsolutePath());
           Toast.makeText(context, "Schedule disabled", Toast.LENGTH_SHORT).show();
         }
         // Rebinds all rows, so each checkbox is read again from the stored Schedule.RUN.
         notifyDataSetChanged();
       }
     });

		}
    catch(Exception e)
		{
    	// Tags the log with the class and the method in the exception's top stack frame;
    	// String.valueOf turns a null message into the text "null".
    	Log.d(this.getClass().getName() + " - "+e.getStackTrace()[0].getMethodName(), String.valueOf(e.getMessage()));
    }

		return rowView;
	
	
	}
	
	/**
	 * Folders get only New Subfolder, files get five task entries, and both get the five common
	 * entries. The click handler dispatches on the title text, compared ignoring case, so a title
	 * renamed here must also be renamed in its branch.
	 */
	private void showPopupMenu(final File file, ImageView fileOptionsView)
	{
		PopupMenu popup = new PopupMenu(context, fileOptionsView);
		if(file.isDirectory())
		{
			popup.getMenu().add("New Subfolder");
		}
		else
		{
			popup.getMenu().add("Edit");
			popup.getMenu().add("Run Task");
			popup.getMenu().add("View Task Log");
			popup.getMenu().add("View Variables");
			popup.getMenu().add("View Settings");
		}
		popup.getMenu().add("Comment");
		popup.getMenu().add("Copy");
		popup.getMenu().add("Delete");
		popup.getMenu().add("Rename");
		popup.getMenu().add("Move");

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getTitle().toString().equalsIgnoreCase("Delete"))
				{
					deleteFileOrDirectory(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Rename"))
				{
					rename(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Copy"))
				{
					copy(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("New Subfolder"))
				{
					newSubfolder(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Edit"))
				{
					edit(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Comment"))
				{
					comment(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("View Task Log"))
				{
					tasklog(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("View Variables"))
				{
					variables(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Run Task"))
				{
					runTask(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("Move"))
				{
					move(file);
				}
				else if (item.getTitle().toString().equalsIgnoreCase("View Settings"))
				{
					settings(file);
				}
				// Returns true for every item, unmatched titles included, so the click is always
				// consumed.
				return true;
			}
		});
		popup.show();
	}
	
	/**
	 * Opens the schedule editor in editing mode, passing the task title and type read from the
	 * file's Task.* keys plus the file's path.
	 */
	private void edit(File file)
	{
		String path=file.getAbsolutePath();
		String taskTitle=ReadData.getPar(path, "Task.TASK_TITLE");
		String taskType=ReadData.getPar(path, "Task.TASK_TYPE");

    Intent intent = new Intent(context, ScheduleWindowActivity.class);
    intent.putExtra("tasktitle", taskTitle);
		intent.putExtra("tasktype", taskType);
		intent.putExtra("path", path);
		intent.putExtra("editing", true);
		context.startActivity(intent);
	}
	
	/**
	 * A file is copied as a new schedule beside it under a name the user picks. A folder is copied
	 * to a new sibling folder that gets a copy of each schedule file directly inside it; nested
	 * subfolders are not copied.
	 */
	private void copy(final File file)
	{
		if(file.isFile())
    {
			final String name=file.getName();
			// The suggested name appends "1": "Backup" is offered as "Backup1".
			final String name1=name+"1";
			final String path=file.getPath();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("Select name");
      // Set up the input
      final EditText input = new EditText(context);
      input.setText(name1);
      // Specify the type of input expected
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      builder.setView(input);
      // Set up the buttons
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String name2=input.getText().toString();

          if(name2!=null)
          {
            // Rejects the name when checkValidTitle fails or when getScheduleFilepath returns a
            // non-empty path, meaning a schedule with that title already exists anywhere.
            if (!UtilityMethodsGui.checkValidTitle(context, name2,path,true) || !ReadData.getScheduleFilepath(name2).equals(""))
				    {
              Toast.makeText(context, "schedule title is invalid or schedule title exists"
				    	, Toast.LENGTH_LONG).show();
				    }
				    else
				    {
              // The copy goes in the original's folder; the properties loaded from the original
              // path are written unchanged to the new path.
              File file1=new File(file.getParentFile(),name2);
						String path1=file1.getPath();

              // The copy runs the same task; only its schedule title (file name) is new.
              WriteData.writeScheduleData(path1, UtilityMethods.loadProperties(path));
            scheduleTableListener.refresh(file.getParentFile());
          }
        }
      }
        });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

      builder.show();
    }
		
		else
		{
			final String name=file.getName();
			final String name1=name+"1";
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("Select name");
      // Set up the input
      final EditText input = new EditText(context);
      input.setText(name1);
      // Specify the type of input expected
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      builder.setView(input);
      // Set up the buttons
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String name2=input.getText().toString();

          if(name2!=null)
          {
            // An invalid title closes the dialog with no message and nothing created.
            if(!UtilityMethodsGui.checkValidTitle(context, name2,"",true))
					{
					}
					else
					{
						File parentDir=file.getParentFile();
						//ensure that unique directory name obtained
						File newFolder=new File(parentDir,name2);
						// Appends "1" while the name is taken, so a taken name never blocks the copy;
						// "Reports1" already existing gives "Reports11".
						while(newFolder.exists())
						{
							name2+="1";
							newFolder=new File(parentDir,name2);
						}
						// mkdir fails, for example when the parent folder cannot be written, and
						// the copy stops before any schedule file is written.
						if(!newFolder.mkdir())
						{
							Toast.makeText(context, "Failed to create folder", Toast.LENGTH_LONG).show();
							return;
						}
						
						//create the folder properties file
            File tempFile=new File(new File(newFolder,name2+".properties").getPath());

						if(tempFile.exists()==false)
						{
							try
							{
								tempFile.createNewFile();
							}
							catch (IOException e)
							{
								// A failure here is only printed; the schedule files are still
								// copied.
								e.printStackTrace();
							}
						}				
						
						File[] list=file.listFiles();

						for(int i=0; i<list.length; i++)
						{
							// Skips subfolders and any name that contains ".properties", which
							// includes the folder's own comment file.
							if(list[i].isDirectory() || list[i].getName().indexOf(".properties")>-1)
							{
								continue;
							}
							else
							{
								String name1=list[i].getName();
								//create a schedule name that does not exist yet
								name2=name1+"1";
								// Keeps appending "1" until no schedule has that title: "Daily"
								// becomes "Daily1", or "Daily11" when "Daily1" is already taken.
								while(!ReadData.getScheduleFilepath(name2).equals(""))
								{
									name2+="1";
								}
								
								String path=list[i].getPath();
								File file1=new File(newFolder,name2);
								String path1=file1.getPath();
								// The copy runs the same task as the original.
                WriteData.writeScheduleData(path1, UtilityMethods.loadProperties(path));
							}
						}
						// The listing that holds the copy is refreshed.
						scheduleTableListener.refresh(file.getParentFile());
					}
				}
        }
        });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

      builder.show();
		}
	}
	
	/**
	 * Offers the current name with "2" appended, "Report" becoming "Report2", and renames in place
	 * within the same folder. A failed rename closes the dialog with no message.
	 */
	private void rename(final File file)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Enter new name");
    // Set up the input
    final EditText input = new EditText(context);
    input.setText(file.getName()+"2");
    // Specify the type of input expected
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    builder.setView(input);
    // Set up the buttons
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String newName=input.getText().toString();
        File parent=file.getParentFile();
        File newFile=new File(parent,newName);

        boolean success=file.renameTo(newFile);

        if (success)
				{
					// The schedule keeps its task; its alarm goes by the schedule's name, so it is re-armed.
					if(newFile.isFile())
					{
						// The alarm is cancelled under the old path and created under the new one.
						// For a folder, the else branch renames the inner "<old>.properties" to
						// "<new>.properties", because getComment and comment find it by the
						// folder's current name.
						new Schedule(context).cancelSchedule(file.getAbsolutePath());
						new Schedule(context).createSchedule(newFile.getAbsolutePath());
					}
					else
						new File(newFile,file.getName()+".properties").renameTo(new File(newFile,newName+".properties"));
          scheduleTableListener.refresh(parent);
				}
			}
			});
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    builder.show();
	}
	
	/**
	 * Asks for confirmation and then deletes. java.io.File.delete removes a folder only when it is
	 * empty, so a folder that still has content leads to the failure toast.
	 */
	private void deleteFileOrDirectory(final File file)
	{
		new AlertDialog.Builder(context)
	    .setTitle("Delete File?")
	    .setMessage("Do you really want to Delete?")
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	        		File parent=file.getParentFile();
	        		// Read before deleting, since isFile returns false once the file is gone and
	        		// the alarm would then never be cancelled.
	        		boolean wasFile=file.isFile();
	        		boolean success=file.delete();
	        		if(success)
	        		{
	        			if(wasFile)
	        				new Schedule(context).cancelSchedule(file.getAbsolutePath());
                scheduleTableListener.refresh(parent);
                Toast.makeText(context, "Schedule deleted", Toast.LENGTH_LONG).show();
              }
							else
								Toast.makeText(context, "Failed to delete schedule", Toast.LENGTH_LONG).show();
	        }})
	    .setNegativeButton(android.R.string.no, null).show();
	}
	
	/**
	 * The clicked folder is the parent of the new subfolder, and that same folder is reloaded so
	 * the new entry shows up.
	 */
	private void newSubfolder(final File file)
	{
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("Enter subfolder name");
      // Set up the input
      final EditText input = new EditText(context);
      // Specify the type of input expected
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      builder.setView(input);
      // Set up the buttons
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String newFolderName = input.getText().toString();
          File newFolder = new File(file, newFolderName);
          boolean success = newFolder.mkdir();
          if (!success) {
            Toast.makeText(context, "Failed to create subfolder", Toast.LENGTH_LONG).show();
          } else {
            scheduleTableListener.refresh(file);
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

      builder.show();
    }
    catch(Exception e)
    {
      Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    }
	}
	
	/**
	 * A schedule points at a task through its Task.TASK_TITLE, and the task is started by that
	 * title rather than by the schedule's file name.
	 */
	private void runTask(File file)
	{
		try
		{
			// Runs the schedule's task without waiting for it to finish.
			String taskTitle=ReadData.getPar(file.getPath(), "Task.TASK_TITLE");
			new RunTask().runTaskNoWait(taskTitle);
		}
		catch(Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens "<VARIABLES_FOLDER>/<task title>" as text, so every schedule of one task shows the
	 * same variables.
	 */
	private void variables(File file)
	{
		try
		{
			String taskTitle=ReadData.getPar(file.getPath(), "Task.TASK_TITLE");
			String path=Paths.VARIABLES_FOLDER+"/"+taskTitle;

      Intent intent = new Intent(context, TextViewer.class);
      intent.putExtra("filepath", path);
      context.startActivity(intent);
		}
		catch(Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens the log at "<TASKLOGS_FOLDER>/<task title>", so it is shared by all schedules that run
	 * the same task.
	 */
	private void tasklog(File file)
	{
		try
		{
			String taskTitle=ReadData.getPar(file.getPath(), "Task.TASK_TITLE");
			String path=Paths.TASKLOGS_FOLDER+"/"+taskTitle;

      Intent intent = new Intent(context, LogViewer.class);
      intent.putExtra("filepath", path);
      context.startActivity(intent);
		}
		catch(Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the schedule file itself, raw, in the text viewer.
	 */
	private void settings(File file)
	{
		try
		{
			String path=file.getAbsolutePath();

      Intent intent = new Intent(context, TextViewer.class);
      intent.putExtra("filepath", path);
      context.startActivity(intent);
		}
		catch(Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	
	}
	
	/**
	 * Edits Task.COMMENT. A schedule file's comment is in the file itself, and a folder's comment
	 * is in "<folder>.properties" inside it. Both are written through writeScheduleParameter by
	 * file name, and notifyDataSetChanged then rereads them through getComment.
	 */
	private void comment(final File file)
	{
		try
		{
			if(file.isFile())
			{
				String currentComment=ReadData.getPar(file.getPath(), "Task.COMMENT");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter comment");
        // Set up the input
        final EditText input = new EditText(context);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(currentComment);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String comment=input.getText().toString();
            WriteData.writeScheduleParameter(file.getName(), "Task.COMMENT", comment);
            notifyDataSetChanged();
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });

        builder.show();
      }
			else //folder - store comment in properties file inside folder
			{
				final String name=file.getName()+".properties";
				File folderFile=new File(file,name);
				String currentComment=ReadData.getPar(folderFile.getPath(), "Task.COMMENT");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter comment");
        // Set up the input
        final EditText input = new EditText(context);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(currentComment);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String comment=input.getText().toString();
            WriteData.writeScheduleParameter(name, "Task.COMMENT", comment);
            notifyDataSetChanged();
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });

        builder.show();
      }
		}
		
		catch(Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Offers the schedules root and every folder found under it. The chosen index picks from
	 * folderList because the names array is built in the same order. The item is moved with
	 * renameTo and the destination folder is reloaded.
	 */
	private void move(final File file)
	{
		try
		{
			File tasksFolder=new File(Paths.SCHEDULES_FOLDER);
			RecursiveList rl = new RecursiveList();
			rl.listFolders(tasksFolder);
			final Vector<File> folderList = rl.getFolderList();
			// Put at index 0 so the root is the first choice and the later indexes still line up
			// with names.
			folderList.add(0,tasksFolder); //insert schedules folder at 0
			CharSequence[] names = new CharSequence[folderList.size()];
			for(int i=0; i<folderList.size(); i++)
			{
				names[i]=folderList.get(i).getName();
			}
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select folder to move to:");

			builder.setItems(names, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					File newPath=new File(folderList.get(id),file.getName());
					boolean success=file.renameTo(newPath);
					if (success)
					{
            Toast.makeText(context, "Moved Succcessfully !", Toast.LENGTH_LONG).show();
            scheduleTableListener.refresh(newPath.getParentFile());
          }
          else
            Toast.makeText(context, "Failed to move", Toast.LENGTH_LONG).show();
        }
      });
      AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		catch(Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	
	
	}
	
	/**
	 * Replaces only the list that getFile reads; the ArrayAdapter superclass keeps the list given
	 * to the constructor.
	 */
	public void setFileList(ArrayList<File> allRows)
	{
		fileList=allRows;
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside fileList.
	 */
	public File getFile(int position) 
	{
		return fileList.get(position);
	}
	
	/**
	 * Returns "" for a folder. For a schedule it reads "<task title>::ExitCode", forces "0" while
	 * the task is running or when the value is empty, and prefixes positive codes: "3" becomes
	 * "ERR 3", while "0" and "-1" are left as they are. A value that is not an integer makes
	 * parseInt throw NumberFormatException.
	 */
	public String getExitCode(File file)
	{
		String taskVariableValue="";
		if(file.isFile())
		{
			String taskTitle=ReadData.getPar(file.getAbsolutePath(), "Task.TASK_TITLE");
			String varKey=taskTitle+"::ExitCode";
			taskVariableValue= GetVariables.getTaskVariableValue(varKey);
			//ensure that the exit code is a number
			if(Task.isTaskRunning(taskTitle))
				taskVariableValue="0";
			if(taskVariableValue.length()==0)
				taskVariableValue="0";

			int ec= Integer.parseInt(taskVariableValue);
			if(ec>0)
				taskVariableValue="ERR "+taskVariableValue;
		}
		return taskVariableValue;
	}
	
	private String getPreviousRun(File file)
	{
		String varKey;
		String taskVariableValue;
		if(file.isDirectory())
			taskVariableValue="";
		else
		{
			varKey=file.getName()+"::LastRunStartTime";
			taskVariableValue=GetVariables.getTaskVariableValue(varKey);
		}
		return taskVariableValue;
	}
	
	/**
	 * Turns the stored Task.TASK_TYPE key into display text through Messages.
	 */
	public String getTaskType(File file)
	{
		return Messages.getString((ReadData.getPar(file.getPath(), "Task.TASK_TYPE")));
	}
	
	/**
	 * A folder's comment comes from its inner "<folder>.properties" and a file's comment from the
	 * file itself, matching where comment writes them.
	 */
	private String getComment(File file)
	{
		String par="";
		if(file.isDirectory())
		{
			//read comment from properties file
			String name=file.getName()+".properties";
			File folderFile=new File(file,name);
			par=ReadData.getPar(folderFile.getPath(), "Task.COMMENT");
		}
		else
		{
			par=ReadData.getPar(file.getPath(), "Task.COMMENT");
		}
		return par;
	}
	/**
	 * Tapping a schedule's icon opens its task log; taps on a folder's icon do nothing.
	 */
	private void setImage(ImageView objectTypeView, final File file){

		if(file.isDirectory())
    {
      objectTypeView.setImageResource(R.drawable.ic_folder_blue_48dp);
		}
		else
    {
      objectTypeView.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
		}
    objectTypeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (file.isFile()) {
          tasklog(file);
        }
      }
    });
	}
  /**
   * Boolean.valueOf is true only for "true" in any letter case; a missing, null or other value
   * counts as disabled.
   */
  private boolean isScheduleEnabled(File file){
    String run=ReadData.getPar(file.getPath(), "Schedule.RUN");
    return Boolean.valueOf(run);
  }
  public File getCurrentDirectory() {
    return currentDirectory;
  }

  public void setCurrentDirectory(File currentDirectory) {
    this.currentDirectory = currentDirectory;
  }
}
