/*
 * Command-line entry for task variables. set stores a value as a dynamic variable. get prints a
 * task variable's value and makes it the process exit code.
 */
package com.galbelor.engine.mods.var;

import com.galbelor.engine.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class TaskVariable {

	/**
	 * This class is intended to be called from the command line by passing in parameters
	 */
	public static void main(String[] args) {			
		try {
			// For set, every argument after the name is joined with single spaces, so set x a b
			// stores "a b".
			if (args[0].equals("set")) {
				String name = args[1];
				String value = args[2];
	
				int len = args.length;
				if (len > 3) {
					for (int i=3; i<len; i++) {
						value = value + " " + args[i];
					}
				}
				
				VariableUtilities.setDynamicVariable(name, value);
			} else if (args[0].equals("get")) {
				int exitCode = getVariable(args);
				System.exit(exitCode);
			} else {
				Log.log(Log.out, "ERROR:  First commandline parameter should be set or get");
			}
		} catch (Exception e) {
			Log.debug(e);
		}
	}
	
	/**
	 * Prints the value and, when a third argument is given, replaces that file with the value.
	 * Returns the value as an integer, or -1001 when it is not numeric, or 0 when reading or
	 * writing fails. For example, a value of 42 exits with 42.
	 */
	public static int getVariable(String[] args) {
		String value;
		int exitCode = 0;
		
		try {
			value = GetVariables.getTaskVariableValue(args[1]);			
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
			
			try {
				exitCode = Integer.parseInt(value);
				return exitCode;
			} catch(NumberFormatException e) {
				return -1001;
			}
		} catch(Exception e) {
			Log.debug(e);
			return exitCode;
		}
		
	}
	
}
