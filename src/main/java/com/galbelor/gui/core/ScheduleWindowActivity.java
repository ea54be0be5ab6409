/*
 * Builds a form from a schedule's stored properties, or from defaults for a new one, and writes
 * the form back on save. onCreate loads props and then fills each text field, spinner and
 * check-box grid; each grid holds one CheckBox per value, with the value as its tag. save checks
 * the title and numbers, copies every widget into props, writes the file and has Schedule recreate
 * the schedule from that path, then closes the screen. Keys the form does not show survive only
 * when editing, because only then does props come from the file.
 */
package com.galbelor.gui.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.core.WriteData;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.UtilityMethodsGui;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Creates or edits one schedule file for the task in the extras "tasktitle" and "tasktype". With
 * "editing" the file at "path" is changed; otherwise a new file named by the schedule title is
 * made in SCHEDULES_FOLDER ("path" is then "" or the task's own file and is not written).
 */
public class ScheduleWindowActivity extends AppCompatActivity {

    // Positions are the Schedule.PERIOD values 0-5.
    private static final String[] PERIODS = {"Seconds", "Minutes", "Hours", "Days", "Weeks", "Months"};
    // Schedule.RUN_DAYS values 1 = Sunday to 7 = Saturday.
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    // Schedule.RUN_WEEKS values 1-5, the weeks of the month.
    private static final String[] WEEKS = {"1st", "2nd", "3rd", "4th", "5th"};
    // Schedule.RUN_MONTHS values 0 = January to 11.
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
            "Nov", "Dec"};
    /**
     * Same order as WEEKS_OF_YEAR_KEYS: the spinner position indexes both arrays, so the label
     * shown and the key stored stay paired.
     */
    private static final String[] WEEKS_OF_YEAR = {"All weeks", "Even weeks", "Odd weeks"};
    private static final String[] WEEKS_OF_YEAR_KEYS = {Schedule.ALL_WEEKS_OF_YEAR, Schedule.EVEN_WEEKS_OF_YEAR,
            Schedule.ODD_WEEKS_OF_YEAR};

    private String taskTitle;
    private String taskType;
    private String path;
    /**
     * Decides which file save writes and whether the title is checked for use.
     */
    private boolean editing;
    /**
     * The properties that save writes; onCreate reads the form's starting values from it.
     */
    private Properties props;

    private EditText titleText;
    private CheckBox enabledCheck;
    private EditText frequencyText;
    private Spinner periodBox;
    private EditText hourText;
    private EditText minuteText;
    private GridLayout hoursGrid;
    private GridLayout daysGrid;
    private GridLayout weeksGrid;
    private Spinner weeksOfYearBox;
    private GridLayout monthsGrid;
    private Spinner runDateBox;
    private EditText startDateText;
    private EditText endDateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below.
        setContentView(R.layout.core_schedule_window_activity);
        Bundle extras = getIntent().getExtras();
        taskTitle = extras.getString("tasktitle");
        taskType = extras.getString("tasktype");
        path = extras.getString("path");
        editing = extras.getBoolean("editing");
        // Editing keeps the keys this screen does not show (comment, run information).
        props = editing ? UtilityMethods.loadProperties(path) : new Properties();

        ((TextView) findViewById(R.id.schedule_task_textview)).setText(
                "Task: " + taskTitle + " (" + Messages.getString(taskType) + ")");
        titleText = (EditText) findViewById(R.id.schedule_title_text);
        // The schedule title is its file name; an existing one is renamed from the schedule table.
        titleText.setText(editing ? new File(path).getName() : taskTitle);
        // Locked while editing, because save then writes to path and ignores the title box.
        titleText.setEnabled(!editing);
        enabledCheck = (CheckBox) findViewById(R.id.schedule_enabled_check);
        // Boolean.valueOf turns anything but "true" (in any case) into false; a new schedule
        // starts enabled.
        enabledCheck.setChecked(Boolean.valueOf(props.getProperty(Schedule.RUN, "true")));
        frequencyText = (EditText) findViewById(R.id.frequency_text);
        frequencyText.setText(props.getProperty(Schedule.FREQUENCY, "1"));
        // A new schedule opens as frequency 1 of period 3 (Days) at hour 1, minute 0.
        periodBox = spinner(R.id.period_spinner, PERIODS, Integer.parseInt(props.getProperty(Schedule.PERIOD, "3")));
        hourText = (EditText) findViewById(R.id.hour_text);
        hourText.setText(props.getProperty(Schedule.HOUR, "1"));
        minuteText = (EditText) findViewById(R.id.minute_text);
        minuteText.setText(props.getProperty(Schedule.MINUTE, "0"));

        // Hour boxes are tagged 0 to 23, and all of them are checked for a new schedule; day boxes
        // start at tag 1 and month boxes at tag 0.
        hoursGrid = checks(R.id.run_hours_grid, numbers(0, 23), 0, props.getProperty(Schedule.RUN_HOURS,
                "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23"));
        daysGrid = checks(R.id.run_days_grid, DAYS, 1, props.getProperty(Schedule.RUN_DAYS, "1,2,3,4,5,6,7"));
        weeksGrid = checks(R.id.run_weeks_grid, WEEKS, 1, props.getProperty(Schedule.RUN_WEEKS, "1,2,3,4,5"));
        // indexOf gives -1 for a missing or unknown key, and Math.max turns that into 0, All
        // weeks.
        weeksOfYearBox = spinner(R.id.run_weeks_of_year_spinner, WEEKS_OF_YEAR, Math.max(0,
                Arrays.asList(WEEKS_OF_YEAR_KEYS).indexOf(props.getProperty(Schedule.RUN_WEEKS_OF_YEAR, ""))));
        monthsGrid = checks(R.id.run_months_grid, MONTHS, 0, props.getProperty(Schedule.RUN_MONTHS,
                "0,1,2,3,4,5,6,7,8,9,10,11"));
        // Items 1-31 and the last day of the month, stored as 32; only the first date is used.
        String[] dates = numbers(1, 32);
        dates[31] = "Last day";
        // A stored value of "32,5," gives "32" from split, which is position 31, the Last day
        // item.
        runDateBox = spinner(R.id.run_date_spinner, dates,
                Integer.parseInt(props.getProperty(Schedule.RUN_DATES, "1").split(",")[0]) - 1);

        startDateText = (EditText) findViewById(R.id.start_date_text);
        String now = Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(new Date());
        // A new schedule starts now; an edited one without START_DATE shows an empty field rather
        // than today.
        startDateText.setText(props.getProperty(Schedule.START_DATE, editing ? "" : now));
        endDateText = (EditText) findViewById(R.id.end_date_text);
        endDateText.setText(props.getProperty(Schedule.END_DATE, ""));
        // The hint shows today's date in the format that save accepts.
        endDateText.setHint(now);
    }

    private static String[] numbers(int from, int to) {
        // Both from and to are included: numbers(1, 32) gives 32 items, "1" to "32".
        String[] items = new String[to - from + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = Integer.toString(from + i);
        }
        return items;
    }

    private Spinner spinner(int id, String[] items, int selection) {
        Spinner box = (Spinner) findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        box.setAdapter(adapter);
        // selection is a position in items, so the caller must turn a stored value into a 0-based
        // position first.
        box.setSelection(selection);
        return box;
    }

    /**
     * Fills the grid with one CheckBox per label, valued first, first + 1, ...; the values in the
     * comma list are checked.
     */
    private GridLayout checks(int id, String[] labels, int first, String list) {
        GridLayout grid = (GridLayout) findViewById(id);
        // The stored list ends in a comma, e.g. "1,2,", and String.split drops the trailing empty
        // string, giving ["1", "2"].
        List<String> values = Arrays.asList(list.split(","));
        for (int i = 0; i < labels.length; i++) {
            CheckBox check = new CheckBox(this);
            check.setText(labels[i]);
            check.setTag(Integer.toString(first + i));
            // The tag is the value as a String, so contains compares it by equals against the
            // split list.
            check.setChecked(values.contains(check.getTag()));
            grid.addView(check);
        }
        return grid;
    }

    /**
     * The values of the checked boxes as a comma list ending in a comma, e.g. "1,2,3,".
     */
    private String checked(GridLayout grid) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox check = (CheckBox) grid.getChildAt(i);
            if (check.isChecked()) {
                list.append(check.getTag()).append(',');
            }
        }
        // With no box checked the result is "", and save stores it as is.
        return list.toString();
    }

    public void save(View view) {
        String title = titleText.getText().toString();
        // When editing, the existing path is rewritten in place; a new schedule goes straight into
        // SCHEDULES_FOLDER, not into a subfolder.
        File file = editing ? new File(path) : new File(Paths.SCHEDULES_FOLDER, title);
        // Schedules are found by file name anywhere under SCHEDULES_FOLDER, so a new title must be
        // unused there.
        if (!editing) {
            // Only a new title is validated; a failed check returns without writing anything.
            if (!UtilityMethodsGui.checkValidTitle(this, title, file.getPath(), true)) {
                return;
            }
            // A non-empty path means another schedule already uses this title.
            if (!ReadData.getScheduleFilepath(title).equals("")) {
                Toast.makeText(this, "Schedule title already exists", Toast.LENGTH_LONG).show();
                return;
            }
        }
        String startDate = startDateText.getText().toString().trim();
        String endDate = endDateText.getText().toString().trim();
        int frequency;
        int hour;
        int minute;
        try {
            // A field that does not parse, a value past the checked limits or a date the format
            // rejects all land in the catch, which shows one message and saves nothing.
            frequency = Integer.parseInt(frequencyText.getText().toString());
            hour = Integer.parseInt(hourText.getText().toString());
            minute = Integer.parseInt(minuteText.getText().toString());
            // A frequency of 0 would never move the next run forward.
            if (frequency < 1 || hour > 23 || minute > 59) {
                // Thrown only to reach the shared catch and its message.
                throw new NumberFormatException();
            }
            // An empty date is allowed and skips the parse; the parsed Date is discarded and the
            // text is what gets stored.
            if (startDate.length() > 0) {
                Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.parse(startDate);
            }
            if (endDate.length() > 0) {
                Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.parse(endDate);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Frequency must be 1 or more, hour 0-23, minute 0-59, dates like "
                    + Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.format(new Date()), Toast.LENGTH_LONG).show();
            return;
        }

        // These two keys tie the schedule file to its task.
        props.setProperty("Task.TASK_TITLE", taskTitle);
        props.setProperty("Task.TASK_TYPE", taskType);
        props.setProperty(Schedule.RUN, Boolean.toString(enabledCheck.isChecked()));
        // The spinner position is stored as the PERIOD value, so PERIODS must keep its order.
        props.setProperty(Schedule.PERIOD, Integer.toString(periodBox.getSelectedItemPosition()));
        props.setProperty(Schedule.FREQUENCY, Integer.toString(frequency));
        props.setProperty(Schedule.HOUR, Integer.toString(hour));
        props.setProperty(Schedule.MINUTE, Integer.toString(minute));
        props.setProperty(Schedule.RUN_HOURS, checked(hoursGrid));
        props.setProperty(Schedule.RUN_DAYS, checked(daysGrid));
        props.setProperty(Schedule.RUN_WEEKS, checked(weeksGrid));
        props.setProperty(Schedule.RUN_WEEKS_OF_YEAR, WEEKS_OF_YEAR_KEYS[weeksOfYearBox.getSelectedItemPosition()]);
        props.setProperty(Schedule.RUN_MONTHS, checked(monthsGrid));
        // Position plus one: item 15 is at position 14 and stores "15", and Last day at position
        // 31 stores "32".
        props.setProperty(Schedule.RUN_DATES, Integer.toString(runDateBox.getSelectedItemPosition() + 1));
        props.setProperty(Schedule.START_DATE, startDate);
        props.setProperty(Schedule.END_DATE, endDate);
        WriteData.writeScheduleData(file.getPath(), props);
        // recreateSchedule is handed the path just written, so the write has to come first.
        new Schedule(this).recreateSchedule(file.getPath());
        Toast.makeText(this, "Saved Schedule", Toast.LENGTH_SHORT).show();
        // finish returns to the screen that opened this one.
        finish();
    }

    public void help(View view) {
        // Opens the help for the ScheduleWindow key.
        new HelpFile("ScheduleWindow", this);
    }
}
