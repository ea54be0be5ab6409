package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This class implements the code for email tasks.
 */
public class EmailCode {
	/** The authentication type key */
	public static final String authenticateTypeKey= "_authenticateType";
	/** The encoding key */
	public static final String encodingKey= "_encoding";
	/** The host key */
	public static final String hostKey= "_host";
	/** The key for the last email server profile used */
	public static final String lastProfileKey= "last_profile";
	/** The key for the server profile password */
	public static final String passwordKey= "_password";
	/** the key for the pop3 host name*/
	public static final String popHostKey= "_popHostName";
	/** The key for the server port */
	public static final String portKey= "_port";
	/** The key for an email server profile */
	public static final String profileKey= "profile_";
	/** The key for a sender's email address */
	public static final String senderEmailKey= "_senderEmail";
	/** The key for a sender's name */
	public static final String senderNameKey= "_senderName";
	/** The key for a server profile username */
	public static final String usernameKey= "_username";
	/** constant value for to label*/
	public static final String TO_LABEL = "To:";
	/** constant value for cc label*/
	public static final String CC_LABEL = "Cc:";
	/** constant value for bcc label*/
	public static final String BCC_LABEL = "Bcc:";
	/** constant value for the reply to label*/
	public static final String REPLY_TO_LABEL = "Reply-To:";
        
    /* Constants for password authentication types */
    /** Indicates that no authentication is being used. */
    public static final String NO_AUTHENTICATION = "EmailCode.NO_AUTHENTICATION"; //$NON-NLS-1$

    /** Indicates the Java authentication method. */
    public static final String JAVA_AUTHENTICATION = "EmailCode.JAVA_AUTHENTICATION"; //$NON-NLS-1$

    /** Indicates the SMTP password authentication method. */
    public static final String SMTP_AUTHENTICATION = "EmailCode.SMTP_AUTHENTICATION"; //$NON-NLS-1$

    /** Indicates the POP3 password authentication method. */
    public static final String POP_AUTHENTICATION = "EmailCode.POP_AUTHENTICATION"; //$NON-NLS-1$

    /** Indicates the TLS password authentication method. */
    public static final String TLS_AUTHENTICATION = "EmailCode.TLS_AUTHENTICATION"; //$NON-NLS-1$

    /** Indicates the SSL password authentication method. */
    public static final String SSL_AUTHENTICATION = "EmailCode.SSL_AUTHENTICATION"; //$NON-NLS-1$
    /** The exit code */
    public static int exitCode=0;
    
	/**
	 * Sends an email message.
	 * 
	 * @param vTo
	 *            the list of recipients for the email message
	 * @param vToType the
	 *            types of recipients as they were entered in the recipient grid
	 * @param strSubject
	 *            the subject for the email message
	 * @param strText
	 *            the text for the email message
	 * @param vAttachFiles
	 *            a list of files to attach to the email message
	 * @param strAppend
	 *            a code to be appended to the attachment file names
	 * @param strHeaders
	 *            extra headers as key=value pairs separated by '^'
	 * @param strHost
	 *            the host name of the SMTP server
	 * @param strPort
	 *            the number of the SMTP port
	 * @param authenticateType
	 *            the type of authentication required (if any) for connection
	 * @param popHost the hostname of the POP3 server if POP3 authentication is used
	 * @param sender the name to use in the sender's address; may be blank
	 * @param senderEmail the email address of the sender
	 * @param username the username for authentication if required
	 * @param password
	 *            the password for authentication if required
	 * @param encoding the encoding to use for the email message
	 * @param htmlBody
	 *            <code>true</code> if the email should be sent as an HTML document; <code>false</code> if sent as
	 *            plain text
	 * @param taskLogFile the task log file
	 *
	 *@return An integer corresponding to the exit code of the task
	 */
	public int emailCode(ArrayList vTo, ArrayList vToType, String strSubject, String strText, ArrayList vAttachFiles, String strAppend,
			String strHeaders, String strHost, String strPort, String authenticateType, String popHost,
			String sender, String senderEmail, String username, String password, String encoding,
			boolean htmlBody, File taskLogFile)
	{
		// exitCode is static and shared by all instances. The helper methods set it to 1 on
		// failure without stopping the send, so a message can still go out with a missing header,
		// address or attachment while the call returns 1.
		exitCode = 0;
		boolean JSDEmailDebug = false;
		//-------------------------------------------------------------------------------------------
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		// This starts as a second stream over os, so the closes at the end have a stream to close
		// when debug is off.
		PrintStream old = new PrintStream(os);
		//-------------------------------------------------------------------------------------------
		try {
			JSDEmailDebug = Log.isEmailDebug();
			if (JSDEmailDebug)
			{
				// JavaMail session debug output goes to System.out, so it is redirected into os
				// here and logged at debug level at the end.
				old = System.out;
				System.setOut(ps);
			}

            Properties props = new Properties();
            // An empty value or default leaves the charset to JavaMail. Any other value becomes
            // the default charset for text parts.
            if( encoding.length() > 0 && !encoding.equals("default") ) //$NON-NLS-1$
                props.put( "mail.mime.charset", encoding ); //$NON-NLS-1$

			EmailConnection conn = new EmailConnection(strHost, strPort, username, password, authenticateType, popHost, props);
			Session session = conn.getSession();
			if (session == null)
			{
				if (JSDEmailDebug)
					System.setOut(old);
				os.close();
				ps.close();
				if (!JSDEmailDebug)
					old.close();
				exitCode = 1;
				return exitCode;
			}
			if (JSDEmailDebug)
				session.setDebug(true);

			MimeMessage msg = new MimeMessage(session);
            setAddresses(vTo, vToType, sender, senderEmail, taskLogFile, msg);
			msg.setSubject( strSubject );
			setHeaders(strHeaders, taskLogFile, msg);

			// Create the message part
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			
			//Fill the message

            if(htmlBody)
            {
                // HTML bodies are always sent as utf-8, whatever encoding was given.
                messageBodyPart.setText(strText, "utf-8", "html"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                // Plain text takes the mail.mime.charset set above, when one was set.
                messageBodyPart.setText(strText);
            }
			// Create a Multipart
			Multipart multipart = new MimeMultipart();
			// Add part one
			multipart.addBodyPart(messageBodyPart);
			// Part two is attachment
            addAttachments(vAttachFiles, strAppend, taskLogFile, multipart);
			// Put parts in message
          msg.setContent(multipart);
			msg.setSentDate( new Date() );
			
			// send the message
			msg.saveChanges();

			Transport transport = conn.getTransport();
			if (transport == null)
			{
				if (JSDEmailDebug)
					System.setOut(old);
				os.close();
				ps.close();
				if (!JSDEmailDebug)
					old.close();
				exitCode = 1;
				return exitCode;
			}
			try
			{
				// getAllRecipients covers To, Cc and Bcc only. A Reply-To address receives the
				// message only if it is also listed under one of those types.
				transport.sendMessage(msg, msg.getAllRecipients());
				Log.log( Log.out, "Email message sent successfully" ); //$NON-NLS-1$
			} catch (Exception ex)
			{
				Log.debug(ex);
             	String error = ex.getMessage(); 
				Log.log( Log.out, error );            	
				if( taskLogFile != null )
					Log.log(taskLogFile, ex.getMessage());
				exitCode = 1;
			}
			finally
			{
				// The transport is closed whether or not the send succeeded.
				transport.close();
			}
		} 
		catch(Exception mex)
		{
			Log.debug(mex);
         	String error = mex.getMessage(); 
			Log.log( Log.out, error );
			if( taskLogFile != null )
				Log.log(taskLogFile, mex.getMessage());
			exitCode = 1;
		}
		try
		{
			if (JSDEmailDebug)
			{
				Log.log( Log.debug, os.toString() );
				System.setOut(old);
			}
			os.close();
			ps.close();
			if (!JSDEmailDebug)
				old.close();
		}
		catch(Exception e)
		{
			Log.debug(e);
		}
		return exitCode;
	}
    /**
     * Attachments follow the body as parts 2 onward. A missing file is logged, sets exit code
     * 1 and is skipped. Any exception ends the loop, and the parts added before it stay.
     */
    private void addAttachments(ArrayList vAttachFiles, String strAppend, File taskLogFile, Multipart multipart)
    {
        int i=0;

        try
        {
            for( i=0; i<vAttachFiles.size(); i++ )
            {
                String attach = vAttachFiles.get(i).toString();
                File file = new File(attach);
                if (file.isFile() == false) 
                {
                    //log an error - the file to attach does not exist
                    String err =  Messages.getString("EmailCode.fileNotExistMsg") + attach;
                    Log.log(Log.out,  err);
                    if (taskLogFile != null)
                        Log.log(taskLogFile, err);
                    exitCode = 1;
                    continue;
                }
                String attmsg =  Messages.getString("EmailCode.addAttMsg") + attach;
                Log.log(Log.out, attmsg);
                if( taskLogFile != null )
                    Log.log(taskLogFile, attmsg);
                // Create another body part
                MimeBodyPart bp = new MimeBodyPart();
                // Get the attachment
                FileDataSource source = new FileDataSource(attach);
                // Get a DataHandler to manipulate this file type
                bp.setDataHandler(new DataHandler(source));
                // Set the file name to the name of attachment
                String filename = new File(attach).getName();
                // A name ending in .jsd goes out as .txt, so run.jsd becomes run.txt, before the
                // append code is applied.
                if (filename.endsWith(".jsd"))
                    filename = UtilityMethods.replaceString(filename, ".jsd", ".txt");
                filename = AppendFilenameCode.appendToFilename(filename, strAppend);
                bp.setFileName(filename);
                // Add the header to this part
                bp.setHeader("Content-ID", "<attachment" + Integer.toString(i+1) + ">");	//$NON-NLS-1$ //$NON-NLS-2$
                // Add this part to our multipart
                multipart.addBodyPart(bp);
            }
        } catch (Exception ie)
        {
            Log.debug(ie);
            exitCode = 1;
            String hErr=  "Error:  Failed to attach file";
            Log.log(Log.out, hErr);
            if( taskLogFile != null )
                Log.log(taskLogFile, hErr);					
        }
    }
    /**
     * strHeaders holds key=value pairs separated by ^. For example, X-A=1^X-B=2 adds two headers,
     * and empty input adds none.
     */
    private void setHeaders(String strHeaders, File taskLogFile, MimeMessage msg)
    {
        try
        {
            StringTokenizer st = new StringTokenizer(strHeaders, "^"); //$NON-NLS-1$
            String line, key, value;
            while(st.hasMoreTokens())
            {
                line= st.nextToken();
                StringTokenizer st1 = new StringTokenizer(line, "="); //$NON-NLS-1$
                key= st1.nextToken();
                // The key ends at the first =, and the rest is the value, so k=a=b yields the
                // value a=b. A pair without = throws, which ends the loop with exit code 1;
                // headers added before it stay.
                value= st1.nextToken("").substring(1);
                msg.addHeader(key, value);
                String out=  Messages.getString("EmailCode.addHeadMsg") + key + ": " + value;
                Log.log(Log.out, out);
                if( taskLogFile != null )
                    Log.log(taskLogFile, out);
            }
        } catch (Exception hex)
        {
            Log.debug(hex);
            exitCode = 1;
            String hErr=  Messages.getString("EmailCode.invHeadMsg");
            Log.log(Log.out, hErr);
            if( taskLogFile != null )
                Log.log(taskLogFile, hErr);
        }
    }
    private void setAddresses(ArrayList vTo, ArrayList vToType, String sender, String senderEmail, File taskLogFile, MimeMessage msg)
    {
        try
		{
            String from = senderEmail;
            // From becomes name <email>, or the bare email when the name is blank.
            if (!sender.equals(""))//$NON-NLS-1$
                from = sender + " <" + from + ">"; //$NON-NLS-1$ //$NON-NLS-2$
            msg.setFrom(new InternetAddress( from ) );
            InternetAddress address;
            ArrayList<InternetAddress> replyToList = new ArrayList<InternetAddress>();
            // Types missing from the end of the list default to To, and they are added to the
            // caller's own list.
            if (vToType.size() < vTo.size())
            {
                int size= vToType.size();
                for (int i = size; i < vTo.size(); i++)
                {
                    vToType.add(TO_LABEL);
                }
            }
            // A malformed address throws and skips the rest of the list. Exit code is set to 1,
            // and the message is still built and sent.
            for( int i=0; i<vTo.size(); i++ )
            {
                address = new InternetAddress(vTo.get(i).toString());
                // Types are compared exactly against the labels. An unknown type matches none, and
                // that address is only logged.
                if(vToType.get(i).toString().equals(TO_LABEL))//$NON-NLS-1$
                    msg.addRecipient(Message.RecipientType.TO,  address);
                if(vToType.get(i).toString().equals(CC_LABEL))//$NON-NLS-1$
                    msg.addRecipient(Message.RecipientType.CC,  address);
                if(vToType.get(i).toString().equals(BCC_LABEL))//$NON-NLS-1$
                    msg.addRecipient(Message.RecipientType.BCC,  address);
                if (vToType.get(i).toString().equals(REPLY_TO_LABEL))
                    replyToList.add(address);
                String addRcp= Messages.getString("EmailCode.addRecMsg") + vToType.get(i).toString() +  ":" + vTo.get(i).toString();	//$NON-NLS-1$
                Log.log(Log.out, addRcp);
                if( taskLogFile != null )
                    Log.log(taskLogFile, addRcp);
            }
            // All Reply-To addresses are set in one call, since setReplyTo replaces any earlier
            // value.
            int replyToCount = replyToList.size();
            if (replyToCount > 0)
            {
                Address [] replyToAddresses = new Address[replyToCount];
                for (int i = 0; i < replyToCount; i++)
                    replyToAddresses[i] = (Address) replyToList.get(i);
                msg.setReplyTo(replyToAddresses);
            }
		} catch (AddressException e)
		{
			Log.debug(e);
			exitCode = 1;
		} catch (MessagingException e)
		{
			Log.debug(e);
			exitCode = 1;
		}
	}
	/**
	 * Returns the specified parameter from the profile of the email server.
	 * 
	 * @param profile
	 *            the profile to return the parameter from
	 * @param key
	 *            the key of the parameter to find and return
	 * @return the value of the parameter 
	 */
	public static String getProfileParameter(String profile, String key)
	{
		String property;
		try
		{
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
			// The lookup key is profile + key, so profile Main with hostKey gives Main_host. A
			// missing key or a failed load returns an empty string.
			property=props.getProperty(profile + key, "");
		} catch (Exception e)
		{
			Log.debug(e);
			property = "";
		}
		return property;
	}
}
