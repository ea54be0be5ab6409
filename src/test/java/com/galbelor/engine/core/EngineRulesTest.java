/*
 * Robolectric tests that pin down the engine's core rules. They cover next-run calculation from
 * period, frequency and filter properties, and the arming and disarming of schedule alarms by the
 * enabled flag, the end date and the web suspend and resume commands. They also cover per-task
 * stop requests, filename stamps, variable parsing, the wifi-only rule for scheduled runs and the
 * install post. Schedule tests write task and schedule files through the fixtures and see alarms
 * through the shadow alarm manager. Each removes its files and alarms in a finally block, and
 * settings files a test changes are put back afterwards.
 */
package com.galbelor.engine.core;

import static com.galbelor.engine.core.EngineFixtures.read;
import static com.galbelor.engine.core.EngineFixtures.schedule;
import static com.galbelor.engine.core.EngineFixtures.scheduleData;
import static com.galbelor.engine.core.EngineFixtures.task;
import static com.galbelor.engine.core.EngineFixtures.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.UserVariable;
import com.galbelor.engine.utils.AndroidWifi;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PostData;
import com.galbelor.engine.utils.RegisterToWebsite;
import com.galbelor.engine.utils.Registration;
import com.galbelor.engine.utils.UtilityMethods;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

/** The rules the engine's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /**
     * Set again before each test by setUp.
     */
    private Application app;
    /**
     * Shadow of the system alarm manager, used to list the pending alarms that the schedules have
     * armed.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Alarms are read back through the shadow; the Messages setup lets the assertions look up
        // the expected expired and suspended status texts.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Messages.init(app);
    }

    /**
     * Counts pending alarms whose saved intent carries this title in its scheduleTitle extra, so a
     * test sees only its own schedule's alarms: 0 means disarmed and 1 means armed once.
     */
    private int alarmsOf(String scheduleTitle) {
        int n = 0;
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (scheduleTitle.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("scheduleTitle"))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Builds schedule data for a calculation task with the given period and frequency, then
     * overlays the extra keys and values, which must come in pairs, and returns the calculator's
     * next run as a calendar.
     */
    private static GregorianCalendar nextRun(String period, String frequency, String... keyValues) {
        Properties p = scheduleData("ER_CalcTask", period, frequency);
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(new ScheduleCalculator().getNextRun(p));
        return c;
    }

    @Test
    public void nextRunFollowsPeriodFrequencyAndFilters() {
        // Captured once as the reference that every case's result must fall after.
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;

        // every 15 minutes from minute 5: 5, 20, 35, 50
        GregorianCalendar c = nextRun("1", "15", Schedule.MINUTE, "5");
        // With minute 5 and frequency 15, a call at 10:22 gives 10:35: that is within 15 minutes,
        // 35 % 15 is 5, and the seconds are zeroed.
        assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() <= now + 15 * 60000);
        assertEquals(5, c.get(Calendar.MINUTE) % 15);
        assertEquals(0, c.get(Calendar.SECOND));

        // hourly at minute 30, only in one hour of the day
        int hour = (new GregorianCalendar().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        // RUN_HOURS takes a comma-terminated list; the result must land at minute 30 of that hour
        // within one day.
        c = nextRun("2", "1", Schedule.MINUTE, "30", Schedule.RUN_HOURS, hour + ",");
        assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() <= now + day);

        // daily at 06:45 on Sundays only
        c = nextRun("3", "1", Schedule.RUN_DAYS, "1,");
        assertEquals(Calendar.SUNDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
        assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() <= now + 7 * day);

        // daily, in even weeks of the year, not before the start date
        String start = Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(new Date(now + 10 * day));
        c = nextRun("3", "1", Schedule.RUN_WEEKS_OF_YEAR, Schedule.EVEN_WEEKS_OF_YEAR, Schedule.START_DATE, start);
        assertEquals(0, c.get(Calendar.WEEK_OF_YEAR) % 2);
        assertTrue(c.getTimeInMillis() >= now + 10 * day - 1000);

        // monthly on the last day (32), in one month of the year only
        int month = (new GregorianCalendar().get(Calendar.MONTH) + 2) % 12;
        c = nextRun("5", "1", Schedule.RUN_DATES, "32", Schedule.RUN_MONTHS, month + ",");
        assertEquals(month, c.get(Calendar.MONTH));
        // Day 32 must resolve to that month's actual last day, such as 30 in April or 28 or 29 in
        // February.
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), c.get(Calendar.DATE));
        assertTrue(c.getTimeInMillis() > now);
    }

    @Test
    public void scheduleArmsOnlyWhenEnabledAndNotExpired() throws Exception {
        task("ER_StateTask", "TaskTypes.ECHO", "x");
        // Returns the schedule file's path, which every Schedule call and the RUN reads below
        // take.
        String path = schedule("ER_State", "ER_StateTask", "3", "1");
        Schedule schedules = new Schedule(app);
        try {
            // An end date a minute in the past means expired: recreating must arm nothing and set
            // the status variable to the expired text.
            WriteData.writeScheduleParameter("ER_State", Schedule.END_DATE,
                    Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(new Date(System.currentTimeMillis() - 60000)));
            schedules.recreateSchedule(path);
            assertEquals(0, alarmsOf("ER_State"));
            assertEquals(Messages.getString("Schedule.expired"), var("ER_State::NextScheduledRun"));

            // Clearing the end date lets recreateSchedule arm exactly one alarm again.
            WriteData.writeScheduleParameter("ER_State", Schedule.END_DATE, "");
            schedules.recreateSchedule(path);
            assertEquals(1, alarmsOf("ER_State"));

            // the web interface's suspend and resume forms
            WebInterface web = new WebInterface();
            // The suspend command must write RUN=false to the file, remove the alarm and show the
            // suspended status; resume writes true and re-arms one alarm.
            web.parseMessage("GET /x?command=suspendschedule&scheduletitle=ER_State HTTP/1.1");
            assertEquals("false", ReadData.getPar(path, Schedule.RUN));
            assertEquals(0, alarmsOf("ER_State"));
            assertEquals(Messages.getString("Schedule.suspended"), var("ER_State::NextScheduledRun"));
            web.parseMessage("GET /x?command=resumeschedule&scheduletitle=ER_State HTTP/1.1");
            assertEquals("true", ReadData.getPar(path, Schedule.RUN));
            assertEquals(1, alarmsOf("ER_State"));

            // a schedule saved as disabled is not armed
            WriteData.writeScheduleParameter("ER_State", Schedule.RUN, "false");
            schedules.recreateSchedule(path);
            assertEquals(0, alarmsOf("ER_State"));
            assertEquals(Messages.getString("Schedule.suspended"), var("ER_State::NextScheduledRun"));
        } finally {
            schedules.cancelSchedule(path);
            new File(path).delete();
        }
    }

    @Test
    public void monthlyScheduleWithoutRunMonthsRunsInNovemberAndDecember() {
        GregorianCalendar start = new GregorianCalendar();
        start.set(Calendar.DATE, 2);
        // Steps a month at a time from the 2nd of this month until the date is after now and in
        // November or December. On Dec 5 it goes from Dec 2 to Nov 2 next year; on Nov 1 it stops
        // at Nov 2.
        while (start.get(Calendar.MONTH) < Calendar.NOVEMBER || !start.after(new GregorianCalendar())) {
            start.add(Calendar.MONTH, 1);
        }
        Properties p = scheduleData("ER_CalcTask", "5", "1");
        // With no month filter, the run is expected in the start's own month, so November and
        // December must both be allowed by the calculator's default.
        p.remove(Schedule.RUN_MONTHS);
        p.setProperty(Schedule.RUN_DATES, "32");
        p.setProperty(Schedule.START_DATE, Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(start.getTime()));
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(new ScheduleCalculator().getNextRun(p));
        assertEquals(start.get(Calendar.MONTH), c.get(Calendar.MONTH));
    }

    @Test
    public void resumedScheduleEndingBeforeItsNextRunIsDisarmed() throws Exception {
        task("ER_EndTask", "TaskTypes.ECHO", "x");
        String path = schedule("ER_End", "ER_EndTask", "3", "1");
        Schedule schedules = new Schedule(app);
        try {
            // Armed first so that resumeSchedule has an existing alarm it must take away.
            schedules.recreateSchedule(path);
            assertEquals(1, alarmsOf("ER_End"));
            // The end date has passed before the resume, so resuming must leave no alarm and no
            // schedule object for the path, not re-arm.
            WriteData.writeScheduleParameter("ER_End", Schedule.END_DATE,
                    Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(new Date(System.currentTimeMillis() - 60000)));
            schedules.resumeSchedule(path);
            assertEquals(0, alarmsOf("ER_End"));
            assertTrue(Schedule.getScheduleObject(path) == null);
        } finally {
            schedules.cancelSchedule(path);
            new File(path).delete();
        }
    }

    @Test
    public void webFormSuspendsAScheduleWhoseTitleHoldsAnAmpersand() {
        task("ER_AmpTask", "TaskTypes.ECHO", "x");
        String path = schedule("ER_Save&Send", "ER_AmpTask", "3", "1");
        try {
            // The & in the title is sent as %26 so it is not read as a parameter separator; the
            // RUN flag in the file proves the right schedule was found.
            new WebInterface().parseMessage("GET /x?command=suspendschedule&scheduletitle=ER_Save%26Send HTTP/1.1");
            assertEquals("false", ReadData.getPar(path, Schedule.RUN));
        } finally {
            new File(path).delete();
        }
    }

    @Test
    public void stopRequestReachesOnlyItsTasksStoppers() {
        TaskStopper older = new TaskStopper(null, "ER_Stopped", "1");
        TaskStopper newer = new TaskStopper(null, "ER_Stopped", "2");
        TaskStopper other = new TaskStopper(null, "ER_Other", "1");
        // Newest and oldest are picked only among stoppers of the same title; the ER_Other stopper
        // does not count.
        assertTrue(TaskStopper.getNewestTaskStopper("ER_Stopped") == newer);
        assertTrue(TaskStopper.getOldestTaskStopper("ER_Stopped") == older);

        newer.continueTask(); // not paused: ignored
        assertEquals(TaskStopper.SHOULD_CONTINUE, newer.checkPoint());
        // The stop reaches only this stopper, so the older one of the same title and the other
        // title's stopper still continue.
        newer.stopTask();
        assertEquals(TaskStopper.SHOULD_STOP, newer.checkPoint());
        assertEquals(TaskStopper.SHOULD_CONTINUE, older.checkPoint());
        assertEquals(TaskStopper.SHOULD_CONTINUE, other.checkPoint());
    }

    @Test
    public void appendFilenameCodesStampBeforeTheExtension() {
        // The setting key itself is passed as the code; the none code and an unknown code both
        // leave the name as it is.
        String date = "AppendFilenameCode.APPEND_DATE";
        assertEquals("report.txt", AppendFilenameCode.appendToFilename("report.txt", "AppendFilenameCode.APPEND_NONE"));
        assertEquals("report.txt", AppendFilenameCode.appendToFilename("report.txt", "none"));
        // With an empty name the stamp is the whole result, here the date and time joined by an
        // underscore.
        assertTrue(AppendFilenameCode.appendToFilename("", "AppendFilenameCode.APPEND_DATE_TIME")
                .matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}"));
        // The default date stamp goes after an underscore between the base name and the extension.
        assertEquals("report_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt",
                AppendFilenameCode.appendToFilename("report.txt", date));

        // Overrides the date code's format with the literal D so results are fixed, and the
        // finally block removes the override.
        Properties formats = UtilityMethods.loadProperties(Paths.APPEND_FILENAME_SETTINGS_FILEPATH);
        formats.setProperty(date, "'D'");
        UtilityMethods.saveProperties(formats, Paths.APPEND_FILENAME_SETTINGS_FILEPATH, "APPEND_FILENAME");
        try {
            // Only a dot in the last path segment counts as an extension, so a/b.c/report gets the
            // stamp at the end, and a leading dot as in .profile is kept as part of the name.
            assertEquals("a/b.c/report_D.tar", AppendFilenameCode.appendToFilename("a/b.c/report.tar", date));
            assertEquals("a/b.c/report_D", AppendFilenameCode.appendToFilename("a/b.c/report", date));
            assertEquals(".profile_D", AppendFilenameCode.appendToFilename(".profile", date));
            assertEquals("D", AppendFilenameCode.appendToFilename("", date));
        } finally {
            formats.remove(date);
            UtilityMethods.saveProperties(formats, Paths.APPEND_FILENAME_SETTINGS_FILEPATH, "APPEND_FILENAME");
        }
    }

    @Test
    public void variableSyntaxEdgeCases() {
        UserVariable.setUserVariable("ER_Color", "red");
        UserVariable.setUserVariable("ER_Pointer", "Color");
        assertEquals("no variables here", GetVariables.parseVariables("no variables here"));
        // Two adjacent variables resolve on their own, and the text after the last one is kept.
        assertEquals("redred.txt", GetVariables.parseVariables("$%ER_Color%$$%ER_Color%$.txt"));
        // An unknown variable becomes empty text and the surrounding brackets stay.
        assertEquals("[]", GetVariables.parseVariables("[$%ER_Missing::Value%$]"));
        // nested: the inner name is resolved first, then the outer one
        assertEquals("red", GetVariables.parseVariables("$%ER_NEST-ER_Pointer-NESTEND%$"));
        assertEquals(new SimpleDateFormat("yyyy-MM").format(new Date()), GetVariables.parseVariables("$%DATE::YY-pp%$"));
        // an unknown option gives the error text naming the variable
        assertEquals(Messages.getString("GetVariables.invVarErrMsg") + " - DATEADD::dd",
                GetVariables.parseVariables("$%DATEADD::dd%$"));
    }

    @Test
    public void scheduledRunSkipsWithoutWifiAndNotifiesAFailure() throws Exception {
        task("ER_WifiFail", "TaskTypes.DELAY", "not a number"); // exits 100
        String path = schedule("ER_WifiSched", "ER_WifiFail", "0", "3600");
        AndroidWifi wifi = new AndroidWifi(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm intent as the runner gets it: the schedule title, and the scheduled time in
        // milliseconds as a string.
        Intent alarm = new Intent(app, ScheduleRunner.class)
                .putExtra("scheduleTitle", "ER_WifiSched")
                .putExtra("scheduleTimeMillis", Long.toString(System.currentTimeMillis()));
        ScheduleRunner runner = Robolectric.buildService(ScheduleRunner.class, alarm).create().get();
        // Put back to false in the finally block.
        wifi.setUseWifiOnly(true);
        try {
            new Schedule(app).recreateSchedule(path);
            // On a connected mobile network the run must skip the task, leaving no exit code but a
            // log line, yet still arm the next run and post no notification.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            runner.doSchedulerWork(alarm, app);
            assertEquals("", var("ER_WifiFail::ExitCode"));
            assertTrue(read(Log.act).contains("WIFI is not connected.  Will not run: ER_WifiFail"));
            assertEquals("next run armed all the same", 1, alarmsOf("ER_WifiSched"));
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

            // Over wifi the same alarm runs the task, so exit code 100 is stored on both the task
            // and the schedule and raises one notification naming the task and the code.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // A fresh scheduled time for the second delivery of the alarm.
            alarm.putExtra("scheduleTimeMillis", Long.toString(System.currentTimeMillis()));
            runner.doSchedulerWork(alarm, app);
            assertEquals("100", var("ER_WifiFail::ExitCode"));
            assertEquals("100", var("ER_WifiSched::LastScheduledRunExitCode"));
            List<Notification> shown = shadowOf(nm).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("ER_WifiFail", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Exit code = 100", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            wifi.setUseWifiOnly(false);
            new Schedule(app).cancelSchedule(path);
            new File(path).delete();
        }
    }

    @Test
    public void installIsPostedToTheConfiguredAddress() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A local server on a free port, since port 0 lets the system pick it, collects the
        // request body so the post can be read back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/post", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                // Reads until read returns -1 at end of stream.
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    body.write(buf, 0, n);
                }
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        File installs = new File(Paths.SETTINGS_FOLDER, "installs.jsd");
        // Deleted first so the record checked at the end can only come from this run.
        installs.delete();
        Registration reg = new Registration();
        try {
            // With no POST_DATA_URL setting, post returns 1 and sends nothing.
            assertEquals("no address set: nothing sent", 1, new PostData("mode=test").post());

            Properties engine = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);
            engine.setProperty("POST_DATA_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/post");
            UtilityMethods.saveProperties(engine, Paths.ENGINE_SETTINGS_FILEPATH, "ENGINE_SETTINGS");
            // Starts from not installed so the flag set by the INSTALL run can be seen.
            reg.setInstalled(false);
            new RegisterToWebsite(app, RegisterToWebsite.INSTALL).run();

            String sent = body.toString("UTF-8");
            // The body is form-encoded text led by mode=install and carrying the engine version,
            // and the same text must be saved in installs.jsd.
            assertTrue(sent, sent.startsWith("mode=install&"));
            assertTrue(sent, sent.contains("&version=" + Engine.getVersion() + "&"));
            assertTrue(reg.isInstalled());
            assertEquals(sent, read(installs).trim());
        } finally {
            server.stop(0);
            // Removes the address and clears the installed flag so later tests start from no
            // address set.
            Properties engine = UtilityMethods.loadProperties(Paths.ENGINE_SETTINGS_FILEPATH);
            engine.remove("POST_DATA_URL");
            UtilityMethods.saveProperties(engine, Paths.ENGINE_SETTINGS_FILEPATH, "ENGINE_SETTINGS");
            reg.setInstalled(false);
        }
    }
}
