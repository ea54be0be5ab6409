package com.galbelor.engine.utils;

import android.content.Context;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the record that RegisterToWebsite posts: mode, program, version, licence key, licensee,
 * device ID and date as a URL-encoded "key=value&key=value" string. dataLine is the same record,
 * kept as one line of the installs file.
 */
public class CollectData
{
	public final String GET = "GET";
	public String dataLine = "";

	/**
	 * The context may be null; none of the fields needs it.
	 */
	public CollectData(Context context)
	{
	}

	/**
	 * The string is the same for every method. The user and password arguments are the masked
	 * placeholders the callers pass ("***") and are not sent.
	 */
	public String GetParameterString(String method, String user, String password, String mode, String program, String version, String licenseKey, String licensee)
	{
		try
		{
			String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, Locale.US).format(new Date());
			String[][] fields = {{"mode", mode}, {"program", program}, {"version", version}, {"key", licenseKey},
					{"licensee", licensee}, {"device", GetComputer()}, {"date", date}};
			String s = "";
			for (int i = 0; i < fields.length; i++)
			{
				String value = fields[i][1] == null ? "" : fields[i][1];
				s += (i == 0 ? "" : "&") + fields[i][0] + "=" + URLEncoder.encode(value, "UTF-8");
			}
			dataLine = s;
			return s;
		}
		catch (Exception e)
		{
			Log.debug(e);
			return null;
		}
	}

	/**
	 * The device ID a licence key is made for: the same host name that Registration checks keys
	 * against. "" when the name cannot be read.
	 */
	public String GetComputer()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			Log.debug(e);
			return "";
		}
	}
}
