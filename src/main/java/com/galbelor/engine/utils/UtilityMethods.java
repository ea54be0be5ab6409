package com.galbelor.engine.utils;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class UtilityMethods
{
	/**
	 * Extract all the system properties, as well as system information such as
	 * computer name, user name, etc into a Properties file.
	 * 
	 * @param outputFile
	 */
	public static void utilSysProperties(File outputFile)
	{
		try
		{
			Properties props = System.getProperties();
			String list = "";
			Enumeration<?> enumer;
			int maxSize = 0;
			// The first pass finds the longest key so that every "=" lines up. Each key gets
			// maxSize minus its length plus one spaces; for example, with maxSize 10, "os.name"
			// gets 4.
			for (enumer = props.propertyNames(); enumer.hasMoreElements();)
			{
				String key = (String) enumer.nextElement();
				int len = key.length();
				if (len > maxSize)
				{
					maxSize = len;
				}
			}
			for (enumer = props.propertyNames(); enumer.hasMoreElements();)
			{
				String key = (String) enumer.nextElement();
				String spacing = "";
				int len = maxSize - key.length();
				for (int i = 0; i <= len; i++)
				{
					spacing += " ";
				}
				list += key + spacing + "= " + (String)props.get(key) + Paths.line;
			}
			String[] key = { "Computer Name", "Username", "Registration Key" };
			String[] val = { InetAddress.getLocalHost().getHostName(), System.getProperty("user.name"), new Registration().getRegistrationKey() };
			for (int i = 0; i < key.length; i++)
			{
				String spacing = "";
				// Labels longer than maxSize get no padding, because the loop does not run for a
				// negative len.
				int len = maxSize - key[i].length();
				for (int j = 0; j <= len; j++)
				{
					spacing += " ";
				}
				list += key[i] + spacing + "= " + val[i] + Paths.line;
			}
			// The file is written only after everything is gathered, so a failure such as the host
			// name lookup leaves the file untouched.
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
			try
			{
				bw.write(list, 0, list.length());
			}
			finally
			{
				bw.close();
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
	}

	/**
	 * Splits the params string into tokens using the given delimiters.
	 * Returns null if there are no tokens.
	 */
	public static String[] parseParams(String params, String tokenizer)
	{
		String[] parArray = null;
		try
		{
			StringTokenizer st = new StringTokenizer(params, tokenizer);
			// The array is sized from countTokens before any token is taken. No tokens gives null
			// rather than an empty array, and a null params is logged and also gives null.
			int totalParams = st.countTokens();
			parArray = new String[totalParams];
			int num = 0;
			while (st.hasMoreTokens())
			{
				parArray[num] = st.nextToken();
				num++;
			}
			if (totalParams == 0)
			{
				parArray = null;
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
		return parArray;
	}

	/**
	 * Gets tokens from 'rowString' using delimeter 'sep'
	 * 
	 * @param rowString
	 *            String to tokenize
	 * @param sep
	 *            Delimeter to use when tokenizing
	 * @return Tokens
	 */
	public static java.util.ArrayList<String> getTokens(String rowString, String sep)
	{
		java.util.ArrayList<String> dataRow = new java.util.ArrayList<String>();
		try
		{
			while (true)
			{
				int pos = rowString.indexOf(sep, 0);
				if (pos <= -1) break;
				String token = rowString.substring(0, pos);
				rowString = rowString.substring(pos + sep.length());
				dataRow.add(token);
			}
			// The remainder is always added, so the result has at least one element: "" gives [""]
			// and "a," gives [a, ""]. A null rowString is logged and gives an empty list.
			dataRow.add(rowString);
		}
		catch (RuntimeException e)
		{
			Log.debug(e);
		}
		return dataRow;
	}

	/**
	 * Gets tokens from 'rowString' using delimeter 'sep'
	 * 
	 * @param rowString
	 *            String to tokenize
	 * @param sep
	 *            Delimeter to use when tokenizing
	 * @return Tokens
	 */
	public static Vector<String> getTokens2(String rowString, String sep)
	{
		Vector<String> dataRow = new Vector<String>();
		try
		{
			while (true)
			{
				int pos = rowString.indexOf(sep, 0);
				if (pos <= -1) break;
				String token = rowString.substring(0, pos);
				rowString = rowString.substring(pos + sep.length());
				rowString = rowString.trim();
				// A token is kept only if it is not empty. So "a,,b" gives [a, b], and "a,b,"
				// gives [a, b].
				if (token.length() > 0) dataRow.add(token);
			}
			rowString = rowString.trim();
			if (rowString.length() > 0) dataRow.add(rowString);
		}
		catch (RuntimeException e)
		{
			Log.debug(e);
		}
		return dataRow;
	}

	/**
	 * Replaces all occurrences of 'findString' with 'replaceString'
	 * 
	 * @param originalText
	 *            String to search
	 * @param findString
	 *            String to find
	 * @param replaceString
	 *            String to replace
	 * @return Resultant String
	 */
	public static String replaceString(String originalText, String findString, String replaceString)
	{
		// Empty input returns "", and equal find and replace strings return the text unchanged. A
		// null argument throws, because nothing here catches it.
		if (originalText.length() <= 0)
		{
			originalText = "";
		}
		else if (findString.equals(replaceString))
		{
		}
		else
		{
			int index = 0;
			int fromIndex = 0;
			String result = originalText;
			// The loop stops after 101 passes, so at most 101 occurrences are replaced and any
			// later ones stay as they were.
			for (int loops = 0; index != -1; loops++)
			{
				index = result.indexOf(findString, fromIndex);
				if (index != -1)
				{
					if (index == 0)
					{
						result = replaceString + result.substring(findString.length());
						fromIndex = replaceString.length();
					}
					else
					{
						result = result.substring(0, index) + replaceString + result.substring(findString.length() + index);
						// Searching resumes after the inserted text, so a replacement that
						// contains findString is not matched again. For example, in "aXbXc" with X
						// replaced by YY, the result is "aYYbXc" and the search restarts at 3.
						fromIndex = (result.substring(0, index) + replaceString).length();
					}
				}
				if (loops >= 100)
				{
					break;
				}
			}
			originalText = result;
		}
		return originalText;
	}

	/**
	 * Loads the specified file into a Properties object and any entries with
	 * blank keys are removed from the file.
	 * 
	 * @param filePath
	 *            File to load
	 * @return Loaded Properties object
	 */
	public static synchronized Properties loadProperties(String filePath)
	{
		return loadProperties(filePath, null);
	}

	/**
	 * Loads the specified file into a Properties object with the given Defaults
	 * Properties object and any entries with blank keys are removed from the
	 * file.
	 * 
	 * @param filePath
	 *            File to load
	 * @param defaults
	 *            Default properties
	 * @return Loaded Properties object
	 */
	public static synchronized Properties loadProperties(String filePath, Properties defaults)
	{
		Properties prop = new Properties();
		File f = new File(filePath);
		FileInputStream stream = null;
		try
		{
			// Initializes the Properties object
			if (defaults == null) prop = new Properties();
			else prop = new Properties(defaults);

			// Create the file if it does not exist
			if (!f.exists()) f.createNewFile();

			// Load the file into the properties object
			stream = new FileInputStream(f);
			prop.load(stream);

			// Close the file
			stream.close();

			// Remove any entries with blank keys
			prop = fixProperties(prop, filePath);
		}
		catch (IllegalArgumentException iae)
		{
			Log.debug(iae);
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{}
			}
			deleteMalformedPropertyFile(filePath, f, iae);
		}
		catch (Exception e)
		{
			Log.log(Log.debug, "Failed to read property file: " + new File(filePath).getName());
			Log.debug(e);
			// After other failures, any blank keys are still stripped from the partly loaded set.
			prop = fixProperties(prop, filePath);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{}
			}
		}
		return prop;
	}

	/**
	 * Removes any entries with blank keys
	 * 
	 * @param prop
	 *            Properties object to clean
	 * @param filepath
	 *            Filepath in which to save the fixed properties
	 * @return Fixed Properties object
	 */
	public static Properties fixProperties(Properties prop, String filepath)
	{
		boolean error = false;
		try
		{
			for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				if (key.trim().length() == 0)
				{
					prop.remove(key);
					error = true;
				}
			}

			// Save the corrected property file
			if (error) saveProperties(prop, filepath, "");
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
		return prop;
	}

	/**
	 * Delete/rename if malformed properties file.
	 * 
	 * @param filePath
	 * @param f
	 * @param iae
	 */
	private static void deleteMalformedPropertyFile(String filePath, File f, IllegalArgumentException iae)
	{
		// Yank out any malformed property files.
		if (iae.getLocalizedMessage().contains("Malformed \\uxxxx encoding"))
		{
			try
			{
				File f1 = new File(filePath);
				String renamed = Paths.TEMP_FOLDER + File.separator + f1.getName() + "_malformed";
				Log.log(Log.debug, "Malformed \\uxxxx encoding in property file: " + f1.getName());
				// Renaming into the temp folder is tried before deleting so that the file's
				// content is kept where possible.
				if (!f1.renameTo(new File(renamed)))
				{
					if (!f1.delete())
					{
						Log.log(Log.debug, "Failed to delete/rename malformed property file: " + f.getName());
						Log.log(Log.debug, "Please stop engine and user interface and delete the file: " + f.getAbsolutePath());
					}
					else Log.log(Log.debug, "Deleted malformed property file: " + f.getName());
				}
				else Log.log(Log.debug, "Renamed malformed property file: " + f.getName());
			}
			catch (Exception e)
			{
				Log.log(Log.debug, "Failed to delete/rename malformed property file: " + f.getName());
			}
		}
	}

	/**
	 * Saves the properties object to the specified file with the given string
	 * header
	 * 
	 * @param prop
	 *            Properties object to save
	 * @param filePath
	 *            Filepath in which to save the properties
	 * @param header
	 *            Header to append to the empty file before adding the Properties
	 * @return True on success, False on failure
	 */
	public static synchronized boolean saveProperties(Properties prop, String filePath, String header)
	{
		boolean accepted = false;
		try
		{
			// Write the properties to the file
			File f = new File(filePath);
			// Opening the stream replaces any existing file content. Any exception gives false.
			FileOutputStream fos = new FileOutputStream(f);
			try
			{
				prop.store(fos, header);
			}
			finally
			{
				fos.close();
			}
			accepted = true;
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
		return accepted;
	}

	/**
	 * Adds the contents of props1 to props2 (props2 gets overwritten values)
	 * 
	 * @param props1
	 *            2nd Properties to add
	 * @param props2
	 *            1st Properties to update
	 * @return Updated Properties object (props2)
	 */
	public static synchronized Properties addProperties(Properties props1, Properties props2)
	{
		try
		{
			// propertyNames also lists props1's defaults, so those are copied too. props2 is
			// changed in place and returned.
			for (Enumeration<?> enumer = props1.propertyNames(); enumer.hasMoreElements();)
			{
				String key = (String) enumer.nextElement();
				props2.setProperty(key, props1.getProperty(key));
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
		return props2;
	}

	/**
	 * Checks the date associated with the specified <code>File</code> object to
	 * see if it should be accepted, based on the string criteria that is given
	 * 
	 * @param file
	 *            File to date-check
	 * @param fileDateCrit1
	 *            String specifying how the file date should be checked.
	 *            Supports 'NEWER_THAN', OLDER_THAN', and 'BETWEEN' (in format
	 *            '5-10')
	 * @param fileDateValue
	 *            String specifying the value associated with the
	 *            fileDateCrit1...must be integers
	 * @param fileDateCrit2
	 *            String specifying what the quantity is supposed to measure in.
	 *            One of Schedule.MINUTE, Schedule.HOUR, or Schedule.DAY
	 *            (days otherwise)
	 * @return True if file is accepted or False if it is rejected
	 */
	public static boolean acceptDate(File file, String fileDateCrit1, String fileDateValue, String fileDateCrit2)
	{
		Date modified = new Date();
		modified.setTime(file.lastModified());
		return acceptDate(modified, fileDateCrit1, fileDateValue, fileDateCrit2);
	}

	public static boolean acceptDate(Date modified, String fileDateCrit1, String fileDateValue, String fileDateCrit2)
	{
		boolean accepted = true;
		// The field numbers are the java.util.Calendar constants DATE (5), MINUTE (12) and HOUR
		// (10). The unit strings must match these literal names exactly, and anything else counts
		// in days.
		int calendarField = 5;
		if (fileDateCrit2.equals("Schedule.MINUTE")) calendarField = 12;
		if (fileDateCrit2.equals("Schedule.HOUR")) calendarField = 10;
		if (fileDateCrit2.equals("Schedule.DAY")) calendarField = 5;

		Calendar modifiedDate = Calendar.getInstance();
		modifiedDate.setTime(modified);
		Calendar now = Calendar.getInstance();
		// NEWER_THAN accepts when modified time plus val units is still in the future. For
		// example, val 5 days and a file modified 3 days ago gives a time 2 days ahead, so it is
		// accepted.
		if (fileDateCrit1.equals("VariablesTask.NEWER_THAN"))
		{
			int val = Integer.parseInt(fileDateValue);
			modifiedDate.add(calendarField, val);
			if (modifiedDate.after(now)) return accepted;
		}
		if (fileDateCrit1.equals("VariablesTask.OLDER_THAN"))
		{
			int val = Integer.parseInt(fileDateValue);
			modifiedDate.add(calendarField, val);
			if (modifiedDate.before(now)) return accepted;
		}
		// BETWEEN takes "start-end" and uses only the first two numbers. With "5-10" in days, the
		// file's age must be over 5 days and under 10 days. A non-numeric or missing value throws
		// out of this method uncaught.
		if (fileDateCrit1.equals("VariablesTask.BETWEEN"))
		{
			String s = fileDateValue.replace('-', ',');
			StringTokenizer st = new StringTokenizer(s, ",");
			int start = Integer.parseInt(st.nextToken());
			int end = Integer.parseInt(st.nextToken());
			modifiedDate.add(calendarField, start);
			if (modifiedDate.before(now))
			{
				modifiedDate.add(calendarField, end - start);
				if (modifiedDate.after(now)) return accepted;
			}
		}
		// Any criterion other than the three names is rejected.
		return false;
	}

	/**
	 * Recursively lists the files in the root <code>File</code> object
	 * 
	 * @param root
	 *            Directory to list files for
	 * @param includeDirs
	 *            True if directories should be included in the listing
	 * @param filePaths
	 *            Current list of files in <code>File</code> object
	 * @return Listing of file paths in rootDir
	 */
	public static synchronized ArrayList<String> listPaths(File root, boolean includeDirs, ArrayList<String> filePaths)
	{
		try
		{
			// Directory paths are always added to the list. includeDirs only decides whether to
			// descend into them, and deeper levels always pass true.
			if ((root != null) && (root.isDirectory()))
			{
				// listFiles can return null on an I/O error. The resulting exception is logged,
				// and the paths gathered so far are kept.
				File[] contents = root.listFiles();
				for (int k = 0; k < contents.length; k++)
				{
					filePaths.add(contents[k].getPath());
					if ((contents[k].isDirectory()) && (includeDirs)) listPaths(contents[k], true, filePaths);
				}
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
		return filePaths;
	}

	/**
	 * Recursively lists the files in the root <code>File</code>
	 * 
	 * @param root
	 *            Directory to list files for
	 * @param includeDirs
	 *            True if directories should be included in listing
	 * @return Listing of files in rootDir
	 */
	public static synchronized File[] listFiles(File root, boolean includeDirs)
	{
		ArrayList<String> filePaths = listPaths(root, includeDirs, new ArrayList<String>());
		File[] files = new File[filePaths.size()];
		try
		{
			for (int i = 0; i < filePaths.size(); i++)
			{
				files[i] = new File(filePaths.get(i).toString());
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
		}
		return files;
	}

	/**
	 * Creates a string of the directory listing with file size and last
	 * modified information. String is suitable for outputting to users
	 * 
	 * @param fileList
	 *            File objects specifying the files in the directory
	 * @param localDir
	 *            Current local directory
	 * @return String representing a list of files in the Java File object
	 */
	public static String outputLocalDirList(File[] fileList, String localDir)
	{
		String listing;
		try
		{
			java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
			int displayListings;
			// Only the first 100 files are listed when there are more than 100.
			if (fileList.length > 100)
			{
				listing = Messages.getString("FtpTask.list50Msg") + localDir;
				displayListings = 100;
			}
			else
			{
				listing = Messages.getString("FtpTask.dirListMsg") + localDir;
				displayListings = fileList.length;
			}
			if (displayListings == 0)
			{
				listing = Messages.getString("FtpTask.noFilesMsg") + localDir;
			}
			else
			{
				for (int i = 0; i < displayListings; i++)
				{
					java.util.Date date = new java.util.Date(fileList[i].lastModified());
					String dateString = df.format(date);
					String permissions = "";
					if (fileList[i].canRead()) permissions += "r";
					if (fileList[i].canWrite()) permissions += "w";
					// Permissions are always two characters: "rw", "r-", "w-" or "--".
					if (permissions.length() == 0) permissions = "--";
					if (permissions.length() == 1) permissions += "-";
					String line = fileList[i].getName() + "     " + dateString;
					if (fileList[i].isDirectory()) line += "     [DIR]";
					else line += "     " + fileList[i].length();
					line += "     " + permissions;
					listing += Paths.line + line;
				}
			}
		}
		catch (Exception e)
		{
			Log.debug(e);
			// On failure the listing is replaced by the exception text.
			listing = e.toString();
		}
		return listing;
	}
}
