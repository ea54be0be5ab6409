/*
 * Runs the array task types on CSV files seeded directly into Paths.VARIABLES_FOLDER by array().
 * Read results are checked through the variables the task publishes. For the loop types, an ECHO
 * task serves as the task to run, and the test counts its runs and searches its log for the
 * substituted row or cell values.
 */
package com.galbelor.engine.mods.array;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.mods.var.VariableUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The array types on CSV files in the variables folder (arrays named ARRAY--title--name). */
@RunWith(RobolectricTestRunner.class)
public class ArrayTasksTest {

    /**
     * fresh is called with the array name as well as the title, then the lines are written one per
     * line. The name is returned so it can be passed inline to write.
     */
    private static String array(String name, String... lines) throws Exception {
        fresh(name);
        Files.write(new File(Paths.VARIABLES_FOLDER, name).toPath(), Arrays.asList(lines));
        return name;
    }

    @Test
    public void arrayReadReadsARowOrACell() throws Exception {
        fresh("ArrRead");
        // The first row holds a quoted field "b;c", so the separator appears inside quotes. The
        // array is 2 rows by 2 columns.
        String name = array("ARRAY--ArrRead--Data", "a;\"b;c\"", "d;e");
        // The arguments are the array, row 1, column 1, mode "Read Row", separator ";", quote,
        // escape, 0 lines skipped and two flags.
        write(TaskTypes.ARRAY_READ, "ArrRead", name, "1", "1", "Read Row", ";", "\"", "\\", "0", "true", "false");

        assertEquals(0, run("ArrRead"));
        // Read Row publishes Column1..ColumnN for the chosen row. The quoted field comes back as
        // b;c, without its quotes.
        assertEquals("2 2 a|b;c", var("ArrRead", "TotalRows") + " " + var("ArrRead", "TotalColumns") + " "
                + var("ArrRead", "Column1") + "|" + var("ArrRead", "Column2"));

        // Rows and columns count from 1, so Read Cell at 2,2 gives "e".
        write(TaskTypes.ARRAY_READ, "ArrRead", name, "2", "2", "Read Cell", ";", "\"", "\\", "0", "true", "false");
        assertEquals(0, run("ArrRead"));
        assertEquals("2 2 e", var("ArrRead", "CurrentRow") + " " + var("ArrRead", "CurrentColumn") + " "
                + var("ArrRead", "CurrentCellValue"));

        // No file was written for this array name, so the run ends with exit 1.
        write(TaskTypes.ARRAY_READ, "ArrRead", "ARRAY--ArrRead--Missing", "1", "1", "Read Cell", ";", "\"", "\\", "0", "", "");
        assertEquals(1, run("ArrRead"));
    }

    @Test
    public void arrayLoopRunsTheTaskToRunForEachRowOrCell() throws Exception {
        fresh("ArrLoop");
        String name = array("ARRAY--ArrLoop--Data", "a;\"b;c\"", "d;e");
        fresh("ArrLoopEcho");
        // The echo text refers to ArrLoop's variables as $%title::name%$. Each run logs the values
        // as they stand at that point of the loop.
        write(TaskTypes.ECHO, "ArrLoopEcho", "[$%ArrLoop::CurrentRow-Column1%$] [$%ArrLoop::CurrentRow-Column2%$] "
                + "cell $%ArrLoop::CurrentCellValue%$");
        write(TaskTypes.ARRAY_LOOP, "ArrLoop", name, "ArrLoopEcho", "Loop By Row", ";", "", "", "0", "true", "false", "0");

        assertEquals(0, run("ArrLoop"));
        // Two rows give two runs of the echo task.
        assertEquals(2, runs("ArrLoopEcho"));
        String echoed = log("ArrLoopEcho");
        assertTrue(echoed, echoed.contains("[a] [b;c]") && echoed.contains("[d] [e]"));

        write(TaskTypes.ARRAY_LOOP, "ArrLoop", name, "ArrLoopEcho", "Loop By Cell", ";", "", "", "0", "true", "false", "0");
        assertEquals(0, run("ArrLoop"));
        // The run count is not reset between loops. The 4 cells add 4 runs to the earlier 2,
        // giving 6.
        assertEquals(6, runs("ArrLoopEcho"));
        echoed = log("ArrLoopEcho");
        assertTrue(echoed, echoed.contains("cell b;c") && echoed.contains("cell e"));
    }

    @Test
    public void arrayLoopWithoutALinesSkippedValueRunsEveryRow() throws Exception {
        fresh("ArrSkip", "ArrSkipEcho");
        write(TaskTypes.ECHO, "ArrSkipEcho", "row");
        // The lines-skipped field is "" instead of "0", and both single-column rows must still
        // run.
        write(TaskTypes.ARRAY_LOOP, "ArrSkip", array("ARRAY--ArrSkip--Data", "a", "b"), "ArrSkipEcho", "Loop By Row", ",", "", "", "", "true", "false", "0");

        assertEquals(0, run("ArrSkip"));
        assertEquals(2, runs("ArrSkipEcho"));
    }

    /** A column becomes the "#a^#b" file name list that COPY publishes, and that list becomes an array again. */
    @Test
    public void arrayToFilenamesAndBack() throws Exception {
        fresh("ArrNames", "ArrBack");
        String name = array("ARRAY--ArrNames--Data", "one.txt,1", "two.txt,2");
        // Column "1" of each row becomes one "#"-prefixed name. The names are joined by "^" into
        // the dynamic variable ArrNames::Files.
        write(TaskTypes.ARRAY_TO_FILENAMES, "ArrNames", name, "ArrNames::Files", "1", ",", "\"", "\\", "0", "true", "false");

        assertEquals(0, run("ArrNames"));
        assertEquals("#one.txt^#two.txt", var("ArrNames", "Files"));

        // The list is set directly to three names and written back into the same array file,
        // replacing its two old rows.
        VariableUtilities.setDynamicVariable("ArrNames::Files", "#x.txt^#y.txt^#z.txt");
        write(TaskTypes.FILENAMES_TO_ARRAY, "ArrBack", "ArrNames::Files", name, ",", "\"", "\\", "0", "true", "false");
        assertEquals(0, run("ArrBack"));
        assertEquals("3", var("ArrBack", "TotalRows"));
        // Each name is written quoted, one per row. TotalRows reports 3.
        assertEquals(Arrays.asList("\"x.txt\"", "\"y.txt\"", "\"z.txt\""),
                Files.readAllLines(new File(Paths.VARIABLES_FOLDER, name).toPath()));
    }
}
