/*
 * Holds every folder and file path the engine uses, as static strings built once when the class
 * initializes. Java runs the static fields and blocks in the order they appear, so the order of
 * the code matters. First the Android check may move the base folders. Then each data subfolder is
 * created on disk as soon as its path is defined. Finally the settings file paths are joined from
 * those folders. Building EXPIRY_SETTINGS_FILEPATH calls Programs.getProgram(), which itself reads
 * MAIN_FOLDER and ENGINE_SETTINGS_FILEPATH, so those two must already be assigned when that line
 * runs.
 */
package com.galbelor.engine.core;

import java.io.File;

public class Paths {
	/**
	 * Read once at class load; the Android test below calls toLowerCase() on this value and on
	 * JAVA_VENDOR.
	 */
	public static final String JAVA_RUNTIME_NAME = System.getProperty("java.runtime.name");
	public static final String JAVA_VENDOR = System.getProperty("java.vendor");

	/**
	 * Left non-final so the Android block can replace it; every path declared later is built from
	 * whatever value it holds at that point.
	 */
	public static String MAIN_FOLDER = System.getProperty("user.dir");
	public static String USER_HOME_DIR = System.getProperty("user.home");
	/**
	 * On desktop "data" is relative, so it resolves against the process working directory rather
	 * than MAIN_FOLDER.
	 */
	public static String DATA_FOLDER = "data";
	public static String IMAGES_FOLDER = "images";
	public static String HELP_FOLDER = "help";
	
	static {
		// Matches "android" in either property, ignoring case, so any runtime or vendor string
		// that mentions Android takes this branch.
		if (JAVA_RUNTIME_NAME.toLowerCase().contains("android") || JAVA_VENDOR.toLowerCase().contains("android")) {
			String tempFolder = System.getProperty("java.io.tmpdir");
			// The app's base folder is taken as the parent of the temp directory; for example, a
			// tmpdir of /x/app/cache gives MAIN_FOLDER /x/app and DATA_FOLDER /x/app/files/data.
			MAIN_FOLDER = new File(tempFolder).getParent();
			USER_HOME_DIR = MAIN_FOLDER;
			DATA_FOLDER = MAIN_FOLDER + "/files/data";
			IMAGES_FOLDER = MAIN_FOLDER + "/images";
			HELP_FOLDER = MAIN_FOLDER + "/help";
		}
	}

	/**
	 * Scratch File shared by every static block below; each block points it at a new folder, so it
	 * ends up holding the last one created.
	 */
	static File temp;

	static {
		// mkdirs() also creates any missing parent folders; an existing folder is left untouched.
		temp = new File(DATA_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	/**
	 * Built from DATA_FOLDER after the Android block has run, so the subfolder follows whichever
	 * base was chosen.
	 */
	public static final String SETTINGS_FOLDER = DATA_FOLDER + File.separator + "settings";

	static {
		temp = new File(SETTINGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	public static final String TASKS_FOLDER = DATA_FOLDER + File.separator + "tasks";

	static {
		temp = new File(TASKS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	public static final String SCHEDULES_FOLDER = DATA_FOLDER + File.separator + "schedules";

	static {
		temp = new File(SCHEDULES_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	public static final String LOGS_FOLDER = DATA_FOLDER + File.separator + "logs";

	static {
		temp = new File(LOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	public static final String TASKLOGS_FOLDER = DATA_FOLDER + File.separator + "tasklogs";

	static {
		temp = new File(TASKLOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	public static final String VARIABLES_FOLDER = DATA_FOLDER + File.separator + "variables";

	static {
		temp = new File(VARIABLES_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}
	
	public static final String FTPLOGS_FOLDER = DATA_FOLDER + File.separator + "ftplogs";

	static {
		temp = new File(FTPLOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}
	
	public static final String ENCRYPTLOGS_FOLDER = DATA_FOLDER + File.separator + "encryptlogs";

	static {
		temp = new File(ENCRYPTLOGS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}
	
	public static final String SCRIPTS_FOLDER = DATA_FOLDER + File.separator + "scripts";

	static {
		temp = new File(SCRIPTS_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	/**
	 * Sits under MAIN_FOLDER rather than DATA_FOLDER; ReadData moves task and schedule files with
	 * an unknown data format into this folder.
	 */
	public static final String TEMP_FOLDER = MAIN_FOLDER + File.separator + "temp";

	static {
		temp = new File(TEMP_FOLDER);
		if (!temp.exists()) {
			temp.mkdirs();
		}
	}

	/**
	 * Read and written by Programs to store the program and edition names; it must stay declared
	 * before EXPIRY_SETTINGS_FILEPATH, which calls into Programs during this class's
	 * initialization.
	 */
	public static final String ENGINE_SETTINGS_FILEPATH = MAIN_FOLDER + File.separator + "engineSettings.jsd";
	public static final String ENGINE_INSTANCE_FILEPATH = MAIN_FOLDER + File.separator + "engineInstance.jsd";
	
	/**
	 * Uses the first three characters of the program name as a suffix; for example, "Automize"
	 * gives ".userCfgIni11Aut" in the user home folder.
	 */
	public static final String EXPIRY_SETTINGS_FILEPATH = USER_HOME_DIR + File.separator + ".userCfgIni11" 
			+  Programs.getProgram().substring(0,3);
	public static final String REGISTRATION_SETTINGS_FILEPATH = MAIN_FOLDER + File.separator + "userSettings.jsd";
	public static final String ENCRYPT_PASSWORDS_SETTINGS_FILEPATH = MAIN_FOLDER + File.separator + "encPwd.jsd";

	/**
	 * All SETTINGS_FOLDER paths below point into a folder that the static blocks above have
	 * already created, but the files themselves are not created here.
	 */
	public static final String SCHEDULER_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "schedulerSettings.jsd";
	public static final String TASK_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "taskSettings.jsd";
	public static final String EXTERNAL_PROCESS_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "externalProcessSettings.jsd";
	public static final String FRONT_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "frontPanel.jsd";
	public static final String LOG_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "logSettings.jsd";
	public static final String USER_VARIABLES_FILEPATH = VARIABLES_FOLDER + File.separator + "userVariables.jsd";
	public static final String SCHEDULE_PANE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "schedulePane.jsd";
	public static final String TASK_PANE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "taskPane.jsd";
	public static final String TASK_SEQUENCE_PANE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "taskSequencePane.jsd";
	public static final String SYNCHRONIZE_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "synchronizeProfiles.jsd";

	public static final String CLOUD_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "cloudProfiles.jsd";
	public static final String EMAIL_SERVER_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "emailServerProfiles.jsd";
	public static final String EMAIL_NOTIFY_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "emailNotifyProfiles.jsd";

	public static final String FTP_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpProfiles-j.jsd";
	public static final String FTP_FIREWALL_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpFirewallProfiles-j.jsd";
	public static final String FTP_PANEL_SETTINGS_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpPanel-j.jsd";

	public static final String FTP_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpProfiles.jsd";
	public static final String FTP_FIREWALL_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpFirewallProfiles.jsd";
	public static final String FTP_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "ftpPanel.jsd";
	public static final String SFTP_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "sftpPanel.jsd";

	public static final String SSH_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "sshProfiles.jsd";
	public static final String SSH_FIREWALL_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "sshFirewallProfiles.jsd";
	
	public static final String SSH_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "sshProfiles-j.jsd";
	public static final String SSH_FIREWALL_PROFILES_JSCAPE_FILEPATH = SETTINGS_FOLDER + File.separator + "sshFirewallProfiles-j.jsd";

	/**
	 * A plain path under MAIN_FOLDER; unlike the data subfolders, no static block creates this
	 * folder.
	 */
	public static final String GNUPG_FOLDER = MAIN_FOLDER + File.separator + "gnupg";
	public static final String ENCRYPTION_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "encryptionProfiles.jsd";
	public static final String ENCRYPT_PANEL_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "encryptPanel.jsd";

	public static final String KEYSTORE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "keyStore.jsd";
	public static final String SERVICE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "serviceSettings.jsd";
	public static final String HTTP_PROXY_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "httpProxy.jsd";
	public static final String DATABASE_PROFILES_FILEPATH = SETTINGS_FOLDER + File.separator + "database.jsd";
	public static final String BACKUP_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "backup.jsd";
	public static final String PASSWORDS_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "passManager.jsd";
	public static final String APPEND_FILENAME_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "appendFilename.jsd";
	public static final String STARTUP_TASKS_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "startupTasks.jsd";
	public static final String FILE_IN_USE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "fileInUseSettings.jsd";
	public static final String FILE_PATH_SELECTOR_FILEPATH = SETTINGS_FOLDER + File.separator + "filePathSelectorSettings.jsd";
	public static final String WEB_INTERFACE_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "webInterfaceSettings.jsd";
	public static final String REPORTS_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "reports.jsd";
	public static final String CONFIRM_MESSAGES_SETTINGS_FILEPATH = SETTINGS_FOLDER + File.separator + "confirmMessages.jsd";
	public static final String addonsDataFile = SETTINGS_FOLDER + File.separator + "addons.jsd";

	/**
	 * Platform separators: path_sep divides entries in path lists, and line ends lines of text.
	 */
	public static final String path_sep = System.getProperty("path.separator");
	public static final String line = System.getProperty("line.separator");


	// the constructor is private - this class does not need to be instanced
	private Paths() {
	}

}
