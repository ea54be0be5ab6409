/*
 * Sends one personalised email for each line of a recipient file over a single SMTP transport, run
 * either as a thread or by calling emailBulkTask directly. loadTaskData runs first: it resolves
 * the task parameters, server profile and delay, and reads every recipient line into pars,
 * returning 100 on failure so that sending never starts. The send loop then fills the shared
 * MimeMessage for each line, using replacePars to put that line's tokens into the from field,
 * subject, headers, body and attachment paths, and it counts successes and failures. The counts go
 * to the log and to dynamic variables named after the task title.
 */
package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

// Sends one email to each recipient listed in the recipient file. The from field, the subject, the headers, the message
// and the attachment paths can contain %%n parameters that are taken from the recipient's line.

public class EmailBulkTask extends Thread {
	/**
	 * One entry per line of the recipient file, holding the line's tokens split on '^'; token 0 is
	 * the recipient address, and token n fills %%n.
	 */
	Vector<ArrayList<?>> pars; ;
	/**
	 * Attachment path patterns from the task parameters; each one goes through replacePars for
	 * every recipient before the file is checked.
	 */
	ArrayList<?> Attachments;
	
	String recipientFilePath, subject,  append, header;
	File taskLogFile;
	String headers = "", username = "", password = "", sender = "", authenticateType = "none",
	host = "", popHost = "", port = "";
	String senderEmail = "", message = "";
	/**
	 * delay is the pause in seconds after each successful send; loadTaskData replaces an empty
	 * value or a value below 1 with 5.
	 */
	int successEmail, failEmail, numRecipients = 0, numAttachments, delay = 5;
	/**
	 * 0 on success, 1 after a build, header or attachment error, 99 when stopped, 100 when loading
	 * failed; it is public so a caller can read it after the thread ends.
	 */
	public int exitCode=0;
	String[] par;
	private TaskStopper taskStopper;

    /**
     * par holds, in order, the task title, recipient file, subject, attachments, message, profile,
     * filename append code, delay and headers; a null stopper turns off stop checks.
     */
    public EmailBulkTask(String[] par,TaskStopper stopper) {
    	this.par = par;
    	taskStopper = stopper;
    }
    
    /**
     * Thread entry point; the return value is dropped here, so a caller sees the result only
     * through exitCode.
     */
    public void run() {
    	emailBulkTask(par);
    }
    
	public int emailBulkTask(String[] par) {
		int i=0;
		Transport transport = null;
		
		try {
			append = "AppendFilenameCode.APPEND_NONE";

			exitCode = 0;
			successEmail = 0;
			failEmail = 0;		
			String taskType = Messages.getString("TaskTypes.EMAIL_BULK");
			String taskTitle = par[0];
			header = taskType + " - " + taskTitle + " - ";	
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			// A load failure returns before any connection is opened, so transport is still null
			// and the finally block has nothing to close.
			exitCode = loadTaskData(par);
			if (exitCode == 100) {
				i = 100;
				return exitCode;
			}
			
			// These properties belong to this task, so the host and port set here leave the
			// JVM-wide system properties unchanged.
			java.util.Properties props = new java.util.Properties(System.getProperties());
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", port);
			// With sendpartial set, JavaMail sends to the valid addresses even when some addresses
			// are rejected.
			props.put("mail.smtp.sendpartial", "true");
			
			EmailConnection ec = new EmailConnection(host, port, username, password, authenticateType, popHost, props);
			Session session = ec.getSession();
			transport = ec.getTransport();
			
			// One message object serves every recipient; from, subject, headers, content and the TO
			// recipient are set again on each pass.
			MimeMessage mimeMsg = new MimeMessage(session);
			
			// The stop check runs before each recipient, so a stop request lets the current
			// message finish and then returns 99.
			for (int j = 0; j < pars.size(); j++) {
				if (taskStopper!=null) {
					if (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) {
						i = 99;
						taskStopper.setTaskStopped(true);
						return i;
					}
				}
				ArrayList<?> recPars = pars.get(j);
				String recipient = recPars.get(0).toString();
				String from = senderEmail;
				try {
					// With a sender name set, the from field becomes "Name <address>" before
					// parameters are replaced.
					if (!sender.equals("")) 
						from = sender +" <" + from + ">";
					
					String tempFrom = from;
					tempFrom = replacePars(tempFrom, recPars);
					mimeMsg.setFrom(new InternetAddress(tempFrom));		
					
					String tempSubject = subject;
					tempSubject = replacePars(tempSubject, recPars);
					mimeMsg.setSubject(tempSubject);
				}
				catch(Exception e)
				{
					Log.debug( e);
					failEmail++;
					exitCode = 1;
					
					String error = header + e.getLocalizedMessage();
					logResponseData(Messages.getString("EmailBulkTask.recErrMsg") + " = " +  recipient + Messages.getString("EmailBulkTask.from2Msg") + from + Paths.line + error);
					// A bad from address or subject counts as a failure and skips this recipient
					// entirely.
					continue;			
				}		
				
				try {
					StringTokenizer st = new StringTokenizer(headers,"^");
					while (st.hasMoreTokens()) {
						String line = st.nextToken();
				    	StringTokenizer st1 = new StringTokenizer(line,"=");
				        String token1 = st1.nextToken(); // head name
				        // nextToken("") returns the rest of the line starting at the '='
				        // delimiter, and substring(1) drops that '='; for "X-Tag=a=b" this gives
				        // the name X-Tag and the value a=b.
				        String token2 = st1.nextToken("").substring(1);// value
				        token1 = replacePars(token1, recPars);
				        token2 = replacePars(token2, recPars);
				        // setHeader replaces any value with the same name left over from the
				        // previous recipient.
				        mimeMsg.setHeader(token1, token2);
		        		logResponseData(Messages.getString("EmailCode.addHeadMsg") + token1 + ": " + token2);
						}					
				}
				catch(Exception e)
				{
					// A header without '=' makes nextToken throw, which skips the remaining
					// headers; the message is still built and sent.
					Log.debug( e);
					exitCode = 1;
					String hErr = Messages.getString("EmailCode.invHeadMsg");
					logResponseData( hErr);				
				}
			    
				try {
					MimeBodyPart messagePart = new MimeBodyPart();
					String tempMessage = message;
					tempMessage = replacePars(tempMessage, recPars); 
					messagePart.setText(tempMessage);
					
					Multipart multipart = new MimeMultipart();
					multipart.addBodyPart(messagePart);
					
					for (int f = 0; f < Attachments.size(); f++) //Attachments are "found" anew for each recipient
					{
						String attach = Attachments.get(f).toString();
						attach = replacePars(attach, recPars);
					    // A missing attachment is logged and left out, and the task ends with 1,
					    // as in EmailCode. The message is still sent.
					    if (new File(attach).isFile()) {				    	
					    	String attmsg = Messages.getString("EmailCode.addAttMsg") + attach;
					    	logResponseData( attmsg);					    	
					    	MimeBodyPart attachPart = new MimeBodyPart();
		                    FileDataSource fds = new FileDataSource(attach);
		                    attachPart.setDataHandler(new DataHandler(fds));
		                    String filename = (new File(attach)).getName();
		                    filename = AppendFilenameCode.appendToFilename(filename, append);
		                    attachPart.setFileName(filename);
		                    multipart.addBodyPart(attachPart);
					    }
					    else {
					    	String err = Messages.getString("EmailCode.fileNotExistMsg") + attach;
					    	logResponseData( err);				    
					    	exitCode = 1;
					    	continue;
					    }						 
					}				
					
					mimeMsg.setContent(multipart);		
					mimeMsg.setSentDate(new Date());
					mimeMsg.saveChanges();
					
					// setRecipient replaces the TO address from the previous pass, so this send
					// goes to this line's address.
					InternetAddress addrTo = new InternetAddress(recipient);
					mimeMsg.setRecipient(Message.RecipientType.TO, addrTo);		
					
				}
				catch(Exception e)
				{
					Log.debug( e);
					failEmail++;
					exitCode = 1;
					
					String error = header + e.getLocalizedMessage();
					logResponseData(Messages.getString("EmailBulkTask.recErrMsg") + " = " +  recipient + Messages.getString("EmailBulkTask.from2Msg") + from + Paths.line + error);
					continue;
				}

				try {
					transport.sendMessage(mimeMsg, mimeMsg.getAllRecipients());
					Log.log(Log.out, (Integer.toString((j+1)) + Messages.getString("EmailBulkTask.recMsg") + recipient + Messages.getString("EmailBulkTask.fromMsg") + from));
					Log.log(taskLogFile, (Integer.toString((j+1)) + Messages.getString("EmailBulkTask.recMsg") + recipient + Messages.getString("EmailBulkTask.fromMsg") + from));
					successEmail++;
					// The pause follows only successful sends; after a failure the loop moves
					// straight to the next recipient.
					Thread.sleep(delay*1000);
				}
				catch(Exception e1)
				{
					Log.debug(e1);	
					failEmail++;
					// A send failure is counted but leaves exitCode unchanged.
					logResponseData(Messages.getString("EmailBulkTask.recErrMsg") + " = " +  recipient + Messages.getString("EmailBulkTask.from2Msg") + from + Paths.line + e1.getMessage());
				}				
			}
			logResponseData(Messages.getString("EmailBulkTask.succEmailMsg") + " = " + Integer.toString(successEmail));
			logResponseData(Messages.getString("EmailBulkTask.failEmailMsg") + " = " + Integer.toString(failEmail));	
			logResponseData(Messages.getString("EmailTask.finSendMsg"));
			
			// set local variables
			VariableUtilities.setDynamicVariable(taskTitle + "::Successful", Integer.toString(successEmail));
			// Total is the sum of the two counters, so recipients skipped by an early return are
			// not included.
			VariableUtilities.setDynamicVariable(taskTitle + "::Failed", Integer.toString(failEmail));
			VariableUtilities.setDynamicVariable(taskTitle + "::Total", Integer.toString(failEmail+successEmail));
			
    		i = exitCode;
    		return i;
		}
		catch(Exception e)
		{
			// Anything not handled per recipient, such as an exception while setting up the
			// connection, ends the task with 1.
			Log.debug(e);
			exitCode = 1;
			
			String error = header + e.getLocalizedMessage();
			logResponseData(error);
			
			return exitCode;	
		}
		finally {
			// Runs on every return path, including stop (99).
			if (transport!=null) {
				try {
					transport.close();
				} 
				catch (MessagingException e) {
					Log.debug(e);
				}
			}
		}
		
	}

	int loadTaskData(String[] par) {
	
		try{
			// The path, subject and attachments are variable-parsed here; the message is parsed
			// below, and the headers are used as given.
			recipientFilePath = GetVariables.parseVariables(par[1]);	
			
			subject = GetVariables.parseVariables(par[2]);	
						
			String attach = GetVariables.parseVariables(par[3]);
			Attachments = EmailTask.getAttachments(attach, taskLogFile);	
			
			message = par[4];			
			String profile = par[5];	
			append = par[6];	
			String delayString = par[7];
			headers = par[8];
			
		
			//decode message
			message = GetVariables.parseVariables(message);
			String lineSep = com.galbelor.engine.core.Paths.line;
			// *EOL* markers become the platform line separator, so a multi-line body can be stored
			// on one line.
			message = UtilityMethods.replaceString(message, "*EOL*", lineSep);	
	
	
			// A message that starts with $$$ is passed to EmailTask.parseMessageFile, and its
			// result becomes the body.
			if(message.startsWith("$$$"))
				message = EmailTask.parseMessageFile(message, taskLogFile);

			
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null );
			
			// get server profile parameters
			host = EmailCode.getProfileParameter(profile, "_host");
			// An empty host means the profile is missing or has no host; returning 100 ends the
			// task before the recipient file is read.
			if (host.length() == 0) {
				String error = "Email server profile not found or host field not set for profile: " + profile;
				Log.log(Log.out, error);
				Log.log(EmailBulkTask.this.taskLogFile, error);
				exitCode = 100;
				return exitCode;
			}
			port = EmailCode.getProfileParameter(profile, "_port");
			// The sender name and email come straight from the profile file, while the other
			// fields go through getProfileParameter; a missing sender name gives "", so no name is
			// added.
			sender = props.getProperty(profile + "_senderName", "");
			senderEmail = props.getProperty(profile + "_senderEmail");	
			authenticateType = EmailCode.getProfileParameter(profile, "_authenticateType");
			username = EmailCode.getProfileParameter(profile, "_username");	
			password = EmailCode.getProfileParameter(profile, "_password");
			// A stored password with a *** prefix is decoded before use.
			if (password.startsWith("***")) {
				password = PasswordEncDec.decodePassword(password);
			}
			popHost = EmailCode.getProfileParameter(profile, "_popHostName");
			
			if (delayString.equals("")) delayString = "5";
			
			// A non-numeric delay throws here, and the outer catch returns 100.
			delay = Integer.parseInt(delayString);
			if(delay < 1) delay = 5;		
	
			
		//get recipients	

		    BufferedReader br = null;
		    try {
		        br = new BufferedReader( new FileReader(recipientFilePath));
		    } catch (FileNotFoundException e) {
	            logResponseData( e.getMessage());
				Log.debug(e);
				exitCode = 100;
				return exitCode;
		    }

		    pars = new Vector<ArrayList<?>>();
		    String line;
		    try 
			{
				while (( line = br.readLine()) != null) {
	               // Every line is added in reading order, so the j+1 written in the log matches
	               // the line's number in the file.
	               ArrayList<?> tokens = UtilityMethods.getTokens(line, "^");
		    	   pars.add(tokens);
				}
				br.close();
			}	
		    catch (IOException e1) {
		        logResponseData( e1.getMessage());
				Log.debug(e1);
				exitCode = 100;
				return exitCode;
			}
			return 0;
		}
		catch(Exception e)
		{
			Log.debug(e);
			String error = header + e.getLocalizedMessage();
			logResponseData(error);
			exitCode = 100;
			return exitCode;
		}
	}

	String replacePars(String term, ArrayList<?> params)
	{
		String parString = "";
		try 
		{
			// Going from the highest index down keeps %%1 from matching the start of %%10: with 11
			// tokens, %%10 is replaced first, and ascending order would turn %%10 into token 1
			// followed by a 0.
			for (int i = params.size() - 1; i >= 0; i--)
			{
				// Placeholders are replaced in descending index order. A failure logs the
				// placeholder being handled and returns the term as replaced so far.
				parString = "%%" + Integer.toString(i);
				String replaceString = params.get(i).toString();
				term = UtilityMethods.replaceString(term, parString, replaceString);
			}
		}
		catch(Exception e)
		{
			Log.debug(e);
			logResponseData(Messages.getString("EmailBulkTask.failParseParMsg") + parString);
		}
		return term;
	}
	
	/**
	 * Output always goes to the main log, and to the task log once taskLogFile is set, which
	 * emailBulkTask does before calling loadTaskData.
	 */
	void logResponseData(String res) {
		Log.log( Log.out, res);
		if( taskLogFile != null)
			Log.log(taskLogFile, res);
	}
	
}
