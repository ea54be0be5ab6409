/*
 * Command-line and in-process access to user variables kept as properties in the user variables
 * file. set joins the remaining arguments with spaces and stores them. get prints a user or Java
 * variable's value and exits with it.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

public class UserVariable {


	/**
	 * This class is intended to be called from the command line by passing in parameters
	 */
	public static void main(String[] args) {
		try {
			if (args[0].equals("set")) {
				String name = args[1];
				String value = args[2];
	
				int len = args.length;
				if (len > 3) {
					for (int i=3; i<len; i++) {
						value = value + " " + args[i];
					}
				}
				
				setUserVariable(name, value);
			} else if (args[0].equals("get")) {
				int exitCode = getVariable(args);
				System.exit(exitCode);
			} else {
				Log.log(Log.out, "first commandline parameter should be 'set' or 'get'");
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}

	/**
	 * Writes the value to the file named by a third argument, if one is given. Returns 1000 when
	 * lookup or writing fails, the value as an integer when it is numeric, and -1001 otherwise, so
	 * a value of 7 exits with 7.
	 */
	public static int getVariable(String[] args) {
		String value;

		try {
			value = GetVariables.getUserOrJavaVariableValue(args[1]);
			System.out.println(value);
			
			if (args.length > 2) {
				File file = new File(args[2]);
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				BufferedWriter bw = new BufferedWriter(new FileWriter(file.getPath()));
				bw.write(value);
				bw.close();
			}
		} catch(Exception e) {
			Log.debug(e);
			return 1000;			
		}
						
		int exitCode = -1001;
		try {	
			exitCode = Integer.parseInt(value);
			return exitCode;
		} catch(NumberFormatException e) {
			return exitCode;
		}
	}
	
	/**
	 * Loads, changes and saves the whole properties file. Being static synchronized, it locks the
	 * class, so two calls in this process cannot interleave and lose an update. Failures are only
	 * logged, so callers are not told of them.
	 */
	public static synchronized void setUserVariable(String key, String value) {
		try {
			Properties props = UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH);
			props.setProperty(key, value);
			UtilityMethods.saveProperties(props, Paths.USER_VARIABLES_FILEPATH, "UserVariables");
		} catch (Exception e) {
			Log.debug(e);
		}
	}
}
