/*
 * Runs ECHO and DELAY from task files and checks their exit codes, log text and timing.
 */
package com.galbelor.engine.mods.misc;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.mods.var.VariableUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ECHO and DELAY run from task files. */
@RunWith(RobolectricTestRunner.class)
public class MiscTasksTest {

    @Test
    public void echoLogsItsTextWithVariablesExpanded() throws Exception {
        fresh("MiscEcho", "MiscEchoSource");
        VariableUtilities.setDynamicVariable("MiscEchoSource::Word", "world");
        // The $%...%$ reference is replaced with the value of MiscEchoSource::Word before logging.
        write(TaskTypes.ECHO, "MiscEcho", "hello $%MiscEchoSource::Word%$");

        assertEquals(0, run("MiscEcho"));
        // The logged line starts with the task title and a dash.
        assertTrue(log("MiscEcho"), log("MiscEcho").contains("MiscEcho - hello world"));
        assertEquals("0", var("MiscEcho", "ExitCode"));
    }

    @Test
    public void delaySleepsTheGivenMillisecondsAndRejectsAnythingElse() {
        fresh("MiscDelay", "MiscDelayBad");
        write(TaskTypes.DELAY, "MiscDelay", "400");
        write(TaskTypes.DELAY, "MiscDelayBad", "soon");

        // nanoTime measures elapsed time regardless of wall-clock changes; 400 ms is 400_000_000
        // ns.
        long start = System.nanoTime();
        assertEquals(0, run("MiscDelay"));
        assertTrue(System.nanoTime() - start >= 400_000_000L);
        // A delay that isn't a number of milliseconds ends with exit code 100.
        assertEquals(100, run("MiscDelayBad"));
    }
}
