/*
 * Caches the program name and edition in static fields that are backed by the engine settings
 * properties file. getProgram() loads the name on first use and, if the file can't be read or has
 * no PROGRAM entry, falls back to matching the working directory's name. The setters update the
 * cache first and then write the value through to the file. getEdition() and
 * getProgramDisplayString() combine these values for display.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.Properties;

public class Programs {
	public static final String AbleFtp = "AbleFtp";
	public static final String AutoKrypt = "AutoKrypt";
	public static final String Automize = "Automize";
	public static final String EDITION_ENTERPRISE = "Enterprise";
	public static final String EDITION_PROFESSIONAL = "Professional";
	public static final String EDITION_STANDARD = "Standard";
	public static final String JSONitor = "JSONitor";
	public static final String JaBack = "JaBack";
	public static final String JaSFtp = "JaSFtp";
	public static final String WebxBot = "WebxBot";
	public static final String XMLmotor = "XMLmotor";
	public static final String ZipKrypt = "ZipKrypt";

	/**
	 * Stays null until the first read or write; an empty string counts as loaded, so an empty
	 * edition is not read from the file again.
	 */
	private static String edition;

	/**
	 * Once non-null, getProgram() returns this without reading the file, so later edits to the
	 * file only take effect through setProgram().
	 */
	private static String program;

	private static final String propFileHeader = "ENGINE_SETTINGS";

	private static String PROGRAM_KEY = "PROGRAM";

	private static String EDITION_KEY = "EDITION";

	public static synchronized String getProgram() {
		if (program != null) {
			return program;
		}

		// A null result means the file could not be loaded, so the name is guessed from the
		// directory instead.
		Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);

		if (props == null) {
			Log.log(Log.debug, "Failed to read Engine Settings file for stored program.  Trying to obtain program name based on working directory.");
			program = Programs.getProgramNameFromWorkingDirectory();
			return program;
		}

		program = props.getProperty(PROGRAM_KEY, "");

		// A present but empty PROGRAM value is treated the same as a missing one.
		if (program.length() == 0) {
			Log.log(Log.debug, "Engine settings: Program name not set.  Trying to obtain program name based on working directory.");
			program = Programs.getProgramNameFromWorkingDirectory();
		}

		return program;
	}

	// figure out which program is being run by looking at the main directory
	private static synchronized String getProgramNameFromWorkingDirectory() {
		// The checks run in a fixed order and the first substring found wins; "autokrypt" does not
		// contain "automize", so a folder like /apps/AutoKrypt resolves to AutoKrypt.
		String mainDirName = Paths.MAIN_FOLDER.toLowerCase();

		if (mainDirName.contains("ableftp")) {
			return Programs.AbleFtp;
		}

		if (mainDirName.contains("automize")) {
			return Programs.Automize;
		}

		if (mainDirName.contains("autokrypt")) {
			return Programs.AutoKrypt;
		}

		if (mainDirName.contains("jasftp")) {
			return Programs.JaSFtp;
		}

		if (mainDirName.contains("xmlmotor")) {
			return Programs.XMLmotor;
		}

		if (mainDirName.contains("zipkrypt")) {
			return Programs.ZipKrypt;
		}
		
		if (mainDirName.contains("webxbot")) {
			return Programs.WebxBot;
		}
		
		if (mainDirName.contains("jaback")) {
			return Programs.JaBack;
		}

		if (mainDirName.contains(JSONitor.toLowerCase())) {
			return Programs.JSONitor;
		}

		// default program name if not found anywhere else
		return Programs.Automize;
	}

	/**
	 * The in-memory name is set before any file access, so it holds even if saving fails. The file
	 * is rewritten only when PROGRAM is missing or different, which avoids needless writes.
	 */
	public static void setProgram(String program) {
		try {
			Programs.program = program;

			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);

			if (props == null) {
				Properties props1 = new Properties();

				props1.put(PROGRAM_KEY, program);

				UtilityMethods.saveProperties(props1, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);
			} else {
				String storedProgram = props.getProperty(PROGRAM_KEY);
				if (storedProgram == null) {
					props.put(PROGRAM_KEY, program);
					UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);
				} else if (!storedProgram.equals(program)) {
					props.put(PROGRAM_KEY, program);
					UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);
				}
			}
		} catch (RuntimeException e) {
			Log.log(Log.debug, "Programs.java: SetProgram(): Error in setting program name");
			Log.debug(e);
		}
	}

	/**
	 * Loads from the file only when the cache is null.
	 */
	public final static String getEdition() {

		if (edition == null) {
			edition = getStoredEdition();
		}

		return edition;
	}

	/**
	 * Reads the file on every call and also overwrites the cached edition when the file loads. If
	 * the file can't be read, it returns "" and leaves the cache as it was.
	 */
	public static String getStoredEdition() {

		try {
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);

			if (props == null) {
				return "";
			}

			edition = props.getProperty(EDITION_KEY, "");

			return edition;

		} catch (RuntimeException e) {
			Log.debug(e);
		}

		return "";
	}

	public final static void setEdition(String edition) {

		try {
			Programs.edition = edition;

			// The loaded properties are updated and saved back, so other keys such as PROGRAM are
			// kept.
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);

			props.put(EDITION_KEY, edition);

			UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, propFileHeader);

		} catch (RuntimeException e) {
			Log.debug(e);
		}
	}

	/**
	 * Uses getStoredEdition(), so the file is re-read on each call; Automize with edition
	 * "Enterprise" shows "Automize Enterprise", and any other program shows its bare name.
	 */
	public static String getProgramDisplayString() {
		String display = Programs.getProgram();
		if (display.equals(Programs.Automize) && Programs.getStoredEdition().equals(Programs.EDITION_ENTERPRISE)) {
			display = display + " Enterprise";
		}
		return display;
	}

}
