/*
 * Emails selected log files to a comma-separated recipient list through a named email server
 * profile. loadData reads the recipients, the log selection and the profile's host, port, sender,
 * authentication, credentials, encoding and POP host. emailLogsTask then builds a message with
 * this machine's address and name, collects the attachments and passes everything to
 * EmailCode.emailCode. That result becomes exitCode and is logged as success or failure to the
 * output and task logs.
 */
package com.galbelor.engine.mods.admin;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.mods.email.EmailCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.RecursiveList;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class EmailLogsTask extends Thread
{
	String[] Recipient;
	String[] RecipType;
	int numRecipients;
	
	String logFiles;
	String logRecipients;
	
	String sm_Message;
	
	File taskLogFile;
	
	String username					= "";
	String password					= "";
	String authenticateType			= "none";
	String sender					= "";
	String host						= "";
	String popHost					= "";
	String port						= "";
	String subject					= "";
	String senderEmail				= "";
	String message					= "";
	String encoding					= "";
	String headers					= "";
		
	/**
	 * Set to EmailCode's result, to 1 on an exception, or to 100 by loadData when the parameters
	 * or the profile fail to load.
	 */
	public int exitCode = 0;
	
	String[] par;
	
	public EmailLogsTask(String[] par)
	{
		this.par = par;
	}
	
	public void run()
	{
		emailLogsTask(par);
	}
	
	
	int emailLogsTask(String[] par)
	{
		try
		{
			String taskType = Messages.getString("TaskTypes.EMAIL_LOGS");
			String taskTitle = par[0];
			String header = taskType + " - " + taskTitle + " - ";

			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			
			// The caller gets 1 here, while the exitCode field keeps the 100 set by loadData.
			if (!loadData(par)) return 1; 
	
			String ipAddress = "unknown";
			String ipName = "unknown";
			// If the local host lookup fails, the error goes only to the debug log and the message
			// shows "unknown" for both values.
			try
			{
				InetAddress myIp = InetAddress.getLocalHost();
				ipAddress = myIp.getHostAddress();
				ipName = myIp.getHostName();
			}
			catch (Exception e)
			{
				Log.debug(e);
			}
	
			String append = "AppendFilenameCode.APPEND_NONE";
	
			subject = Messages.getString("EmailLogsTask.logAttMsg");
			message = Messages.getString("EmailNotifyCode.ipMsg") + " = " + ipAddress + Paths.line +
			          Messages.getString("EmailNotifyCode.hostMsg") + " = " + ipName + Paths.line +
			          Messages.getString("EmailLogsTask.schAdmEmailMsg");
			
			// Each comma-separated token becomes one recipient exactly as written: "a,,b" gives
			// two recipients, and "a, b" keeps the space before b.
			StringTokenizer st = new StringTokenizer(logRecipients, ",");
			
			ArrayList<String> recipient = new ArrayList<String>();
			ArrayList <?>recipientType = new ArrayList<String>();
	
			while (st.hasMoreTokens())
			{
				recipient.add(st.nextToken());
			}
	
			ArrayList<String> attachments = new ArrayList<String>();
			String log;
			
			// Selections are matched by substring, so "output,task" attaches outputLog.jsd plus
			// every task log, and unknown words add nothing.
			if (logFiles.indexOf("output") > -1)
			{
				log = Paths.LOGS_FOLDER + File.separator + "outputLog.jsd";
				attachments.add(log);
			}
			
			if (logFiles.indexOf("activity") > -1)
			{
				log = Paths.LOGS_FOLDER + File.separator + "activityLog.jsd";
				attachments.add(log);
			}
			
			if (logFiles.indexOf("debug") > -1)
			{
				log = Paths.LOGS_FOLDER + File.separator + "debugLog.jsd";
				attachments.add(log);
			}
			
			if (logFiles.indexOf("task") > -1)
			{
				// Every file that RecursiveList collects from the task-log folder is attached by
				// its absolute path.
				RecursiveList rl = new RecursiveList();
				rl.listFiles(new File(Paths.TASKLOGS_FOLDER));
				Vector<File> tasklogs = rl.getFileList();
				
				for (int i = 0; i < tasklogs.size(); i++)
				{
					attachments.add(tasklogs.get(i).getAbsolutePath());
				}
			}
			
			
			EmailCode sm = new EmailCode();
			
			exitCode = sm.emailCode(recipient, 
									recipientType,
									subject, 
									message, 
									attachments, 
									append, 
									headers, 
									host, 
									port, 
									authenticateType, 
									popHost, 
									sender, 
									senderEmail, 
									username, 
									password, 
									encoding,
									false,
									taskLogFile);
			
			// 0 counts as sent; any other code logs the failure line instead.
			if (exitCode == 0)
			{
				sm_Message = header + Messages.getString("EmailLogsTask.finSendAdmEmailMsg");
				Log.log(Log.out, sm_Message);
				Log.log(taskLogFile, sm_Message);
			}
			else
			{	
				sm_Message = header + "Failed to send Email";
				Log.log(Log.out, sm_Message);
				Log.log(taskLogFile, sm_Message);
			}

			return exitCode;
		}
		catch (Exception ex)
		{
			Log.debug(ex);
			exitCode = 1;
			String error = ex.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
			return exitCode = 1;
		}
	}
	
	

	
	boolean loadData(String[] par)
	{
		try
		{
					
			logRecipients = par[1];
			logFiles = par[2];
			
			String profile = par[3];
			
			// Sender name and address are read from the profile file with defaults (the program
			// name and a fixed no-reply address), while the other settings come through
			// EmailCode.getProfileParameter.
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);

			host = EmailCode.getProfileParameter(profile, "_host");
			
			port = EmailCode.getProfileParameter(profile, "_port");

			sender = props.getProperty(profile + "_senderName", Programs.getProgram());

			senderEmail = props.getProperty(profile + "_senderEmail", "donotreply@localhost.com");

			authenticateType = EmailCode.getProfileParameter(profile, "_authenticateType");

			username = EmailCode.getProfileParameter(profile, "_username");

			password = EmailCode.getProfileParameter(profile, "_password");
			// A stored password that starts with *** is decoded before use; any other value is
			// used as stored.
			if (password.startsWith("***")) password = PasswordEncDec.decodePassword(password);

			encoding = EmailCode.getProfileParameter(profile, "_encoding");
			
			popHost = EmailCode.getProfileParameter(profile, "_popHostName");
			
			return true;
			
		}
		catch (Exception e)
		{
			Log.debug(e);
			// Any failure here, including a par with fewer than four entries or an unreadable
			// profile, gives 100 and false.
			exitCode = 100;
			return false;
		}
	}
}
