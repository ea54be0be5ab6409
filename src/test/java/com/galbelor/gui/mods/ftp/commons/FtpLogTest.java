/*
 * Checks the FTP log screen against a file written straight into the FTP log folder and against
 * the stored maximum log size. One test writes a two-line log and checks how the second line is
 * split into a row. The other picks a size, confirms FtpLogger reads it back, and opens a new
 * screen to see it still selected. In the code, the spinner with id ftp_log_size_spinner lists log
 * files, and the one with id ftp_log_name_spinner lists sizes.
 */
package com.galbelor.gui.mods.ftp.commons;

import static com.galbelor.gui.mods.ftp.commons.UiSteps.select;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpLogTest {

    /** The FTP log picked in the log spinner shows one row per "|*|"-separated transfer line. */
    @Test
    public void showsTheRowsOfThePickedLog() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // A timestamped title keeps this log file apart from others in the folder.
        String title = "FtpLogTest" + System.currentTimeMillis();
        new File(Paths.FTPLOGS_FOLDER).mkdirs();
        // Each line has six fields separated by |*|: direction, source path, target path, modified
        // date, transfer date and size. The second line's fields are what the second row must
        // show, in that order.
        Files.write(new File(Paths.FTPLOGS_FOLDER, title).toPath(),
                ("Put|*|/sdcard/a.txt|*|/in/a.txt|*|Jan 2, 2024 10:00:00 AM|*|Jan 2, 2024 10:05:00 AM|*|120\n"
                        + "Get|*|/out/b.txt|*|/sdcard/b.txt|*|Jan 3, 2024 9:00:00 AM|*|Jan 3, 2024 9:01:00 AM|*|2048\n")
                        .getBytes(StandardCharsets.UTF_8));

        FtpLog screen = Robolectric.buildActivity(FtpLog.class).setup().get();
        // The log file is picked by its title, and idling lets the list fill.
        select((Spinner) screen.findViewById(R.id.ftp_log_size_spinner), title);
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = (ListView) screen.findViewById(R.id.mods_ftp_ftplog_listview);
        // Two lines in the file give two rows, one per line.
        assertEquals(2, rows.getAdapter().getCount());
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("Get", text(second, R.id.put_or_get_textview));
        assertEquals("/out/b.txt", text(second, R.id.source_path_textview));
        assertEquals("/sdcard/b.txt", text(second, R.id.target_path_textview));
        assertEquals("Jan 3, 2024 9:00:00 AM", text(second, R.id.modified_date_textview));
        assertEquals("Jan 3, 2024 9:01:00 AM", text(second, R.id.transfer_date_textview));
        assertEquals("2048", text(second, R.id.transfer_size_textview));
    }

    /** The size spinner shows the stored maximum size and keeps it until another is picked. */
    @Test
    public void sizeSpinnerShowsAndKeepsTheStoredSize() {
        Messages.init(RuntimeEnvironment.getApplication());
        FtpLog screen = Robolectric.buildActivity(FtpLog.class).setup().get();
        // Picking 200000 stores it where FtpLogger reads the maximum, which the logger below
        // confirms.
        select((Spinner) screen.findViewById(R.id.ftp_log_name_spinner), "200000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200000, new FtpLogger("").getMaxFtpLogSize());

        // A fresh screen shows the stored value selected, and opening it leaves the stored size
        // unchanged.
        FtpLog again = Robolectric.buildActivity(FtpLog.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200000", ((Spinner) again.findViewById(R.id.ftp_log_name_spinner)).getSelectedItem());
        assertEquals(200000, new FtpLogger("").getMaxFtpLogSize());
    }

    /**
     * Reads the text of one TextView in a log row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
