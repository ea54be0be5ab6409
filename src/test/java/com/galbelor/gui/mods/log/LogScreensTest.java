/*
 * Robolectric tests of the log screens. LogViewer shows the task log file named by its "filepath"
 * extra: the first test writes a file under Paths.TASKLOGS_FOLDER, opens the viewer, appends and
 * refreshes, then clears. LogfileDialog stores settings through the static Log accessors: the
 * second test changes every field, saves, reopens the dialog to see the values again, and puts the
 * original values back in finally, so later tests see unchanged settings.
 */
package com.galbelor.gui.mods.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {

    /** A task's log, opened as the task table's View Task Log does: shown, refreshed, cleared. */
    @Test
    public void logViewerShowsRefreshesAndClearsATaskLog() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        File log = new File(Paths.TASKLOGS_FOLDER, "LogScreensTask");
        // Writing without append drops whatever an earlier run left in the file, so only "first
        // line" is expected.
        write(log, "first line\n", false);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogViewer.class)
                .putExtra("filepath", Paths.TASKLOGS_FOLDER + "/" + "LogScreensTask");
        // setup() runs the activity through create, start and resume, and idling the main looper
        // lets work it posted finish before the text is read.
        LogViewer viewer = Robolectric.buildActivity(LogViewer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView area = viewer.findViewById(R.id.log_area);
        assertEquals("LogScreensTask", ((Spinner) viewer.findViewById(R.id.log_selection_spinner)).getSelectedItem());
        // The file holds "\n", but the expected text ends the line with Paths.line, so the viewer
        // rebuilds the text line by line.
        assertEquals("first line" + Paths.line, area.getText().toString());

        // This append keeps the first line, so Refresh must re-read the whole file to show both
        // lines.
        write(log, "second line\n", true);
        viewer.findViewById(R.id.refresh_button).performClick();
        assertEquals("first line" + Paths.line + "second line" + Paths.line, area.getText().toString());

        viewer.findViewById(R.id.clear_button).performClick();
        // Clear must empty the file on disk (length 0) as well as the text area.
        assertEquals(0, log.length());
        assertEquals("", area.getText().toString());
    }

    /** Main menu / Logs / Log settings: the choices are stored and shown again. */
    @Test
    public void logSettingsAreSavedAndShownAgain() {
        // Current stored values are read before anything changes, so the finally block can restore
        // them.
        int maxSize = Log.getStoredMaxLogSize();
        int trimSize = Log.getStoredTrimLogSize();
        boolean delTaskLog = Log.isDelTaskLog();
        String dateFormat = Log.getDateFormat();
        try {
            LogfileDialog dialog = Robolectric.buildActivity(LogfileDialog.class).setup().get();
            ((Spinner) dialog.findViewById(R.id.max_log_size_spinner)).setSelection(1);
            ((Spinner) dialog.findViewById(R.id.trimmed_size_spinner)).setSelection(1);
            ((CheckBox) dialog.findViewById(R.id.delete_log_checkbox)).setChecked(!delTaskLog);
            ((EditText) dialog.findViewById(R.id.logging_date_format_text)).setText("yyyy-MM-dd HH:mm");
            // The handler is called directly with a null view, as a button click would call it,
            // and it is expected to finish the activity.
            dialog.save(null);
            assertTrue(dialog.isFinishing());
            // Spinner index 1 is expected to map to 400000 for the maximum size and 25 for the
            // trim size. The checkbox was set to the opposite of the stored value, so the change
            // shows either way.
            assertEquals(400000, Log.getStoredMaxLogSize());
            assertEquals(25, Log.getStoredTrimLogSize());
            assertEquals(!delTaskLog, Log.isDelTaskLog());
            assertEquals("yyyy-MM-dd HH:mm", Log.getDateFormat());

            // A second instance must load the stored values, which proves they were saved rather
            // than kept in the first instance's fields.
            LogfileDialog again = Robolectric.buildActivity(LogfileDialog.class).setup().get();
            // Selected items are compared with strings, so the spinners hold the sizes as text.
            assertEquals("400000", ((Spinner) again.findViewById(R.id.max_log_size_spinner)).getSelectedItem());
            assertEquals("25", ((Spinner) again.findViewById(R.id.trimmed_size_spinner)).getSelectedItem());
            assertEquals(!delTaskLog, ((CheckBox) again.findViewById(R.id.delete_log_checkbox)).isChecked());
            assertEquals("yyyy-MM-dd HH:mm", ((EditText) again.findViewById(R.id.logging_date_format_text)).getText().toString());
        } finally {
            Log.setMaxLogSize(maxSize);
            Log.setTrimLogSize(trimSize);
            Log.setDelTaskLog(delTaskLog);
            Log.setDateFormat(dateFormat);
        }
    }

    /**
     * The parent folder may not exist yet in the test sandbox. Closing the writer flushes the text
     * before the viewer reads the file.
     */
    private static void write(File file, String text, boolean append) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file, append)) {
            out.write(text);
        }
    }
}
