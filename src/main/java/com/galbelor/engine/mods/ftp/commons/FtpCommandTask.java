/*
 * Runs a scripted FTP session on its own thread. run hands the parameter array to ftpCommandTask,
 * which builds the log prefix and task log file, loads connection details with loadTaskData, and
 * then executes the script in ftpCommands. The script is split on "*EOL*". Lines starting with
 * "$$" are handled locally (login, local directory, transfers, deletes, site commands), and any
 * other line is sent to the server unchanged. Each reply is stored in dynamic variables named
 * after the task title. Return codes: 0 done, 1 exception, 2 connection refused, 3 bad local
 * directory, 4 unknown "$$" command, 100 bad parameters.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpCommandTask extends Thread
{
	/**
	 * Expected layout: 0 task title, 1 host (variables expanded), 2 port, 3 password, 4 command
	 * script, 5 profile name (empty means connect directly).
	 */
	String[] par;
	
	String taskType;

	String taskTitle;

	String header;

	String host, port, password, profile, commands;

	File taskLogFile;

	FTPClient ftp;

	/**
	 * Holds the result of ftpCommandTask, so a caller can read it once the thread has finished.
	 */
	public int exitCode;

	@Override
	public void run()
	{
		ftpCommandTask(par);
	}
	
	public FtpCommandTask(String[] par)
	{
		this.par = par;
	}
	
	int ftpCommandTask(String[] par)
	{
		exitCode = 0;
		taskType = Messages.getString("TaskTypes.FTP_COMMAND");

		taskTitle = par[0];

		// The header must be set before loadTaskData, because logResponseData prefixes every line
		// with it, including load errors.
		header = taskType + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator
				+ taskTitle);

		exitCode = loadTaskData(par);

		// A load failure stops here, so no connection is attempted.
		if (exitCode == 100) //loading task details failed
			return exitCode;

		exitCode = ftpCommands();

		return exitCode;
	}

	// Loads taskdetails if loading fails it returns 100 else 0
	int loadTaskData(String[] parameters)
	{
		// A missing array entry or a decode failure is caught below and turned into 100.
		int errorCode = 0;

		try
		{
			host = GetVariables.parseVariables(parameters[1]);
			port = parameters[2];

			password = parameters[3];

			// A password beginning with "***" is treated as encoded and decoded; any other value
			// is used as given.
			if (password.startsWith("***"))
				password = PasswordEncDec.decodePassword(password);

			commands = parameters[4];
			profile = parameters[5];
		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			errorCode = 100;
		}
		return errorCode;
	}

	/**
	 * Each message goes to both the general output log and this task's own log file, behind the
	 * header.
	 */
	void logResponseData(String responseData)
	{
		String logData = header + responseData;

		Log.log(Log.out, logData);
		Log.log(taskLogFile, logData);
	}

	int ftpCommands()
	{
		int errorCode = 0;

		String command, user, pwd, filename, localDir = "", remotePath, filter, localPath, reply = "";

		ArrayList<?> commandList, tokens;

		try
		{

			commandList = UtilityMethods.getTokens(commands, "*EOL*");

			// sets reset response variable value to blank

			for (int cmdIndex = 0; cmdIndex < commandList.size(); cmdIndex++)
			{

				// Clears every numbered Response variable up front, counting from 1 (the third
				// line maps to "<title>::Response3"). This keeps values from an earlier run out of
				// the variables for blank lines and for lines never reached after an early return.
				VariableUtilities.setDynamicVariable(taskTitle + "::Response"
								+ Integer.toString(cmdIndex + 1), "");

			}

			logResponseData(Messages.getString("FtpCommandTask.conWaitMsg"));

			// With a profile, FtpConnect supplies the connection and null means failure. Otherwise
			// a direct connection is opened with a 60-second data timeout, and a greeting that is
			// not a positive completion ends the task with 2.
			if (profile.length() > 0)
			{ // profile used. read details from profile
				ftp = new FtpConnect().connect(profile, taskLogFile);

				if (ftp == null)
				{
					logResponseData("Failed to connect to Server");
					return 2;
				}
			}
			else
			{

				ftp = new FTPClient();
				ftp.setDataTimeout(60000);

				ftp.connect(host, Integer.parseInt(port));

				logResponseData(ftp.getReplyString());

				if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				{
					ftp.logout();
					ftp.disconnect();
					exitCode = 2;
					return 2;
				}

			} // Connection established

			// Local transfers resolve against the user's home directory until a $$LCD changes it.
			localDir = System.getProperty("user.home");

			logResponseData(Messages.getString("FtpCommandTask.locDirMsg")
					+ localDir
					+ Messages.getString("FtpCommandTask.setLocDirMsg"));

			for (int cmdIndex = 0; cmdIndex < commandList.size(); cmdIndex++)
			{

				// Custom commands other than $$SITECOMMAND never set reply, so their Response
				// variable stays blank.
				reply = "";

				command = commandList.get(cmdIndex).toString().trim();

				if (!command.equals(""))
				{
					// Variables are expanded before logging and dispatch, so the log shows the
					// expanded command.
					command = GetVariables.parseVariables(command);
					logResponseData(command);

					if (command.startsWith("$$")
							)
					{ // custom commands
						// Arguments follow the command name, separated by "::". For example,
						// "$$LOGIN::user::$PASSWORD$" gives user "user" and, after substitution,
						// the task's own password.
						tokens = UtilityMethods.getTokens(command, "::");

						if (command.startsWith("$$LOGIN"))
						{
							user = tokens.get(1).toString().trim();
							pwd = tokens.get(2).toString().trim();

							pwd = UtilityMethods.replaceString(pwd,
									"$PASSWORD$", password);

							ftp.login(user, pwd);
							logResponseData(ftp.getReplyString());

						}
						else if (command.startsWith("$$LCD"))
						{
							localDir = tokens.get(1).toString().trim();
							if (new File(localDir).isDirectory())
							{
								logResponseData(Messages
										.getString("FtpCommandTask.locDirMsg")
										+ localDir);
							}
							else
							{
								logResponseData(Messages
										.getString("FtpCommandTask.invLocDirMsg")
										+ localDir);
								// An invalid local directory ends the whole script with 3; the
								// remaining lines are not run.
								return 3;
							}

						}
						else if (command.startsWith("$$PASV"))
						{
							ftp.enterLocalPassiveMode();
							logResponseData(Messages
									.getString("FtpCommandTask.passModMsg"));

						}
						else if (command.startsWith("$$PUT"))
						{
							filename = tokens.get(1).toString().trim();
							// $$PUT and $$GET use one name for both sides: a file under localDir,
							// and the same name relative to the server's working directory. $$PPUT
							// and $$PGET take explicit local and remote paths.
							localPath = localDir + File.separator + filename;
							new FtpUtilities().putFile(ftp, localPath,
									filename, null, 0L, taskLogFile);

						}
						else if (command.startsWith("$$GET"))
						{
							filename = tokens.get(1).toString().trim();
							localPath = localDir + File.separator + filename;
							new FtpUtilities().getFile(ftp, localPath,
									filename, null, 0L, taskLogFile);

						}
						else if (command.startsWith("$$PPUT"))
						{
							localPath = tokens.get(1).toString().trim();
							remotePath = tokens.get(2).toString().trim();
							new FtpUtilities().putFile(ftp, localPath,
									remotePath, null, 0L, taskLogFile);

						}
						else if (command.startsWith("$$PGET"))
						{
							localPath = tokens.get(1).toString().trim();
							remotePath = tokens.get(2).toString().trim();
							new FtpUtilities().getFile(ftp, localPath,
									remotePath, null, 0L, taskLogFile);

						}
						else if (command.startsWith("$$MPUT"))
						{ // Multiple put
							filter = tokens.get(1).toString().trim();

							// Uploads every non-directory entry in localDir whose name passes the
							// filter, keeping the same remote name.
							File[] filelist = new File(localDir).listFiles();
							for (int fileIndex = 0; fileIndex < filelist.length; fileIndex++)
							{
								if (!filelist[fileIndex].isDirectory())
								{ // not directory

									filename = filelist[fileIndex].getName();
									if (FilenameFilter.accept(filename, filter))
									{

										localPath = localDir + File.separator
												+ filename;

										new FtpUtilities().putFile(ftp,
												localPath, filename, null, 0L,
												taskLogFile);
									}

								}
							}

						}
						else if (command.startsWith("$$MGET"))
						{ // Multiple get
							filter = tokens.get(1).toString().trim();

							// The full listing of the current remote directory is used so
							// directories can be excluded; $$MSGET uses plain names and cannot
							// tell them apart.
							FTPFile filelist[] = new FtpDirectoryListParser(
									ftp, ftp.printWorkingDirectory(),
									FtpDirectoryListParser.FULL_LISTING)
									.getFileList();

							for (int fileIndex = 0; fileIndex < filelist.length; fileIndex++)
							{
								if (!filelist[fileIndex].isDirectory())
								{ // not directory

									filename = filelist[fileIndex].getName();
									if (FilenameFilter.accept(filename, filter))
									{

										localPath = localDir + File.separator
												+ filename;

										// A remote name such as "../x" would resolve outside
										// localDir, so it is logged and skipped rather than
										// written.
										if (!isInsideDirectory(localDir, localPath))
										{
											logResponseData("Skipping file outside local directory: "
													+ filename);
											continue;
										}

										new FtpUtilities().getFile(ftp,
												localPath, filename, null, 0L,
												taskLogFile);
									}

								}
							}

						}
						else if (command.startsWith("$$MSGET"))
						{ // Multiple get simple
							filter = tokens.get(1).toString().trim();

							String[] filelist = ftp.listNames();

							for (int fileIndex = 0; fileIndex < filelist.length; fileIndex++)
							{

								filename = filelist[fileIndex];
								if (FilenameFilter.accept(filename, filter))
								{

									localPath = localDir + File.separator
											+ filename;

									if (!isInsideDirectory(localDir, localPath))
									{
										logResponseData("Skipping file outside local directory: "
												+ filename);
										continue;
									}

									new FtpUtilities().getFile(ftp, localPath,
											filename, null, 0L, taskLogFile);
								}

							}

						}
						else if (command.startsWith("$$MDEL"))
						{ // Multiple delete remote - simple
							// Deletes matching remote names in the working directory one by one; a
							// failed delete is only logged through its reply and the loop
							// continues.
							filter = tokens.get(1).toString().trim();

							String[] filelist = ftp.listNames();

							for (int fileIndex = 0; fileIndex < filelist.length; fileIndex++)
							{

								filename = filelist[fileIndex];
								if (FilenameFilter.accept(filename, filter))
								{

									logResponseData(Messages
											.getString("FtpTask.delMsg")
											+ filename);

									ftp.deleteFile(filename);

									logResponseData(ftp.getReplyString());
								}

							}

						}
						else if (command.startsWith("$$MLDEL"))
						{ // Multiple delete local - simple

							filter = tokens.get(1).toString().trim();
							// Unlike $$MPUT, directories are not filtered out here; File.delete
							// returns false for a non-empty directory, which is logged as a failed
							// delete.
							File[] filelist = new File(localDir).listFiles();

							for (int fileIndex = 0; fileIndex < filelist.length; fileIndex++)
							{
								filename = filelist[fileIndex].getName();
								if (FilenameFilter.accept(filename, filter))
								{

									logResponseData(Messages
											.getString("FtpTask.delMsg")
											+ filename);

									if (!filelist[fileIndex].delete())
									{
										logResponseData(Messages
												.getString("FtpTask.failDelMsg")
												+ filename);
									}

								}
							}

						}
						else if (command.startsWith("$$SITECOMMAND"))
						{
							String siteCommand = tokens.get(1).toString()
									.trim();

							// A failed site command is logged, but the script continues;
							// multi-line replies are joined with Paths.line.
							if (!ftp.sendSiteCommand(siteCommand))
							{
								logResponseData("Site Command Failed: "
										+ siteCommand);
							}
							
							String[] replies = ftp.getReplyStrings();

							for (int replyIndex = 0; replyIndex < replies.length; replyIndex++)
							{
								if (replyIndex == 0)
								{
									reply = replies[0];
								}
								else
								{
									reply = reply + Paths.line
											+ replies[replyIndex];
								}
							}
							
							logResponseData(reply);
							
						}
						else
						{ // invalid commad

							logResponseData(Messages
									.getString("FtpCommandTask.invCommErrMsg")
									+ command);

							// An unrecognised "$$" command stops the script with 4.
							return 4;

						}

					}
					else
					{

						// We have normal FTP command
						if (command.startsWith("PASS"))
						{
							// Lets a raw PASS line use the $PASSWORD$ placeholder in place of the
							// actual password.
							command = UtilityMethods.replaceString(command,
									"$PASSWORD$", password);
						}

						// Only raw commands store a ReplyCode variable; custom commands set
						// Response alone.
						int replyCode = ftp.sendCommand(command);

						String[] replies = ftp.getReplyStrings();

						for (int replyIndex = 0; replyIndex < replies.length; replyIndex++)
						{
							if (replyIndex == 0)
							{
								reply = replies[0];
							}
							else
							{
								reply = reply + Paths.line
										+ replies[replyIndex];
							}
						}

						if (command.startsWith("PASS"))
						{
							UtilityMethods.replaceString(command,
									password, Messages
											.getString("FtpCommandTask.hiddenMsg"));
						}

						logResponseData(Integer.toString(replyCode) + "  : "
								+ reply);

						// Store response code in a dynamic variable
						VariableUtilities.setDynamicVariable(taskTitle
								+ "::ReplyCode"
								+ Integer.toString(cmdIndex + 1), Integer
								.toString(replyCode));

					}

					// store response in dynamic variable

					VariableUtilities.setDynamicVariable(taskTitle
							+ "::Response" + Integer.toString(cmdIndex + 1),
							reply);

				}

			} // For loop

		}
		catch (Exception e)
		{
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		finally
		{
			// This also runs after the early returns of 2, 3 and 4 and after an exception. The
			// nested finally makes disconnect run even if logout throws, and the ignored
			// IOException leaves the return code unchanged.
			if (ftp != null && ftp.isConnected())
			{
				try
				{
					try
					{
						ftp.logout();
					}
					finally
					{
						ftp.disconnect();
					}
				}
				catch (IOException e)
				{

				}
			}

		} // try block

		return errorCode;
	}

	/**
	 * Both paths are made canonical, so ".." segments are resolved before comparing. The trailing
	 * separator keeps "/home/a" from matching "/home/ab/file", while "/home/a/file" passes.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
}
