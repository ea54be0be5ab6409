package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

public class EngineLauncher extends Thread{

	//properties
	private boolean started;
	public String status;
	public static String MAX_LAUNCH_WAIT_TIME_KEY = "MAX_LAUNCH_WAIT_TIME_KEY";
	
	private static String propFileHeader = "SCHEDULER_SETTINGS";
	
	// Overide Unix Launch Code And Unix Launch Code
	public static boolean overideUnixLaunchCode = false;
	public static  String unixLaunchCode;
	
	public void run(){
		
		try{
			
			// check if the Engine is running
			if(isEngineRunning() == false){

				launchEngine();
				
				int counter = 0;		// initiate what will count how long we actually wait for the engine
				while(isEngineRunning() == false){
					
					// sleep for one second on each loop
					Thread.sleep(1000);
					
					// make sure we're not waiting for too long
					if(counter > (getMaxLaunchWaitTime() + 1)){
						break;
					}
					
					counter++;
				}
				
				if(isEngineRunning() == false){
					status = Messages.getString("EngineLauncher.faiStaEngErrMsg");
					Log.log(Log.act, status);
					setStarted(false);
				}
				
				else{
					status = Messages.getString("EngineLauncher.engStaMsg");
					Log.log(Log.act, status);
					setStarted(true);
				}
			}
			else{
				status = Messages.getString("EngineLauncher.engRunMsg");
				Log.log(Log.act, status);
				setStarted(true);
			}
		}
		catch(Exception e){
			Log.debug(e);
		}
	}
	

	public static boolean sendEngineServerMsg(String msg){
		
		PrintStream client;
		Socket socket = null;
		boolean sent = false;
		String encryptedPwd;
		
		try{

			// retrieve the admin password and create the message to push to the engine
			encryptedPwd = Engine.getEncryptedAdminPassword();

		
			if (encryptedPwd.length() > 3)
				msg = PasswordEncDec.decodePassword(encryptedPwd) + "^" + msg;				// prepends password to message
			else
				msg = "***^" + msg;												// default password is 3 asterisks
			
			socket = new Socket("localhost", Engine.getEnginePort());
			client = new PrintStream(socket.getOutputStream());
			client.println(msg);
			client.flush();
			socket.close();
			sent = true;
		}
		catch(Exception e){}
		
		return sent;
	}
	
	
	public static String getEngineReply(String msg){
		
		PrintStream client = null;
		Socket socket = null;
		InputStream input = null;
		BufferedReader reader = null;
		String reply = "";
		String encryptedPwd;
		
		try{
			
			// retrieve the admin password and create the message to push to the engine
			encryptedPwd = Engine.getEncryptedAdminPassword();

			if (encryptedPwd.length() > 3)
				msg = PasswordEncDec.decodePassword(encryptedPwd) + "^" + msg;				// prepends password to message
			else
				msg = "***^" + msg;										// default password is 3 asterisks
			
			socket = new Socket("localhost", Engine.getEnginePort());
			
			client = new PrintStream(socket.getOutputStream());
			
			input = socket.getInputStream();
			
			reader = new BufferedReader(new InputStreamReader(input));
			client.println(msg);
			client.flush();
			
			reply = reader.readLine();
			input.close();
			reader.close();
			client.close();
			socket.close();
			
		}
		catch(Exception e){
			Log.debug(e);
			reply = Messages.getString("EngineLauncher.engShutdownMsg");
		}
		finally{
			if(input != null){
				try{
					input.close();
				}
				catch(IOException ioe){}
			}
				
			if(reader != null){
				try{
					reader.close();
				}
				catch(IOException ioe){}
			}
				
			if(client != null){
				try{
					client.close();
				}
				catch(Exception ioe){}
			}
			
			if(socket != null){
				try{
					socket.close();
				}
				catch(IOException ioe){}
			}
		}
		
		return reply;
	}
	
	public static String getEngineCommandline(){
		
		String command = "";
		
		try{
			String java_home = System.getProperty("java.home");
			String file_sep = File.separator;
			String java_exec = "java";
			String startup_options = "-Xrs";
			String java_exe = java_home + file_sep + "bin" + file_sep + java_exec;
	
			if(java_exe.indexOf(" ") > -1)
				java_exe = "\"" + java_exe + "\"";
			
			String main_class = "com.galbelor.engine.Engine";
			String classpath = getEngineClasspath();
	
			command = java_exe + " " + startup_options + " " + classpath + " " + main_class;
		}catch(Exception e){
			Log.debug(e);
		}
		
		return command;
	}
	
	public static String getEngineClasspath(){
		
		String classpath;
		String path_sep = Paths.path_sep;
		
		try{
			classpath = " -cp ." + path_sep + "bin" + path_sep + "help";
			
			// create a file variable using the user's current directory
			File dir = new File(System.getProperty("user.dir"));
			
			// create a list of files that are in the user's current directory
			File[] fileList = dir.listFiles();
			
			// scan each file in the directory and add the file to the classpath if
			// (a) the file is a FILE and not a DIRECTORY, and
			// (b) the file name ends with ".jar"
			for(int i = 0; i < fileList.length; i++){
				if(fileList[i].isFile() && fileList[i].getName().endsWith(".jar"))
					classpath += path_sep + fileList[i].getName();
			}
		}
		catch(Exception e){
			// fall back to a fixed list of jar files
			classpath = " -cp ." + path_sep + "help" + path_sep + "jh.jar" + path_sep + "mail.jar" + path_sep + "net.jar" + path_sep + "galbelor10.jar";

			Log.debug(e);
		}
		
		return classpath;
	}
	
	
	public static String getCommandline(String main_class, String args){
		String command = "";
		
		try{
			String java_home = System.getProperty("java.home");
			String file_sep = File.separator;
			String java_exec = "java";

			// use javaw.exe on windows platforms
			if (System.getProperty("os.name").toLowerCase().indexOf("win") > -1)
				java_exec = "javaw.exe";
			
			String java_exe = java_home + file_sep + "bin" + file_sep + java_exec;
	
			if(java_exe.indexOf(" ") > -1)
				java_exe = "\"" + java_exe + "\"";
			
			String classpath = getEngineClasspath();
	
			command = java_exe + " " + classpath + " " + main_class + " " + args;
		}catch(Exception e){
			Log.debug(e);
		}
		return command;
	}
	
	
	/**
	 * Create an argument array for Process.exec() so that the system can
	 * parse them safely.
	 * 
	 * Quoted parts of the command line become single arguments without
	 * their quotes; the remaining text is split on spaces.
	 */
	public static String[] getArgumentArray(String string){
		
		ArrayList<String> args = new ArrayList<String>();
		
		ArrayList<String> parametersIncludingQuotes = getParametersIncludingQuotes(string);
		
		String arg;
		String token;
		String parts[];
		String argArray1[];
		
		try{
			ArrayList<String> tokens = parametersIncludingQuotes;
			for(int j = 0; j < tokens.size(); j++){
				token = tokens.get(j);
				if(token.startsWith("\"")){
					// add the token without it's quotes
					arg = token.substring(1, token.length() - 1);
					args.add(arg);
				}
				else if(token.length() > 0){
					parts = token.split(" ");
					for(int k = 0; k < parts.length; k++){
						if(parts[k].length() > 0)
							args.add(parts[k]);
					}
				}
			}
		}
		catch(Exception e){
			Log.debug(e);
		}
		
		String[] argArray = new String[args.size()];
		argArray1 = args.toArray(argArray);
				
		return argArray1;
	}
	
	

	public static ArrayList<String> getParametersIncludingQuotes(String rowString){
		
		ArrayList<String> dataRow = new ArrayList<String>();
		String token;
		int pos;
		int pos2;
		
		String sep = "\"";
		
		try{
			while((pos = rowString.indexOf(sep, 0)) > -1){
				
				token = rowString.substring(0, pos);
				dataRow.add(token);
				
				pos2 = rowString.indexOf(sep, pos + 1);
				
				token = rowString.substring(pos, pos2 + 1);
				dataRow.add(token);
				
				rowString = rowString.substring(pos2 + 1);
			}
			
			dataRow.add(rowString);
		}
		catch(RuntimeException e){
			Log.debug(e);
		}
		
		return dataRow;
	}
	
	
	public static boolean isEngineRunning(){
		
		return sendEngineServerMsg(EngineServer.CONFIRM_RUNNING);
	}

	
	
	public static void launchEngine(){
		
		String command;
		File workingDir;
		String user_dir;
		String[] commandArray;
		String os;
		
		try{
			user_dir = System.getProperty("user.dir");
			os = System.getProperty("os.name").toLowerCase();

			if(os.startsWith("win") || os.startsWith("mac"))
				command = getEngineCommandline();
			
			else{
				
				// If overide properties found to overide unix launch code, and a non-empty unix launch code exists, use that
				if((overideUnixLaunchCode == true) && (unixLaunchCode.equals("") == false))
					command = unixLaunchCode;
				else
					command = getEngineCommandline();
			}

 			Log.log(Log.act, Messages.getString("EngineLauncher.lauEngMsg") + command);
			workingDir = new File(user_dir);
			commandArray = EngineLauncher.getArgumentArray (command);
			Runtime.getRuntime().exec (commandArray, null, workingDir);
		}
		catch(Exception e){
			Log.debug(e);
		}
	}

	
	public static int getMaxLaunchWaitTime(){
		
		String temp;
		
		// load the schedule file
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		
		// get the Max Launch Wait Time if it's been used
		temp = props.getProperty(MAX_LAUNCH_WAIT_TIME_KEY, "120");
		
		return Integer.parseInt(temp);
	}
	
	public static void setMaxLaunchWaitTime(int waitTime){
		
		// load the schedule file
		Properties props = UtilityMethods.loadProperties(Paths.SCHEDULER_SETTINGS_FILEPATH);
		
		// update the Max Launch Wait Time
		props.put(MAX_LAUNCH_WAIT_TIME_KEY, Integer.toString(Math.abs(waitTime)));
		
		// save the schedule file
		UtilityMethods.saveProperties(props, Paths.SCHEDULER_SETTINGS_FILEPATH, propFileHeader);
	}


	public boolean isStarted() {
		return started;
	}


	private void setStarted(boolean started) {
		this.started = started;
	}
	
}
