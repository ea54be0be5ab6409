/*
 * Drives the e-mail notification screen end to end against an in-process SMTP server. It removes
 * leftovers of earlier runs, then creates a server profile aimed at the local server and an echo
 * task. A notify profile tied to that task is filled in and saved through the UI, and then the
 * task is run. The test passes only if one message reaches the server with the chosen recipient,
 * the subject stored under the EmailNotifyCode.taskNotSubject key, and the task name in its text.
 * The server is stopped in a finally block, so a failed assertion still releases its port.
 */
package com.galbelor.gui.mods.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.galbelor.AppUi;
import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.mods.email.EmailCode;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.core.MainActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class EmailNotifyTest {

    @Test
    public void savedProfileMailsTheRunToTheLocalServer() throws Exception {
        AppUi.clean(Paths.TASKS_FOLDER, "EmailNotifyTest");
        AppUi.clean(Paths.VARIABLES_FOLDER, "EmailNotifyTest");
        Properties profiles = UtilityMethods.loadProperties(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH);
        // keySet() is a live view of the Properties, so removeIf deletes from the map itself every
        // key holding the test prefix. Saving the map back leaves the notify-profile file without
        // this test's profiles from earlier runs.
        profiles.keySet().removeIf(key -> key.toString().contains("EmailNotifyTest"));
        UtilityMethods.saveProperties(profiles, Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, "Email_Notify_Profiles");
        // Port 0 with dynamicPort() lets GreenMail bind to a free port when it starts, so the real
        // port is read through getSmtp() once start() has run.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        server.start();
        try {
            // The server profile points at the port GreenMail actually bound to and uses no
            // authentication.
            EmailProfiles.addEmailProfile("EmailNotifyTestLocal", "127.0.0.1", Integer.toString(server.getSmtp().getPort()),
                    "Notifier", "notifier@localhost", EmailCode.NO_AUTHENTICATION, "", "", "", "default");
            AppUi.task(Paths.TASKS_FOLDER, "EmailNotifyTestTask", "TaskTypes.ECHO", "mail me");
            MainActivity main = AppUi.launch();
            AppUi.mainMenu(main, 0, 1);
            EmailNotify screen = AppUi.follow(main, EmailNotify.class);
            View root = screen.getWindow().getDecorView();
            AppUi.click(root, "New");
            AppUi.answer("EmailNotifyTestMail");
            // before profiles of lower priority (1 by default)
            ((EditText) screen.findViewById(R.id.priority_text)).setText("0");
            ((EditText) screen.findViewById(R.id.task_list_text)).setText("EmailNotifyTestTask");
            ((EditText) screen.findViewById(R.id.recipients_text)).setText("admin@localhost");
            // exit code = 0
            ((Spinner) screen.findViewById(R.id.exit_code_criteria_spinner)).setSelection(0);
            Spinner servers = (Spinner) screen.findViewById(R.id.email_server_profile_spinner);
            // The server spinner is positioned by the profile's index in
            // EmailProfiles.getEmailProfileList(), which relies on the spinner listing profiles in
            // that same order.
            servers.setSelection(EmailProfiles.getEmailProfileList().indexOf("EmailNotifyTestLocal"));
            // Queued main-thread work, such as callbacks from the selections above, runs before
            // Save reads the form.
            AppUi.idle();
            AppUi.click(root, "Save");

            // runTaskNoWait returns without waiting for the task, so the notification arrives
            // asynchronously. waitForIncomingEmail polls for up to 20000 ms until at least one
            // message is in and returns false otherwise.
            new RunTask().runTaskNoWait("EmailNotifyTestTask");
            assertTrue(server.waitForIncomingEmail(20000, 1));
            MimeMessage mail = server.getReceivedMessages()[0];
            // Only the first recipient is compared; the body check uses getWholeMessage, the raw
            // text of headers and body together.
            assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
            assertEquals(Messages.getString("EmailNotifyCode.taskNotSubject"), mail.getSubject());
            assertTrue(GreenMailUtil.getWholeMessage(mail).contains("EmailNotifyTestTask"));
        } finally {
            server.stop();
        }
    }
}
