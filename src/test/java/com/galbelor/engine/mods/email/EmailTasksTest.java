/*
 * Runs the email task types and the notification mail against a GreenMail server started before
 * each test with SMTP, SMTPS, POP3 and IMAPS on free loopback ports. The sender account is the
 * SMTP login used by the saved email server profiles. Mail for the box account is delivered
 * straight into its inbox and read back by EMAIL_CHECK. Tests save profiles with profile(), refer
 * to them by name in task arguments, run the task, and inspect mail.getReceivedMessages(). SSL
 * tests make GreenMail's certificate trusted by replacing the JVM default SSLContext and restore
 * the old context in a finally block.
 */
package com.galbelor.engine.mods.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.TestTaskFiles;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.email.EmailProfiles;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** EMAIL, EMAIL_LOGS, EMAIL_BULK, EMAIL_CHECK and the notification mail, against GreenMail on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SSL servers enable cipher suites Conscrypt lacks
public class EmailTasksTest {
    private static final String PRE = "EmailTasksTest-";
    private static final String NONE = "AppendFilenameCode.APPEND_NONE";

    /**
     * A new server each test, stopped in tearDown so its ports and mailboxes do not carry over.
     */
    private GreenMail mail;
    /**
     * The account whose inbox deliverThree fills and EMAIL_CHECK reads.
     */
    private GreenMailUser box;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        mail = new GreenMail(new ServerSetup[] {server(ServerSetup.PROTOCOL_SMTP), server(ServerSetup.PROTOCOL_SMTPS),
                server(ServerSetup.PROTOCOL_POP3), server(ServerSetup.PROTOCOL_IMAPS)});
        mail.start();
        // This login and password match the "sender"/"secret" credentials the authenticated
        // profiles use.
        mail.setUser("sender@example.test", "sender", "secret");
        box = mail.setUser("box@example.test", "box", "boxpw");
        dir = TestTaskFiles.freshDir("EmailTasksTest");
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void emailSendsAttachmentAndEmailLogsSendsTheLogs() throws Exception {
        File report = write("report.csv", "a,b;1,2");
        profile("smtp", mail.getSmtp().getPort(), EmailCode.SMTP_AUTHENTICATION, "secret");
        // "*EOL*" in the body becomes a line break. "X-Job=weekly" adds a header.
        assertEquals(0, TestTaskFiles.run(TaskTypes.EMAIL, PRE + "send", "To:ann@example.test,Cc:bob@example.test",
                "Weekly report", report.getPath(), "Hello*EOL*Ann", PRE + "smtp", NONE, "X-Job=weekly", "false"));
        MimeMessage[] sent = mail.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so To plus Cc gives 2 messages.
        assertEquals(2, sent.length);
        MimeMessage m = sent[0];
        assertEquals("Weekly report", m.getSubject());
        assertEquals("Sender Name <sender@example.test>", m.getFrom()[0].toString());
        assertEquals("ann@example.test", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("bob@example.test", m.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals("weekly", m.getHeader("X-Job")[0]);
        Multipart parts = (Multipart) m.getContent();
        // The line break is compared after turning CRLF into LF.
        assertEquals("Hello\nAnn", parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
        assertEquals("report.csv", parts.getBodyPart(1).getFileName());
        assertEquals("a,b;1,2", read(parts.getBodyPart(1)));

        // Emptied so that only the logs mail is counted next.
        mail.purgeEmailFromAllMailboxes();
        assertEquals(0, TestTaskFiles.run(TaskTypes.EMAIL_LOGS, PRE + "logs", "admin@example.test", "output,activity",
                PRE + "smtp"));
        sent = mail.getReceivedMessages();
        assertEquals(1, sent.length);
        assertEquals(Messages.getString("EmailLogsTask.logAttMsg"), sent[0].getSubject());
        // "output,activity" attaches outputLog.txt and activityLog.txt, in that order.
        assertEquals(Arrays.asList("outputLog.txt", "activityLog.txt"), attachmentNames(sent[0]));
    }

    @Test
    public void emailBulkSendsOneMessagePerListLine() throws Exception {
        // Each line is "address^name". %%0 is the first field and %%1 the second.
        File list = write("list.txt", "ann@example.test^Ann\nbob@example.test^Bob\n");
        profile("plain", mail.getSmtp().getPort(), "", "");
        String title = PRE + "bulk";
        assertEquals(0, TestTaskFiles.run(TaskTypes.EMAIL_BULK, title, list.getPath(), "Hi %%1", "", "Dear %%1",
                PRE + "plain", NONE, "1", "X-To=%%0"));
        assertEquals("2", TestTaskFiles.var(title, "Successful"));
        assertEquals("0", TestTaskFiles.var(title, "Failed"));
        assertEquals("2", TestTaskFiles.var(title, "Total"));
        List<String> got = new ArrayList<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            got.add(m.getRecipients(Message.RecipientType.TO)[0] + " " + m.getSubject() + " " + Arrays.toString(m.getHeader("X-To")));
        }
        // Sorted because delivery order is not part of the check.
        got.sort(null);
        assertEquals(Arrays.asList("ann@example.test Hi Ann [ann@example.test]", "bob@example.test Hi Bob [bob@example.test]"), got);
    }

    /** A recipient whose attachment is missing still gets the mail, and so do the rest. */
    @Test
    public void emailBulkSendsToEveryoneWhenOneAttachmentIsMissing() throws Exception {
        // Only Ann.csv exists, so "%%1.csv" finds Bob.csv missing.
        File list = write("list.txt", "ann@example.test^Ann\nbob@example.test^Bob\n");
        write("Ann.csv", "a");
        profile("plain", mail.getSmtp().getPort(), "", "");
        String title = PRE + "bulkmissing";
        // Exit 1 reports the missing attachment, yet both recipients count as successful and both
        // mails arrive.
        assertEquals(1, TestTaskFiles.run(TaskTypes.EMAIL_BULK, title, list.getPath(), "Hi %%1",
                new File(dir, "%%1.csv").getPath(), "Dear %%1", PRE + "plain", NONE, "0", "X-To=%%0"));
        assertEquals("2", TestTaskFiles.var(title, "Successful"));
        assertEquals(2, mail.getReceivedMessages().length);
    }

    /** SSL goes to the SMTPS port; a server that refuses the login and a missing profile end the task. */
    @Test
    public void sslProfileSendsAndRefusedLoginFails() throws Exception {
        // The SSL profile points at the SMTPS port, and the second profile carries a password the
        // server refuses.
        profile("ssl", mail.getSmtps().getPort(), EmailCode.SSL_AUTHENTICATION, "secret");
        profile("wrong", mail.getSmtp().getPort(), EmailCode.SMTP_AUTHENTICATION, "not-the-password");
        SSLContext old = trustGreenMail();
        try {
            assertEquals(0, TestTaskFiles.run(TaskTypes.EMAIL, PRE + "ssl", "To:ann@example.test", "over ssl", "", "x",
                    PRE + "ssl", NONE, "", "false"));
        } finally {
            // Restored so later code runs with the JVM's original default context.
            SSLContext.setDefault(old);
        }
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("over ssl", mail.getReceivedMessages()[0].getSubject());
        // A refused login ends EMAIL with exit 1.
        assertEquals(1, TestTaskFiles.run(TaskTypes.EMAIL, PRE + "wrong", "To:ann@example.test", "refused", "", "x",
                PRE + "wrong", NONE, "", "false"));
        // An unknown profile name ends the task with exit 100.
        assertEquals(100, TestTaskFiles.run(TaskTypes.EMAIL, PRE + "noprofile", "To:ann@example.test", "s", "", "x",
                PRE + "no-such-profile", NONE, "", "false"));
        // Neither failing run delivered anything.
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    public void emailCheckSavesMatchingMessagesWithAttachmentsAndDeletesThem() throws Exception {
        deliverThree();
        String title = PRE + "check";
        // Subject starting with "Report" matches May and June, and sender containing "ann@"
        // matches May and Hello. Joined by "All.and", only Report May passes, so Messages is 1
        // while each criterion alone passes 2.
        assertEquals(-100, TestTaskFiles.run(TaskTypes.EMAIL_CHECK, title, EmailCheckCode.SUBJECT,
                VariablesTask.STARTS_WITH, "Report", EmailCheckCode.SENDER, VariablesTask.CONTAINS, "ann@", "All.and",
                dir.getPath(), NONE, "POP3", "127.0.0.1", Integer.toString(mail.getPop3().getPort()), "box", "boxpw",
                "true", "NO"));
        assertEquals("2", TestTaskFiles.var(title, "PassCrit1"));
        assertEquals("2", TestTaskFiles.var(title, "PassCrit2"));
        assertEquals("1", TestTaskFiles.var(title, "Messages"));
        assertEquals("Report May", TestTaskFiles.var(title, "Subject0"));
        // Message 0 is saved under the title followed by "_0_".
        String saved = new String(Files.readAllBytes(new File(dir, title + "_0_").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Subject: Report May"));
        assertTrue(saved, saved.contains("see attached"));
        // The attachment is saved under its own file name with its "x,y" content.
        assertEquals("x,y", new String(Files.readAllBytes(new File(dir, "may.csv").toPath()), StandardCharsets.UTF_8));
        List<String> left = new ArrayList<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            left.add(m.getSubject());
        }
        left.sort(null);
        // Only the matched message is removed from the server.
        assertEquals(Arrays.asList("Hello", "Report June"), left);
    }

    /** A message whose attachment cannot be saved stays on the server. */
    @Test
    public void emailCheckKeepsAMessageItCouldNotSave() throws Exception {
        deliverThree();
        // A folder named may.csv stands where the attachment would be saved, so saving it fails.
        assertTrue(new File(dir, "may.csv").mkdir());
        TestTaskFiles.run(TaskTypes.EMAIL_CHECK, PRE + "unsaved", EmailCheckCode.SUBJECT, VariablesTask.EQUALS,
                "Report May", "", "", "", "All.and", dir.getPath(), NONE, "POP3", "127.0.0.1",
                Integer.toString(mail.getPop3().getPort()), "box", "boxpw", "true", "NO");
        // The exit code is not checked; all 3 messages must still be on the server.
        assertEquals(3, mail.getReceivedMessages().length);
    }

    /** A missing attachment is left out and the mail still goes. */
    @Test
    public void emailSendsWithoutAMissingAttachment() throws Exception {
        File report = write("report.csv", "a,b");
        profile("smtp", mail.getSmtp().getPort(), EmailCode.SMTP_AUTHENTICATION, "secret");
        // Attachments are separated by commas. One is missing, so the task returns 1 but sends
        // with report.csv alone.
        assertEquals(1, TestTaskFiles.run(TaskTypes.EMAIL, PRE + "missing", "To:ann@example.test", "s",
                report.getPath() + "," + new File(dir, "missing.csv").getPath(), "x", PRE + "smtp", NONE, "", "false"));
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals(Arrays.asList("report.csv"), attachmentNames(mail.getReceivedMessages()[0]));
    }

    /** "All.or" joins the two conditions; IMAP over SSL; a refused login is exit 2. */
    @Test
    public void emailCheckOrConditionOverImapsAndRefusedLogin() throws Exception {
        deliverThree();
        String title = PRE + "imaps";
        String port = Integer.toString(mail.getImaps().getPort());
        SSLContext old = trustGreenMail();
        try {
            // With "All.or", subject "Hello" matches Hello and the sender ending match takes
            // Report June, giving 2 messages. The delete flag is "false" here.
            assertEquals(-100, TestTaskFiles.run(TaskTypes.EMAIL_CHECK, title, EmailCheckCode.SUBJECT,
                    VariablesTask.EQUALS, "Hello", EmailCheckCode.SENDER, VariablesTask.ENDS_WITH, "bob@example.test",
                    "All.or", dir.getPath(), NONE, "IMAP", "127.0.0.1", port, "box", "boxpw", "false", "SSL"));
            assertEquals("2", TestTaskFiles.var(title, "Messages"));
            // The second match is saved with index 1.
            assertTrue(new File(dir, title + "_1_").isFile());
            // A refused login ends EMAIL_CHECK with exit 2.
            assertEquals(2, TestTaskFiles.run(TaskTypes.EMAIL_CHECK, PRE + "refused", EmailCheckCode.SUBJECT,
                    VariablesTask.EQUALS, "Hello", "", "", "", "All.and", dir.getPath(), NONE, "IMAP", "127.0.0.1", port,
                    "box", "wrong", "false", "SSL"));
        } finally {
            SSLContext.setDefault(old);
        }
        // Nothing was deleted, so all 3 messages remain.
        assertEquals(3, mail.getReceivedMessages().length);
    }

    /** The first enabled profile (by priority) whose task list and exit-code test match sends the mail. */
    @Test
    public void notificationMailFollowsATaskRun() throws Exception {
        profile("notify", mail.getSmtp().getPort(), "", "");
        String title = PRE + "notified";
        Properties notify = new Properties();
        // "failed" has priority 1 and lists this task but needs an exit code above 0. ECHO returns
        // 0, so the next profile, "done", which lists the title among "Other,…" and tests for 0,
        // is the one that sends.
        notify.setProperty("profile_failed", "failed");
        notify.setProperty("failed_enableNotify", "true");
        notify.setProperty("failed_priority", "1");
        notify.setProperty("failed_taskList", title);
        notify.setProperty("failed_comparisonCrit", ">");
        notify.setProperty("failed_comparisonVal", "0");
        notify.setProperty("profile_done", "done");
        notify.setProperty("done_enableNotify", "true");
        notify.setProperty("done_priority", "2");
        notify.setProperty("done_taskList", "Other," + title);
        notify.setProperty("done_comparisonCrit", "=");
        notify.setProperty("done_comparisonVal", "0");
        notify.setProperty("done_recipients", "ops@example.test");
        // Task_Title, Exit_Code and Task_Type are replaced, giving "<title> ended 0" and "type
        // <task type>".
        notify.setProperty("done_subject", "Task_Title ended Exit_Code");
        notify.setProperty("done_message", "type Task_Type");
        notify.setProperty("done_headers", "");
        // "task" attaches the task's own log, named after the title plus ".txt".
        notify.setProperty("done_logList", "task");
        notify.setProperty("done_emailServerProfile", PRE + "notify");
        UtilityMethods.saveProperties(notify, Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, "Notify");
        try {
            assertEquals(0, TestTaskFiles.run(TaskTypes.ECHO, title, "hello"));
        } finally {
            // Deleted in finally so later task runs find no notification profiles.
            new File(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH).delete();
        }
        MimeMessage[] sent = mail.getReceivedMessages();
        // Only one profile sent mail.
        assertEquals(1, sent.length);
        assertEquals("ops@example.test", sent[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(title + " ended 0", sent[0].getSubject());
        Multipart parts = (Multipart) sent[0].getContent();
        assertEquals("type " + TaskTypes.ECHO, parts.getBodyPart(0).getContent());
        assertEquals(title + ".txt", parts.getBodyPart(1).getFileName());
    }

    private static ServerSetup server(String protocol) {
        // Port 0 with dynamicPort lets GreenMail choose a free port.
        return new ServerSetup(0, "127.0.0.1", protocol).dynamicPort();
    }

    /** An email server profile saved as the profile screen saves it (password encrypted). */
    private static void profile(String name, int port, String auth, String password) {
        // Saved under PRE + name, which is the profile name that task arguments use. Every profile
        // sends as the sender account.
        EmailProfiles.addEmailProfile(PRE + name, "127.0.0.1", Integer.toString(port), "Sender Name", "sender@example.test",
                auth, "", "sender", password, "default");
    }

    /** Trusts GreenMail's own certificate in the JVM's default SSL context; returns the old one. */
    private static SSLContext trustGreenMail() throws Exception {
        // Taken before replacing the default, so the caller can restore it.
        SSLContext old = SSLContext.getDefault();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // GreenMail's bundled keystore, loaded as trust material.
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers: the context only needs to trust the server.
        ctx.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        return old;
    }

    private void deliverThree() throws Exception {
        // Only Report May carries an attachment, and the senders are chosen so that each criterion
        // matches a different pair.
        box.deliver(message("ann@example.test", "Report May", "see attached", "may.csv"));
        box.deliver(message("bob@example.test", "Report June", "nothing attached", null));
        box.deliver(message("ann@example.test", "Hello", "hi", null));
    }

    private static MimeMessage message(String from, String subject, String text, String attachment) throws Exception {
        // A session with empty properties, used only to build the message.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress("box@example.test"));
        m.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text);
        parts.addBodyPart(body);
        if (attachment != null) {
            MimeBodyPart file = new MimeBodyPart();
            // This content is what EMAIL_CHECK must write into may.csv.
            file.setText("x,y");
            file.setFileName(attachment);
            parts.addBodyPart(file);
        }
        m.setContent(parts);
        m.setSentDate(new java.util.Date());
        // Headers are updated before the message is delivered.
        m.saveChanges();
        return m;
    }

    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(Part part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = part.getInputStream()) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> attachmentNames(MimeMessage m) throws Exception {
        Multipart parts = (Multipart) m.getContent();
        List<String> names = new ArrayList<>();
        // Starts at 1, because part 0 is the body text.
        for (int i = 1; i < parts.getCount(); i++) {
            names.add(parts.getBodyPart(i).getFileName());
        }
        return names;
    }
}
