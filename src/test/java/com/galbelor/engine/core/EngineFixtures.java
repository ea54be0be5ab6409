package com.galbelor.engine.core;

import static com.galbelor.AppUi.await;

import com.galbelor.TestTaskFiles;
import com.galbelor.engine.mods.var.GetVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/** Test helper: task and schedule files written the way the editors write them, and bounded waits. */
final class EngineFixtures {
    private EngineFixtures() {
    }

    /** Saves a task file (title in parameter 0, the given values in 1..n) and drops its old variables. */
    static void task(String title, String type, String... params) {
        TestTaskFiles.write(type, title, params);
        new File(Paths.VARIABLES_FOLDER, title).delete();
    }

    /** Saves an enabled schedule of a task that may run at any hour, day and week; returns its path. */
    static String schedule(String title, String taskTitle, String period, String frequency) {
        String path = Paths.SCHEDULES_FOLDER + File.separator + title;
        WriteData.writeScheduleData(path, scheduleData(taskTitle, period, frequency));
        new File(Paths.VARIABLES_FOLDER, title).delete();
        return path;
    }

    /** The keys the schedule editor saves, at 06:45 for the daily and monthly periods. */
    static Properties scheduleData(String taskTitle, String period, String frequency) {
        Properties p = new Properties();
        p.setProperty("Task.TASK_TITLE", taskTitle);
        p.setProperty("Task.TASK_TYPE", ReadData.getPar(ReadData.getTaskFilepath(taskTitle), Task.TASK_TYPE));
        p.setProperty(Schedule.RUN, "true");
        p.setProperty(Schedule.PERIOD, period);
        p.setProperty(Schedule.FREQUENCY, frequency);
        p.setProperty(Schedule.HOUR, "6");
        p.setProperty(Schedule.MINUTE, "45");
        p.setProperty(Schedule.RUN_HOURS, "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,");
        p.setProperty(Schedule.RUN_DAYS, "1,2,3,4,5,6,7,");
        p.setProperty(Schedule.RUN_WEEKS, "1,2,3,4,5,");
        p.setProperty(Schedule.RUN_WEEKS_OF_YEAR, Schedule.ALL_WEEKS_OF_YEAR);
        p.setProperty(Schedule.RUN_MONTHS, "0,1,2,3,4,5,6,7,8,9,10,11,");
        p.setProperty(Schedule.RUN_DATES, "1");
        p.setProperty(Schedule.START_DATE, "");
        p.setProperty(Schedule.END_DATE, "");
        return p;
    }

    static String var(String name) {
        return GetVariables.getValue(name);
    }

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs a task the way the Run Task menu does and waits for its exit code. */
    static String runByHand(String title) throws Exception {
        new RunTask().runTaskNoWait(title);
        await(title + " to end", () -> !var(title + "::ExitCode").isEmpty());
        return var(title + "::ExitCode");
    }

    /** One request line to the engine port; the whole reply. */
    static String send(int port, String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            PrintStream out = new PrintStream(s.getOutputStream());
            out.println(line);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuilder reply = new StringBuilder();
            for (String l = in.readLine(); l != null; l = in.readLine()) {
                reply.append(l).append('\n');
            }
            return reply.toString().trim();
        }
    }
}
