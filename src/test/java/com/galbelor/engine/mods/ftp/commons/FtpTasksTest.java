package com.galbelor.engine.mods.ftp.commons;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.ftp.commons.FtpCommonsProfilesListAdapter;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

/** FTP, FTP command and FTP monitor tasks against an FTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpTasksTest {
    /**
     * Profile name; it is also the prefix for the Refused and Tls profiles.
     */
    private static final String PROFILE = "FtpTasksTest";
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private File root;

    @Before
    public void startServer() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        root = tmp.newFolder("ftproot");
        // A plain listener with no SSL and no ftplet; the returned port is the one the OS
        // assigned, and the profiles are pointed at it.
        int port = start(new ListenerFactory(), null);
        saveProfile(PROFILE, port, "secret");
        // Same host, port and user but the password "wrong", so logging in with this profile is
        // refused; the last test relies on this.
        saveProfile(PROFILE + "Refused", port, "wrong");
    }

    /** Starts the server over root with user tester (in place of the one running); returns its port. */
    private int start(ListenerFactory listener, Ftplet ftplet) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        if (ftplet != null) {
            // The ftplet is registered under the name "check" only when one is given; the TLS test
            // uses it to refuse data transfers that are not protected.
            factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("check", ftplet)));
        }
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the OS pick a free port; the actual port is read back only after the server
        // has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Users are kept in a new properties file inside the temporary folder, so each start gets
        // its own user store.
        users.setFile(File.createTempFile("users", ".properties", tmp.getRoot()));
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(root.getPath());
        // WritePermission lets tester upload, rename and delete; the put, rename and delete checks
        // need it.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        // The running server is stopped before the new one starts, so only one server runs at a
        // time and stopServer always reaches the current one.
        if (server != null) {
            server.stop();
        }
        server = factory.createServer();
        server.start();
        return factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The keys the profile list (new profile) and the host tab (save) write. */
    private static void saveProfile(String name, int port, String password) {
        // A flat array of 13 key/value pairs, each key prefixed with the profile name except
        // last_profile. The password is stored encrypted with PasswordEncDec, as a saved profile
        // stores it.
        String[] keys = {"profile_" + name, name, "last_profile", name, name + "_port", Integer.toString(port),
                name + "_host", "127.0.0.1", name + "_username", "tester",
                name + "_password", PasswordEncDec.encryptPassword(password), name + "_account", "",
                name + "_locDir", "", name + "_remDir", "", name + "_firewall", "none", name + "_serverType", "UNIX",
                name + "_listStyle", FtpDirectoryListParser.FULL_LISTING, name + "_passive", "PASSIVE"};
        // The loop steps by 2, taking keys[i] as the key and keys[i + 1] as its value, so the
        // array must keep an even length.
        for (int i = 0; i < keys.length; i += 2) {
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(keys[i], keys[i + 1]);
        }
    }

    /** Parameters 0..32 as the FTP task editor saves them with no box ticked. */
    private static String[] ftpPars(String option, String remoteDir, String localDir, String filter) {
        // Every slot defaults to "false", which is what an unticked box saves; the text fields are
        // set explicitly below, and index 10 holds the profile name that tests swap out.
        String[] p = new String[33];
        Arrays.fill(p, "false");
        p[1] = remoteDir;
        p[2] = localDir;
        p[3] = filter;
        p[4] = FtpTask.AUTO_MODE;
        p[5] = option;
        p[6] = "AppendFilenameCode.APPEND_NONE";
        p[10] = PROFILE;
        p[12] = "";
        p[15] = ".tmp";
        p[17] = "";
        p[19] = "";
        p[22] = VariablesTask.NEWER_THAN;
        p[23] = Schedule.DAY;
        p[25] = "AppendFilenameCode.APPEND_NONE";
        p[27] = "";
        p[28] = "";
        p[29] = "";
        p[30] = "";
        p[31] = "";
        p[32] = "Both";
        return p;
    }

    private static void writeFtpTask(String title, String[] p) {
        // p[0] is never written: the task file receives p[1] through p[32] in order, so array
        // indexes match the editor's parameter numbers.
        write("TaskTypes.FTP", title, Arrays.copyOfRange(p, 1, p.length));
    }

    private static File file(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        // Creates intermediate folders such as sub/ or "Smith, John/"; the path must have a parent
        // directory.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void ftpTaskPutsGetsRenamesAndDeletesDirectoryTrees() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        file(src, "b.txt", "beta");
        file(src, "sub/c.txt", "gamma");
        new File(root, "up").mkdir();

        String[] put = ftpPars(FtpTask.PUT_FILES, "/up", src.getPath(), "*");
        put[9] = "true";
        writeFtpTask("FtpTasksTestPut", put);
        // A successful transfer run returns -100; FilesXfered 3 shows that sub/c.txt was uploaded
        // along with the two top-level files.
        assertEquals(-100, run("FtpTasksTestPut"));
        assertEquals("3", var("FtpTasksTestPut", "FilesXfered"));
        assertEquals("gamma", read(new File(root, "up/sub/c.txt")));

        File dst = new File(tmp.getRoot(), "dst");
        String[] get = ftpPars(FtpTask.GET_FILES, "/up", dst.getPath(), "*.txt");
        get[9] = "true";
        // A rename rule for downloads: as the checks below show, ".txt" is turned into ".dat" at
        // both levels, so a.txt arrives as a.dat and no a.txt is left.
        get[31] = "\\.txt<REPLACE>.dat";
        writeFtpTask("FtpTasksTestGet", get);
        assertEquals(-100, run("FtpTasksTestGet"));
        assertEquals("alpha", read(new File(dst, "a.dat")));
        assertEquals("gamma", read(new File(dst, "sub/c.dat")));
        assertFalse(new File(dst, "a.txt").exists());

        // delete works on the top level only
        writeFtpTask("FtpTasksTestDelete", ftpPars(FtpTask.DELETE_FILES, "/up", "", "*.txt"));
        assertEquals(-100, run("FtpTasksTestDelete"));
        assertEquals("2", var("FtpTasksTestDelete", "FilesDeleted"));
        assertFalse(new File(root, "up/a.txt").exists());
        assertTrue(new File(root, "up/sub/c.txt").exists());
    }

    @Test
    public void listRemoteTreeCountsOnlyTheFilesItsFilterTakes() throws Exception {
        file(root, "list/a.txt", "alpha");
        file(root, "list/b.log", "beta");
        // Connects directly with FtpConnect, logging to list.log, and lists /list with the filter
        // *.txt: only a.txt passes, giving files 1 and size 5, the byte count of "alpha".
        FtpListRemDirTree list = new FtpListRemDirTree(new FtpConnect().connect(PROFILE, tmp.newFile("list.log")), "",
                "/list", "*.txt", "", false, false, FtpDirectoryListParser.FULL_LISTING);
        assertEquals(1, list.files);
        assertEquals(5, list.size);
    }

    @Test
    public void ftpGetTakesFilesFromAFolderWithACommaInItsName() throws Exception {
        // The folder name contains a comma and a space, and it must arrive intact on the local
        // side.
        file(root, "in/Smith, John/a.txt", "alpha");
        File dst = new File(tmp.getRoot(), "comma");
        String[] get = ftpPars(FtpTask.GET_FILES, "/in", dst.getPath(), "*");
        get[9] = "true";
        writeFtpTask("FtpTasksTestComma", get);
        assertEquals(-100, run("FtpTasksTestComma"));
        assertEquals("alpha", read(new File(dst, "Smith, John/a.txt")));
    }

    @Test
    public void ftpCommandTaskRunsItsScript() throws Exception {
        File local = tmp.newFolder("cmd");
        file(local, "a.txt", "alpha");
        File back = tmp.newFolder("back");
        // Lines are separated by *EOL*, $$NAME::arg lines are local or transfer steps, and the
        // other lines are raw FTP commands. Counted from 1: LCD, PUT, RNFR (reply 350, Response3)
        // and RNTO (reply 250, ReplyCode4), then a second LCD and a GET of the renamed file.
        String script = "$$LCD::" + local + "*EOL*$$PUT::a.txt*EOL*RNFR a.txt*EOL*RNTO b.txt*EOL*$$LCD::" + back
                + "*EOL*$$GET::b.txt";
        write("TaskTypes.FTP_COMMAND", "FtpTasksTestCommand", "", "", "", script, PROFILE);
        assertEquals(0, run("FtpTasksTestCommand"));
        assertTrue(var("FtpTasksTestCommand", "Response3").startsWith("350"));
        assertEquals("250", var("FtpTasksTestCommand", "ReplyCode4"));
        // a.txt is gone from the server because RNTO renamed it to b.txt.
        assertFalse(new File(root, "a.txt").exists());
        assertEquals("alpha", read(new File(back, "b.txt")));

        // An unknown $$NOSUCH step makes the run return 4.
        write("TaskTypes.FTP_COMMAND", "FtpTasksTestCommand", "", "", "", "PWD*EOL*$$NOSUCH::x", PROFILE);
        assertEquals(4, run("FtpTasksTestCommand"));
    }

    @Test
    public void ftpMonitorRunsItsTaskWhenANewFileArrives() throws Exception {
        new File(root, "watch").mkdir();
        fresh("FtpTasksTestMonitor", "ARRAY--FtpTasksTestMonitor--directoryListing", "FtpTasksTestMonitorChild");
        // An ECHO child task whose log shows whether the monitor launched it.
        write("TaskTypes.ECHO", "FtpTasksTestMonitorChild", "monitor child ran");
        // folder, filter, checks 3-14 as the monitor editor saves them (folder-change ticked), task, profile, sort
        String[] p = {"/watch", "*", "false", "false", VariablesTask.GREATER_THAN, "", "false",
                VariablesTask.NEWER_THAN, "", Schedule.MINUTE, "false", VariablesTask.GREATER_THAN, "", "true",
                "FtpTasksTestMonitorChild", PROFILE, VariablesTask.ASCENDING_ORDER, "FileListSorter.SORT_BY_NAME"};
        write("TaskTypes.FTP_MONITOR", "FtpTasksTestMonitor", p);

        // The first run sees an empty folder and returns 0, and the child does not run, so its log
        // stays empty.
        assertEquals(0, run("FtpTasksTestMonitor"));
        assertEquals("", log("FtpTasksTestMonitorChild"));

        file(root, "watch/new.txt", "new");
        // After a new file arrives, the monitor returns -100, lists it in Filenames as "#new.txt",
        // and runs the child.
        assertEquals(-100, run("FtpTasksTestMonitor"));
        assertEquals("#new.txt", var("FtpTasksTestMonitor", "Filenames"));
        assertTrue(log("FtpTasksTestMonitorChild").contains("monitor child ran"));

        // a profile without a list style (saved before the host tab wrote one) lists in full, as for the FTP task
        Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
        // The _listStyle key is removed from the saved profiles file before the rerun, so the
        // rerun checks that the monitor still runs (result 0) without it.
        props.remove(PROFILE + "_listStyle");
        UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_Profiles");
        assertEquals(0, run("FtpTasksTestMonitor"));
    }

    /** Explicit TLS with a trust store: after login the data channel is protected (PBSZ 0, PROT P). */
    @Test
    public void ftpsTransfersOverAProtectedDataChannel() throws Exception {
        File keystore = new File(tmp.getRoot(), "ftps.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret1");
        ListenerFactory listener = new ListenerFactory();
        listener.setSslConfiguration(ssl.createSslConfiguration());
        int port = start(listener, new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // STOR, RETR, LIST and NLST over an unprotected data connection get a 521 reply,
                // and SKIP keeps the server from running them, so transfers succeed only if the
                // client protected the data channel.
                if (request.getCommand().matches("STOR|RETR|LIST|NLST") && !session.getDataConnection().isSecure()) {
                    session.write(new DefaultFtpReply(521, "Protected data channel required"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        });
        saveProfile(PROFILE + "Tls", port, "secret");
        // Explicit TLS, with the server certificate checked against the generated store as trust
        // store, type "pkcs12".
        String[] keys = {"_useSsl", "true", "_sslType", FtpConnect.explicitTLSKey, "_useServerCert", "true",
                "_truststoreFilepath", keystore.getPath(), "_truststorePassword", "secret1", "_truststoreType", "pkcs12"};
        for (int i = 0; i < keys.length; i += 2) {
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(PROFILE + "Tls" + keys[i], keys[i + 1]);
        }

        File src = tmp.newFolder("tls");
        file(src, "t.txt", "over tls");
        String[] put = ftpPars(FtpTask.PUT_FILES, "/", src.getPath(), "t.txt");
        put[10] = PROFILE + "Tls";
        writeFtpTask("FtpTasksTestTls", put);
        assertEquals(-100, run("FtpTasksTestTls"));
        assertEquals("over tls", read(new File(root, "t.txt")));

        File dst = new File(tmp.getRoot(), "tlsback");
        String[] get = ftpPars(FtpTask.GET_FILES, "/", dst.getPath(), "t.txt");
        get[10] = PROFILE + "Tls";
        // The same task name is rewritten with get parameters, replacing the put written above.
        writeFtpTask("FtpTasksTestTls", get);
        assertEquals(-100, run("FtpTasksTestTls"));
        assertEquals("over tls", read(new File(dst, "t.txt")));
    }

    @Test
    public void transferRulesAndRefusedLogin() throws Exception {
        File remote = new File(root, "rules");
        long old = System.currentTimeMillis() - 2 * DAY;
        for (String name : new String[] {"keep.txt", "stale.txt", "skip.log", "sub/deep.txt"}) {
            // Every remote file is set two days old; sub/deep.txt is there to show that the
            // no-subfolder setting is obeyed.
            file(remote, name, "remote " + name).setLastModified(old);
        }
        File local = tmp.newFolder("rules");
        file(local, "keep.txt", "local copy, newer than the remote file");
        // The local keep.txt is brand new and so newer than the remote copy, while the local
        // stale.txt is 10 days old and so older than its remote copy.
        file(local, "stale.txt", "local copy, older").setLastModified(old - 8 * DAY);

        // name filter "!*.log^*", no subfolders, only files newer than the local copy
        String[] get = ftpPars(FtpTask.GET_FILES, "/rules", local.getPath(), "!*.log^*");
        get[8] = "true";
        writeFtpTask("FtpTasksTestRules", get);
        assertEquals(-100, run("FtpTasksTestRules"));
        // keep.txt and stale.txt pass the name filter (PassFilename 2), but only stale.txt is
        // fetched (FilesXfered 1) because the local keep.txt is newer. skip.log and sub are not
        // fetched.
        assertEquals("2", var("FtpTasksTestRules", "PassFilename"));
        assertEquals("1", var("FtpTasksTestRules", "FilesXfered"));
        assertEquals("remote stale.txt", read(new File(local, "stale.txt")));
        assertEquals("local copy, newer than the remote file", read(new File(local, "keep.txt")));
        assertFalse(new File(local, "skip.log").exists());
        assertFalse(new File(local, "sub").exists());

        // a put through a temporary name leaves only the final name on the server
        String[] put = ftpPars(FtpTask.PUT_FILES, "/rules", local.getPath(), "keep.txt");
        // Index 14 turns on a temporary upload name and index 15 gives its suffix; afterwards
        // keep.txt holds the local text and no keep.txt.part remains.
        put[14] = "true";
        put[15] = ".part";
        writeFtpTask("FtpTasksTestRules", put);
        assertEquals(-100, run("FtpTasksTestRules"));
        assertEquals("local copy, newer than the remote file", read(new File(remote, "keep.txt")));
        assertFalse(new File(remote, "keep.txt.part").exists());

        // refused login: the session is not logged in, so changing to the remote folder fails
        get[10] = PROFILE + "Refused";
        writeFtpTask("FtpTasksTestRefused", get);
        // The same get parameters with the wrong-password profile make the run return 4.
        assertEquals(4, run("FtpTasksTestRefused"));
    }
}
