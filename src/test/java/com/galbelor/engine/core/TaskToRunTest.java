/*
 * Runs monitoringTaskToRun against echo task files and counts how often each task ran. A
 * bar-separated list must have run both tasks by the time the call returns. Entries joined with &
 * or marked /nowait are only polled for, since they may finish later. A missing title is written
 * to the owner's log.
 */
package com.galbelor.engine.core;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The "task to run" field of monitors, loops and logic tasks: "A|B" waits for each, "A&B" and "A/nowait" do not. */
@RunWith(RobolectricTestRunner.class)
public class TaskToRunTest {

    /**
     * Polls every 100 ms until the title's run count reaches count or 20 seconds pass; it never
     * fails by itself, and the assertion after it does.
     */
    private static void waitForRuns(String title, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (runs(title) < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    @Test
    public void runsEachNamedTaskAndLogsTitlesWithoutATaskFile() throws Exception {
        fresh("TtrOwner", "TtrA", "TtrB", "TtrC", "TtrD");
        for (String title : new String[] {"TtrOwner", "TtrA", "TtrB", "TtrC", "TtrD"}) {
            write(TaskTypes.ECHO, title, title);
        }
        File ownerLog = new File(Paths.TASKLOGS_FOLDER, "TtrOwner");
        TaskToRun taskToRun = new TaskToRun();

        // Both counts are checked right after the call, so the bar form must run each task before
        // returning.
        taskToRun.monitoringTaskToRun("TtrA|TtrB", ownerLog);
        assertEquals(1, runs("TtrA"));
        assertEquals(1, runs("TtrB"));

        taskToRun.monitoringTaskToRun("TtrA&TtrC", ownerLog);
        taskToRun.monitoringTaskToRun("TtrD/nowait", ownerLog);
        waitForRuns("TtrA", 2);
        waitForRuns("TtrC", 1);
        waitForRuns("TtrD", 1);
        assertEquals("2 1 1", runs("TtrA") + " " + runs("TtrC") + " " + runs("TtrD"));

        // No task file exists for this title, so nothing runs and the owner's log records the
        // missing file.
        taskToRun.monitoringTaskToRun("TtrMissing", ownerLog);
        assertTrue(log("TtrOwner").contains("No task file found: TtrMissing"));
    }
}
