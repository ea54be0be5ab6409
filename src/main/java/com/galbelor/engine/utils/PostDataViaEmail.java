package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.mods.email.EmailCode;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Posts data by email using the configured email profile(s).
 * Tries each available email profile until one can send the email. Once one succeeds returns 0
 * else 1 (email failed because there are no profiles, there are no usable profiles, or email server could not send the email).
 *
 */
public class PostDataViaEmail {
	
	/**
	 * Posts to an available email server, returns 0 if successful else 1.
	 */
	public int postData(String parString) {
		try {
			Vector<String> profileList = getEmailProfileList();
			for(int x=0;x<profileList.size();x++) {
				if(sendEmail(profileList.get(x), parString)) return 0;
			}
			return 1; // no usable email profiles found
		}
		catch(Exception e) {
            Log.debug(e);
			return 1;
		}		
	}
	/**
	 * Sends an email to the support address, if successful the value returned is true.
	 * @param profile specifies which email profile to use
	 * @param parString data to send
	 * @return boolean the value returned is true if the email was successfully sent else false.
	 */
	private boolean sendEmail(String profile, String parString) {
		boolean success = false;
		try {
			String subject = Programs.getProgram()+" Usage Report";
			String headers = "";
			String append = "AppendFilenameCode.APPEND_NONE";
			String[] fields = parString.split("&", -1);
			String message = "";
			for (int i = 0; i < fields.length; i++) {
				message += (i > 0 ? "\r\n" : "") + URLDecoder.decode(fields[i], "UTF-8");
			}
			boolean htmlMessage = false;
			Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
			String host = props.getProperty(profile+"_host");
			String port = props.getProperty(profile+"_port");
			String username = props.getProperty(profile+"_username");
			String password = props.getProperty(profile+"_password");
			if (password.startsWith("***")) {
				password = PasswordEncDec.decodePassword(password);
			}
			String authenticateType = props.getProperty(profile+"_authenticateType");
			String popHost = props.getProperty(profile+"_popHostName");
			String senderName = props.getProperty(profile+"_senderName");
			String senderEmail = props.getProperty(profile+"_senderEmail");
			String encoding = props.getProperty(profile+"_encoding","");
			ArrayList<String> recipient = new ArrayList<String>();
			recipient.add("support@vendor.example");
			ArrayList<?> recipientType = new ArrayList<Object>();
			ArrayList<?> attachments = new ArrayList<Object>();
			EmailCode email = new EmailCode();
			int returnValue = email.emailCode (recipient, recipientType, subject, message, attachments, append, headers, host, port, authenticateType, popHost, senderName, senderEmail, username, password, encoding, htmlMessage, null);
			success = (returnValue == 0);
		}		
		catch(Exception e) {
            Log.debug(e);
		}		
		return success;
	}
	/**
	 * Get list of email profiles
	 * @return Vector<String> email profile id names
	 */
	private Vector<String> getEmailProfileList() {
		Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
		Vector<String> profileList = new Vector<String>();
		Enumeration<?> enumer = props.propertyNames();
		while (enumer.hasMoreElements()) {
			String key = (String)enumer.nextElement();
			if (key.startsWith("profile_")) {
				String profile = props.getProperty(key);
				profileList.add(profile);
			}
		}
		return profileList;
	}
}
