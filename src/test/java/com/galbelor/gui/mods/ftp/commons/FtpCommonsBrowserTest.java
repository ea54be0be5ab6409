/*
 * Runs the FTP browser against a local FTP server rooted in a temporary folder, and checks how it
 * looks when launched from the main screen. The first test writes a profile key by key into the
 * shared profile store and connects. It then polls with waitFor for each asynchronous result: the
 * remote listing, the downloaded file in external storage, the uploaded file in the remote
 * listing, and the Log tab's text with the profile name and the RETR and STOR commands. The second
 * test renders natively and checks that the toolbar spinner's selected name fits its text area.
 */
package com.galbelor.gui.mods.ftp.commons;

import static com.galbelor.gui.mods.ftp.commons.UiSteps.choosePopupItem;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.select;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.AppUi;
import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.ftp.commons.FtpDirectoryListParser;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.gui.core.MainActivity;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpCommonsBrowserTest {

    /**
     * With a profile of the local FTP server, the browser connects, lists the remote folder,
     * downloads a remote file into the local folder, uploads a local file, and its Log tab shows
     * the session.
     */
    @Test
    public void connectsListsDownloadsUploadsAndLogsTheSession() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // The timestamp makes the upload file and profile names unique, so files or profiles left
        // by earlier runs cannot satisfy the checks.
        long stamp = System.currentTimeMillis();
        File remoteRoot = Files.createTempDirectory("ftproot").toFile();
        Files.write(new File(remoteRoot, "remote.txt").toPath(), "from the server".getBytes(StandardCharsets.UTF_8));
        // The local pane works on external storage, so the file to upload is written there and the
        // download is expected there.
        File localRoot = Environment.getExternalStorageDirectory();
        localRoot.mkdirs();
        final String upload = "upload" + stamp + ".txt";
        Files.write(new File(localRoot, upload).toPath(), "from the phone".getBytes(StandardCharsets.UTF_8));
        // Removing the session log first keeps the Log tab limited to this run's session.
        FtpCommonsBrowser.sessionLog.delete();

        FtpServer server = LocalServers.startFtp(remoteRoot, "ftpuser", "secret");
        try {
            String profile = "FtpBrowserTest" + stamp;
            // Profiles live as flat keys: profile_<name> maps to the name, and each setting is
            // <name>_<field>. The password goes through encryptPassword, the same encoded form
            // saved profiles use.
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue("profile_" + profile, profile);
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(profile + "_host", "127.0.0.1");
            // The port is the one the local server actually listens on, read back from it.
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(profile + "_port", Integer.toString(LocalServers.ftpPort(server)));
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(profile + "_username", "ftpuser");
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(profile + "_password", PasswordEncDec.encryptPassword("secret"));
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(profile + "_serverType", "UNIX");
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(profile + "_listStyle", FtpDirectoryListParser.FULL_LISTING);
            FtpCommonsProfilesListAdapter.addFtpProfileKeyValue(profile + "_passive", "PASSIVE");

            FtpCommonsBrowser browser = Robolectric.buildActivity(FtpCommonsBrowser.class).setup().get();
            select((Spinner) browser.findViewById(R.id.profiles_spinner), profile);
            browser.findViewById(R.id.connect_button).performClick();
            final ListView remote = (ListView) browser.findViewById(R.id.mods_ftp_commons_browser_remote_pane_listview);
            // Connecting and listing happen off the test thread, so the listing is polled until
            // remote.txt appears.
            waitFor("the remote listing", () -> position(remote, "remote.txt") >= 0);

            // The row is built from the adapter at the file's position and its options icon
            // clicked, which opens the popup whose Download entry is chosen.
            remote.getAdapter().getView(position(remote, "remote.txt"), null, remote).findViewById(R.id.row_options_imageview).performClick();
            choosePopupItem("Download");
            final File downloaded = new File(localRoot, "remote.txt");
            // Completion is judged by size: the 15 characters of the remote text are ASCII, so 15
            // UTF-8 bytes on disk mean the whole file arrived.
            waitFor("the download", () -> downloaded.length() == "from the server".length());

            ListView local = (ListView) browser.findViewById(R.id.mods_ftp_commons_browser_local_pane_listview);
            int row = -1;
            // Local rows hold File objects, matched by name to find the row of the file to upload.
            for (int i = 0; i < local.getAdapter().getCount(); i++) {
                if (((File) local.getAdapter().getItem(i)).getName().equals(upload)) {
                    row = i;
                }
            }
            local.getAdapter().getView(row, null, local).findViewById(R.id.row_options_imageview).performClick();
            choosePopupItem("Upload");
            // Seeing the name in the remote pane means the upload finished and the listing was
            // refreshed. The content is then read straight from the server's folder.
            waitFor("the upload and the new listing", () -> position(remote, upload) >= 0);
            assertEquals("from the phone", new String(Files.readAllBytes(new File(remoteRoot, upload).toPath()), StandardCharsets.UTF_8));

            ((TabLayout) browser.findViewById(R.id.mods_ftp_commons_browser_tabLayout)).getTabAt(2).select();
            // Tab 2 holds the log view, which exists only after the tab switch, so it is polled
            // for before reading.
            waitFor("the log pane", () -> browser.findViewById(R.id.log_view) != null);
            String log = ((TextView) browser.findViewById(R.id.log_view)).getText().toString();
            assertTrue(log, log.contains(profile));
            // RETR and STOR are the FTP commands for download and upload, so both transfers must
            // appear in the session text.
            assertTrue(log, log.contains("RETR"));
            assertTrue(log, log.contains("STOR"));
        } finally {
            server.stop();
        }
    }

    /**
     * Remote rows hold FTPFile objects. Returns the first row with the given name or -1; the waits
     * above treat -1 as not yet listed.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FTPFile) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Opened from the launcher at 320 dp, the toolbar shows the chosen profile's name in full. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toolbarShowsTheWholeProfileNameAt320dp() {
        // Only the profile name key is written, since the test looks at how the name is drawn, not
        // at connecting.
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue("profile_myserver", "myserver");
        MainActivity main = AppUi.launch();
        main.findViewById(R.id.main_ftp_browser_button).performClick();
        Spinner spinner = (Spinner) AppUi.follow(main, FtpCommonsBrowser.class).findViewById(R.id.profiles_spinner);
        select(spinner, "myserver");
        AppUi.idle();
        TextView name = (TextView) spinner.getSelectedView();
        assertEquals("myserver", name.getText().toString());
        // NATIVE graphics mode gives real text measurement, so the area inside the padding must be
        // at least as wide as the drawn name for the name to show uncut.
        assertTrue(name.getWidth() - name.getTotalPaddingLeft() - name.getTotalPaddingRight() >= name.getPaint().measureText("myserver"));
    }
}
