/*
 * Writes each logic task with ECHO tasks as its branches or body, sets the source variables
 * through VariableUtilities and runs the logic task. Each test then checks through runs and log
 * which branches ran, and reads the variables the task set. The IF tasks end with -100 after
 * running a branch, while the loop tasks end with 0.
 */
package com.galbelor.engine.mods.logic;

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
import com.galbelor.engine.mods.var.VariableUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LOGIC_IF, LOGIC_IF_AND_OR, LOGIC_WHILE and LOGIC_FOR run from task files; their branches are ECHO tasks. */
@RunWith(RobolectricTestRunner.class)
public class LogicTasksTest {

    /**
     * Makes an ECHO task that logs text; its run count shows whether it was picked.
     */
    private static void echo(String title, String text) {
        fresh(title);
        write(TaskTypes.ECHO, title, text);
    }

    @Test
    public void ifRunsTheThenOrTheElseTask() {
        fresh("LogicIf", "LogicIfSource");
        echo("LogicIfThen", "then");
        echo("LogicIfElse", "else");
        // Compares LogicIfSource::Count with 3 using >, running LogicIfThen when true and
        // LogicIfElse otherwise.
        write(TaskTypes.LOGIC_IF, "LogicIf", "LogicIfSource::Count", "3", ">", "LogicIfThen", "LogicIfElse");

        // 5 > 3, so the then task runs and its title is stored in TaskRun.
        VariableUtilities.setDynamicVariable("LogicIfSource::Count", "5");
        assertEquals(-100, run("LogicIf"));
        assertEquals("true", var("LogicIf", "ConditionSatisfied"));
        assertEquals("LogicIfThen", var("LogicIf", "TaskRun"));

        // 1 > 3 is false, so the else task runs; each branch has now run once.
        VariableUtilities.setDynamicVariable("LogicIfSource::Count", "1");
        assertEquals(-100, run("LogicIf"));
        assertEquals("false", var("LogicIf", "ConditionSatisfied"));
        assertEquals(1, runs("LogicIfThen"));
        assertEquals(1, runs("LogicIfElse"));
    }

    @Test
    public void ifAndOrRunsTheOrTaskWhenOneConditionHolds() {
        fresh("LogicAndOr", "LogicAndOrSource");
        echo("LogicAndOrBoth", "both");
        echo("LogicAndOrOne", "one");
        echo("LogicAndOrNeither", "neither");
        VariableUtilities.setDynamicVariable("LogicAndOrSource::Name", "report.txt");
        // Two conditions, each given as variable, value and criterion, followed by the tasks for
        // both true, exactly one true and neither true.
        write(TaskTypes.LOGIC_IF_AND_OR, "LogicAndOr",
                "LogicAndOrSource::Name", "report", "VariablesTask.STARTS_WITH",
                "LogicAndOrSource::Name", ".csv", "VariablesTask.ENDS_WITH",
                "LogicAndOrBoth", "LogicAndOrOne", "LogicAndOrNeither");

        // report.txt starts with report but doesn't end with .csv, so only the one-true task runs.
        assertEquals(-100, run("LogicAndOr"));
        assertEquals("true false", var("LogicAndOr", "Condition1Satisfied") + " " + var("LogicAndOr", "Condition2Satisfied"));
        assertEquals("LogicAndOrOne", var("LogicAndOr", "TaskRun"));
        assertEquals(0, runs("LogicAndOrBoth") + runs("LogicAndOrNeither"));
        assertEquals(1, runs("LogicAndOrOne"));
    }

    /** Loops while the echo task has run fewer than 5 times; the break check after task 1 ends it in pass 2. */
    @Test
    public void whileRepeatsItsTasksUntilTheConditionFailsOrABreakHolds() {
        fresh("LogicWhile");
        echo("LogicWhileEcho", "pass $%LogicWhile::CurrentLoop%$");
        VariableUtilities.setDynamicVariable("LogicWhileEcho::Instance", "0");
        // Loops while LogicWhileEcho::Instance < 5, running the echo; the last four values add a
        // break check LogicWhile::CurrentLoop = 2 placed after task 1.
        write(TaskTypes.LOGIC_WHILE, "LogicWhile", "LogicWhileEcho::Instance", "5", "<",
                "LogicWhileEcho", "All.none", "none", "0", "10",
                "", "", "", "", "LogicWhile::CurrentLoop", "2", "=", "1");

        // Pass 1 runs the echo with CurrentLoop 1 and doesn't break; pass 2 runs it again, and
        // CurrentLoop 2 meets the break, so there are two passes in all.
        assertEquals(0, run("LogicWhile"));
        assertEquals(2, runs("LogicWhileEcho"));
        assertEquals("2", var("LogicWhile", "TotalLoops"));
        assertEquals("true", var("LogicWhile", "BreakFromLoop"));

        // Without a break check the loop goes on until the echo count reaches 5, so this run adds
        // three passes to the first two.
        write(TaskTypes.LOGIC_WHILE, "LogicWhile", "LogicWhileEcho::Instance", "5", "<",
                "LogicWhileEcho", "All.none", "none", "0", "10");
        assertEquals(0, run("LogicWhile"));
        assertEquals(5, runs("LogicWhileEcho"));
        assertEquals("false", var("LogicWhile", "BreakFromLoop"));
    }

    /** 0..4: the continue check (PARAMETERS9-12) skips 1, the break check (PARAMETERS13-16) stops after 3. */
    @Test
    public void forCountsWithItsOwnContinueAndBreakConditions() throws Exception {
        fresh("LogicFor");
        echo("LogicForEcho", "value $%LogicFor::CurrentValue%$");
        // Counts from 0 up to 5 in steps of 1; the first four-value check continues when
        // CurrentValue = 1 and the second breaks when it equals 3.
        write(TaskTypes.LOGIC_FOR, "LogicFor", "0", "5", "1", "LogicForEcho", "none", "All.none", "0", "10",
                "LogicFor::CurrentValue", "1", "=", "1", "LogicFor::CurrentValue", "3", "=", "1");

        // Values 0, 2 and 3 run the echo and 1 is skipped; the break after 3 stops the loop before
        // 4, giving four loops and one continue.
        assertEquals(0, run("LogicFor"));
        assertEquals(3, runs("LogicForEcho"));
        assertEquals("4 1 true 3", var("LogicFor", "TotalLoops") + " " + var("LogicFor", "ContinueLoops") + " "
                + var("LogicFor", "BreakFromLoop") + " " + var("LogicFor", "CurrentValue"));
        String echoed = log("LogicForEcho");
        assertTrue(echoed.contains("value 0") && echoed.contains("value 2") && echoed.contains("value 3"));
        assertFalse(echoed.contains("value 1"));
    }
}
