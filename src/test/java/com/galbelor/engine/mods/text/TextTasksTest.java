/*
 * Tests the TEXT_SEARCH, GET_KEY_VALUE and SET_KEY_VALUE task types end to end. Each test writes a
 * task file with positional parameters through TestTaskFiles.write, runs it with run, and checks
 * the return code, the task variables read back with var, and the files on disk. Every file the
 * tasks touch lives under the TemporaryFolder rule.
 */
package com.galbelor.engine.mods.text;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.mods.var.VariableUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** TEXT_SEARCH, GET_KEY_VALUE and SET_KEY_VALUE on local files. */
@RunWith(RobolectricTestRunner.class)
public class TextTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes the parent folders first so nested names such as "src/a.txt" work, then writes one
     * line per argument.
     */
    private File file(String name, String... lines) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    @Test
    public void textSearchReportsReplacesAndPublishesTheMatches() throws Exception {
        fresh("TextSearch");
        // Three files share one folder, but the "*.txt" filter selects only a.txt and b.txt, so
        // c.log must come through unchanged even though it holds "foo".
        File a = file("src/a.txt", "hello", "Foo bar", "end");
        file("src/b.txt", "nothing");
        File c = file("src/c.log", "foo");
        File results = tmp.newFolder("results");
        write(TaskTypes.TEXT_SEARCH, "TextSearch", a.getParent(), "*.txt", "foo", ",", "0", "false", results.getPath(),
                "found.txt", "AppendFilenameCode.APPEND_NONE", "true", "baz", "false", "", "true");

        // The test expects -100 when the search finds a match and 0 when it finds none.
        assertEquals(-100, run("TextSearch"));
        // Worked case: a.txt and b.txt are searched (2), only a.txt holds a match (1 file, 1 hit),
        // and Filenames lists it with a "#" prefix.
        assertEquals("2 1 1 #a.txt", var("TextSearch", "FilesSearched") + " " + var("TextSearch", "FilesFound") + " "
                + var("TextSearch", "TotalFound") + " " + var("TextSearch", "Filenames"));
        // "Foo bar" is the second line of a.txt, so LastLineNumber is 2.
        assertEquals("Foo bar 2", var("TextSearch", "line1") + " " + var("TextSearch", "LastLineNumber"));
        File found = new File(results, "found.txt");
        assertEquals(found.getPath(), var("TextSearch", "ResultsFile"));
        assertTrue(new String(Files.readAllBytes(found.toPath()), StandardCharsets.UTF_8).contains("Foo bar"));
        // The replacement turned "Foo" into "baz" although the search text was "foo", so with
        // these parameters matching ignores case; only the matched text of that line changes.
        assertEquals(Arrays.asList("hello", "baz bar", "end"), Files.readAllLines(a.toPath()));
        assertEquals(Arrays.asList("foo"), Files.readAllLines(c.toPath()));

        // A term found nowhere must give 0 and publish TotalFound as "0", not leave the count from
        // the first run.
        write(TaskTypes.TEXT_SEARCH, "TextSearch", a.getParent(), "*.txt", "absent", ",", "0", "true", results.getPath(),
                "found.txt", "AppendFilenameCode.APPEND_NONE", "false", "", "false", "", "false");
        assertEquals(0, run("TextSearch"));
        assertEquals("0", var("TextSearch", "TotalFound"));
    }

    @Test
    public void getKeyValueReadsOneKey() throws Exception {
        fresh("GetKey");
        File f = file("settings.properties", "a=1", "b = two");
        // The stored line is "b = two", yet VALUE is expected as plain "two", so the spaces around
        // "=" are not part of the value.
        write(TaskTypes.GET_KEY_VALUE, "GetKey", f.getPath(), "b");

        assertEquals(0, run("GetKey"));
        assertEquals("b two", var("GetKey", "KEY") + " " + var("GetKey", "VALUE"));

        // With a missing file the run returns 1 and VALUE is emptied, so the value from the
        // earlier run does not linger.
        write(TaskTypes.GET_KEY_VALUE, "GetKey", new File(tmp.getRoot(), "none").getPath(), "b");
        assertEquals(1, run("GetKey"));
        assertEquals("", var("GetKey", "VALUE"));
    }

    @Test
    public void setKeyValueRewritesTheKeysLine() throws Exception {
        fresh("SetKey", "SetKeySrc");
        File f = file("settings.properties", "# comment", "a=1", "b = 2", "c=3");
        VariableUtilities.setDynamicVariable("SetKeySrc::V", "22");
        // The new value is given as a $%...%$ reference, so it must be resolved to "22" before it
        // is written.
        write(TaskTypes.SET_KEY_VALUE, "SetKey", f.getPath(), "b", "$%SetKeySrc::V%$");

        assertEquals(0, run("SetKey"));
        // Only the key's own line changes, and it is rewritten as "b=22" without the spaces; the
        // comment and the other keys keep their order.
        assertEquals(Arrays.asList("# comment", "a=1", "b=22", "c=3"), Files.readAllLines(f.toPath()));

        write(TaskTypes.SET_KEY_VALUE, "SetKey", new File(tmp.getRoot(), "none").getPath(), "b", "1");
        assertEquals(1, run("SetKey"));
    }
}
