/*
 * Runs PING, TELNET, TELNET_ADVANCED and REMOTE_TASK task files through TestTaskFiles.run and
 * checks their exit codes and task variables. setUp binds a fresh listener on a free loopback port
 * for each test. The telnet tests first call serve, whose thread answers one client on that
 * listener and records each line it reads in received; the test joins that thread before comparing
 * the lines. tearDown closes the listener and then joins any server thread.
 */
package com.galbelor.engine.mods.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.TestEngine;
import com.galbelor.TestTaskFiles;
import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.utils.PasswordEncDec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** PING, TELNET, TELNET_ADVANCED and REMOTE_TASK against sockets on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetTasksTest {
    private static final String PRE = "NetTasksTest-";

    /**
     * Port 0 lets the system pick a free port; PING uses it as an open port and serve accepts the
     * telnet client on it.
     */
    private ServerSocket listener;
    private Thread script;
    /**
     * The server thread appends to this list while the test thread reads and clears it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        // Closing first makes a still-blocked accept throw, which serve catches, so the join below
        // can end.
        listener.close();
        if (script != null) {
            script.join(10000);
        }
    }

    /** A listening port is up, a second run within 5 s is refused (5), a closed port is down. */
    @Test
    public void pingTestsAHostPort() throws Exception {
        String title = PRE + "ping";
        // Drops the statistics an earlier run left, since the TestCount check expects this run to
        // be the first.
        new File(Paths.TASKLOGS_FOLDER, title + "_statistics").delete();
        String port = Integer.toString(listener.getLocalPort());
        assertEquals(0, TestTaskFiles.run(TaskTypes.PING, title, "127.0.0.1", port));
        assertEquals("Connected", TestTaskFiles.var(title, "LastResult"));
        assertEquals("1", TestTaskFiles.var(title, "TestCount"));
        assertEquals(5, TestTaskFiles.run(TaskTypes.PING, title, "127.0.0.1", port));
        // The refused run leaves the count at 1.
        assertEquals("1", TestTaskFiles.var(title, "TestCount"));

        // Binding and then closing yields a port with no listener, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closed.close();
        assertEquals(1, TestTaskFiles.run(TaskTypes.PING, title, "127.0.0.1", Integer.toString(closed.getLocalPort())));
        assertEquals("No Connection", TestTaskFiles.var(title, "LastResult"));
    }

    /** Each line is sent after the delay; ResponseN holds what arrived before line N. */
    @Test
    public void telnetSendsTheScriptedLines() throws Exception {
        // Without prompts, the server answers every line with "ran LINE".
        serve("Welcome\r\n", null, null);
        String title = PRE + "telnet";
        // After host and port come the delay "1" and the lines, separated by *EOL*.
        assertEquals(0, TestTaskFiles.run(TaskTypes.TELNET, title, "127.0.0.1",
                Integer.toString(listener.getLocalPort()), "1", "hello*EOL*bye"));
        assertEquals("Welcome", TestTaskFiles.var(title, "Response1").trim());
        // Response2 is the server's reply to "hello", read before "bye" is sent.
        assertEquals("ran hello", TestTaskFiles.var(title, "Response2").trim());
        script.join(10000);
        assertEquals(Arrays.asList("hello", "bye"), received);
    }

    /**
     * Logs in with user and (decoded) password, or with CUSTOMLOGIN's login lines, at the login prompts, then runs the
     * commands at the shell prompt; the last response holds the last command's output.
     */
    @Test
    public void telnetAdvancedLogsInAndRunsCommands() throws Exception {
        // Trace: "login: " becomes Response1; after "alice", "Password: " becomes Response2; after
        // "pw", the welcome and "$ " become Response3; each command's "ran" reply becomes
        // Response4 and Response5.
        serve("login: ", "Password: ", "Welcome\r\n$ ");
        String title = PRE + "advanced";
        TestTaskFiles.fresh(title, title + "-custom");
        // The ": " and "$ " arguments match the ends of the scripted login and shell prompts.
        assertEquals(0, TestTaskFiles.run(TaskTypes.TELNET_ADVANCED, title, "127.0.0.1",
                Integer.toString(listener.getLocalPort()), "alice", PasswordEncDec.encryptPassword("pw"), "5", ": ", "1",
                "0", "$ ", "10", "ls*EOL*pwd"));
        assertEquals("login:", TestTaskFiles.var(title, "Response1").trim());
        assertEquals("Password:", TestTaskFiles.var(title, "Response2").trim());
        assertTrue(TestTaskFiles.var(title, "Response3").contains("Welcome"));
        assertTrue(TestTaskFiles.var(title, "Response4").contains("ran ls"));
        assertTrue(TestTaskFiles.var(title, "Response5").contains("ran pwd"));
        script.join(10000);
        // The server reads the password in plain form, so the task decodes it before sending.
        assertEquals(Arrays.asList("alice", "pw", "ls", "pwd"), received);

        // serve picks its replies by received.size(), so without clearing, the second client would
        // never get the password or shell prompt.
        received.clear();
        serve("login: ", "Password: ", "Welcome\r\n$ ");
        // User and password are blank; the login lines come from CUSTOMLOGIN^2, and Response4 is
        // again the reply to the first command.
        assertEquals(0, TestTaskFiles.run(TaskTypes.TELNET_ADVANCED, title + "-custom", "127.0.0.1",
                Integer.toString(listener.getLocalPort()), "", "", "5", ": ", "1", "0", "$ ", "10",
                "CUSTOMLOGIN^2*EOL*alice*EOL*pw*EOL*ls"));
        assertTrue(TestTaskFiles.var(title + "-custom", "Response4").contains("ran ls"));
        script.join(10000);
        assertEquals(Arrays.asList("alice", "pw", "ls"), received);
    }

    /** The task runs on the engine at host:port, whose exit code comes back; a wrong admin password is exit 1. */
    @Test
    public void remoteTaskRunsOnTheEngine() {
        // The port is chosen before Engine.run so that the engine's server binds there and the
        // remote task can reach it.
        int port = TestEngine.freeEnginePort();
        new Engine().run(RuntimeEnvironment.getApplication());
        String target = PRE + "target";
        // The exit code 100 expected below is the one this target returns, passed back by the
        // engine.
        TestTaskFiles.write(TaskTypes.DELAY, target, "not-a-number");
        Engine.setEncryptedAdminPassword(PasswordEncDec.encryptPassword("adminpw"));
        try {
            assertEquals(100, TestTaskFiles.run(TaskTypes.REMOTE_TASK, PRE + "remote", "127.0.0.1",
                    Integer.toString(port), target, "1", PasswordEncDec.encryptPassword("adminpw")));
            assertEquals(1, TestTaskFiles.run(TaskTypes.REMOTE_TASK, PRE + "refused", "127.0.0.1",
                    Integer.toString(port), target, "1", PasswordEncDec.encryptPassword("wrong")));
        } finally {
            // Cleared in finally, so a failed assertion does not leave the admin password set for
            // later code in this sandbox.
            Engine.setEncryptedAdminPassword("");
        }
    }

    /**
     * Scripted server for one client: sends the greeting; answers the first line with {@code secondPrompt} and the
     * second with {@code shellPrompt} when given, every other line with "ran LINE" (plus "$ " with a shell prompt).
     */
    private void serve(String greeting, String secondPrompt, String shellPrompt) {
        // The server runs on its own thread because accept and readLine block while the task runs
        // on the test thread.
        script = new Thread(() -> {
            try (Socket s = listener.accept()) {
                OutputStream out = s.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out.write(greeting.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The loop ends when the client closes its side and readLine returns null.
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(line);
                    String reply;
                    // The size already includes the current line, so 1 means the first line and 2
                    // the second.
                    if (received.size() == 1 && secondPrompt != null) {
                        reply = secondPrompt;
                    } else if (received.size() == 2 && shellPrompt != null) {
                        reply = shellPrompt;
                    } else {
                        // For example, "ls" under a shell prompt gets "ran ls\r\n$ ".
                        reply = "ran " + line + "\r\n" + (shellPrompt == null ? "" : "$ ");
                    }
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                // the test's assertions report what went missing
            }
        });
        script.start();
    }
}
