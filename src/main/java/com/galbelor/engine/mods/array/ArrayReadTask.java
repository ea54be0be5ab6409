/*
 * Reads a single row or a single cell of a delimited array file in the variables folder and
 * publishes it as dynamic variables. run calls runTask, which resets the variables, loads the
 * parameters through loadTaskData and then calls runLoop. runLoop reads the file with CSVApi and
 * publishes the row and column totals. It then walks every row and, in cell mode, every column
 * until it reaches the requested position. exitCode ends as 100 for unreadable parameters, 1 for a
 * missing file or a read failure, otherwise 0.
 */
package com.galbelor.engine.mods.array;

import au.com.bytecode.opencsv.CSVParser;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

public class ArrayReadTask extends Thread {

	private String taskTitle;
	File taskLogFile;
	String header;
	String[] par; // holds the parameter for the task
	
	private String taskType;
	private String arrayName;
	private String readOption;
	private String separatorCharacter;
	private String quoteCharacter;
	private String escapeCharacter;
	private int linesSkipped = 60;
	private boolean ignoreLeadingWhitespace;
	private boolean useStrictQuotes;
	/**
	 * The position to read is 1-based; a row or column outside the array matches nothing, so only
	 * the totals are set and the result is still 0.
	 */
	private int rowNumber = 1;
	private int columnNumber = 1;
	
	public int exitCode = 0;

	public ArrayReadTask(String[] par) {
		this.par = par;
	}

	public void run() {
		runTask(par);
	}

	int runTask(String[] par) {

		exitCode = 0;

		taskType = "TaskTypes.ARRAY_READ";

		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);
		
		// Resetting before the parameters load means a run that stops with 100 leaves zeros and
		// empty strings, not values from an earlier run.
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentRow", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentColumn", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentRowString", "");
		VariableUtilities.setDynamicVariable(taskTitle + "::CurrentCellValue", "");
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalRows", "0");
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalColumns", "0");

		if ((exitCode = loadTaskData(par)) == 100) {
			return exitCode;
		} else {
			// read the requested row or cell from the array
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
			// set and default the Row Number
			try {
				// A value that is not an integer, or a missing element, falls back to row 1; the
				// column number below does the same.
				rowNumber = Integer.parseInt(par[2]);
			} catch (RuntimeException e) {
				rowNumber = 1;
			}
			
			try {
				columnNumber = Integer.parseInt(par[3]);
			} catch (RuntimeException e) {
				columnNumber = 1;
			}
			
			readOption = par[4];
			// These three have no default, and runLoop takes charAt(0), so an empty string throws
			// there and the task returns 1.
			separatorCharacter = par[5];
			quoteCharacter = par[6];
			escapeCharacter = par[7];
			
			try {
				linesSkipped = Integer.parseInt(par[8]);
			} catch (RuntimeException e) {
				linesSkipped = 0;
			}
			try {
				// Boolean(String) is true only for "true" in any letter case and never throws, so
				// the catch default of true applies only when par lacks element 9.
				ignoreLeadingWhitespace = new Boolean (par[9]);
			} catch (Exception e) {
				ignoreLeadingWhitespace = true;
			}
			try {
				useStrictQuotes = new Boolean (par[10]);
			}  catch (Exception e) {
				useStrictQuotes = false;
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
			
			File arrayFile = new File(Paths.VARIABLES_FOLDER + File.separator + arrayName);
			
			if (!arrayFile.exists()) {
				logResponseData("Error: Array File does not exist in variables folder: " + arrayName);
				return 1;
			}

			// read in the file
			CSVApi av = new CSVApi(arrayFile);
			
			av.setEscapeCharacter(escapeCharacter.charAt(0));
			av.setQuoteCharacter(quoteCharacter.charAt(0));
			av.setSeperatorCharacter(separatorCharacter.charAt(0));			
			av.setLinesSkipped(linesSkipped);
			av.setIgnoreLeadingWhitespace(ignoreLeadingWhitespace);
			av.setStrictQuotes(useStrictQuotes);

			try {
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
				// Only "Read Cell" stops on a failed column count; the row mode needs just the row
				// string.
				if (readOption.equals("Read Cell")) return 1;
			}
			
			// Every row is visited although at most one is used; the checks below pick the row
			// equal to rowNumber.
			for (int row = 1; row <= av.getRowCount(); row++) {
				
				// Only the exact text "Read Row" selects row mode; any other readOption reads a
				// single cell.
				if (readOption.equals("Read Row")) {
					
					// only the requested row is read
					if (row==rowNumber) {
						
						new VariableUtilities().setSyncDynamicVariable(taskTitle + "::CurrentRow", Integer.toString(row));
						
						String rowStringValue = av.getRowString(row);
						new VariableUtilities().setSyncDynamicVariable(taskTitle + "::CurrentRowString", rowStringValue);
						
						logResponseData("Row: " + Integer.toString(row) + " , Value: " + rowStringValue);		
						
						CSVParser csvParser = new CSVParser(separatorCharacter.charAt(0), quoteCharacter.charAt(0), escapeCharacter.charAt(0), useStrictQuotes, ignoreLeadingWhitespace);
						try {
							// Parsed values are published as Column1, Column2 and so on. A parse
							// failure is only logged. The line end that getRowString adds is
							// trimmed off first.
							String[] parsedValues = csvParser.parseLine(rowStringValue.trim());
							
							for (int column=0; column < parsedValues.length; column++) {
								// Parsed value 0 becomes Column1, value 1 becomes Column2, and so
								// on.
								new VariableUtilities().setSyncDynamicVariable(taskTitle + "::Column" + Integer.toString(column+1), parsedValues[column]);
							}
							
						} catch (Exception e) {
							Log.debug(e);
						}
					}
					
				} else {
					 
					for (int col=1; col<=av.getColumnCount(); col++) {

						// Cell mode also publishes the whole row string, so CurrentRowString is
						// set in both modes.
						if (row==rowNumber && col==columnNumber) {
							
						VariableUtilities.setDynamicVariable(taskTitle + "::CurrentRow", Integer.toString(row));
						VariableUtilities.setDynamicVariable(taskTitle + "::CurrentColumn", Integer.toString(col));
						
						String rowStringValue = av.getRowString(row);
						new VariableUtilities().setSyncDynamicVariable(taskTitle + "::CurrentRowString", rowStringValue);
						
						String cellStringValue = av.getValueAt(row, col).toString();
						VariableUtilities.setDynamicVariable(taskTitle + "::CurrentCellValue", cellStringValue);
						
						logResponseData("Row: " + Integer.toString(row) + " , Column: " + Integer.toString(col) + " , Value: " +cellStringValue);
						
						}
					}
				}

			}
			
		} catch (Exception e) {
			Log.debug(e);
			// Any exception from reading the file or a cell ends the task with 1, and variables
			// already set keep their values.
			return 1;
		}
		return 0;
	}
	

}
