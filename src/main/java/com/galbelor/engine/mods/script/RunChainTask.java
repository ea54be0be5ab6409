/*
 * Runs one step of a chain on its own thread. It records the step's title and type as LastRunStep
 * dynamic variables under both the chain's type and the chain's title. It then finds the step's
 * task file, runs it with Task.launchTask and, if asked, sends an email notice with the exit code.
 * exitCode stays at 102 if anything throws before launchTask returns.
 */
package com.galbelor.engine.mods.script;

import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

class RunChainTask extends Thread{

	ChainTask chainTaskInstance;
	int exitCode;
	boolean emailNotify;

	RunChainTask(ChainTask chainTaskInstance, boolean emailNotify) {
		this.chainTaskInstance = chainTaskInstance;
		this.emailNotify = emailNotify;
	}

	public void run(){
		exitCode = 102; //default exit code
		try {
			VariableUtilities.setDynamicVariable(chainTaskInstance.taskType + "::LastRunStepTitle", chainTaskInstance.chainTaskTitle);
			VariableUtilities.setDynamicVariable(chainTaskInstance.taskType + "::LastRunStepType", chainTaskInstance.chainTaskType);
			VariableUtilities.setDynamicVariable(chainTaskInstance.taskTitle + "::LastRunStepTitle", chainTaskInstance.chainTaskTitle);
			VariableUtilities.setDynamicVariable(chainTaskInstance.taskTitle + "::LastRunStepType", chainTaskInstance.chainTaskType);
			
			String taskPath = ReadData.getTaskFilepath(chainTaskInstance.chainTaskTitle); // get task for run
			// The exit code is taken before the email call, so a failure in the notice still
			// leaves the real result in exitCode.
			exitCode = new Task().launchTask(taskPath, chainTaskInstance.chainTaskType, chainTaskInstance.chainTaskTitle);
			if(emailNotify)
			EmailNotifyCode.emailNotify(chainTaskInstance.chainTaskType,chainTaskInstance.chainTaskTitle,exitCode); // send info of new task run to email system
		}
		catch (Exception e) {
			Log.debug(e);
			chainTaskInstance.logResponseData(e.toString());

		}
	}
	
	
	
	
}
