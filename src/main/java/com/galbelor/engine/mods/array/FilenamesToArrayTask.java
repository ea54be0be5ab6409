/*
 * Splits a filenames string, taken from a task variable, into tokens and writes each token as a
 * new row of a CSV array file in the variables folder. run calls runTask, which builds the log
 * header, parses parameters with loadTaskData and then runs runLoop. exitCode is 0 on success, 1
 * if writing fails and 100 when parameters are missing.
 */
package com.galbelor.engine.mods.array;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.StringTokenizer;

public class FilenamesToArrayTask extends Thread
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
	private String arrayName;
	String header;
	File taskLogFile;
	
	public FilenamesToArrayTask(String[] par) 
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
		
		taskType = "TaskTypes.FILENAMES_TO_ARRAY";
		taskTitle = par[0];

		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		
		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = runLoop();
		return exitCode;
	}
	
	private int runLoop()
	{
		int result = 0;
		
		// Set to 0 first so the variable exists even when the work below fails.
		VariableUtilities.setDynamicVariable(taskTitle+"::TotalRows", Integer.toString(0));
		
		try
		{
			File file = new File(Paths.VARIABLES_FOLDER+File.separator+arrayName);
			
			// Deleting an existing file means the rows go into a fresh array rather than being
			// added to the old rows.
			if (file.exists()) file.delete();

			CSVApi csv = new CSVApi(file);
			csv.setEscapeCharacter(escapeCharacter.charAt(0));
			csv.setQuoteCharacter(quoteCharacter.charAt(0));
			csv.setSeperatorCharacter(separatorCharacter.charAt(0));
			csv.setLinesSkipped(linesSkipped);
			csv.setIgnoreLeadingWhitespace(ignoreLeadingWhitespace);
			csv.setStrictQuotes(useStrictQuotes);

			// StringTokenizer treats '^' and '#' each as a separate delimiter and skips runs of
			// them, so "#a^#b" yields the tokens a and b and total becomes 2.
			StringTokenizer st = new StringTokenizer(variableName,"^#");
			
			int total=0;

			while (st.hasMoreTokens()) 
			{
				total+=1;
				String tok=st.nextToken();
				if (tok.length()>0)
				{
					csv.AddRow(tok);
					logResponseData("New row added: "+tok);
				}
			}
			
			VariableUtilities.setDynamicVariable(taskTitle+"::TotalRows", Integer.toString(total));
			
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
				variableName = GetVariables.getTaskVariableValue(par[1]);
				arrayName = par[2];
				separatorCharacter = par[3];
				quoteCharacter = par[4];
				escapeCharacter = par[5];

				try
				{
					// A missing seventh entry also lands in this catch, since the index exception
					// is a RuntimeException.
					linesSkipped = Integer.parseInt(par[6]);
				}
				catch (RuntimeException re)
				{
					linesSkipped = 0;
				}
				try
				{
					// Only text equal to "true", ignoring case, gives true; the catch is reached
					// only when the entry is missing, which gives true.
					ignoreLeadingWhitespace = new Boolean(par[7]);
				}
				catch (Exception e)
				{
					ignoreLeadingWhitespace = true;
				}
				try
				{
					useStrictQuotes = new Boolean(par[8]);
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
