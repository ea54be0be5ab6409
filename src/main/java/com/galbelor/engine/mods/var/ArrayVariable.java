/*
 * Stores a two-dimensional array of strings as a CSV file in the variables folder, one record per
 * row, and reads or changes it through opencsv. Reads and writes open the file anew each time, so
 * no row data is kept in memory between calls. getValueAt and setValueAt first call getRowCount
 * and getColumnCount, which rescan the file, to check bounds. Rows and columns are numbered from
 * 1. The synchronized methods lock only callers that share the same instance.
 */
package com.galbelor.engine.mods.var;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ArrayVariable {
	private String columnSeparator = ",";
	private File arrayFile = null;

	/**
	 * Uses the array name directly as a file name in the variables folder and creates an empty
	 * file if none exists. A failed create is only logged, so later reads meet a missing file and
	 * return their empty results.
	 */
	public ArrayVariable(String arrayName) {
		arrayFile = new File(Paths.VARIABLES_FOLDER + File.separator + arrayName);
		if (!arrayFile.exists())
			try {
				arrayFile.createNewFile();
			} catch (IOException e) {
				Log.log(Log.debug, "Failed to create ArrayFile: " + arrayFile.getAbsolutePath());
			}
	}	

	/**
	 * Returns the cell as text, or a message string when the position is out of range, so callers
	 * cannot tell an error from a cell that holds that text. The column bound is checked against
	 * the first record, then again against the chosen row. A row of 0 or below matches no record
	 * and gives the empty string. For example, row 2, column 3 on a file whose second record is
	 * a,b,c returns c.
	 */
	public synchronized String getValueAt(int rowIndex, int columnIndex) {
		int row = rowIndex;
		int col = columnIndex;
		String s = "";
		if (row > getRowCount())
			s = "Invalid row. Total rows = " + Integer.toString(getRowCount());
		else if (col > getColumnCount())
			s = "Invalid column. Total columns = " + Integer.toString(getColumnCount());
		else {
			CSVReader reader = null;
			try {
				reader = new CSVReader(new FileReader(arrayFile));
				String[] nextLine;
				int counter = 0;
				// counter is the 1-based record number, and reading continues to the end even
				// after the row is found.
				while ((nextLine = reader.readNext()) != null) {
					counter++;
					if (counter == row) {
						// Catches rows shorter than the first record and columns below 1.
						if (nextLine.length < col || col < 1)
							s = "no column element found";
						else
							s = nextLine[col - 1].toString();
					}
				}
				reader.close();
			} catch (FileNotFoundException e) {
				Log.debug(e);
			} catch (IOException e) {
				Log.debug(e);
			} finally { 
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
					// Ignore
				}	
			}
		}
		return s;
	}

	public synchronized boolean addRow(String[] items) {
		CSVApi csv = new CSVApi(arrayFile);
		return csv.AddRow(items);
	}

	/**
	 * Copies the whole file to a temp file with one cell replaced, then swaps it in for the
	 * original, since a CSV cell cannot be changed in place. Past the counts it returns false and
	 * leaves the file alone. A column below 1 or past the end of the chosen row throws inside the
	 * loop, which is caught and also gives false.
	 */
	public synchronized boolean setValueAt(int rowIndex, int columnIndex, String value) {
		int row = rowIndex;
		int col = columnIndex;
		boolean b = true;
		if (row > getRowCount()) {
			Log.log(Log.out, "Cannot set row number:" + row + ", Total rows = " + Integer.toString(getRowCount()));
			Log.log(Log.debug, "Cannot set row number:" + row + ", Total rows = " + Integer.toString(getRowCount()));
			b = false;
		} else if (col > getColumnCount()) {
			Log.log(Log.out, "Cannot set col number:" + col + ", Total cols = " + Integer.toString(getColumnCount()));
			Log.log(Log.debug, "Cannot set col number:" + col + ", Total cols = " + Integer.toString(getColumnCount()));
			b = false;
		} else {
			File tempFile = null;
			try {
				// The temp file is made next to the array file, so the later rename stays within
				// one folder.
				tempFile = File.createTempFile(arrayFile.getName(), ".tmp", arrayFile.getParentFile());
			} catch (IOException ioe) {
				b = false;
				Log.debug(ioe);
				Log.log(Log.out, "Cannot create tempFile for:" + arrayFile.getName());
				Log.log(Log.debug, "Cannot create tempFile for:" + arrayFile.getName());
				return false;
			}

			CSVWriter writer = null;
			CSVReader reader = null;
			try {
				writer = new CSVWriter(new FileWriter(tempFile, false));
				reader = new CSVReader(new FileReader(arrayFile));
				String[] nextLine;
				int counter = 0;
				while ((nextLine = reader.readNext()) != null) {
					counter++;
					if (counter == row)
						nextLine[(col - 1)] = value;
					writer.writeNext(nextLine);
				}
				writer.close();
				reader.close();
				b = true;
			} catch (Exception e) {
				Log.debug(e);
				b = false;
			} finally {
				try {
					if (reader != null)
						reader.close();
					if (writer != null)
						writer.close();
					// The original is replaced only after a full copy; on failure the partial temp
					// file is removed and the original is kept.
					if (b) {
						if (!arrayFile.delete())
							Log.log(Log.debug, "Failed to delete array file: " + arrayFile.getName());
						if (!tempFile.renameTo(arrayFile))
							Log.log(Log.debug, "Failed to create array file: " + arrayFile.getName());
					} else if (!tempFile.delete())
						Log.log(Log.debug, "Failed to delete temp file: " + tempFile.getName());
				} catch (Exception e) {
					Log.debug(e);
				}
			}
		}
		return b;
	}

	/**
	 * Counts records as opencsv parses them, so a quoted field that spans lines counts once. A
	 * missing or unreadable file gives 0.
	 */
	public int getRowCount() {
		int totalRows = 0;
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(arrayFile));
			while (reader.readNext() != null)
				totalRows++;
			reader.close();
		} catch (FileNotFoundException e) {
			Log.debug(e);
			totalRows = 0;
		} catch (IOException e) {
			Log.debug(e);
			totalRows = 0;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				Log.debug(e);
			}
		}
		return totalRows;
	}
	
	/**
	 * Takes the width of the first record only. On an empty file readNext returns null, the length
	 * access throws, and 0 is returned.
	 */
	public int getColumnCount() {
		int totalColumns = 0;
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(arrayFile));
			String[] nextLine;
			try {
				nextLine = reader.readNext();
				totalColumns = nextLine.length;
			} catch (Exception e) {
				Log.debug(e);
			}
			reader.close();
		} catch (FileNotFoundException e) {
			Log.debug(e);
		} catch (IOException e) {
			Log.debug(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				Log.debug(e);
			}
		}
		return totalColumns;
	}
	
	public void setColumnSeparator(String value) {
		this.columnSeparator = value;
	}

	public String getColumnSeparator() {
		return this.columnSeparator;
	}

	/**
	 * Returns true when there was no file to delete and false when deletion fails. Afterwards both
	 * counts return 0.
	 */
	public boolean clearArray() {
		boolean b = true;
		if (arrayFile.exists())
			try {
				b = arrayFile.delete();
			} catch (Exception e) {
				Log.debug(e);
				b = false;
			}			
		return b;
	}
}
