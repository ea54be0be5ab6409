/*
 * Appends time-stamped entries to three log files (output, activity and debug), trims and rotates
 * a file once it grows past a size limit, and reads and writes the log settings kept in a
 * properties file. initialize() should run once Paths.LOGS_FOLDER holds its final value. It
 * rebuilds the three file references, creates any missing files, and then applies the combine
 * flags, which can point act and debug at the same File object as out. It also caches the
 * formatting flags and the size limits. log() and debug() append an entry and compare the file
 * length with getMaxLogSize(); past the limit, trimAndRotateLog moves the top share of lines into
 * numbered copies through rotateLogs. If a write fails, each waits 200 ms and retries once through
 * a simpler method that does no trimming and hides errors.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;
import com.galbelor.engine.mods.var.GetVariables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Class for logging operations
 *
 */
public class Log {
	
	/**
	 * Path to the output Log File
	 */
	
	public static File out = new File(Paths.LOGS_FOLDER 
			+ File.separator + "outputLog"
			+ ".jsd");
	
	/**
	 * Path to the Activity Log File 
	 */
	public static File act = new File(Paths.LOGS_FOLDER 
			+ File.separator + "activityLog"
			+ ".jsd");
	
	/**
	 * Path to the debug Log File
	 */
	public static File debug = new File(Paths.LOGS_FOLDER 
			+ File.separator + "debugLog"
			+ ".jsd");
	
	/**
	 * Font used for the Log
	 */
	private static String FONT_KEY = "Log.FONT";
	
	/**
	 * Maximum log size for Log file 
	 */
	private static String MAX_LOG_SIZE_KEY = "Log.MAX_LOG_SIZE";
	/**
	 * Percentage deleted during log trimming operation, varies 0-100
	 */
	private static String TRIM_LOG_SIZE_KEY = "Log.TRIM_LOG_SIZE";
	/**
	 * Font size 
	 */
	private static String FONT_SIZE_KEY 	= "Log.FONT_SIZE";
	/**
	 * Refresh time for the Log
	 */
	private static String REFRESH_LOG_TIME_KEY = "Log.REFRESH_LOG_TIME";
	/**
	 * Keys for whether an entry starts with an extra line separator and whether the date and the
	 * message share a line; initialize reads both into insertLine and sameLine.
	 */
	private static String INSERT_LINE_KEY 	= "Log.INSERT_LINE";
	private static String SAME_LINE_KEY 	= "Log.SAME_LINE";
	/**
	 * Flags for combining log files
	 */
	private static String COMBINE_OUT_ACT_KEY = "Log.COMBINE_OUT_ACT";
	/**
	 * Each of these flags pairs two logs into one file; initialize applies them in the order
	 * out/act, out/err, act/err, then all, so later flags override earlier ones.
	 */
	private static String COMBINE_OUT_ERR_KEY = "Log.COMBINE_OUT_ERR";
	private static String COMBINE_ACT_ERR_KEY = "Log.COMBINE_ACT_ERR";
	private static String COMBINE_ALL_KEY = "Log.COMBINE_ALL";
	/**
	 * Flag for whether to delete task log
	 */
	private static String DEL_TASK_LOG_KEY = "Log.DEL_TASK_LOG";
	
	/**
	 * Flag for whether to include Email debug info in the debug log
	 */
	private static String EMAIL_DEBUG_KEY = "Log.EMAIL_DEBUG";
	
	/**
	 * Flag for whether to include Directory listing debug info in the debug log
	 */
	private static String DIR_LIST_DEBUG_KEY = "Log.DIR_LIST_DEBUG";
	
	/**
	 * Flag for whether to include Synch debug info in the debug log
	 */
	private static String SYNC_DEBUG_KEY = "Log.SYNC_DEBUG";
	
	/**
	 * Flag for whether to include Variable debug info in the debug log
	 */
	private static String VAR_DEBUG_KEY = "Log.VAR_DEBUG";
	
	/**
	 * Flag for whether to include Scheduling debug info in the debug log
	 */
	private static String SCHED_DEBUG_KEY = "Log.SCHED_DEBUG";
	
	/**
	 * Date format used for log entries
	 */
	private static String DATE_FORMAT_KEY = "Log.DATE_FORMAT";
	
	/**
	 * Cached INSERT_LINE setting; it stays false until initialize runs, so no leading separator is
	 * written before then.
	 */
	private static boolean insertLine = false;
	
	/**
	 * Cached SAME_LINE setting; when false, the date and the message are split by a line separator
	 * instead of five spaces.
	 */
	private static boolean sameLine = true;
	
	/**
	 * Cached trim percentage; -1 means it has not been loaded yet, and getTrimLogSize then loads
	 * it on first use.
	 */
	private static int trimLogSize = -1;
	
	/**
	 * Last message written to out or act, used to skip an immediate repeat while logs are
	 * combined.
	 */
	private static String lastMessage="";
	
	/**
	 * Set by initialize when any combine flag makes two log references share one file; only then
	 * does log skip repeated messages.
	 */
	private static boolean consolidate = false;
	
	/**
	 * Header text passed to every saveProperties call in the setters.
	 */
	private static String propFileHeader = "LOG_SETTINGS";
	
	/**
	 * Cached size limit, compared against File.length() in bytes; -1 means it has not been loaded
	 * yet.
	 */
	private static int maxLogSize = -1;
	
	/**
	 * The static field initializers built their paths from whatever Paths.LOGS_FOLDER held when
	 * the class loaded, so this rebuild is what picks up the current folder.
	 */
	public static void initialize()
	{
		try
		{
			out = new File(Paths.LOGS_FOLDER 
					+ File.separator + "outputLog"
					+ ".jsd");
			act = new File(Paths.LOGS_FOLDER 
					+ File.separator + "activityLog"
					+ ".jsd");
			debug = new File(Paths.LOGS_FOLDER 
					+ File.separator + "debugLog"
					+ ".jsd");
			// createNewFile only makes the file, not its folder; if the folder is missing, the
			// IOException is printed and the combine step below still runs.
			if(!out.exists()) out.createNewFile();
			if(!act.exists()) act.createNewFile();
			if(!debug.exists()) debug.createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
			// The flags are applied one after another, so a later one wins; with only
			// COMBINE_OUT_ERR and COMBINE_ACT_ERR set, debug first becomes out and then ends up
			// pointing at act.
			if(isCombineOutAct())
			{
				act = out;
				consolidate = true;
			}
			if(isCombineOutErr())
			{
				debug = out;
				consolidate = true;
				
			}
			if(isCombineActErr()) 
			{
				debug = act;
				consolidate = true;
			}
			// COMBINE_ALL is checked last, so whatever pairing came before, both act and debug end
			// up as out.
			if(isCombineAll())
			{
				act = out;
				debug = out;
				consolidate = true;
			}
			// These flags are read only here, so values saved through the setters take effect on
			// the next initialize call.
			insertLine = Log.isInsertLine();
			sameLine = Log.isSameLine();
			// This overwrites any cached value, including the -1 marker, so getMaxLogSize and
			// getTrimLogSize then return these values without reading the file; the setters do not
			// touch these caches.
			maxLogSize = Log.getStoredMaxLogSize();
			trimLogSize = Log.getStoredTrimLogSize();
	}
	
	/**
	 * Appends a time-stamped message to the given log
	 *
	 * @param log the log to which we will write the String
	 * @param s the String that we are writing to the log
	 */
	synchronized static public void log(File log, String s)
	{
		// A null message is not written; instead a fixed error text goes to the debug log through
		// a recursive call with a non-null string.
		if(s==null) 
			Log.log(Log.debug,"Error: null string");
		else { 
			// Blank messages, and messages made only of a line separator, are dropped before
			// anything is written.
			if(s.trim().equals("") || s.trim().equals(Paths.line))
				return;
			try
			{
				// The check compares File references by identity, so it only applies when the
				// caller passes the exact out or act object; debug entries are never skipped. For
				// example, with consolidate true, logging "started" twice in a row to out writes
				// it once.
				if(consolidate 
						&& lastMessage.equals(s) 
						&& (log == out || log == act))
					return;
				// lastMessage is set before the write, so a message whose write fails still counts
				// as the last one.
				if(log == out || log == act)
					lastMessage = s;
				String line = Paths.line;
				String insertNewLine = "";
				String spacing = "     ";
				// Entry layout is: optional leading separator, date, five spaces or a separator,
				// message, separator. With default settings an entry is the date, five spaces, the
				// message and one line separator.
				if(Log.insertLine) {
					insertNewLine = line;
				}
				if(!Log.sameLine) {
					spacing = line;
				}
				if(!log.exists()) log.createNewFile();
				String entry = insertNewLine + Log.getDateString() + spacing + 
				s + line;
				// Append mode adds to the end of the file; the finally block closes the writer
				// even when the write throws, before the catch below runs.
				BufferedWriter bw = new BufferedWriter(new FileWriter(log.toString(), true));
				try {
					bw.write(entry);
				} finally {
					bw.close();
				}
				// The new entry is written first and the length is checked after. With the
				// defaults of 50000 bytes and 50 percent, a file that reaches 50100 bytes loses
				// roughly its first half of lines.
				long len = log.length();
				long len1 = getMaxLogSize();
				if(len > len1)
					Log.trimAndRotateLog(log, Log.getTrimLogSize());
			}
			catch(Exception e)
			{
				// On any exception, the method waits 200 ms while holding the class lock and then
				// retries once through log2.
				try { Thread.sleep(200); } catch(Exception e2) {}
				Log.log2(log, s);
			}
		}
	}
	/**
	 * Single retry path with the same entry layout as log, but with no blank check, no repeat
	 * check and no size check; every error is dropped, so it never retries again.
	 */
	private synchronized static void log2(File log, String s)
	{
		try {		
			String line = Paths.line;
			String insertNewLine = "";
			String spacing = "     ";
			if(Log.insertLine)
				insertNewLine = line;
			if(!Log.sameLine)
				spacing = line;
			if(!log.exists())
				log.createNewFile();
			
			// Reassigning s builds the full entry; the caller's string is not changed.
			s = insertNewLine + Log.getDateString() + spacing + s + line;
			BufferedWriter bw = new BufferedWriter(new FileWriter(log.toString(), true));
			try {
				bw.write(s);
			} finally {
				bw.close();
			}
		} catch(Exception e) {
		}
	}
	/**
	 * Prints a stack trace to the debug log
	 *
	 * @param x Exception to print
	 */
	synchronized public static void debug(Exception x)
	{
		// Writes the full stack trace of x as a single entry to whatever file debug now refers to,
		// which may be out or act after combining. It ignores insertLine and sameLine and always
		// puts five spaces after the date.
		try
		{
			String line = Paths.line;
			// This local shadows the static out field; it only collects the printed trace.
			StringWriter out = new StringWriter();
			x.printStackTrace(new PrintWriter(out));
			String error = Log.getDateString() + "     " + out.toString() + line;
			String filePath = debug.getPath();
			File debugLogFile = new File(filePath);
			if(!debugLogFile.exists()) debugLogFile.createNewFile();
			BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, true));
			try {
				bw.write(error);
			} finally {
				bw.close();
			}
			// The same trim rule as in log, using the cached limit and percentage.
			long len = debugLogFile.length();
			if(len > Log.getMaxLogSize()) {
				Log.trimAndRotateLog(debugLogFile, Log.getTrimLogSize());
			}
		}
		catch(Exception e)
		{
			// Retries once after 200 ms through debugLog2, which does no size check.
			try { Thread.sleep(200); } catch(Exception e2) {}
			debugLog2(x);
		}
	}
	/**
	 * Retry for debug; it puts a line separator, not five spaces, between the date and the trace,
	 * and drops every error.
	 */
	private synchronized static void debugLog2(Exception x)
	{
		try
		{
			String line = Paths.line;
			StringWriter out = new StringWriter();
			x.printStackTrace(new PrintWriter(out));
			String error = Log.getDateString() + line + out.toString() + line;
			String filePath = debug.getPath();
			File debugLogFile = new File(filePath);
			if(!debugLogFile.exists()) debugLogFile.createNewFile();
			BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, true));
			try {
				bw.write(error);
			} finally {
				bw.close();
			}
		}
		catch(Exception e) {}
	}
	/**
	 * Copies all but the top percent of the file and rewrites the file.
	 * The removed part is moved into the rotated logs.
	 * @param log The log to be trimmed
	 * @param percent The percent of the log to be deleted.
	 */
	public static void trimAndRotateLog(File log, int percent)
	{	
		try
		{	
			StringBuffer sb = new StringBuffer();
			StringBuffer sb_old = new StringBuffer();
			String lineRead = null;
			
			BufferedReader br = new BufferedReader(new FileReader(log));
			int lines = 0;
			try {
				while((lineRead = br.readLine()) != null)
				{
					++lines;
				}
			} finally {
				br.close();
			}
			
			br = new BufferedReader(new FileReader(log));
			// Integer division rounds down; with 7 lines and 50 percent, mid is 3, so 3 lines
			// leave and 4 stay.
			int mid = lines * percent / 100;
			int n = 0;
			try {
			while((lineRead = br.readLine()) != null)
			{
				// readLine strips the line endings, so each kept line gets Paths.line added back.
				if(++n > mid) {
					sb.append(lineRead);
					sb.append(Paths.line);
				} else {
					sb_old.append(lineRead);
					sb_old.append(Paths.line);
				}
			}
			} finally {
				br.close();
			}
			String s = new String(sb);
			String s_old = new String(sb_old);
			// The log is recreated and written without append mode, so it then holds only the kept
			// tail; any error in these steps is hidden by the empty catch.
			log.delete();
			log.createNewFile();
			BufferedWriter bw = new BufferedWriter(new FileWriter(log.toString()));
			bw.write(s);
			bw.close();
			// The removed head is handed to rotation and ends up in the _1 file.
			rotateLogs(log, s_old);
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * Shifts name_1..name_3 one place up (dropping name_4) and writes s to name_1.
	 */
	private synchronized static void rotateLogs(File log, String s) {
		// Only files ending in .jsd are rotated; for any other name the method returns and the
		// removed head is lost. Copies sit next to the log, so outputLog.jsd rotates into
		// outputLog_1.jsd through outputLog_4.jsd.
		try {
			String ext = ".jsd";
			String logName = log.getName();
			if(!logName.endsWith(ext))
				return;
			String name = logName.substring(0, logName.length() - ext.length());
			// The _4 file is deleted and recreated empty as the copy target, so its previous
			// content is lost.
			File log4 = new File(log.getParent() + File.separator + name + "_4" + ext);
			log4.delete();
			log4.createNewFile();
			File log3 = new File(log.getParent() + File.separator + name + "_3" + ext);
			// A missing slot is created empty so each copy has a source. The shift runs from the
			// oldest slot down, so every file is copied before it is overwritten.
			if(!log3.exists())
				log3.createNewFile();
			// After each copy the source is deleted, which moves its content one slot up.
			new CopyFile().copyFile(log3.getPath(), log4.getPath(), null);
			log3.delete();
			File log2 = new File(log.getParent() + File.separator + name + "_2" + ext);
			if(!log2.exists())
				log2.createNewFile();
			new CopyFile().copyFile(log2.getPath(), log3.getPath(), null);
			log2.delete();
			File log1 = new File(log.getParent() + File.separator + name + "_1" + ext);
			if(!log1.exists())
				log1.createNewFile();
			new CopyFile().copyFile(log1.getPath(), log2.getPath(), null);
			log1.delete();
			// _1 is recreated and filled with the new head, replacing rather than adding to its
			// content.
			log1.createNewFile();
			BufferedWriter bw = new BufferedWriter(new FileWriter(log1.toString()));
			bw.write(s);
			bw.close();
		}
		catch(Exception x)
		{
		}
	}
	/**
	 * Date and time in a nice display form
	 *
	 * @return the date and time as a string, formatted through GetVariables when a custom date format is set
	 */
	private static String getDateString() {
        String dateString = "";
 
        try {
                // An empty or "default" setting uses the platform's default date-time format; any
                // other value is passed to GetVariables as a DATE:: variable. getDateFormat reads
                // the properties file again on each call, up to three times per entry.
                if(getDateFormat().equals("") || getDateFormat().equals("default")) {
                        DateFormat df = DateFormat.getDateTimeInstance();
                        Date today = new Date();
                        dateString = df.format(today);
                }
                else {
                        dateString = GetVariables.getValue("DATE::" + getDateFormat());
 
                }
 
        }
        catch(RuntimeException e) {
                // Only RuntimeException is caught; on any such failure the platform default format
                // is used instead.
                DateFormat df = DateFormat.getDateTimeInstance();
                Date today = new Date();
                dateString = df.format(today);
        }
        return dateString;
}


	/////////////////////////////////////////////////////
	/******************* Accessors ********************/
	/////////////////////////////////////////////////////

	public static File getAct() {
		// After combining, this may be the same File object as out.
		return act;
	}
	public static void setAct(File activityLogFile) {
		// Replacing a reference leaves consolidate and lastMessage unchanged; the repeat check in
		// log then compares against the new object.
		act = activityLogFile;
	}
	public static File getDebug() {
		return debug;
	}
	public static void setDebug(File debugLogFile) {
		debug = debugLogFile;
	}
	public static File getOut() {
		return out;
	}
	public static void setOut(File outputLogFile) {
		out = outputLogFile;
	}
	
	public static boolean isCombineActErr()
	{
		// Each flag getter reads the properties file on every call; a missing key gives false, and
		// any value other than "true" (in any case) parses as false.
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(COMBINE_ACT_ERR_KEY, "false")).booleanValue();
	}
	
	public static void setCombineActErr(boolean combineActErr)
	{
		// Setters load the whole file, change one key and save it back, so the other keys are
		// kept; combine changes only affect routing on the next initialize.
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(COMBINE_ACT_ERR_KEY, new Boolean(combineActErr).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	public static boolean isCombineAll()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(COMBINE_ALL_KEY, "false")).booleanValue();
	}
	
	public static void setCombineAll(boolean combineAll)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(COMBINE_ALL_KEY, new Boolean(combineAll).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	public static boolean isCombineOutAct()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(COMBINE_OUT_ACT_KEY, "false")).booleanValue();
	}
	
	public static void setCombineOutAct(boolean combineOutAct)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(COMBINE_OUT_ACT_KEY, new Boolean(combineOutAct).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	public static boolean isCombineOutErr()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(COMBINE_OUT_ERR_KEY, "false")).booleanValue();
	}
	
	public static void setCombineOutErr(boolean combineOutErr)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(COMBINE_OUT_ERR_KEY, new Boolean(combineOutErr).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static boolean isDelTaskLog()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(DEL_TASK_LOG_KEY, "false")).booleanValue();
	}
	
	public static void setDelTaskLog(boolean delTaskLog) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(DEL_TASK_LOG_KEY, new Boolean(delTaskLog).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static boolean isDirListingDebug()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(DIR_LIST_DEBUG_KEY, "false")).booleanValue();
	}
	
	public static void setDirListingDebug(boolean dirListingDebug) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(DIR_LIST_DEBUG_KEY, new Boolean(dirListingDebug).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static boolean isEmailDebug()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(EMAIL_DEBUG_KEY, "false")).booleanValue();
	}
	
	public static void setEmailDebug(boolean emailDebug) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(EMAIL_DEBUG_KEY, new Boolean(emailDebug).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static int getFontSize()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Default is 11; a stored value that is not a number makes Integer.parseInt throw
		// NumberFormatException to the caller.
		String temp = props.getProperty(FONT_SIZE_KEY, "11");
		return Integer.parseInt(temp);
		
	}
	
	public static void setFontSize(int fontSize)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(FONT_SIZE_KEY, Integer.toString(fontSize));
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
public static final int getMaxLogSize()
	{
		// Returns the cached limit and loads it only while the cache holds -1, so a stored value
		// of -1 is reread on every call, and a value saved later is not seen until initialize
		// runs.
		if(maxLogSize == -1)
			maxLogSize = getStoredMaxLogSize();
		
		return maxLogSize;
	}


	public static int getStoredMaxLogSize()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Default is 50000, compared against the file length in bytes.
		String temp = props.getProperty(MAX_LOG_SIZE_KEY, "50000");
		return Integer.parseInt(temp);
		
	}
	
	public static void setMaxLogSize(int maxLogSize)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(MAX_LOG_SIZE_KEY, Integer.toString(maxLogSize));
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static final int getTrimLogSize()
	{
		// Same lazy cache as getMaxLogSize, with -1 as the not-loaded marker.
		if(trimLogSize == -1)
			trimLogSize = getStoredTrimLogSize();
		
		return trimLogSize;
	}
	public static int getStoredTrimLogSize()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Default is 50, a percentage of lines rather than of bytes.
		String temp = props.getProperty(TRIM_LOG_SIZE_KEY, "50");
		return Integer.parseInt(temp);
		
	}
	public static void setTrimLogSize(int trimLogSize) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(TRIM_LOG_SIZE_KEY, Integer.toString(trimLogSize));
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static int getRefreshLogTime()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Default is 60; it is read fresh on every call and never cached here.
		String temp = props.getProperty(REFRESH_LOG_TIME_KEY, "60");
		return Integer.parseInt(temp);
		
	}
	
	public static void setRefreshLogTime(int refreshLogTime)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(REFRESH_LOG_TIME_KEY, Integer.toString(refreshLogTime));
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}	
	public static String getFontType()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Default is "Arial", returned as stored without any check.
		return props.getProperty(FONT_KEY, "Arial");
	}
	
	public static void setFontType(String fontType)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Properties.put throws NullPointerException for a null value.
		props.put(FONT_KEY, fontType);
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}	
	
	public static boolean isInsertLine()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Default is false; initialize caches this value for log.
		return new Boolean(props.getProperty(INSERT_LINE_KEY, "false")).booleanValue();
	}
	
	public static void setInsertLine(boolean insertLine)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
			
		props.put(INSERT_LINE_KEY, new Boolean(insertLine).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static boolean isSameLine()
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		// Default is true, so when the key is absent the date and the message share one line.
		return new Boolean(props.getProperty(SAME_LINE_KEY, "true")).booleanValue();
	}
	
	public static void setSameLine(boolean sameLine)
	{
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		props.put(SAME_LINE_KEY, new Boolean(sameLine).toString());
		
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean isSchedDebug() {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(SCHED_DEBUG_KEY, "false")).booleanValue();
	}

	public static void setSchedDebug(boolean schedDebug) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
				
		props.put(SCHED_DEBUG_KEY, new Boolean(schedDebug).toString());
				
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean isSyncDebug() {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(SYNC_DEBUG_KEY, "false")).booleanValue();
	}

	public static void setSyncDebug(boolean syncDebug) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
				
		props.put(SYNC_DEBUG_KEY, new Boolean(syncDebug).toString());
				
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}

	public static boolean isVarDebug() {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		
		return new Boolean(props.getProperty(VAR_DEBUG_KEY, "false")).booleanValue();
	}

	public static void setVarDebug(boolean varDebug) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
				
		props.put(VAR_DEBUG_KEY, new Boolean(varDebug).toString());
				
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	
	public static String getDateFormat() {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		// Default is "default", which getDateString treats like an empty value.
		return props.getProperty(DATE_FORMAT_KEY, "default");
	}

	public static void setDateFormat(String text) {
		Properties props = UtilityMethods.loadProperties(Paths.LOG_SETTINGS_FILEPATH);
		// The text is stored as given; getDateString adds "DATE::" in front of it. A null text
		// makes Properties.put throw NullPointerException.
		props.put(DATE_FORMAT_KEY, text);
		UtilityMethods.saveProperties(props, Paths.LOG_SETTINGS_FILEPATH, propFileHeader);
	}
	/////////////////////////////////////////////////////
	/**************** End Accessors *******************/
	/////////////////////////////////////////////////////

}
