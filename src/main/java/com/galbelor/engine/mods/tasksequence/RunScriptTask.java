/*
 * Runs one step of a task sequence on its own thread. It publishes the step's title, type and
 * 1-based step number as dynamic variables under both the sequence's task type and its title,
 * launches the step's task through Task.launchTask, and can then send an email notice with the
 * result. The caller reads exitCode after the thread finishes.
 */
package com.galbelor.engine.mods.tasksequence;

import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

class RunScriptTask extends Thread {

    int exitCode;
    TaskSequenceTask scriptTaskInstance;
    boolean emailNotify;
    
    RunScriptTask(TaskSequenceTask taskInstance, boolean emailNotify) {
        this.scriptTaskInstance = taskInstance;
        this.emailNotify = emailNotify;
    }

    @Override
    public void run() {

        // Stays 102 when anything throws before launchTask returns a value.
        exitCode = 102;

        try {
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskType() + "::LastRunStepTitle", scriptTaskInstance.getStepTaskTitle());
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskType() + "::LastRunStepType", scriptTaskInstance.getStepTaskType());
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskTitle() + "::LastRunStepTitle", scriptTaskInstance.getStepTaskTitle());
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskTitle() + "::LastRunStepType", scriptTaskInstance.getStepTaskType());
            // getCurrentStep is zero-based, so the first step is published as "1";
            // CurrentStepNumber and LastStepNumberRun always receive the same value.
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskTitle() + "::CurrentStepNumber", Integer.toString(scriptTaskInstance.getCurrentStep() + 1));
            VariableUtilities.setDynamicVariable(scriptTaskInstance.getTaskTitle() + "::LastStepNumberRun", Integer.toString(scriptTaskInstance.getCurrentStep() + 1));

            String taskPath = scriptTaskInstance.getTaskFilepath(scriptTaskInstance.getStepTaskTitle());
            exitCode = new Task().launchTask(taskPath, scriptTaskInstance.getStepTaskType(), scriptTaskInstance.getStepTaskTitle());
            
            // The notice is sent for any exit code, but not when launchTask throws.
            if (emailNotify) {
                EmailNotifyCode.emailNotify(scriptTaskInstance.getStepTaskType(), scriptTaskInstance.getStepTaskTitle(), exitCode);
            }

        } catch (Exception e) {
            // The failure is written to the sequence task's log, since this thread has none of its
            // own.
            Log.debug(e);
            scriptTaskInstance.logResponseData(e.toString());
        }
    }

}
