package com.galbelor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/** Test helper: task files written as the editors save them, run by hand as the app runs them. */
public final class TestTaskFiles {
    private TestTaskFiles() {
    }

    /** Loads the messages and removes what earlier runs of these titles left (variables, task log). */
    public static void fresh(String... titles) {
        Messages.init(RuntimeEnvironment.getApplication());
        for (String title : titles) {
            new File(Paths.VARIABLES_FOLDER, title).delete();
            new File(Paths.TASKLOGS_FOLDER, title).delete();
        }
    }

    /** Writes data/tasks/title with Task.TASK_TYPE, Task.TASK_TITLE, PARAMETERS0 = title, PARAMETERS1.. = params. */
    public static void write(String type, String title, String... params) {
        WriteData.writeTaskData("", taskData(type, title, params));
    }

    /** The keys the task editors save: Task.TASK_TYPE, Task.TASK_TITLE, PARAMETERS0 = title, PARAMETERS1.. = params. */
    public static Properties taskData(String type, String title, String... params) {
        Properties props = new Properties();
        props.setProperty(Task.TASK_TYPE, type);
        props.setProperty(Task.TASK_TITLE, title);
        props.setProperty(Task.PARAMETERS[0], title);
        for (int i = 0; i < params.length; i++) {
            props.setProperty(Task.PARAMETERS[i + 1], params[i]);
        }
        return props;
    }

    /** Runs the task by title the way a manual run does and returns its exit code. */
    public static int run(String title) {
        return new RunTask().runScriptTask(title);
    }

    /** Writes the task as write() does, runs it as run(title) does and returns its exit code. */
    public static int run(String type, String title, String... params) {
        write(type, title, params);
        return run(title);
    }

    /** An empty folder {@code name} under the working folder. */
    public static File freshDir(String name) throws IOException {
        Path root = new File(name).toPath();
        if (Files.exists(root)) {
            try (Stream<Path> all = Files.walk(root)) {
                for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
        return Files.createDirectories(root).toFile();
    }

    /** The dynamic variable title::name ("" when unset). */
    public static String var(String title, String name) {
        return GetVariables.getTaskVariableValue(title + "::" + name);
    }

    /** The task's own log ("" when none). */
    public static String log(String title) throws IOException {
        File f = new File(Paths.TASKLOGS_FOLDER, title);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** How many times the task has run since fresh() (its Instance counter). */
    public static int runs(String title) {
        String instance = var(title, "Instance");
        return instance.isEmpty() ? 0 : Integer.parseInt(instance);
    }
}
