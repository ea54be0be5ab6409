package com.galbelor.engine.mods.csv;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * CSVWriteTask will write to a given csv file depending on the option selected.
 * 
 * <p>
 * There are two write options: write row or write cell.
 * 
 * <p>
 * Using write by row, the task will write the row indicated by the row number.
 * 
 * <p>
 * Using write cell, the task will write the row column indicated by the row and
 * column number.
 * 
 */
public class CSVWriteTask extends Thread {

	public static final String WRITE_ROW = "Write Row";
	public static final String WRITE_CELL = "Write Cell";

	// Attributes set from user input.
	private String filepath;
	private int rowNumber = 1;
	private int columnNumber = 1;
	private String writeOption;
	private String writeValue;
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

	File taskLogFile;

	public CSVWriteTask(String[] par) {
		this.par = par;
	}

	@Override
	public void run() {
		runTask(par);
	}

	/**
	 * Write to csv file.
	 * 
	 * @param par
	 *            array of task parameters from the task file for a
	 *            CSVWriteTask. Expects the following parameters in order:
	 *            taskTitle, filePath, row number, column number, write option,
	 *            separator character, quote character, escape character,
	 *            lines skipped, ignore leading white space, use strict quotes,
	 *            write value.
	 * @return Returns exit code 0 on success, 1 on failure or 100 if the
	 *         task parameters could not be loaded.
	 */
	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.CSV_WRITE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);

		// Set initial values for the variables that will be output.
		VariableUtilities.setDynamicVariable(taskTitle + "::" 
				+ "CurrentRow", "0");
		// Outputs are reset before the parameters are read, so a failed load leaves zeros and
		// empty strings rather than earlier values.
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
	
		// Load task parameters. Each parameter is a line in the task file
		exitCode = loadTaskData(par);
		// Only loadTaskData returns 100; a missing par[0] throws before this point.
		if (exitCode == 100) {
			return exitCode;
		}		
		
		// Run the task
		exitCode = runLoop();
		
		return exitCode;

	}

	/**
	 * Writes the value to the selected row or cell.
	 * 
	 * @return exit code 0 if the write was successful or 1 if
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
			csv.setEscapeCharacter(escapeCharacter.charAt(0));
			csv.setQuoteCharacter(quoteCharacter.charAt(0));
			csv.setSeperatorCharacter(separatorCharacter.charAt(0));
			csv.setLinesSkipped(this.linesSkipped);
			csv.setIgnoreLeadingWhitespace(this.ignoreLeadingWhitespace);
			csv.setStrictQuotes(this.useStrictQuotes);

			int row = 0;
			int col = 0;
			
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
				// Row writes go through setRowString and do not need the column count, so only
				// WRITE_CELL stops here.
				if (writeOption.equals(WRITE_CELL)) {
					return 1;
				}				
			}

			// Only the 1-based rowNumber is written. Rows run 1..getRowCount(), so a row past the
			// last one is never reached; nothing is written and the method still returns 0. Any
			// writeOption other than WRITE_ROW takes the cell branch.
			for (row=1; row <=csv.getRowCount(); row++) {

				if (writeOption.equals(WRITE_ROW)) {
					//Write By Row selected
					if (row==rowNumber) {
						//Write only the row that has been specified						
						
						//Set CurrentRow Variable
						VariableUtilities currentRowVar = new VariableUtilities();
						currentRowVar.setSyncDynamicVariable(taskTitle + "::"
								+ "CurrentRow", Integer.toString(row));							
				
						//Set CurrentRowString Variable and write String to CSV file
						if (csv.setRowString(row, writeValue) == true) {
							// value written so update variable
							VariableUtilities.setDynamicVariable(taskTitle + "::"
									+ "CurrentRowString", writeValue);
							//Log output
							logResponseData("Row: " + Integer.toString(row)
									+ " ,  Value Written: " + writeValue);														
						}
						else {
							// When setRowString reports false, CurrentRowString is cleared so no
							// older value remains visible, and the task returns 1.
							VariableUtilities.setDynamicVariable(taskTitle + "::"
									+ "CurrentRowString", "");						
							logResponseData("ERROR Writing to Row: " + Integer.toString(row)
									+ " , No Value Written: " + writeValue);								
							return 1;
						}						
					}
				}
				else {
					//Write By Cell selected					
					for (col=1; col <=csv.getColumnCount(); col++) {
						
						// A columnNumber past getColumnCount() never matches, so nothing is
						// written.
						if ((row==rowNumber) && (col==columnNumber)) {
							//CurrentRow is the row specified
							//CurrentColumn is the column specified	
					
							//Set CurrentRow Variable
							VariableUtilities.setDynamicVariable(taskTitle + "::"
									+ "CurrentRow", Integer.toString(row));					
								
							//Set CurrentColumn Variable
							VariableUtilities.setDynamicVariable(taskTitle + "::"
									+ "CurrentColumn", Integer.toString(col));
							
							//Set CurrentCellValue Variable - and write the value to CSV file
							if (csv.setValueAt(row, col, writeValue) == true) {
								// value written so update variable
								VariableUtilities.setDynamicVariable(taskTitle + "::"
										+ "CurrentCellValue", writeValue);
								//Log output
								logResponseData("Row: " + Integer.toString(row)
										+ " , Column: " + Integer.toString(col)
										+ " , Value Written: " + writeValue);														
							}
							else {
								// A failed setValueAt clears CurrentCellValue, and the task returns 1.
								VariableUtilities.setDynamicVariable(taskTitle + "::"
										+ "CurrentCellValue", "");						
								logResponseData("ERROR Writing to Row: " + Integer.toString(row)
										+ " , Column: " + Integer.toString(col)
										+ " , No Value Written: " + writeValue);								
								return 1;
							}										
						}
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
	 * Load task data from parameters.
	 * 
	 * @param par
	 *            a String array with task parameters.
	 * @return exit code, 0 if able to read all data, 100 if anything
	 *         went wrong.
	 */

	int loadTaskData(String[] par) {
		try {
			// Get the variables we need
			filepath = GetVariables.parseVariables(par[1]);
			try {
				// A missing or non-numeric row or column number falls back to 1.
				this.rowNumber = Integer.parseInt(par[2]);
			} catch (RuntimeException ex) {
				this.rowNumber = 1;
			}
			try {
				this.columnNumber = Integer.parseInt(par[3]);
			} catch (RuntimeException ex) {
				this.columnNumber = 1;
			}
			writeOption = (par[4]);
			separatorCharacter = (par[5]);
			quoteCharacter = (par[6]);
			escapeCharacter = (par[7]);
			try {
				this.linesSkipped = Integer.parseInt(par[8]);
			} catch (RuntimeException ex) {
				// A missing or non-numeric entry gives 0.
				this.linesSkipped = 0;
			}
			try {
				String ignoreLeadingWS = (par[9]);
				// Only "true" in any case gives true; "yes" or "1" give false. The fallback true
				// applies only when par[9] is absent.
				this.ignoreLeadingWhitespace = new Boolean(ignoreLeadingWS);
			} catch (Exception ex) {
				this.ignoreLeadingWhitespace = true;
			}
			try {
				String useStrictQuotes = (par[10]);
				this.useStrictQuotes = new Boolean(useStrictQuotes);
			} catch (Exception ex) {
				this.useStrictQuotes = false;
			}
			// writeValue is read last, with variables expanded. A missing par[11] makes the whole
			// load return 100, even though the other fields are already set.
			this.writeValue = GetVariables.parseVariables(par[11]);
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
		return 0;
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
	
}
