/*
 * Opens an SSH session with the Maverick library, using either a named saved profile or explicit
 * connection parameters, and then authenticates the user. The profile form of connect first calls
 * loadProfileData, which fills the instance fields; it then calls the six-argument connect. That
 * method tunes the SSH1 or SSH2 context, installs a fingerprint-checking HostKeyVerification,
 * picks a direct socket or an HTTP/SOCKS proxy transport, and runs password or public-key
 * authentication, with an optional second step. Errors are logged and appended to the messages
 * buffer, and a null return means the connection failed. The host-key fields are set during the
 * handshake and are meant to be read after connect returns.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.events.Event;
import com.maverick.events.EventListener;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh1.Ssh1Context;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.HttpProxyTransport;
import com.sshtools.net.SocketTransport;
import com.sshtools.net.SocksProxyTransport;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class SSH2Connect {
	    
    /**
     * Connection settings as raw strings, filled by loadProfileData; port, channelLimit,
     * packetLength and firePort are turned into numbers with Integer.parseInt only inside connect.
     */
    String host;
    String port;
    String username;
    String password;
    String usingPvtKey;
    String pvtKeyFile;
    String pvtKeyPassword;
    String secondAuthentication;
    String hostFingerprint;
    String firewall;
    String fireType;
    String fireHost;
    String fireUser;
    String firePassword;
    String firePort;
    /**
     * Either SSH2 or SSH1, and connect compares it with equals, so it must be non-null before the
     * six-argument connect runs; otherwise the call fails through its catch block and returns
     * null.
     */
    String sshContext;
    /**
     * Advanced context settings are applied only when this holds the exact string "false"; null or
     * any other value keeps the library defaults.
     */
    String defaults;
    String cipher;
    String compression;
    String mac;
    String publicKey;
    String keyExchange;
    String channelLimit;
    String packetLength;
    boolean debug = false;
    
    /**
     * Static, so the logging listener is registered at most once per class loader, however many
     * instances turn on debug.
     */
    private static boolean loggingListenerAdded = false;
    
    /**
     * Set to true by the verifier when the profile has no fingerprint, and never reset to false
     * afterwards, so reusing an instance keeps it true.
     */
    private boolean hostKeyVerificationNeeded = false;
    private String hostKeySentByServer = "";
    
    /**
     * Collects user-facing status and error text, with each entry ending in Paths.line, for
     * callers to read through getMessages.
     */
    StringBuffer messages = new StringBuffer();
    
    public static final String lastProfileKey = "last_profile";

    /**
     * Property names are formed as prefix plus suffix; for example profile "web" with hostKey
     * gives "web_host", and firewall "fw1" with firewallTypeKey gives "fw1_type".
     */
    public static final String profileKey = "profile_";
    public static final String hostKey = "_host";
    public static final String portKey = "_port";    
    public static final String usernameKey = "_username";
    public static final String passwordKey = "_password";
    public static final String usePvtKeyKey = "_usePvtKey";
    public static final String pvtFileKey = "_pvtKeyFile";
    public static final String pvtFilePasswordKey = "_pvtKeyPassword";
    public static final String secondAuthenticationKey = "_secondAuthentication";
    public static final String hostFingerprintKey = "_hostFingerprint";
    public static final String firewallKey = "_firewall";
    public static final String firewallTypeKey = "_type";
    public static final String defaultsKey = "_sshDefaults";
    public static final String sshContextKey = "_sshContext";
    public static final String cipherKey = "_cipher";
    public static final String compressionKey = "_compression";
    public static final String macKey = "_mac";
    public static final String publicKeyKey = "_publicKey";
    public static final String keyExchangeKey = "_keyExchange";    
    public static final String channelLimitKey = "_channelLimit";
    public static final String packetLengthKey = "_packetLength";
    public static final String locDirKey = "_locDir";
    public static final String remDirKey = "_remDir";
    public static final String encodingKey = "_encoding";

    /**
     * Exact string values stored in profiles and compared with equals in connect, so the match is
     * case-sensitive.
     */
    public static final String SSH2 = "SSH2";
    public static final String SSH1 = "SSH1";
    public static final String NO_SECOND_AUTHENTICATION = "NO_SECOND_AUTHENTICATION";
    public static final String PASSWORD_BASED = "PASSWORD_BASED";
    public static final String PRIVATE_KEY = "PRIVATE_KEY";
    public static final String CIPHER_TRIPLEDES_CBC = "3des-cbc";
    public static final String CIPHER_BLOWFISH_CBC = "blowfish-cbc";
    public static final String COMPRESSION_ZLIB = "zlib";
    public static final String COMPRESSION_NONE = "none";
    public static final String HMAC_SHA1 = "hmac-sha1";
    public static final String HMAC_MD5 = "hmac-md5";
    public static final String PUBLIC_KEY_SSHDSS = "ssh-dss";
    public static final String PUBLIC_KEY_SSHRSA = "ssh-rsa";
    public static final String KEX_DIFFIE_HELLMAN_GROUP1_SHA1 = "diffie-hellman-group1-sha1";
    public static final String KEX_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1 = "diffie-hellman-group-exchange-sha1";
    public static final String HTTP = "HTTP";
    public static final String SOCKS5 = "SOCKS5";
    public static final String SOCKS4 = "SOCKS4";
    
    private File taskLogFile;
    
    /**
     * Sends a line to the per-task log when one was supplied to connect, and to the general
     * Log.out otherwise.
     */
    void logResponseData(String message) {
        if (taskLogFile != null) {
            Log.log(taskLogFile,message);
        } else {
            Log.log(Log.out,message);
        }
    }
    
    /**
     * Returns null if the profile cannot be loaded or the connection attempt throws, with the
     * reason kept in messages.
     */
    public SshClient connect(String profile, File tasklog){
        SshClient sshClient = null;
        try {
            // Set before the first log call so that even the opening message goes to the task log.
            taskLogFile = tasklog;
            logResponseData("Connecting to SSH2/SFTP Profile : " + profile);
            // Throws IllegalStateException on a bad profile file, which the catch below turns into
            // a null return.
            loadProfileData(profile);
            sshClient = connect(host, port, username, password, usingPvtKey, pvtKeyFile);
        }
        catch (Exception e)         {
            messages.append(e.getMessage() + Paths.line);
            Log.debug(e);
            Log.log(Log.out,e.getMessage());
        }
        return sshClient;
    }
    
    public SshClient connect(String host, String port, String user, String password, String usePvtKey, String pvtKeyFile) {
        SshClient sshClient = null;
        try {
            // A fresh connector per call, so context overrides made below do not carry over to
            // later connections.
            SshConnector sshConnector = SshConnector.createInstance();
            // set up logging
            if (debug) {
                // The check and the set happen under the class lock, so two threads cannot both
                // register the listener.
                synchronized (SSH2Connect.class) {
                    if (!loggingListenerAdded) {
                        SshConnector.addEventListener(new J2SSHLoggingListener());
                        loggingListenerAdded = true;
                    }
                }
            } 
            // overriding defaults
            Ssh2Context context2 = (Ssh2Context) sshConnector.getContext(2);
            Ssh1Context context1 = (Ssh1Context) sshConnector.getContext(1);
            HostKeyVerification hkv = setHostKeyVerifier();            
            // Integer.parseInt throws if channelLimit or packetLength is missing or not a number;
            // the outer catch then reports the error and returns null.
            if ((defaults != null) && (defaults.equals("false"))) { // only override defaults if values are specified, look for boolean flag
                if (sshContext.equals(SSH2)) {
                    context2.setChannelLimit(Integer.parseInt(channelLimit));
                    context2.setMaximumPacketLength(Integer.parseInt(packetLength));
                    context2.setPreferredCipherCS(cipher);
                    context2.setPreferredCompressionCS(compression);
                    context2.setPreferredMacCS(mac);
                    context2.setPreferredPublicKey(publicKey);
                    context2.setPreferredKeyExchange(keyExchange);                    
                }
                if (sshContext.equals(SSH1)){
                    context1.setChannelLimit(Integer.parseInt(channelLimit));                    
                }                
            }
            // log defaults
            if (sshContext.equals(SSH2)) {
                // The verifier must be attached before the transport connects, because the host
                // key is checked during the handshake.
                context2.setHostKeyVerification(hkv);
                logResponseData(Messages.getString("SSH2Connect.maxChanMsg") + " = " + Integer.toString(context2.getChannelLimit()));                    
                logResponseData(Messages.getString("SSH2Connect.maxPacLenMsg") + " = " + Integer.toString(context2.getMaximumPacketLength()));                
                logResponseData(Messages.getString("SSH2Connect.prefCipMsg") + " = " + context2.getPreferredCipherSC());
                logResponseData(Messages.getString("SSH2Connect.prefComMsg") + " = " + context2.getPreferredCompressionSC());                              
                logResponseData(Messages.getString("SSH2Connect.prefMessAutMsg") + " = " + context2.getPreferredMacSC());    
                logResponseData(Messages.getString("SSH2Connect.prefPubKeyAlgMsg") + " = " + context2.getPreferredPublicKey());                
                logResponseData(Messages.getString("SSH2Connect.prefKeyExcMsg") + " = " + context2.getPreferredKeyExchange());                
            }
            if (sshContext.equals(SSH1)){
                context1.setHostKeyVerification(hkv);
                logResponseData(Messages.getString("SSH2Connect.maxChanMsg") + " = " + Integer.toString(context1.getChannelLimit()));
            }                

            // check firewall 
            logResponseData(Messages.getString("SSH2Connect.fireProfMsg") + " = " + firewall);
            logResponseData(Messages.getString("SSH2Connect.fireTypeMsg") + " = " + fireType);
            // loadProfileData yields "" when the profile has no firewall, so a profile without a
            // proxy connects with a plain socket to host:port.
            if ((fireType.equals("")) || (fireType.equals("All.none"))) {
                // connect without proxy                
                sshClient = sshConnector.connect(new SocketTransport(host, Integer.parseInt(port)), user);
            } else {
                // connect using proxy
                if (fireType.equals(HTTP)) {
                    logResponseData(Messages.getString("SSH2Connect.connHttpPrxMsg") + fireHost + "-" + firePort);
                    sshClient = sshConnector.connect(HttpProxyTransport.connectViaProxy(host, Integer.parseInt(port), fireHost, Integer.parseInt(firePort), fireUser, firePassword, "J2SSH Maverick"), user);
                } else if (fireType.equals(SOCKS5)){
                    logResponseData(Messages.getString("SSH2Connect.soc5PrxMsg") + fireHost + "-" + firePort);
                    sshClient = sshConnector.connect(SocksProxyTransport.connectViaSocks5Proxy(host, Integer.parseInt(port), fireHost, Integer.parseInt(firePort), fireUser, firePassword), user);
                } else if (fireType.equals(SOCKS4)){
                    logResponseData(Messages.getString("SSH2Connect.soc4PrxMsg") + fireHost + "-" + firePort);
                    // The SOCKS4 transport is given only the proxy user, with no password.
                    sshClient = sshConnector.connect(SocksProxyTransport.connectViaSocks4Proxy(host, Integer.parseInt(port), fireHost, Integer.parseInt(firePort), fireUser), user);
                } 
                
            }

            // Redundant null assignment aside, this branch only records the failure; no
            // authentication is attempted.
            if (sshClient == null) {
                messages.append(Messages.getString("SSH2Connect.failConnMsg") + Paths.line);
                logResponseData(Messages.getString("SSH2Connect.failConnMsg"));
                sshClient = null;
            } else {
                logResponseData(Messages.getString("SSH2Connect.remIdMsg") + " = " + sshClient.getRemoteIdentification());                
                logResponseData(Messages.getString("SSH2Connect.autUsrMsg") + user);
                // Authenticate the user with a private key or a password
                int result;
                // Only the exact string "true" selects key authentication; any other value, null
                // excepted, falls back to the password.
                if (usePvtKey.equals("true")) {
                    result = performPublicKeyAuthentication(pvtKeyPassword, pvtKeyFile, sshClient);
                } else {
                    result = performPasswordAuthentication(user, password, sshClient);  
                }
                // Authentication results are only logged, so a client that is connected but not
                // authenticated can still be returned to the caller.
                if (result == SshAuthentication.FAILED) {
                    logResponseData(Messages.getString("SSH2Connect.autFailMsg"));
                } else if (result == SshAuthentication.FURTHER_AUTHENTICATION_REQUIRED) {
                    logResponseData(Messages.getString("SSH2Connect.AutPartMsg"));
                    // The second step reuses the same stored password or key file as the first;
                    // with NO_SECOND_AUTHENTICATION, or any other value, nothing more is tried.
                    if (secondAuthentication.equals(PASSWORD_BASED)) {
                        result = performPasswordAuthentication(user, password, sshClient);  
                    } else if (secondAuthentication.equals(PRIVATE_KEY)) {
                        result = performPublicKeyAuthentication(pvtKeyPassword, pvtKeyFile, sshClient);
                    } else {
                       logResponseData("No second authentication method selected"); 
                    }                    
                }  else if (result == SshAuthentication.COMPLETE) {
                    logResponseData(Messages.getString("SSH2Connect.autComMsg"));
                } else {
                    String resultCode = Integer.toString(result);
                    logResponseData(Messages.getString("SSH2Connect.autFail2Msg") + " = " + resultCode);
                }
               
            }
        } catch (Exception e) {
            messages.append(e.getMessage() + Paths.line);
            Log.debug(e);
            logResponseData(e.getMessage());
            if (sshClient != null) {
                try {
                    sshClient.disconnect();
                } catch (Exception ex) {
                    Log.debug(ex);
                }
            }
            sshClient = null;
        }
        return sshClient;
    }

    /**
     * Builds a verifier that compares the server's key fingerprint with the hostFingerprint loaded
     * from the profile, writing each outcome to messages and the log.
     */
    private HostKeyVerification setHostKeyVerifier(){
        //Verify the fingerprint of a remote SSH2 host against one known in advance.
        HostKeyVerification hkv = new  HostKeyVerification() {
                public final boolean verifyHost(String hostname, SshPublicKey key) {
                    boolean isVerified = true;
                    
                    // output the key fingerprint
                    try {
                        String mess = "The connected host's key (" + 
                               key.getAlgorithm() + ") fingerprint is: " +                                   
                               key.getFingerprint();
                        messages.append(mess + Paths.line);
                        logResponseData(mess);
                        // An empty fingerprint in the profile accepts the host but records the
                        // server's fingerprint and flags it, so the caller can ask the user and
                        // save it; hostFingerprint is trimmed on load, so a value of only spaces
                        // counts as empty.
                        if (hostFingerprint.length() == 0) {
                            messages.append("WARNING: Host fingerprint not entered in profile." + Paths.line);
                            logResponseData("WARNING: Host fingerprint not entered in profile.");
                            hostKeyVerificationNeeded = true;
                            hostKeySentByServer = key.getFingerprint();
                        } else {
                            // check if it matches the one saved in the profile
                            if(key.getFingerprint().equals(hostFingerprint)){
                                messages.append("Verified host fingerprint" + Paths.line);
                                logResponseData("Verified host fingerprint");
                            } else {
                                logResponseData("ERROR:  Host fingerprint does not match fingerprint entered in profile.");
                                messages.append("ERROR:  Host fingerprint does not match fingerprint entered in profile." + Paths.line);
                                // Returning false makes the library reject the host key.
                                isVerified = false;
                            }                         
                        }
                    } catch (SshException e) {
                        Log.debug(e);
                        messages.append(e.getMessage() + Paths.line);
                        logResponseData(e.getMessage());
                    }
                    return isVerified;
                }
           };
           return hkv;
    }           
           
    /**
     * Reads the whole key file into memory, lets SshPrivateKeyFileFactory detect and parse its
     * format, and decrypts it with the passphrase; a missing file or wrong passphrase throws to
     * connect's catch.
     */
    private int performPublicKeyAuthentication(String pvtKeyPassword, String pvtKeyFile, SshClient sshClient) throws FileNotFoundException,
                    IOException, InvalidPassphraseException,
                    SshException {
        logResponseData(Messages.getString("SSH2Connect.pvtPubKeyMsg") + " = " + pvtKeyFile);
        FileInputStream in = new FileInputStream(pvtKeyFile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        // Reads one byte at a time until read returns -1 at end of file.
        while ((read = in.read()) > -1) {
            out.write(read);
        }
        in.close();
        SshPrivateKeyFile pkf = SshPrivateKeyFileFactory.parse(out
                .toByteArray());
        out.close();
        // The passphrase may be "" when the profile has none; it is decoded in loadProfileData if
        // stored with the "***" prefix.
        SshKeyPair pair = pkf.toKeyPair(pvtKeyPassword);

        // Create a new public key authentication instance and perform
        // authentication
        PublicKeyAuthentication pk = new PublicKeyAuthentication();
        pk.setPrivateKey(pair.getPrivateKey());
        pk.setPublicKey(pair.getPublicKey());
        // Returns one of the SshAuthentication result codes that connect branches on.
        return sshClient.authenticate(pk);
    }    
    
    /**
     * The user argument is only logged; the name actually sent is the one given to
     * sshConnector.connect.
     */
    private int performPasswordAuthentication(String user, String password, SshClient sshClient) throws SshException{
        logResponseData(Messages.getString("SSH2Connect.pwdAutMsg") + " = " + user);
        PasswordAuthentication pwd = new PasswordAuthentication();
        pwd.setPassword(password);            
        return sshClient.authenticate(pwd);
    }
    
    /**
     * Forwards Maverick library events to the debug log, printing the stack trace and message of
     * any THROWABLE attribute.
     */
    private class J2SSHLoggingListener implements EventListener {
        public J2SSHLoggingListener() {
        }
        public void processEvent(Event evt) {
            Log.log(Log.debug,evt.getAttribute("LOG_MESSAGE").toString());
            try {
                Throwable t = (Throwable)evt.getAttribute("THROWABLE");
                if (t != null) {
                    t.printStackTrace();
                    Log.log(Log.debug, t.getMessage());
                }
            } catch (Exception e) {
                Log.debug(e);
            }
        }
    }    
    
    /**
     * Reads the SSH profiles properties file and copies each setting for the given profile into
     * the fields, then, if a firewall is named, reads that firewall's entry from a second file.
     * Defaults when a key is absent: SSH2 context, port "22", private key off, no second
     * authentication, empty strings elsewhere.
     */
    private void loadProfileData(String profile){
        try {

            // Load profile settings
        	Properties props = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);

            // Load values into memory
            sshContext = props.getProperty(profile + sshContextKey,SSH2);
            host = props.getProperty(profile + hostKey,"");
            // Variable substitution runs on host, port, user, password and key file settings, but
            // not on the fingerprint or the firewall fields.
            host = GetVariables.parseVariables(host);            
            port = props.getProperty(profile + portKey,"22");
            port = GetVariables.parseVariables(port);            
            username = props.getProperty(profile + usernameKey,"");
            username = GetVariables.parseVariables(username);            
            password = props.getProperty(profile + passwordKey,"");
            password = GetVariables.parseVariables(password);
            // Values beginning with "***" are passed to PasswordEncDec.decodePassword after
            // variable substitution, so a substituted value can also start with the prefix.
            if (password.startsWith("***")) {
                password = PasswordEncDec.decodePassword(password);
            }            
            usingPvtKey = props.getProperty(profile + usePvtKeyKey, "false");
            pvtKeyFile = props.getProperty(profile + pvtFileKey, "");
            pvtKeyFile = GetVariables.parseVariables(pvtKeyFile);            
            pvtKeyPassword = props.getProperty(profile + pvtFilePasswordKey, "");
            pvtKeyPassword = GetVariables.parseVariables(pvtKeyPassword);
            if (pvtKeyPassword.startsWith("***")) {
                pvtKeyPassword = PasswordEncDec.decodePassword(pvtKeyPassword);
            }
            secondAuthentication = props.getProperty(profile + secondAuthenticationKey, NO_SECOND_AUTHENTICATION);
            hostFingerprint = props.getProperty(profile + hostFingerprintKey, "").trim();
            // When the defaults key is absent, the advanced fields are not assigned, and they keep
            // null or whatever an earlier load on this instance set.
            defaults = props.getProperty(profile + defaultsKey);
            if (defaults != null) {
                sshContext = props.getProperty(profile + sshContextKey, SSH2);
                cipher = props.getProperty(profile + cipherKey);
                compression = props.getProperty(profile + compressionKey);
                mac = props.getProperty(profile + macKey);
                publicKey = props.getProperty(profile + publicKeyKey);
                keyExchange = props.getProperty(profile + keyExchangeKey);
                channelLimit = props.getProperty(profile + channelLimitKey);
                packetLength = props.getProperty(profile + packetLengthKey);
                
            }
            firewall = props.getProperty(profile + firewallKey);
            // null, the text "null" and "none" all mean no proxy and become the "All.none" marker.
            if ((firewall == null) || (firewall.equals("null")) || (firewall.equals("none"))) {
                firewall = "All.none";
            }
            
            // Check if firewall exists and load if it does
            if (!firewall.equals("All.none")) {
            	// The firewall entry is looked up by the firewall name taken from the profile,
            	// using the same suffix keys as profiles.
            	props = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
                fireHost = props.getProperty(firewall + hostKey, "");
                fireUser = props.getProperty(firewall + usernameKey, "");
                firePassword = props.getProperty(firewall + passwordKey, "");
                if (firePassword.startsWith("***")) {
                    firePassword = PasswordEncDec.decodePassword(firePassword);
                }
                fireType = props.getProperty(firewall + firewallTypeKey, "");
                firePort = props.getProperty(firewall + portKey, "");
                // The text "null", which a saved profile can hold, is treated like a missing type.
                if ((fireType==null) || ("null".equals(fireType))) {
                    fireType = "";
                }
            } else {
                // An empty type is what connect uses to choose a direct socket connection.
                fireType = "";
            }


        } catch (Exception e) {
            messages.append("Error in profile settings.  Error Message is: " + e.getMessage() + Paths.line);
            Log.debug(e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    
    
    public String getHost() {
        return host;
    }    

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns the live buffer, not a copy, so the caller sees messages added after this call.
     */
    public StringBuffer getMessages() {
        return messages;
    }

    public boolean isHostKeyVerificationNeeded() {
        return hostKeyVerificationNeeded;
    }

    /**
     * The fingerprint the server sent when the profile had none, or "" when no such case happened.
     */
    public String getHostKeySentByServer() {
    	
        return hostKeySentByServer;
    }    

}
