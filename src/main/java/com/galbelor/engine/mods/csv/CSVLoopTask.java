package com.galbelor.engine.mods.csv;

import au.com.bytecode.opencsv.CSVParser;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

/**
 * CSVLoopTask loops through a csv file depending on the option selected.
 * 
 * <p>
 * There are two loop options: loop by row or loop by cell.
 * 
 * <p>
 * Using loop by row, the task visits every row, sets the row variables and
 * runs the task to run once per row.
 * 
 * <p>
 * Using loop by cell, the task visits every cell, sets the cell variables and
 * runs the task to run once per cell.
 * 
 */
public class CSVLoopTask extends Thread {

	public static final String LOOP_BY_ROW = "Loop By Row";
	public static final String LOOP_BY_CELL = "Loop By Cell";

	// Attributes set from user input.
	private String filepath;
	private String taskToRun;
	private String loopOption;
	private String separatorCharacter;
	private String quoteCharacter;
	private String escapeCharacter;
	private boolean ignoreLeadingWhitespace;
	private String taskType;
	private String taskTitle;
	String header;
	String[] par;
	public int exitCode = 0;
	private boolean useStrictQuotes;
	private int linesSkipped = 60;
	private int delay = 1;

	File taskLogFile;

	public CSVLoopTask(String[] par) {
		this.par = par;
	}

	@Override
	public void run() {
		runTask(par);
	}

	/**
	 * Loops through a CSV file.
	 * 
	 * @param par
	 *            array of task parameters from the task file for a
	 *            CSVLoopTask. Expects the following parameters in order:
	 *            taskTitle, filePath, task to run, loop option,
	 *            separatorCharacter, quoteCharacter, escapeCharacter,
	 *            linesSkipped, ignoreLeadingWhitespace, useStrictQuotes, delay.
	 * @return Returns exit code 0 on success, 1 on failure or 100 if the
	 *         task parameters could not be loaded.
	 */
	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.CSV_LOOP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		// One log file per task title; tasks started from the loop get the same file through
		// monitoringTaskToRun.
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);

		// Set initial values for the variables that will be output.
		VariableUtilities.setDynamicVariable(taskTitle + "::"
				+ "CurrentRow", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::"
				+ "CurrentColumn", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::"
				+ "CurrentRowString", "");	
		VariableUtilities.setDynamicVariable(taskTitle + "::"
				+ "CurrentCellValue", "");		
		VariableUtilities.setDynamicVariable(taskTitle + "::"
				+ "TotalRows", "0");	
		VariableUtilities.setDynamicVariable(taskTitle + "::"
				+ "TotalColumns", "0");
		
		// The variables are persisted and may hold leftover values
		// for CurrentRow-ColumnX from the previous run, so remove them.
		removeOldCurrentRowColumnVariables(taskTitle);

		// Load task parameters. Each parameter is a line in the task file
		exitCode = loadTaskData(par);
		// Only loadTaskData returns 100. A missing par[0] throws earlier, so it never reaches this
		// check.
		if (exitCode == 100) {
			return exitCode;
		}
		
		// Run the task
		exitCode = runLoop();
		
		return exitCode;
	}

	/**
	 * Loops through the rows or cells of the file and runs the task to run
	 * for each of them.
	 * 
	 * @return exit code 0 if the loop was successful or 1 if
	 *         there was a problem.
	 */
	private int runLoop() {

		try {
			// Create File object from filepath
			File file = new File(this.filepath);

			// Consume the file if it exists
			if (!file.exists()) {
				logResponseData("Error: File does not exist: " + filepath);
				return 1;
			}

			CSVApi csv = new CSVApi(file);

			// Configure the CSV object
			if (escapeCharacter.length() > 0) {
				csv.setEscapeCharacter(escapeCharacter.charAt(0));
			}
			if (quoteCharacter.length() > 0) {
				csv.setQuoteCharacter(quoteCharacter.charAt(0));
			}
			if (separatorCharacter.length() > 0) {
				csv.setSeperatorCharacter(separatorCharacter.charAt(0));
			}
			csv.setLinesSkipped(this.linesSkipped);
			csv.setIgnoreLeadingWhitespace(this.ignoreLeadingWhitespace);
			csv.setStrictQuotes(this.useStrictQuotes);

			int row = 0;
			int col = 0;
			String ret = "";
			
			try {
				VariableUtilities.setDynamicVariable(taskTitle + "::"
						+ "TotalRows",Integer.toString(csv.getRowCount()));			
			}
			catch (Exception ex) {
				Log.debug(ex);
				logResponseData("ERROR: Failed to get Row count.");
				return 1;
			}
			
			try {
				VariableUtilities.setDynamicVariable(taskTitle + "::"
						+ "TotalColumns",Integer.toString(csv.getColumnCount()));			
			}
			catch (Exception ex) {
				Log.debug(ex);
				logResponseData("ERROR: Failed to get Column count.");
				// Only cell mode stops here. Row mode carries on with TotalColumns left at "0".
				if (loopOption.equals(LOOP_BY_CELL)) {
					return 1;
				}				
			}

			// Rows and columns are 1-based, and getRowCount() is evaluated again on every pass.
			// Any loopOption other than LOOP_BY_ROW runs the cell branch.
			for (row=1; row <=csv.getRowCount(); row++) {
				
				if (loopOption.equals(LOOP_BY_ROW)) {
					//Loop By Row selected
										
					//Set CurrentRow Variable
					VariableUtilities currentRowVar = new VariableUtilities();
					currentRowVar.setSyncDynamicVariable(taskTitle + "::"
							+ "CurrentRow", Integer.toString(row));					
					
					//Set CurrentRowString Variable
					ret = "";
					for (col=1; col <=csv.getColumnCount(); col++) {
						String tmp = csv.getValueAt(row, col).toString();
						ret = ret+tmp+separatorCharacter;
					}
					//Remove trailing separator character
					ret = ret.substring(0, ret.length() - 1);
					
					// Store the variable's value.
					VariableUtilities rowStringVar = new VariableUtilities();
					rowStringVar.setSyncDynamicVariable(taskTitle + "::"
							+ "CurrentRowString", ret);
					
					// charAt(0) relies on loadTaskData having replaced empty separator, quote and
					// escape entries with their defaults.
					CSVParser parser = new CSVParser(separatorCharacter.charAt(0), quoteCharacter.charAt(0), escapeCharacter.charAt(0), useStrictQuotes, ignoreLeadingWhitespace);
					try {					
						// Splitting the row as getRowString renders it (values quoted, so a value
						// holding the separator stays whole) sets CurrentRow-Column1..N, so "a,b"
						// gives CurrentRow-Column1 = a and CurrentRow-Column2 = b. A parse error is
						// only logged at debug level; those variables keep their previous values
						// and the loop goes on.
						String [] splitToken = parser.parseLine(csv.getRowString(row).trim());
						for (int i=0; i < splitToken.length; i++) {
							VariableUtilities columnVar = new VariableUtilities();
							columnVar.setSyncDynamicVariable(taskTitle + "::"
									+ "CurrentRow"+"-"+"Column"+Integer.toString(i+1), splitToken[i]);							
						}
					}
					catch (Exception ex) {
						Log.debug(ex);
					}
					
					//Log output
					logResponseData("Row: " + Integer.toString(row)
							+ " , Value: " + ret);				
									
					// Run the TaskToRun for this loop iteration
					if (taskToRun.equalsIgnoreCase("All.none")) {				
							// no TaskToRun specified, do nothing
					} else {
								logResponseData(Integer.toString(row) + ". " + Messages.getString("DirectoryLoopTask.runningTaskMsg") + taskToRun); //$NON-NLS-1$
								TaskToRun tskRun = new TaskToRun();
								tskRun.monitoringTaskToRun(taskToRun, this.taskLogFile);
					}						
					// delay is in seconds, so 2 waits 2000 ms and 0 does not pause. A negative
					// product makes sleep throw and the outer catch returns 1. That happens with a
					// negative delay or one above 2147483, where the int multiplication overflows.
					Thread.sleep(this.delay*1000);
						
				}
				else {
					//Loop By Cell selected
					for (col=1; col <=csv.getColumnCount(); col++) {
					
						//Set CurrentRow Variable
						VariableUtilities.setDynamicVariable(taskTitle + "::"
								+ "CurrentRow", Integer.toString(row));					
						
						//Set CurrentColumn Variable
						VariableUtilities.setDynamicVariable(taskTitle + "::"
								+ "CurrentColumn", Integer.toString(col));
						
						//Set CurrentCellValue Variable
						String tmp = csv.getValueAt(row, col).toString();
					
						// Store the variable's value.
						VariableUtilities.setDynamicVariable(taskTitle + "::"
								+ "CurrentCellValue", tmp);
					
						//Log output
						logResponseData("Row: " + Integer.toString(row) + " , Column: " + Integer.toString(col)
								+ " , Value: " + tmp);				
										
						// Run the TaskToRun for this loop iteration
						if (!taskToRun.equalsIgnoreCase("All.none")) {
							logResponseData(Messages.getString("DirectoryLoopTask.runningTaskMsg") + taskToRun); //$NON-NLS-1$
							TaskToRun tskRun = new TaskToRun();
							tskRun.monitoringTaskToRun(taskToRun, this.taskLogFile);
						}
						Thread.sleep(this.delay*1000);
						
					}
				}
		}
			
		} catch (Exception ex) {
			Log.debug(ex);
			return 1;
		}
		return 0;
	}
	
	
	/**
	 * Reads par[1] to par[10] into fields. Returns 100 if par[1] to par[6] is missing, otherwise
	 * 0. The later entries fall back on their own: linesSkipped 0, ignoreLeadingWhitespace true,
	 * useStrictQuotes false, delay 1.
	 */
	int loadTaskData(String[] par) {
		int ret = 0;
		try {
			// Get the variables we need
			filepath = GetVariables.parseVariables(par[1]);
			taskToRun = GetVariables.parseVariables(par[2]);
			loopOption = (par[3]);
			separatorCharacter = (par[4]);
			// An empty separator, quote or escape entry becomes ',', '"' or '\\', and the
			// charAt(0) calls in runLoop depend on that.
			if (separatorCharacter.length() == 0) {
				separatorCharacter = String.valueOf(',');
			}			
			quoteCharacter = (par[5]);
			if (quoteCharacter.length() == 0) {
				quoteCharacter = String.valueOf('"');
			}
			escapeCharacter = (par[6]);
			if (escapeCharacter.length() == 0) {
				escapeCharacter	= String.valueOf('\\');
			}
			try {
				// A missing or non-numeric entry gives 0 here, not the field's initial 60.
				this.linesSkipped = Integer.parseInt(par[7]);
			} catch (RuntimeException ex) {
				this.linesSkipped = 0;
			}
			try {
				String ignoreLeadingWS = (par[8]);
				// new Boolean(String) is true only for "true" in any case, so "yes" or "1" gives
				// false. The catch fires only when par[8] is absent.
				this.ignoreLeadingWhitespace = new Boolean(ignoreLeadingWS);
			} catch (Exception ex) {
				this.ignoreLeadingWhitespace = true;
			}
			try {
				String useStrictQuotes = (par[9]);
				this.useStrictQuotes = new Boolean(useStrictQuotes);
			} catch (Exception ex) {
				this.useStrictQuotes = false;
			}
			try {
				this.delay = Integer.parseInt(par[10]);
			} catch (RuntimeException ex) {
				this.delay = 1;
			}			

			
		} catch (Exception e) {
			Log.debug(e);
			ret = 100;
		}
		return ret;
	}
	
	
	/**
	 * Log task related data to console and any logs and files.
	 * 
	 * @param msg
	 *            - message to log
	 */
	void logResponseData(String msg) {
		// Log to console
		String message = header + msg;
		Log.log(Log.out, message);

		// Log to task log
		if (taskLogFile != null) {
			Log.log(taskLogFile, message);
		}
	}
	
	
	/**
	 * Methods deletes current row and column variables from the task's
	 * variable file as a clean up step.
	 * 
	 * @param taskTitle
	 *            of the task
	 */
	private void removeOldCurrentRowColumnVariables(String taskTitle) {

		// Load the task's variable key+value property list
		String varFile = Paths.VARIABLES_FOLDER+File.separator+taskTitle;
		Properties props = UtilityMethods.loadProperties(varFile);
		Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// Matches any key containing this text. After a run over 5 columns and one over 3,
			// CurrentRow-Column4 and -Column5 would otherwise still hold old values.
			if (key.contains("CurrentRow-Column")) {
				props.remove(key);
			}
		}
		// Save the updated property list
		UtilityMethods.saveProperties(props, varFile, "");							
								
	}
	
	
}
