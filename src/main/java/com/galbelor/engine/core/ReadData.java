/*
 * Reads task and schedule properties files from the data folders. Each file is checked for a
 * DATA_FORMAT marker before it is used. Task and schedule files whose marker does not match the
 * expected format are dropped from the result, and unless their name contains ".properties" they
 * are also moved to the temp folder, or deleted if the move fails. The path lookups scan the same
 * folders recursively for an exact file-name match.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RecursiveList;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class ReadData {
	public static final String DATA_FORMAT = "DATA_FORMAT";
	public static final String SCHEDULE_DATA_FORMAT_7 = "SCHEDULE_DATA_FORMAT_7";
	public static final String TASK_DATA_FORMAT_7 = "TASK_DATA_FORMAT_7";

	/**
	 * A directory path returns "". A missing file is created empty and "" is returned; if creation
	 * reports false, loading is still tried. Any exception also returns "".
	 */
	public static String getPar(String path, String par) {
		String s;
		try {
			File f = new File(path);
			if (f.isDirectory()) {
				return "";
			}
			if (!f.exists()) {
				if (f.createNewFile()) {
					return "";
				}
			}
			final Properties props = UtilityMethods.loadProperties(path);
			if (props == null) {
				return "";
			}
			s = props.getProperty(par, "");
		} catch (final Exception e) {
			s = "";
			Log.debug(e);
		}

		return s;
	}

	public static String[] getTaskParameters(String taskPath) {
		// Fills exactly 51 slots from the first 51 keys of Task.PARAMETERS, using "" for missing
		// keys. Any exception, such as a failed load or a shorter key array, makes the whole
		// result null.
		String[] par = new String[51];
		try {
			Properties props;
			props = UtilityMethods.loadProperties(taskPath);
			for (int i = 0; i < par.length; i++) {
				String key = Task.PARAMETERS[i];
				String value = props.getProperty(key, "");
				par[i] = value;
			}
		} catch (Exception e) {
			Log.debug(e);
			par = null;
		}
		return par;
	}

	public static Vector<File> getScheduleFiles() {
		Vector<File> fileList;
		try {
			File dir = new File(Paths.SCHEDULES_FOLDER);
			RecursiveList rl = new RecursiveList();
			rl.listFiles(dir);
			fileList = rl.getFileList();
			// Iterates backwards so that remove(i) shifts only entries that have already been
			// checked.
			for (int i = fileList.size() - 1; i >= 0; i--) {
				File f = fileList.get(i);
				Properties props = UtilityMethods.loadProperties(f.getPath());
				if (!props.getProperty(ReadData.DATA_FORMAT, "").equals(ReadData.SCHEDULE_DATA_FORMAT_7)) {
					fileList.remove(i);
					String name = f.getName();
					// Files with ".properties" in their name are dropped from the list but left on
					// disk.
					if (name.indexOf(".properties") == -1) {
						// The millisecond suffix keeps names unique in the temp folder; for
						// example, "nightly" becomes "nightly_<millis>".
						String ext = "_" + Long.toString(System.currentTimeMillis());
						File temp = new File(Paths.TEMP_FOLDER, name + ext);
						if (f.renameTo(temp)) {
							Log.log(Log.debug, "Moved file with incorrect schedule data format to temp folder: " + temp.getPath());
						} else {
							f.delete();
							Log.log(Log.debug, "Deleted file with incorrect schedule data format: " + f.getPath());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception discards the partial list, and an empty Vector is returned instead.
			fileList = new Vector<File>();
			Log.debug(e);
		}
		return fileList;
	}

	public static Vector<File> getTaskFiles() {
		Vector<File> filteredFileList;
		try {
			File dir = new File(Paths.TASKS_FOLDER);
			RecursiveList rl = new RecursiveList();
			rl.listFiles(dir);
			Vector<File> fileList = rl.getFileList();
			// Collects matches into a new list instead of removing from the scanned one, so the
			// loop can run forward.
			filteredFileList = new Vector<File>();

			// use properties class to load data
			for (int i = 0; i < fileList.size(); i++) {
				File f = fileList.get(i);
				String path = f.getPath();
				Properties props = UtilityMethods.loadProperties(path);
				String dataFormat = props.getProperty(ReadData.DATA_FORMAT, "");
				if (dataFormat.equals(ReadData.TASK_DATA_FORMAT_7)) {
					filteredFileList.add(f);
				} else {
					String name = f.getName();
					if (name.indexOf(".properties") == -1) {
						String ext = "_" + Long.toString(System.currentTimeMillis());
						File temp = new File(Paths.TEMP_FOLDER, name + ext);
						if (f.renameTo(temp)) {
							Log.log(Log.debug, "Moved file with incorrect task data format to temp folder: " + temp.getPath());
						} else {
							f.delete();
							Log.log(Log.debug, "Deleted file with incorrect task data format: " + f.getPath());
						}
					}
				}
			}
		} catch (Exception e) {
			filteredFileList = new Vector<File>();
			Log.debug(e);
		}
		return filteredFileList;
	}

	/**
	 * Compares whole file names exactly and with case, and returns the first match in
	 * RecursiveList order; "" means no match or an error.
	 */
	public static String getTaskFilepath(String taskTitle) {
		try {
			File dir = new File(Paths.TASKS_FOLDER);
			RecursiveList rl = new RecursiveList();
			rl.listFiles(dir);
			Vector<?> fileList = rl.getFileList();
			for (int i = 0; i < fileList.size(); i++) {
				String name = ((File) fileList.get(i)).getName();
				if (name.equals(taskTitle)) {
					return ((File) fileList.get(i)).getPath();
				}
			}
		} catch (Exception e) {
			Log.debug(e);
			return "";
		}
		return "";
	}

	/**
	 * Same lookup as getTaskFilepath but in SCHEDULES_FOLDER; the parameter is matched against
	 * schedule file names.
	 */
	public static String getScheduleFilepath(String taskTitle) {
		try {
			File dir = new File(Paths.SCHEDULES_FOLDER);
			RecursiveList rl = new RecursiveList();
			rl.listFiles(dir);
			Vector<?> fileList = rl.getFileList();
			for (int i = 0; i < fileList.size(); i++) {
				String name = ((File) fileList.get(i)).getName();
				if (name.equals(taskTitle)) {
					return ((File) fileList.get(i)).getPath();
				}
			}
		} catch (Exception e) {
			Log.debug(e);
			return "";
		}
		return "";
	}

}
