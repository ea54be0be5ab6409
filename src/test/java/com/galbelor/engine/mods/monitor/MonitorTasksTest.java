/*
 * Runs the folder monitor, loop, change and log monitor task types against files made in a
 * temporary folder. Each task under test names a DIRECTORY_MAKE task built by hitTask, which
 * creates hits/<variable value>. Listing hits afterwards shows how often that task ran and with
 * which values. hitTask must be called before hits(), since it sets the folder that hits() lists.
 * The asserted exit code is -100 when a monitor ran its task and 0 when it found nothing new.
 */
package com.galbelor.engine.mods.monitor;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * The monitor and loop types run from task files; each names a DIRECTORY_MAKE task to run whose
 * path holds the monitor's variables, so the folder it makes shows that it ran and what it saw.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTasksTest {
    /**
     * Criterion keys for sort order and sort type, passed as plain text parameters.
     */
    private static final String ASC = "VariablesTask.ASCENDING_ORDER";
    private static final String BY_NAME = "FileListSorter.SORT_BY_NAME";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Folder that the last hitTask aimed its DIRECTORY_MAKE at; each call sets it again.
     */
    private File hits;

    /**
     * Names ending in / become folders; other names become files of 3000 bytes when they start
     * with big and 10 bytes otherwise, so size filters can tell them apart.
     */
    private File files(String dir, String... names) throws IOException {
        File d = tmp.newFolder(dir);
        for (String name : names) {
            File f = new File(d, name);
            if (name.endsWith("/")) {
                f.mkdirs();
            } else {
                Files.write(f.toPath(), new byte[name.startsWith("big") ? 3000 : 10]);
            }
        }
        return d;
    }

    /** A DIRECTORY_MAKE task making hits/<value of the variable>. */
    private String hitTask(String title, String variable) {
        fresh(title);
        hits = new File(tmp.getRoot(), "hits");
        // The $%variable%$ reference expands when the hit task runs, so the folder it makes is
        // named after that value.
        write(TaskTypes.DIRECTORY_MAKE, title, hits.getPath() + "/$%" + variable + "%$");
        return title;
    }

    private String[] hits() {
        String[] names = hits.list();
        // Sorting keeps the assertions independent of the order in which the file system lists
        // names.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void directoryMonitorRunsItsTaskWhenMatchingFilesAreNewOrChanged() throws Exception {
        fresh("MonDir");
        // Deletes dirMonitor_MonDir.jsd from the settings folder before the first run, which then
        // counts a.txt as new.
        new File(Paths.SETTINGS_FOLDER, "dirMonitor_MonDir.jsd").delete();
        File dir = files("dir", "a.txt", "b.log");
        write(TaskTypes.DIRECTORY_MONITOR, "MonDir", dir.getPath(), "*.txt", "false",
                hitTask("MonDirHit", "MonDir::FileName"), "", "");

        // Only a.txt matches *.txt, yet TotalObjects is 2 because b.log counts too; the hit folder
        // is named a.txt.
        assertEquals(-100, run("MonDir"));
        assertEquals("#a.txt", var("MonDir", "Filenames"));
        assertEquals("2", var("MonDir", "TotalObjects"));
        assertEquals("[a.txt]", Arrays.toString(hits()));

        // Nothing changed, so the run exits 0 and the hit task is not run again.
        assertEquals(0, run("MonDir"));
        assertEquals(1, runs("MonDirHit"));

        // A modification time 10 s ahead makes a.txt changed, so the hit task runs a second time.
        new File(dir, "a.txt").setLastModified(System.currentTimeMillis() + 10_000);
        assertEquals(-100, run("MonDir"));
        assertEquals(2, runs("MonDirHit"));
    }

    @Test
    public void fileMonitorMatchesFilesByNameAndSize() throws Exception {
        fresh("MonFile");
        File dir = files("dir", "big.dat", "small.dat", "big.txt");
        // Matches *.dat with a size check: the limit 2 lets big.dat (3000 bytes) through but not
        // small.dat (10 bytes), and big.txt fails the name filter.
        write(TaskTypes.FILE_MONITOR, "MonFile", dir.getPath(), "*.dat", "false",
                "true", "VariablesTask.GREATER_THAN", "2", "false", "VariablesTask.NEWER_THAN", "1", "Schedule.DAY",
                "false", "VariablesTask.GREATER_THAN", "0", hitTask("MonFileHit", "MonFile::FileName"),
                "false", "VariablesTask.GREATER_THAN", "0", ASC, BY_NAME);

        assertEquals(-100, run("MonFile"));
        assertEquals("#big.dat", var("MonFile", "Filenames"));
        assertEquals("2", var("MonFile", "PassFileName"));
        assertEquals("[big.dat]", Arrays.toString(hits()));
    }

    /** The sort order and type come from PARAMETERS15/16, where the editor saves them. */
    @Test
    public void subdirectoryMonitorFindsSubfoldersInTheChosenOrder() throws Exception {
        fresh("MonSubdir");
        File dir = files("dir", "alpha/", "beta/", "file.txt");
        // Lists the subfolders of dir in descending name order; file.txt is not a folder, so it
        // never appears.
        write(TaskTypes.SUBDIRECTORY_MONITOR, "MonSubdir", dir.getPath(), "", "true", "false",
                "VariablesTask.NEWER_THAN", "1", "Schedule.DAY", "false", "VariablesTask.GREATER_THAN", "0",
                hitTask("MonSubdirHit", "MonSubdir::FirstSubdirectoryName"), "false", "VariablesTask.GREATER_THAN", "0",
                "VariablesTask.DESCENDING_ORDER", BY_NAME);

        assertEquals(-100, run("MonSubdir"));
        // Descending order puts beta before alpha, so FirstSubdirectoryName, which names the hit
        // folder, is beta.
        assertEquals("#beta^#alpha", var("MonSubdir", "SubdirectoryNames"));
        assertEquals("[beta]", Arrays.toString(hits()));
    }

    @Test
    public void directoryLoopRunsItsTaskOncePerMatchingFile() throws Exception {
        fresh("MonLoop");
        File dir = files("dir", "a.txt", "b.txt", "c.log");
        // Loops over *.txt in ascending name order, running the hit task once per file with
        // CurrentFilename.
        write(TaskTypes.DIRECTORY_LOOP, "MonLoop", dir.getPath(), "*.txt", "true", "false",
                "VariablesTask.GREATER_THAN", "", "false", "VariablesTask.NEWER_THAN", "", "Schedule.DAY", ASC, "", "0",
                hitTask("MonLoopHit", "MonLoop::CurrentFilename"), BY_NAME, "false");

        assertEquals(-100, run("MonLoop"));
        assertEquals("[a.txt, b.txt]", Arrays.toString(hits()));
        assertEquals("#a.txt^#b.txt", var("MonLoop", "Filenames"));
        // CurrentLoop keeps the number of the last pass, which is 2 for two files.
        assertEquals("2", var("MonLoop", "CurrentLoop"));
    }

    @Test
    public void subdirectoryLoopRunsItsTaskOncePerSubfolder() throws Exception {
        fresh("MonSubLoop");
        File dir = files("dir", "x/", "y/", "f.txt");
        write(TaskTypes.SUBDIRECTORY_LOOP, "MonSubLoop", dir.getPath(), "", "true", "false",
                "VariablesTask.GREATER_THAN", "", "false", "VariablesTask.NEWER_THAN", "", "Schedule.DAY",
                hitTask("MonSubLoopHit", "MonSubLoop::CurrentSubdirectoryName"), "", "0", ASC, BY_NAME, "false",
                "VariablesTask.GREATER_THAN", "");

        // One pass each for x and y; f.txt is skipped because it is a file.
        assertEquals(-100, run("MonSubLoop"));
        assertEquals("[x, y]", Arrays.toString(hits()));
        assertEquals("#x^#y", var("MonSubLoop", "SubdirectoryNames"));
    }

    @Test
    public void directoryChangeWaitsForTheFolderToChangeThenRunsItsTask() throws Exception {
        fresh("MonChange");
        File dir = tmp.newFolder("watched");
        // Watches the folder and runs the hit task once the folder changes; the hit folder is
        // named after the task's ExitCode.
        write(TaskTypes.DIRECTORY_CHANGE, "MonChange", dir.getPath(), "1", "1",
                hitTask("MonChangeHit", "MonChange::ExitCode"), "false");
        // Holds the result from the watcher thread; MIN_VALUE remains if the run never returns.
        int[] code = {Integer.MIN_VALUE};
        // The run blocks until the folder changes, so it runs on its own thread while this thread
        // makes the changes.
        Thread watcher = new Thread(() -> code[0] = run("MonChange"));
        watcher.start();
        long end = System.currentTimeMillis() + 30_000;
        // Writes a new file every 300 ms until the watcher finishes or 30 s pass, so a change is
        // seen however late the watch starts.
        for (int n = 0; watcher.isAlive() && System.currentTimeMillis() < end; n++) {
            Thread.sleep(300);
            Files.write(new File(dir, "new" + n).toPath(), new byte[1]);
        }
        // Waits up to 1 s more for the run to end; join also makes its write to code visible here.
        watcher.join(1_000);

        assertEquals(-100, code[0]);
        assertEquals(1, runs("MonChangeHit"));
    }

    /** Alerts are lines with a term whose parsed time is after the last alert's; only new ones count. */
    @Test
    public void logMonitorReportsNewAlertLinesOnly() throws Exception {
        fresh("MonLog");
        File log = tmp.newFile("app.log");
        Files.write(log.toPath(), ("2021-03-04 10:00:00 INFO started\n"
                + "2021-03-04 10:05:00 ERROR disk full\n"
                + "2021-03-04 10:06:00 ERROR again\n").getBytes(StandardCharsets.UTF_8));
        // Column-format log with fields split on spaces, the date in column 1 and the time in
        // column 2; the alert terms ERROR and FATAL are separated by a comma, and new entries come
        // at the bottom.
        write(TaskTypes.LOG_MONITOR, "MonLog", log.getPath(),
                "formattype=columnformat(-)colsep=SPACE(-)datecol=1(-)timecol=2(-)dateformat=YY-pp-dd"
                        + "(-)timeformat=hh:mm:ss(-)tokens=-:",
                "ERROR,FATAL", ",", LogMonitorTask.NEW_ENTRY_BOTTOM, hitTask("MonLogHit", "MonLog::TotalAlerts"));

        // The ERROR lines at 10:05 and 10:06 are alerts and the INFO line is not, so TotalAlerts
        // is 2 and the hit folder is named 2.
        assertEquals(-100, run("MonLog"));
        assertEquals("2", var("MonLog", "TotalAlerts"));
        assertTrue(var("MonLog", "AlertLines").contains("ERROR disk full"));
        assertEquals("[2]", Arrays.toString(hits()));

        // No line is later than the last alert at 10:06, so the run finds none and ends with 0.
        assertEquals(0, run("MonLog"));
        assertEquals("0", var("MonLog", "TotalAlerts"));

        // A FATAL line at 10:07 is after the last alert, so it alone counts, and the older line
        // containing again is left out.
        Files.write(log.toPath(), "2021-03-04 10:07:00 FATAL third\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        assertEquals(-100, run("MonLog"));
        assertEquals("1", var("MonLog", "TotalAlerts"));
        assertEquals("[1, 2]", Arrays.toString(hits()));
        assertFalse(var("MonLog", "AlertLines").contains("again"));
    }

    /** A log file that is not there is exit 3, not a quiet run. */
    @Test
    public void logMonitorFailsWithoutItsLogFile() throws Exception {
        fresh("MonLogNone");
        // Points at a log file that was never created.
        write(TaskTypes.LOG_MONITOR, "MonLogNone", new File(tmp.getRoot(), "none.log").getPath(),
                "formattype=columnformat(-)colsep=SPACE(-)datecol=1(-)timecol=2(-)dateformat=YY-pp-dd"
                        + "(-)timeformat=hh:mm:ss(-)tokens=-:",
                "ERROR", ",", LogMonitorTask.NEW_ENTRY_BOTTOM, "none");
        // A missing log file gives exit code 3.
        assertEquals(3, run("MonLogNone"));
    }
}
