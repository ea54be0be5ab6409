package com.galbelor;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/** Test helper: writes a task file as the task editors do and runs it as a manual run does. */
public final class TaskFiles {
    private TaskFiles() {
    }

    /** Writes task {@code title} of {@code type} with PARAMETERS1.. = {@code pars}, runs it, returns its exit code. */
    public static int run(String title, String type, String... pars) {
        write(title, type, pars);
        return new RunTask().runScriptTask(title);
    }

    /** Writes task {@code title} of {@code type} with PARAMETERS1.. = {@code pars}. */
    public static void write(String title, String type, String... pars) {
        Properties props = new Properties();
        props.setProperty(Task.TASK_TYPE, type);
        props.setProperty(Task.TASK_TITLE, title);
        props.setProperty(Task.PARAMETERS[0], title);
        for (int i = 0; i < pars.length; i++) {
            props.setProperty(Task.PARAMETERS[i + 1], pars[i]);
        }
        WriteData.writeTaskData(Paths.TASKS_FOLDER + File.separator + title, props);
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

    /** The task variable {@code title::name}. */
    public static String var(String title, String name) {
        return GetVariables.getTaskVariableValue(title + "::" + name);
    }
}
