package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Adds a date or date-time stamp to a file or folder name. The code is the message key the task
 * editors store. Its stamp format (a SimpleDateFormat pattern) is the value of that key in the
 * append-filename settings file, with the defaults below. A code without a format, such as
 * APPEND_NONE, leaves the name unchanged.
 */
public class AppendFilenameCode
{
	public static String appendToFilename(String name, String code)
	{
		Properties defaults = new Properties();
		defaults.setProperty("AppendFilenameCode.APPEND_DATE", "yyyy-MM-dd");
		defaults.setProperty("AppendFilenameCode.APPEND_DATE_TIME", "yyyy-MM-dd_HH-mm-ss");
		String format = UtilityMethods.loadProperties(Paths.APPEND_FILENAME_SETTINGS_FILEPATH, defaults).getProperty(code, "");
		if (format.length() == 0)
		{
			return name;
		}
		String stamp = new SimpleDateFormat(format).format(new Date());
		if (name.length() == 0)
		{
			return stamp;
		}
		// The stamp goes before the extension of the last path element: report.txt gives
		// report_2024-05-01.txt, and a name without an extension gets the stamp at its end.
		int dot = name.lastIndexOf('.');
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
		if (dot <= slash + 1)
		{
			dot = name.length();
		}
		return name.substring(0, dot) + "_" + stamp + name.substring(dot);
	}
}
