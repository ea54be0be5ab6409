package com.galbelor.engine.mods.script;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.TaskTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** COMMAND and CHAIN run from task files. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A plain command line is split on blanks; a "<arg>"-split one runs as given, in the working
     * folder with the task's environment. Output and exit code come back.
     */
    @Test
    public void commandRunsInItsFolderAndCapturesOutput() throws Exception {
        fresh("ScriptEcho", "ScriptCommand");
        write(TaskTypes.COMMAND, "ScriptEcho", "echo plain words", tmp.getRoot().getPath(), "1", "1", "", "");
        assertEquals(0, run("ScriptEcho"));
        assertEquals("plain words", var("ScriptEcho", "OutputMsg").trim());

        File dir = tmp.newFolder("work");
        write(TaskTypes.COMMAND, "ScriptCommand",
                "sh<arg>-c<arg>echo said $GREETING; echo data > made.txt; exit 3",
                dir.getPath(), "1", "1", "GREETING=hello,OTHER=x", ",");

        assertEquals(3, run("ScriptCommand"));
        assertTrue(new File(dir, "made.txt").isFile());
        assertEquals("said hello", var("ScriptCommand", "OutputMsg").trim());
        assertTrue(log("ScriptCommand").contains("Output : said hello"));
    }

    /** OutputMsg and ErrorMsg hold all that the command wrote, even when it ends before its pipes are read. */
    @Test
    public void commandKeepsAllItsOutput() throws Exception {
        fresh("ScriptSeq");
        write(TaskTypes.COMMAND, "ScriptSeq", "sh<arg>-c<arg>seq 1 2000; seq 1 1000 >&2", tmp.getRoot().getPath(), "1", "0", "", "");
        assertEquals(0, run("ScriptSeq"));
        assertEquals(2000, var("ScriptSeq", "OutputMsg").trim().split("\n").length);
        assertEquals(1000, var("ScriptSeq", "ErrorMsg").trim().split("\n").length);
    }

    /** Steps run in order as "type|#|title|#|wait|#|skip..|#|rerun..|#|delay|#|stop|#|enabled"; a stop step ends the chain with its number. */
    @Test
    public void chainRunsItsStepsUntilAStopStep() throws Exception {
        fresh("ScriptChain", "ScriptChainEcho", "ScriptChainMake", "ScriptChainLater");
        File made = new File(tmp.getRoot(), "made");
        File later = new File(tmp.getRoot(), "later");
        write(TaskTypes.ECHO, "ScriptChainEcho", "step one");
        write(TaskTypes.DIRECTORY_MAKE, "ScriptChainMake", made.getPath());
        write(TaskTypes.DIRECTORY_MAKE, "ScriptChainLater", later.getPath());
        String go = "|#|1|#|false|#|=|#|0|#|1|#|false|#|=|#|0|#|0|#|0|#|";
        write(TaskTypes.CHAIN, "ScriptChain", "3",
                TaskTypes.ECHO + "|#|ScriptChainEcho" + go + "false|#|true|@|"
                        + TaskTypes.DIRECTORY_MAKE + "|#|ScriptChainMake" + go + "true|#|true|@|"
                        + TaskTypes.DIRECTORY_MAKE + "|#|ScriptChainLater" + go + "false|#|true",
                "false", "", "true");

        assertEquals(2, run("ScriptChain"));
        assertEquals(1, runs("ScriptChainEcho"));
        assertTrue(made.isDirectory());
        assertFalse(later.exists());
        assertEquals("ScriptChainMake", var("ScriptChain", "LastRunStepTitle"));
    }

    /** An environment entry without a value is passed on empty, and the command runs. */
    @Test
    public void commandTakesAnEnvironmentEntryWithoutAValue() throws Exception {
        fresh("ScriptEmptyEnv");
        write(TaskTypes.COMMAND, "ScriptEmptyEnv", "sh<arg>-c<arg>echo [$EMPTY] $GREETING", tmp.getRoot().getPath(), "1", "1",
                "EMPTY=,GREETING=hi", ",");
        assertEquals(0, run("ScriptEmptyEnv"));
        assertEquals("[] hi", var("ScriptEmptyEnv", "OutputMsg").trim());
    }

    /** A step that succeeds on its rerun leaves the next step all its reruns; a stop step still stops after them. */
    @Test
    public void chainGivesEachStepItsOwnReruns() throws Exception {
        fresh("ScriptRerun");
        String dir = tmp.getRoot().getPath();
        write(TaskTypes.COMMAND, "ScriptRerunFlaky", "sh<arg>-c<arg>test -f flag || { touch flag; exit 3; }", dir, "1", "1", "", "");
        write(TaskTypes.COMMAND, "ScriptRerunFail", "sh<arg>-c<arg>echo x >> count; exit 3", dir, "1", "1", "", "");
        String rerun = "|#|1|#|false|#|=|#|0|#|1|#|true|#|=|#|3|#|1|#|0|#|";
        write(TaskTypes.CHAIN, "ScriptRerun", "2",
                TaskTypes.COMMAND + "|#|ScriptRerunFlaky" + rerun + "false|#|true|@|"
                        + TaskTypes.COMMAND + "|#|ScriptRerunFail" + rerun + "true|#|true",
                "false", "", "true");

        assertEquals(2, run("ScriptRerun"));
        assertEquals(2, Files.readAllLines(new File(dir, "count").toPath()).size());
    }
}
