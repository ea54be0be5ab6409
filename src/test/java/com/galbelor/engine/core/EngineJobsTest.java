/*
 * Drives the engine's jobs under Robolectric and checks their results: boot, alarms, manual runs,
 * sequences, the socket port, variables and the trial check. Tasks and schedules are written as
 * files through EngineFixtures, then started by a boot broadcast, a fired shadow alarm, RunTask or
 * a line sent to the engine port. The outcome is read back from task variables, the task and
 * engine logs, and the shadow alarm and notification managers. Tests that use the port call
 * bootEngine, which reuses the sandbox's server or starts one. Settings, schedules and the trial
 * file that a test changes are restored in finally blocks.
 */
package com.galbelor.engine.core;

import static com.galbelor.AppUi.await;
import static com.galbelor.engine.core.EngineFixtures.read;
import static com.galbelor.engine.core.EngineFixtures.runByHand;
import static com.galbelor.engine.core.EngineFixtures.schedule;
import static com.galbelor.engine.core.EngineFixtures.send;
import static com.galbelor.engine.core.EngineFixtures.task;
import static com.galbelor.engine.core.EngineFixtures.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.galbelor.TestEngine;
import com.galbelor.TestTaskFiles;
import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.tasksequence.TaskSequenceTask;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;

/** The engine's jobs, each through the code the app joins it with. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /**
     * Values written into Task.TASK_TYPE of the task files, given as literal keys.
     */
    private static final String ECHO = "TaskTypes.ECHO";
    private static final String DELAY = "TaskTypes.DELAY";
    private static final String SEQUENCE = "TaskTypes.TASK_SEQUENCE";

    private Application app;
    /**
     * Shadow of the application's AlarmManager, where Schedule arms schedule alarms; both fields
     * are reset before each test.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Needed before any assertion compares log text with Messages.getString labels.
        Messages.init(app);
    }

    /** The alarm armed for a schedule, or null. */
    private ScheduledAlarm alarmOf(String scheduleTitle) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms are matched on the scheduleTitle extra of their PendingIntent, the same extra
            // that expiredTrialRefusesRuns passes to doSchedulerWork; the first match wins.
            if (scheduleTitle.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("scheduleTitle"))) {
                return a;
            }
        }
        return null;
    }

    private static void dropSchedule(Context context, String path) {
        // The alarm is cancelled through the path before the file goes, so no armed alarm points
        // at a deleted schedule.
        new Schedule(context).cancelSchedule(path);
        new File(path).delete();
    }

    /** A step of a sequence, enabled, with its options as the step options screen saves them. */
    private static void step(String sequence, String step, String... keyValues) {
        // Step options are stored in the sequence's task file under keys made of the step title
        // plus the option key, and every step is marked enabled first.
        WriteData.writeTaskParameter(sequence, step + TaskSequenceTask.stepEnabledKey, "true");
        // keyValues is read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            WriteData.writeTaskParameter(sequence, step + keyValues[i], keyValues[i + 1]);
        }
    }

    private int bootEngine() {
        // When a server is already open, this returns its port and no second server starts;
        // otherwise it picks a free port and sets it on Engine before the boot intent starts the
        // server there.
        int port = TestEngine.freeEnginePort();
        if (EngineServer.getServer() == null) {
            // The boot intent goes straight to the receiver's onReceive, without a broadcast.
            new Engine().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        }
        return port;
    }

    @Test
    public void bootStartsEngineArmsSchedulesAndRunsStartupTasks() throws Exception {
        TestEngine.freeEnginePort();
        task("EJ_BootEcho", ECHO, "started at boot");
        // The schedule may run at any hour, day and week, and its alarm is armed when the boot is
        // handled.
        String sched = schedule("EJ_BootSched", "EJ_BootEcho", "3", "1");
        Properties startup = UtilityMethods.loadProperties(Paths.STARTUP_TASKS_SETTINGS_FILEPATH);
        startup.setProperty(Engine.startupTasksKey, "EJ_BootEcho");
        UtilityMethods.saveProperties(startup, Paths.STARTUP_TASKS_SETTINGS_FILEPATH, "STARTUP_TASKS");
        try {
            // The broadcast reaches the engine through receiver registration, unlike bootEngine's
            // direct onReceive call.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(read(Log.act).contains("Confirming schedules in Android Alarm Manager"));
            ScheduledAlarm alarm = alarmOf("EJ_BootSched");
            assertNotNull("no alarm armed for the schedule", alarm);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            // The NextScheduledRun variable holds the armed trigger time in the GUI display
            // format, so both must match exactly.
            assertEquals(Schedule.GUI_DISPLAY_DATE_FORMAT.format(new Date(alarm.triggerAtTime)),
                    var("EJ_BootSched::NextScheduledRun"));
            // The startup task runs off the main thread, so its exit code is polled for up to 20
            // s.
            await("the startup task", () -> "0".equals(var("EJ_BootEcho::ExitCode")));
            assertNotNull("engine port not open", EngineServer.getServer());
        } finally {
            // The startup list lives in a settings file, so it is emptied again to keep later
            // boots in the same folder from running EJ_BootEcho.
            startup.setProperty(Engine.startupTasksKey, "");
            UtilityMethods.saveProperties(startup, Paths.STARTUP_TASKS_SETTINGS_FILEPATH, "STARTUP_TASKS");
            dropSchedule(app, sched);
        }
    }

    @Test
    public void scheduleAlarmRunsItsTaskAndArmsTheNextRun() throws Exception {
        task("EJ_AlarmEcho", ECHO, "alarm ran");
        String sched = schedule("EJ_AlarmSched", "EJ_AlarmEcho", "0", "2"); // every 2 seconds
        try {
            new Schedule(app).recreateSchedule(sched);
            ScheduledAlarm alarm = alarmOf("EJ_AlarmSched");
            assertNotNull("no alarm armed for the schedule", alarm);

            // Firing the alarm delivers its PendingIntent, which leads to a started
            // ScheduleRunner; Robolectric records that start without running the service, so it is
            // built and run by hand below.
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ScheduleRunner.class.getName(), started.getComponent().getClassName());
            // the process-wide lock (made by the first alarm of the process, so not always the latest)
            Field lockField = WakeSchedulerIntentService.class.getDeclaredField("lockStatic");
            lockField.setAccessible(true);
            PowerManager.WakeLock lock = (PowerManager.WakeLock) lockField.get(null);
            // The wake lock must be held between the alarm being handled and the service
            // finishing.
            assertTrue("receiver took no wake lock", lock != null && lock.isHeld());

            ScheduleRunner runner = Robolectric.buildService(ScheduleRunner.class, started).create().get();
            // onHandleIntent is called on the test thread, so the task has ended and its variables
            // are written when it returns.
            runner.onHandleIntent(started);

            assertFalse("wake lock not released", lock.isHeld());
            assertEquals("0", var("EJ_AlarmEcho::ExitCode"));
            assertEquals("0", var("EJ_AlarmSched::LastScheduledRunExitCode"));
            assertFalse(var("EJ_AlarmSched::LastScheduledRun").isEmpty());
            assertTrue(TestTaskFiles.log("EJ_AlarmEcho").contains("alarm ran"));
            ScheduledAlarm next = alarmOf("EJ_AlarmSched");
            assertNotNull("next run not armed", next);
            // After a run, the schedule arms its next trigger later than the one just fired.
            assertTrue(next.triggerAtTime > alarm.triggerAtTime);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // A run that exits 0 posts no notification.
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            dropSchedule(app, sched);
        }
    }

    @Test
    public void taskRunByHandWritesLogsAndVariables() throws Exception {
        task("EJ_HandEcho", ECHO, "by hand");

        assertEquals("0", runByHand("EJ_HandEcho"));

        // After a run ends, IsRunning reads false, and Instance counts runs of the title since its
        // variables were dropped by task().
        assertEquals("false", var("EJ_HandEcho::IsRunning"));
        assertEquals("1", var("EJ_HandEcho::Instance"));
        assertFalse(var("EJ_HandEcho::LastRunEndTime").isEmpty());
        String log = TestTaskFiles.log("EJ_HandEcho");
        assertTrue(log, log.contains(Messages.getString("RunTask.manRun")));
        assertTrue(log, log.contains("by hand"));
        // The activity log line joins the type's label, the title and the manual-run label with "
        // - ".
        assertTrue(read(Log.act).contains(Messages.getString(ECHO) + " - EJ_HandEcho - " + Messages.getString("RunTask.manRun")));
    }

    @Test
    public void sequenceRunsItsStepsWithRerunAndSkip() throws Exception {
        task("EJ_SeqFail", DELAY, "not a number"); // exits 100
        task("EJ_SeqSkipped", ECHO, "skipped");
        task("EJ_SeqLast", ECHO, "last");
        task("EJ_Seq", SEQUENCE, "3", "EJ_SeqFail,EJ_SeqSkipped,EJ_SeqLast", "false", "", "true");
        // Trace: EJ_SeqFail exits 100, and the rule "= 100" with one rerun runs it again (Instance
        // 2, still 100). The rule "!= 0" then jumps to EJ_SeqLast, so EJ_SeqSkipped never runs and
        // keeps an empty ExitCode. The sequence ends 0 with step 3 as the last step run.
        step("EJ_Seq", "EJ_SeqFail",
                TaskSequenceTask.rerunStepKey, "true",
                TaskSequenceTask.rerunExitCodeCriteriaKey, "=",
                TaskSequenceTask.rerunExitCodeValueKey, "100",
                TaskSequenceTask.numberOfRerunsKey, "1",
                TaskSequenceTask.delayBetweenRerunsKey, "0",
                TaskSequenceTask.skipToStepKey, "true",
                TaskSequenceTask.skipToStepExitCodeCriteriaKey, "!=",
                TaskSequenceTask.skipToStepExitCodeValueKey, "0",
                TaskSequenceTask.skipToStepNumberOrTitleKey, "EJ_SeqLast");
        step("EJ_Seq", "EJ_SeqSkipped");
        step("EJ_Seq", "EJ_SeqLast");

        assertEquals("0", runByHand("EJ_Seq"));

        assertEquals("100", var("EJ_SeqFail::ExitCode"));
        assertEquals("ran once plus one rerun", "2", var("EJ_SeqFail::Instance"));
        assertEquals("", var("EJ_SeqSkipped::ExitCode"));
        assertEquals("0", var("EJ_SeqLast::ExitCode"));
        assertEquals("3", var("EJ_Seq::LastStepNumberRun"));
        assertEquals("EJ_SeqLast", var("EJ_Seq::LastRunStepTitle"));
    }

    @Test
    public void runningTaskIsStoppedThroughTheEnginePort() throws Exception {
        int port = bootEngine();
        task("EJ_StopDelay", DELAY, "3000");
        task("EJ_StopEcho", ECHO, "after the stop");
        task("EJ_StopSeq", SEQUENCE, "2", "EJ_StopDelay,EJ_StopEcho", "false", "", "true");
        step("EJ_StopSeq", "EJ_StopDelay");
        step("EJ_StopSeq", "EJ_StopEcho");

        new RunTask().runTaskNoWait("EJ_StopSeq");
        // The stop is sent only once step 1, the 3000 ms delay, is under way, so it lands in the
        // middle of a step.
        await("the first step", () -> "1".equals(var("EJ_StopSeq::CurrentStepNumber")));
        // The port answers a stop request with this exact confirmation line.
        assertEquals("TaskStopper module requested to stop task: EJ_StopSeq", send(port, "***^STOP_TASK^EJ_StopSeq"));

        await("the sequence to end", () -> !var("EJ_StopSeq::ExitCode").isEmpty());
        // A stopped task ends with exit code 99, and the remaining step never starts.
        assertEquals("99", var("EJ_StopSeq::ExitCode"));
        assertEquals("", var("EJ_StopEcho::ExitCode"));
        assertTrue(TestTaskFiles.log("EJ_StopSeq").contains("Task was stopped due to stop request"));
    }

    @Test
    public void enginePortConfirmsRunningAndServesTheWebPage() throws Exception {
        int port = bootEngine();
        task("EJ_WebListed", ECHO, "listed");

        // CONFIRM_RUNNING gets the OK reply, and the engine logs the admin-command message
        // followed by the port.
        assertEquals(EngineServer.OK, send(port, "***^CONFIRM_RUNNING"));
        assertTrue(read(Log.act).contains(Messages.getString("EngineServer.engAdmComMsg") + port));

        // The same port also answers HTTP GET requests for the program path with a command
        // parameter.
        HttpURLConnection browser = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/"
                + Programs.getProgram() + "?command=engineinfo").openConnection();
        assertEquals(200, browser.getResponseCode());
        assertEquals("text/html", browser.getContentType());
        // The delimiter \A matches only at the start of input, so next() returns the whole body.
        String page = new Scanner(browser.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.startsWith("<html><body"));
        assertTrue(page, page.contains("Engine Version = " + Engine.getVersion()));
        // The engine info page lists the saved tasks and has a form that submits command=runtask.
        assertTrue(page, page.contains("EJ_WebListed"));
        assertTrue(page, page.contains("name=command value=runtask"));
    }

    /** With an admin password set, the service's shutdown line is refused like any wrong password. */
    @Test
    public void serviceShutdownNeedsTheAdminPassword() throws Exception {
        int port = bootEngine();
        // The admin password is stored encrypted, so the test sets it through PasswordEncDec as a
        // saved one would be.
        Engine.setEncryptedAdminPassword(PasswordEncDec.encryptPassword("adminpw"));
        try {
            // The NTSER line carries no matching password, so it gets the ERROR reply and the
            // engine keeps running.
            assertEquals(EngineServer.ERROR, send(port, "NTSER^SHUTDOWN_ENGINE"));
        } finally {
            // Cleared in finally so port commands in other tests are not refused.
            Engine.setEncryptedAdminPassword("");
        }
        assertEquals(EngineServer.OK, send(port, "***^CONFIRM_RUNNING"));
    }

    /** A title with no task file is not launched: exit 1, the message in the logs, the port still answers. */
    @Test
    public void titleWithNoTaskFileEndsWithOne() throws Exception {
        int port = bootEngine();
        File taskLog = new File(Paths.TASKLOGS_FOLDER, "EJ_NoSuchTask");
        // Both logs are deleted first, so the checks below see only this request's output.
        taskLog.delete();
        Log.out.delete();

        // RUN_TASK_CROSS_SYSTEM replies with the task's exit code, here 1 for a title with no task
        // file.
        assertEquals("1", send(port, "***^RUN_TASK_CROSS_SYSTEM^EJ_NoSuchTask"));
        assertTrue(read(Log.out).contains(Messages.getString("RunTask.extTasNotFndMsg") + "EJ_NoSuchTask"));
        // A task log is written only for a task that is launched.
        assertFalse("launched", taskLog.exists());
        assertEquals(EngineServer.OK, send(port, "***^CONFIRM_RUNNING"));
    }

    @Test
    public void userAndTaskVariablesAreSetAndReadBack() throws Exception {
        task("EJ_VarSet", "TaskTypes.VARIABLES_SET", "EJ_UserVar", "blue");
        // $%name%$ reads a user variable and $%title::name%$ reads a task variable; an unset one
        // becomes an empty string, hence none=[].
        task("EJ_VarEcho", ECHO, "user=$%EJ_UserVar%$ task=$%EJ_VarSet::ExitCode%$ none=[$%EJ_NoSuch::Var%$]");

        assertEquals("0", runByHand("EJ_VarSet"));
        // VARIABLES_SET stores user variables in the user-variables file, where later tasks read
        // them.
        assertEquals("blue", UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH).getProperty("EJ_UserVar"));
        assertEquals("0", runByHand("EJ_VarEcho"));

        String log = TestTaskFiles.log("EJ_VarEcho");
        assertTrue(log, log.contains("user=blue task=0 none=[]"));
    }

    @Test
    public void expiredTrialRefusesRuns() throws Exception {
        int port = bootEngine();
        File expiry = new File(Paths.EXPIRY_SETTINGS_FILEPATH);
        // The existing trial file is kept as bytes so finally can put it back exactly.
        byte[] saved = expiry.exists() ? Files.readAllBytes(expiry.toPath()) : null;
        task("EJ_TrialEcho", ECHO, "must not run");
        String sched = schedule("EJ_TrialSched", "EJ_TrialEcho", "3", "1");
        try {
            // The trial file of an install made 40 days ago: install, expiry (+30 d), warning (+21 d).
            long day = 24L * 3600 * 1000;
            long installed = System.currentTimeMillis() - 40 * day;
            expiry.getParentFile().mkdirs();
            // The three Dates go in as serialized objects in this order. Traced: installed is now
            // - 40 d, so expiry is now - 10 d and already past, and the warning date is now - 19
            // d.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(expiry))) {
                out.writeObject(new Date(installed));
                out.writeObject(new Date(installed + 30 * day));
                out.writeObject(new Date(installed + 21 * day));
            }

            // A manual run on an expired trial returns 1 and logs the trial-expired message.
            assertEquals(1, new RunTask().runScriptTask("EJ_TrialEcho"));
            assertTrue(read(Log.out).contains(Messages.getString("RunTask.triPerExpMsg")));
            assertEquals("1", send(port, "***^RUN_TASK_CROSS_SYSTEM^EJ_TrialEcho"));

            new Schedule(app).recreateSchedule(sched);
            assertNotNull(alarmOf("EJ_TrialSched"));
            // The intent carries the same extras an armed alarm carries, and doSchedulerWork is
            // called directly instead of firing the alarm.
            Intent alarm = new Intent(app, ScheduleRunner.class)
                    .putExtra("scheduleTitle", "EJ_TrialSched")
                    .putExtra("scheduleTimeMillis", Long.toString(System.currentTimeMillis()));
            Robolectric.buildService(ScheduleRunner.class, alarm).create().get().doSchedulerWork(alarm, app);
            // On an expired trial, the schedule's work cancels its alarm instead of arming a next
            // run.
            assertNull("schedule of an expired trial still armed", alarmOf("EJ_TrialSched"));

            // None of the three paths ran the task, so it has no exit code.
            assertEquals("", var("EJ_TrialEcho::ExitCode"));
        } finally {
            if (saved != null) {
                // Restores the earlier trial file, or removes the one the test created.
                Files.write(expiry.toPath(), saved);
            } else {
                expiry.delete();
            }
            dropSchedule(app, sched);
        }
    }
}
