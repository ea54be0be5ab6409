package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a URL-encoded parameter string by HTTP POST to the address in the engine settings file
 * (key POST_DATA_URL). post() returns 0 when the server answers 200, otherwise 1; with no address
 * set nothing is sent and the result is 1.
 */
public class PostData
{
	private static final String POST_DATA_URL_KEY = "POST_DATA_URL";
	private String parString;

	public PostData(String parString)
	{
		this.parString = parString;
	}

	public int post()
	{
		String address = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH).getProperty(POST_DATA_URL_KEY, "");
		if (address.length() == 0)
		{
			Log.log(Log.debug, "PostData: no " + POST_DATA_URL_KEY + " set in " + Paths.ENGINE_SETTINGS_FILEPATH);
			return 1;
		}
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection) new URL(address).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(parString.getBytes("UTF-8"));
			os.close();
			return con.getResponseCode() == HttpURLConnection.HTTP_OK ? 0 : 1;
		}
		catch (Exception e)
		{
			Log.debug(e);
			return 1;
		}
		finally
		{
			if (con != null)
			{
				con.disconnect();
			}
		}
	}
}
