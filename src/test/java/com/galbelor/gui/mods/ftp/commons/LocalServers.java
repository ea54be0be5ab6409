package com.galbelor.gui.mods.ftp.commons;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Test helper: an FTP or an SSH/SFTP server on 127.0.0.1 (free port) with one user over a folder. */
public final class LocalServers {
    private LocalServers() {
    }

    /** Started FTP server; its port is {@link #ftpPort(FtpServer)}. */
    public static FtpServer startFtp(File root, String user, String password) throws Exception {
        // The user manager persists accounts to this file, so it has to exist before save is
        // called; every call creates a separate file.
        File users = File.createTempFile("ftpusers", ".properties");
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        userManagerFactory.setFile(users);
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.setUserManager(userManagerFactory.createUserManager());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(root.getAbsolutePath());
        // Without WritePermission the FTP user could only read, and uploads from the app under
        // test would be refused.
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        // This saves through the manager set just above, so the account lands in the temporary
        // file.
        serverFactory.getUserManager().save(account);
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the OS choose a free port; the real port is known only after start, through
        // ftpPort.
        listenerFactory.setPort(0);
        // The listener name must match the "default" that ftpPort looks up.
        serverFactory.addListener("default", listenerFactory.createListener());
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    public static int ftpPort(FtpServer server) {
        // The cast only holds for servers built by FtpServerFactory, as startFtp does.
        return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
    }

    /** Started SSH server with the SFTP subsystem, password login; its port is getPort(). */
    public static SshServer startSsh(File root, final String user, final String password) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The key file sits in a fresh directory, so a new host key is generated for each server,
        // and its fingerprint can't match one stored by an earlier run.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sshd").resolve("hostkey.ser")));
        // Login succeeds only for the exact user and password pair, and the session is not
        // consulted.
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every session is rooted at the given folder, so the remote "/" is that folder.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
        return server;
    }
}
