/*
 * Opens an FTP or FTPS session for a named profile and returns the configured client, or null when
 * settings cannot be loaded or a step throws. Its settings come from the FTP profiles property
 * file, plus a firewall profile from a second file. connect is the only entry point:
 * loadProfileData fills the private fields, then a plain or FTPS client is built, encoding and
 * listing parser are set, and one firewall login sequence or a direct login runs. After that come
 * the FTPS data-channel options, startup command, data timeout and passive mode. Every reply and
 * error is appended to messages and written through output, and code records the stage reached.
 */
package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.KeyManagerUtils;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * This class contains common methods for generating an FTP Connection.
 */
public class FtpConnect {

	// Variable to store ftp connection
	private FTPClient ftp;
	
	// Stores return code for Ftp Connection
	private int code;

	// Store List of any error messages for calling class
	private StringBuffer messages = new StringBuffer();
	
	// Used to determine if this FTPClient is an FTPS session
	private boolean usingSSL = false;

	// Session Keys to Save All Input
	public static final String locDirKey = "_locDir";
	public static final String remDirKey = "_remDir";
	public static final String listStyleKey = "_listStyle";
	public static final String lastProfileKey = "last_profile";
	public static final String profileKey = "profile_";
	/**
	 * Most keys are suffixes joined to a profile name, e.g. profile "prod" plus this key reads
	 * property "prod_host"; hostKey, passwordKey and portKey are also joined to the firewall
	 * profile name when reading the firewall file.
	 */
	public static final String hostKey = "_host";
	public static final String usernameKey = "_username";
	public static final String passwordKey = "_password";
	public static final String portKey = "_port";
	public static final String passiveKey = "_passive";
	public static final String firewallKey = "_firewall";
	public static final String serverTypeKey = "_serverType";
	public static final String timeoutKey = "_timeout";
	public static final String accountKey = "_account";
	public static final String encodingKey = "_encoding";
	public static final String startupCommandKey = "_startupCommand";
	public static final String dateFormatKey = "_dateFormat";
	public static final String languageKey = "_language";
	public static final String timezoneKey = "_timezone";
	public static final String customCommandsKey = "_customCommands";
	public static final String binaryExtKey = "_binaryExtensions";
	public static final String asciiExtKey = "_asciiExtensions";
	/**
	 * Joined to the firewall profile name, not the FTP profile, to read the login method that
	 * connect dispatches on (USER, OPEN, SITE or CUSTOM).
	 */
	public static final String firewallTypeKey = "_type";

	/**
	 * Parsed with Boolean.valueOf, so only "true" in any letter case switches the session to FTPS.
	 */
	public static final String useSSLKey = "_useSsl";
	public static final String keystorePasswordKey = "_keystorePassword";

	// Apache Extensions
	public static final String sslTypeKey = "_sslType";
	public static final String keystoreFilepathKey = "_keystoreFilepath";
	public static final String truststoreFilepathKey = "_truststoreFilepath";
	public static final String truststorePasswordKey = "_truststorePassword";
	public static final String keystoreTypeKey = "_keystoreType";
	public static final String truststoreTypeKey = "_truststoreType";
	public static final String useClientCertKey = "_useClientCert";
	public static final String useServerCertKey = "_useServerCert";
	public static final String clientKeyAliasKey = "_clientKeyAlias";
	public static final String clientKeyPasswordKey = "_clientKeyPasswordKey";
	/**
	 * Values of the sslTypeKey setting, compared case-sensitively in useFTPS; any other value
	 * falls through to explicit TLS, which is also the default.
	 */
	public static final String implicitSSLKey = "IMPLICIT_SSL";
	public static final String explicitSSLKey = "EXPLICIT_SSL";
	public static final String implicitTLSKey = "IMPLICIT_TLS";
	public static final String explicitTLSKey = "EXPLICIT_TLS";

	/**
	 * Passed to KeyStore.getInstance as the store type; "jks" is the default for both key store
	 * and trust store.
	 */
	public static final String typePKCS12Key = "pkcs12";
	public static final String typeJKSKey = "jks";

	// Jakarta Commons Extensions
	public static final String DEFAULT_ENCODING = "DEFAULT_ENCODING";

	// Firewall connection types
	public static String[] fireTypeItems = {"USER", "OPEN", "SITE", "CUSTOM"};


	// Variables To Store FTP Connection Data
	private String host;
	/**
	 * All of these are filled by loadProfileData and kept as strings, so port and timeout are only
	 * parsed to numbers during connection.
	 */
	private String user;
	private String password;
	private String port;
	/**
	 * Read by setPassiveMode: "true" or "PASSIVE" selects passive mode, "EPSV" selects extended
	 * passive; any other value leaves the client's default mode.
	 */
	private String passive;
	private String firewall;
	private String account;
	private String serverType;
	private String timeout;
	private String encoding;
	private String startupCommand;
	private String listStyle;
	private String customCommands;
	
	/**
	 * Set at the start of each connect; null sends output to the console log instead of a task
	 * log.
	 */
	private File taskLogFile;

	//Apache FTPS Options
	private String sslType;
	private boolean useClientCert;
	private boolean useServerCert;
	private String keystoreFile;
	private String keystorePassword;
	private String keystoreType;
	private String truststorePassword;
	private String truststoreType;
	private String truststoreFile;
	private String clientKeyAlias;
	private String clientKeyPassword;


	//Firewall Options
	private Properties fireProps;
	/**
	 * Read from the firewall profile file; fireHost and firePort replace host and port as the
	 * address connected to whenever a firewall type is set.
	 */
	private String fireHost;
	private String firePassword;
	private String fireType;
	private String firePort;
	
	/**
	 * FtpConnect class constructor.
	 */
	public FtpConnect() {
	}
	
	/**
	 * Connects to an FTP Server using the FTP profile.
	 * @param profile FTP Profile Name
	 * @param taskLog Task log file, or null to log to the console
	 * @return FTPClient
	 */
	public FTPClient connect(String profile, File taskLog) {
		FTPClient ftpClient = null;
		// Stored before the first output call so the heading line already goes to the right log.
		this.taskLogFile =  taskLog;
		
		String mess = Messages.getString("FtpConnect.connFtpProfMsg") + profile;
		messages.append(mess + Paths.line);
		output(mess);
		
		try {
			// Load profile data from file
			int check = loadProfileData(profile);

			// loadProfileData returns 1 on any exception while reading settings; the client is
			// never built and this text goes only to output, not to messages.
			if (check > 0) {
				mess = "Incorrect Settings";
				output(mess);
				return null;
			}

			// No errors found. Set attributes
			// Check if using SSL
			if (usingSSL) {
				// Certificates are installed inside useFTPS, before connect, because FTPSClient
				// uses its key and trust managers when it opens the socket.
				ftp = useFTPS();
			}
			else {
				ftp = new FTPClient();
			}

			// Set Encoding
			setEncoding();

			// Set the Server Type
			setServerType();

			// get connected
			if (fireType.equalsIgnoreCase("USER")) {
				// Use USER Method to Connect to Firewall
				connectFirewallUser();
			}
			else if (fireType.equalsIgnoreCase("OPEN")) {
				// Use OPEN Method to Connect to Firewall
				connectFirewallOpen();
			}
			else if (fireType.equalsIgnoreCase("SITE")) {
				// Use SITE Method to Connect to Firewall
				connectFirewallSite();
			}
			else if (fireType.equalsIgnoreCase("CUSTOM")) {
				// Use Custom Firewall Connection Method
				connectFirewallCustom();
			}
			else connectNormally();

			// Set FTPS Attributes, which need the logged-in connection
			if (ftp instanceof FTPSClient) setFtpsOptions((FTPSClient) ftp);

			// Set the startup command (if any)
			setStartupCommand();

			// Set the timeout
			setTimeout();

			// Set the passive mode
			setPassiveMode();

			// Reached when no step threw; a refused login does not throw, so a client is returned
			// then too, with the failure text in messages.
			ftpClient = ftp;
		}
		catch (Exception e) {
			mess = e.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e);
			// Disconnecting here means a socket opened before the exception is closed, since the
			// caller receives null and cannot close it.
			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					Log.debug(ioe);
				}
			}
		}
		return ftpClient;
	}
	

	private FTPClient useFTPS() {
		try {
			FTPSClient ftpsClient;
			// Maps sslType to protocol and implicit flag, e.g. "IMPLICIT_TLS" gives
			// FTPSClient("TLS", true), where the TLS handshake starts as soon as the socket
			// connects rather than after an AUTH command.
			if (sslType.equals(implicitSSLKey)) {
				// Server type is using implicit
				ftpsClient = new FTPSClient("SSL", true);
			}
			else if (sslType.equals(explicitSSLKey)) {
				ftpsClient = new FTPSClient("SSL", false);
			}
			else if (sslType.equals(implicitTLSKey)) {
				ftpsClient = new FTPSClient("TLS", true);
			}
			else {
				ftpsClient = new FTPSClient("TLS", false);
			}

			// Manage certificates
			setClientCertificate(ftpsClient);
			// Each call does nothing unless its profile flag is true; failures are recorded and
			// the client is still returned.
			setServerCertificate(ftpsClient);

			ftp = ftpsClient;
		}
		catch (Exception e) {
			String mess = e.getMessage();
			messages.append(mess + Paths.line);
			output(mess);
			Log.debug(e);
		}
		return ftp;
	}
	
	private void connectNormally() throws SocketException, IOException, NumberFormatException  {
		boolean connected;
		String mess;
		// Use Standard Connections
		setCode(2);
		// A non-numeric port throws NumberFormatException here, which connect catches before
		// returning null.
		ftp.connect(host, Integer.parseInt(port));
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		setCode(3);
		// The three-argument login also sends the account when the server asks for one; account
		// defaults to "".
		connected = ftp.login(user, password, account);
		if (!connected) {
			mess = Messages.getString("FtpConnect.logFailErrMsg") + ftp.getReplyString();
			messages.append(mess + Paths.line);
			output(mess);
		}
		else {
			mess = ftp.getReplyString();
			messages.append(mess + Paths.line);
			output(mess);
		}
	}

	private void connectFirewallCustom() throws SocketException, IOException, NumberFormatException  {
		// Use Custom Firewall Connections
		String mess;
		setCode(2);
		// Connects to the firewall host and port; the target host reaches the firewall only
		// through the custom commands below.
		ftp.connect(fireHost, Integer.parseInt(firePort));
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		setCode(3);
		// The firewall's custom commands are split on newlines and sent one per line, in order,
		// with no check of each reply before the next line is sent.
		ArrayList<?> al = UtilityMethods.getTokens(customCommands, "\n");
		String command;
		for (int i = 0; i < al.size(); i++) {
			command = al.get(i).toString().trim();
			// Logged before substitution, so a line such as "PASS $PASSWORD$" appears in the log
			// with the placeholder, while the server receives the real password.
			output(command);
			command = GetVariables.parseVariables(command);
			command = UtilityMethods.replaceString(command, "$PASSWORD$", password);
			command = UtilityMethods.replaceString(command, "$FIREPASSWORD$", firePassword);
			ftp.sendCommand(command);
			mess = ftp.getReplyString();
			messages.append(mess + Paths.line);
			output(mess);
		}
	}

	private void connectFirewallSite() throws SocketException, IOException, NumberFormatException  {
		// Use SITE Firewall Connections
		String mess;
		setCode(2);
		ftp.connect(fireHost, Integer.parseInt(firePort));
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		String command;
		setCode(3);
		// SITE names the target host to the firewall, then USER and PASS go as raw commands via
		// sendCommand rather than login, so their replies are recorded but not checked.
		command = "SITE " + host;
		output(command);
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		command = "USER " + user;
		output(command);
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		command = "PASS " + password;
		// Only a masked form of the PASS line is logged; the real password goes to the server
		// alone.
		output("PASS " + Messages.getString("FtpCommandTask.hiddenMsg"));
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);
	}
	
	private void connectFirewallOpen() throws SocketException, IOException, NumberFormatException {
		// Use OPEN Firewall Connections
		String mess;
		String command;
		setCode(2);
		ftp.connect(fireHost, Integer.parseInt(firePort));
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		setCode(3);
		// Same sequence as the SITE method, with OPEN naming the target host.
		command = "OPEN " + host;
		output(command);
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		command = "USER " + user;
		output(command);
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		command = "PASS " + password;
		output("PASS " + Messages.getString("FtpCommandTask.hiddenMsg"));
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);
	}
	
	private void connectFirewallUser() throws SocketException, IOException, NumberFormatException {
		// Use USER Firewall Connections
		String mess;
		String command;
		setCode(2);
		ftp.connect(fireHost, Integer.parseInt(firePort));
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		setCode(3);
		// User and target host are joined in one USER command, e.g. user "bob" and host "srv1"
		// give "USER bob@srv1", which the firewall uses to reach the target.
		command =  "USER " + user + "@" + host;
		output(command);
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);

		command = "PASS " + password;
		output("PASS " + Messages.getString("FtpCommandTask.hiddenMsg"));
		ftp.sendCommand(command);
		mess = ftp.getReplyString();
		messages.append(mess + Paths.line);
		output(mess);
	}
	
	/**
	 * Determine how to log to Task Logger and console.
	 * @param message Code to log.
	 */
	private void output(String message) {
		// Each message goes to exactly one place, the task log when one was given and the console
		// otherwise.
		if (taskLogFile == null) {
			// logging to console window
			Log.log(Log.out, message);
		}
		else {
			// logging to task log
			Log.log(taskLogFile, message);
		}
	}
	
	/**
	 * Sets the startup command if one is given.
	 */
	private void setStartupCommand() {
		try {
			// An empty command, the default, is skipped; otherwise it is sent raw and an
			// IOException is only recorded, so connect carries on.
			if (startupCommand.length() != 0) {
				// Do a startup SITE command (if provided)
				String mess = "Sending startup command: " + startupCommand;
				messages.append(mess + Paths.line);
				output(mess);
				ftp.sendCommand(startupCommand);
				mess = ftp.getReplyString();
				messages.append(mess + Paths.line);
				output(mess);
			}
		}
		catch (IOException e) {
			String mess = e.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e);
		}
	}
	
	/**
	 * Set the passive mode used by the FTP Server
	 */
	private void setPassiveMode() {
		// Set passive mode
		if (passive.equalsIgnoreCase("true") || passive.equalsIgnoreCase("PASSIVE")) {
			ftp.enterLocalPassiveMode();
		}

		// Sends EPSV once now and records its reply code, then turns on EPSV for later data
		// connections even over IPv4.
		if (passive.equalsIgnoreCase("EPSV")) {
			try {
				ftp.enterLocalPassiveMode();
				int epsvReply = ftp.epsv();
				ftp.setUseEPSVwithIPv4(true);
				String mess = "EPSV command reply code = " + Integer.toString(epsvReply);
				messages.append(mess + Paths.line);
				output(mess);
			} catch (IOException e) {
				Log.debug(e);
				String mess = "ERROR while setting EPSV mode - " + e.getMessage();
				messages.append(mess + Paths.line);
				output(mess);
			}
		}	
	}
	
	/**
	 * sets the timeout for an FTP Connection
	 * @throws NumberFormatException 
	 */
	private void setTimeout() throws NumberFormatException {
		// Worked values: "" becomes "65", giving 65000 ms; "0" gives 0 and is replaced by 65000;
		// "30" gives 30000.
		if (timeout.equals("")) {
			// set default timeover to 65 seconds
			timeout = "65";
		}
		// A non-numeric value throws here and aborts connect; values above 2147483 seconds
		// overflow the int multiplication and wrap.
		int dataTimeout = Integer.parseInt(timeout) * 1000;
		if (dataTimeout == 0) {
			// set default timeover to 65 seconds
			dataTimeout = 65000;
		}
		ftp.setDataTimeout(dataTimeout);
	}
	
	/**
	 * Sets the server type if one is provided.
	 */
	private void setServerType() {
		try {
			// Determine the Server Type
			String parserType;
			// Known names map to commons-net parser class names, matched case-insensitively; any
			// other value, including a class name, is passed to FTPClientConfig unchanged.
			if (serverType.equalsIgnoreCase("UNIX"))
				parserType = "org.apache.commons.net.ftp.parser.UnixFTPEntryParser";
			else if (serverType.equalsIgnoreCase("WINDOWS"))
				parserType = "org.apache.commons.net.ftp.parser.NTFTPEntryParser";
			else if (serverType.equalsIgnoreCase("NETWARE"))
				parserType = "org.apache.commons.net.ftp.parser.NetwareFTPEntryParser";
			else if (serverType.equalsIgnoreCase("VMS"))
				parserType = "org.apache.commons.net.ftp.parser.VMSFTPEntryParser";
			else if (serverType.equalsIgnoreCase("MVS"))
				parserType = "org.apache.commons.net.ftp.parser.MVSFTPEntryParser";
			else if (serverType.equalsIgnoreCase("OS/2"))
				parserType = "org.apache.commons.net.ftp.parser.OS2FTPEntryParser";
			else if (serverType.equalsIgnoreCase("OS/400"))
				parserType = "org.apache.commons.net.ftp.parser.OS400FTPEntryParser";
			else
				parserType = serverType;

			FTPClientConfig conf;
			conf = new FTPClientConfig(parserType);
			// The configuration only affects how directory listings are parsed, and any exception
			// is recorded without stopping the connection.
			ftp.configure(conf);
		}
		catch (Exception e) {
			String mess = e.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e);
		}
	}
	
	/**
	 * Sets the encoding type if one is declared.
	 */
	private void setEncoding() {
		try {
			// The DEFAULT_ENCODING marker and an empty value both leave the client's own control
			// encoding in place.
			if (!encoding.equals(DEFAULT_ENCODING) && !encoding.equals("")) {
				output("Setting Encoding = " + encoding);
				ftp.setControlEncoding(encoding);
			}
		}
		catch (Exception e) {
			String mess = e.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e);
		}
	}

	private void setFtpsOptions(FTPSClient ftpsClient) {
		try {
			// PBSZ 0 then PROT P ask for a protected data channel. Any failure is logged and not
			// rethrown, so the client is still returned.
			ftpsClient.execPBSZ(0);
			ftpsClient.execPROT("P");
			// getReplyString holds the reply to the last command, so only the PROT reply is
			// recorded, not the PBSZ reply.
			String mess = ftpsClient.getReplyString();
			output(mess);
			messages.append(mess + Paths.line);
		}
		catch (SSLException e1) {
			String mess = e1.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e1);
		}
		catch (IOException e1) {
			String mess = e1.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e1);
		}
	}

	private void setServerCertificate(FTPSClient ftpsClient) {
		if (useServerCert) {
			try {
				// The trust store is read from the profile's path and type; the resulting trust
				// manager checks the server's certificate chain against that store.
				KeyStore trustStore = loadStore(truststoreType, new File(truststoreFile), truststorePassword);
				X509TrustManager defaultTrustManager = TrustManagerUtils.getDefaultTrustManager(trustStore);
				ftpsClient.setTrustManager(defaultTrustManager);
			} catch (GeneralSecurityException e1) {
				String mess = e1.getMessage();
				output(mess);
				messages.append(mess + Paths.line);
				Log.debug(e1);
			}
		}
	}

	private void setClientCertificate(FTPSClient ftpsClient) {
		if (useClientCert) {
			try {
				KeyStore keyStore = loadStore(keystoreType, new File(keystoreFile), keystorePassword);
				// The alias and key password pick which private key in the store the client
				// presents during the handshake.
				KeyManager defaultKeyManager = KeyManagerUtils.createClientKeyManager(keyStore, clientKeyAlias, clientKeyPassword);
				ftpsClient.setKeyManager(defaultKeyManager);
			} catch (GeneralSecurityException e1) {
				String mess = e1.getMessage();
				output(mess);
				messages.append(mess + Paths.line);
				Log.debug(e1);
			}
		}
	}

	private KeyStore loadStore(String storeType, File storePath, String storePass) {
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(storeType);
			// The stream is closed in the finally block even when load throws, and every listed
			// failure is recorded and turns the result into null.
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(storePath);
				// The password is converted to a char array, so it must be non-null; the loader
				// supplies "" when the profile has no value.
				ks.load(stream, storePass.toCharArray());
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		}
		catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			String mess = e.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e);
			ks = null;
		}
		return ks;
	}

	/**
	 * Loads Profile Data from File
	 * @param profile Name of Profile 
	 * @return <b>int</b> - returns 0 if everything was loaded successfully. 1 if not.
	 */
	private int loadProfileData(String profile) {
		int i = 0;

		try {
			// Retrieve Profile Data from File and set variables
			Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);

			// Get Profile Data
			host = props.getProperty(profile + hostKey, "");
			// parseVariables expands engine variables in host, user, password and port before they
			// are used.
			host = GetVariables.parseVariables(host);
			
			user = props.getProperty(profile + usernameKey, "");
			user = GetVariables.parseVariables(user);
			
			password = props.getProperty(profile + passwordKey, "");
			password = GetVariables.parseVariables(password);
			// A value beginning with "***" is taken as encoded and decoded through PasswordEncDec;
			// any other value is used as written.
			if (password.startsWith("***")) password = PasswordEncDec.decodePassword(password);
			
			passive = props.getProperty(profile + passiveKey, "true");
			firewall = props.getProperty(profile + firewallKey, "All.none");
			// A missing firewall setting and the texts "null" and "none" all become "All.none".
			if (firewall == null || firewall.equals("null") || firewall.equals("none")) firewall = "All.none";
			
			port = props.getProperty(profile + portKey, "21");
			port = GetVariables.parseVariables(port);
			
			account = props.getProperty(profile + accountKey, "");
			listStyle = props.getProperty(profile + listStyleKey, "FtpDirectoryListParser.FULL_LISTING");
			listStyle = listStyle.trim();
			serverType = props.getProperty(profile + serverTypeKey, "");
			timeout = props.getProperty(profile + timeoutKey, "65");
			encoding = props.getProperty(profile + encodingKey, DEFAULT_ENCODING);
			startupCommand = props.getProperty(profile + startupCommandKey, "");

			// Get the Firewall Data
			fireProps = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
			// Firewall settings are keyed by the firewall profile name, e.g. "All.none" plus
			// hostKey reads "All.none_host".
			fireHost = fireProps.getProperty(firewall + hostKey, "");
			firePassword = fireProps.getProperty(firewall + passwordKey, "");
			if (firePassword.startsWith("***")) firePassword = PasswordEncDec.decodePassword(firePassword);
			fireType = fireProps.getProperty(firewall + firewallTypeKey, "");
			// Upper-cased so the dispatch in connect matches regardless of how the type was
			// stored.
			fireType = fireType.toUpperCase();
			firePort = fireProps.getProperty(firewall + portKey, "");
			customCommands = fireProps.getProperty(firewall + customCommandsKey, "");
			if (fireType == null) fireType = "";

			// Get connection properties
			// FTPS Data
			String useSSLString = props.getProperty(profile + useSSLKey, "false");
			usingSSL = Boolean.valueOf(useSSLString);
			sslType = props.getProperty(profile + sslTypeKey, explicitTLSKey);
			
			String useClientCertString = props.getProperty(profile + useClientCertKey, "false");
			useClientCert = Boolean.valueOf(useClientCertString);
			keystoreFile = props.getProperty(profile + keystoreFilepathKey, "");
			keystorePassword = props.getProperty(profile + keystorePasswordKey, "");
			clientKeyAlias = props.getProperty(profile + clientKeyAliasKey, "");
			clientKeyPassword = props.getProperty(profile + clientKeyPasswordKey, "");
			if (keystorePassword.startsWith("***")) keystorePassword = PasswordEncDec.decodePassword(keystorePassword);
			keystoreType = props.getProperty(profile + keystoreTypeKey, typeJKSKey);
			
			String useServerCertString = props.getProperty(profile + useServerCertKey, "false");
			useServerCert = Boolean.valueOf(useServerCertString);
			truststoreFile = props.getProperty(profile + truststoreFilepathKey, "");
			truststorePassword = props.getProperty(profile + truststorePasswordKey, "");
			if (truststorePassword.startsWith("***")) truststorePassword = PasswordEncDec.decodePassword(truststorePassword);
			truststoreType = props.getProperty(profile + truststoreTypeKey, typeJKSKey);
		}
		catch (Exception e) {
			// Any exception, including a missing file, returns 1, and the fields read up to that
			// point keep their values.
			i = 1;
			String mess = e.getMessage();
			output(mess);
			messages.append(mess + Paths.line);
			Log.debug(e);
		}
		return i;
	}
	
	/**
	 * Gets the current FTP status code.
	 * @return <b>int</b> - the current status code
	 */
	public int getCode() {
		// 0 until a connect method starts, 2 during connection and 3 from the login step on; the
		// value is never reset between calls.
		return code;
	}
	
	/**
	 * Sets the current FTP status code.
	 * @param code Status Code
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Gets any messages from the FTP Login class
	 * @return Messages from login
	 */
	public StringBuffer getMessages() {
		// Returns the live buffer, which is never cleared, so text accumulates over every connect
		// call on the same instance.
		return messages;
	}

	/**
	 * Get the File Listing Style for the FTP Connection
	 * @return File Listing Style
	 */
	public String getListStyle() {
		// Null until connect has loaded a profile; otherwise the trimmed value from the profile
		// file.
		return listStyle;
	}

	/**
	 * Gets the host from the FTP connection.
	 * @return FTP Host Address.
	 */
	public String getHost() {
		// The target host after variable expansion, even when the connection itself went to a
		// firewall host.
		return host;
	}
}
