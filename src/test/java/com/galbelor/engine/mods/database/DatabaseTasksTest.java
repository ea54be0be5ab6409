/*
 * Runs the database task types against a live PostgreSQL server. Before each test, setUp drops and
 * recreates the table and a set-returning SQL function, then inserts two rows, one with a NULL
 * name. Each test runs a task through TestTaskFiles.run with positional arguments and checks the
 * exit code, the text file the task writes into a fresh folder, and the Rows variable. The tests
 * expect exit 0 on success, -100 when a select's rows differ from its last file, 1 for a refused
 * login or unknown driver, and 2 for SQL the server rejects.
 */
package com.galbelor.engine.mods.database;

import static org.junit.Assert.assertEquals;

import com.galbelor.TestTaskFiles;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.utils.PasswordEncDec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * DATABASE_SELECT and DATABASE_STORED_PROCEDURE against PostgreSQL on 127.0.0.1 (.ci/start-postgres.sh). Server,
 * user and password: system properties test.pg.url, test.pg.user, test.pg.password or environment variables
 * TEST_PG_URL, TEST_PG_USER, TEST_PG_PASSWORD; the defaults are the script's.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTasksTest {
    /**
     * Task titles start with this prefix.
     */
    private static final String PRE = "DatabaseTasksTest-";
    private static final String NONE = "AppendFilenameCode.APPEND_NONE";
    private static final String DRIVER = "org.postgresql.Driver";
    /**
     * Each setting uses the system property first, then the environment variable, then the default
     * shown.
     */
    private static final String URL = setting("test.pg.url", "TEST_PG_URL", "jdbc:postgresql://127.0.0.1:5432/tests");
    private static final String USER = setting("test.pg.user", "TEST_PG_USER", "tests");
    private static final String PASSWORD = setting("test.pg.password", "TEST_PG_PASSWORD", "tests");
    /**
     * Paths.line is the line ending the tasks write after each row, so the expected texts are
     * built with it.
     */
    private static final String L = Paths.line;

    private File dir;

    @Before
    public void setUp() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // A fresh folder per test holds the output files.
        dir = TestTaskFiles.freshDir("DatabaseTasksTest");
        // Loads the driver class so DriverManager can open connections to the URL.
        Class.forName(DRIVER);
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
            // Dropping and recreating the table means every test starts with exactly rows 1 and 2.
            st.execute("DROP TABLE IF EXISTS fruit_items");
            st.execute("CREATE TABLE fruit_items (id integer PRIMARY KEY, name text)");
            // The function returns the rows whose name matches the pattern, ordered by id.
            st.execute("CREATE OR REPLACE FUNCTION fruit_items_like(pattern text) RETURNS TABLE(item_id integer, item_name text)"
                    + " AS 'SELECT id, name FROM fruit_items WHERE name LIKE pattern ORDER BY id' LANGUAGE sql");
        }
        insert(1, "apple");
        insert(2, null);
    }

    /** Rows go to the file (NULL as "null"); a later run whose rows differ from the file is exit -100. */
    @Test
    public void selectWritesRowsAndReportsAChange() throws Exception {
        String title = PRE + "select";
        assertEquals(0, select(title, "SELECT id, name FROM fruit_items ORDER BY id"));
        // The NULL name is written as the text null.
        assertEquals("1;apple" + L + "2;null" + L, text("rows.txt"));
        assertEquals("2", TestTaskFiles.var(title, "Rows"));
        // A second run with the same rows still returns 0.
        assertEquals(0, select(title, "SELECT id, name FROM fruit_items ORDER BY id"));
        insert(3, "cherry");
        // The third row makes the result differ from rows.txt, so the run returns -100 and Rows
        // becomes 3.
        assertEquals(-100, select(title, "SELECT id, name FROM fruit_items ORDER BY id"));
        assertEquals("3", TestTaskFiles.var(title, "Rows"));
    }

    @Test
    public void storedProcedureWritesItsRows() throws Exception {
        String title = PRE + "procedure";
        // The arguments are the function name, output folder, file, append code, driver, URL, a
        // flag, user, encrypted password, the parameter "a%" and separator ",".
        assertEquals(0, TestTaskFiles.run(TaskTypes.DATABASE_STORED_PROCEDURE, title, "fruit_items_like", dir.getPath(),
                "like.txt", NONE, DRIVER, URL, "true", USER, PasswordEncDec.encryptPassword(PASSWORD), "a%", ","));
        // "a%" matches only apple. The NULL name never matches LIKE.
        assertEquals("1,apple" + L, text("like.txt"));
        assertEquals("1", TestTaskFiles.var(title, "Rows"));
    }

    /** SQL the server rejects keeps exit 2 and the last run's output file. */
    @Test
    public void failedRunsKeepTheirCodeAndTheLastOutput() throws Exception {
        assertEquals(0, select(PRE + "select", "SELECT id, name FROM fruit_items ORDER BY id"));
        // Both selects share a title and rows.txt. The rejected one returns 2 and leaves the first
        // run's text in place.
        assertEquals(2, select(PRE + "select", "SELECT no_such_column FROM fruit_items"));
        assertEquals("1;apple" + L + "2;null" + L, text("rows.txt"));

        assertEquals(0, procedure("fruit_items_like"));
        assertEquals(2, procedure("no_such_function"));
        assertEquals("1,apple" + L, text("like.txt"));
    }

    /** A refused login or an unknown driver is exit 1, SQL the server rejects is exit 2. */
    @Test
    public void refusedLoginUnknownDriverAndBadSql() {
        String sql = "SELECT id FROM fruit_items";
        // The server does not accept this password, so the login is refused and the run returns 1.
        assertEquals(1, TestTaskFiles.run(TaskTypes.DATABASE_SELECT, PRE + "refused", sql, dir.getPath(), "", NONE,
                DRIVER, URL, "true", USER, "wrong-password", ""));
        // The driver class cannot be loaded, so the run returns 1 before any SQL is sent.
        assertEquals(1, TestTaskFiles.run(TaskTypes.DATABASE_SELECT, PRE + "nodriver", sql, dir.getPath(), "", NONE,
                "org.example.NoSuchDriver", URL, "true", USER, PASSWORD, ""));
        assertEquals(2, select(PRE + "badsql", "SELECT no_such_column FROM fruit_items"));
    }

    private int select(String title, String sql) {
        // The password is encrypted with PasswordEncDec, and the task is given rows.txt with
        // separator ";".
        return TestTaskFiles.run(TaskTypes.DATABASE_SELECT, title, sql, dir.getPath(), "rows.txt", NONE, DRIVER, URL,
                "true", USER, PasswordEncDec.encryptPassword(PASSWORD), ";");
    }

    private int procedure(String name) {
        // Uses a fixed title, so every call writes the same like.txt.
        return TestTaskFiles.run(TaskTypes.DATABASE_STORED_PROCEDURE, PRE + "procedure", name, dir.getPath(), "like.txt", NONE,
                DRIVER, URL, "true", USER, PasswordEncDec.encryptPassword(PASSWORD), "a%", ",");
    }

    /**
     * Opens its own connection for each insert. A null name is stored as SQL NULL.
     */
    private static void insert(int id, String name) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
                PreparedStatement st = c.prepareStatement("INSERT INTO fruit_items (id, name) VALUES (?, ?)")) {
            st.setInt(1, id);
            st.setString(2, name);
            st.executeUpdate();
        }
    }

    private String text(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String setting(String property, String env, String def) {
        // The environment value is the fallback for the property. A missing or empty result gives
        // def.
        String value = System.getProperty(property, System.getenv(env));
        return value == null || value.isEmpty() ? def : value;
    }
}
