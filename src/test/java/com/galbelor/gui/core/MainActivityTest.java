/*
 * Drives MainActivity under Robolectric through the AppUi helpers: launching, following started
 * activities, clicking by label and choosing menu items. The tests check the start-up flow (the
 * EULA prompt per version, engine start, trial notice), the registration window after an ended
 * trial, and that every toolbar button and menu item opens its screen. State shared beyond one
 * test, namely the expiry file and the edition, is restored in finally blocks.
 */
package com.galbelor.gui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galbelor.AppUi;
import com.galbelor.R;
import com.galbelor.TestEngine;
import com.galbelor.engine.Engine;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.utils.Registration;
import com.galbelor.gui.mods.cloud.dropbox.DropboxAccounts;
import com.galbelor.gui.mods.email.EmailNotify;
import com.galbelor.gui.mods.email.EmailProfiles;
import com.galbelor.gui.mods.ftp.commons.FtpCommonsBrowser;
import com.galbelor.gui.mods.ftp.commons.FtpLog;
import com.galbelor.gui.mods.log.LogViewer;
import com.galbelor.gui.mods.log.LogfileDialog;
import com.galbelor.gui.mods.sftp.maverick.SFtpMaverickBrowser;
import com.galbelor.gui.mods.tasksequence.TaskSequence;
import com.galbelor.gui.mods.var.VariablesSyntax;
import com.galbelor.gui.utils.Browser;
import com.galbelor.gui.utils.NotificationSettings;
import com.galbelor.gui.utils.RegistrationWindow;
import com.galbelor.gui.utils.WifiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Robolectric supplies the Android framework, so activities, dialogs and toasts run in the JVM and
 * are inspected through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start asks for the EULA until this version's is accepted, starts the engine and tells the trial's end. */
    @Test
    public void startAsksEulaOncePerVersionStartsEngineAndTellsTrial() throws Exception {
        // as an install of the previous version left it
        new Registration().setEULA_ACCEPTED_ON_FIRST_USE("11.12");
        // Engine.getInstance is read before and after the launch, and the launch must raise it by
        // one.
        int starts = Engine.getInstance();
        MainActivity main = AppUi.launch();
        assertEquals(starts + 1, Engine.getInstance());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Trial period is ending on: "));
        // The engine must answer "OK" on its local port to the "admin^CONFIRM_RUNNING" line before
        // the EULA is even answered.
        try (Socket engine = new Socket("127.0.0.1", TestEngine.freeEnginePort())) {
            new PrintStream(engine.getOutputStream()).println("admin^CONFIRM_RUNNING");
            assertEquals("OK", new BufferedReader(new InputStreamReader(engine.getInputStream())).readLine());
        }
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        // Declining the EULA finishes the activity and leaves the stored acceptance at "11.12".
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppUi.idle();
        assertTrue(main.isFinishing());
        assertEquals("11.12", new Registration().getEULA_ACCEPTED_ON_FIRST_USE());

        AppUi.launch();
        eula = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting stores the running Engine.getVersion(), so the next launch no longer asks.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUi.idle();
        assertEquals(Engine.getVersion(), new Registration().getEULA_ACCEPTED_ON_FIRST_USE());

        AppUi.launch();
        // No new dialog appeared on the third launch, so the latest one is still the EULA accepted
        // above.
        assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * An install whose trial has ended (its dates written as the app writes them) opens the
     * registration window, which refuses a key that is not valid.
     */
    @Test
    public void endedTrialOpensRegistrationWindowWhichRefusesKey() throws Exception {
        // The expiry file is changed for this test only; its bytes are saved first and written
        // back in finally.
        File expiry = new File(Paths.EXPIRY_SETTINGS_FILEPATH);
        // the user's home, where the app keeps the trial dates, exists on a device
        expiry.getParentFile().mkdirs();
        // Constructing Registration makes the expiry file exist, so its current content can be
        // read.
        new Registration();
        byte[] current = Files.readAllBytes(expiry.toPath());
        try {
            // Worked dates: the install date is 60 days ago, the warning date 60 − 21 = 39 days
            // ago and the expiry 39 − 9 = 30 days ago. They are written in the order install,
            // expiry, warning.
            GregorianCalendar installed = new GregorianCalendar();
            installed.add(Calendar.DATE, -60);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(expiry))) {
                out.writeObject(installed.getTime());
                installed.add(Calendar.DATE, 21);
                GregorianCalendar warning = (GregorianCalendar) installed.clone();
                installed.add(Calendar.DATE, 9);
                out.writeObject(installed.getTime());
                out.writeObject(warning.getTime());
            }
            MainActivity main = AppUi.launch();
            // With the trial over, launching leads straight to the registration window, which says
            // the trial has expired.
            RegistrationWindow window = AppUi.follow(main, RegistrationWindow.class);
            TextView status = (TextView) window.findViewById(R.id.status_label);
            assertTrue(status.getText().toString().startsWith("Trial period has expired"));

            ((EditText) window.findViewById(R.id.license_key_text)).setText("NOT-A-KEY-12345");
            ((CheckBox) window.findViewById(R.id.confirm_eula_check)).setChecked(true);
            ((CheckBox) window.findViewById(R.id.confirm_license_count_check)).setChecked(true);
            // Both confirmation boxes are ticked first, so the refusal can only come from the key
            // itself.
            AppUi.click(window.getWindow().getDecorView(), "Enter key");
            assertEquals("Invalid license key entered.", status.getText().toString());
            // A refused key must not be stored, and the app must still not be permitted to run.
            assertEquals("", new Registration().getStoredRegistrationKey());
            assertFalse(new Registration().runPermit());
        } finally {
            Files.write(expiry.toPath(), current);
        }
    }

    @Test
    public void toolbarButtonsAndMenuItemsOpenTheirScreens() throws Exception {
        MainActivity main = AppUi.launch();
        // Each row is a toolbar view id and the activity its click must start; screens that are
        // Browser are also checked for their help page.
        Object[][] buttons = {
                {R.id.main_tasks_button, TaskTableActivity.class},
                {R.id.main_schedules_button, ScheduleTableActivity.class},
                {R.id.main_ftp_browser_button, FtpCommonsBrowser.class},
                {R.id.main_sftp_browser_button, SFtpMaverickBrowser.class},
                {R.id.main_dropbox_button, DropboxAccounts.class},
                {R.id.main_notification_settings_button, NotificationSettings.class},
                {R.id.license_button, RegistrationWindow.class},
                {R.id.log_act_button, LogViewer.class},
                {R.id.log_debug_button, LogViewer.class},
                {R.id.help_button, Browser.class},
                {R.id.new_task_button, TaskTypeList.class},
                {R.id.task_sequence_button, TaskSequence.class}};
        for (Object[] button : buttons) {
            main.findViewById((Integer) button[0]).performClick();
            helpPageExists(AppUi.follow(main, (Class<? extends android.app.Activity>) button[1]));
        }
        // The demo button opens an outside view intent rather than one of the app's activities.
        main.findViewById(R.id.demo_button).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // Each row is a main-menu index, an item index in that menu and the activity expected.
        Object[][] items = {
                {0, 0, EmailProfiles.class}, {0, 1, EmailNotify.class}, {0, 2, WifiSettings.class},
                {1, 0, LogfileDialog.class}, {1, 1, FtpLog.class},
                {2, 0, Browser.class}, {2, 1, VariablesSyntax.class}, {2, 2, Browser.class}, {2, 3, Browser.class}};
        for (Object[] item : items) {
            AppUi.mainMenu(main, (Integer) item[0], (Integer) item[1]);
            helpPageExists(AppUi.follow(main, (Class<? extends android.app.Activity>) item[2]));
        }

        // File / Set Edition
        String edition = Programs.getEdition();
        // The edition is process-wide state, so it is restored in finally whether or not the
        // asserts pass.
        try {
            AppUi.mainMenu(main, 3, 0);
            AlertDialog editions = ShadowAlertDialog.getLatestAlertDialog();
            // The third item in the editions list sets the Enterprise edition, and the choice
            // closes the dialog.
            shadowOf(editions).clickOnItem(2);
            assertEquals(Programs.EDITION_ENTERPRISE, Programs.getEdition());
            assertFalse(editions.isShowing());
        } finally {
            Programs.setEdition(edition);
        }

        // Dropbox: adding the first account signs in through the SDK's AuthActivity
        main.findViewById(R.id.main_dropbox_button).performClick();
        DropboxAccounts dropbox = AppUi.follow(main, DropboxAccounts.class);
        // With no account stored yet, "Add" hands sign-in to the Dropbox SDK's AuthActivity.
        AppUi.click(dropbox.getWindow().getDecorView(), "Add");
        assertEquals("com.dropbox.core.android.AuthActivity",
                shadowOf(dropbox).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * For a Browser screen the "url" extra must name a file and not the asset folder itself, and
     * that file must open from the app's assets; other screens pass unchecked.
     */
    private static void helpPageExists(android.app.Activity screen) throws Exception {
        if (screen instanceof Browser) {
            String url = screen.getIntent().getStringExtra("url");
            assertFalse(url.endsWith("/android_asset/"));
            screen.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
    }
}
