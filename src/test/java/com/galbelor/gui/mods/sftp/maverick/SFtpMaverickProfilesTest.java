/*
 * Robolectric tests of the SFTP profile screens. The tests click through the profile list, the
 * firewall list and the detail activities, then read the stored property files with
 * UtilityMethods.loadProperties. Each detail activity is built from the intent the previous screen
 * started (getNextStartedActivity), so the order of clicks matters. Keys are "profile_<name>" plus
 * "<name>_<field>". The second test checks that deleting a profile leaves alone another profile
 * whose name starts with the first name plus "_". row finds a profile's row through the static
 * adapter of the list activity.
 */
package com.galbelor.gui.mods.sftp.maverick;

import static com.galbelor.gui.mods.ftp.commons.UiSteps.answerDialog;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.choosePopupItem;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.items;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.select;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.sftp.maverick.SSH2Connect;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SFtpMaverickProfilesTest {

    /**
     * A firewall profile made in the firewall list, then an SFTP profile whose Host tab picks it
     * and whose Connection tab is saved, land in sshFirewallProfiles.jsd / sshProfiles.jsd under the
     * keys SSH2Connect reads; the SFTP and SSH2 task editors offer the profile; its row's popup
     * renames and deletes it.
     */
    @Test
    public void createEditRenameAndDeleteAProfileWithAFirewall() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // Timestamps keep the names unique, so profiles already stored under other names don't
        // affect the lookups.
        String firewall = "SFtpFirewallTest" + System.currentTimeMillis();
        String name = "SFtpProfilesTest" + System.currentTimeMillis();
        SFtpMaverickProfilesListActivity list = Robolectric.buildActivity(SFtpMaverickProfilesListActivity.class).setup().get();

        list.findViewById(R.id.mods_sftp_maverick_profiles_toolbar_firewall_button).performClick();
        SFtpMaverickProfilesFirewallListActivity firewalls = Robolectric.buildActivity(
                SFtpMaverickProfilesFirewallListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        firewalls.findViewById(R.id.mods_sftp_maverick_profiles_firewall_toolbar_new_profile_button).performClick();
        // The text typed into the new-profile dialog becomes the firewall profile's name.
        answerDialog(firewall);
        ListFragment firewallList = (ListFragment) firewalls.getSupportFragmentManager().findFragmentById(R.id.mods_sftp_maverick_profiles_firewall_list);
        // The same position is passed as both the position and the id of the item click.
        int position = SFtpMaverickProfilesFirewallListActivity.adapter.getPosition(firewall);
        firewallList.getListView().performItemClick(
                SFtpMaverickProfilesFirewallListActivity.adapter.getView(position, null, firewallList.getListView()), position, position);
        SFtpMaverickProfilesFirewallDetailActivity firewallDetail = Robolectric.buildActivity(
                SFtpMaverickProfilesFirewallDetailActivity.class, shadowOf(firewalls).getNextStartedActivity()).setup().get();
        ((EditText) firewallDetail.findViewById(R.id.host_text)).setText("127.0.0.1");
        ((EditText) firewallDetail.findViewById(R.id.port_text)).setText("1080");
        // SSH2Connect.SOCKS5 is both the spinner item's text and the value expected in the file.
        select((Spinner) firewallDetail.findViewById(R.id.firewall_type_combo), SSH2Connect.SOCKS5);
        firewallDetail.findViewById(R.id.save).performClick();
        // Reading the file itself proves that Save wrote the firewall profile to disk.
        Properties savedFirewalls = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
        assertEquals(firewall, savedFirewalls.getProperty("profile_" + firewall));
        assertEquals("127.0.0.1", savedFirewalls.getProperty(firewall + "_host"));
        assertEquals("1080", savedFirewalls.getProperty(firewall + "_port"));
        assertEquals(SSH2Connect.SOCKS5, savedFirewalls.getProperty(firewall + "_type"));

        list.findViewById(R.id.mods_sftp_maverick_profiles_toolbar_new_profile_button).performClick();
        answerDialog(name);
        SFtpMaverickProfilesDetailActivity detail = Robolectric.buildActivity(
                SFtpMaverickProfilesDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        int container = R.id.mods_sftp_maverick_profiles_detail_container;
        // tab returns the view of the Host tab fragment held inside the detail fragment in this
        // container.
        View host = tab(detail, container, SFtpMaverickProfilesHostTabFragment.class);
        ((EditText) host.findViewById(R.id.host_text)).setText("127.0.0.1");
        ((EditText) host.findViewById(R.id.user_text)).setText("sshuser");
        ((EditText) host.findViewById(R.id.password_text)).setText("secret");
        select((Spinner) host.findViewById(R.id.firewall_combo), firewall);
        // Each tab has its own Save. The Connection tab is saved without changes, so its defaults
        // are stored.
        host.findViewById(R.id.save).performClick();
        tab(detail, container, SFtpMaverickProfilesConnectionTabFragment.class).findViewById(R.id.save).performClick();

        Properties saved = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);
        assertEquals(name, saved.getProperty("profile_" + name));
        assertEquals("127.0.0.1", saved.getProperty(name + "_host"));
        // No port was typed, so "22" is the expected default; "_sshContext" SSH2 and
        // "_sshDefaults" true also come from the untouched Connection tab.
        assertEquals("22", saved.getProperty(name + "_port"));
        assertEquals("sshuser", saved.getProperty(name + "_username"));
        // The password is stored encoded, and decodePassword must give back the typed text.
        assertEquals("secret", PasswordEncDec.decodePassword(saved.getProperty(name + "_password")));
        assertEquals(firewall, saved.getProperty(name + "_firewall"));
        assertEquals(SSH2Connect.SSH2, saved.getProperty(name + "_sshContext"));
        assertEquals("true", saved.getProperty(name + "_sshDefaults"));

        // Both task editors are opened with the tasks folder as "path", and each profile spinner
        // must offer the new profile.
        String tasks = new File(Paths.TASKS_FOLDER).getAbsolutePath();
        SFtp sftpEditor = Robolectric.buildActivity(SFtp.class,
                new Intent(RuntimeEnvironment.getApplication(), SFtp.class).putExtra("path", tasks)).setup().get();
        assertTrue(items((Spinner) sftpEditor.findViewById(R.id.serverprofiles_spinner)).contains(name));
        SSH2 ssh2Editor = Robolectric.buildActivity(SSH2.class,
                new Intent(RuntimeEnvironment.getApplication(), SSH2.class).putExtra("path", tasks)).setup().get();
        assertTrue(items((Spinner) ssh2Editor.findViewById(R.id.serverprofiles_spinner)).contains(name));

        row(list, name).findViewById(R.id.profile_options_imageview).performClick();
        choosePopupItem("rename");
        // No text is typed, and the renamed profile is expected under name plus "2", so the rename
        // dialog offers that name ready-filled.
        answerDialog(null);
        String renamed = name + "2";
        saved = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);
        // Renaming must remove the old keys and carry fields such as the firewall over to the new
        // name.
        assertNull(saved.getProperty("profile_" + name));
        assertNull(saved.getProperty(name + "_host"));
        assertEquals(renamed, saved.getProperty("profile_" + renamed));
        assertEquals(firewall, saved.getProperty(renamed + "_firewall"));

        row(list, renamed).findViewById(R.id.profile_options_imageview).performClick();
        choosePopupItem("Delete");
        // This accepts the delete confirmation.
        answerDialog(null);
        saved = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);
        // Every stored key is checked, so no field of the deleted profile may remain.
        for (String key : saved.stringPropertyNames()) {
            assertFalse(key, key.startsWith(renamed + "_") || key.equals("profile_" + renamed));
        }
        // -1 means the row is gone from the list adapter as well as from the file.
        assertEquals(-1, SFtpMaverickProfilesListActivity.adapter.getPosition(renamed));
    }


    /** Deleting a profile keeps the one whose name is the first's name plus "_b". */
    @Test
    public void deletingAProfileKeepsOneNamedAfterIt() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        String name = "SFtpPrefixTest" + System.currentTimeMillis();
        SFtpMaverickProfilesListActivity list = Robolectric.buildActivity(SFtpMaverickProfilesListActivity.class).setup().get();
        // The second name begins with the first name plus "_", so a delete that matched key
        // prefixes alone would also hit the second profile.
        for (String profile : new String[] {name, name + "_b"}) {
            list.findViewById(R.id.mods_sftp_maverick_profiles_toolbar_new_profile_button).performClick();
            answerDialog(profile);
        }
        // The "<name>_b_host" key also starts with "<name>_", and it must survive the delete.
        SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(name + "_b_host", "127.0.0.1");
        row(list, name).findViewById(R.id.profile_options_imageview).performClick();
        choosePopupItem("Delete");
        answerDialog(null);
        Properties saved = UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);
        assertNull(saved.getProperty("profile_" + name));
        assertEquals(name + "_b", saved.getProperty("profile_" + name + "_b"));
        assertEquals("127.0.0.1", saved.getProperty(name + "_b_host"));
    }

    private static View row(SFtpMaverickProfilesListActivity list, String profile) {
        ListFragment listFragment = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.mods_sftp_maverick_profiles_list);
        // getPosition gives -1 for an unknown profile.
        return SFtpMaverickProfilesListActivity.adapter.getView(
                SFtpMaverickProfilesListActivity.adapter.getPosition(profile), null, listFragment.getListView());
    }
}
