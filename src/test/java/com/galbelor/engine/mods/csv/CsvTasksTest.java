/*
 * Runs the CSV task types against a real file in a temporary folder, plus one direct use of
 * CSVApi. The file has a header and a quoted value containing the ";" separator. rows() reads the
 * file back with opencsv using ';' and joins each row's fields with "|", so tests can compare
 * rewritten files as plain strings regardless of the quoting the task chose. Loop tests use ECHO
 * tasks as the tasks to run and check their run counts and logs.
 */
package com.galbelor.engine.mods.csv;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.TaskTypes;

import au.com.bytecode.opencsv.CSVReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CSV_READ, CSV_WRITE and CSV_LOOP on a ";" file with a header line and a quoted ";" in a value. */
@RunWith(RobolectricTestRunner.class)
public class CsvTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File csv() throws Exception {
        // newFile fails if the file already exists, so csv() can be called only once per test.
        File f = tmp.newFile("data.csv");
        Files.write(f.toPath(), Arrays.asList("name;city", "\"Smith; J\";Paris", "Doe;Rome"));
        return f;
    }

    private static List<String> rows(File f) throws Exception {
        List<String> rows = new ArrayList<>();
        try (CSVReader reader = new CSVReader(new FileReader(f), ';')) {
            // readNext returns null at the end of the file, which ends the loop.
            for (String[] row; (row = reader.readNext()) != null; ) {
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    @Test
    public void csvReadReadsARowOrACellAfterTheSkippedLines() throws Exception {
        fresh("CsvRead");
        File f = csv();
        // One skipped line drops the header, so row 1 is the first data row.
        write(TaskTypes.CSV_READ, "CsvRead", f.getPath(), "1", "1", CSVReadTask.READ_ROW, ";", "\"", "\\", "1", "true", "false");

        assertEquals(0, run("CsvRead"));
        // TotalRows is 2 because the skipped header is not counted.
        assertEquals("2 2 1", var("CsvRead", "TotalRows") + " " + var("CsvRead", "TotalColumns") + " " + var("CsvRead", "CurrentRow"));
        assertEquals("Smith; J|Paris", var("CsvRead", "Column1") + "|" + var("CsvRead", "Column2"));

        write(TaskTypes.CSV_READ, "CsvRead", f.getPath(), "2", "2", CSVReadTask.READ_CELL, ";", "\"", "\\", "1", "true", "false");
        assertEquals(0, run("CsvRead"));
        assertEquals("Rome", var("CsvRead", "CurrentCellValue"));

        // The file does not exist, so the run ends with exit 1.
        write(TaskTypes.CSV_READ, "CsvRead", new File(tmp.getRoot(), "none.csv").getPath(), "1", "1",
                CSVReadTask.READ_CELL, ";", "\"", "\\", "1", "true", "false");
        assertEquals(1, run("CsvRead"));
    }

    @Test
    public void csvWriteRewritesACellOrARowInTheFilesOwnDialect() throws Exception {
        fresh("CsvWrite");
        File f = csv();
        // Row 1 after the skipped header is the Smith row. Column 2 is its city.
        write(TaskTypes.CSV_WRITE, "CsvWrite", f.getPath(), "1", "2", CSVWriteTask.WRITE_CELL, ";", "\"", "\\", "1", "true", "false",
                "Lyon");
        assertEquals(0, run("CsvWrite"));
        assertEquals("Lyon", var("CsvWrite", "CurrentCellValue"));
        // "Smith; J" still reads back as one field, so the rewrite kept the quoting that the ";"
        // inside it needs.
        assertEquals(Arrays.asList("name|city", "Smith; J|Lyon", "Doe|Rome"), rows(f));

        // The row text "Roe;Oslo" is split on the separator into two fields and replaces the Doe
        // row.
        write(TaskTypes.CSV_WRITE, "CsvWrite", f.getPath(), "2", "1", CSVWriteTask.WRITE_ROW, ";", "\"", "\\", "1", "true", "false",
                "Roe;Oslo");
        assertEquals(0, run("CsvWrite"));
        assertEquals(Arrays.asList("name|city", "Smith; J|Lyon", "Roe|Oslo"), rows(f));
    }

    /** A cell past the end of a short row is not written, and the rows are all kept. */
    @Test
    public void csvWriteToAShortRowKeepsTheFile() throws Exception {
        fresh("CsvWrite");
        File f = tmp.newFile("short.csv");
        // The "Doe" row has only one field, so it has no column 2.
        Files.write(f.toPath(), Arrays.asList("name;city", "Smith;Paris", "Doe", "Roe;Oslo"));
        write(TaskTypes.CSV_WRITE, "CsvWrite", f.getPath(), "2", "2", CSVWriteTask.WRITE_CELL, ";", "\"", "\\", "1", "true", "false",
                "Lyon");
        // The exit code is not checked; only the unchanged rows are.
        run("CsvWrite");
        assertEquals(Arrays.asList("name|city", "Smith|Paris", "Doe", "Roe|Oslo"), rows(f));
    }

    /** A row added as fields is in the file's own dialect; a row rewrite waits for an edit that holds the file. */
    @Test
    public void csvApiEditsKeepTheDialectAndWaitForEachOther() throws Exception {
        File f = csv();
        // No task file is involved here; the file is edited through CSVApi directly.
        CSVApi api = new CSVApi(f);
        api.setSeperatorCharacter(';');
        // "Roe, R" contains a comma, which is not the separator set above, so it must read back as
        // a single field.
        api.AddRow(new String[]{"Roe, R", "Oslo"});
        assertEquals(Arrays.asList("name|city", "Smith; J|Paris", "Doe|Rome", "Roe, R|Oslo"), rows(f));

        // Row 3, counting the header as row 1, is the Doe line, which is index 2 of rows().
        Thread rewrite = new Thread(() -> api.setRowString(3, "Poe;Lima"));
        // While this thread holds api's monitor, the rewrite must not touch the file. The check
        // inside the block expects the Doe row unchanged after waiting up to a second.
        synchronized (api) {
            rewrite.start();
            rewrite.join(1000);
            assertEquals("Doe|Rome", rows(f).get(2));
        }
        // Once the monitor is released the rewrite is given up to ten seconds to finish.
        rewrite.join(10000);
        assertEquals("Poe|Lima", rows(f).get(2));
    }

    /** One run of the task to run per row, each seeing that row's variables; by cell "A|B" runs both per cell. */
    @Test
    public void csvLoopRunsTheTaskToRunForEachRowOrCell() throws Exception {
        fresh("CsvLoop");
        File f = csv();
        fresh("CsvLoopEcho");
        write(TaskTypes.ECHO, "CsvLoopEcho", "row $%CsvLoop::CurrentRow%$ = [$%CsvLoop::CurrentRow-Column1%$] [$%CsvLoop::CurrentRow-Column2%$]");
        // LOOP_BY_ROW with one skipped line runs the echo task once for each of the 2 data rows.
        write(TaskTypes.CSV_LOOP, "CsvLoop", f.getPath(), "CsvLoopEcho", CSVLoopTask.LOOP_BY_ROW, ";", "", "", "1", "true", "false", "0");

        assertEquals(0, run("CsvLoop"));
        assertEquals(2, runs("CsvLoopEcho"));
        String echoed = log("CsvLoopEcho");
        assertTrue(echoed, echoed.contains("row 1 = [Smith; J] [Paris]") && echoed.contains("row 2 = [Doe] [Rome]"));

        fresh("CsvLoopA", "CsvLoopB");
        write(TaskTypes.ECHO, "CsvLoopA", "a");
        write(TaskTypes.ECHO, "CsvLoopB", "b");
        // With lines skipped "", the header is looped too. That gives 3 rows × 2 columns = 6
        // cells, each running both tasks, so each task runs 6 times and the loop ends on row 3,
        // column 2.
        write(TaskTypes.CSV_LOOP, "CsvLoop", f.getPath(), "CsvLoopA|CsvLoopB", CSVLoopTask.LOOP_BY_CELL, ";", "", "", "", "true", "false", "0");
        assertEquals(0, run("CsvLoop"));
        assertEquals("6 6 3 2", runs("CsvLoopA") + " " + runs("CsvLoopB") + " " + var("CsvLoop", "CurrentRow") + " "
                + var("CsvLoop", "CurrentColumn"));
    }
}
