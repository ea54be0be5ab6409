package com.galbelor.engine.mods.sftp.maverick;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.log;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.mods.ftp.commons.FtpTask;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.gui.mods.sftp.maverick.SFtpMaverickProfilesListAdapter;
import com.sshtools.sftp.SftpClient;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** SFTP, SFTP monitor, SFTP synchronize and SSH2 tasks against an SSH server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SFtpTasksTest {
    private static final String PROFILE = "SFtpTasksTest";
    private static KeyPair userKey;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SshServer sshd;
    private File root;
    private String fingerprint;

    @Before
    public void startServer() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        if (userKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            userKey = generator.generateKeyPair();
        }
        KeyPair hostKey = KeyUtils.generateKeyPair(KeyPairProvider.ECDSA_SHA2_NISTP256, 256);
        root = tmp.newFolder("sftproot");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.setShellFactory(channel -> new PromptShell());
        sshd.start();

        // the host tab stores the fingerprint in the form the client reports: MD5 hex without "MD5:"
        fingerprint = KeyUtils.getFingerPrint(BuiltinDigests.md5, hostKey.getPublic()).substring(4);
        saveProfile(PROFILE, "secret", fingerprint);
        saveProfile(PROFILE + "Refused", "wrong", fingerprint);
        saveProfile(PROFILE + "Stranger", "secret", "de:ad:be:ef:de:ad:be:ef:de:ad:be:ef:de:ad:be:ef");
        saveProfile(PROFILE + "Key", "", fingerprint);
        File pem = tmp.newFile("id_rsa");
        // PKCS#8 of a 2048-bit RSA key = a 26-byte header (version, algorithm, octet string) + the PKCS#1 key
        byte[] pkcs8 = userKey.getPrivate().getEncoded();
        String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(Arrays.copyOfRange(pkcs8, 26, pkcs8.length));
        Files.write(pem.toPath(), ("-----BEGIN RSA PRIVATE KEY-----\n" + body + "\n-----END RSA PRIVATE KEY-----\n")
                .getBytes(StandardCharsets.US_ASCII));
        SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(PROFILE + "Key_usePvtKey", "true");
        SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(PROFILE + "Key_pvtKeyFile", pem.getPath());
    }

    @After
    public void stopServer() throws IOException {
        sshd.stop(true);
    }

    /** The keys the profile list (new profile) and the host tab (save) write. */
    private void saveProfile(String name, String password, String fingerprint) {
        String[] keys = {"profile_" + name, name, "last_profile", name, name + "_port", Integer.toString(sshd.getPort()),
                name + "_host", "127.0.0.1", name + "_username", "tester",
                name + "_password", PasswordEncDec.encryptPassword(password), name + "_locDir", "", name + "_remDir", "",
                name + "_firewall", "none", name + "_usePvtKey", "false", name + "_pvtKeyFile", "",
                name + "_pvtKeyPassword", PasswordEncDec.encryptPassword(""),
                name + "_secondAuthentication", SSH2Connect.NO_SECOND_AUTHENTICATION, name + "_hostFingerprint", fingerprint};
        for (int i = 0; i < keys.length; i += 2) {
            SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(keys[i], keys[i + 1]);
        }
    }

    /** Parameters 0..31 as the SFTP task editor saves them with no box ticked. */
    private static String[] sftpPars(String option, String remoteDir, String localDir, String filter, String profile) {
        String[] p = new String[32];
        Arrays.fill(p, "false");
        p[1] = remoteDir;
        p[2] = localDir;
        p[3] = filter;
        p[4] = "AppendFilenameCode.APPEND_NONE";
        p[5] = option;
        p[6] = "AppendFilenameCode.APPEND_NONE";
        p[10] = profile;
        p[12] = "";
        p[15] = ".tmp";
        p[17] = "";
        p[19] = "";
        p[22] = VariablesTask.NEWER_THAN;
        p[23] = Schedule.DAY;
        p[24] = "";
        p[26] = "";
        p[27] = FtpTask.AUTO_MODE;
        p[28] = SFtpTask.EOL_DEFAULT;
        p[29] = "";
        p[30] = "";
        p[31] = "";
        return p;
    }

    private static void writeSftpTask(String title, String[] p) {
        write("TaskTypes.SFTP", title, Arrays.copyOfRange(p, 1, p.length));
    }

    private static File file(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Relative path -> content of every file under dir. */
    private static Map<String, String> tree(File dir) throws IOException {
        Map<String, String> files = new TreeMap<>();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                for (Map.Entry<String, String> e : tree(f).entrySet()) {
                    files.put(f.getName() + "/" + e.getKey(), e.getValue());
                }
            } else {
                files.put(f.getName(), read(f));
            }
        }
        return files;
    }

    @Test
    public void sftpTaskPutsGetsRenamesAndDeletesDirectoryTrees() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        file(src, "b.txt", "beta");
        file(src, "sub/c.txt", "gamma");
        new File(root, "up").mkdir();

        String[] put = sftpPars(FtpTask.PUT_FILES, "/up", src.getPath(), "*", PROFILE);
        put[9] = "true";
        writeSftpTask("SFtpTasksTestPut", put);
        assertEquals(-100, run("SFtpTasksTestPut"));
        assertEquals("3", var("SFtpTasksTestPut", "FilesXfered"));
        assertEquals("gamma", read(new File(root, "up/sub/c.txt")));

        File dst = new File(tmp.getRoot(), "dst");
        String[] get = sftpPars(FtpTask.GET_FILES, "/up", dst.getPath(), "*.txt", PROFILE + "Key");
        get[9] = "true";
        get[31] = "\\.txt<REPLACE>.dat";
        writeSftpTask("SFtpTasksTestGet", get);
        assertEquals(-100, run("SFtpTasksTestGet"));
        assertEquals("alpha", read(new File(dst, "a.dat")));
        assertEquals("gamma", read(new File(dst, "sub/c.dat")));
        assertFalse(new File(dst, "a.txt").exists());

        // delete works on the top level only
        writeSftpTask("SFtpTasksTestDelete", sftpPars(FtpTask.DELETE_FILES, "/up", "", "*.txt", PROFILE));
        assertEquals(-100, run("SFtpTasksTestDelete"));
        assertFalse(new File(root, "up/a.txt").exists());
        assertTrue(new File(root, "up/sub/c.txt").exists());
    }

    @Test
    public void putKeepsSubfoldersWhenTheLocalFolderEndsInASeparator() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "sub/c.txt", "gamma");
        new File(root, "up").mkdir();
        String[] put = sftpPars(FtpTask.PUT_FILES, "/up", src.getPath() + File.separator, "*", PROFILE);
        put[9] = "true";
        writeSftpTask("SFtpTasksTestPut", put);
        assertEquals(-100, run("SFtpTasksTestPut"));
        assertEquals("gamma", read(new File(root, "up/sub/c.txt")));
    }

    @Test
    public void listRemoteTreeCountsOnlyTheFilesItsFilterTakes() throws Exception {
        file(root, "list/a.txt", "alpha");
        file(root, "list/b.log", "beta");
        SftpClient sftpClient = new SftpClient(new SSH2Connect().connect(PROFILE, tmp.newFile("list.log")));
        SFtpListRemDirTree list = new SFtpListRemDirTree(sftpClient, "", "/list", "*.txt", "", false, false, "");
        assertEquals(1, list.files);
        assertEquals(5, list.size);
    }

    @Test
    public void sftpMonitorRunsItsTaskWhenANewFileArrives() throws Exception {
        new File(root, "watch").mkdir();
        fresh("SFtpTasksTestMonitor", "ARRAY--SFtpTasksTestMonitor--directoryListing", "SFtpTasksTestMonitorChild");
        write("TaskTypes.ECHO", "SFtpTasksTestMonitorChild", "monitor child ran");
        // folder, filter, checks 3-14 as the monitor editor saves them (folder-change ticked), task, profile, sort
        write("TaskTypes.SFTP_MONITOR", "SFtpTasksTestMonitor", "/watch", "*", "false", "false",
                VariablesTask.GREATER_THAN, "", "false", VariablesTask.NEWER_THAN, "", Schedule.MINUTE, "false",
                VariablesTask.GREATER_THAN, "", "true", "SFtpTasksTestMonitorChild", PROFILE,
                VariablesTask.ASCENDING_ORDER, "FileListSorter.SORT_BY_NAME");

        run("SFtpTasksTestMonitor"); // the first run keeps the listing to compare with ("." and ".." are new)
        fresh("SFtpTasksTestMonitorChild");
        assertEquals(0, run("SFtpTasksTestMonitor"));
        assertEquals("", log("SFtpTasksTestMonitorChild"));

        file(root, "watch/new.txt", "new");
        assertEquals(-100, run("SFtpTasksTestMonitor"));
        assertTrue(var("SFtpTasksTestMonitor", "Filenames").contains("#new.txt"));
        assertTrue(log("SFtpTasksTestMonitorChild").contains("monitor child ran"));
    }

    @Test
    public void sftpSynchronizeLeavesLocalAndRemoteTreesTheSame() throws Exception {
        File local = tmp.newFolder("sync");
        file(local, "a.txt", "alpha");
        file(local, "sub/b.txt", "beta");
        File remote = new File(root, "sync");
        file(remote, "a.txt", "old alpha");
        file(remote, "unpaired.txt", "only on the server");

        // profile, remote folder, local folder, option, subfolders, delete unpaired files, umask
        write("TaskTypes.SFTP_SYNCHRONIZE", "SFtpTasksTestSync", PROFILE, "/sync", local.getPath(),
                FtpTask.PUT_FILES, "true", "true", "");
        assertEquals(-100, run("SFtpTasksTestSync"));
        assertEquals(tree(local), tree(remote));

        file(remote, "sub/c.txt", "new on the server");
        File back = tmp.newFolder("back");
        file(back, "stray.txt", "only here");
        write("TaskTypes.SFTP_SYNCHRONIZE", "SFtpTasksTestSync", PROFILE, "/sync", back.getPath(),
                FtpTask.GET_FILES, "true", "true", "");
        assertEquals(-100, run("SFtpTasksTestSync"));
        assertEquals(tree(remote), tree(back));
    }

    @Test
    public void ssh2TaskRunsCommandsAndKeepsTheirOutput() throws Exception {
        // profile, minutes per command, polling seconds, prompt, prompt tail length, commands
        write("TaskTypes.SSH2", "SFtpTasksTestSsh2", PROFILE + "Key", "1", "1", "$", "10", "echo hello*EOL*exit");
        assertEquals(0, run("SFtpTasksTestSsh2"));
        assertTrue(var("SFtpTasksTestSsh2", "Response1").endsWith("$ "));
        assertEquals("hello\r\n$ ", var("SFtpTasksTestSsh2", "Response2"));
    }

    @Test
    public void putRulesFilterAndNewerFilesOnly() throws Exception {
        long old = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        File remote = new File(root, "rules");
        file(remote, "fresh.txt", "remote, newer than the local file");
        file(remote, "stale.txt", "remote, older").setLastModified(old);
        File local = tmp.newFolder("rules");
        file(local, "fresh.txt", "local").setLastModified(old);
        file(local, "stale.txt", "local, newer than the remote file");
        file(local, "skip.log", "log");

        String[] put = sftpPars(FtpTask.PUT_FILES, "/rules", local.getPath(), "!*.log^*", PROFILE);
        put[8] = "true";
        writeSftpTask("SFtpTasksTestRules", put);
        assertEquals(-100, run("SFtpTasksTestRules"));
        assertEquals("2", var("SFtpTasksTestRules", "PassFilename"));
        assertEquals("1", var("SFtpTasksTestRules", "FilesXfered"));
        assertEquals("local, newer than the remote file", read(new File(remote, "stale.txt")));
        assertEquals("remote, newer than the local file", read(new File(remote, "fresh.txt")));
        assertFalse(new File(remote, "skip.log").exists());
    }

    @Test
    public void refusedLoginsAndProfileSettings() throws Exception {
        File local = tmp.newFolder("rules");
        new File(root, "rules").mkdir();
        String[] get = sftpPars(FtpTask.GET_FILES, "/rules", local.getPath(), "*", PROFILE + "Refused");
        writeSftpTask("SFtpTasksTestRefused", get);
        assertEquals(1, run("SFtpTasksTestRefused"));
        write("TaskTypes.SFTP_SYNCHRONIZE", "SFtpTasksTestRefused", PROFILE + "Refused", "/rules", local.getPath(),
                FtpTask.GET_FILES, "false", "false", "");
        assertEquals(1, run("SFtpTasksTestRefused"));
        write("TaskTypes.SSH2", "SFtpTasksTestRefused", PROFILE + "Refused", "1", "1", "$", "10", "exit");
        assertEquals(1, run("SFtpTasksTestRefused"));
        write("TaskTypes.SFTP_MONITOR", "SFtpTasksTestRefused", "/rules", "*", "true", "false",
                VariablesTask.GREATER_THAN, "", "false", VariablesTask.NEWER_THAN, "", Schedule.MINUTE, "false",
                VariablesTask.GREATER_THAN, "", "false", "All.none", PROFILE + "Refused",
                VariablesTask.ASCENDING_ORDER, "FileListSorter.SORT_BY_NAME");
        assertEquals(1, run("SFtpTasksTestRefused"));

        // a host key other than the profile's fingerprint is refused
        get[10] = PROFILE + "Stranger";
        writeSftpTask("SFtpTasksTestRefused", get);
        assertEquals(1, run("SFtpTasksTestRefused"));

        // a profile whose connection settings say "use the defaults" and name no SSH version
        saveProfile(PROFILE + "Defaults", "secret", fingerprint);
        SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(PROFILE + "Defaults_sshDefaults", "true");
        file(root, "rules/r.txt", "remote");
        get[10] = PROFILE + "Defaults";
        writeSftpTask("SFtpTasksTestDefaults", get);
        assertEquals(-100, run("SFtpTasksTestDefaults"));
        assertEquals("remote", read(new File(local, "r.txt")));
    }

    /** The test server's shell: prompt "$ ", answers "echo x" with "x", ends on "exit". */
    private static class PromptShell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(this).start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line = "";
                do {
                    if (line.startsWith("echo ")) {
                        out.write((line.substring(5) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    out.write("$ ".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } while ((line = reader.readLine()) != null && !line.equals("exit"));
            } catch (IOException closed) {
                // the client went away
            }
            exit.onExit(0);
        }
    }
}
