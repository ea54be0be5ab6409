/*
 * Covers the life of an FTP profile across the profile list activity, its tabbed detail activity,
 * the FTP task editor and the properties file they share. In the first test, a name entered in the
 * new-profile dialog starts the detail activity, which the test builds from the captured intent.
 * Each tab is filled and saved on its own, and the file is checked key by key. The profile is then
 * reopened from its list row, found in the task editor's spinner, renamed, and deleted from the
 * row's popup menu. The second test covers renaming a profile to its own name.
 */
package com.galbelor.gui.mods.ftp.commons;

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
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.mods.ftp.commons.FtpDirectoryListParser;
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
public class FtpCommonsProfilesTest {

    /**
     * A profile made with the new-profile button and filled in its Host, Connection and SSL tabs
     * lands in ftpProfiles.jsd under the keys FtpConnect reads, shows again on reopening, is offered
     * by the FTP task editor, and is renamed and deleted through its row's popup menu.
     */
    @Test
    public void createEditRenameAndDeleteAProfile() throws Exception {
        // Messages must hold the application context before labels are resolved below, and the
        // timestamp keeps the name apart from profiles left by earlier runs.
        Messages.init(RuntimeEnvironment.getApplication());
        String name = "FtpProfilesTest" + System.currentTimeMillis();
        FtpCommonsProfilesListActivity list = Robolectric.buildActivity(FtpCommonsProfilesListActivity.class).setup().get();

        list.findViewById(R.id.mods_ftp_commons_profiles_toolbar_new_profile_button).performClick();
        answerDialog(name);
        // Robolectric records the started intent instead of running it; the intent is checked,
        // then used to build the detail activity.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(FtpCommonsProfilesDetailActivity.class.getName(), opened.getComponent().getClassName());

        FtpCommonsProfilesDetailActivity detail = Robolectric.buildActivity(FtpCommonsProfilesDetailActivity.class, opened).setup().get();
        int container = R.id.mods_ftp_commons_profiles_detail_container;
        // tab() gives the view of the given tab fragment. Each tab has its own save button, so
        // every tab is saved before the next one is filled.
        View host = tab(detail, container, FtpCommonsProfilesHostTabFragment.class);
        ((EditText) host.findViewById(R.id.host_text)).setText("127.0.0.1");
        ((EditText) host.findViewById(R.id.user_text)).setText("ftpuser");
        ((EditText) host.findViewById(R.id.password_text)).setText("secret");
        // The list style combo shows localized labels, so the label of NAMES_ONLY_LISTING is
        // selected, while the file is expected to hold the key itself.
        select((Spinner) host.findViewById(R.id.list_style_combo), Messages.getString(FtpDirectoryListParser.NAMES_ONLY_LISTING));
        host.findViewById(R.id.mods_ftp_commons_profiles_host_tab_save_button).performClick();
        View connection = tab(detail, container, FtpCommonsProfilesConnectionTabFragment.class);
        ((EditText) connection.findViewById(R.id.timeout_text)).setText("30");
        select((Spinner) connection.findViewById(R.id.encoding_combo), "UTF-8");
        connection.findViewById(R.id.mods_ftp_commons_profiles_connection_tab_save_button).performClick();
        ((ViewPager) detail.findViewById(R.id.mods_ftp_commons_profiles_detail_viewpager)).setCurrentItem(2);
        // By default ViewPager keeps only the pages next to the current one, so the SSL tab at
        // position 2 gets its fragment only after the pager moves there and the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        View ssl = tab(detail, container, FtpCommonsProfilesSslTabFragment.class);
        ((CheckBox) ssl.findViewById(R.id.use_ssl_check)).setChecked(true);
        // The SSL type combo is selected by the value of FtpConnect.implicitTLSKey itself, and
        // that same value is expected in the file.
        select((Spinner) ssl.findViewById(R.id.ssl_type_combo), FtpConnect.implicitTLSKey);
        ssl.findViewById(R.id.mods_ftp_commons_profiles_ssl_tab_save_button).performClick();

        Properties saved = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
        assertEquals(name, saved.getProperty("profile_" + name));
        assertEquals("127.0.0.1", saved.getProperty(name + "_host"));
        // The port was never typed, yet 21 is expected, so saving fills in that default.
        assertEquals("21", saved.getProperty(name + "_port"));
        // The password is stored encoded and decodes back to the typed text.
        assertEquals("secret", PasswordEncDec.decodePassword(saved.getProperty(name + "_password")));
        assertEquals(FtpDirectoryListParser.NAMES_ONLY_LISTING, saved.getProperty(name + "_listStyle"));
        assertEquals("30", saved.getProperty(name + "_timeout"));
        assertEquals("UTF-8", saved.getProperty(name + "_encoding"));
        assertEquals("true", saved.getProperty(name + "_useSsl"));
        assertEquals(FtpConnect.implicitTLSKey, saved.getProperty(name + "_sslType"));
        // The row description joins user and host with @.
        assertEquals("ftpuser@127.0.0.1", ((TextView) row(list, name).findViewById(R.id.profile_description_textview)).getText().toString());

        // reopened through a tap on its row, the profile shows what was saved
        ListFragment listFragment = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.mods_ftp_commons_profiles_list);
        // Tapping the row needs both the row view and its adapter position, and the position is
        // passed as the item id too.
        int position = FtpCommonsProfilesListActivity.adapter.getPosition(name);
        listFragment.getListView().performItemClick(row(list, name), position, position);
        // The second detail activity is built from the intent recorded for the tap, so it loads
        // the profile from the file.
        FtpCommonsProfilesDetailActivity again = Robolectric.buildActivity(FtpCommonsProfilesDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        host = tab(again, container, FtpCommonsProfilesHostTabFragment.class);
        // The spinner shows the label for the stored key, and the password field shows the decoded
        // text.
        assertEquals(Messages.getString(FtpDirectoryListParser.NAMES_ONLY_LISTING), ((Spinner) host.findViewById(R.id.list_style_combo)).getSelectedItem());
        assertEquals("secret", ((EditText) host.findViewById(R.id.password_text)).getText().toString());
        connection = tab(again, container, FtpCommonsProfilesConnectionTabFragment.class);
        assertEquals("UTF-8", ((Spinner) connection.findViewById(R.id.encoding_combo)).getSelectedItem());

        // The FTP task editor gets a path extra set to the tasks folder, and its server profile
        // spinner is expected to offer the new profile.
        Ftp editor = Robolectric.buildActivity(Ftp.class, new Intent(RuntimeEnvironment.getApplication(), Ftp.class)
                .putExtra("path", new File(Paths.TASKS_FOLDER).getAbsolutePath())).setup().get();
        assertTrue(items((Spinner) editor.findViewById(R.id.serverprofiles_spinner)).contains(name));

        row(list, name).findViewById(R.id.profile_options_imageview).performClick();
        choosePopupItem("rename");
        // The rename dialog is confirmed without a supplied name. The checks below expect the old
        // name with 2 appended, with every key moved: <name>_host and <name>_timeout reappear
        // under the new name, and the old keys are gone.
        answerDialog(null);
        String renamed = name + "2";
        saved = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
        assertNull(saved.getProperty("profile_" + name));
        assertNull(saved.getProperty(name + "_host"));
        assertEquals(renamed, saved.getProperty("profile_" + renamed));
        assertEquals("127.0.0.1", saved.getProperty(renamed + "_host"));
        assertEquals("30", saved.getProperty(renamed + "_timeout"));

        // The row is looked up under the new name, since the adapter now lists the renamed
        // profile.
        row(list, renamed).findViewById(R.id.profile_options_imageview).performClick();
        choosePopupItem("Delete");
        // Deletion needs confirmation. Afterwards no key of the renamed profile may remain, and
        // the adapter returns -1 for it.
        answerDialog(null);
        saved = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
        for (String key : saved.stringPropertyNames()) {
            assertFalse(key, key.startsWith(renamed + "_") || key.equals("profile_" + renamed));
        }
        assertEquals(-1, FtpCommonsProfilesListActivity.adapter.getPosition(renamed));
    }

    @Test
    public void renamingAProfileToItsOwnNameKeepsIt() {
        // Renaming to the same name makes the old and new keys identical, and the host key must
        // still be there afterwards.
        String name = "FtpProfilesSame" + System.currentTimeMillis();
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue("profile_" + name, name);
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(name + "_host", "127.0.0.1");
        FtpCommonsProfilesListActivity list = Robolectric.buildActivity(FtpCommonsProfilesListActivity.class).setup().get();
        row(list, name).findViewById(R.id.profile_options_imageview).performClick();
        choosePopupItem("rename");
        answerDialog(name);
        assertEquals("127.0.0.1", UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null).getProperty(name + "_host"));
    }

    /**
     * Builds a fresh row view from the static list adapter at the profile's current position, with
     * the list fragment's ListView as parent. The tests click the options icon on this built view
     * rather than on a row on screen.
     */
    private static View row(FtpCommonsProfilesListActivity list, String profile) {
        ListFragment listFragment = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.mods_ftp_commons_profiles_list);
        return FtpCommonsProfilesListActivity.adapter.getView(
                FtpCommonsProfilesListActivity.adapter.getPosition(profile), null, listFragment.getListView());
    }
}
