/*
 * Shows the files and folders of a task directory as list rows, each with an icon, name, task
 * type, comment and exit code, plus a per-row popup menu of file actions. getView builds every row
 * from fileList and reads task data from each file's properties and from task variables keyed by
 * the file name. Menu actions either open dialogs that change files on disk and then call
 * TaskTableListener.refresh with the affected folder, or start another activity with intent
 * extras. The row widget fields are reassigned for each row, and getExitCode colours exitCodeView,
 * so getView must assign that field before calling it.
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
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.RecursiveList;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.log.LogViewer;
import com.galbelor.gui.utils.TextViewer;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public class TaskTableAdapter extends ArrayAdapter<File> {
	private AppCompatActivity context;
	/**
	 * Same list handed to the superclass; getFile reads this field, and setFileList replaces only
	 * this field, not the list the superclass was built with.
	 */
	private ArrayList<File> fileList;
	/**
	 * Row widgets, overwritten on every getView call, so they always point at the row built most
	 * recently.
	 */
	private ImageView objectTypeView;
	private TextView taskTitleView;
	private TextView taskTypeView;
	private TextView exitCodeView;
	private TextView commentView;
	/**
	 * Only stored and handed back through the getter and setter; no other method here reads it.
	 */
	private File currentDirectory;
	/**
	 * Told which folder to reload after a dialog changes files on disk.
	 */
	private TaskTableListener taskTableListener;

	public TaskTableAdapter(AppCompatActivity context, TaskTableListener taskTableListener, ArrayList<File> fileList,
											File currentDirectory) {
		super(context, R.layout.core_task_table_list_row, fileList);
		this.fileList = fileList;
		this.context = context;
		this.currentDirectory = currentDirectory;
		this.taskTableListener = taskTableListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {// returns a generated view from a resource
			LayoutInflater inflater = context.getLayoutInflater();
			final View rowView = inflater.inflate(R.layout.core_task_table_list_row, null);
			try {
				ViewGroup rowLayout = (ViewGroup) rowView.findViewById(R.id.core_task_table_list_rowlayout);
				// Positions 0, 2, 4 and so on get the translucent white background; odd rows keep
				// the layout's own.
				if (position % 2 == 0) {
					rowLayout.setBackgroundColor(0x33ffffff);// change color of every second row
				}

				objectTypeView = (ImageView) rowView.findViewById(R.id.objecttype_imageview);
				// setImage also makes the icon open the task log when the row is a file.
				setImage(objectTypeView, getFile(position));

				taskTitleView = (TextView) rowView.findViewById(R.id.tasktitle_textview);
				taskTitleView.setText(getFile(position).getName());
				taskTypeView = (TextView) rowView.findViewById(R.id.tasktype_textview);
				taskTypeView.setText(getTaskType(getFile(position)));
				commentView = (TextView) rowView.findViewById(R.id.comment_textview);
				commentView.setText(getComment(getFile(position)));
				// Must be assigned before getExitCode runs, because that method sets the text
				// colour on this field.
				exitCodeView = (TextView) rowView.findViewById(R.id.exitcode_textview);
				exitCodeView.setText(getExitCode(getFile(position)));

				final ImageView fileOptionsView = (ImageView) rowView.findViewById(R.id.row_options_imageview);
				// The click looks up the file by position when it happens, so it uses whatever
				// fileList holds at that moment.
				fileOptionsView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showPopupMenu(getFile(position), fileOptionsView);
					}
				});
				return rowView;
			} catch (Exception e) {
				// The tag is the class name plus the method of the top stack frame; String.valueOf
				// turns a null message into "null". The partly filled row is still returned below.
				Log.d(this.getClass().getName() + " - " + e.getStackTrace()[0].getMethodName(), String.valueOf(e.getMessage()));
			}
			return rowView;
	}

	/**
	 * The listener below matches items by their title text, so a title changed here must be
	 * changed there too. Folders get folder actions, files get task actions, and both get the five
	 * shared items.
	 */
	private void showPopupMenu(final File file, ImageView fileOptionsView) {
		PopupMenu popup = new PopupMenu(context, fileOptionsView);

		if (file.isDirectory()) {
			popup.getMenu().add("New Subfolder");
			popup.getMenu().add("New Task");
		} else {
			popup.getMenu().add("New Schedule");
			popup.getMenu().add("Run Task");
			popup.getMenu().add("Edit");
			popup.getMenu().add("View Task Log");
			popup.getMenu().add("View Variables");
			popup.getMenu().add("View Settings");
		}
		popup.getMenu().add("Comment");
		popup.getMenu().add("Copy");
		popup.getMenu().add("Delete");
		popup.getMenu().add("Rename");
		popup.getMenu().add("Move");

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Titles are compared ignoring case; a title that matches none of the branches
				// does nothing.
				if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
					// delete file/folder
					deleteFileOrDirectory(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("Rename")) {
					// rename file/folder
					rename(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("Copy")) {
					// copy file/folder
					copy(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("New Subfolder")) {
					// new subfolder
					newSubfolder(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("Edit")) {
					// edit task
					edit(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("New Task")) {
					// new task
					newTask(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("Comment")) {
					// comment
					comment(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("View Task Log")) {
					// view task log
					tasklog(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("View Variables")) {
					// view variables file
					variables(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("New Schedule")) {
					// new schedule
					schedule(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("Run Task")) {
					// run task
					runTask(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("Move")) {
					// move file/folder
					move(file);
				} else if (item.getTitle().toString().equalsIgnoreCase("View Settings")) {
					// view settings
					settings(file);
				}
				// Returning true marks the click as handled.
				return true;
			}
		});

		popup.show();
	}

	private void edit(File file) {
		EditTask editTask = new EditTask();
		// Editing is handed off entirely, with the task's absolute path and this activity.
		editTask.editTask(file.getAbsolutePath(), context);
	}

	/**
	 * Files are copied as a single task within the same folder; folders are copied as a new
	 * sibling folder together with the tasks directly inside them.
	 */
	private void copy(final File file) {
		if (file.isFile()) {
			final String inputFilename = file.getName();
			final String inputFilepath = file.getPath();

			// Create suggested output filename
			final String outputFilename = inputFilename + "1";

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select name");
			final EditText input = new EditText(context);
			input.setText(outputFilename);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(input);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String outputFilename = input.getText().toString();
					if (outputFilename != null) {
						// The toast text shows this check rejects both malformed titles and titles
						// already in use.
						if (!UtilityMethodsGui.checkValidTitle(context, outputFilename, "", true)) {
							Toast.makeText(context, "task title is invalid or task title exists", Toast.LENGTH_LONG).show();
						} else {
							File newFile = new File(file.getParentFile(), outputFilename);
							String outputFilepath = newFile.getPath();

							// The source properties are loaded and written under the new path with
							// the new title, so the source file is left as it was.
							Properties properties = UtilityMethods.loadProperties(inputFilepath);
							properties.setProperty("Task.TASK_TITLE", outputFilename);
							properties.setProperty(Task.PARAMETERS[0], outputFilename);
							properties.setProperty("DATA_FORMAT", "TASK_DATA_FORMAT_7");
							UtilityMethods.saveProperties(properties, outputFilepath, "TASK_DATA_FORMAT_7");

							// if is a script, also copy the script
							if (ReadData.getPar(newFile.getPath(), "Task.TASK_TYPE").equals("TaskTypes.SCRIPT")) {
								// copy script file as well
								File scriptfilepath = new File(Paths.SCRIPTS_FOLDER + File.separator + inputFilename);
								if (scriptfilepath.exists()) {
									CopyFile cf = new CopyFile();
									cf.copyFile(scriptfilepath.getPath(), Paths.SCRIPTS_FOLDER + File.separator + outputFilename, null);
								}
							}

							// refresh
							taskTableListener.refresh(file.getParentFile());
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

		} else {
			// Get original folder name
			final String inputFoldername = file.getName();

			// Create suggested output foldername
			final String outputFoldername = inputFoldername + "1";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select name");
			final EditText input = new EditText(context);
			input.setText(outputFoldername);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(input);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String outputFoldername = input.getText().toString();
					if (outputFoldername != null) {
						// When the title check fails, the dialog simply closes with no message.
						if (UtilityMethodsGui.checkValidTitle(context, outputFoldername, "", true)) {
							File parentFolderpath = file.getParentFile();

							// create unique folder name & path
							File newFolderpath = new File(parentFolderpath, outputFoldername);
							// While the name is taken, "1" is appended, e.g. "Reports1" exists,
							// so "Reports11" is used.
							while (newFolderpath.exists()) {
								outputFoldername += "1";
								newFolderpath = new File(parentFolderpath, outputFoldername);
							}
							// If the folder cannot be created, nothing is copied into it.
							if (!newFolderpath.mkdir()) {
								Toast.makeText(context, "Failed to create folder", Toast.LENGTH_LONG).show();
								return;
							}

							// Creates the folder's own "<folder>.properties" file, which comment
							// and getComment use for the folder comment. An IOException here is
							// only printed, and the copy goes on.
							File newTaskpath = new File(newFolderpath, outputFoldername + ".properties");
							if (!newTaskpath.exists()) {
								try {
									newTaskpath.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// Only direct children are copied; subfolders are skipped, and so is
							// any file whose name contains ".properties", which leaves out the
							// source folder's comment file.
							File[] filesList = file.listFiles();
							for (int i = 0; i < filesList.length; i++) {
								if (!filesList[i].isDirectory()) {
									if (filesList[i].getName().indexOf(".properties") <= -1) {
										// Create suggested output filename
										String inputFilename = filesList[i].getName();
										// E.g. "Sync" is tried as "Sync1", then "Sync11", and so
										// on, until checkValidTitle accepts it.
										String tempFilename = inputFilename + "1";

										// Create unique output filename
										while (!UtilityMethodsGui.checkValidTitle(context, tempFilename, "", false)) {
											tempFilename += "1";
										}

										// Create full filepaths
										String inputFilepath = filesList[i].getPath();
										Properties properties = UtilityMethods.loadProperties(inputFilepath);

										// Each copy is written inside the new folder under its
										// unique name, with its title fields set to match.
										File outputfilepathObject = new File(newFolderpath, tempFilename);
										String outputFilepath = outputfilepathObject.getPath();

										properties.setProperty("Task.TASK_TITLE", tempFilename);
										properties.setProperty(Task.PARAMETERS[0], tempFilename);
										properties.setProperty("DATA_FORMAT", "TASK_DATA_FORMAT_7");
										UtilityMethods.saveProperties(properties, outputFilepath, "TASK_DATA_FORMAT_7");

										// if is a script, also copy the script
										if (ReadData.getPar(outputFilepath, "Task.TASK_TYPE").equals("TaskTypes.SCRIPT")) {
											File scriptfilepath = new File(Paths.SCRIPTS_FOLDER + File.separator + inputFilename);
											if (scriptfilepath.exists()) {
												CopyFile cf = new CopyFile();
												cf.copyFile(scriptfilepath.getPath(), Paths.SCRIPTS_FOLDER + File.separator + tempFilename, null);
											}
										}
									}
								}
							}
							// refresh
							taskTableListener.refresh(file.getParentFile());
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

	private void rename(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Enter new name");
		final EditText input = new EditText(context);
		// Suggests the current name with "2" appended.
		input.setText(file.getName() + "2");
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newname = input.getText().toString();
				String oldname = file.getName();
				File currentFolder = file.getParentFile();
				File newFilepath = new File(currentFolder, newname);
				// Renames within the same parent; if renameTo fails, nothing else is changed and
				// no refresh happens.
				boolean success = file.renameTo(newFilepath);
				if (success) {
					// A folder's comment file is named after the folder, so it is renamed too,
					// keeping "<folder>.properties" in step with the new folder name.
					if (newFilepath.isDirectory()) {
						new File(newFilepath, oldname + ".properties").renameTo(new File(newFilepath, newname + ".properties"));
					} else {
						// Task parameters are addressed by task name, not path, so the name after
						// the rename is used.
						WriteData.writeTaskParameter(newFilepath.getName(), "Task.TASK_TITLE", newname);
						WriteData.writeTaskParameter(newFilepath.getName(), Task.PARAMETERS[0], newname);
					}

					// if is a script, also move the script
					if (ReadData.getPar(newFilepath.getPath(), "Task.TASK_TYPE").equals("TaskTypes.SCRIPT")) {
						File scriptFile = new File(Paths.SCRIPTS_FOLDER + File.separator + oldname);
						if (scriptFile.exists()) {
							scriptFile.renameTo(new File(Paths.SCRIPTS_FOLDER + File.separator + newname));
						}
					}

					// refresh
					taskTableListener.refresh(currentFolder);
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

	private void deleteFileOrDirectory(final File file) {
		new AlertDialog.Builder(context).setTitle("Delete File?").setMessage("Do you really want to Delete?").setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						File currentFolder = file.getParentFile();
						// File.delete fails on a non-empty directory, so the folder's comment file
						// is removed first; a folder that still holds anything else ends in
						// "Failed to Delete".
						if (file.isDirectory()) {
							File foldervariablespath = new File(file, file.getName() + ".properties");
							foldervariablespath.delete();
						}
						boolean deleted = file.delete();
						if (deleted) {

							// refresh
							taskTableListener.refresh(currentFolder);
							Toast.makeText(context, "Deleted", Toast.LENGTH_LONG).show();
						} else {

							Toast.makeText(context, "Failed to Delete", Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	private void newSubfolder(final File file) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Enter subfolder name");
			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(input);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newFolderName = input.getText().toString();
					File newFolderPath = new File(file, newFolderName);
					// mkdir returns false when the name already exists or the folder cannot be
					// made, and that case shows the toast.
					if (!newFolderPath.mkdir()) {
						Toast.makeText(context, "Failed to create subfolder", Toast.LENGTH_LONG).show();
					} else {
						// refresh
						taskTableListener.refresh(file);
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

		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void newTask(File file) {
		try {
			Intent intent = new Intent(context, TaskTypeList.class);
			// The task type picker receives the folder in which the new task will be created.
			intent.putExtra("path", file.getAbsolutePath());
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void runTask(final File file) {
		// Run
		try {
			String taskTitle = file.getName();
			RunTask rt = new RunTask();
			// Only the file name is passed, so the task is run by its title, not by its folder.
			rt.runTaskNoWait(taskTitle);
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void schedule(final File file) {
		try {
			String taskTitle = file.getName();
			String path = file.getAbsolutePath();
			Intent intent = new Intent(context, ScheduleWindowActivity.class);
			intent.putExtra("tasktitle", taskTitle);
			// The task type is read from the task file so the schedule screen gets it along with
			// the title and path; "editing" false marks this as a new schedule.
			String taskType = ReadData.getPar(path, "Task.TASK_TYPE");
			intent.putExtra("tasktype", taskType);
			intent.putExtra("path", path);
			intent.putExtra("editing", false);
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void variables(File file) {
		try {
			String taskTitle = file.getName();
			// Variables files are kept per task title in one folder, whatever subfolder the task
			// lives in.
			String path = Paths.VARIABLES_FOLDER +"/"+taskTitle;
			Intent intent = new Intent(context, TextViewer.class);
			intent.putExtra("filepath", path);
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void tasklog(File file) {
		try {
			String taskTitle = file.getName();
			// Task logs are found by task title as well; this method is also reached by tapping a
			// file's icon.
			String path = Paths.TASKLOGS_FOLDER +"/"+taskTitle;
			Intent intent = new Intent(context, LogViewer.class);
			intent.putExtra("filepath", path);
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void settings(final File file) {
		try {
			// The task file itself, also in a sub-folder.
			String path = file.getAbsolutePath();
			Intent intent = new Intent(context, TextViewer.class);
			intent.putExtra("filepath", path);
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void comment(final File file) {
		try {
			if (file.isFile()) {
				// The stored comment is prefilled so the user edits it rather than retyping it.
				String currentComment = ReadData.getPar(file.getPath(), "Task.COMMENT");

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Enter comment");
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setText(currentComment);
				builder.setView(input);

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String comment = input.getText().toString();
						// The comment is saved by task name; notifyDataSetChanged redraws the
						// rows, and getComment then reads the new value.
						WriteData.writeTaskParameter(file.getName(), "Task.COMMENT", comment);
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
			} else {
				// A folder's comment lives in "<folder>.properties" inside it, saved without the task
				// data format so that it is not listed as a task.
				final String name = file.getName() + ".properties";
				final File folderFile = new File(file, name);
				String currentComment = ReadData.getPar(folderFile.getPath(), "Task.COMMENT");

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Enter comment");
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setText(currentComment);
				builder.setView(input);

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String comment = input.getText().toString();
						// The existing properties are loaded first so that any other keys in the
						// folder file are kept when it is saved.
						Properties props = UtilityMethods.loadProperties(folderFile.getPath());
						props.setProperty("Task.COMMENT", comment);
						UtilityMethods.saveProperties(props, folderFile.getPath(), "FOLDER_COMMENT");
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
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void move(final File file) {
		try {
			// Lists every folder under the tasks root recursively, then puts the root itself at
			// index 0, so the dialog's item index is also the index into folderList.
			File tasksFolder = new File(Paths.TASKS_FOLDER);
			RecursiveList rl = new RecursiveList();
			rl.listFolders(tasksFolder);
			Vector<File> folderList = rl.getFolderList();
			folderList.add(0, tasksFolder);// insert top folder as well
			CharSequence[] names = new CharSequence[folderList.size()];
			for (int i = 0; i < folderList.size(); i++) {
				names[i] = folderList.get(i).getName();
			}
			// Final copy so the click handler can map the chosen index back to a folder.
			final Vector<File> folderList_ = folderList;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select folder to move to:");
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The item keeps its name in the chosen folder; on success the destination
					// folder is reloaded.
					File newPath = new File(folderList_.get(id), file.getName());
					boolean success = file.renameTo(newPath);
					if (success) {
						Toast.makeText(context, "Moved Succcessfully !", Toast.LENGTH_LONG).show();

						// refresh
						taskTableListener.refresh(newPath.getParentFile());
					} else {
						Toast.makeText(context, "Failed to move", Toast.LENGTH_LONG).show();
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void setFileList(ArrayList<File> fileList) {
		// Changes only which files getFile returns; no redraw is requested here.
		this.fileList = fileList;
	}

	private File getFile(int position) {
		return fileList.get(position);
	}

	/**
	 * Folders return "". For a task, the "<title>::ExitCode" variable is shown; a running task or
	 * an empty value shows "0". A value above zero is turned red and prefixed, e.g. "3" becomes
	 * "ERR 3", while "0" and negative values are shown as they are.
	 */
	private String getExitCode(File file) {
		String exitCode="";
		if (file.isFile()) {
			String taskTitle= file.getName();
			String varKey = taskTitle+"::ExitCode";
			exitCode = GetVariables.getTaskVariableValue(varKey);
			if (Task.isTaskRunning(taskTitle)) {
				exitCode = "0";
			}
			if (exitCode.length() == 0) {
				exitCode = "0";
			}
			int ec = Integer.parseInt(exitCode);
			if (ec > 0) {
				exitCodeView.setTextColor(0xffff0000);
				exitCode = "ERR " + exitCode;
			}
		}
		return exitCode;
	}

	private String getTaskType(File file) {
		// The stored type key, such as "TaskTypes.SCRIPT", is mapped to its display text through
		// Messages.
		return Messages.getString(ReadData.getPar(file.getPath(), "Task.TASK_TYPE"));
	}

	private String getComment(File file) {
		String comment;
		// A folder's comment comes from the "<folder>.properties" file inside it, and a task's
		// comment from the task file itself.
		if (file.isDirectory()) {
			String name = file.getName() + ".properties";
			File folderFile = new File(file, name);
			comment = ReadData.getPar(folderFile.getPath(), "Task.COMMENT");
		} else {
			comment = ReadData.getPar(file.getPath(), "Task.COMMENT");
		}
		return comment;
	}

	/**
	 * Returns "" for folders; for a task, returns the "<title>::LastRunStartTime" variable.
	 */
	private String getPreviousRun(File file) {
		String previousRun;
		if (file.isDirectory()) {
			previousRun = "";
		} else {
			String varKey = file.getName()+"::LastRunStartTime";
			previousRun = GetVariables.getTaskVariableValue(varKey);
		}
		return previousRun;
	}

	private void setImage(ImageView objectTypeView, final File file) {
		// Chooses the folder or file icon; the click handler below opens the log only for files,
		// so tapping a folder icon does nothing.
		if (file.isDirectory()) {
			objectTypeView.setImageResource(R.drawable.ic_folder_blue_48dp);
		} else {
			objectTypeView.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
		}

		// enable task log view
		objectTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (file.isFile()) {
					tasklog(file);
				}
			}
		});
	}

	public File getCurrentDirectory() {
		return currentDirectory;
	}

	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}
}
