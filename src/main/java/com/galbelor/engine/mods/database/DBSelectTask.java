package com.galbelor.engine.mods.database;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DBSelectTask extends Thread
{
	boolean type = false; // True then result set;false then update count

	public int exitCode = 0;

	String taskType;

	String taskTitle;

	File taskLogFile;

	String sql;

	String dir;

	String file;

	String append;

	String className;

	String url;

	boolean authorize;

	String username;

	String password;

	String columnSeparator;

	String header;

	int taskGlobal;

	String[] par;

	Connection conn;

	String report;

	public DBSelectTask(String[] par)
	{
		this.par = par;
	}

	public void run()
	{
		dbSelectTask(par);
	}

	/**
	 * Connects to a database server and executes a SQL command.
	 * 
	 * Parameters:
	 * 
	 * <pre>
	 *  0 - Title        - <i>the title of the task</i> 
	 *  1 - Sql          - <i>the SQL script, variables are parsed</i> 
	 *  2 - Directory    - <i>the folder to store output</i> 
	 *  3 - File Name    - <i>the name of the output file, variables are parsed</i> 
	 *  4 - Append Code  - <i>the appending code for the file, variables are parsed</i> 
	 *  5 - Class Name   - <i>the driver class name, or "access"</i> 
	 *  6 - URL          - <i>the JDBC url</i> 
	 *  7 - Authorize    - <i>"true" to connect with user name and password</i> 
	 *  8 - User Name    - <i>the user name</i> 
	 *  9 - Password     - <i>the user password, encoded if it starts with "***"</i> 
	 * 10 - Column Delim - <i>the value to separate columns, tab if empty</i>
	 * </pre>
	 **/
	int dbSelectTask(String[] par)
	{
		exitCode = 0;
		taskType = "TaskTypes.DATABASE_SELECT";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// loadTaskData returns 100 when a parameter is missing or cannot be read. exitCode then
		// stays 100 and no connection is attempted.
		if ((exitCode = loadTaskData(par)) != 100)
		{
			// Reset so that a failed executeSQL leaves an empty report rather than one from an
			// earlier run.
			report = "";
			conn = connectToDBServer();
			if (conn == null)
			{
				logResponseData(DBConnection.message);
				exitCode = 1;
			}
			else
			{
				// outputData runs only after a successful executeSQL, so a failure keeps its code
				// and the last output file. It may replace the exit code with -100 (output
				// changed) or 4 (write failed).
				exitCode = executeSQL();
				if (exitCode == 0)
				{
					outputData();
				}
				DBConnection.closeConnection(conn);
			}
		}
		return exitCode;
	}

	int loadTaskData(String[] par)
	{
		int result = 0;
		
		try
		{
			sql = par[1];
			/** Check for variable */
			sql = GetVariables.parseVariables(sql);

			dir = par[2];

			file = par[3];
			file = GetVariables.parseVariables(file);

			append = par[4];
			append = GetVariables.parseVariables(append);
			
			
			className = par[5];
			url = par[6];
			// Only the exact lowercase "true" enables authorization. Any other value connects
			// without user name and password.
			if (par[7].equals("true"))
			{
				authorize = true;
			}
			else
			{
				authorize = false;
			}
			username = par[8];
            password = par[9];
            if (password.startsWith("***"))
            {
            	password = PasswordEncDec.decodePassword(password);
            }
			columnSeparator = par[10];
			// An empty delimiter falls back to a tab character.
			if (columnSeparator.length() == 0)
			{
				columnSeparator = "\t";
			}
			return result;
		}
		catch (Exception e)
		{
			Log.debug(e);
			result = 100;
		}
		return result;
	}

	Connection connectToDBServer()
	{
		Connection conn = null;
		try
		{
			conn = DBConnection.getConnection(className, url, authorize, username, password);
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(DBConnection.message);
		}
		return conn;
	}

	void outputData()
	{
		try
		{
			
			// With no file name, the task title is used as the output file name.
			if (file.equals(""))
			{
				file = taskTitle;
			}
			
			file = AppendFilenameCode.appendToFilename(file, append);
			
			String filePath = dir + File.separator + file;
			
			/** Marks the file ready to be overwritten. */
			File tempFile = new File(filePath);
			// The comparison only happens when a previous output file exists. A first run keeps
			// whatever code executeSQL returned.
			if (tempFile.isFile())
			{
				if (type)
				{
					/**
					 *  "true" is only returned if a result set is produced.
                     *  If they are updates then the delta is only output once
                     *  per message. So output file check only works if resultset
                     *  is generated.
                     */
					String report1 = "";
					BufferedReader br = new BufferedReader(new FileReader(tempFile));
					String line = "";
					while ((line = br.readLine()) != null)
					{
						report1 = report1.concat(line);
						report1 = report1.concat(Paths.line);
					}
					br.close();
					// Both sides are trimmed, and the file is rejoined with Paths.line, so leading
					// and trailing whitespace does not count as a change.
					String s1 = report1.trim();
					String s = report.trim();
					if (!s.equals(s1))
					{
						exitCode = -100;
					}
				}
			}
			tempFile.delete();
			BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
			try
			{
				bw.write(report, 0, report.length());
			}
			finally
			{
				bw.close();
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getMessage());
			exitCode = 4;
		}
	}

	void logResponseData(String message)
	{
		String s = header + message;
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	/**
	 * Sends the SQL command to the connected database.
	 * 
	 * @return Returns the exitCode:
	 *         <ul>
	 *         <li><b>0</b> - Command was successful.</li>
	 *         <li><b>2</b> - A SQL exception occurred. See message for details.</li>
	 *         <li><b>3</b> - An unexpected error occurred. See message for
	 *         details.</li>
	 *         </ul>
	 */
	int executeSQL()
	{
		int rows = 0;
		int exitCode = 0;
		StringBuffer bufferText = new StringBuffer("");
		try
		{
			Statement st = conn.createStatement();
			// type is true when the first result is a result set and false when it is an update
			// count. outputData reads it to decide whether to compare files.
			type = st.execute(sql);

			if (type)
			{
				ResultSet rs = st.getResultSet();
				ResultSetMetaData rsmeta = rs.getMetaData();
				int columns = rsmeta.getColumnCount();
				// The last column is written apart so each row ends with Paths.line instead of a
				// separator. For example, three columns give "a<sep>b<sep>c<line>".
				int cols = columns - 1;
				while (rs.next())
				{
					rows++;
					// Output is capped at 1,000,000 rows. The counter is incremented before the
					// check.
					if (rows > 1000000)
					{
						rows--;
						break;
					}
					else
					{
						String temp = null;
						for (int i = 1; i <= cols; i++)
						{
							temp = rs.getString(i);
							if (temp != null)
							{
								bufferText = bufferText.append(temp + columnSeparator);
							}
							else
							{
								// SQL NULL values are written as the literal text "null".
								bufferText = bufferText.append("null" + columnSeparator);
							}
						}
						temp = rs.getString(columns);
						if (temp != null)
						{
							bufferText = bufferText.append(temp + Paths.line);
						}
						else
						{
							bufferText = bufferText.append("null" + Paths.line);
						}
					}
				}
				rs.close();
				logResponseData(Messages.getString("DBSelectTask.maxRowsMsg") + " = " + Integer.toString(rows));
				report = bufferText.toString();
				// Publishes the row count as the dynamic variable "<title>::Rows" for later tasks.
				VariableUtilities.setDynamicVariable(taskTitle + "::Rows", Integer.toString(rows));
			}
			if (!type)
			{
				// Used when the first result is not a result set. This is the number of rows
				// changed, or -1 when the driver reports no further result.
				int retRows = st.getUpdateCount();
				report = Messages.getString("DBSelectTask.rowsChangMsg") + " = " + Integer.toString(retRows);
				logResponseData(report);
				VariableUtilities.setDynamicVariable(taskTitle + "::Rows", Integer.toString(retRows));
			}
			st.close();
		}
		catch (SQLException se)
		{
			Log.debug(se);
			logResponseData(se.getMessage());
			exitCode = 2;
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getMessage());
			exitCode = 3;
		}
		return exitCode;
	}

}
