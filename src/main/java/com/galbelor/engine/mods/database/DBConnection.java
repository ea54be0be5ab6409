package com.galbelor.engine.mods.database;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection
{

	/**
	 * Holds the outcome text of the most recent getConnection or closeConnection call. It is
	 * static, so every caller shares it and the last call overwrites it.
	 */
	public static String message;

	public static String line = Paths.line;

	/**
	 * Gets a connection to the specified database.
	 * 
	 * @param className - The name of the driver class, or "access" for the JDBC-ODBC bridge.
	 * @param url - The JDBC URL to use for the connection.
	 * @param authorize - Whether to connect with user name and password.
	 * @param user - The user on the database.
	 * @param password - A valid user password.
	 * @return The connection, or null if the driver could not be loaded or the connection failed.
	 */
	public static Connection getConnection(String className, String url, boolean authorize, String user, String password)
	{
		Connection conn = null;

		/** Load the data base driver. */
		try
		{
			String temp = className;
			// The check ignores case, so "Access" or "ACCESS" also select the JDBC-ODBC bridge
			// driver. className must not be null.
			if (temp.toLowerCase().equals("access"))
			{
				temp = "sun.jdbc.odbc.JdbcOdbcDriver";
			}
			Class.forName(temp);
		}
		catch (ClassNotFoundException cnfe)
		{
			
			Log.debug(cnfe);
			
			message = Messages.getString("DBConnection.failLoadDrivMsg") + line + Messages.getString("DBConnection.driDebug1Msg") + line + Messages.getString("DBConnection.driDebug2Msg") + line + Messages.getString("DBConnection.driDebug3Msg") + line
							+ Messages.getString("DBConnection.driDebug4Msg");
			// conn is still null here, so callers test for null and read message for the reason.
			return conn;
		}

		try
		{
			/** Make the connection to the database server. */
			String s = user.trim();
			// user is trimmed before this check, so it must be non-null even when authorize is
			// false.
			if (!authorize)
			{
				conn = DriverManager.getConnection(url);
			}
			else
			{
				conn = DriverManager.getConnection(url, s, password);
			}
			message = Messages.getString("DBConnection.succMsg");
		}
		catch (SQLException se)
		{
			Log.debug(se);
			
			message = se.getMessage();
		}
		return conn;
	}

	
	public String getMessage()
	{
		return message;
	}


	/**
	 * Closes a specified database connection.
	 * 
	 * @param conn - The connection to close; may be null.
	 * @return A boolean indicating whether the operation was successful.
	 */
	public static boolean closeConnection(Connection conn)
	{
		boolean result = false;
		try
		{
			// A null connection counts as success: message and result are set as if it had been
			// closed.
			if (conn != null)
			{
				conn.close();
			}
			message = Messages.getString("DBConnection.closeConnMsg");
			result = true;
		}
		catch (SQLException se)
		{
			Log.debug(se);
			
			message = se.getMessage();
		}
		return result;
	}

}
