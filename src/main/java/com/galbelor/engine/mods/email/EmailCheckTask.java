/*
 * Runs as a thread that fetches mail, keeps only the messages that match up to two conditions, and
 * downloads them into a folder. run calls emailCheckTask, which sets up the log header and task
 * log file, loads the par array with loadTaskData and only then calls getMessages. getMessages
 * connects through EmailCheckCode, saves the chosen messages and publishes counts, subjects and
 * senders as dynamic variables prefixed with the task title. It can also flag saved messages for
 * deletion and checks the TaskStopper before each download. The outcome is left in exitCode: 0,
 * -100, 1, 2, 3, 4, 7, 99 or 100.
 */
package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

/**
 * The EmailCheckTask implements a task that downloads messages from an email server.
 * Only the messages that match the configured conditions are downloaded, and they can
 * optionally be deleted from the server afterwards.
 */

public class EmailCheckTask extends Thread
{
	private TaskStopper taskStopper;
	public static String usingSSL;
	public static String popServer;
	public static String popUsername;
	public static String popPassword;
	public static String popPort;
	public static String popType;
	String[] par;
	public int exitCode = 0;
	boolean deleteMsg;
	String header, taskTitle;
	/**
	 * Static, so every instance shares it; getMessages resets it to 0 before its download loop.
	 */
	public static int currentAttachmentId;
	String user;
	String password;
	String host;
	String port;
	String parm1;
	String crit1;
	String value1;
	String parm2;
	String crit2;
	String value2;
	ArrayList<?> condition1;
	ArrayList<?> condition2;
	String combine;
	String dir;
	String append;
	String protocol;
	String ssl;
	Message[] msgs;
	Store store;
	Folder folder;
	ArrayList<?> downloadList;
	int taskGlobal;
	String taskType;
	File taskLogFile;

	/**
         * Constructs an instance of the thread
	 * @param par the parameters to run the email check task with
	 * @param stopper the task stopper object
         */
	public EmailCheckTask(String[] par, TaskStopper stopper)
	{
		this.par = par;
		taskStopper = stopper;		
	}
        
        @Override
    public void run()
    {
            emailCheckTask(par);
    }
	/**
	 * run ignores the returned value, so callers read the outcome from the public exitCode field.
	 * A parameter failure returns 100 without connecting.
	 */
	int emailCheckTask(String[] par)
	{
		exitCode = 0;
		deleteMsg=false;
                taskType= Messages.getString("TaskTypes.EMAIL_CHECK");
		taskTitle = par[0];
		header = Messages.getString(taskType)+" - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		if((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = getMessages();

		return exitCode;
	}
	int getMessages(){
            
		exitCode=0;
		// Old indexed variables are removed first, so a run with fewer messages leaves none of the
		// previous run's extra entries.
		cleanUpArrayVariables ();
		// These are reset before connecting, so a run that fails early still shows zero counts and
		// empty values.
		VariableUtilities.setDynamicVariable(taskTitle+"::PassCrit1", "0");
		VariableUtilities.setDynamicVariable(taskTitle+"::PassCrit2", "0");
		VariableUtilities.setDynamicVariable(taskTitle+"::Messages", "0");
		VariableUtilities.setDynamicVariable(taskTitle+"::Subject", "");
		VariableUtilities.setDynamicVariable(taskTitle+"::From", "");
		VariableUtilities.setDynamicVariable(taskTitle+"::CurrentMessageID", "0");
		VariableUtilities.setDynamicVariable(taskTitle+"::CurrentAttachmentID", "0");
		try{
			EmailCheckCode ecc= new EmailCheckCode (protocol.toLowerCase(), ssl, host, port, user, password);
			if(ecc.connectToStore())
			{
				store =  ecc.getStore();
				if(store==null)
				{
					logResponseData("Failed to get access to folders");
					return 7;}
				folder = ecc.getFolder(store);
				if(folder==null){ 
					exitCode = 3; 
					logResponseData(EmailCheckCode.outputMessage);
					if(store!=null)store.close(); 
					return exitCode;
				}
				// An empty folder counts as success, exit code 0.
				if(ecc.getMessageCount(folder)==0){
					logResponseData(Messages.getString("EmailCheckTask.NoMessagesMsg")); 
					if(store!=null)store.close(); 
					exitCode = 0; 
					return exitCode;
				}
				logResponseData(Messages.getString("EmailCheckTask.totMessagesMsg")+ " = " + ecc.getMessageCount(folder));
				msgs=ecc.getAllMessages(folder);
				if(msgs==null){
					exitCode = 4; 
					logResponseData(EmailCheckCode.outputMessage);
					return exitCode;
				}
				condition1= ecc.getConditionMessages(msgs, parm1, value1, crit1);
				// The second condition is evaluated only when its value is not empty; otherwise
				// condition2 is passed to messagesToDownload as it stands.
				if(!value2.equals("")){
					condition2= ecc.getConditionMessages(msgs, parm2, value2, crit2);
				}
				if(condition1 != null)
					logResponseData(Messages.getString("EmailCheckTask.firstCondMsg")+ " = " + condition1.size()); 
				if(condition2 != null)
					logResponseData(Messages.getString("EmailCheckTask.secCondMsg")+ " = " + condition2.size());
				downloadList= ecc.messagesToDownload(condition1, condition2, combine); 
				if(downloadList != null)
					logResponseData(Messages.getString("EmailCheckTask.messDownMsg")+ " = " + downloadList.size());
				else
					logResponseData(Messages.getString("EmailCheckTask.noMessMsg"));
				if(condition1 != null)
					VariableUtilities.setDynamicVariable(taskTitle+"::PassCrit1", Integer.toString(condition1.size()));
				if(condition2 != null)
					VariableUtilities.setDynamicVariable(taskTitle+"::PassCrit2", Integer.toString(condition2.size()));
				if(downloadList != null)
					VariableUtilities.setDynamicVariable(taskTitle+"::Messages", Integer.toString(downloadList.size()));
				currentAttachmentId=0;
				// The null check in the loop condition skips the loop when nothing is to be
				// downloaded.
				for(int i=0; downloadList != null && i<downloadList.size(); i++){
					if (taskStopper!=null )
					{
						// The stop is checked before each message. Closing with deleteMsg expunges
						// messages already saved and flagged, so a stopped run still deletes
						// those.
						if(taskStopper.checkPoint()==taskStopper.SHOULD_STOP)
						{
							taskStopper.setTaskStopped(true);
							if(folder !=null) folder.close(deleteMsg);
							if(store!=null)store.close();
							return 99; //TASK STOPPED!
						}
					}
					VariableUtilities.setDynamicVariable(taskTitle+"::CurrentMessageID", Integer.toString(i));
					// Entries are indexes into msgs, read from their string form, so an entry of
					// "4" selects msgs[4].
					int j= Integer.parseInt(downloadList.get(i).toString());
					// The prefix is the task title plus the loop index; task "Inbox" at i = 2
					// gives "Inbox_2_".
					String title= taskTitle.concat("_" + Integer.toString(i) + "_");
					boolean saved = ecc.downloadMessage(msgs[j], dir, title, append, taskTitle);
					if(!saved) logResponseData(EmailCheckCode.outputMessage);
					// The message is only flagged here, and only once it is saved. Flagged messages
					// are removed when the folder is closed with expunge set to true below.
					if(deleteMsg && saved)msgs[j].setFlag(Flags.Flag.DELETED, true);
					VariableUtilities.setDynamicVariable(taskTitle+"::Subject", msgs[j].getSubject());
					// Indexed copies such as Subject0 and Subject1 keep one value per message,
					// while Subject holds the latest.
					VariableUtilities.setDynamicVariable(taskTitle+"::Subject"+ Integer.toString(i), msgs[j].getSubject());
					Address[] a = msgs[j].getFrom();
					if(a!=null){ 
						// Only the first sender address is published.
						VariableUtilities.setDynamicVariable(taskTitle+"::From", a[0].toString());
						VariableUtilities.setDynamicVariable(taskTitle+"::From"+ Integer.toString(i), a[0].toString());
					}
					// Set once any message has been handled, even if its save failed; this marks a
					// run that processed messages, as opposed to 0.
					exitCode = -100;
				}
				if(deleteMsg){
					// Passing true expunges the messages flagged as deleted in the loop.
					if(folder !=null) folder.close(true);
				}
				else
				{
					if(folder !=null) folder.close(false);
				}
				if(store!=null)store.close();
			}else{
				exitCode = 2; 
				logResponseData(EmailCheckCode.outputMessage);
			}
		}catch(MessagingException me){
			logResponseData(EmailCheckCode.outputMessage);
			Log.debug(me);
			return 1;
		}
		catch(Exception ee){
			logResponseData(EmailCheckCode.outputMessage);
			Log.debug(ee);
			return 1;
		}
		finally{
			try{
				if(store!=null && store.isConnected()) store.close();
			}catch(MessagingException ce){
				Log.debug(ce);
			}
		}
		return exitCode;
	}
	/*
	 * Removes the Subject and From array variables left over
	 * from a previous run of this task.
	 */
	
	private void cleanUpArrayVariables()
	{
		String variableFile = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
		Properties props = UtilityMethods.loadProperties(variableFile);
		Enumeration<?> enumer = props.propertyNames();
		while (enumer.hasMoreElements())
		{
			String key = (String) enumer.nextElement();
			// Matches any key that contains the text, so the plain Subject and From keys are
			// removed too.
			if (key.indexOf("Subject") > -1) {props.remove(key);}
			if (key.indexOf("From") > -1) {props.remove(key);}
		}
		UtilityMethods.saveProperties(props, variableFile, "TaskVariables");
	}
	/*
	 * Load all the task parameters
	 */
	int loadTaskData(String[] par){
		int result;
		try
		{
			parm1=par[1];
			crit1=par[2];
			value1=par[3];
			parm2=par[4];
			crit2=par[5];
			value2=par[6];
			combine=par[7];
			dir=par[8];
			append=par[9];
			protocol =par[10];
			host=par[11];
			port=par[12];
			user=par[13];
			password=par[14];
			// Only a value starting with "***" is decoded; any other value is used as given.
			if(password.startsWith("***"))
				password=PasswordEncDec.decodePassword(password);
			// Any text other than "true", ignoring case, gives false, so messages are kept.
			deleteMsg = new Boolean (par[15]);
			// usingSSL is static, so every instance shares it and the last task to load its
			// parameters sets it; the task itself connects with its own copy, ssl.
			usingSSL = par[16];
			ssl = par[16];
			result = 0;
		}
		catch(Exception ex)
		{
			Log.debug(ex);
			result = 100;
		}
		return result;
	}
	/**
	 * Each message goes both to the general output log and to this task's log file.
	 */
	void logResponseData(String message)
	{
		Log.log( Log.out, message);
		Log.log(taskLogFile, message);
	}
}
