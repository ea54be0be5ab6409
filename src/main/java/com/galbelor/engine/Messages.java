/*
 * Holds a process-wide key-to-text table loaded once from a raw resource by init. getString and
 * getKey look up in either direction and fall back to their argument when the table was never
 * loaded.
 */
package com.galbelor.engine;

import android.content.Context;
import android.widget.Toast;

import com.galbelor.R;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class Messages
{
	private static Properties props = null;
	private Messages()
	{
	}
	
	/**
	 * A key absent from the table yields an empty string. Before init, the null table throws, and
	 * the key itself is returned.
	 */
	public static String getString(String key)
	{   
		try
		{   
			String temp = props.getProperty(key, "");
			if(temp != null)
			{
				return temp;
			}
			else
			{
				return key;
			}
		}
		catch(Exception e)
		{   
			return key;   
		}   
	}
	
	/**
	 * Scans the entries and returns the first key whose text equals value. Enumeration order is
	 * not defined, so a repeated text may map to any of its keys.
	 */
	public static String getKey(String value)
	{   
		try
		{   
			for(Enumeration<?> e = props.keys(); e.hasMoreElements(); )
			{
				String key =  e.nextElement().toString();
				if(props.get(key).equals(value))
				{
					return key;
				}
			}
			return value;
		}
		catch(Exception e)
		{   
			return value;   
		}   
	}
	
	public static void init(Context	context_)
	{
		try
		{
			InputStream is = context_.getResources().openRawResource(R.raw.messages);
			props = new Properties();
			props.load(is);
			is.close();
		}
		catch(Exception e)
		{
			// A failed load leaves props null or partly filled, and the user sees a long toast
			// instead of an exception.
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context_, "FATAL ERROR: Could not read the messages.properties file", duration);
			toast.show();
		}
	}
}
