package com.galbelor;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;

import java.io.File;
import java.util.Properties;

/** Test helper: task files written as the task editors save them, run as the app runs them. */
public final class RemoteTasks {
    private RemoteTasks() {
    }

    /** Writes data/tasks/<title> with Task.PARAMETERS0 = title and PARAMETERS1.. = pars. */
    public static void writeTask(String type, String title, String... pars) {
        Properties props = new Properties();
        props.setProperty(Task.TASK_TYPE, type);
        props.setProperty(Task.TASK_TITLE, title);
        props.setProperty(Task.PARAMETERS[0], title);
        for (int i = 0; i < pars.length; i++) {
            props.setProperty(Task.PARAMETERS[i + 1], pars[i]);
        }
        WriteData.writeTaskData(Paths.TASKS_FOLDER + File.separator + title, props);
    }

    /** Runs the task through Task.launchTask and returns its exit code. */
    public static int run(String title) {
        String path = ReadData.getTaskFilepath(title);
        return new Task().launchTask(path, ReadData.getPar(path, Task.TASK_TYPE), title);
    }

    public static String var(String title, String name) {
        return GetVariables.getTaskVariableValue(title + "::" + name);
    }

    /** Drops what earlier runs (target/run outlives a build) left for this title. */
    public static void forget(String title) {
        new File(Paths.VARIABLES_FOLDER, title).delete();
        new File(Paths.VARIABLES_FOLDER, "ARRAY--" + title + "--directoryListing").delete();
        new File(Paths.TASKLOGS_FOLDER, title).delete();
    }

    public static File taskLog(String title) {
        return new File(Paths.TASKLOGS_FOLDER, title);
    }
}
