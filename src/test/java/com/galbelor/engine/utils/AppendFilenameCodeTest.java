/*
 * Tests AppendFilenameCode.appendToFilename, which adds a date or date-time stamp to a name
 * according to the code string the editors save.
 */
package com.galbelor.engine.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The append-filename codes the editors save: none, date, date-time. */
public class AppendFilenameCodeTest {

    @Test
    public void stampGoesBeforeTheExtensionOfTheLastPathElement() {
        // The expected date uses the same "yyyy-MM-dd" pattern; a run across midnight could see
        // two different dates.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("report.txt", AppendFilenameCode.appendToFilename("report.txt", "AppendFilenameCode.APPEND_NONE"));
        // An empty code acts like APPEND_NONE and leaves the name as it is.
        assertEquals("report.txt", AppendFilenameCode.appendToFilename("report.txt", ""));
        assertEquals("report_" + date + ".txt", AppendFilenameCode.appendToFilename("report.txt", "AppendFilenameCode.APPEND_DATE"));
        // A name with no extension gets the stamp at the end.
        assertEquals("Backup_" + date, AppendFilenameCode.appendToFilename("Backup", "AppendFilenameCode.APPEND_DATE"));
        // The dot in the folder "dir.d" is not taken as an extension, because only the last path
        // element is examined.
        assertEquals("dir.d/log_" + date, AppendFilenameCode.appendToFilename("dir.d/log", "AppendFilenameCode.APPEND_DATE"));
        // A leading dot does not start an extension, so ".profile" keeps its whole name before the
        // stamp.
        assertEquals(".profile_" + date, AppendFilenameCode.appendToFilename(".profile", "AppendFilenameCode.APPEND_DATE"));
        // an empty name (a subfolder to make) is the stamp alone
        assertEquals(date, AppendFilenameCode.appendToFilename("", "AppendFilenameCode.APPEND_DATE"));
        String stamped = AppendFilenameCode.appendToFilename("a.zip", "AppendFilenameCode.APPEND_DATE_TIME");
        // The time part is three two-digit fields joined by "-", between the date and the
        // extension.
        assertEquals(stamped, true, stamped.matches("a_" + date + "_\\d\\d-\\d\\d-\\d\\d\\.zip"));
    }
}
