/*
 * Downloads one URL to a local file as a background thread, configured by a positional string
 * array. webTask clears per-run state and lets readData fill the fields from the array. It then
 * sets the JVM-wide authenticator and proxy properties, opens the connection and publishes its
 * headers as dynamic variables named taskTitle::Field. Date, local-timestamp or remote-timestamp
 * checks can end the run with exit code 0 before any file is written. After copying the body it
 * records the output file in a shared list file, logs to the console and the task log, and can
 * fetch images; the static helpers reread their settings file on each call.
 */
package com.galbelor.engine.mods.http;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class encapsulates Web Download task
 */
public class WebTask extends Thread {
	// Download Options
	public static final String DOWNLOAD_ALWAYS = "WebTask.DOWNLOAD_ALWAYS";
	/**
	 * downloadOption comes from par[17]; when it matches neither timestamp option, both timestamp
	 * checks are skipped and the file is always fetched.
	 */
	public static final String DOWNLOAD_LOCAL_TIMESTAMP = "WebTask.DOWNLOAD_LOCAL_TIMESTAMP";
	public static final String DOWNLOAD_REMOTE_TIMESTAMP = "WebTask.DOWNLOAD_REMOTE_TIMESTAMP";
	// Proxy Parameters Storage
	private static final String	PROXY_HOST_KEY		= "WebTask.PROXY_HOST";
	/**
	 * Keys in the proxy settings properties file; each setter below rewrites the whole file, so
	 * the other keys are kept.
	 */
	private static final String	PROXY_PORT_KEY		= "WebTask.PROXY_PORT";
	private static final String	PROXY_USER_KEY		= "WebTask.PROXY_USER";
	private static final String	PROXY_PASS_KEY		= "WebTask.PROXY_PASS";
	private static final String	PROXY_ENABLED_KEY	= "WebTask.PROXY_ENABLED";
	private static final String	propFileHeader		= "PROXY_SETTINGS";	
	/**
	 * Kept as fields so the finally block in webTask can close them even when the copy fails
	 * halfway.
	 */
	InputStream		in			= null;
	OutputStream	out			= null;
	/**
	 * Connection settings filled by readData; password can replace the $password$ placeholder in
	 * urlname.
	 */
	String			urlname		= "";
	String			enableproxy	= "false";
	String			server		= "";
	String			port		= "";
	String			username	= "";
	String			password	= "";
	String			dir;
	String			filename;
	String taskTitle;
	String			header;
	String			line;
	/**
	 * 0 after a download or a skip, 1 after a failure while downloading, 100 when readData fails.
	 */
	public int exitCode;
	File taskLogFile;
	/**
	 * Positional task settings: 0 title, 1 URL, 2 directory, 3 filename, 4 filename suffix code,
	 * 5–9 proxy, 10 images, 11 parameters, 12–15 date filter, 16 keep timestamp, 17 download
	 * option.
	 */
	String[] par;
	String downloadOption;
	String downloadImages = "false";
	String parameters;
	String maintainTimestamp;
	String fileDateCrit1;
	String fileDateValue;
	String fileDateCrit2;
	boolean fileDateCheck = false;
	
	/**
	 * Only stores the array; nothing is parsed until the thread runs.
	 */
	public WebTask(String[] par) {
		this.par = par;
	}

	/**
	 * Thread run method - calls webTask
	 */
	public void run() {
		// The int result is discarded here; callers read the public exitCode field instead.
		webTask(par);
	}

	/**
	 * Main WebTask method 
	 */
	int webTask(String[] par) {
		try {
			// Reset so values from an earlier call on the same object do not carry over into this
			// run.
			exitCode = 0;
			enableproxy = "false";
			downloadImages = "false";
			filename = "";
			dir = "";
			// Set up header for error messages
			String taskType = "TaskTypes.WEB";
			taskTitle = par[0];
			header = Messages.getString(taskType) + " - " + taskTitle + " - ";
			// Each task logs to its own file, named after the title, in the task logs folder.
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);		
			// Read in task parameters
			if (!readData(par)) return exitCode;
			// Set authenticator and proxy system properties
			Authenticator.setDefault(new WebTaskAuth(this));
			if (enableproxy.equals("true")) {
				// The prefix test is case-sensitive, and "https" also starts with "http", so HTTPS
				// URLs get the HTTP proxy properties.
				if (urlname.startsWith("http")) {
					System.getProperties().put("proxySet", enableproxy);
					System.getProperties().put("proxyHost", server);
					System.getProperties().put("proxyPort", port);
				}
				if (urlname.startsWith("ftp")) {
					System.getProperties().put("ftpProxySet", enableproxy);
					System.getProperties().put("ftpProxyHost", server);
					System.getProperties().put("ftpProxyPort", port);
				}
			} else {
				if (urlname.startsWith("http")) System.getProperties().put("proxySet", "false");
				if (urlname.startsWith("ftp")) System.getProperties().put("ftpProxySet", "false");
			}
			// Substitute password into urlname, keeping the original url for log messages
			boolean hideUrl = false; 
			// hiddenUrl keeps the placeholder, so log messages never show the substituted
			// password.
			String hiddenUrl = urlname;
			if (urlname.indexOf("$password$") > -1) {
				hideUrl = true;
				urlname = UtilityMethods.replaceString(urlname, "$password$", password);
			}			
			// Set up security for https urls
			String urlnameLC = urlname.toLowerCase(); // deal with case-insensitive name
			if (urlnameLC.startsWith("https")) new SetSecurity(enableproxy,server,port).getSF();			
			// Open connection to URL
			URL url = new URL(urlname);
			URLConnection connection = url.openConnection();
			// Pass name=value parameters as request properties
			if (parameters.length() > 0) {
				StringTokenizer st = new StringTokenizer(parameters, "&");
				connection.setDoOutput(true);
				while (st.hasMoreTokens()) {
					StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
					if (st1.countTokens() == 2) {
						String parameter = st1.nextToken();
						String value = st1.nextToken();
						connection.setRequestProperty(parameter, value);
					}
				}
			}		
			// Read url header and add fields to dynamic variables
			int fileSize = connection.getContentLength();
			String contentType = connection.getContentType();
			String contentEncoding = connection.getContentEncoding();
			long lastModifiedHeader = connection.getLastModified();
			long dateHeader = connection.getDate();
			long expirationHeader = connection.getExpiration();
			VariableUtilities.setDynamicVariable(taskTitle + "::" + "FileSize", Integer.toString(fileSize));
			if (contentType != null) VariableUtilities.setDynamicVariable(taskTitle + "::" + "ContentType", contentType);
			if (contentEncoding != null) VariableUtilities.setDynamicVariable(taskTitle + "::" + "ContentEncoding", contentEncoding);
			VariableUtilities.setDynamicVariable(taskTitle + "::" + "LastModifiedHeader", Long.toString(lastModifiedHeader));
			VariableUtilities.setDynamicVariable(taskTitle + "::" + "DateHeader", Long.toString(dateHeader));
			VariableUtilities.setDynamicVariable(taskTitle + "::" + "ExpirationHeader", Long.toString(expirationHeader));
			// Set to 0 first so every early return below leaves it at 0; it becomes 1 only after a
			// full copy.
			VariableUtilities.setDynamicVariable(taskTitle + "::" + "FilesDownloaded", "0");
			// Check whether the remote file date meets the date criteria
			if (fileDateCheck) {
				// A missing Last-Modified header (0) becomes the 1970 epoch date for the
				// comparison.
				Date modified = new Date(lastModifiedHeader);
	        	if (!UtilityMethods.acceptDate(modified, fileDateCrit1, fileDateValue, fileDateCrit2)) {
	        		String msg = Messages.getString("WebTask.filNotDowMsg");
	        		Log.log(Log.out,msg);
	        		Log.log(taskLogFile,msg);
	    			return 0;			
	        	}
			}
			// Check when remote file is dated and whether local file exists and compare timestamps
			if (downloadOption.equals(DOWNLOAD_LOCAL_TIMESTAMP)) {
				// false when an existing local file is at least as new as the remote one.
				if (!downloadLocal(filename,lastModifiedHeader)) {
					String msg = Messages.getString("WebTask.locTimMsg") + hiddenUrl ;
					Log.log(Log.out,msg);
					Log.log(taskLogFile,msg);
					return 0;
				}
			}
			// Check when download archive functionality invoked
			if (downloadOption.equals(DOWNLOAD_REMOTE_TIMESTAMP)) {
				// false when the stored date for this URL is already at least the remote date;
				// otherwise that call stores the new date.
				if (!downloadArchive(url,lastModifiedHeader)) {
					String msg = Messages.getString("WebTask.remTimMsg") + hiddenUrl ;
					Log.log(Log.out,msg);
					Log.log(taskLogFile,msg);
					return 0;
				}
			}				
			// Read in the source document
			in = connection.getInputStream();
			out = new FileOutputStream(filename);
			byte[] buffer = new byte[1000000]; // buffer
			// totalbytes counts the bytes actually written, independent of the Content-Length
			// header.
			int totalbytes = 0;
			while (true) {
				int bytes_read = in.read(buffer);
				if (bytes_read == -1) break; // no more bytes
				totalbytes += bytes_read;
				out.write(buffer, 0, bytes_read);
			}
			out.close();
			in.close();
			// Set file modification date to remote end value
			String msg = "";
			if (maintainTimestamp.equals("true")) {
				// set file date to timestamp of remote file
				File f = new File(filename);
				// A failure here only adds a message; the task still counts as a success.
				if (!f.setLastModified(lastModifiedHeader)) msg = Messages.getString("WebTask.faiResTimErrMsg") + filename + Paths.line;
			}
			// Finished message and logs
			if (hideUrl) 
				msg += Messages.getString("WebTask.finDowMsg") + hiddenUrl + Paths.line;
			else
				msg += Messages.getString("WebTask.finDowMsg") + urlname + Paths.line;
			// Runs after the copy, so the list only names files that were fully written.
			webDownloadList(taskTitle,filename);
			msg += Messages.getString("WebTask.dowFilMsg") + " = " + filename;
			msg += Paths.line + Messages.getString("WebTask.dowFilSizMsg") + " = " + Integer.toString(totalbytes);			
			Log.log(Log.out,msg);
			Log.log(taskLogFile,msg);
			VariableUtilities.setDynamicVariable(taskTitle + "::" + "FilesDownloaded", "1");
			VariableUtilities.setDynamicVariable(taskTitle + "::" + "TotalBytes", Integer.toString(totalbytes));
			// Uses urlname with the password substituted, not hiddenUrl.
			if (downloadImages.equals("true"))
				DownloadImages.downloadImages(urlname, dir);
		}
		catch (Exception err) {
			Log.debug(err);
			// header prefixes the message with the task type and title for both logs.
			exitCode = 1;
			String error = header + err.getLocalizedMessage();
			Log.log(Log.out,error);
			Log.log(taskLogFile,error);
		}	    
		finally {
			// Closing again after the normal closes above has no effect; errors here only go to
			// the debug log.
			try { if (in != null) in.close(); } catch (Exception e) { Log.debug(e); }
			try { if (out != null) out.close(); } catch (Exception e) { Log.debug(e); }
		}
		return exitCode;
	}

	/**
	 * Read in Data required for Web Download task run
	 */
	boolean readData(String[]par) {
		try {
			// urlname
			urlname = par[1].trim();
			urlname = GetVariables.parseVariables(urlname);
			// directory
			dir = par[2].trim();
			dir = GetVariables.parseVariables(dir);
			// filename
			filename = par[3].trim();	
			filename = GetVariables.parseVariables(filename);
			// An empty filename falls back to the task title, e.g. "Daily" becomes "Daily.htm".
			if (filename.equals("")) filename = taskTitle + ".htm";
			// Append filename data
			String append = GetVariables.parseVariables(par[4]);
			filename = AppendFilenameCode.appendToFilename(filename, append);
			// filename from here on holds the full path, e.g. dir "/tmp" and "a.htm" give "/tmp" +
			// separator + "a.htm".
			filename = dir + File.separator + filename;		
			// proxy setting
			enableproxy = par[5];
			server = par[6];
			port = par[7];
			username = par[8];
			password = par[9];
			// A value starting with "***" is stored encoded and is decoded here; any other value
			// is used as given.
			if (password.startsWith("***")) password = PasswordEncDec.decodePassword(password); // decode password
			// download images
			downloadImages = par[10];
			// post parameters
			parameters = par[11];
			// Only the exact string "true" turns the date filter on.
			if (par[12].equals("true"))
				fileDateCheck = true;
			else
				fileDateCheck = false;
			fileDateCrit1 = par[13];
			fileDateValue = par[14];
			fileDateCrit2 = par[15];
			maintainTimestamp = par[16];
			// download option
			downloadOption = par[17];
	        return true;
		}
		catch (Exception err) {
			Log.debug(err);
			// Any missing index or parsing error ends the task before a connection is made.
			exitCode = 100;
			String error = header + err.getLocalizedMessage();
			Log.log(Log.out,error);
			Log.log(taskLogFile,error);				
			return false;
		}	    
	}

	/**
	 * Write out download details to WebDownloadList file
	 */
	public synchronized static void webDownloadList(String taskTitle, String filename) {
		// Keeps one line per task in the form title=filename: lines whose key matches get the new
		// file, otherwise a line is appended. Example: the file holds "A=x.htm" and task B saves
		// y.htm, giving "A=x.htm" then "B=y.htm". Being static synchronized, it shares one class
		// lock with the other synchronized helpers, so tasks in this JVM do not interleave read
		// and rewrite.
		try {
			String listFile = Paths.SETTINGS_FOLDER + File.separator + "webDownloadList.jsd";
			File f = new File(listFile);
			if (f.exists() == false) f.createNewFile(); // create empty file
			BufferedReader br = new BufferedReader(new FileReader(listFile));
			String line;
			ArrayList<String> list = new ArrayList<String>();
			while((line = br.readLine()) != null) {
				list.add(line);		
			}
			br.close();
			int found = 0;
			int i;
			for (i = 0; i < list.size(); i++){
				StringTokenizer st = new StringTokenizer(list.get(i).toString(),"="); 
				String key = st.nextToken();
				if (taskTitle.equals(key)) {
					found = 1;
					list.set(i, taskTitle+"="+filename);
				}
			}
			if (found == 0) list.add(taskTitle+"="+filename); // update task list
			// The whole list is written back, so an entry changed by the loop replaces its old
			// line instead of being added again.
			if (f.exists()) f.delete();
			f.createNewFile(); // create empty file
			BufferedWriter bw = new BufferedWriter(new FileWriter(listFile));
			for (i = 0; i < list.size(); i++){
				bw.write(list.get(i).toString());
				bw.newLine();
			}
			bw.close();
		}
		catch (Exception e) {
			Log.debug(e);
		}	
	}
	
	/**
	 * Return boolean indicating whether archived web page file timestamp is in past 
	 */
	public synchronized static boolean downloadArchive(URL url, long lastModifiedHeader) {
		// Keyed by the UTF-8 URL-encoded URL in the URL monitor data file. Example: stored 1000
		// with a header of 2000 saves 2000 and returns true; a header of 1000 returns false. A URL
		// not yet stored is saved and downloaded. Any exception leaves download true.
		boolean	download = true;
		try {
			Properties prop = UtilityMethods.loadProperties(UrlMonitorTask.urlsMonitorData);
			String s = (String)prop.get(URLEncoder.encode(url.toString(), "UTF-8"));
			long archiveDate = 0;
			if (s != null) archiveDate = Long.parseLong(s);
			if (s == null || archiveDate < lastModifiedHeader) {
				prop.put(URLEncoder.encode(url.toString(), "UTF-8"), Long.toString(lastModifiedHeader));
				UtilityMethods.saveProperties(prop, UrlMonitorTask.urlsMonitorData, "Url Monitor Data");
			}
			else
				download = false;
		}
		catch (Exception e) {
			Log.debug(e);
		}
		return download;
	}
	
	/**
	 * Return boolean indicating whether local file timestamp is in past 
	 */
	public synchronized static boolean downloadLocal(String filename, long lastModifiedHeader) {
		// Returns true when no regular file exists. Example: local 5000 ms and remote 4000 ms
		// returns false; an exception still returns true.
		boolean	download = true;
		try {
			File local = new File(filename);
			if (local.isFile()) {
				long locModified = local.lastModified();
				// With no Last-Modified header (0), any existing file counts as newer, so nothing
				// is downloaded.
				if (locModified >= lastModifiedHeader) download = false;
			}
		}
		catch (Exception e) {
			Log.debug(e);
		}
		return download;
	}

	/**
	 * Return Boolean indicating whether HTTP Proxy enabled
	 */
	public static boolean isHttpProxyEnabled() {
		Properties props = UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH);
		// A missing key gives false; Boolean parsing accepts "true" in any case and treats every
		// other value as false.
		return (new Boolean(props.getProperty(PROXY_ENABLED_KEY, "false"))).booleanValue();
	}

	/**
	 * Save Boolean indicating whether HTTP Proxy enabled
	 */
	public static void setHttpProxyEnabled(boolean httpProxyEnable) {
		// Load, change, save, so that the file keeps its other keys.
		Properties props = UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH);
		props.put(PROXY_ENABLED_KEY, new Boolean(httpProxyEnable).toString());
		UtilityMethods.saveProperties(props, Paths.HTTP_PROXY_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * Return HTTP Proxy Password
	 */
	public static String getHttpProxyPassword() {
		// Returned exactly as stored, with no decoding.
		return UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH).getProperty(PROXY_PASS_KEY, "");
	}

	/**
	 * Save HTTP Proxy Password
	 */
	public static void setHttpProxyPassword(String httpProxyPassword) {
		Properties props = UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH);
		props.put(PROXY_PASS_KEY, httpProxyPassword);
		UtilityMethods.saveProperties(props, Paths.HTTP_PROXY_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * Return HTTP Proxy Port
	 */
	public static int getHttpProxyPort() {
		// Defaults to 80 when the key is missing; a non-numeric stored value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH).getProperty(PROXY_PORT_KEY, "80"));
	}

	/**
	 * Save HTTP Proxy Port
	 */
	public static void setHttpProxyPort(int httpProxyPort) {
		Properties props = UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH);
		props.put(PROXY_PORT_KEY, Integer.toString(httpProxyPort));
		UtilityMethods.saveProperties(props, Paths.HTTP_PROXY_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * Return HTTP Proxy Host
	 */
	public static String getHttpProxyHost() {
		// An empty string means no host has been saved.
		return UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH).getProperty(PROXY_HOST_KEY, "");
	}

	/**
	 * Save HTTP Proxy Server
	 */
	public static void setHttpProxyHost(String httpProxyHost) {
		Properties props = UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH);
		props.put(PROXY_HOST_KEY, httpProxyHost);
		UtilityMethods.saveProperties(props, Paths.HTTP_PROXY_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * Return HTTP Proxy Username
	 */
	public static String getHttpProxyUsername() {
		// An empty string means no username has been saved.
		return UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH).getProperty(PROXY_USER_KEY, "");
	}
	
	/**
	 * Save HTTP Proxy Username
	 */
	public static void setHttpProxyUsername(String httpProxyUsername) {
		Properties props = UtilityMethods.loadProperties(Paths.HTTP_PROXY_SETTINGS_FILEPATH);
		props.put(PROXY_USER_KEY, httpProxyUsername);
		UtilityMethods.saveProperties(props, Paths.HTTP_PROXY_SETTINGS_FILEPATH, propFileHeader);
	}
}
