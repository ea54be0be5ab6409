/*
 * Robolectric tests for scheduling tasks: creating a schedule from a task's menu, suspending and
 * resuming it from the schedule table, copying, renaming and deleting schedules, and running the
 * scheduled task by firing its alarm. Robolectric's shadow AlarmManager only records alarms, so
 * `alarm` looks a schedule's alarm up by the "scheduleTitle" extra of the intent saved in its
 * PendingIntent. `fire` sends that PendingIntent and drives the ScheduleRunner service by hand
 * from the intent the broadcast asked to start. `schedule` writes a schedule file directly, for
 * tests that do not go through the schedule window.
 */
package com.galbelor.gui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galbelor.AppUi;
import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.core.ScheduleRunner;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.gui.utils.WifiSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Before
    public void cleanEarlierRuns() {
        // The four folders the tests write into (tasks, schedules, variables, task logs) each go
        // through AppUi.clean with this class's name before every test.
        for (String folder : new String[]{Paths.TASKS_FOLDER, Paths.SCHEDULES_FOLDER, Paths.VARIABLES_FOLDER,
                Paths.TASKLOGS_FOLDER}) {
            AppUi.clean(folder, "ScheduleTest");
        }
    }

    /**
     * Returns null when no recorded alarm matches, which the tests use to prove that suspending,
     * renaming or deleting cancelled the alarm. An alarm whose saved intent lacks the extra gets
     * null from getStringExtra, and equals then gives false, so such alarms are skipped.
     */
    private static ScheduledAlarm alarm(String schedule) {
        // Under Robolectric this manager only records alarms; getScheduledAlarms below lists what
        // is pending.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (schedule.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("scheduleTitle"))) {
                return alarm;
            }
        }
        return null;
    }

    /** Lets the schedule's alarm go off: its broadcast starts the runner service. */
    private static ScheduleRunner fire(String schedule) throws Exception {
        // The schedule must have a pending alarm, or alarm() returns null and this line throws.
        // Sending the PendingIntent delivers its broadcast, and idling lets the receiver run.
        alarm(schedule).operation.send();
        AppUi.idle();
        // Robolectric does not really start services, so the intent the receiver passed to
        // startService is read back here and handed to buildService, which lets the runner see the
        // same extras.
        Intent run = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand takes flags 0 and start id 1; the service instance is returned so callers
        // can reach its system services, such as the notification manager.
        return Robolectric.buildService(ScheduleRunner.class, run).create().startCommand(0, 1).get();
    }

    /** A schedule every 2 seconds, all day, for the task, as the schedule window saves one. */
    private static void schedule(String title, String task, String type) {
        // Period "0" and frequency "2" match what the first test enters in the window (spinner
        // item 0, text "2"). The run-hours list holds every hour 0 through 23, each followed by a
        // comma, so the schedule may run at any hour.
        Properties props = new Properties();
        props.setProperty(Task.TASK_TITLE, task);
        props.setProperty(Task.TASK_TYPE, type);
        props.setProperty(Schedule.RUN, "true");
        props.setProperty(Schedule.PERIOD, "0");
        props.setProperty(Schedule.FREQUENCY, "2");
        props.setProperty(Schedule.RUN_HOURS, "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,");
        // The file is named after the schedule title, while Task.TASK_TITLE inside it names the
        // task to run, so the two can differ.
        WriteData.writeScheduleData(new File(Paths.SCHEDULES_FOLDER, title).getPath(), props);
    }

    @Test
    public void scheduleMadeForTaskIsListedSuspendedResumedAndItsAlarmRunsTheTask() throws Exception {
        // An ECHO task given "scheduled" as its argument, which the scheduled run is expected to
        // finish with exit code 0.
        AppUi.task(Paths.TASKS_FOLDER, "ScheduleTestEcho", "TaskTypes.ECHO", "scheduled");
        MainActivity main = AppUi.launch();
        main.findViewById(R.id.main_tasks_button).performClick();
        TaskTableActivity tasks = AppUi.follow(main, TaskTableActivity.class);
        // The task row's context menu item "New Schedule" opens the schedule window for that task.
        AppUi.menu((ListView) tasks.findViewById(R.id.core_task_table_listview), "ScheduleTestEcho", "New Schedule");
        ScheduleWindowActivity window = AppUi.follow(tasks, ScheduleWindowActivity.class);
        ((Spinner) window.findViewById(R.id.period_spinner)).setSelection(0);
        ((EditText) window.findViewById(R.id.frequency_text)).setText("2");
        // Idling after the click lets work queued on the main looper finish before the file and
        // alarm are checked.
        window.findViewById(R.id.schedule_save_button).performClick();
        AppUi.idle();

        // The schedule is looked up by the task's title, so saving from the window names the
        // schedule after its task.
        String file = ReadData.getScheduleFilepath("ScheduleTestEcho");
        assertEquals("ScheduleTestEcho", ReadData.getPar(file, Task.TASK_TITLE));
        assertEquals(ReadData.SCHEDULE_DATA_FORMAT_7, ReadData.getPar(file, ReadData.DATA_FORMAT));
        // The NextScheduledRun variable must equal the alarm's trigger time in the GUI display
        // format, so saving both set the alarm and recorded when it goes off.
        assertEquals(Schedule.GUI_DISPLAY_DATE_FORMAT.format(new Date(alarm("ScheduleTestEcho").triggerAtTime)),
                GetVariables.getTaskVariableValue("ScheduleTestEcho::NextScheduledRun"));

        main.findViewById(R.id.main_schedules_button).performClick();
        ScheduleTableActivity table = AppUi.follow(main, ScheduleTableActivity.class);
        ListView list = (ListView) table.findViewById(R.id.core_schedule_table_listview);
        // The box starts checked because the saved schedule has RUN "true"; unchecking it must set
        // RUN to "false", drop the alarm and set the variable to the suspended message.
        CheckBox enabled = (CheckBox) AppUi.row(list, "ScheduleTestEcho").findViewById(R.id.enable_schedule_checkbox);
        assertTrue(enabled.isChecked());
        enabled.performClick();
        assertEquals("false", ReadData.getPar(file, Schedule.RUN));
        assertNull(alarm("ScheduleTestEcho"));
        assertEquals(Messages.getString("Schedule.suspended"), GetVariables.getTaskVariableValue("ScheduleTestEcho::NextScheduledRun"));
        // The checkbox is read again from the list after the click, so the check reflects what the
        // table now shows.
        enabled = (CheckBox) AppUi.row(list, "ScheduleTestEcho").findViewById(R.id.enable_schedule_checkbox);
        assertFalse(enabled.isChecked());
        enabled.performClick();
        assertEquals("true", ReadData.getPar(file, Schedule.RUN));
        assertNotNull(alarm("ScheduleTestEcho"));

        // Firing runs the echo task. await polls until the last scheduled run's exit code variable
        // reads "0".
        fire("ScheduleTestEcho");
        AppUi.await("the scheduled run", () -> GetVariables.getTaskVariableValue("ScheduleTestEcho::LastScheduledRunExitCode").equals("0"));
        assertEquals("0", GetVariables.getTaskVariableValue("ScheduleTestEcho::ExitCode"));
        // The alarm is still pending after the run, so a scheduled run leaves the schedule armed
        // for its next time.
        assertNotNull(alarm("ScheduleTestEcho"));
    }

    @Test
    public void copiedAndRenamedSchedulesKeepTheirTask() throws Exception {
        // The schedule is named ScheduleTestFirst while its task is ScheduleTestTask, so the
        // checks below can tell the schedule's name from the task it runs.
        AppUi.task(Paths.TASKS_FOLDER, "ScheduleTestTask", "TaskTypes.ECHO", "copied");
        schedule("ScheduleTestFirst", "ScheduleTestTask", "TaskTypes.ECHO");
        MainActivity main = AppUi.launch();
        main.findViewById(R.id.main_schedules_button).performClick();
        ScheduleTableActivity table = AppUi.follow(main, ScheduleTableActivity.class);
        ListView list = (ListView) table.findViewById(R.id.core_schedule_table_listview);

        // Copy asks for the new schedule's name, and AppUi.answer supplies it; the copy must keep
        // the data format and the task title.
        AppUi.menu(list, "ScheduleTestFirst", "Copy");
        AppUi.answer("ScheduleTestSecond");
        String second = ReadData.getScheduleFilepath("ScheduleTestSecond");
        assertEquals(ReadData.SCHEDULE_DATA_FORMAT_7, ReadData.getPar(second, ReadData.DATA_FORMAT));
        assertEquals("ScheduleTestTask", ReadData.getPar(second, Task.TASK_TITLE));

        // Renaming must carry the task title into the renamed file, move the alarm from the old
        // title to the new one, and list the row under its new name.
        AppUi.menu(list, "ScheduleTestFirst", "Rename");
        AppUi.answer("ScheduleTestThird");
        assertEquals("ScheduleTestTask", ReadData.getPar(ReadData.getScheduleFilepath("ScheduleTestThird"), Task.TASK_TITLE));
        assertNull(alarm("ScheduleTestFirst"));
        assertNotNull(alarm("ScheduleTestThird"));
        assertNotNull(AppUi.row(list, "ScheduleTestThird"));

        // View Variables must open the variables file named after the task, not after the
        // schedule.
        AppUi.menu(list, "ScheduleTestThird", "View Variables");
        // Both paths pass through File.getPath so they are compared in the same form.
        assertEquals(new File(Paths.VARIABLES_FOLDER, "ScheduleTestTask").getPath(),
                new File(shadowOf(table).getNextStartedActivity().getStringExtra("filepath")).getPath());
    }

    @Test
    public void deletedScheduleLosesItsAlarm() throws Exception {
        AppUi.task(Paths.TASKS_FOLDER, "ScheduleTestGone", "TaskTypes.ECHO", "gone");
        // Here the schedule and its task share one name.
        schedule("ScheduleTestGone", "ScheduleTestGone", "TaskTypes.ECHO");
        MainActivity main = AppUi.launch();
        main.findViewById(R.id.main_schedules_button).performClick();
        ListView list = (ListView) AppUi.follow(main, ScheduleTableActivity.class).findViewById(R.id.core_schedule_table_listview);
        // The schedule file was written directly, yet an alarm exists by the time the table is
        // shown, so the app arms alarms for schedule files it finds.
        assertNotNull(alarm("ScheduleTestGone"));
        AppUi.menu(list, "ScheduleTestGone", "Delete");
        // The delete confirmation is answered with no text.
        AppUi.answer(null);
        // getScheduleFilepath returns "" when no schedule file exists for the title.
        assertEquals("", ReadData.getScheduleFilepath("ScheduleTestGone"));
        assertNull(alarm("ScheduleTestGone"));
    }

    /** The WIFI setting holds scheduled runs while Wi-Fi is down; a failed scheduled run notifies. */
    @Test
    public void wifiOnlyHoldsScheduledRunsAndFailedRunNotifies() throws Exception {
        // A DELAY task given "soon", which the notification check below expects to end with exit
        // code 100.
        AppUi.task(Paths.TASKS_FOLDER, "ScheduleTestFail", "TaskTypes.DELAY", "soon");
        schedule("ScheduleTestFail", "ScheduleTestFail", "TaskTypes.DELAY");
        MainActivity main = AppUi.launch();
        // Opens the Wi-Fi settings screen from the main menu; follow then picks up the started
        // WifiSettings activity.
        AppUi.mainMenu(main, 0, 2);
        CheckBox wifiOnly = (CheckBox) AppUi.follow(main, WifiSettings.class).findViewById(R.id.wifi_check);
        // Checking the box turns on the wifi-only setting; the finally block unchecks it so later
        // tests do not inherit it.
        wifiOnly.performClick();
        try {
            assertTrue(wifiOnly.isChecked());
            // This first firing happens before any Wi-Fi network is set, so the run must be held:
            // its task log says "WIFI is not connected" and ExitCode stays empty.
            fire("ScheduleTestFail");
            File taskLog = new File(Paths.TASKLOGS_FOLDER, "ScheduleTestFail");
            AppUi.await("the held run", () -> taskLog.exists()
                    && new String(Files.readAllBytes(taskLog.toPath()), "UTF-8").contains("WIFI is not connected"));
            assertEquals("", GetVariables.getTaskVariableValue("ScheduleTestFail::ExitCode"));

            ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Makes the shadow ConnectivityManager report a connected Wi-Fi network (subtype 0,
            // available), so the next firing is allowed to run.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The runner is kept so its NotificationManager can be inspected for the failure
            // notice.
            ScheduleRunner runner = fire("ScheduleTestFail");
            NotificationManager notifications = (NotificationManager) runner.getSystemService(Context.NOTIFICATION_SERVICE);
            AppUi.await("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Notification failed = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("ScheduleTestFail", shadowOf(failed).getContentTitle());
            // The notification's title is the task title and its text gives the exit code, here
            // 100.
            assertEquals("Exit code = 100", shadowOf(failed).getContentText());
        } finally {
            // Runs even when an assertion above fails, so the setting is always reset.
            wifiOnly.setChecked(false);
        }
    }
}
