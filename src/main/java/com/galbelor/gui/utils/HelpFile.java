package com.galbelor.gui.utils;

import android.content.Context;
import android.content.Intent;

import com.galbelor.engine.utils.Log;

/**
 * Each instance serves exactly one help request: the constructor is the only member reachable from
 * outside the class, and it does all the work before returning.
 */
public class HelpFile {
	/**
	 * getFile sets this to the identifier of the branch that matched; on a fresh instance it stays
	 * null when no branch matches. In many branches it is not the topic key itself, e.g.
	 * "Automize.settingsWindow" stores "configureDialog".
	 */
	String mapID;
	
	/**
	 * All of the lookup and the activity launch happen during construction, so ctx must be able to
	 * start an activity at that moment. A null file still yields the index page because getFile
	 * catches the exception raised while matching it.
	 */
	public HelpFile(String file, Context ctx) {
		// Never null: res starts as "" and every branch and the catch assign a non-null literal,
		// so an unknown topic comes back as "".
		String s = getFile(file);
		String x = "file:///android_asset/" + (s.length() == 0 ? "gui/index.htm" : s);
		
		// Explicit intent naming the Browser class, so the page is shown by that activity rather
		// than by whichever app the system would pick for a file URL.
		Intent i = new Intent(ctx, Browser.class);
		// The page address travels only in this "url" extra; a receiver looking it up under any
		// other key would find nothing.
		i.putExtra("url", x);
		// Nothing in the constructor catches exceptions, so a failure to start the activity
		// propagates to whoever created the HelpFile.
		ctx.startActivity(i);
	}
	
	/**
	 * Maps a help topic to its page in the app's assets
	 * @param file - the help topic
	 * @return the page path relative to the assets, empty if the topic is unknown
	 */
	private String getFile(String file) {
		// Stays "" when no key matches. The constructor, not this method, turns that empty result
		// into the index page.
		String res = "";
		// The try wraps the whole chain so that an exception while matching becomes the index page
		// instead of reaching the constructor. For example, calling equalsIgnoreCase on a null
		// file throws a NullPointerException.
		try {
			// Branches are tested from the top, and only the first match runs. Case is ignored, so
			// "BACKUP" selects the "backup" branch but not "TaskTypes.BACKUP", because
			// equalsIgnoreCase compares whole strings and the prefix is part of the key.
			if (file.equalsIgnoreCase("Automize")) {
				mapID = "Automize";
				// This branch and the next four all return gui/index.htm, the same page the
				// constructor uses as its fallback. For these keys the page shown matches that of
				// an unknown topic; only mapID records which key matched.
				res = "gui/index.htm";
			} else if (file.equalsIgnoreCase("AbleFtp")) {
				mapID = "AbleFtp";
				res = "gui/index.htm";
			} else if (file.equalsIgnoreCase("JaBack")) {
				mapID = "JaBack";
				res = "gui/index.htm";
			} else if (file.equalsIgnoreCase("JaSFtp")) {
				mapID = "JaSFtp";
				res = "gui/index.htm";
			} else if (file.equalsIgnoreCase("AutoKrypt")) {
				mapID = "AutoKrypt";
				res = "gui/index.htm";
			} else if (file.equalsIgnoreCase("gettingStarted")) {
				mapID = "gettingStarted";
				// Topic keys and page names differ freely ("gettingStarted" gives
				// gettingstarted.htm, "taskRunners" gives taskrunner.htm), so a new entry needs
				// both strings written out.
				res = "gui/gettingstarted.htm";
			} else if (file.equalsIgnoreCase("backup")) {
				mapID = "backup";
				res = "gui/backuprestore.htm";
			} else if (file.equalsIgnoreCase("restore")) {
				mapID = "restore";
				res = "gui/backuprestore.htm";
			} else if (file.equalsIgnoreCase("taskRunners")) {
				mapID = "taskRunners";
				res = "gui/taskrunner.htm";
			} else if (file.equalsIgnoreCase("setParameters")) {
				mapID = "setParameters";
				res = "gui/setparameters.htm";
			} else if (file.equalsIgnoreCase("fileImportExport")) {
				mapID = "fileImportExport";
				res = "gui/importexport.htm";
			} else if (file.equalsIgnoreCase("Automize.fileConvert")) {
				mapID = "fileConvert";
				res = "gui/convertold.htm";
			} else if (file.equalsIgnoreCase("Automize.engineSettings")) {
				// Here the key names engine settings while mapID and the page name scheduler
				// settings, so searching for one name does not find the others.
				mapID = "schedulerSettings";
				res = "gui/schedulersettings.htm";
			} else if (file.equalsIgnoreCase("Automize.schedulerSynchronize")) {
				mapID = "schedulerSynchronize";
				res = "gui/synchronization.htm";
			} else if (file.equalsIgnoreCase("Automize.taskWaitTime")) {
				mapID = "taskWaitTime";
				res = "gui/taskwaittime.htm";
			} else if (file.equalsIgnoreCase("Automize.externalProcess")) {
				mapID = "externalProcess";
				res = "gui/externalprocess.htm";
			} else if (file.equalsIgnoreCase("ScheduleWindow")) {
				mapID = "ScheduleWindow";
				res = "gui/schedulingtasks.htm";
			} else if (file.equalsIgnoreCase("ScheduleWindow2")) {
				mapID = "ScheduleWindow2";
				res = "gui/schedulingtasks2.htm";
			} else if (file.equalsIgnoreCase("Automize.settingsWindow")) {
				mapID = "configureDialog";
				res = "gui/options.htm";
			} else if (file.equalsIgnoreCase("Automize.appendFilename")) {
				mapID = "appendFilename";
				res = "gui/appendfilename.htm";
			} else	if (file.equalsIgnoreCase("filenameFilter")) {
				mapID = "filenameFilter";
				res = "gui/filenamefilter.htm";
			} else if (file.equalsIgnoreCase("FileInUseSettings.0")) {
				mapID = "filenameFilter";
				res = "gui/fileinuse.htm";
			} else if (file.equalsIgnoreCase("renameField")) {
				mapID = "renameField";
				res = "gui/rename.htm";
			} else if (file.equalsIgnoreCase("Automize.adminPassword")) {
				mapID = "adminPassword";
				res = "gui/adminpassword.htm";
			} else if (file.equalsIgnoreCase("Automize.passwordManager")) {
				mapID = "passwordManager";
				res = "gui/passwordmanager.htm";
			} else if (file.equalsIgnoreCase("Automize.passwordEncryption")) {
				mapID = "passwordEncryption";
				res = "gui/passwordencryption.htm";
			} else if (file.equalsIgnoreCase("httpsAddonInfo")) {
				mapID = "httpsAddonInfo";
				res = "gui/httpsaddon.htm";
			} else if (file.equalsIgnoreCase("tasktorun")) {
				mapID = "taskToRun";
				res = "gui/tasktorun.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.CHAIN")) {
				mapID = "chainTask";
				res = "gui/chains.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.SCRIPT")) {
				mapID = "scriptTask";
				res = "gui/script.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.TASK_SEQUENCE")) {
				mapID = "tasksequenceTask";
				res = "gui/tasksequence.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.TASK_ACCOUNT")) {
				mapID = "taskAccountTask";
				res = "gui/taskaccount.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.WINCOMMAND")) {
				mapID = "winCommandTask";
				res = "gui/wincommand.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.OPEN_DOCUMENTS")) {
				mapID = "openDocTask";
				res = "gui/opendocuments.htm";
			} else	if (file.equalsIgnoreCase("macroAddonInfo")) {
				mapID = "macroAddonInfo";
				res = "gui/macroaddon.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.ACCESS")) {
				mapID = "accessTask";
				res = "gui/msaccess.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.EXCEL")) {
				mapID = "excelTask";
				res = "gui/msexcel.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.POWERPOINT")) {
				mapID = "pptTask";
				res = "gui/mspowerpoint.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.WORD")) {
				mapID = "wordTask";
				res = "gui/msword.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.COMMAND")) {
				mapID = "commandTask";
				res = "gui/command.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.MACLAUNCH")) {
				mapID = "macLaunchTask";
				res = "gui/maclauncher.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.ECHO")) {
				mapID = "echoTask";
				res = "gui/echo.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.DELAY")) {
				mapID = "delayTask";
				res = "gui/delay.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.KEY_STROKES")) {
				mapID = "keyStrokesTask";
				// The returned path is used exactly as written, capitals included;
				// equalsIgnoreCase applies only to matching the topic key, never to the page path.
				res = "gui/keyStrokes.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.BACKUP")) {
				mapID = "backupTask";
				res = "gui/backup.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.COPY")) {
				mapID = "copyTask";
				res = "gui/copyfile.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SYNCHRONIZE")) {
				mapID = "synchronizeTask";
				res = "gui/synchronizefolders.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.ZIP")) {
				mapID = "zipTask";
				res = "gui/zipdirs.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.UNZIP")) {
				mapID = "unzipTask";
				res = "gui/unziparchive.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.DELETE_FILE")) {
				mapID = "deleteFileTask";
				res = "gui/deletefile.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.PRINT")) {
				mapID = "printTask";
				res = "gui/printfile.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.ENCRYPT")) {
				mapID = "encryptTask";
				res = "gui/encrypt.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.DECRYPT")) {
				mapID = "decryptTask";
				res = "gui/decrypt.htm";
			} else	if (file.equalsIgnoreCase("EncryptionProfiles.encryptionProfiles")) {
				mapID = "encryptionProfiles";
				res = "gui/encryptionprofiles.htm";
			} else	if (file.equalsIgnoreCase("EncryptKeyGen.encryptionKeyGen")) {
				mapID = "encryptionKeyGen";
				res = "gui/encryptionkeygen.htm";
			} else if (file.equalsIgnoreCase("EncryptPanel.encryptPanel")) {
				mapID = "encryptPanel";
				res = "gui/encryptpanel.htm";
			} else if (file.equalsIgnoreCase("EncryptPanel.encryptTreePane")) {
				mapID = "encryptTreePane";
				res = "gui/encrypttreepane.htm";
			} else if (file.equalsIgnoreCase("EncryptKeyStore.encryptKeyStore")) {
				mapID = "encryptKeyStore";
				res = "gui/encryptkeystore.htm";
			} else	if (file.equalsIgnoreCase("EncryptKeyStoreSettings.keyStoTitle")) {
				// Same mapID as the branch just above but a different page, so the page actually
				// shown depends on res alone, not on mapID.
				mapID = "encryptKeyStore";
				res = "gui/gnupgsettings.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.ZIP_ENCRYPT")) {
				mapID = "zipEncryptTask";
				res = "gui/zipencrypt.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.ZIP_DECRYPT")) {
				mapID = "zipDecryptTask";
				res = "gui/zipdecrypt.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.TEXT_SEARCH")) {
				mapID = "textSearchTask";
				res = "gui/textsearch.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SET_KEY_VALUE")) {
				mapID = "setKeyValueTask";
				res = "gui/keyvaluefile.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.GET_KEY_VALUE")) {
				// The set and get key-value topics share gui/keyvaluefile.htm while keeping
				// distinct mapIDs.
				mapID = "getKeyValueTask";
				res = "gui/keyvaluefile.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SCHEDULE")) {
				mapID = "schedTask";
				res = "gui/scheduletask.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.PING")) {
				mapID = "pingTask";
				res = "gui/ping.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.TELNET")) {
				mapID = "telnetTask";
				res = "gui/telnet.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.TELNET_ADVANCED")) {
				mapID = "telnetAdvTask";
				res = "gui/telnetadv.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.REMOTE_TASK")) {
				mapID = "remoteTask";
				res = "gui/remote.htm";
			} else if (file.equalsIgnoreCase("FtpProfiles.ftpProfiles")) {
				mapID = "ftpProfiles";
				res = "gui/ftpprofiles.htm";
			} else	if (file.equalsIgnoreCase("Automize.utilFtpBrowser")) {
				mapID = "utilFtpBrowser";
				res = "gui/ftpbrowser.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FTP")) {
				mapID = "ftpTask";
				res = "gui/ftp.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.FTP_COMMAND")) {
				mapID = "ftpCommandTask";
				res = "gui/ftpcommands.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FTP_MONITOR")) {
				mapID = "ftpMonitorTask";
				res = "gui/ftpmonitor.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FTP-J")) {
				// Each "-J" FTP key gets its own page (ftp-j.htm, ftpcommands-j.htm,
				// ftpmonitor-j.htm). Its mapID repeats the one stored for the same key without the
				// suffix; for example, "TaskTypes.FTP" and "TaskTypes.FTP-J" both store "ftpTask".
				mapID = "ftpTask";
				res = "gui/ftp-j.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.FTP_COMMAND-J")) {
				mapID = "ftpCommandTask";
				res = "gui/ftpcommands-j.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FTP_MONITOR-J")) {
				mapID = "ftpMonitorTask";
				res = "gui/ftpmonitor-j.htm";
			} else	if (file.equalsIgnoreCase("Automize.emailProfiles")) {
				mapID = "emailProfiles";
				res = "gui/emailprofiles.htm";
			} else if (file.equalsIgnoreCase("Automize.emailNotify")) {
				mapID = "emailNotify";
				res = "gui/emailnotification.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.EMAIL")) {
				mapID = "emailTask";
				res = "gui/email.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.EMAIL_BULK")) {
				mapID = "emailBulkTask";
				res = "gui/bulkemail.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.EMAIL_CHECK")) {
				mapID = "emailCheckTask";
				res = "gui/checkemail.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.WEB")) {
				mapID = "webTask";
				res = "gui/webdownloads.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.URL_MONITOR")) {
				mapID = "urlMonitorTask";
				res = "gui/urlmonitor.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.DIRECTORY_CHANGE")) {
				mapID = "dirChangeTask";
				res = "gui/dirchange.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.DIRECTORY_MONITOR")) {
				mapID = "dirMonitorTask";
				res = "gui/dirmonitor.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SUBDIRECTORY_MONITOR")) {
				mapID = "subdirMonitorTask";
				res = "gui/subdirmonitor.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.DIRECTORY_LOOP")) {
				mapID = "directoryLoopTask";
				res = "gui/directoryloop.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SUBDIRECTORY_LOOP")) {
				mapID = "subdirectoryLoopTask";
				res = "gui/subdirectoryloop.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FILE_MONITOR")) {
				mapID = "fileMonitorTask";
				res = "gui/filemonitor.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.LOG_MONITOR")) {
				mapID = "logMonitorTask";
				res = "gui/logmonitor.htm";
			} else	if (file.equalsIgnoreCase("variables")) {
				mapID = "variables";
				res = "gui/variables.htm";
			} else if (file.equalsIgnoreCase("Automize.variablesUser")) {
				mapID = "variablesUser";
				res = "gui/uservariables.htm";
			} else	if (file.equalsIgnoreCase("Automize.variablesSyntax")) {
				mapID = "variablesSyntax";
				res = "gui/variablessyntax.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.VARIABLES")) {
				mapID = "variablesTask";
				res = "gui/varmonitor.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.VARIABLES_OUTPUT")) {
				mapID = "variablesOutputTask";
				res = "gui/filevariables.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.VARIABLES_DATE")) {
				mapID = "variablesDateTask";
				res = "gui/variabledate.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.VARIABLES_MANIPULATE")) {
				mapID = "variablesManipulateTask";
				res = "gui/variablesmanipulate.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.VARIABLES_EXTRACT")) {
				mapID = "variablesExtractTask";
				res = "gui/variableextract.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.VARIABLES_MATH")) {
				mapID = "variablesMathTask";
				res = "gui/variablesmath.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.VARIABLES_SET")) {
				mapID = "variableSetTask";
				res = "gui/setvariables.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SET_TASK_PARAMETER")) {
				mapID = "parameterSetTask";
				res = "gui/settaskparameter.htm";
			} else	if (file.equalsIgnoreCase("Automize.variablesSystem")) {
				mapID = "variablesSystem";
				res = "gui/systemvariables.htm";
			} else	if (file.equalsIgnoreCase("Automize.variablesTaskList")) {
				mapID = "variablesTaskList";
				res = "gui/taskvariables.htm";
			} else	if (file.equalsIgnoreCase("TaskVariablesCL")) {
				mapID = "TaskVariablesCL";
				res = "gui/taskvariablescl.htm";
			} else	if (file.equalsIgnoreCase("WebInterface")) {
				mapID = "WebInterface";
				res = "gui/webinterface.htm";
			} else	if (file.equalsIgnoreCase("Automize.utilDBMetadata")) {
				mapID = "utilDBMetadata";
				res = "gui/databasetest.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.DATABASE_SELECT")) {
				mapID = "dbSelectTask";
				res = "gui/databasesql.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.DATABASE_STORED_PROCEDURE")) {
				mapID = "dbStoredProcedureTask";
				res = "gui/databasestoredprocedure.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.RESTART")) {
				mapID = "restartTask";
				res = "gui/maintain.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.EMAIL_LOGS")) {
				mapID = "emailLogsTask";
				res = "gui/emaillogs.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.AUTO_BACKUP")) {
				mapID = "autoBackupTask";
				res = "gui/autobackup.htm";

			} else	if (file.equalsIgnoreCase("TaskTypes.ARCHIVE_LOGS")) {
				mapID = "archiveLogsTask";
				res = "gui/archivelogs.htm";
			} else	if (file.equalsIgnoreCase("ssh2AddonInfo")) {
				mapID = "ssh2AddonInfo";
				res = "gui/ssh2information.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SSH2")) {
				mapID = "ssh2Task";
				res = "gui/ssh2.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SSH2-J")) {
				// Unlike the FTP "-J" keys, the SSH2 and SFTP "-J" keys store a mapID of their own
				// containing "-j", so these pairs differ in both mapID and page.
				mapID = "ssh2-jTask";
				res = "gui/ssh2-j.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SFTP")) {
				mapID = "sftpTask";
				res = "gui/sftp.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SFTP-J")) {
				mapID = "sftp-jTask";
				res = "gui/sftp-j.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SFTP_MONITOR")) {
				mapID = "sftpMonitorTask";
				res = "gui/sftpmonitor.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.SFTP_SYNCHRONIZE")) {
				mapID = "sftpSynchronizeTask";
				res = "gui/sftpsynchronize.htm";
			} else	if (file.equalsIgnoreCase("Automize.ssh2Keygen")) {
				mapID = "ssh2Keygen";
				res = "gui/keygen.htm";
			} else	if (file.equalsIgnoreCase("Automize.sshProfiles")) {
				mapID = "sshProfiles";
				res = "gui/sftpprofiles.htm";
			} else	if (file.equalsIgnoreCase("Automize.sftpBrowser")) {
				mapID = "sftpBrowser";
				res = "gui/sftpbrowser.htm";
			} else if (file.equalsIgnoreCase("ftpssl")) {
				mapID = "ftpssl";
				res = "gui/ftpssl.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.LOGIC_IF")) {
				mapID = "logicIfTask";
				res = "gui/logicif.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.LOGIC_IF_AND_OR")) {
				mapID = "logicIfAndOrTask";
				res = "gui/logicifandor.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.LOGIC_FOR")) {
				mapID = "logicForTask";
				res = "gui/logicfor.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.LOGIC_WHILE")) {
				mapID = "logicWhileTask";
				res = "gui/logicwhile.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FILE_DIRECTORY_PROPERTIES")) {
				mapID = "fileDirPropertiesTask";
				res = "gui/filedirproperties.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS")) {
				mapID = "fileDirSetPermissionsTask";
				res = "gui/filedirsetpermissions.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FILE_DIRECTORY_SET_TIMESTAMP")) {
				mapID = "fileDirSetTimestampTask";
				res = "gui/filedirsettimestamp.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.DIRECTORY_LISTING")) {
				mapID = "directoryListingTask";
				res = "gui/directorylisting.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.DIRECTORY_MAKE")) {
				mapID = "makeDirectoryTask";
				res = "gui/makedirectory.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.CSV_READ")) {
				mapID = "csvReadTask";
				res = "gui/csvread.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.CSV_WRITE")) {
				mapID = "csvWriteTask";
				res = "gui/csvwrite.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.CSV_LOOP")) {
				mapID = "csvLoopTask";
				res = "gui/csvloop.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.ARRAY_READ")) {
				mapID = "arrayReadTask";
				res = "gui/arrayread.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.ARRAY_LOOP")) {
				mapID = "arrayLoopTask";
				res = "gui/arrayloop.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.ARRAY_TO_FILENAMES")) {
				mapID = "arrayToFilenamesTask";
				res = "gui/arraytofilenames.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.FILENAMES_TO_ARRAY")) {
				mapID = "FilenamesToArrayTask";
				res = "gui/filenamestoarray.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.XML_VALIDATE")) {
				mapID = "xmlValidateTask";
				res = "gui/xmlvalidate.htm";
			} else	if (file.equalsIgnoreCase("TaskTypes.XML_LOOP")) {
				mapID = "xmlLoopTask";
				res = "gui/xmlloop.htm";
			} else	if (file.equalsIgnoreCase("regexTester")) {
				mapID = "regexTester";
				res = "gui/regextester.htm";
			} else	if (file.equalsIgnoreCase("Automize.ntService")) {
				mapID = "ntService";
				res = "gui/ntservice.htm";
			} else	if (file.equalsIgnoreCase("Automize.utilCLM")) {
				mapID = "utilCLM";
				res = "clm/index.htm";
			} else	if (file.equalsIgnoreCase("Automize.unixService")) {
				mapID = "unixService";
				res = "gui/unixservice.htm";
			} else	if (file.equalsIgnoreCase("unixnohup")) {
				mapID = "unixNohup";
				// The key is matched in lower case here, while mapID uses inner capitals; the two
				// strings are kept independently in every branch.
				res = "gui/unixnohup.htm";
			} else	if (file.equalsIgnoreCase("macService")) {
				mapID = "macService";
				res = "gui/macservice.htm";
			} else	if (file.equalsIgnoreCase("Automize.logfileDialog")) {
				mapID = "logfileDialog";
				res = "gui/logoptions.htm";
			} else	if (file.equalsIgnoreCase("Automize.helpEmail")) {
				mapID = "helpEmail";
				res = "gui/emailsupport.htm";
			} else	if (file.equalsIgnoreCase("uncFormat")) {
				mapID = "uncFormat";
				res = "gui/uncformat.htm";
			} else if (file.equalsIgnoreCase("RegistrationHelp")) {
				mapID = "RegistrationHelp";
				res = "gui/registration.htm";
			} else if (file.equalsIgnoreCase("Automize.helpDebug")) {
				mapID = "Debugger";
				res = "gui/debugger.htm";
			} else if (file.equalsIgnoreCase("XMLmotorSettings")) {
				mapID = "XMLmotorSettings";
				res = "gui/xmlmotorsettings.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.XML_LOOP")) {
				mapID = "xmlLoopTask";
				res = "gui/xmlloop.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.XML_MONITOR")) {
				mapID = "xmlMonitorTask";
				res = "gui/xmlmonitor.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.XML_VALIDATE")) {
				mapID = "xmlValidateTask";
				res = "gui/xmlvalidate.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.XSL_TRANSFORM")) {
				mapID = "xslTransformTask";
				res = "gui/xsltransform.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.XML_XPATH")) {
				mapID = "xmlXPathTask";
				res = "gui/xmlxpath.htm";
			} else if (file.equalsIgnoreCase("TaskTypes.XML_XPATH_LOOP")) {
				// "TaskTypes.XML_XPATH" does not catch this longer topic, because equalsIgnoreCase
				// compares whole strings, not prefixes; each of the two XPath keys reaches only
				// its own branch.
				mapID = "xmlXPathLoopTask";
				res = "gui/xmlxpathloop.htm";
			}
		} catch (Exception ex) {
			// fall back to the index page
			Log.debug(ex);
			// For a null topic the very first comparison throws before any branch assigns, so
			// mapID keeps whatever it held and the index page is returned directly rather than via
			// the constructor's empty-string check.
			res = "gui/index.htm";
		}
		// One of three outcomes: a page path from the matching branch, "gui/index.htm" from the
		// catch, or "" when nothing matched.
		return res;
	}
}
