/*
 * Exercises the e-mail server profile screen through its activity and the properties file it
 * writes. The first test creates a profile through the name dialog, fills the form and saves,
 * checks the stored keys, and opens a fresh activity to see the values come back. It then deletes
 * the profile and checks that a second, existing profile is untouched. The second test checks that
 * stored ports and user names survive opening, switching and saving, while a manual pick of the
 * authentication type still applies its defaults. Looper idling after UI steps lets posted
 * callbacks finish before the assertions.
 */
package com.galbelor.gui.mods.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

/** Main menu / Settings / Email server profiles: new, save, shown again on the next visit, delete. */
@RunWith(RobolectricTestRunner.class)
public class EmailProfilesTest {

    @Test
    public void profileIsCreatedSavedReloadedAndDeleted() {
        // Messages needs the application context before getString resolves the spinner labels
        // compared below.
        Messages.init(RuntimeEnvironment.getApplication());
        // Zeta is stored beforehand so that deleting Box can be shown to remove only Box's keys
        // and leave another profile in place.
        EmailProfiles.addEmailProfile("Zeta", "127.0.0.1", "25", "", "", "EmailCode.NO_AUTHENTICATION", "", "", "", "default");

        EmailProfiles screen = Robolectric.buildActivity(EmailProfiles.class).setup().get();
        idle();
        // newProfile(null) opens the name prompt; the latest AlertDialog is that prompt, and its
        // custom view is the EditText that takes the name.
        screen.newProfile(null);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Box");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.host_text)).setText("127.0.0.1");
        ((Spinner) screen.findViewById(R.id.authentication_spinner)).setSelection(4);
        // Idling lets the authentication selection listener run. Position 4 fills in that type's
        // usual port, 587 here, and the type is later stored as EmailCode.TLS_AUTHENTICATION.
        idle();
        assertEquals("587", ((EditText) screen.findViewById(R.id.port_text)).getText().toString());
        ((Spinner) screen.findViewById(R.id.encoding_combo)).setSelection(1);
        ((EditText) screen.findViewById(R.id.sender_email_text)).setText("tester@localhost");
        ((EditText) screen.findViewById(R.id.user_text)).setText("tester");
        ((EditText) screen.findViewById(R.id.password_text)).setText("secret");
        // saveProfile writes keys of the form profile_<name> = name and <name>_<field>; encoding
        // position 1 is stored as UTF-8.
        screen.saveProfile(null);

        Properties file = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH);
        assertEquals("Box", file.getProperty("profile_Box"));
        assertEquals("127.0.0.1", file.getProperty("Box_host"));
        assertEquals("587", file.getProperty("Box_port"));
        assertEquals("EmailCode.TLS_AUTHENTICATION", file.getProperty("Box_authenticateType"));
        assertEquals("UTF-8", file.getProperty("Box_encoding"));
        // The password is stored encoded: decoding gives back the typed text, and the raw value
        // does not contain it.
        assertEquals("secret", PasswordEncDec.decodePassword(file.getProperty("Box_password")));
        assertFalse(file.getProperty("Box_password").contains("secret"));

        // A second activity reads the file anew, so these checks show what was persisted rather
        // than what the first screen still holds.
        EmailProfiles again = Robolectric.buildActivity(EmailProfiles.class).setup().get();
        idle();
        assertEquals("Box", ((Spinner) again.findViewById(R.id.profiles_spinner)).getSelectedItem());
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.host_text)).getText().toString());
        assertEquals("587", ((EditText) again.findViewById(R.id.port_text)).getText().toString());
        // The file keeps the authentication key while the spinner shows its localized label, so
        // the expected item is resolved through Messages.
        assertEquals(Messages.getString("EmailCode.TLS_AUTHENTICATION"),
                ((Spinner) again.findViewById(R.id.authentication_spinner)).getSelectedItem());
        assertEquals("UTF-8", ((Spinner) again.findViewById(R.id.encoding_combo)).getSelectedItem());
        assertEquals("secret", ((EditText) again.findViewById(R.id.password_text)).getText().toString());

        // deleteProfile asks for confirmation, and the positive button of the latest dialog
        // confirms it.
        again.deleteProfile(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        file = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH);
        assertFalse(file.containsKey("profile_Box"));
        assertFalse(file.containsKey("Box_host"));
        assertTrue(file.containsKey("profile_Zeta"));
        Spinner profiles = again.findViewById(R.id.profiles_spinner);
        // Every spinner entry is checked, because the deleted name could remain anywhere in the
        // list, not only at the selection.
        for (int i = 0; i < profiles.getCount(); i++) {
            assertFalse("deleted profile still listed", "Box".equals(profiles.getItemAtPosition(i)));
        }
    }

    /** Opening the screen or switching profiles shows the stored port and user name; a save keeps them. */
    @Test
    public void storedPortAndUserSurviveOpeningSwitchingAndSaving() {
        Messages.init(RuntimeEnvironment.getApplication());
        // SmtpAuth stores port 2626 and user smtpuser, and NoAuth stores port 2525, which differs
        // from the 25 the none type fills in. Any overwrite by a default therefore shows up.
        EmailProfiles.addEmailProfile("SmtpAuth", "127.0.0.1", "2626", "", "", "EmailCode.SMTP_AUTHENTICATION", "", "smtpuser", "", "default");
        EmailProfiles.addEmailProfile("NoAuth", "127.0.0.1", "2525", "", "", "EmailCode.NO_AUTHENTICATION", "", "", "", "default");

        EmailProfiles screen = Robolectric.buildActivity(EmailProfiles.class).setup().get();
        idle();
        EditText port = screen.findViewById(R.id.port_text);
        EditText user = screen.findViewById(R.id.user_text);
        // The screen opens on NoAuth, and its port reads the stored 2525 rather than that type's
        // default.
        assertEquals("2525", port.getText().toString());
        ((EditText) screen.findViewById(R.id.sender_name_text)).setText("Tester");
        // Saving after an unrelated edit must write the stored port back unchanged.
        screen.saveProfile(null);
        assertEquals("2525", UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH).getProperty("NoAuth_port"));

        Spinner profiles = screen.findViewById(R.id.profiles_spinner);
        // The spinner is positioned by the profile's index in the screen's profileList, and idling
        // lets the switch load SmtpAuth's fields.
        profiles.setSelection(screen.profileList.indexOf("SmtpAuth"));
        idle();
        assertEquals("2626", port.getText().toString());
        assertEquals("smtpuser", user.getText().toString());

        // chosen by hand, "none" still sets its usual port and clears the user name
        ((Spinner) screen.findViewById(R.id.authentication_spinner)).setSelection(0);
        idle();
        // Authentication position 0 is the type whose usual port is 25.
        assertEquals("25", port.getText().toString());
        assertEquals("", user.getText().toString());
    }

    /**
     * Runs every task queued on Robolectric's main looper, so dialog clicks and spinner selection
     * callbacks take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
