/*
 * Checks that the four logic tasks and CompareConditionValue reach the same verdict for each
 * comparison case. Each case sets the dynamic variable VAR to a value, asks all five checks the
 * same question and joins their answers. A single string equal to five copies of the expected
 * result proves that they agree.
 */
package com.galbelor.engine.mods.logic;

import static org.junit.Assert.assertEquals;

import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.CompareConditionValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

/**
 * The comparison criteria the editors save (VariablesTask.* keys and = != > <), as each logic task
 * and the shared CompareConditionValue (JSON and XML monitors) apply them to a variable's value.
 */
@RunWith(RobolectricTestRunner.class)
public class ComparisonCriteriaTest {
    /**
     * Dynamic variable that each case sets before the checks read it.
     */
    private static final String VAR = "LogicCompare::Value";

    @Test
    public void everyConditionCheckAppliesTheCriteriaAlike() {
        // The same moment three hours back, given both as epoch milliseconds and as default
        // date-time text, so the date criteria are tried in both forms.
        long threeHoursAgo = System.currentTimeMillis() - 3 * 3_600_000L;
        String formatted = DateFormat.getDateTimeInstance().format(new Date(threeHoursAgo));
        String ago = Long.toString(threeHoursAgo);
        // Each row holds the value, the compare-to text, the criterion and the expected result;
        // for example, 3 hours ago is older than 2 h but not older than 200 m (3 h 20 m), newer
        // than 1 day and 4 h, and not newer than 2 h.
        Object[][] cases = {
                {"report.txt", "report", "VariablesTask.STARTS_WITH", true},
                {"report.txt", ".txt", "VariablesTask.ENDS_WITH", true},
                {"report.txt", "port", "VariablesTask.CONTAINS", true},
                {"report.txt", "Report.txt", "VariablesTask.EQUALS", false},
                {"10", "9", ">", true},
                {"10", "9", "<", false},
                {"10", "10", "=", true},
                {"10", "10", "!=", false},
                // dates: epoch milliseconds or the default date-time text; "n [m|h|d]", days by default
                {ago, "2 h", "VariablesTask.OLDER_THAN", true},
                {ago, "200 m", "VariablesTask.OLDER_THAN", false},
                {ago, "1", "VariablesTask.NEWER_THAN", true},
                {formatted, "4 h", "VariablesTask.NEWER_THAN", true},
                {formatted, "2 h", "VariablesTask.NEWER_THAN", false},
        };
        for (Object[] c : cases) {
            String value = (String) c[0];
            String compareTo = (String) c[1];
            String criterion = (String) c[2];
            // One copy of the expected result per check, in the order in which actual is built.
            String expected = c[3] + " " + c[3] + " " + c[3] + " " + c[3] + " " + c[3];
            VariableUtilities.setDynamicVariable(VAR, value);

            // LogicIfTask reads its inputs from fields, while the other tasks take them as
            // arguments.
            LogicIfTask logicIf = new LogicIfTask(new String[0]);
            logicIf.variableName = VAR;
            logicIf.variableValue = compareTo;
            logicIf.comparisonValue = criterion;
            // CompareConditionValue takes the compare-to text before the value, the reverse of the
            // logic tasks' argument order.
            String actual = logicIf.ifConditionSatisfied()
                    + " " + new LogicIfAndOrTask(new String[0]).isConditionSatisfied(VAR, compareTo, criterion)
                    + " " + new LogicWhileTask(new String[0]).isConditionSatisfied(VAR, compareTo, criterion)
                    + " " + new LogicForTask(new String[0]).isConditionSatisfied(VAR, compareTo, criterion)
                    + " " + new CompareConditionValue().conditionIsSatisfied(compareTo, value, criterion);
            // The message names the failing case.
            assertEquals(value + " " + criterion + " " + compareTo, expected, actual);
        }
    }
}
