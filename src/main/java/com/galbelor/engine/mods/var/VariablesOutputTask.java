/*
 * Writes the value of a named variable into a text file at a place chosen by a filing option. The
 * thread's run calls variablesOutputTask, which first has loadTaskData fill the fields from the
 * parameter array. Then outputVariable resolves the value, getInsertLines reads the file and picks
 * a row index, and insertVariable rewrites the whole file with the value added there. Each step
 * reports through logResponseData to the console log and to a per-task log file named after the
 * task title. The final status ends up in the public exitCode.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class VariablesOutputTask extends Thread {

	/**
	 * Status left for callers once the thread ends: 100 when parameters fail to load, 2 when the
	 * variable has no value, 1 on an exception while writing, 0 when no insert location is found,
	 * and -100 once the file has been rewritten.
	 */
	public int exitCode = 0;

	String[] par;
	File taskLogFile;

	String taskType;
	String taskTitle;
	String header;
	String variableName;
	String filePath;
	String filingOption;
	String optionValue;

	/**
	 * The two flags count only when they equal "true"; the two text fields hold the separator
	 * itself after keyword translation.
	 */
	String addSepBefore;
	String addSepAfter;
	String addSepBeforeText;
	String addSepAfterText;

	/**
	 * Values expected in par[3]; the STRING options splice the value into a matching line, while
	 * the CONTAIN, line-number, start and end options insert it as a new line.
	 */
	public static final String INSERT_START = "VariablesOutputTask.INSERT_START";
	public static final String APPEND_END = "VariablesOutputTask.APPEND_END";
	public static final String INSERT_LINE_NUM = "VariablesOutputTask.INSERT_LINE_NUM";
	public static final String BEFORE_FIRST_STRING = "VariablesOutputTask.BEFORE_FIRST_STRING";
	public static final String AFTER_FIRST_STRING = "VariablesOutputTask.AFTER_FIRST_STRING";
	public static final String BEFORE_LAST_STRING = "VariablesOutputTask.BEFORE_LAST_STRING";
	public static final String AFTER_LAST_STRING = "VariablesOutputTask.AFTER_LAST_STRING";
	public static final String CREATE_NEW_FILE = "VariablesOutputTask.CREATE_NEW_FILE";
	public static final String BEFORE_FIRST_CONTAIN = "VariablesOutputTask.BEFORE_FIRST_CONTAIN";
	public static final String AFTER_FIRST_CONTAIN = "VariablesOutputTask.AFTER_FIRST_CONTAIN";
	public static final String BEFORE_LAST_CONTAIN = "VariablesOutputTask.BEFORE_LAST_CONTAIN";
	public static final String AFTER_LAST_CONTAIN = "VariablesOutputTask.AFTER_LAST_CONTAIN";

	public VariablesOutputTask(String[] par) {
		this.par = par;
	}

	public void run() {
		variablesOutputTask(this.par);
	}

	/**
	 * par holds title, variable name, file path, filing option, option value, two separator flags
	 * and two separator texts, in indexes 0 to 8; the path and option value have variables
	 * expanded.
	 */
	int variablesOutputTask(String[] par) {

		exitCode = 0;
		taskType = "TaskTypes.VARIABLES_OUTPUT";
		taskTitle = par[0];

		header = taskType + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		exitCode = loadTaskData(par);

		if (exitCode == 100) {
			// *----Exception occurred, return exitCode 100.---
		} 
		else {
			
			exitCode = outputVariable();
			
		}

		
		return exitCode;
	}

	/**
	 * A short array makes an index throw, which is caught and turned into 100 so that nothing is
	 * written.
	 */
	int loadTaskData(String[] par) {
		try {
			variableName = par[1];
			filePath = GetVariables.parseVariables(par[2]);
			filingOption = par[3];
			optionValue = GetVariables.parseVariables(par[4]);

			addSepBefore = par[5];
			addSepAfter = par[6];
			addSepBeforeText = par[7];
			addSepAfterText = par[8];

			// The keywords "line", "space" and "tab" become the line separator from Paths, a space
			// and a tab; any other text is used literally.
			if (addSepBeforeText.equals("line")) {
				addSepBeforeText = Paths.line;
			}
			if (addSepBeforeText.equals("space")) {
				addSepBeforeText = " ";
			}
			if (addSepBeforeText.equals("tab")) {
				addSepBeforeText = "\t";
			}

			if (addSepAfterText.equals("line")) {
				addSepAfterText = Paths.line;
			}
			if (addSepAfterText.equals("space")) {
				addSepAfterText = " ";
			}
			if (addSepAfterText.equals("tab")) {
				addSepAfterText = "\t";
			}

		} catch (Exception ex) {
			Log.debug(ex);
			return 100;
		}
		
		return 0;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	int outputVariable() {
		try {

			// A name lacking the $% marker is wrapped, so "count" becomes "$%count%$" before
			// expansion.
			if (variableName.indexOf("$%") == -1) {
				variableName = "$%" + variableName + "%$"; // Assume the user
															// just entered
															// original name.
															// Surround with $%
															// to get value.
			}

			String variableValue = GetVariables.parseVariables(variableName);
			
			logResponseData(Messages.getString("VariablesTask.varEqMsg") + " = " + variableName + Messages.getString("VariablesTask.valEqMsg")
					+ variableValue);

			if (variableValue == null) {
				return 2;
			}

			File file;
			ArrayList<String> insertLocations;

			file = new File(filePath);
			insertLocations = getInsertLines(file);

			// Every branch of getInsertLines adds at most one location, so the list holds zero or
			// one entry.
			if (insertLocations.size() > 0) {
				logResponseData(Messages.getString("VariablesOutputTask.numInsMsg") + " = " + Integer.toString(insertLocations.size()));
				return insertVariable(variableValue, insertLocations, file);
			} else {
				logResponseData(Messages.getString("VariablesOutputTask.srchStringNotFndMsg"));
				// --> return the OK code
				return 0;
			}

		} catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
			return 1;
		}

	}

	/**
	 * Returns row indexes as strings, counted from 0 over the file's lines, and returns an empty
	 * list if an exception is caught.
	 */
	ArrayList<String> getInsertLines(File file) {
		ArrayList<String> insertLines = new ArrayList<String>();
		try {
			// Creating a new file empties any existing one and targets row 0, so the value becomes
			// the only line.
			if (filingOption.equals(CREATE_NEW_FILE)) {
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				insertLines.add("0");
			} else {
				if (file.isFile()) {

					BufferedReader br = new BufferedReader(new FileReader(file));
					ArrayList<String> list = new ArrayList<String>();
					String line;
					try {
						while ((line = br.readLine()) != null) {
							list.add(line);
						}
					} finally {
						br.close();
					}

					// APPEND_END uses this count, so a 3-line file gets the value at index 3,
					// after the last line.
					int totalLines = list.size();

					if (filingOption.equals(INSERT_START)) {
						insertLines.add("0");
						return insertLines;
					}

					if (filingOption.equals(APPEND_END)) {
						insertLines.add(Integer.toString(totalLines));
						return insertLines;
					}

					// The number is passed on unchecked; insertVariable parses it, and a
					// non-number or out-of-range row ends in its catch with code 1.
					if (filingOption.equals(INSERT_LINE_NUM)) {
						insertLines.add(optionValue);
						return insertLines;
					}

					// Stops at the first line containing optionValue; if there is none, control
					// falls through the other blocks and returns the empty list.
					if (filingOption.equals(BEFORE_FIRST_CONTAIN) || filingOption.equals(BEFORE_FIRST_STRING)) {
						for (int i = 0; i < totalLines; i++) {
							line = list.get(i).toString();
							if (line.indexOf(optionValue) > -1) {
								insertLines.add(Integer.toString(i));
								return insertLines;
							}
						}
					}

					if (filingOption.equals(AFTER_FIRST_CONTAIN) || filingOption.equals(AFTER_FIRST_STRING)) {
						int firstFound = -1;
						for (int i = 0; i < totalLines; i++) {
							line = list.get(i).toString();
							if (line.indexOf(optionValue) > -1) {
								firstFound = i;
								break;
							}
						}
						if (firstFound > -1) {
							// Only the CONTAIN form moves one row down to insert a new line after
							// the match; the STRING form keeps the row because the splice happens
							// inside that line.
							if (filingOption.equals(AFTER_FIRST_CONTAIN)) {
								firstFound = firstFound + 1;
							}
							insertLines.add(Integer.toString(firstFound));
						}
						return insertLines;
					}

					// Scans every line and keeps the last match.
					if (filingOption.equals(BEFORE_LAST_CONTAIN) || filingOption.equals(BEFORE_LAST_STRING)) {
						int lastFound = -1;
						for (int i = 0; i < totalLines; i++) {
							line = list.get(i).toString();
							if (line.indexOf(optionValue) > -1) {
								lastFound = i;
							}
						}
						if (lastFound > -1) {
							insertLines.add(Integer.toString(lastFound));
						}
						return insertLines;
					}

					if (filingOption.equals(AFTER_LAST_CONTAIN) || filingOption.equals(AFTER_LAST_STRING)) {
						int lastFound = -1;
						for (int i = 0; i < totalLines; i++) {
							line = list.get(i).toString();
							if (line.indexOf(optionValue) > -1) {
								lastFound = i;
							}
						}
						if (lastFound > -1) {
							if (filingOption.equals(AFTER_LAST_CONTAIN)) {
								lastFound = lastFound + 1;
							}
							insertLines.add(Integer.toString(lastFound));
						}
						return insertLines;
					}

				} else {
					logResponseData(Messages.getString("VariablesOutputTask.invLocFileMsg") + filePath);
					return null;
				}

			}
		} catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
		}

		return insertLines;
	}

	/**
	 * Rereads the file rather than reusing the list from getInsertLines, then rebuilds the lines
	 * in memory before writing them all back.
	 */
	int insertVariable(String variableValue, ArrayList<String> insertLocations, File file) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			ArrayList<String> list = new ArrayList<String>();

			String line;
			try {
				while ((line = br.readLine()) != null) {
					list.add(line);
				}
			} finally {
				br.close();
			}

			// Add the optional separators around the value, then put it in
			// the file at each insert location.
			for (int i = 0; i < insertLocations.size(); i++) {
				// The separators wrap the value once, since there is at most one location.
				if (addSepBefore.equals("true")) {
					variableValue = addSepBeforeText + variableValue;
				}

				if (addSepAfter.equals("true")) {
					variableValue = variableValue + addSepAfterText;
				}

				line = variableValue;
				int row = Integer.parseInt(insertLocations.get(i).toString());

				// Splice example: line "a KEY b" with optionValue "KEY" and value "V" becomes "a
				// VKEY b" for BEFORE and "a KEYV b" for AFTER; only the first occurrence within
				// that line is used, even for the LAST options.
				if (filingOption.equals(BEFORE_LAST_STRING) || filingOption.equals(BEFORE_FIRST_STRING) || filingOption.equals(AFTER_FIRST_STRING)
						|| filingOption.equals(AFTER_LAST_STRING)) {
					line = list.get(row).toString();

					int istart = line.indexOf(optionValue);
					int len = optionValue.length();

					int iend = istart + len;

					String start = line.substring(0, istart);
					String end = line.substring(iend);

					if (filingOption.equals(BEFORE_LAST_STRING) || filingOption.equals(BEFORE_FIRST_STRING)) {
						line = start + variableValue + optionValue + end;
					} else {
						line = start + optionValue + variableValue + end;
					}

					// Removing the original line before the add below makes the spliced line
					// replace it instead of duplicating it.
					list.remove(row);
				}

				// For the new-line options, adding at row pushes the line that was at row, and
				// everything below it, one place down.
				list.add(row, line);
			}

			// The file is deleted and recreated, then written line by line.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();

			BufferedWriter bw = new BufferedWriter(new FileWriter(file.getPath()));

			ArrayList<?> lines = list;
			try {
				for (int i = 0; i < lines.size(); i++) {
					bw.write(lines.get(i).toString());
					// Every line, including the last, gets the platform line separator.
					bw.newLine();
				}
			} finally {
				bw.close();
			}
		}catch (Exception ex) {
			Log.debug(ex);
			logResponseData(ex.getLocalizedMessage());
			return 1;
		}

		// -100 marks a completed write.
		return -100;
	}

} // End VariablesOutputTask Task Thread.
