package com.galbelor.engine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galbelor.engine.core.Paths;

import java.util.Properties;

/**
 * The "run scheduled tasks only on Wi-Fi" setting, kept in the scheduler settings file, and the
 * current Wi-Fi state.
 */
public class AndroidWifi
{
	private static final String USE_WIFI_ONLY_KEY = "USE_WIFI_ONLY";
	private Context context;

	public AndroidWifi(Context context)
	{
		this.context = context;
	}

	public boolean useWifiOnly()
	{
		return UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH).getProperty(USE_WIFI_ONLY_KEY, "false").equals("true");
	}

	public void setUseWifiOnly(boolean useWifiOnly)
	{
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		props.put(USE_WIFI_ONLY_KEY, Boolean.toString(useWifiOnly));
		UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH, "SCHEDULER_SETTINGS");
	}

	/**
	 * True when the active network is a connected Wi-Fi network.
	 */
	public boolean isWifiConntected()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
