package com.galbelor.engine.mods.database;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBStoredProcedureTask extends Thread
{
	boolean type = false; // True then result set;false then update count

	public int exitCode = 0;

	String taskType;

	String taskTitle;

	File taskLogFile;

	private String procedureName;

	private String parameters;

	private String dir;

	private String file;

	private String append;

	private String className;

	private String url;

	boolean authorize;

	private String username;

	private String password;

	private String columnSeparator;

	String header;

	int taskGlobal;

	String[] par;

	Connection conn;

	String report;

	public DBStoredProcedureTask(String[] par)
	{
		this.par = par;
	}

	public void run()
	{
		dbStoredProcedureTask(par);
	}

	/**
	 * Connects to a database server and calls a stored procedure.
	 * 
	 * Parameters:
	 * 
	 * <pre>
	 *  0 - Title          - <i>the title of the task</i> 
	 *  1 - Procedure Name - <i>the name of the stored procedure, variables are parsed</i> 
	 *  2 - Directory      - <i>the folder to store output</i> 
	 *  3 - File Name      - <i>the name of the output file, variables are parsed</i> 
	 *  4 - Append Code    - <i>the appending code for the file, variables are parsed</i> 
	 *  5 - Class Name     - <i>the driver class name, or "access"</i> 
	 *  6 - URL            - <i>the JDBC url</i> 
	 *  7 - Authorize      - <i>"true" to connect with user name and password</i> 
	 *  8 - User Name      - <i>the user name</i> 
	 *  9 - Password       - <i>the user password, encoded if it starts with "***"</i> 
	 * 10 - Parameters     - <i>comma separated procedure parameters, variables are parsed</i>
	 * 11 - Column Delim   - <i>the value to separate columns, tab if empty</i>
	 * </pre>
	 **/
	int dbStoredProcedureTask(String[] par)
	{
		exitCode = 0;
		taskType = "TaskTypes.DATABASE_STORED_PROCEDURE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// A return of 100 means the parameters could not be loaded. exitCode keeps that value and
		// no connection is attempted.
		if ((exitCode = loadTaskData(par)) != 100)
		{
			// Cleared so that a failed call leaves an empty report rather than stale text.
			report = "";
			conn = connectToDBServer();
			if (conn == null)
			{
				logResponseData(DBConnection.message);
				exitCode = 1;
			}
			else
			{
				// outputData follows only a successful executeSQL, so a failure keeps its code and
				// the last output file. It may overwrite the exit code with -100 when the output
				// differs from the existing file, or with 4 when writing fails.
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
			procedureName = par[1];
			
			/** Check for variable */
			procedureName = GetVariables.parseVariables(procedureName);

			dir = par[2];

			file = par[3];
			file = GetVariables.parseVariables(file);

			append = par[4];
			append = GetVariables.parseVariables(append);
			
			
			className = par[5];
			url = par[6];
			// Only the exact string "true" turns on user name and password authentication.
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
            parameters = par[10];
            // An empty string after variable parsing means the procedure is called without a
            // parameter list.
            parameters = GetVariables.parseVariables(parameters);
			columnSeparator = par[11];
			// An empty delimiter defaults to a tab.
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
			
			// With no file name, the output is written to a file named after the task title.
			if (file.equals(""))
			{
				file = taskTitle;
			}
			
			file = AppendFilenameCode.appendToFilename(file, append);
			
			String filePath = dir + File.separator + file;
			
			/** Marks the file ready to be overwritten. */
			File tempFile = new File(filePath);
			// When no earlier output file exists, nothing is compared and the exit code from
			// executeSQL stands.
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
					// Trimming both texts and rejoining the file lines with Paths.line means only
					// content differences set -100.
					String s1 = report1.trim();
					String s = report.trim();
					if (!s.equals(s1))
					{
						exitCode = -100;
					}
				}
			}
			tempFile.delete();
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile)))
			{
				bw.write(report, 0, report.length());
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
	 * Calls the stored procedure on the connected database.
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
			  // JDBC escape syntax for a call. With no parameters this becomes "{call name}", with
			  // no parentheses.
			  String sql = "{call " + procedureName +"}";
			  ArrayList<?> tokens = new ArrayList<>();
			  if(parameters.length()> 0){
				  tokens = UtilityMethods.getTokens(parameters, ",");
				  // One placeholder per token. For example, three tokens give "{call
				  // name(?,?,?)}". The loop starts at 1 because the first "?" is already written.
				  sql = "{call " + procedureName + "(?";
				  for(int t = 1; t < tokens.size(); t++){
					  sql += ",?";
				  }
				  sql += ")}";
			  }
			  CallableStatement st = conn.prepareCall(sql);
			  
			  //Add parameters...
			  if(parameters.length()> 0){
				  for(int t = 0; t < tokens.size(); t++){
					  // Every parameter is bound as a string. JDBC parameter indexes start at 1,
					  // hence t+1.
					  st.setString(t+1, tokens.get(t).toString());
				  }
			  }
			  
			  // type is true when the first result is a result set. The later file comparison
			  // depends on it.
			  type = st.execute();
			  if (type)
			  {
				 ResultSet rs = st.getResultSet();
				 ResultSetMetaData rsmeta = rs.getMetaData();
				 int columns = rsmeta.getColumnCount();
				 // All but the last column end with the separator, and the last ends with
				 // Paths.line. For example, two columns give "x<sep>y<line>".
				 int cols = columns - 1;
				 while(rs.next()){
					 rows++;
					 // At most 1,000,000 rows are written. rows is incremented before this test.
					 if(rows > 1000000){
						 rows--;
						 break;
					 }
					 else {
						 String temp = null;
						 for(int i = 1; i <= cols; i++){
							 temp = rs.getString(i);
							 if(temp!= null){
								 bufferText = bufferText.append(temp + columnSeparator);
							 }
							 else {
								 // A SQL NULL is written as the text "null".
								 bufferText = bufferText.append("null" + columnSeparator);
							 }
						 }
						 temp = rs.getString(columns);
						 if(temp!= null){
							 bufferText = bufferText.append(temp + Paths.line);
						 }
						 else {
							 bufferText = bufferText.append("null" + Paths.line);
						 }
					 }
				 }
				logResponseData(Messages.getString("DBSelectTask.maxRowsMsg") + " = " + Integer.toString(rows));
				report =bufferText.toString();
				// Stores the row count in the dynamic variable "<title>::Rows".
				VariableUtilities.setDynamicVariable(taskTitle + "::Rows", Integer.toString(rows));
				rs.close();
			}
			if (!type)
			{
				// The update count is the number of rows the procedure changed, or -1 when the
				// driver reports no further result.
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
