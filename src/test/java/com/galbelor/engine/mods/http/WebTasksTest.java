/*
 * Runs the WEB and URL_MONITOR task types against a local HTTP server that requires Basic
 * authentication, and checks the files they save and the variables they set. setUp starts the
 * server on a free port before each test and stores its base URL. serve answers each request from
 * the bodies and modified maps, which tests fill through page or direct puts, and it records any
 * X-Req header it receives. The web and monitor helpers build the full parameter lists for
 * TestTaskFiles.run, so each test passes only what changes between runs.
 */
package com.galbelor.engine.mods.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbelor.TestTaskFiles;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.utils.PasswordEncDec;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** WEB and URL_MONITOR against a password-protected com.sun.net.httpserver site on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebTasksTest {
    private static final String PRE = "WebTasksTest-";
    private static final String NONE = "AppendFilenameCode.APPEND_NONE";
    /**
     * Image body; the test compares the saved copy with it byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * These maps are shared with serve, which runs on the server's own thread, hence concurrent
     * maps; keys are request paths such as /site/index.html.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Last-Modified time in epoch milliseconds per path; a path missing here is served with time
     * 0.
     */
    private final Map<String, Long> modified = new ConcurrentHashMap<>();
    /**
     * Last X-Req request header value seen per path, so a test can prove that a header configured
     * on the task reached the server.
     */
    private final Map<String, String> requestHeader = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port; the real port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path goes through serve, and only user web with password webpw passes; any other
        // pair gets a 401 before serve is called.
        server.createContext("/", this::serve).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("web") && password.equals("webpw");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = TestTaskFiles.freshDir("WebTasksTest");
    }

    @After
    public void tearDown() {
        // Delay 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Downloads the page and its relative images; an unchanged remote date skips it; a wrong password is exit 1. */
    @Test
    public void webDownloadsPageAndImages() throws Exception {
        page("/site/index.html", "<html><body><img src=\"img/logo.png\"></body></html>", 1000000L);
        bodies.put("/site/img/logo.png", PNG);
        String url = base + "/site/index.html";
        // A password the server rejects ends the task with exit code 1.
        assertEquals(1, web(PRE + "refused", url, "wrong"));

        String title = PRE + "web";
        // The task accepts a password encrypted by PasswordEncDec; the page is saved as page.htm
        // and the relative img/logo.png goes under the same folder.
        assertEquals(0, web(title, url, PasswordEncDec.encryptPassword("webpw")));
        assertEquals(new String(bodies.get("/site/index.html"), StandardCharsets.UTF_8), text(new File(dir, "page.htm")));
        assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "img" + File.separator + "logo.png").toPath()));
        assertEquals("1", TestTaskFiles.var(title, "FilesDownloaded"));
        // web passes X-Req=1 as a request header, and serve recorded it for the page.
        assertEquals("1", requestHeader.get("/site/index.html"));

        // Deleting the saved page makes a skipped download visible, because the page stays absent
        // after the next run.
        assertTrue(new File(dir, "page.htm").delete());
        // The remote date is still 1000000 ms, so nothing is downloaded and FilesDownloaded is 0.
        assertEquals(0, web(title, url, "webpw"));
        assertEquals("0", TestTaskFiles.var(title, "FilesDownloaded"));
        assertFalse(new File(dir, "page.htm").exists());
    }

    /** Fetches the filtered links of a site, then only those whose remote date moved on. */
    @Test
    public void urlMonitorDownloadsChangedLinks() throws Exception {
        // Only a.txt and b.html match the filter *.txt^*.html that monitor passes; c.dat is linked
        // but must not be fetched.
        page("/mon/index.html", "<a href=\"a.txt\">a</a> <a href='b.html'>b</a> <a href=\"c.dat\">c</a>", 1000000L);
        page("/mon/a.txt", "first", 1000000L);
        page("/mon/b.html", "<p>b</p>", 1000000L);
        page("/mon/c.dat", "skipped", 1000000L);
        File root = new File(dir, "root");
        assertTrue(root.mkdir());
        String title = PRE + "monitor";

        // The first run fetches a.txt, b.html and index.html itself, three files in all, and ends
        // with -100.
        assertEquals(-100, monitor(title, root));
        assertEquals("3", TestTaskFiles.var(title, "FilesDownloaded"));
        // Saved files mirror the URL path, so /mon/a.txt lands in root/mon/a.txt.
        assertEquals("first", text(new File(root, "mon" + File.separator + "a.txt")));
        assertTrue(new File(root, "mon" + File.separator + "b.html").isFile());
        assertTrue(new File(root, "mon" + File.separator + "index.html").isFile());
        assertFalse(new File(root, "mon" + File.separator + "c.dat").exists());
        assertTrue(new File(root, title + "_results").isFile());

        // Nothing changed remotely, so the second run downloads nothing and returns 0.
        assertEquals(0, monitor(title, root));
        assertEquals("0", TestTaskFiles.var(title, "FilesDownloaded"));

        // Moving the Last-Modified of a.txt from 1000000 to 2000000 ms makes it the only changed
        // link.
        page("/mon/a.txt", "second", 2000000L);
        assertEquals(-100, monitor(title, root));
        assertEquals("1", TestTaskFiles.var(title, "FilesDownloaded"));
        assertEquals("second", text(new File(root, "mon" + File.separator + "a.txt")));
    }

    /** A local folder that is a file can't take the results file: exit 1. */
    @Test
    public void urlMonitorFailsWhenItCannotWriteItsResults() throws Exception {
        page("/mon/index.html", "<p>none</p>", 1000000L);
        File root = new File(dir, "root");
        // root is a plain file, so the results file can't be created inside it and the task
        // returns 1.
        assertTrue(root.createNewFile());
        assertEquals(1, monitor(PRE + "noresults", root));
    }

    /**
     * Builds a WEB task that saves to dir as page.htm, logs in as web, sends header X-Req=1 and
     * uses the remote timestamp; the other positional values are the same on every call.
     */
    private int web(String title, String url, String password) {
        return TestTaskFiles.run(TaskTypes.WEB, title, url, dir.getPath(), "page.htm", NONE, "false", "", "", "web",
                password, "true", "X-Req=1", "false", "", "", "", "false", WebTask.DOWNLOAD_REMOTE_TIMESTAMP);
    }

    /**
     * Builds a URL_MONITOR task on /mon/index.html that saves below root, logs in as web/webpw and
     * keeps only links that match *.txt or *.html.
     */
    private int monitor(String title, File root) {
        return TestTaskFiles.run(TaskTypes.URL_MONITOR, title, base + "/mon/index.html", "2", root.getPath(), NONE,
                "false", "", "", "web", "webpw", "*.txt^*.html", WebTask.DOWNLOAD_REMOTE_TIMESTAMP, "false");
    }

    private void page(String path, String text, long lastModified) {
        bodies.put(path, text.getBytes(StandardCharsets.UTF_8));
        modified.put(path, lastModified);
    }

    /**
     * Unknown paths get 404 with no body; known ones get the stored bytes, a content type from the
     * extension and a Last-Modified header.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        if (body == null) {
            // Length -1 sends no body at all, and close ends the exchange.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String req = exchange.getRequestHeaders().getFirst("X-Req");
        if (req != null) {
            requestHeader.put(path, req);
        }
        // Only .html paths are text/html, so logo.png, a.txt and c.dat are sent as octet-stream.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "application/octet-stream");
        // For example, 1000000 ms becomes Thu, 1 Jan 1970 00:16:40 GMT; timestamp-based skipping
        // reads this header.
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(modified.getOrDefault(path, 0L)).atOffset(ZoneOffset.UTC)));
        // The exact length is declared before the body is written; closing the stream completes
        // the response.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
