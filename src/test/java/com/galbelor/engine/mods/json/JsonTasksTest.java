/*
 * Runs the JSON task types against a data.json file in a temporary folder, and runs JSON_MONITOR
 * also against the same text served over HTTP from the loopback address. Each test writes a
 * watching task plus an ECHO task for it to run. It then runs the watching task, rewriting the
 * file between runs. runs counts how often the ECHO task ran, and var reads the variables the JSON
 * task set. In the change and monitor tests, exit -100 comes with a run of the ECHO task and 0
 * with none, while a key missing from the document gives 1.
 */
package com.galbelor.engine.mods.json;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.runs;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.TaskTypes;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The JSON types on a local file (and JSON_MONITOR also on a URL served from 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class JsonTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sample document with a status field, a nested cfg object, an items array of objects and a
     * tags array of strings; tests derive changed versions with String.replace.
     */
    private static final String DATA = "{\"status\":\"ok\",\"count\":3,"
            + "\"cfg\":{\"id\":7,\"size\":{\"w\":1,\"h\":2},\"name\":\"a\"},"
            + "\"items\":[{\"sku\":\"p1\",\"qty\":2},{\"sku\":\"p2\",\"qty\":5}],"
            + "\"tags\":[\"x\",\"y\"]}";

    /**
     * Always writes to the same data.json, so a later call replaces the content that a task
     * already points at.
     */
    private File json(String text) throws Exception {
        File f = new File(tmp.getRoot(), "data.json");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Makes an ECHO task whose run count, read through runs, shows whether the watching task
     * started it.
     */
    private static void echo(String title) {
        fresh(title);
        write(TaskTypes.ECHO, title, "changed");
    }

    @Test
    public void jsonFieldChangeRunsItsTaskWhenTheValueChanges() throws Exception {
        fresh("JsonField");
        echo("JsonFieldEcho");
        File f = json(DATA);
        write(TaskTypes.JSON_FIELD_CHANGE, "JsonField", f.getPath(), "status", "JsonFieldEcho");

        // The first run already counts as a change and runs the echo; a second run on the same
        // file finds nothing.
        assertEquals(-100, run("JsonField"));
        assertEquals(0, run("JsonField"));
        json(DATA.replace("\"ok\"", "\"down\""));
        assertEquals(-100, run("JsonField"));
        // After ok becomes down, CurrentFieldValue holds the new value and PreviousFieldValue the
        // old one.
        assertEquals("down ok", var("JsonField", "CurrentFieldValue") + " " + var("JsonField", "PreviousFieldValue"));
        assertEquals(2, runs("JsonFieldEcho"));

        // Without the status field the task returns 1 and doesn't run the echo, whose count stays
        // at 2.
        json("{\"other\":1}");
        assertEquals(1, run("JsonField"));
        assertEquals(2, runs("JsonFieldEcho"));
    }

    @Test
    public void jsonObjectChangeWatchesTheWholeObject() throws Exception {
        fresh("JsonObject");
        echo("JsonObjectEcho");
        File f = json(DATA);
        write(TaskTypes.JSON_OBJECT_CHANGE, "JsonObject", f.getPath(), "cfg", "1000", "JsonObjectEcho");

        assertEquals(-100, run("JsonObject"));
        assertEquals(0, run("JsonObject"));
        // Only the name value inside cfg is the quoted text "a", so this edit changes the watched
        // object.
        json(DATA.replace("\"a\"", "\"b\""));
        assertEquals(-100, run("JsonObject"));
        assertEquals(2, runs("JsonObjectEcho"));
        // The stored content lists keys and values in brackets, so the changed name shows at its
        // end; the assertion message prints the whole value on failure.
        assertTrue(var("JsonObject", "ObjectContent"), var("JsonObject", "ObjectContent").endsWith("name, b]"));

        // Pointing the task at a key the document lacks gives exit 1.
        write(TaskTypes.JSON_OBJECT_CHANGE, "JsonObject", f.getPath(), "nothing", "1000", "JsonObjectEcho");
        assertEquals(1, run("JsonObject"));
    }

    /** The stored content is cut to the maximum length; an unchanged array longer than that is still unchanged. */
    @Test
    public void jsonArrayChangeComparesUpToTheMaximumLength() throws Exception {
        fresh("JsonArray");
        echo("JsonArrayEcho");
        File f = json(DATA);
        // With 12 as the maximum length, the items content is cut to [sku, p1, qt, which is
        // exactly 12 characters.
        write(TaskTypes.JSON_ARRAY_CHANGE, "JsonArray", f.getPath(), "items", "12", "JsonArrayEcho");

        assertEquals(-100, run("JsonArray"));
        assertEquals("[sku, p1, qt", var("JsonArray", "ArrayContent"));
        assertEquals(0, run("JsonArray"));
        // p1 lies within the stored 12 characters, so changing it to p9 is seen as a change.
        json(DATA.replace("p1", "p9"));
        assertEquals(-100, run("JsonArray"));
        assertEquals(2, runs("JsonArrayEcho"));
    }

    @Test
    public void jsonMonitorReadsAFileOrAUrlAndRunsItsTaskWhenValuesMeetTheCriteria() throws Exception {
        fresh("JsonMonitor");
        echo("JsonMonitorEcho");
        File f = json(DATA);
        // Collects every qty value, 2 and 5; with ANY the echo runs once, because 5 is greater
        // than 3.
        write(TaskTypes.JSON_MONITOR, "JsonMonitor", f.getPath(), "qty", "3", ">", JsonMonitorTask.ANY, "JsonMonitorEcho");

        assertEquals(-100, run("JsonMonitor"));
        assertEquals("2 5", var("JsonMonitor", "NumberOfValuesFound") + " " + var("JsonMonitor", "ElementValueSatisfyingCriteria"));
        assertEquals(1, runs("JsonMonitorEcho"));

        // With FIRST only the first value, 2, is tested; it fails, so the exit is 0 and the echo
        // doesn't run.
        write(TaskTypes.JSON_MONITOR, "JsonMonitor", f.getPath(), "qty", "3", ">", JsonMonitorTask.FIRST, "JsonMonitorEcho");
        assertEquals(0, run("JsonMonitor"));

        // Port 0 picks a free port on the loopback address, and the handler sends DATA with its
        // exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data.json", exchange -> {
            byte[] body = DATA.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.json";
            // Every sku starts with p, so ALL is met and both values are listed; the echo count
            // rises from 1 to 2, a single extra run.
            write(TaskTypes.JSON_MONITOR, "JsonMonitor", url, "sku", "p", "VariablesTask.STARTS_WITH", JsonMonitorTask.ALL,
                    "JsonMonitorEcho");
            assertEquals(-100, run("JsonMonitor"));
            assertEquals("[p1, p2]", var("JsonMonitor", "ElementValueSatisfyingCriteria"));
            assertEquals(2, runs("JsonMonitorEcho"));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void jsonLoopRunsTheTaskToRunForEachObjectOrValueOfAnArray() throws Exception {
        fresh("JsonLoop");
        fresh("JsonLoopEcho");
        // The echo text reads the loop's CurrentLoop and the sku and qty of the current element,
        // so its log shows each pass.
        write(TaskTypes.ECHO, "JsonLoopEcho", "loop $%JsonLoop::CurrentLoop%$: $%JsonLoop::sku%$ x $%JsonLoop::qty%$");
        File f = json(DATA);
        write(TaskTypes.JSON_LOOP, "JsonLoop", f.getPath(), "items", "JsonLoopEcho");

        // JSON_LOOP ends with 0 even though it ran its task once per element of items.
        assertEquals(0, run("JsonLoop"));
        assertEquals(2, runs("JsonLoopEcho"));
        String echoed = log("JsonLoopEcho");
        assertTrue(echoed, echoed.contains("loop 1: p1 x 2") && echoed.contains("loop 2: p2 x 5"));

        // The tags array holds plain strings and the loop runs no task: it still counts both
        // values and leaves the last one, y, in CurrentValue.
        write(TaskTypes.JSON_LOOP, "JsonLoop", f.getPath(), "tags", "none");
        assertEquals(0, run("JsonLoop"));
        assertEquals("2 y", var("JsonLoop", "TotalLoops") + " " + var("JsonLoop", "CurrentValue"));
        assertEquals(2, runs("JsonLoopEcho"));
    }

    /** An array inside an element neither counts as loops nor ends the scan before the later elements. */
    @Test
    public void jsonLoopRunsForEveryElementPastAnArrayField() throws Exception {
        fresh("JsonLoopNested");
        echo("JsonLoopNestedEcho");
        // The first element carries a tags array of two strings; TotalLoops must still be 2 and
        // the last sku p2, so the inner values neither count nor stop the scan.
        File f = json("{\"items\":[{\"sku\":\"p1\",\"tags\":[\"a\",\"b\"]},{\"sku\":\"p2\"}]}");
        write(TaskTypes.JSON_LOOP, "JsonLoopNested", f.getPath(), "items", "JsonLoopNestedEcho");

        assertEquals(0, run("JsonLoopNested"));
        assertEquals("2 p2", var("JsonLoopNested", "TotalLoops") + " " + var("JsonLoopNested", "sku"));
        assertEquals(2, runs("JsonLoopNestedEcho"));
    }
}
