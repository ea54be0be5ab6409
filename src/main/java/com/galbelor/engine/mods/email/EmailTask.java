/*
 * Runs an email task on its own thread and leaves its outcome in exitCode. The constructor keeps
 * the raw parameter array and run passes it to emailTask. emailTask first fixes the task log file
 * and then calls loadTaskData. loadTaskData fills the fields from the array positions and the
 * server profile, and resolves attachments and a message file through the static helpers. The
 * filled fields are then passed to EmailCode. Progress and errors go both to the output log and to
 * the task's own log file.
 */
package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class processes emails in a task.
 * 
 */

public class EmailTask extends Thread{
	/**
	 * Readable after the thread ends: 0 for success, 100 when setup fails, 1 for an exception
	 * while sending, otherwise EmailCode's status.
	 */
	public int exitCode = 0;
	String recipients;
	ArrayList<String> attachments;
	int numRecipients;
	ArrayList<String> recipient;
	ArrayList<String> recipientType;
	File taskLogFile;
	String subject;
	String message;
	String headers;
	String header;
	String append;	
	String host;
	String port;
	String sender;
	String senderEmail;
	String username;
	String password;
	String popHost;
	String authenticateType = "none";
	String encoding = "";
	boolean htmlMessage = false;	
	/**
	 * Positions: 0 title, 1 recipients, 2 subject, 3 attachments, 4 message, 5 server profile, 6
	 * append mode, 7 headers, 8 HTML flag.
	 */
	String[] par;
	
	/**
	 * Used to pass task input parameters to this object at constructor.
	 * @param input String[]
	 */
	public EmailTask (String[] input ) {
		this.par = input;
	}
	
	
	public void run(){
		emailTask(this.par);
	}
	
	/**
	 * Sets up the necessary parameters for sending the emails and calls the email code. 
	 * @param par String[]
	 * @return int
	 */
	int emailTask ( String[] par ) {	
		try{
			exitCode = 0;
			// A default only, replaced by par[6] once loadTaskData reaches it.
			append = Messages.getString("AppendFilenameCode.APPEND_NONE");
			
			String taskType = Messages.getString("TaskTypes.EMAIL");
			String taskTitle = par[0];
			header = taskType + " - " + taskTitle + " - ";
			// Set before loadTaskData because the helpers it calls write errors to this file.
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

			//LOAD TASK DATA
			exitCode = loadTaskData(par);
			// A setup failure stops here, so nothing is sent.
			if ( exitCode == 100 ) {
				return exitCode;
			}

			//SEND EMAIL
			EmailCode ec = new EmailCode();
			exitCode = ec.emailCode(recipient, recipientType, subject, message, attachments, append, headers
					, host, port, authenticateType, popHost, sender, senderEmail, username, password, encoding, htmlMessage, taskLogFile);
			
			if ( exitCode == 0 ) {
				String sm_Message = header + Messages.getString("EmailTask.finSendMsg");
				Log.log(Log.out, sm_Message);
				Log.log(taskLogFile, sm_Message);
			}
		}
		catch (Exception mex) {
			Log.debug(mex);
			String error = header+mex.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
			exitCode = 1;
		}
		return exitCode;
	}
	
	/**
	 * Loads the necessary task parameters.
	 * @param par String[]
	 * @return int
	 */
	int loadTaskData ( String[] par ) {
		try {
			this.recipients = par[1];
			this.subject = par[2];
			// Subject, attachment list and message all pass through variable parsing before any
			// further interpretation.
			this.subject = GetVariables.parseVariables(subject);
			String attach = par[3];
			attach = GetVariables.parseVariables(attach);
			this.attachments = getAttachments(attach, taskLogFile);
			this.message = par[4];
			this.message = GetVariables.parseVariables(message);
			String profile = par[5];
			this.append = par[6];
			this.headers = par[7];
			
			String temp = par[8];
			// The field starts false, and only the exact string "true" switches HTML on.
			if ( temp.equals("true") ) htmlMessage = true;
			
			String lineSep = Paths.line;
			// "*EOL*" is replaced first, then a leading "$$$" means the rest is a file path whose
			// contents become the body.
			message = UtilityMethods.replaceString(message, "*EOL*", lineSep);
			if ( message.startsWith("$$$") ) {	//checks if the text for message is in a file
				message = parseMessageFile(message, taskLogFile);
			}
			
			//load the profile parameters
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
			
			// An empty host ends setup with 100 before any other server setting is read.
			this.host = EmailCode.getProfileParameter(profile, "_host");
			if ( host.length() == 0 ) {
				String error = "Email server profile not found or host field not set for profile: " + profile;
				Log.log(Log.out, error);				
				Log.log(taskLogFile, error);
				exitCode = 100; 			
				return exitCode;
			}
			
			this.port = EmailCode.getProfileParameter(profile, "_port");
			this.sender = props.getProperty(profile + "_senderName");
			this.senderEmail = props.getProperty(profile + "_senderEmail");
			this.authenticateType = EmailCode.getProfileParameter(profile, "_authenticateType");
			this.encoding = EmailCode.getProfileParameter(profile, "_encoding");			
			this.username = EmailCode.getProfileParameter(profile, "_username");
			this.password = EmailCode.getProfileParameter(profile, "_password");
			// As in the notification path, a leading "***" marks an encoded password to decode.
			if (password.startsWith("***")){
				password = PasswordEncDec.decodePassword(password);
			}
			this.popHost = EmailCode.getProfileParameter(profile, "_popHostName");
			
			//Parse recipients and format into ArrayList
			StringTokenizer st = new StringTokenizer(recipients, ",");
			numRecipients = st.countTokens();
			recipient = new ArrayList<String>();
			recipientType = new ArrayList<String>();
			String token = "";
			for ( int i = 0; i < numRecipients; i++){
				token = st.nextToken();
				StringTokenizer temptoken = new StringTokenizer(token, ":");
				recipientType.add(temptoken.nextToken().trim() + ":");
				recipient.add(temptoken.nextToken().trim());
			}
			return 0;
		}
		catch (Exception ex) {
			Log.debug(ex);
			String error = header+ex.getLocalizedMessage();
			exitCode = 100;
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
			return exitCode;
		}
	}
	
	/**
	 * Used to interpret the attachment parameter.
	 * @param input String
	 * @param taskLogFile File
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> getAttachments (String input , File taskLogFile) {
		ArrayList<String> attachments = new ArrayList<String>();
		try {
			// Input of zero or one character yields an empty list. One trailing comma is dropped,
			// a "[DIR]" prefix selects directory matching, and otherwise the list is split on
			// commas and each path is trimmed.
			if ( input.length() > 1 ) {
				if ( input.endsWith(",") ) {
					input = input.substring(0, input.length()-1);
				}
				if ( input.startsWith("[DIR]")){
					ArrayList<String> filepaths = getSubAttachments(input, taskLogFile);
					for ( int i = 0; i < filepaths.size(); i++ ) {
						attachments.add(filepaths.get(i).toString());
					}
				}
				else {
					StringTokenizer st = new StringTokenizer(input, ",");
					while ( st.hasMoreTokens() ) {
						String path = st.nextToken();
						path = path.trim();
						attachments.add(path);
					}
				}
			}
		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		}
		return attachments;		
	}
	
	/**
	 * Used to interpret the directory and filter fields of the attachments.
	 * @param input String
	 * @param taskLogFile File
	 * @return ArrayList <String>
	 */
	static ArrayList <String> getSubAttachments(String input, File taskLogFile) {
		ArrayList <String> filepaths = new ArrayList<String>();
		try {		
			// Expects "[DIR]<dir>[FILE]<filter>", skipping 5 and 6 characters for the markers, so
			// "[DIR]/tmp/out[FILE]*.log" gives dir "/tmp/out" and filter "*.log". A missing
			// "[FILE]" or an unreadable directory throws, and an empty list is returned.
			String dir = input.substring(5, input.indexOf("[FILE]"));
			String filter = input.substring(input.indexOf("[FILE]")+6);
	
			File f = new File(dir.trim());
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Only regular files whose names pass the filter are kept; subdirectories are
				// skipped.
				if ( (files[i].isFile()) && (FilenameFilter.accept(files[i].getName().toString(), filter.trim())))
				filepaths.add(files[i].getPath().toString());
			}
		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		}
		return filepaths;		
	}
	
	/**
	 * Used to check if the message field points to a file.
	 * @param path String
	 * @param taskLogFile File
	 * @return String
	 */
	public static String parseMessageFile(String path, File taskLogFile) {
		String messageFile = ""; 
		String messageBody = "";
		try {
			// Drops the "$$$" marker after trimming. When the path is not a file, the error text
			// itself is returned and becomes the body.
			messageFile = path.trim().substring(3);
			File f = new File (messageFile);
			if(!f.isFile()) {
				String error = Messages.getString("EmailTask.invFileErrMsg") + messageFile;
				Log.log(Log.out, error);
				Log.log(taskLogFile, error);
				return error;
			}
			BufferedReader br = new BufferedReader(new FileReader(messageFile));
			String line;
			while ( ( line = br.readLine() ) != null) {
	   			// Every line, including the last, ends with Paths.line, and a read failure returns
	   			// whatever was read so far.
	   			messageBody = messageBody + line + Paths.line;
			}
			br.close();
			String msg = Messages.getString("EmailTask.addBodyMsg") + messageFile;
			Log.log(Log.out, msg);
			Log.log(taskLogFile, msg);
		} catch (Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			Log.log(Log.out, error);
			Log.log(taskLogFile, error);
		}				
		return messageBody;
	}
	
}
