/*
 * Reads one column of a CSV array file from the variables folder, joins its values into one
 * filenames string and stores it in a named variable. run calls runTask, which builds the log
 * header, parses parameters with loadTaskData and then calls runLoop. exitCode ends as 0 on
 * success, 1 when the file or its data can't be read, and 100 when parameters are bad.
 */
package com.galbelor.engine.mods.array;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

public class ArrayToFilenamesTask extends Thread
{
	public int exitCode = 0;

	private String quoteCharacter;
	private String escapeCharacter;
	private String separatorCharacter;
	private boolean ignoreLeadingWhitespace;
	private boolean useStrictQuotes;
	String[] par;

	private int linesSkipped = 60;
	private String taskTitle;
	private String taskType;
	private String variableName;
	private int columnNumber = 1;
	private String arrayName;
	String header;
	File taskLogFile;

	public ArrayToFilenamesTask(String[] par)
	{
		this.par = par;
	}

	public void run()
	{
		runTask(par);
	}

	int runTask(String[] par)
	{
		exitCode = 0;
		
		taskType = "TaskTypes.ARRAY_TO_FILENAMES";
		taskTitle = par[0];

		// The header is built before loadTaskData runs so that its error messages already carry
		// the task type and title.
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = runLoop();
		return exitCode;
	}

	private int runLoop()
	{
		// Starting at 1 makes every early return below report failure; only a full pass sets 0.
		int result = 1;
		try
		{
			File file = new File(Paths.VARIABLES_FOLDER + File.separator + arrayName);

			if (!file.exists())
			{
				logResponseData("Error: Array File does not exist in variables folder: " + arrayName);
				return result;
			}

			CSVApi csv = new CSVApi(file);
			// Each setting is the first character of its parameter, so an empty string throws here
			// and the outer catch returns 1.
			csv.setEscapeCharacter(escapeCharacter.charAt(0));
			csv.setQuoteCharacter(quoteCharacter.charAt(0));
			csv.setSeperatorCharacter(separatorCharacter.charAt(0));
			csv.setLinesSkipped(linesSkipped);
			csv.setIgnoreLeadingWhitespace(ignoreLeadingWhitespace);
			csv.setStrictQuotes(useStrictQuotes);

			try
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalRows", Integer.toString(csv.getRowCount()));
				logResponseData("Total Rows = " + Integer.toString(csv.getRowCount()));
			}
			catch (Exception e)
			{
				Log.debug(e);
				logResponseData("ERROR: Failed to get Row count.");
				return result;
			}
			
			try
			{
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalColumns", Integer.toString(csv.getColumnCount()));
			}
			catch (Exception e)
			{
				Log.debug(e);
				logResponseData("ERROR: Failed to get Column count.");
				return result;
			}
			
			// Values are joined with "#" before the first and "^#" before each later one, so
			// column values a and b give "#a^#b".
			String filename = "";
			// add the column data
			for (int i = 1; i <= csv.getRowCount(); i++)
			{
				
				// Rows are read from 1 to getRowCount inclusive; a null cell makes toString throw,
				// ending with 1.
				String col = csv.getValueAt(i, columnNumber).toString();

				if (filename.length() == 0)
				{
					filename += "#" + col;
				}
				else
				{
					filename += "^#" + col;
				}
				
			}

			logResponseData("Filename(s) = " + filename);
			VariableUtilities.setDynamicVariable(variableName, filename);
			result = 0;
		}
		catch (Exception e)
		{
			Log.debug(e);
			result = 1;
		}
		
		return result;
	}

	int loadTaskData(String[] par)
	{
		int result = 0;
		try
		{
			// A par with fewer than three entries throws here and the outer catch returns 100.
			arrayName = GetVariables.parseVariables(par[1]);
			variableName = par[2];
			try
			{
				columnNumber = Integer.parseInt(par[3]);
			}
			catch (Exception e)
			{
				logResponseData("invalid column number specified: " + par[3]);
				return 100;
			}
			separatorCharacter=par[4];
			quoteCharacter=par[5];
			escapeCharacter=par[6];
			// A missing eighth entry throws an index exception, which is a RuntimeException, so it
			// also leaves 0.
			try
			{
				// Text that is not a number falls back to 0.
				linesSkipped = Integer.parseInt(par[7]);
			}
			catch (RuntimeException re)
			{
				linesSkipped = 0;
			}
			try
			{
				// new Boolean gives true only for "true" in any case; the catch is reached only
				// when the entry is missing, which gives true.
				ignoreLeadingWhitespace = new Boolean(par[8]);
			}
			catch (Exception e)
			{
				ignoreLeadingWhitespace = true;
			}
			try
			{
				useStrictQuotes = new Boolean(par[9]);
			}
			catch (Exception e)
			{
				useStrictQuotes = false;
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
			result = 100;
		}
		
		return (result);
	}

	void logResponseData(String message)
	{
		message = header + message;
		Log.log(Log.out, message);
		if (taskLogFile != null)
			Log.log(taskLogFile, message);
	}
}
