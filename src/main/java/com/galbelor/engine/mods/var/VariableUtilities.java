/*
 * Builds the list of variable names offered to users, and reads and writes task variables. Each
 * task's variables live in a properties file under the variables folder, named by the part of the
 * key before "::". setDynamicVariable is the single write path, and the delete and filename-part
 * methods rely on its key form: each entry is stored under the full "Title::name" key. When a task
 * file cannot be loaded, the write archives a copy to the user's home folder and replaces the file
 * with an empty one instead of storing the value.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains methods for loading the dynamic variables into a list, outputting
 * substrings, etc.
 */
public class VariableUtilities {

	/**
	 * Returns built-in names in their array order, then user, Java system property and task
	 * variable names. Each of those three groups is sorted on its own, and duplicates across
	 * groups are kept.
	 */
	public static ArrayList<String> loadVariablesList() {
		ArrayList<String> sysList = new ArrayList<String>();
		ArrayList<String> userList = new ArrayList<String>();
		ArrayList<String> javaList = new ArrayList<String>();
		ArrayList<String> taskList = new ArrayList<String>();

		try {

			// Built-in Variables
			int i;
			for (i = 0; i < GetVariables.automizeVariables.length; i++) {
				sysList.add(GetVariables.automizeVariables[i]);
			}

			// User Variables
			Properties props = UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH);
			Enumeration<?> enumer = props.propertyNames();
			while (enumer.hasMoreElements()) {
				String key = (String) enumer.nextElement();
				userList.add(key);
			}
			Collections.sort(userList);

			// Java Variables
			Properties sysProps = System.getProperties();
			Enumeration<?> propEnum = sysProps.propertyNames();
			while (propEnum.hasMoreElements()) {
				String key = (String) propEnum.nextElement();
				javaList.add(key);
			}
			Collections.sort(javaList);

			// Task Variables
			File dir = new File(Paths.VARIABLES_FOLDER);
			String[] names = dir.list();
			for (i = 0; i < names.length; i++) {
				// Files with this prefix are not read as task variable files.
				if (names[i].startsWith("ARRAY--")) {
					continue;
				}
				Properties taskProps = UtilityMethods.loadProperties(Paths.VARIABLES_FOLDER + File.separator + names[i]);
				if (taskProps != null) {
					propEnum = taskProps.propertyNames();
					while (propEnum.hasMoreElements()) {
						String key = (String) propEnum.nextElement();
						taskList.add(key);
					}
				}
			}
			Collections.sort(taskList);

			// The three other groups are appended only here, so an exception anywhere above leaves
			// at most the built-in names in the returned list.
			sysList.addAll(userList);
			sysList.addAll(javaList);
			sysList.addAll(taskList);
		} catch (Exception e) {
			Log.debug(e);
		}
		return sysList;
	}

	/**
	 * Locks on this instance, so it only serializes callers that share the same VariableUtilities
	 * object; direct calls to the static method take no lock.
	 */
	public synchronized boolean setSyncDynamicVariable(String key, String value) {
		return setDynamicVariable(key, value);
	}

	/**
	 * Sets a dynamic task variable.
	 * 
	 */
	public static boolean setDynamicVariable(String key, String value) {
		boolean saved = false;
		// For "Backup::Count" the first token "Backup" names the file, while the entry is stored
		// under the whole key "Backup::Count".
		ArrayList<?> al = UtilityMethods.getTokens(key, "::");
		String taskTitle = al.get(0).toString();
		String variableFile = Paths.VARIABLES_FOLDER + File.separator + taskTitle;

		try {
			if (value == null) {
				Log.log(Log.debug, "Null value.  Failed to set dynamic variable for: " + key);
			} else if (key == null) {
				Log.log(Log.debug, "Null key.  Failed to set dynamic variable");
			} else {
				Properties props = UtilityMethods.loadProperties(variableFile);

				if (props != null) {
					props.put(key, value);
					UtilityMethods.saveProperties(props, variableFile, "TaskVariables");
					// True means the value was put and a save attempted; the result of
					// saveProperties is not checked here. Every other branch returns false.
					saved = true;
				} else {
					String archivePath = AppendFilenameCode.appendToFilename(System.getProperty("user.home") + File.separator + taskTitle,
							"AppendFilenameCode.APPEND_DATE_TIME");
					CopyFile cf = new CopyFile();
					String filepath;
					if (cf.copyFile(variableFile, archivePath, null)) {
						filepath = "Failed to read the task variable file.  File has been archived to: " + archivePath;
						Log.log(Log.debug, filepath);
					} else {
						filepath = "Failed to read the task variable file: " + variableFile;
						Log.log(Log.debug, filepath);
					}
					// Writing an empty property set replaces the unreadable file so later writes
					// can load it; the value being set is not stored on this call.
					if (UtilityMethods.saveProperties(new Properties(), variableFile, "TaskVariables")) {
						filepath = "Deleted corrupted task variable file: " + variableFile;
						Log.log(Log.debug, filepath);
					}
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		return saved;
	}

	/**
	 * Deletes a dynamic variable.
	 * 
	 */
	public static void deleteVariable(String var) {
		ArrayList<?> al = UtilityMethods.getTokens(var, "::");
		String taskTitle = "";
		String key = "";
		// Needs both a task title and a name; a key without "::" is ignored without logging.
		if (al.size() >= 2) {
			taskTitle = al.get(0).toString();
			key = al.get(1).toString();
		} else {
			return;
		}
		if (key == null) {
			Log.log(Log.debug, "Null key.  Failed to delete dynamic variable");
			return;
		}

		String variableFile = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
		Properties props;
		try {
			props = UtilityMethods.loadProperties(variableFile);
			if (props != null) {
				// Removes by the full "Title::name" string, matching how setDynamicVariable stores
				// entries.
				props.remove(var);
				UtilityMethods.saveProperties(props, variableFile, "TaskVariables");
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Outputs the variable divided into several dynamic substring
	 * (TaskTitle::Value_partA1, ...)
	 */
	public void outputFilenamePartVariables(String variableName) {
		String variableValue = GetVariables.getValue(variableName);
		if (variableValue.length() == 0) {
			return;
		}
		// Separate into alpha-numerical
		Pattern pattern = Pattern.compile("[A-Za-z0-9]{1,}");
		Matcher matcher = pattern.matcher(variableValue);
		int group = 0;
		while (matcher.find()) {
			group++;
			setDynamicVariable(variableName + "_partA" + Integer.toString(group), matcher.group());
		}
		// Separate into alpha and numerical
		pattern = Pattern.compile("[A-Za-z]{1,}|[0-9]{1,}");
		matcher = pattern.matcher(variableValue);
		group = 0;
		while (matcher.find()) {
			group++;
			setDynamicVariable(variableName + "_partB" + Integer.toString(group), matcher.group());
		}

		// Remove extension
		int extIndex = variableValue.lastIndexOf(".");
		if (extIndex > -1) {
			setDynamicVariable(variableName + "_NoExtension", variableValue.substring(0, extIndex));
		} else {
			setDynamicVariable(variableName + "_NoExtension", variableValue);
		}
	}

}
