/*
 * Tests the variable task types (VARIABLES, VARIABLES_SET, _OUTPUT, _MANIPULATE, _EXTRACT, _MATH,
 * _DATE and SET_TASK_PARAMETER) together with the $%...%$ reference syntax. Inputs are set with
 * VariableUtilities.setDynamicVariable under a source title, then a task file written with write
 * refers to them by "Title::Name". Conditional tasks start an ECHO task, and runs counts how often
 * it ran. That count carries across the runs of one test, so a repeated value means the task did
 * not run again. Across these tests a run returns -100 when a condition held, 0 when it did not,
 * and 1 or 2 on failure.
 */
package com.galbelor.engine.mods.var;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.TaskTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The variable task types run from task files as their editors save them. */
@RunWith(RobolectricTestRunner.class)
public class VariableTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets up a trivial ECHO task to serve as the task a condition starts, so runs can show
     * whether it was triggered.
     */
    private static void echo(String title) {
        fresh(title);
        write(TaskTypes.ECHO, title, "echo");
    }

    @Test
    public void variablesRunsItsTaskWhenTheConditionHolds() {
        fresh("VarCond", "VarCondSrc");
        echo("VarCondEcho");
        VariableUtilities.setDynamicVariable("VarCondSrc::Prefix", "report");
        VariableUtilities.setDynamicVariable("VarCondSrc::Name", "report.txt");
        // The comparison value is itself a reference: "$%VarCondSrc::Prefix%$.txt" resolves to
        // "report.txt" and so equals Name.
        write(TaskTypes.VARIABLES, "VarCond", "VarCondSrc::Name", "$%VarCondSrc::Prefix%$.txt",
                VariablesTask.EQUALS, "VarCondEcho");

        assertEquals(-100, run("VarCond"));
        assertEquals(1, runs("VarCondEcho"));

        // With Name changed to "report.csv" the condition fails, so the run returns 0 and the echo
        // count stays at 1.
        VariableUtilities.setDynamicVariable("VarCondSrc::Name", "report.csv");
        assertEquals(0, run("VarCond"));
        assertEquals(1, runs("VarCondEcho"));
    }

    /** The criteria a VARIABLES task compares with: text keys, numbers and "amount unit" ages. */
    @Test
    public void variablesComparisonCriteria() {
        fresh("VarCrit", "VarCritSrc");
        VariableUtilities.setDynamicVariable("VarCritSrc::N", "12");
        String tenMinutesAgo = Long.toString(System.currentTimeMillis() - 10 * 60_000L);
        VariableUtilities.setDynamicVariable("VarCritSrc::Stamp", tenMinutesAgo);
        // Each row is source name, comparison value, criterion and expected code; "All.none" as
        // the task to run keeps the runs free of side effects. With N = "12", "12" ends with "2"
        // but does not start with it. The number 12 is greater than 9, and "x" cannot be compared
        // numerically, so that row gives 1. Stamp is ten minutes old, so it is older than "5 m"
        // and newer than "1 h", but not older than "1 h".
        Object[][] cases = {
                {"N", "2", VariablesTask.ENDS_WITH, -100}, {"N", "2", VariablesTask.STARTS_WITH, 0},
                {"N", "12", VariablesTask.CONTAINS, -100}, {"N", "9", ">", -100}, {"N", "9", "<", 0},
                {"N", "12", "=", -100}, {"N", "12", "!=", 0}, {"N", "x", ">", 1},
                {"Stamp", "5 m", VariablesTask.OLDER_THAN, -100}, {"Stamp", "1 h", VariablesTask.NEWER_THAN, -100},
                {"Stamp", "1 h", VariablesTask.OLDER_THAN, 0},
        };
        for (Object[] c : cases) {
            write(TaskTypes.VARIABLES, "VarCrit", "VarCritSrc::" + c[0], (String) c[1], (String) c[2], "All.none");
            // The row is passed as the assertion message, so a failure names the case that broke.
            assertEquals(Arrays.toString(c), c[3], run("VarCrit"));
        }
    }

    @Test
    public void variablesSetStoresAUserVariable() {
        fresh("VarSet", "VarSetSrc");
        VariableUtilities.setDynamicVariable("VarSetSrc::A", "42");
        // The value is resolved before it is stored, so the user variable holds "v-42" rather than
        // the reference.
        write(TaskTypes.VARIABLES_SET, "VarSet", "VarSetUser", "v-$%VarSetSrc::A%$");

        assertEquals(0, run("VarSet"));
        assertEquals("v-42", GetVariables.getValue("VarSetUser"));
    }

    @Test
    public void variablesOutputSplicesTheValueIntoAFile() throws Exception {
        fresh("VarOut", "VarOutSrc");
        File file = tmp.newFile("out.txt");
        Files.write(file.toPath(), Arrays.asList("a", "key=1", "b"));
        VariableUtilities.setDynamicVariable("VarOutSrc::Val", "X");
        // The source line is "key=1" and the position is AFTER_FIRST_STRING "=". With "space" as
        // the separator, "X" goes in right after the "=" with a space before it, giving "key= X1";
        // the lines around it are untouched.
        write(TaskTypes.VARIABLES_OUTPUT, "VarOut", "VarOutSrc::Val", file.getPath(),
                VariablesOutputTask.AFTER_FIRST_STRING, "=", "true", "false", "space", "line");

        assertEquals(-100, run("VarOut"));
        assertEquals(Arrays.asList("a", "key= X1", "b"), Files.readAllLines(file.toPath()));

        // CREATE_NEW_FILE replaces the whole content, so the file that held three lines now holds
        // just "X".
        write(TaskTypes.VARIABLES_OUTPUT, "VarOut", "VarOutSrc::Val", file.getPath(),
                VariablesOutputTask.CREATE_NEW_FILE, "", "false", "false", "line", "line");
        assertEquals(-100, run("VarOut"));
        assertEquals(Arrays.asList("X"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void variablesManipulateReplacesByRegex() {
        fresh("VarMan", "VarManSrc");
        VariableUtilities.setDynamicVariable("VarManSrc::Name", "file_01.txt");
        // "$1" in the replacement refers to the regex group, so "_01" becomes "-01" and
        // "file_01.txt" becomes "file-01.txt".
        write(TaskTypes.VARIABLES_MANIPULATE, "VarMan", "VarManSrc::Name", "_(\\d+)", "-$1", "VarManResult");

        assertEquals(0, run("VarMan"));
        assertEquals("file-01.txt", GetVariables.getValue("VarManResult"));
    }

    @Test
    public void variablesExtractPublishesEveryMatchAndDropsOldOnes() {
        fresh("VarExt", "VarExtSrc");
        VariableUtilities.setDynamicVariable("VarExtSrc::Text", "a1b22c333");
        write(TaskTypes.VARIABLES_EXTRACT, "VarExt", "VarExtSrc::Text", "\\d+");

        assertEquals(0, run("VarExt"));
        // "\d+" over "a1b22c333" finds 1, 22 and 333, so ValueLast is "333" and Values is the
        // count, 3.
        assertEquals("1 22 333 333 3", var("VarExt", "Value1") + " " + var("VarExt", "Value2") + " "
                + var("VarExt", "Value3") + " " + var("VarExt", "ValueLast") + " " + var("VarExt", "Values"));

        VariableUtilities.setDynamicVariable("VarExtSrc::Text", "x7");
        assertEquals(0, run("VarExt"));
        // On the second run "x7" has a single match, so Value2 from the first run must be gone;
        // the leading "-" makes an empty value visible in the message.
        assertEquals("7 - 1", var("VarExt", "Value1") + " -" + var("VarExt", "Value2") + " " + var("VarExt", "Values"));
    }

    @Test
    public void variablesExtractCountsNoMatchAsZero() {
        fresh("VarExtNone", "VarExtNoneSrc");
        VariableUtilities.setDynamicVariable("VarExtNoneSrc::Text", "abc");
        write(TaskTypes.VARIABLES_EXTRACT, "VarExtNone", "VarExtNoneSrc::Text", "\\d+");

        assertEquals(0, run("VarExtNone"));
        // With no match Values is expected as "0" and the run still returns 0, not a failure code.
        assertEquals("0", var("VarExtNone", "Values"));
    }

    @Test
    public void variablesMathStoresTheResult() {
        fresh("VarMath", "VarMathSrc");
        VariableUtilities.setDynamicVariable("VarMathSrc::N", "250");
        // PERCENT with 10 on 250 gives 250 × 10 / 100 = 25, stored as "25" with no decimal part.
        write(TaskTypes.VARIABLES_MATH, "VarMath", "VarMathSrc::N", VariablesMathTask.PERCENT, "10", "VarMathResult");
        assertEquals(0, run("VarMath"));
        assertEquals("25", GetVariables.getValue("VarMathResult"));

        // Dividing by zero makes the run fail with 1.
        write(TaskTypes.VARIABLES_MATH, "VarMath", "VarMathSrc::N", VariablesMathTask.DIVIDE, "0", "VarMathResult");
        assertEquals(1, run("VarMath"));
    }

    @Test
    public void variablesDateComparesAgeAndWritesTheOutputFormat() {
        fresh("VarDate", "VarDateSrc");
        echo("VarDateEcho");
        Date tenMinutesAgo = new Date(System.currentTimeMillis() - 10 * 60_000L);
        VariableUtilities.setDynamicVariable("VarDateSrc::Millis", Long.toString(tenMinutesAgo.getTime()));
        // The source is a millisecond time from ten minutes ago, read with the "millis" input
        // format; it is newer than "30 m", so the echo runs.
        write(TaskTypes.VARIABLES_DATE, "VarDate", "VarDateSrc::Millis", "30 m", VariablesTask.NEWER_THAN,
                "VarDateEcho", "millis", "yyyy-MM-dd HH:mm");

        assertEquals(-100, run("VarDate"));
        assertEquals(1, runs("VarDateEcho"));
        // OutputTimestamp is the source time rewritten in the output pattern, here "yyyy-MM-dd
        // HH:mm".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(tenMinutesAgo), var("VarDate", "OutputTimestamp"));

        // The same moment is given as text in the "yyyyMMddHHmm" pattern; ten minutes is not older
        // than 30 minutes, so the run returns 0 and the echo count stays at 1.
        VariableUtilities.setDynamicVariable("VarDateSrc::Text", new SimpleDateFormat("yyyyMMddHHmm").format(tenMinutesAgo));
        write(TaskTypes.VARIABLES_DATE, "VarDate", "VarDateSrc::Text", "30 m", VariablesTask.OLDER_THAN,
                "VarDateEcho", "yyyyMMddHHmm", "");
        assertEquals(0, run("VarDate"));
        assertEquals(1, runs("VarDateEcho"));
    }

    @Test
    public void setTaskParameterRewritesAnotherTask() {
        fresh("ParSet", "ParSetSrc");
        echo("ParSetEcho");
        VariableUtilities.setDynamicVariable("ParSetSrc::X", "x");
        // This rewrites parameter 1 of the ECHO task with a resolved reference, so that task file
        // must end up holding "new x".
        write(TaskTypes.SET_TASK_PARAMETER, "ParSet", "ParSetEcho", "1", "new $%ParSetSrc::X%$");

        assertEquals(0, run("ParSet"));
        String echoPath = ReadData.getTaskFilepath("ParSetEcho");
        assertEquals("new x", ReadData.getPar(echoPath, Task.PARAMETERS[1]));
        // The target's task type must survive the rewrite; only the named parameter changes.
        assertEquals(TaskTypes.ECHO, ReadData.getPar(echoPath, Task.TASK_TYPE));

        // A target task that does not exist makes the run return 1.
        write(TaskTypes.SET_TASK_PARAMETER, "ParSet", "ParSetNoSuchTask", "1", "v");
        assertEquals(1, run("ParSet"));
    }

    /** $%...%$ references: task, user and nested variables, DATE::, FILE:: and ARRAY-- forms. */
    @Test
    public void variableSyntax() throws Exception {
        // The array variable is a file in Paths.VARIABLES_FOLDER: two rows with two
        // comma-separated cells each.
        fresh("VarSyn", "ARRAY--VarSyn--List");
        VariableUtilities.setDynamicVariable("VarSyn::Hour", "Ten");
        VariableUtilities.setDynamicVariable("VarSyn::Ten", "10:00");
        UserVariable.setUserVariable("VarSynUser", "u");
        File text = tmp.newFile("lines.txt");
        Files.write(text.toPath(), Arrays.asList("one", "two", "three"), StandardCharsets.UTF_8);
        Files.write(new File(Paths.VARIABLES_FOLDER, "ARRAY--VarSyn--List").toPath(),
                Arrays.asList("a,b", "c,d"));

        // The NEST form is resolved from the inside out: VarSyn::Hour gives "Ten", and VarSyn::Ten
        // then gives "10:00".
        assertEquals("at 10:00 by u.", GetVariables.parseVariables("at $%VarSyn::NEST-VarSyn::Hour-NESTEND%$ by $%VarSynUser%$."));
        assertEquals(new SimpleDateFormat("yyyy").format(new Date()), GetVariables.parseVariables("$%DATES::yyyy%$"));
        assertEquals("two", GetVariables.getValue("FILE::LINE::MID::2::2::" + text.getPath()));
        // The lines that contain "t" are "two" and "three", and LAST takes "three".
        assertEquals("three", GetVariables.getValue("FILE::LINECONTAINS::LAST::t::" + text.getPath()));
        // The array has 2 rows, and cell row 2, column 2 is "d" from "c,d".
        assertEquals("2 d", GetVariables.getValue("ARRAY--VarSyn--List::NUMROWS") + " "
                + GetVariables.getValue("ARRAY--VarSyn--List::CELL::2::2"));
        assertEquals("no variable here", GetVariables.parseVariables("no variable here"));
        // A reference to a variable that was never set resolves to the empty string.
        assertEquals("", GetVariables.parseVariables("$%VarSyn::Unset%$"));
    }
}
