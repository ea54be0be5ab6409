/*
 * Runs an external command on its own thread, using the fields of par: title, command, working
 * directory, timeout minutes, poll seconds, environment text and its separator. commandTask
 * resolves variables in the command, directory and environment, then starts the process from
 * either a separator-split argument array or a single command string. Two StreamPipe threads copy
 * stderr and stdout into the logs. The method polls every pollingPeriod seconds until the process
 * exits, the timeout passes or the TaskStopper asks for a stop, then joins the pipes and stores
 * their text in the title's ::OutputMsg and ::ErrorMsg dynamic variables.
 */
package com.galbelor.engine.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.EngineLauncher;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class CommandTask extends Thread  {

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		// The return value is dropped here, so callers read the public exitCode field once the
		// thread has finished.
		commandTask(par);
	}
	
	/**
	 * A command containing this marker is split on it into separate process arguments, e.g.
	 * "cmd<arg>/c<arg>dir" becomes ["cmd", "/c", "dir"].
	 */
	private String argumentSeparator = "<arg>";
	long startTime, currentTime;
	String[] par;
	String taskTitle, taskType, header;
	public int exitCode;
	/**
	 * pollingPeriod is in seconds and terminateTime in minutes; a terminateTime of 0 turns the
	 * timeout off.
	 */
	int pollingPeriod, terminateTime;
	File taskLogFile;
	private TaskStopper taskStopper;


	public CommandTask(String[] par, TaskStopper ts){
		this.par = par;
		this.taskStopper = ts;
	}
	
	/**
	 * Launches task which executes command
	 */
	int commandTask (String[] par) {
		StreamPipe errorPipe = null;
		StreamPipe outputPipe = null;
		try {
			exitCode = 0;
			taskType = "TaskTypes.COMMAND";
			taskTitle = par[0];
			header = Messages.getString(taskType)+" - "+taskTitle+" - ";
			taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
			String command = par[1];
			command = GetVariables.parseVariables(command);
			String directory = par[2];
			directory = GetVariables.parseVariables(directory);
			File workingDir = new File(directory);
			// An invalid directory is only logged and the launch still goes ahead; if exec then
			// throws, the catch below sets exit code 101.
			if(!workingDir.isDirectory()){
				logResponseData(Messages.getString("CommandTask.notValidWorkingDir"));
			}
			// A non-numeric timeout or period throws NumberFormatException, which ends in the
			// catch below with exit code 101.
			terminateTime = Integer.parseInt(par[3]);
			pollingPeriod = Integer.parseInt(par[4]);
			String[] fullEnvArray = getFullEnvironment(par);

			//create user dynamic variables
			VariableUtilities.setDynamicVariable(taskTitle + "::OutputMsg", "");
			// Both variables are cleared before the launch, so a run that fails early does not
			// keep the previous run's text.
			VariableUtilities.setDynamicVariable(taskTitle + "::ErrorMsg", "");
			startTime = System.currentTimeMillis();
			Process prcs; 
			String[] commandArray = null;

			if(command.contains(argumentSeparator)){
				commandArray = getArgumentArray(command);
				logCommandArray(commandArray);
				prcs = Runtime.getRuntime().exec(commandArray, fullEnvArray, workingDir);
			} else {
				try {
					prcs = Runtime.getRuntime().exec(command, fullEnvArray, workingDir);
				}
				catch(IllegalArgumentException e){
					//try to split up the arguments as java 1.6 no longer supports embedded quotes (if the above code fails)
					logResponseData("Java no longer supports embedded quotes within the command line (java 1.6.45 and later).  Attempting to split the arguments");
					// This fallback runs only when the single-string exec rejects the command with
					// IllegalArgumentException.
					commandArray = EngineLauncher.getArgumentArray(command);
					logCommandArray(commandArray);
					prcs = Runtime.getRuntime().exec(commandArray, fullEnvArray, workingDir);
				}
				
			}

			
			// start streams
			errorPipe = new StreamPipe(prcs.getErrorStream(),"Error",taskTitle, taskLogFile);
			outputPipe = new StreamPipe(prcs.getInputStream(),"Output",taskTitle, taskLogFile);
			errorPipe.start();
			outputPipe.start();
			while(true) {	
				// The sleep comes before each check, so with pollingPeriod 5 even a process that
				// ends at once is first checked after 5000 ms.
				Thread.sleep(pollingPeriod*1000);
				currentTime = System.currentTimeMillis();
				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// alive; returning normally means it has ended.
					exitCode = prcs.exitValue(); // check to see if process has stopped running
					break;
				} catch (IllegalThreadStateException itse) { // process is still running
					// With terminateTime 10 the process is killed once more than 600000 ms have
					// passed, but only at a poll, so it can run up to one extra period.
					if(currentTime-startTime> 60000*terminateTime && terminateTime!=0) {
						prcs.destroy(); 
						exitCode = 200; // 200 represents timeout error
						logResponseData(Messages.getString("CommandTask.terTimeExcMsg"));
						break;
					} else if (taskStopper != null && (taskStopper.checkPoint() == taskStopper.SHOULD_STOP)) {
						prcs.destroy(); 
						exitCode = 200;
						logResponseData("Process has been terminated due to user request"); 
						taskStopper.setTaskStopped(true);
						break;
					}
					continue; // keep polling
				}
			}
			// The pipes end once they have read all that the process wrote.
			errorPipe.join();
			outputPipe.join();
		} catch(Exception e) {
			Log.debug(e);
			String error = e.getLocalizedMessage();
			// Any failure, such as a bad par entry or a failed exec, gives exit code 101. If the
			// pipes were already created, the buffer copies below overwrite these variables.
			exitCode = 101;
			logResponseData(error);
			VariableUtilities.setDynamicVariable(taskTitle+"::ErrorMsg", error);
		}		
	
		//set dynamic variables
		if(outputPipe != null && outputPipe.buffer!=null){
			VariableUtilities.setDynamicVariable(taskTitle+"::OutputMsg", new String(outputPipe.buffer));
		}
		if(errorPipe != null && errorPipe.buffer != null){
			VariableUtilities.setDynamicVariable(taskTitle+"::ErrorMsg", new String(errorPipe.buffer));
		}

		return exitCode;
	}

	/**
	 * Logs the command arguments as a comma separated list.
	 */
	public void logCommandArray(String[] commandArray) {
		// Every argument is followed by a comma, including the last one, e.g. ["a", "b"] logs as
		// "a,b,".
		if(commandArray!=null){
			String out = "";
			for (int j = 0; j < commandArray.length; j++) {
				 out += commandArray[j] + ",";
			}
			logResponseData("Command Arguments = "+out);
		}
	}

	/**
	 * Sets argument array for passing to the process.  Splits the args by pre-defined separator.
	 */
	private String[] getArgumentArray(String command) {
		try {
			String[] args = command.split(argumentSeparator);
			List<String> args2 = new ArrayList<String>(Arrays.asList(args));
			// Leading or doubled separators produce empty strings, which are removed here, e.g.
			// "<arg>a<arg><arg>b" gives ["a", "b"].
			args2.removeAll(Arrays.asList("", null));
			String[] argArray = new String[args2.size()];
			return args2.toArray(argArray);
		} catch(Exception e){
			Log.debug(e);
			return new String[]{};
		}
	}

	/**
	 * Returns a String array of the full environment (System variables + custom variables)
	 */
	private String[] getFullEnvironment(String[] par) {
		try {
			String environment = par[5];
			environment = GetVariables.parseVariables(environment);
			String tokenizer = par[6];
			Map<String,String> systemEnv = System.getenv();
			String[] userEnvArray = UtilityMethods.parseParams(environment, tokenizer);
			if(userEnvArray == null){
				userEnvArray = new String[]{};
			}
			// The system environment entries fill the first slots in map order, and the task's own
			// entries follow from index j.
			String[] ss = new String[systemEnv.size()+userEnvArray.length];
			Set<Map.Entry<String, String>> entries = systemEnv.entrySet();
			Iterator<Map.Entry<String, String>> entriesIterator = entries.iterator();
			int j = 0;
			while(entriesIterator.hasNext()) {

				Map.Entry<String,String> mapping = entriesIterator.next();
				ss[j] = mapping.getKey() + "=" +mapping.getValue();
				j++;
			}
			//add in task environment variables
			for(int i=0; i<userEnvArray.length; i++){
				try {
					// Only the first two tokens are kept, so "A=b=c" becomes "A=b". An entry
					// without a value gets an empty value.
					StringTokenizer st = new StringTokenizer(userEnvArray[i], "=");
					String key = st.nextToken();
					String value = st.hasMoreTokens() ? st.nextToken() : "";
					ss[i+j] = key+"="+value;
				} catch (Exception e) {
					logResponseData("Environment variables field is formatted incorrectly.  Please see help file.");
					Log.debug(e);
				}
			}
			return ss;
		} catch(Exception e){
			Log.debug(e);
		}
		// Returning null here, for example when par has no index 5 or 6, makes exec use the
		// inherited environment of this process.
		return null;
	}
	
	
	/**
	 * Each message goes both to the general output log and to this task's own log file.
	 */
	void logResponseData(String msg){
		Log.log(Log.out, msg);
		Log.log(taskLogFile, msg);
	}
}
