/*
 * Decides after each task whether a notification email goes out and sends it. emailNotify reads
 * every property whose key starts with "profile_" as a profile name and sorts the names by
 * ascending "_priority". It then walks the sorted names, and the first enabled profile whose task
 * list and exit-code rule both match the finished task is passed to sendEmail. sendEmail reads
 * that profile's message settings, then the named server profile from a second properties file. It
 * builds the subject, body and log attachments and hands everything to EmailCode.
 */
package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class processes emails notification tasks after the execution of any task.
 * 
 */

public class EmailNotifyCode {

	/**
	 * Each suffix is appended to a profile name to form a property key, so profile "p1" stores its
	 * priority under "p1_priority".
	 */
	public final static String emailServerProfileKey = "_emailServerProfile";
	/**
	 * Any property key beginning with this prefix contributes its value, not its key, as a profile
	 * name.
	 */
	public final static String profileKey = "profile_";
	public final static String lastProfileKey = "last_profile";
	
	/**
	 * Suffixes read by emailNotify to order the profiles and decide whether one applies.
	 */
	public final static String priorityKey = "_priority";
	public final static String comparisonCritKey = "_comparisonCrit";
	public final static String comparisonValKey = "_comparisonVal";
	public final static String taskListKey = "_taskList";
	public final static String enableNotifyKey = "_enableNotify";
	
	/**
	 * Suffixes read by sendEmail to build the message.
	 */
	public final static String logListKey = "_logList";
	public final static String recipientsKey = "_recipients";
	public final static String subjectKey = "_subject";
	public final static String headersKey = "_headers";
	public final static String messageKey = "_message";	
	public final static String htmlMessageKey = "_useHtml";

	/**
	 * This method is called by the engine after every task and checks and sends the notification emails.
	 * <p>The required event parameters along with the exit code are passed to this method.</p>
	 * @param taskType String
	 * @param taskTitle String
	 * @param exitCode int
	 * @return int
	 */
	public static synchronized int emailNotify(String taskType, String taskTitle, int exitCode) {
		// Returns 0 whether or not a profile matched, and 1 only if an exception escapes, such as
		// a non-numeric priority in the sort.
		try{
			int exitCodeNum;
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, null);
			Vector<String> profileList = new Vector<String>();
			Enumeration<?> enumer = props.propertyNames();
			while ( enumer.hasMoreElements() ) {
				String key = (String) enumer.nextElement();
				// Only the value is kept, so two keys naming the same profile put it in the list
				// twice.
				if ( key.startsWith(profileKey) ) {
					String profile = props.getProperty(key);
					profileList.add(profile);
				}
			}
			Object[] list = profileList.toArray();
			// Sorts ascending by priority, and a missing priority counts as 1. Priorities 3, 1 and
			// unset give the order 1, 1(unset), 3, depending on sort stability for ties.
			Arrays.sort( list, new Comparator<Object>(){
				public int compare(Object o1, Object o2) {
					Properties props = UtilityMethods.loadProperties(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, null);
					String priority1 = props.getProperty((String) o1 + priorityKey,"1");
					String priority2 = props.getProperty((String) o2 + priorityKey,"1");
					return Integer.parseInt(priority1)-Integer.parseInt(priority2);
				}
		    });

			// The first matching profile wins and the method returns at once, so at most one email
			// goes out per call.
			for (int i=0; i<list.length;i++) {
				// Only the exact string "true" enables a profile, so "True" or "yes" leave it off.
				String enableNotifyValue = props.getProperty(list[i].toString() + EmailNotifyCode.enableNotifyKey, "false");
				if (enableNotifyValue.equals("true")) {
					// With these defaults, a profile that only sets enableNotify fires for every
					// task whose exit code is above 0.
					String taskListValue = props.getProperty(list[i].toString() + EmailNotifyCode.taskListKey, "All_Tasks");
					String comparisonCritValue = props.getProperty(list[i].toString() + EmailNotifyCode.comparisonCritKey, ">");
					String comparisonValValue = props.getProperty(list[i].toString() + EmailNotifyCode.comparisonValKey, "0");
					
					boolean task = satisfyTaskCrit(taskTitle, taskListValue);
					boolean eCode = satisfyExitCodeCrit(exitCode, comparisonCritValue, comparisonValValue);

					if ( task && eCode ) {
						Log.log(Log.out, Messages.getString("EmailNotifyCode.notSatisfiedMsg") + " = " + list[i]);
						Log.log(Log.act, Messages.getString("EmailNotifyCode.notSatisfiedMsg") + " = " + list[i]);
						// Returns 0 once sendEmail has been called, whatever its outcome.
						sendEmail((String)list[i], exitCode, taskTitle, taskType);
						exitCodeNum = 0;
						return exitCodeNum;
					}
				}
			}
			return 0;
		}
		catch(Exception exc) {
			Log.debug(exc);
			return 1;
		}
	}
	/**
	 * Checks if the tasks have been executed and listed in the notification task list.
	 * @param taskTitle String
	 * @param taskListValue String
	 * @return boolean
	 */
	public static boolean satisfyTaskCrit(String taskTitle, String taskListValue ) {
		boolean result = false;
		try {
			// Tokens are compared exactly, without trimming, so in "Backup, Sync" the token "
			// Sync" does not match the title "Sync". The token "All_Tasks" matches any title.
			StringTokenizer st = new StringTokenizer(taskListValue, ",");
			while ( st.hasMoreTokens() ) {
				String token = st.nextToken();
				if ( token.equals(taskTitle) || token.equals("All_Tasks") ) {
					result = true;
					return result;
				}
			}
		}
		catch ( Exception exc ){
			Log.debug(exc);
		}
		return result;		
	}
	
	/**
	 * Checks if the exit code for the task satisfies the comparison criterion. 
	 * @param exitCode int
	 * @param comparisonCrit String
	 * @param comparisonVal String
	 * @return boolean
	 */
	static boolean satisfyExitCodeCrit(int exitCode, String comparisonCrit, String comparisonVal ) {
		boolean result = true;	
		try{
			int valueSet = Integer.parseInt(comparisonVal);
			// Only "=", ">", "<" and "!=" are recognised, and any other criterion gives false.
			// With ">" and "0", exit code 2 passes and exit code 0 fails. A non-numeric value
			// makes parseInt throw, and the method returns false.
			if ( (comparisonCrit.equals("=") && exitCode == valueSet) 
					|| (comparisonCrit.equals(">") && exitCode > valueSet) 
					|| (comparisonCrit.equals("<") && exitCode < valueSet) 
					|| (comparisonCrit.equals("!=") && exitCode != valueSet) ) {
					result = true;				
			}
			else result = false;
		}
		catch(Exception exc) {
			Log.debug(exc);
			result = false;
		}
		return result;
	}
	
	/**
	 * Sends the email to the recipients listed in the profiles.
	 * @param profile String
	 * @param exitCode int
	 * @param taskTitle String
	 * @param taskType String
	 * @return boolean
	 */
	static boolean sendEmail(String profile, int exitCode, String taskTitle, String taskType) {
		boolean result = true;
		try{
			//get email notify profile parameters
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, null);
			// Each value may be null if the key is absent. A null subject, message, recipients or
			// logList throws later and makes the method return false.
			String logList = props.getProperty(profile + EmailNotifyCode.logListKey);
			String recipients = props.getProperty(profile + EmailNotifyCode.recipientsKey);
			String subject = props.getProperty(profile + EmailNotifyCode.subjectKey);
			String headers = props.getProperty(profile + EmailNotifyCode.headersKey);
			String append = "AppendFilenameCode.APPEND_NONE";
			String message = props.getProperty(profile + EmailNotifyCode.messageKey);						

			// HTML is used only for the exact value "true".
			String temp = props.getProperty(profile + EmailNotifyCode.htmlMessageKey, "false");			
			boolean htmlMessage = false;
			if ( temp.equals("true") ) htmlMessage = true;
			
			// Names the entry in the server profiles file from which the host, credentials and
			// sender are read.
			String serverProfile = props.getProperty(profile + EmailNotifyCode.emailServerProfileKey);

			//get the email server profile parameters
			props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
			
			String host = props.getProperty(serverProfile + "_host");
			String port = props.getProperty(serverProfile + "_port");
			String username = props.getProperty(serverProfile + "_username");
			String password = props.getProperty(serverProfile + "_password");
			// A password beginning with "***" is stored encoded and is decoded before use. Any
			// other value is used as written.
			if (password.startsWith("***")){
				password = PasswordEncDec.decodePassword(password);
			}
			
			String authenticateType = props.getProperty(serverProfile + "_authenticateType");			
			String popHost = props.getProperty(serverProfile + "_popHostName");			
			String senderName = props.getProperty(serverProfile + "_senderName");
			String senderEmail = props.getProperty(serverProfile + "_senderEmail");			
			String encoding = props.getProperty(serverProfile + "_encoding", "");			
			
			// If the local host lookup fails, the default body reports "unknown" for both fields.
			String ipAddress = "unknown";
			String ipName = "unknown";
			try{
				InetAddress myIp = InetAddress.getLocalHost();
				ipAddress = myIp.getHostAddress();
				ipName = myIp.getHostName();
			}  
			catch (Exception exc) {
				Log.debug(exc);
			}				

			// A subject beginning with "[DEFAULT]" is replaced whole by the localized default.
			// Otherwise placeholders are substituted before variables are parsed. With title
			// "Backup" and exit code 2, "Task_Title ended Exit_Code" becomes "Backup ended 2".
			if ( subject.startsWith("[DEFAULT]") ) {
				subject = Messages.getString("EmailNotifyCode.taskNotSubject");
			}
			else {
				subject = UtilityMethods.replaceString(subject,"Task_Title",taskTitle);
				subject = UtilityMethods.replaceString(subject,"Task_Type",taskType);				
				subject = UtilityMethods.replaceString(subject, "Exit_Code",Integer.toString(exitCode));
				subject = GetVariables.parseVariables(subject);
			}
			// The default body lists IP, host name, task type, title and exit code, one per line
			// using Paths.line.
			if (message.startsWith("[DEFAULT]") ) {
				message = Messages.getString("EmailNotifyCode.ipMsg") + " = " + ipAddress + Paths.line + 
						Messages.getString("EmailNotifyCode.hostMsg") + " = " + ipName + Paths.line + 
						Messages.getString("EmailNotifyCode.taskTypeMsg") + " = " + taskType + Paths.line + 
						Messages.getString("EmailNotifyCode.taskTitleMsg") + " = " + taskTitle + Paths.line +
						Messages.getString("Task.exiCodMsg") + " = " + Integer.toString(exitCode);
			}
			else {
				message = UtilityMethods.replaceString(message,"Task_Title",taskTitle);
				message = UtilityMethods.replaceString(message,"Task_Type",taskType);				
				message = UtilityMethods.replaceString(message, "Exit_Code",Integer.toString(exitCode));
				message = GetVariables.parseVariables(message);
			}

			//parse recipients
			StringTokenizer st = new StringTokenizer(recipients,",");
			ArrayList<String> recipient = new ArrayList<String>();
			ArrayList<?> recipientType = new ArrayList<Object>();
			while ( st.hasMoreTokens() ){
				recipient.add(st.nextToken());
			}
			
			//add attachments if check box is checked for each file.
			ArrayList<String> attachments = new ArrayList<String>();
			// logList is matched by substring, so a list such as "output,task" attaches the output
			// log and the task log.
			if (logList.indexOf("output") > -1){
				attachments.add(Paths.LOGS_FOLDER + File.separator + "outputLog.jsd");
			}
			if (logList.indexOf("activity") > -1){
				attachments.add(Paths.LOGS_FOLDER + File.separator + "activityLog.jsd");
			}
			if (logList.indexOf("debug") > -1){
				attachments.add(Paths.LOGS_FOLDER + File.separator + "debugLog.jsd");
			}
			// The task log is copied into the temp folder under the task title plus ".txt", and
			// that copy is attached.
			if (logList.indexOf("task") > -1){
				CopyFile copyFile = new CopyFile();
				copyFile.copyFile(Paths.TASKLOGS_FOLDER + File.separator + taskTitle, Paths.TEMP_FOLDER + File.separator + taskTitle + ".txt", null);	
				attachments.add(Paths.TEMP_FOLDER + File.separator + taskTitle + ".txt");
			}
			
			
			EmailCode emailCode = new EmailCode();
			int status = emailCode.emailCode(recipient, recipientType, subject, message, attachments, append
					, headers, host, port, authenticateType, popHost, senderName, senderEmail, username, password, encoding, htmlMessage, null);
			// A non-zero status is not logged, and result stays true unless an exception was
			// thrown.
			if ( status == 0 ) {
				String sm_Message = Messages.getString("EmailNotifyCode.finSendNotMsg") + " = " + taskTitle;
				Log.log(Log.out, sm_Message);
				Log.log(Log.act, sm_Message);
			}
		}
		catch(Exception exc) {
			Log.debug(exc);
			result = false;
		}

		return result;
	}

}
