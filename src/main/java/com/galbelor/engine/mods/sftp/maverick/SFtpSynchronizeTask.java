/*
 * Runs one SFTP directory-synchronization task on its own thread, driven by a string array of task
 * parameters, and leaves the result in exitCode. The run goes through these steps in order: read
 * the parameters, log on over SSH, open the SFTP channels, then copy files in one direction,
 * either down from the server or up to it. Each step writes exitCode and returns false to stop the
 * run. The connection objects and directory fields set by the early steps are shared instance
 * state that the later steps read. The copy methods log the library's DirectoryOperation results,
 * publish the counts as dynamic variables and statistics, and map the outcome to an exit code: 0,
 * -100 when files were updated or deleted, or a failure code.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Statistics;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.sftp.TransferCancelledException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.maverick.ssh2.Ssh2Session;
import com.sshtools.sftp.DirectoryOperation;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SFtpSynchronizeTask extends Thread {
	Object[][] LogData, tempLogData;
	String fireType, firewall, origFile = "", host = "", port = "";
	String proxyHost = "", proxyPort = "", tempExt = "", useProxy = "false";
	String profile, remoteDir, localDir, ftpOption, subdirectory;
	String remotePath, localPath, password = "";
	String localFile, remoteFile, username = "", fileFilter, maintainTimestamp = "false";
	String umask = "", taskTitle, header, appendToFilename = "None";
	String dateValue, comparisonType, locBackDir = "", remBackDir = "";
	String stagingDir = "";
	boolean subDirs, synchronize;
	File taskLogFile;
	boolean dateBased, backupLocal, backupRemote;
	boolean tempFile, transferNew, logTransfer, transferNewLog;
	boolean useStaging;
	Object maxLogRows;
	int totalLogs;
	long size;
	Date modified;
	String periodType, taskType, pvtKeyFile, usePvtKey;
	String fireUser, firePort, firePassword, fireHost;
	/**
	 * The SSH client is set by logonToServer, and the session, SFTP client and subsystem channel
	 * are set by setupClient. The copy methods need all four, so these steps must run first.
	 */
	SshClient sshClient;
	SshSession sshSession;
	SftpClient sftpClient;
	SftpSubsystemChannel sftpChannel;
	ArrayList<?> dirListArray;
	/**
	 * Public so the code that starts the thread can read the outcome after it ends. Codes seen
	 * here are 0, -100, 1, 10 and 100.
	 */
	public int exitCode;
	/**
	 * Expected layout: [0] task title, [1] SSH profile, [2] remote directory, [3] local directory,
	 * [4] get/put option, [5] subdirectories flag, [6] synchronize flag, [7] umask.
	 */
	String[] par;
	
	/**
	 * Only stores the parameters; the constructor does no I/O apart from initializing the Maverick
	 * library if SFtpUtilities reports no registered license yet.
	 */
	public SFtpSynchronizeTask(String[] par)
	{
		this.par = par; 
		//Make sure Maverick is ready for work
		if (!SFtpUtilities.registeredLicense)
			SFtpUtilities.initMav();
	}

	/**
	 * Overwrites exitCode with the returned value, which is the same code the steps already
	 * stored, so readers see the final result.
	 */
	public void run() 
	{
		exitCode = sFtpSynchronizeTask(par);
	}
	
	//------------------------------------------------------------------------
	//Runs the synchronize task and returns its exit code
	//------------------------------------------------------------------------
	int sFtpSynchronizeTask(String[] par) {
		try {
			// Resets every option to its default, so a second direct call on the same object does
			// not carry over flags from the previous run.
			subDirs = false;
			exitCode = 0;
			dateBased = false;
			username = "";
			password = "";
			synchronize = false;
			backupLocal = false;
			backupRemote = false;
			tempFile = false;
			transferNew = false;
			logTransfer = false;
			appendToFilename = "none";
			usePvtKey = "false";
			host = "";
			port = "";
			proxyHost = "";
			proxyPort = ""; 
			useProxy = "false";
			dateValue = "1000";
			// we get the task params 
			taskType = "TaskTypes.SFTP_SYNCHRONIZE";
			taskTitle = par[0];
			header = Messages.getString(taskType) + " - " + taskTitle + " - ";
			// The per-task log file is named after the task title inside the task-logs folder.
			taskLogFile = new File(Paths.TASKLOGS_FOLDER+File.separator+taskTitle);
			//Reset dynamic variables
			VariableUtilities.setDynamicVariable(taskTitle + "::FileCount", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::Bytes", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::DeletedFiles", "0"); 
			VariableUtilities.setDynamicVariable(taskTitle + "::NewFiles", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::UnchangedFiles", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::UpdatedFiles", "0");
			VariableUtilities.setDynamicVariable(taskTitle + "::FailedTransfers", "0");
	
			// first we retrieve the task data
			if (!loadTaskData(par)) return exitCode;

			// we try connecting to the remote server and logon with the profile 
			if (!logonToServer()) return exitCode;
			
			// Server reported connection problem to us so punt!
			if(!setupClient()) return exitCode;

			// now we process the FTP command
			if (ftpOption.equals(FtpTask.GET_FILES)) {
				// FTP get files from server					
				return ftpGetFiles();
			}
			else if (ftpOption.equals(FtpTask.PUT_FILES)) {
				// FTP put files to server
				return ftpPutFiles();
			}
			else {
				// ops, in case none is selected!
				logResponseData(header + "put/get are not set");
			}
		}
		catch (Exception err) {
			// This handler does not set exitCode, so the returned value is whatever the last step
			// stored, which can still be the 0 set at the start.
			Log.debug(err);
			final String error=header + err.getLocalizedMessage();
			Log.log(Log.out,error);
			Log.log(taskLogFile, error);
		}
		finally {
			// Always release the ssh connection, whichever way the run ended
			try{ if(sshClient!=null) sshClient.disconnect(); }catch(Exception ex2){ Log.debug(ex2); }
		}
		return exitCode;
	}

	// ------------------------------------------------------------------------
	// loading all the task data from the task parameters
	// and checking that the local directory exists
	// ------------------------------------------------------------------------
	boolean loadTaskData(String[] par) {
		// Returns true only when all eight parameters were read and the local directory exists;
		// callers stop on false.
		boolean loaded = false;
		try {
			profile = par[1];
			// Variables are expanded in both paths; only the remote path is trimmed first.
			remoteDir = GetVariables.parseVariables(par[2].trim());
			localDir = GetVariables.parseVariables(par[3]);
			// checking that it's a directory indeed
			File localDirFile= new File(localDir);
			// False both for a missing path and for a plain file. This check runs before par[4] is
			// read, so a four-entry array with a bad local directory ends with 10, not 100.
			if (!localDirFile.isDirectory()) {
				logResponseData(Messages.getString("FtpTask.invLocDirErrMsg"));
				exitCode = 10;
			} else {
				ftpOption = par[4].trim();
				// Only the exact string "true" turns an option on; "TRUE" or "yes" leave it off.
				if (par[5].equals("true")) subDirs = true; 
				else subDirs = false;
				if (par[6].equals("true")) synchronize = true; 
				else synchronize = false;
				// Kept as given; an empty string means setupClient applies no umask.
				umask = par[7];
				loaded = true;
			}
		}
		catch (Exception e) {
			// Reached, for example, when par has fewer than eight entries, because indexing past
			// the end throws.
			exitCode = 100;
			Log.debug(e);
			logResponseData(header + Messages.getString("FtpTask.failLoadErrMsg"));
		}
		return loaded;
	}

	// ------------------------------------------------------------------------
	// log responses to console and task log
	// ------------------------------------------------------------------------
	void logResponseData(String res) 
	{
		// Every task message goes to both the console log and the task's own log file.
		Log.log(Log.out,res);
		Log.log(taskLogFile,res);
	}
	
	//------------------------------------------------------------------------
	// connecting to server and login
	//------------------------------------------------------------------------
	boolean logonToServer() {
		// SSH2Connect reads the profile's connection settings. A null client and an
		// unauthenticated client both count as failure with exit code 1.
		boolean loggedOn = false;
		try {
				SSH2Connect con=new SSH2Connect();
				sshClient=con.connect(profile, taskLogFile);
				if (sshClient==null){
						exitCode = 1;
				}else if (sshClient.isAuthenticated()) {
					exitCode = 0;
					loggedOn = true;
				} else {
					exitCode = 1;
				}
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			exitCode = 1;
		}
			return loggedOn;
	}
	//------------------------------------------------------------------------
	//This code is generic for both FTP getting and putting
	//------------------------------------------------------------------------
	public boolean setupClient() {
		try {		
			// The session channel and the SftpClient are opened separately on the same SSH client.
			// Later code uses sftpChannel for the version and directory checks, and sftpClient for
			// pwd, umask and the copy.
			sshSession = sshClient.openSessionChannel();
			
			sftpClient = new SftpClient(sshClient);

			// An SSH2 session can start the sftp subsystem by name; otherwise the server binary is
			// launched as a command.
			if (sshSession instanceof Ssh2Session) {
		           Ssh2Session ssh = (Ssh2Session) sshSession;
		           ssh.startSubsystem("sftp");
		    } else {
	           sshSession.executeCommand("/usr/sbin/sftp-server");
	        }
			sftpChannel = new SftpSubsystemChannel(sshSession);
			sftpChannel.initialize();
			// set Encoding
			Properties props = UtilityMethods.loadProperties( Paths.SSH_PROFILES_FILEPATH  ,null);
			// The key is the profile name plus "_encoding", so a profile "prod" reads
			// "prod_encoding". A missing key yields the sentinel, and both the sentinel and an
			// empty value skip the call.
			String encoding = props.getProperty(profile+"_encoding","DEFAULT_ENCODING");
			if(!encoding.equals("DEFAULT_ENCODING") && !encoding.equals("")){
				Log.log(Log.out,"Setting Encoding = " + encoding);
				// The encoding is applied to the SftpClient's own channel, which is the one the
				// copy uses, not to sftpChannel.
				sftpClient.getSubsystemChannel().setCharsetEncoding(encoding);
			}
			logResponseData(Messages.getString("SFtpSynchronizeTask.sftpVersionMsg")+Integer.toString(sftpChannel.getVersion()));
			
			// log default directory on server
			String defaultDir = sftpClient.pwd();
			logResponseData(Messages.getString("SFtpTask.defDirMsg") + defaultDir);


			// An empty remote directory falls back to the server's login directory reported by
			// pwd.
			if (remoteDir.length()==0){  remoteDir = defaultDir;}
			
			// verify remoteDir permissions
			logResponseData(Messages.getString("SFtpTask.verPermMsg") + remoteDir);
			// Opening the directory doubles as an existence and permission check. A missing or
			// unreadable path throws and ends setup with exit code 1.
			SftpFile sftpDir = sftpChannel.openDirectory(remoteDir);
			SftpFileAttributes sfa = sftpDir.getAttributes();
			logResponseData(Messages.getString("SFtpTask.dirMsg") + remoteDir
							+ Messages.getString("SFtpTask.permMsg") + sfa.getPermissionsString());

			// now apply umask settings
			if (umask.length() > 0) {
				sftpClient.umask(umask);
			}
			return true;
		} 
		catch (UnsupportedEncodingException e){
			// Each handler only logs; all of them fall through to the shared exitCode = 1 and
			// false below.
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		} catch (SshException e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		} catch (ChannelOpenException e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		} catch (SftpStatusException e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		} catch (Exception e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
		exitCode=1;
		return false;
	}
	
	//------------------------------------------------------------------------
	//Code for getting files
	//------------------------------------------------------------------------
	int ftpGetFiles() {
		try {
			exitCode = 0;
			// A null return means the directory could not be opened; the run ends with 1 before
			// any copy.
			SftpFile sftpDir = SFtpUtilities.openDirectory(sftpChannel, remoteDir);
			if (sftpDir == null ) {
				logResponseData(Messages.getString("SFtpSynchronizeTask.invRemDirMsg"));
				exitCode = 1;
				return exitCode;
			}
			
			// The listing is checked here and only printed for directory-listing debug; the copy
			// below is left to the library.
			SftpFile[] fileList = SFtpUtilities.getRemoteDirList(sftpClient, sftpDir);
			if (fileList == null ) {
				logResponseData(Messages.getString("SFtpSynchronizeTask.failObtDirListMsg"));
				exitCode=1;
				return exitCode;
			}
			
			//If Log.isDirListingDebug enabled then write directory listing to the log
			if (Log.isDirListingDebug()) {
				SFtpUtilities.outputRemoteDirList(fileList, remoteDir);
			}
			logResponseData(Messages.getString("SFtpSynchronizeTask.syncWaitMsg"));
			DirectoryOperation dop=null;
			// subDirs and synchronize are passed straight to the library copy from remote to
			// local. The library reports what it did in the returned DirectoryOperation.
			try { dop = sftpClient.copyRemoteDirectory(remoteDir, localDir, subDirs, synchronize, true, null);}
			catch(FileNotFoundException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e);//Log failure to log file
				exitCode=1;
			}
			catch(SftpStatusException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e);	//Log failure to log file
				exitCode=1;
			}
			catch(SshException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e);//Log failure to log file
				exitCode=1;
			}
			catch(TransferCancelledException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e); //Log failure to log file
				exitCode=1;
			}
			
			// dop stays null only when one of the four handlers above ran, and each of them
			// already set exitCode to 1. Any other exception goes to the outer catch instead.
			if(dop == null)
			{
				logResponseData("Task Failed.  Exiting");
				return exitCode;
			}
			//Get results from operation
			Vector<?> deletedFiles = dop.getDeletedFiles();
			Vector<?> newFiles = dop.getNewFiles();
			Vector<?> unchangedFiles = dop.getUnchangedFiles();
			Vector<?> updatedFiles = dop.getUpdatedFiles();
			Hashtable<?,?> failedTransfers=dop.getFailedTransfers();
			int fileCount = dop.getFileCount();
			long transferSize = dop.getTransferSize();
			//Log all results
			for (int i = 0; i < deletedFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileDelMsg") + deletedFiles.get(i).toString());
			// For downloads, new and updated files share one message key.
			for (int i = 0; i < newFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileNewUpdMsg") + newFiles.get(i).toString());
			for (int i = 0; i < updatedFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileNewUpdMsg") + updatedFiles.get(i).toString());
			for (int i = 0; i < unchangedFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileUncMsg") + unchangedFiles.get(i).toString());
			Enumeration<?> enumer=failedTransfers.keys();
			while(enumer.hasMoreElements()){
				Object file = enumer.nextElement();
				String entry=Messages.getString("SFtpSynchronizeTask.fileTransFailMsg")+file.toString();
				logResponseData(entry);
			}
			//Log all statistics
			logResponseData(Messages.getString("SFtpSynchronizeTask.synCompMsg"));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totFileMsg") + " = " + Integer.toString(fileCount));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totBytMsg") + " = " + Long.toString(transferSize));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totUnpDelMsg") + " = " + Integer.toString(deletedFiles.size()));
			// New and updated are reported as one total; for example, 3 new and 2 updated files
			// print 5.
			logResponseData(Messages.getString("SFtpSynchronizeTask.totNewUpMsg") + " = "+ Integer.toString(newFiles.size() + updatedFiles.size()));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totUncMsg") + " = " + Integer.toString(unchangedFiles.size()));
			
			//Set Dynamic variables
			VariableUtilities.setDynamicVariable(taskTitle+"::FileCount", Integer.toString(fileCount));
			VariableUtilities.setDynamicVariable(taskTitle+"::Bytes",Long.toString(transferSize));
			VariableUtilities.setDynamicVariable(taskTitle+"::DeletedFiles",Integer.toString(deletedFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::NewFiles",Integer.toString(newFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::UnchangedFiles",Integer.toString(unchangedFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::UpdatedFiles",Integer.toString(updatedFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::FailedTransfers",Integer.toString(failedTransfers.size()));

			//Set statistics for task
			Statistics.addValue("TOTAL_FILES_TRANSFERRED", newFiles.size());
			Statistics.addValue("TOTAL_FILES_TRANSFERRED", updatedFiles.size());
			//If any files were updated or deleted set exit status to -100
			if(updatedFiles.size() > 0  || deletedFiles.size() > 0) exitCode = -100;
			//If we had any failed transfers make exit status failed
			if(failedTransfers.size() > 0) exitCode = 1;
			return exitCode;
		}
		catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			exitCode = 1;
			return exitCode;
		}finally {
			//Lastly close ftp and ssh clients if active
			try{if (sftpClient != null ) sftpClient.quit();}catch(SshException ex2){Log.debug(ex2);}
			try{ if(sshClient!=null) sshClient.disconnect(); }catch(Exception ex2){ Log.debug(ex2); }
		}
	}

	// ------------------------------------------------------------------------
	// FTP put operation
	// ------------------------------------------------------------------------
	int ftpPutFiles() {
		
		try {
			exitCode = 0;
			File f = new File(localDir);
			// listFiles returns null when localDir is not a readable directory, for example if it
			// was removed after loadTaskData checked it.
			File[] fileList = f.listFiles();
			if (fileList == null) {
				logResponseData(Messages.getString("FtpTask.failObtLocDirMsg"));
				exitCode = 1;
				return exitCode;
			}
			//If Log.isDirListingDebug enabled then write directory listing to the log
			if (Log.isDirListingDebug()) {
				logResponseData(UtilityMethods.outputLocalDirList(fileList, localDir));
			}
			logResponseData(Messages.getString("SFtpSynchronizeTask.syncWaitMsg"));
			DirectoryOperation dop=null;
			// The upload mirror of the download copy, with the source and destination swapped. The
			// library reports the outcome in the same DirectoryOperation form.
			try { dop = sftpClient.copyLocalDirectory(localDir, remoteDir, subDirs, synchronize, true,null);}
			catch(FileNotFoundException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e); //Log failure to log file
				exitCode=1;
			}
			catch(SftpStatusException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e); //Log failure to log file
				exitCode=1;
			}
			catch(SshException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e); //Log failure to log file
				exitCode=1;
			}
			catch(TransferCancelledException e)
			{
				//Log the failure to the log display
				logResponseData(e.getMessage());
				Log.debug(e); //Log failure to log file
				exitCode=1;
			}
			//if failed return from task 
			if(dop == null)
			{
				logResponseData("Task Failed.  Exiting");
				return exitCode;
			}
			//Get results from copy
			Vector<?> deletedFiles = dop.getDeletedFiles();
			Vector<?> newFiles = dop.getNewFiles();
			Vector<?> unchangedFiles = dop.getUnchangedFiles();
			Vector<?> updatedFiles = dop.getUpdatedFiles();
			Hashtable<?,?> failedTransfers=dop.getFailedTransfers();
			int fileCount = dop.getFileCount();
			long transferSize = dop.getTransferSize();
			//Log all results
			for (int i = 0; i < deletedFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileDelMsg") + deletedFiles.get(i).toString());
			// Unlike downloads, uploads log new and updated files under separate keys and report
			// separate totals.
			for (int i = 0; i < newFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileNewMsg") + newFiles.get(i).toString());
			for (int i = 0; i < unchangedFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileUncMsg") + unchangedFiles.get(i).toString());
			for (int i = 0; i < updatedFiles.size(); i++)
				logResponseData(Messages.getString("SFtpSynchronizeTask.fileUpdMsg") + updatedFiles.get(i).toString());
			
			Enumeration<?> enumer=failedTransfers.keys();
			while(enumer.hasMoreElements()){
				Object file = enumer.nextElement();
				String entry=Messages.getString("SFtpSynchronizeTask.fileTransFailMsg")+file.toString();
				logResponseData(entry);
			}
			//Log all statistics
			logResponseData(Messages.getString("SFtpSynchronizeTask.synCompMsg"));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totFileMsg") + " = " + Integer.toString(fileCount));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totBytMsg") + Long.toString(transferSize));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totUnpDelMsg") + " = " + Integer.toString(deletedFiles.size()));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totNewMsg") + " = " + Integer.toString(newFiles.size()));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totUncFileMsg") + " = " + Integer.toString(unchangedFiles.size()));
			logResponseData(Messages.getString("SFtpSynchronizeTask.totUpdMsg") + " = " + Integer.toString(updatedFiles.size()));
			
			//Set Dynamic variables
			VariableUtilities.setDynamicVariable(taskTitle+"::FileCount", Integer.toString(fileCount));
			VariableUtilities.setDynamicVariable(taskTitle+"::Bytes",Long.toString(transferSize));
			VariableUtilities.setDynamicVariable(taskTitle+"::DeletedFiles",Integer.toString(deletedFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::NewFiles",Integer.toString(newFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::UnchangedFiles",Integer.toString(unchangedFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::UpdatedFiles",Integer.toString(updatedFiles.size()));
			VariableUtilities.setDynamicVariable(taskTitle+"::FailedTransfers",Integer.toString(failedTransfers.size()));

			//Set statistics for task
			Statistics.addValue("TOTAL_FILES_TRANSFERRED", newFiles.size());
			Statistics.addValue("TOTAL_FILES_TRANSFERRED", updatedFiles.size());
			//If any files were updated or deleted set exit status to -100
			if(updatedFiles.size() > 0  || deletedFiles.size() > 0) exitCode = -100;
			//If we had any failed transfers make exit status failed
			if(failedTransfers.size() > 0) exitCode = 1;
						return exitCode;
		}
		catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			exitCode = 1;
			return exitCode;
		}finally {
			//Lastly close ftp and ssh clients if active
			try {	if (sftpClient != null ) sftpClient.quit(); } catch(SshException ex2) {Log.debug(ex2);}
			try { if(sshClient!=null) sshClient.disconnect();} catch(Exception ex2) {Log.debug(ex2);}
		}
	}

	// ------------------------------------------------------------------------
	// making local directory depending on subdirectory value
	// ------------------------------------------------------------------------
	void makeLocalSubdirectory() {
		try {
			// The subdirectory name is built from the task title and the subdirectory field by
			// AppendFilenameCode.
			String subdirname = AppendFilenameCode.appendToFilename(taskTitle, subdirectory);
			String tempDir = localDir + File.separator + subdirname;
			File f = new File(tempDir);
			// mkdirs returns false when the directory already exists, so the result is checked
			// with isDirectory instead. An existing subdirectory is adopted just like a new one.
			f.mkdirs();
			if (f.isDirectory()) {
				// localDir is switched only on success; on failure later steps keep using the
				// parent directory.
				localDir = tempDir;
			}
		}
		catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
	}

	// ------------------------------------------------------------------------
	// making remote directory depending on subdirectory value
	// ------------------------------------------------------------------------
	void makeRemoteSubdirectory() {
		try {
			String subdirname = AppendFilenameCode.appendToFilename(taskTitle, subdirectory);
			// Joined with "/" rather than File.separator because the path is resolved on the
			// server side of SFTP.
			String tempDir = remoteDir + "/" + subdirname;
			// If either this call or the openDirectory check throws, the catch below logs it and
			// remoteDir keeps its previous value.
			sftpChannel.makeDirectory(tempDir);
			SftpFile f = sftpChannel.openDirectory(tempDir);
			if (f.isDirectory()) {
				remoteDir = tempDir;
			}
		}
		catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
		}
	}
}
