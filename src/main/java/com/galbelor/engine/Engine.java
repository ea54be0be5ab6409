/*
 * Boot-time entry point and settings store for the engine. A broadcast triggers run, which bumps a
 * persisted instance counter, re-registers schedules, picks a command port and starts the command
 * server once per process. It then launches the configured startup tasks and registers a shutdown
 * hook that logs memory use. The remaining static methods read and write small properties files
 * for port, time zone, language, instance count and admin password, caching some values in static
 * fields. Language and time zone reach the JVM defaults only when resetApplicationLocale or
 * resetApplicationTimeZone is called.
 */
package com.galbelor.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galbelor.engine.core.EngineServer;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;


public class Engine extends BroadcastReceiver
{
	private static final String PROP_FILE_HEADER = "ENGINE_SETTINGS";
	private static final String PROP_LANGUAGE_KEY = "LANGUAGE";
	private static final String PROP_INSTANCE_KEY = "INSTANCE";
	private static final String PROP_ENGINE_PORT_KEY = "ENGINE_PORT";
	private static final String PROP_TIME_ZONE_KEY = "TIME_ZONE";
	private static final String VERSION = "11.13";
	/**
	 * -1 marks that the port has not yet been read from the settings file, and getEnginePort uses
	 * it to load the value lazily.
	 */
	private static int ENGINE_PORT = -1;
	/**
	 * The value "default" means the device's own time zone is left in place.
	 */
	private static String TIME_ZONE = "default";
	private static String LANGUAGE = "english";
	
	public static String ADMIN_PASSWORD_KEY = "ADMIN_PASSWORD";
	public static String propFileHeaderPass = "PASSWORD_SETTINGS";

	public static final String EN = "english";
	public static final String DE = "german";
	public static final String JA = "japanese";
	public static final String FR = "french";
	public static final String IT = "italian";
	public static final String NL = "dutch";
	public static final String ES = "spanish";
	public static final String SV = "swedish";
	public static final String RU = "russian";
	public static final String ZH = "chinese";
	public static final String KO = "korean";
	public static final String PT = "portuguese";
	public static final Object[] LANGUAGES = new Object[] {EN, DE, JA, FR, IT, NL, ES, SV, RU, ZH, KO, PT} ; 


	public static final int EOVyear = 2017; 	//end of version
	public static final int EOLyear = 2019; 	//end of life
	
	public static String startupTasksKey = "STARTUP_TASKS";
	

	/**
	 * Messages is loaded before run so that message lookups made later by the engine find their
	 * table.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("GalbelorEngine", "System bootup");
		Messages.init(context);
		this.run(context);
	}
	
	public void run(Context context)
	{
		try
		{
			com.galbelor.engine.utils.Log.initialize();
			
			// The counter is read, incremented and written back, so a stored 4 becomes 5, and a
			// missing key counts as 0.
			int instance = getInstance();
			instance++;
			setInstance(instance);

			String s = "Confirming schedules in Android Alarm Manager";
			com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, s);
			
			Schedule sc = new Schedule(context);
			sc.scheduleAll();
			
			// Only ports 1100 through 3000 inclusive are accepted. A stored 8080 falls outside, so
			// it is replaced by the per-program default, and that default is not written back to
			// the file.
			ENGINE_PORT = getStoredEnginePort();
			if(ENGINE_PORT > 3000 || ENGINE_PORT < 1100)
			{
				ENGINE_PORT = getDefaultEnginePort();
			}
			
			// One command server per process: its constructor exits the process if the port is taken.
			if(EngineServer.getServer() == null) new EngineServer(context).start();
			
			runStartupTasks();
			
			// Each call to run registers one more hook, so a second broadcast in the same process
			// logs memory twice at exit.
			Engine.addShutdownHook();
		}
		catch(Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}
	}
	
	private static void addShutdownHook()
	{
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				// Integer division truncates to whole megabytes, so 48 MB total and 20 MB free
				// report 28 MB used.
				int mb = 1024*1024;
				 
		        //Getting the runtime reference from system
				Runtime runtime = Runtime.getRuntime();
				 
				Long freeMemory = runtime.freeMemory()/mb;
				Long availableMemory = runtime.totalMemory()/mb;
				
				String message = "Free Memory: " + Long.toString(freeMemory);
				message += "MB, Total Available Memory:" + Long.toString(availableMemory);
				message += "MB, Used Memory:" + Long.toString(availableMemory - freeMemory);
				message += "MB, Max Available Memory:" + Long.toString(runtime.maxMemory()/mb) + "MB";               
	            
	            com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, "Memory Usage statistics : " + message);
			}
		});
	}
	
	private static void runStartupTasks()
	{
		try
		{
			// A null result is treated as an absent file. An empty one is created so later reads
			// find it, and no tasks run.
			Properties props = UtilityMethods.loadProperties(Paths.STARTUP_TASKS_SETTINGS_FILEPATH, null);
			if(props == null)
			{
				File fd = new File(Paths.STARTUP_TASKS_SETTINGS_FILEPATH);
				if(!fd.exists())
				{
					fd.createNewFile();
				}
				return;
			}
			
	        String tasks = props.getProperty(startupTasksKey, "");
	        // Task names are comma-separated, and StringTokenizer skips empty tokens, so "a,,b"
	        // starts a and b only.
	        StringTokenizer st = new StringTokenizer(tasks, ",");
	        while(st.hasMoreTokens())
	        {
	        	String task = st.nextToken();
	        	com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, "Running Startup Task: " + task);
	        	RunTask rt = new RunTask();
   	   			rt.runTaskNoWait(task);
	        }
		}
		catch(Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}
	}

	/**
	 * Maps the stored language to an ISO 639 code and makes it the JVM default locale, with an
	 * unknown language falling back to English.
	 */
	public static void resetApplicationLocale()
	{
		try
		{
			Locale deflocale = Locale.getDefault();
			com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, "System default LANGUAGE = " +  deflocale.getDisplayLanguage());
			
			Locale locale = new Locale(getLocaleFromLanguage(getLanguage()));
			com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, "Setting Engine LANGUAGE = " + locale.getDisplayLanguage());
					
			Locale.setDefault(locale);
		}
		catch(Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}
	}
	
	public static void resetApplicationTimeZone()
	{
		try
		{
			TimeZone timez = TimeZone.getDefault();
			com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, Messages.getString("Engine.defTimeZoneMsg") + " = " + timez.getDisplayName(true, TimeZone.LONG)
																				  + " - " + timez.getID());
			// The stored ID goes to TimeZone.getTimeZone, which returns GMT for an unrecognised
			// ID, so a mistyped setting switches the zone to GMT.
			TIME_ZONE = getTimeZone();
			if(!TIME_ZONE.equals("default"))
			{
				timez = TimeZone.getTimeZone(TIME_ZONE);
				TimeZone.setDefault(timez);
				com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, Messages.getString("Engine.settAppTimeZoneMsg") + " = " + timez.getDisplayName(true, TimeZone.LONG)
																							  + " - " + timez.getID());
			}
		}
		catch(Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}
	}

	/**
	 * While the port is still -1, getStoredEnginePort fills ENGINE_PORT as a side effect, so its
	 * return value is not needed here. Unlike run, this path applies no 1100-3000 range check.
	 */
	public static int getEnginePort()
	{
		if(ENGINE_PORT == -1)
		{
			getStoredEnginePort();
		}
		return ENGINE_PORT;
	}
	
	/**
	 * A missing key is filled with the program's default port and saved, so the next read finds
	 * it. A present but non-numeric value throws NumberFormatException to the caller.
	 */
	private static int getStoredEnginePort()
	{
		Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);			
        String temp = props.getProperty(PROP_ENGINE_PORT_KEY);
        if(temp != null)
        {
        	ENGINE_PORT = Integer.parseInt(temp);
        }
        else
        {
        	ENGINE_PORT = getDefaultEnginePort();
        	setEnginePort(ENGINE_PORT);
        }
        return ENGINE_PORT;
	}
	
	public static void setEnginePort(int enginePort)
	{
		ENGINE_PORT = enginePort;			
		
		Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);			
    	props.put(PROP_ENGINE_PORT_KEY, Integer.toString(ENGINE_PORT));
		UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, PROP_FILE_HEADER);
	}
	
	/**
	 * Rereads the file on every call and refreshes the cached TIME_ZONE, and an absent key yields
	 * "default".
	 */
	public static String getTimeZone()
	{
		Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);			
        String temp = props.getProperty(PROP_TIME_ZONE_KEY, "default");
        TIME_ZONE = temp;			
        return TIME_ZONE;
	}
	
	public static void setTimeZone(String timeZone)
	{
		TIME_ZONE = timeZone;			
		
		Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);			
    	props.put(PROP_TIME_ZONE_KEY, TIME_ZONE);
		UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, PROP_FILE_HEADER);
	}
	
	/**
	 * Each fallback that returns "english" also writes it to the file, creating the file when
	 * absent. Only the exception path returns "english" without saving.
	 */
	public static String getLanguage()
	{
		try
		{
			// The settings file didn't exist.  Return English and create a new setting file.
			File fd = new File(Paths.ENGINE_SETTINGS_FILEPATH);
			if(!fd.exists())
			{
				setLanguage("english");
				return "english";
			}
			
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);			
			if(props == null)
			{	
				// Return English and create a new setting file.
				setLanguage("english");
				return "english";
			}
			
	        LANGUAGE = props.getProperty(PROP_LANGUAGE_KEY);			
	        if(LANGUAGE == null)
	        {	
	        	LANGUAGE = "english";
	        	// The setting wasn't there, add the default setting to the settings file.
	        	setLanguage("english"); 
	        	return "english";
	        }
	        else
	        {
	        	return LANGUAGE;
	        }
		}
		catch(Exception e)
		{}
		
		return "english";
	}
	
	/**
	 * Loads the whole file first so the other keys survive the rewrite, and a null load starts
	 * from an empty set.
	 */
	public static void setLanguage(String language)
	{
		LANGUAGE = language;			
		
		Properties props = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);
		if(props == null)
		{
			props = new Properties();
		}
		props.put(PROP_LANGUAGE_KEY, LANGUAGE);
		UtilityMethods.saveProperties(props, Paths.ENGINE_SETTINGS_FILEPATH, PROP_FILE_HEADER);
	}
	
	/**
	 * language must not be null, since equals is called on it. "english" and any unlisted name
	 * fall through to "en".
	 */
	public static String getLocaleFromLanguage(String language)
	{
		String iso639 = null;
		
		if(language.equals(Engine.FR))
		{
			iso639 = "fr";
		}
		else if(language.equals(Engine.DE))
		{
			iso639 = "de";
		}
		else if(language.equals(Engine.ES))
		{
			iso639 = "es";
		}
		else if(language.equals(Engine.JA))
		{
			iso639 = "ja";
		}
		else if(language.equals(Engine.KO))
		{
			iso639 = "ko";
		}
		else if(language.equals(Engine.NL))
		{
			iso639 = "nl";
		}
		else if(language.equals(Engine.IT))
		{
			iso639 = "it";
		}
		else if(language.equals(Engine.PT))
		{
			iso639 = "pt";
		}
		else if(language.equals(Engine.ZH))
		{
			iso639 = "zh";
		}
		else if(language.equals(Engine.RU))
		{
			iso639 = "ru";
		}
		else if(language.equals(Engine.SV))
		{
			iso639 = "sv";
		}
		else
		{
			iso639 = "en";
		}
		return iso639;
	}
	
	
	/**
	 * A missing instance key reads as 0, and a non-numeric value throws NumberFormatException.
	 */
	public static int getInstance()
	{
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_INSTANCE_FILEPATH);
			String temp = props.getProperty(PROP_INSTANCE_KEY, "0");
			return Integer.parseInt(temp);
	}
	
	public static void setInstance(int instance)
	{
			Properties props = UtilityMethods.loadProperties(Paths.ENGINE_INSTANCE_FILEPATH);
			props.put(PROP_INSTANCE_KEY, Integer.toString(instance));
			UtilityMethods.saveProperties(props, Paths.ENGINE_INSTANCE_FILEPATH, "Engine Instance");
	}
	
	
	
	public static final String getVersion()
	{
		return VERSION ;
	}
	
	public static String getEncryptedAdminPassword()
	{
		Properties props = UtilityMethods.loadProperties(Paths.PASSWORDS_SETTINGS_FILEPATH);			
        return props.getProperty(ADMIN_PASSWORD_KEY, "");
	}

	
	/**
	 * The value is stored exactly as passed, and the other entries in the password file are kept.
	 */
	public static void setEncryptedAdminPassword(String password)
	{
		Properties props = UtilityMethods.loadProperties(Paths.PASSWORDS_SETTINGS_FILEPATH);			
		props.put(ADMIN_PASSWORD_KEY, password);
		UtilityMethods.saveProperties(props, Paths.PASSWORDS_SETTINGS_FILEPATH, propFileHeaderPass);
	}

	
	/**
	 * Each listed program name gets a fixed port between 2002 and 2009, and any other name gets
	 * 2007. All of these lie inside the 1100-3000 range that run accepts.
	 */
	private static int getDefaultEnginePort()
	{
		String program = Programs.getProgram();
		int port = 0;
		
		if(program.equals("Automize"))
		{
			port = 2002;
		}
		else if(program.equals("AbleFtp"))
		{
			port = 2003;
		}
		else if(program.equals("JaSFtp"))
		{
			port = 2004;
		}
		else if(program.equals("AutoKrypt"))
		{
			port = 2005;
		}
		else if(program.equals("JaBack"))
		{
			port = 2006;
		}
		else if(program.equals("ZipKrypt"))
		{
			port = 2009;
		}
		else
		{
			port = 2007;
		}
		return port;
	}
	
	
	/**
	 * Calendar.MONTH counts from 0, so "> 5" means July onward. The upgrade notice needs both a
	 * year of at least 2017 and a month from July to December, so it is not logged in March 2018.
	 * In 2019 the approaching message is logged, and from 2020 the reached message.
	 */
	public static void checkEOLandEOV()
	{
		int itsCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
		int itsCurrentMonth = Calendar.getInstance().get(Calendar.MONTH);
		if(itsCurrentYear >= EOVyear && itsCurrentMonth > 5)
		{
			com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, "New version scheduled release: " + Integer.toString(EOVyear) + ".  Please check our website and upgrade to the latest version if available.");
		}
		if(itsCurrentYear == EOLyear)
		{
			com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, "This versions End of Life is approaching.  Please upgrade to the latest version");
		}
		else if(itsCurrentYear > EOLyear)
		{
			com.galbelor.engine.utils.Log.log(com.galbelor.engine.utils.Log.act, "This versions End of Life has been reached.  Please upgrade to the latest version");
		}
	}
}
