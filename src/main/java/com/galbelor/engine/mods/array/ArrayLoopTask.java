/*
 * Runs a configured task once per row or once per cell of a delimited array file kept in the
 * variables folder. run calls runTask, which resets the task's dynamic variables, loads the
 * parameters through loadTaskData and then calls runLoop. runLoop reads the file with CSVApi and
 * publishes the row and column totals. For each row or cell it then sets the current-position
 * variables, starts taskToRun and sleeps for the delay. exitCode ends as 100 when the parameters
 * cannot be read, 1 when the file is missing or reading fails, otherwise 0.
 */
package com.galbelor.engine.mods.array;

import au.com.bytecode.opencsv.CSVParser;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

public class ArrayLoopTask extends Thread {

	private String taskTitle;
	File taskLogFile;
	String header;
	String[] par; // holds the parameter for the task
	
	private String taskType;
	private String arrayName;
	private String taskToRun;
	private String loopOption;
	private String separatorCharacter;
	private String quoteCharacter;
	private String escapeCharacter;
	/**
	 * loadTaskData overwrites this from par[7], falling back to 0 when that element is not an
	 * integer.
	 */
	private int linesSkipped = 60;
	private boolean ignoreLeadingWhitespace;
	private boolean useStrictQuotes;
	/**
	 * Seconds to pause after each run of taskToRun; runLoop sleeps delay * 1000 milliseconds, so 2
	 * gives 2000 and 0 gives no pause.
	 */
	private int delay = 1;
	
	public int exitCode = 0;

	public ArrayLoopTask(String[] par) {
		this.par = par;
	}

	public void run() {
		runTask(par);
	}

	int runTask(String[] par) {

		exitCode = 0;

		taskType = "TaskTypes.ARRAY_LOOP";

		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);
		
		// These are reset before the parameters load, so a run that stops with 100 leaves zeros
		// and empty strings rather than values from an earlier run.
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentRow", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentColumn", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentRowString", "");
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentCellValue", "");
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalRows", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalColumns", "0");		

		if ((exitCode = loadTaskData(par)) == 100) {
			return exitCode;
		} else {
			// loop over the array and run the task
			exitCode = runLoop();
			return exitCode;
		}
	}

	// get data from par array
	// sets the private class vars for the task
	/**
	 * This method gets passed an array that contains the Task Data and
	 * populates the class variables with that data
	 * 
	 * @param String
	 *            [] par
	 */
	int loadTaskData(String[] par) {
		
		try {
			
			// load the class variable with the provided task data
			arrayName = GetVariables.parseVariables(par[1]); // may have
																// variables
			taskToRun = GetVariables.parseVariables(par[2]); // may have
																// variables
			loopOption = par[3];
			separatorCharacter = par[4];
			// An empty character takes a default: the separator becomes a comma, the quote a
			// double quote and the escape a backslash; runLoop uses only the first character of
			// each.
			if (separatorCharacter.length() == 0) separatorCharacter = String.valueOf(',');
			quoteCharacter = par[5];
			if (quoteCharacter.length() == 0) quoteCharacter = String.valueOf('\"');
			escapeCharacter = par[6];
			if (escapeCharacter.length() == 0) escapeCharacter = String.valueOf('\\');
			try {
				// A value that is not an integer, or a par array with no element 7, falls to the
				// catch and gives 0 lines skipped.
				linesSkipped = Integer.parseInt(par[7]);
			} catch (RuntimeException e) {
				linesSkipped = 0;
			}
			try {
				// Boolean(String) is true only for "true" in any letter case and does not throw,
				// so the catch default of true applies only when par has no element 8.
				ignoreLeadingWhitespace = new Boolean (par[8]);
			} catch (Exception e) {
				ignoreLeadingWhitespace = true;
			}
			try {
				useStrictQuotes = new Boolean (par[9]);
			}  catch (Exception e) {
				useStrictQuotes = false;
			}
			try {
				delay = Integer.parseInt(par[10]);
			} catch (RuntimeException e) {
				delay = 1;
			}

			return 0;
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
	}

	void logResponseData(String data) {
		String statusLine = header + data;
		Log.log(Log.out, statusLine);
		if (taskLogFile!=null) {
			Log.log(taskLogFile, statusLine);
		}
	}

	private int runLoop() {
		
		try {
			
			// arrayName, after variable substitution, is a file name inside the variables folder.
			File arrayFile = new File(Paths.VARIABLES_FOLDER + File.separator + arrayName);
			
			if (!arrayFile.exists()) {
				logResponseData("Error: Array File does not exist in variables folder: " + arrayName);
				return 1;
			}

			// read in the file
			CSVApi av = new CSVApi(arrayFile);
			
			if (escapeCharacter.length()>0) av.setEscapeCharacter(escapeCharacter.charAt(0));
			if (quoteCharacter.length()>0)  av.setQuoteCharacter(quoteCharacter.charAt(0));
			if (separatorCharacter.length()>0)  av.setSeperatorCharacter(separatorCharacter.charAt(0));			
			av.setLinesSkipped(linesSkipped);
			av.setIgnoreLeadingWhitespace(ignoreLeadingWhitespace);
			av.setStrictQuotes(useStrictQuotes);

			try {
				// A failed row count ends the task with 1, since the loop below is bounded by that
				// count.
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalRows",Integer.toString(av.getRowCount()));
			} catch (Exception e) {
				Log.debug(e);
				logResponseData("ERROR: Failed to get Row count.");
				return 1;
			}

			try {
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalColumns",Integer.toString(av.getColumnCount()));
			} catch (Exception e) {
				Log.debug(e);
				logResponseData("ERROR: Failed to get Column count.");
				// Only the per-cell mode stops here; row mode goes on after the failure is logged.
				if (loopOption.equals("Loop By Cell")) return 1;
			}
			
			// Rows and columns are numbered from 1, both in the loops and in the published
			// CurrentRow and CurrentColumn values.
			for (int row = 1; row <= av.getRowCount(); row++) {
				// Only the exact text "Loop By Row" selects row mode; any other loopOption runs
				// once per cell.
				if (loopOption.equals("Loop By Row")) {
					
					new VariableUtilities().setSyncDynamicVariable(taskTitle + "::CurrentRow", Integer.toString(row));
					
					String rowStringValue = "";
					// if we are looping by row, join all col values for the row with the separator character
					for (int col=1; col<=av.getColumnCount(); col++) {
						rowStringValue += av.getValueAt(row, col).toString() + separatorCharacter;
					}
					// Drops the separator appended after the last value, e.g. cells a and b with a
					// comma give "a,b," and then "a,b".
					rowStringValue = rowStringValue.substring(0, rowStringValue.length()-1);
					new VariableUtilities().setSyncDynamicVariable(taskTitle + "::CurrentRowString", rowStringValue);
					
					CSVParser csvParser = new CSVParser(separatorCharacter.charAt(0), quoteCharacter.charAt(0), escapeCharacter.charAt(0), useStrictQuotes, ignoreLeadingWhitespace);
					try {
						// The row as getRowString renders it (values quoted, so a value holding the
						// separator stays whole) is split to publish CurrentRow-Column1,
						// CurrentRow-Column2 and so on. A parse failure is only logged, and the
						// task still runs.
						String[] parsedValues = csvParser.parseLine(av.getRowString(row).trim());
						
						// Column variables start at 1, so parsed value 0 becomes
						// CurrentRow-Column1.
						for (int column=0; column < parsedValues.length; column++) {
							new VariableUtilities().setSyncDynamicVariable(taskTitle + "::CurrentRow-Column" + Integer.toString(column+1), parsedValues[column]);
						}
						
					} catch (Exception e) {
						Log.debug(e);
					}
					
					logResponseData("Row: " + Integer.toString(row) + " , Value: " + rowStringValue);
					
					TaskToRun task = new TaskToRun();
					task.monitoringTaskToRun(taskToRun, taskLogFile);
					
					Thread.sleep(delay * 1000);
					
				} else {
					 
					for (int col=1; col<=av.getColumnCount(); col++) {

						VariableUtilities.setDynamicVariable(taskTitle + "::CurrentRow", Integer.toString(row));
						VariableUtilities.setDynamicVariable(taskTitle + "::CurrentColumn", Integer.toString(col));
						
						String cellStringValue = av.getValueAt(row, col).toString();
						VariableUtilities.setDynamicVariable(taskTitle + "::CurrentCellValue", cellStringValue);
						
						logResponseData("Row: " + Integer.toString(row) + " , Column: " + Integer.toString(col) + " , Value: " +cellStringValue);
						
						// now we need to run our Task here
						logResponseData(Messages.getString("DirectoryLoopTask.runningTaskMsg") + taskToRun);
						// call the taskToRun Monitoring Service
						TaskToRun task = new TaskToRun();
						task.monitoringTaskToRun(taskToRun, taskLogFile);
						
						Thread.sleep(delay * 1000);
					}
				}

			}
			
		} catch (Exception e) {
			Log.debug(e);
			// An exception anywhere in the loop, including an interrupted sleep or one thrown by a
			// task run, ends the loop with 1, and rows not yet reached are not run.
			return 1;
		}
		return 0;
	}
	

}
