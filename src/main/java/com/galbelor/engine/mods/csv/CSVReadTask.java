package com.galbelor.engine.mods.csv;

import au.com.bytecode.opencsv.CSVParser;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * CSVReadTask reads from a csv file depending on the option selected.
 * 
 * <p>
 * There are two read options: read row or read cell.
 * 
 * <p>
 * Using read by row, the task will read the row indicated by the row number.
 * 
 * <p>
 * Using read cell, the task will read the row column indicated by the row and
 * column number.
 * 
 */
public class CSVReadTask extends Thread {

	public static final String READ_ROW = "Read Row";
	public static final String READ_CELL = "Read Cell";

	// Attributes set from user input.
	private String filepath;
	private int rowNumber = 1;
	private int columnNumber = 1;
	private String readOption;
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

	public CSVReadTask(String[] par) {
		this.par = par;
	}

	@Override
	public void run() {
		runTask(par);
	}

	/**
	 * Reads from a CSV file.
	 * 
	 * @param par
	 *            array of task parameters from the task file for a
	 *            CSVReadTask. Expects the following parameters in order:
	 *            taskTitle, filePath, row number, column number, read option,
	 *            separatorCharacter, quoteCharacter, escapeCharacter,
	 *            linesSkipped, ignoreLeadingWhitespace, useStrictQuotes.
	 * @return Returns exit code 0 on success, 1 on failure or 100 if the
	 *         task parameters could not be loaded.
	 */
	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.CSV_READ";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);

		// Set initial values for the variables that will be output.
		VariableUtilities.setDynamicVariable(taskTitle + "::" 
				+ "CurrentRow", "0");
		// Outputs are reset before the parameters are read, so a run that returns 100 shows zeros
		// and empty strings, not values from an earlier run.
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
		// Only loadTaskData returns 100, when par[1] or par[4] to par[7] is missing. A missing
		// par[0] throws before this point.
		if (exitCode == 100) {
			return exitCode;
		}		
		
		// Run the task
		exitCode = runLoop();
		
		return exitCode;

	}

	/**
	 * Reads the selected row or cell.
	 * 
	 * @return exit code 0 if the read was successful or 1 if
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
				// Row mode reads through getRowString and never uses the column count, so only
				// cell mode has to stop here.
				if (readOption.equals(READ_CELL)) {
					return 1;
				}				
			}

			// Every row is visited, but only the 1-based rowNumber (and columnNumber in cell mode)
			// is read. A number outside the file matches nothing, sets no variables and still
			// returns 0. Any readOption other than READ_ROW takes the cell branch.
			for (row=1; row <=csv.getRowCount(); row++) {

				if (readOption.equals(READ_ROW)) {
					//Read By Row selected					
					if (row==rowNumber) {
						//Read only the row that has been specified						
						
						//Set CurrentRow Variable
						VariableUtilities currentRowVar = new VariableUtilities();
						currentRowVar.setSyncDynamicVariable(taskTitle + "::"
								+ "CurrentRow", Integer.toString(row));							
				
						//Set CurrentRowString Variable
						String ret = csv.getRowString(row);
						
						// Store the variable's value.
						VariableUtilities rowStringVar = new VariableUtilities();
						rowStringVar.setSyncDynamicVariable(taskTitle + "::"
								+ "CurrentRowString", ret);
					
						//Log output
						logResponseData("Row: " + Integer.toString(row)
								+ " , Value: " + ret);					
					
						//Set the variables for all the columns 
						CSVParser parser = new CSVParser(separatorCharacter.charAt(0), quoteCharacter.charAt(0), escapeCharacter.charAt(0), useStrictQuotes, ignoreLeadingWhitespace);
						try {					
							// Splits the row into Column1..N with no "CurrentRow-" prefix, so
							// "a,b" sets Column1 = a and Column2 = b. ColumnN values beyond N are
							// not cleared here. A parse error is only logged at debug level. The line
							// end that getRowString adds is trimmed off first.
							String [] splitToken = parser.parseLine(ret.trim());
							for (int i=0; i < splitToken.length; i++) {
								VariableUtilities columnVar = new VariableUtilities();
								columnVar.setSyncDynamicVariable(taskTitle + "::"
										+ "Column"+Integer.toString(i+1), splitToken[i]);
							}
						}
						catch (Exception ex) {
							Log.debug(ex);
						}								
					}					
				}
				else {
					//Read By Cell selected					
					for (col=1; col <=csv.getColumnCount(); col++) {
						
						// Columns run 1..getColumnCount(), so a columnNumber past the last column
						// reads nothing and CurrentCellValue stays "".
						if ((row==rowNumber) && (col==columnNumber)) {
							//CurrentRow is the row specified
							//CurrentColumn is the column specified	
					
							//Set CurrentRow Variable
							VariableUtilities.setDynamicVariable(taskTitle + "::"
									+ "CurrentRow", Integer.toString(row));					
								
							//Set CurrentColumn Variable
							VariableUtilities.setDynamicVariable(taskTitle + "::"
									+ "CurrentColumn", Integer.toString(col));
							
							//Set CurrentCellValue Variable
							String ret = csv.getValueAt(row, col).toString();
						
							// Store the variable's value.
							VariableUtilities.setDynamicVariable(taskTitle + "::"
									+ "CurrentCellValue", ret);
						
							//Log output
							logResponseData("Row: " + Integer.toString(row)
									+ " , Column: " + Integer.toString(col)
									+ " , Value: " + ret);					
										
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
		int ret = 0;
		try {
			// Get the variables we need
			filepath = GetVariables.parseVariables(par[1]);
			// A missing or non-numeric row or column number falls back to 1, the first row or
			// column.
			try {
				this.rowNumber = Integer.parseInt(par[2]);
			} catch (RuntimeException ex) {
				this.rowNumber = 1;
			}
			try {
				this.columnNumber = Integer.parseInt(par[3]);
			} catch (RuntimeException ex) {
				this.columnNumber = 1;
			}
			readOption = (par[4]);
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
				// Only "true" in any case gives true. The catch, which yields true, fires only
				// when par[9] is absent.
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
	
	
}
