/*
 * Robolectric tests of the SFTP browser activity. The end-to-end test writes a profile for a local
 * Apache SSHD server from LocalServers and drives connect, host-key accept, download, upload, the
 * Log tab and disconnect. Background work is awaited with UiSteps.waitFor, which idles the main
 * looper until a condition holds. The other tests cover the View intent for a local file, the Log
 * tab's scroll position and the local list adapter's setFileList. position looks a name up among
 * the SftpFile items of the remote ListView.
 */
package com.galbelor.gui.mods.sftp.maverick;

import static com.galbelor.gui.mods.ftp.commons.UiSteps.answerDialog;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.choosePopupItem;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.select;
import static com.galbelor.gui.mods.ftp.commons.UiSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.ftp.commons.LocalServers;
import com.maverick.sftp.SftpFile;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SFtpMaverickBrowserTest {

    /**
     * With a profile of the local SSH server and no stored fingerprint, the browser connects, asks
     * for the host key and stores it on "Accept", lists the remote folder, downloads a remote file
     * into the local folder, uploads a local file, and its Log tab shows the session; Disconnect
     * ends the SSH session.
     */
    @Test
    public void connectsAcceptsTheHostKeyListsDownloadsUploadsAndLogsTheSession() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // The timestamp makes the profile and upload names unique, so files or profiles left by
        // other runs don't match them.
        long stamp = System.currentTimeMillis();
        File remoteRoot = Files.createTempDirectory("sftproot").toFile();
        Files.write(new File(remoteRoot, "remote.txt").toPath(), "from the server".getBytes(StandardCharsets.UTF_8));
        // The local pane is expected to list this folder, since the upload file written here is
        // later looked up among its rows.
        File localRoot = Environment.getExternalStorageDirectory();
        localRoot.mkdirs();
        final String upload = "upload" + stamp + ".txt";
        Files.write(new File(localRoot, upload).toPath(), "from the phone".getBytes(StandardCharsets.UTF_8));
        // With the old session log gone, the Log tab shows only what this session writes.
        SFtpMaverickBrowser.sessionLog.delete();

        SshServer server = LocalServers.startSsh(remoteRoot, "sshuser", "secret");
        try {
            String profile = "SFtpBrowserTest" + stamp;
            // Profile keys are "profile_<name>" and "<name>_<field>". No "_hostFingerprint" key is
            // written, so connecting must ask about the host key. The password is stored encrypted
            // with PasswordEncDec.
            SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue("profile_" + profile, profile);
            SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_host", "127.0.0.1");
            // The port is read after start, so it is the one the OS actually bound.
            SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_port", Integer.toString(server.getPort()));
            SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_username", "sshuser");
            SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_password", PasswordEncDec.encryptPassword("secret"));
            SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_firewall", "none");

            final SFtpMaverickBrowser browser = Robolectric.buildActivity(SFtpMaverickBrowser.class).setup().get();
            select((Spinner) browser.findViewById(R.id.profiles_spinner), profile);
            browser.findViewById(R.id.connect_button).performClick();
            // Connecting shows a ProgressDialog first, and that class is itself an AlertDialog.
            // The condition therefore waits for the first alert that isn't a progress dialog,
            // which is the fingerprint question.
            waitFor("the fingerprint dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            // No text is typed; the positive button is the Accept choice.
            answerDialog(null);
            // The expected value is the MD5 fingerprint of the server's own host key with its
            // "MD5:" prefix removed, because the stored value lacks that prefix.
            String fingerprint = KeyUtils.getFingerPrint(BuiltinDigests.md5,
                    server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()).substring("MD5:".length());
            assertEquals(fingerprint, UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null).getProperty(profile + "_hostFingerprint"));
            final ListView remote = (ListView) browser.findViewById(R.id.mods_sftp_maverick_browser_remote_pane_listview);
            // The listing arrives from background work; position stays -1 until the row exists.
            waitFor("the remote listing", () -> position(remote, "remote.txt") >= 0);

            // getView builds the row for that position so its options icon can be clicked; that
            // click opens the popup that choosePopupItem reads.
            remote.getAdapter().getView(position(remote, "remote.txt"), null, remote).findViewById(R.id.row_options_imageview).performClick();
            choosePopupItem("Download");
            final File downloaded = new File(localRoot, "remote.txt");
            // "from the server" is 15 ASCII characters, so a 15-byte local file means the download
            // has finished.
            waitFor("the download", () -> downloaded.length() == "from the server".length());

            ListView local = (ListView) browser.findViewById(R.id.mods_sftp_maverick_browser_local_pane_listview);
            // The loop keeps the last index whose name matches; the timestamped name matches at
            // most one row.
            int row = -1;
            for (int i = 0; i < local.getAdapter().getCount(); i++) {
                if (((File) local.getAdapter().getItem(i)).getName().equals(upload)) {
                    row = i;
                }
            }
            local.getAdapter().getView(row, null, local).findViewById(R.id.row_options_imageview).performClick();
            choosePopupItem("Upload");
            // The uploaded name appears only after the browser lists the remote folder again. The
            // file's content is then checked directly on the server's disk.
            waitFor("the upload and the new listing", () -> position(remote, upload) >= 0);
            assertEquals("from the phone", new String(Files.readAllBytes(new File(remoteRoot, upload).toPath()), StandardCharsets.UTF_8));

            ((TabLayout) browser.findViewById(R.id.mods_sftp_maverick_browser_tabLayout)).getTabAt(2).select();
            // The Log tab's views don't exist until the tab is shown, so the test waits for them.
            waitFor("the log pane", () -> browser.findViewById(R.id.log_view) != null);
            String log = ((TextView) browser.findViewById(R.id.log_view)).getText().toString();
            // The log text is passed as the message, so a failure prints it.
            assertTrue(log, log.contains(fingerprint));

            browser.findViewById(R.id.disconnect_button).performClick();
            // Disconnect must close the SSH session, which empties the server's list of active
            // sessions.
            waitFor("the SSH session to end", () -> server.getActiveSessions().isEmpty());
        } finally {
            // Stopping in finally frees the port and threads even when an assertion fails.
            server.stop();
        }
    }

    /** View on a local file hands the viewer a content uri, which other apps may be granted, not a file uri. */
    @Test
    public void viewOpensALocalFileThroughAContentUri() throws Exception {
        File localRoot = Environment.getExternalStorageDirectory();
        localRoot.mkdirs();
        // The timestamped name keeps the row lookup to this run's file.
        String name = "view" + System.currentTimeMillis() + ".txt";
        Files.write(new File(localRoot, name).toPath(), "to view".getBytes(StandardCharsets.UTF_8));
        SFtpMaverickBrowser browser = Robolectric.buildActivity(SFtpMaverickBrowser.class).setup().get();
        ListView local = (ListView) browser.findViewById(R.id.mods_sftp_maverick_browser_local_pane_listview);
        int row = -1;
        for (int i = 0; i < local.getAdapter().getCount(); i++) {
            if (((File) local.getAdapter().getItem(i)).getName().equals(name)) {
                row = i;
            }
        }
        local.getAdapter().getView(row, null, local).findViewById(R.id.row_options_imageview).performClick();
        choosePopupItem("View");
        // This is the intent the browser fired for View.
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        // The read-grant flag must be set so the app that receives the content URI can open it.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The Log tab opens scrolled to the end of a session log longer than the screen. */
    @Test
    public void logTabOpensScrolledToTheNewestLines() throws Exception {
        // 200 lines make the text taller than the ScrollView, so there is room to scroll.
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            log.append("line ").append(i).append('\n');
        }
        // The log's folder may not exist yet in the sandbox.
        SFtpMaverickBrowser.sessionLog.getParentFile().mkdirs();
        Files.write(SFtpMaverickBrowser.sessionLog.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        final SFtpMaverickBrowser browser = Robolectric.buildActivity(SFtpMaverickBrowser.class).setup().get();
        ((TabLayout) browser.findViewById(R.id.mods_sftp_maverick_browser_tabLayout)).getTabAt(2).select();
        waitFor("the log pane", () -> browser.findViewById(R.id.log_view) != null);
        ScrollView scroll = (ScrollView) browser.findViewById(R.id.log_scroll_view);
        // The largest possible scrollY is the child's height minus the ScrollView's height, so
        // equality means the view is scrolled to the bottom.
        assertEquals(scroll.getChildAt(0).getHeight() - scroll.getHeight(), scroll.getScrollY());
    }

    /** A local list given a longer list through setFileList shows the new last entry too. */
    @Test
    public void localListShowsEveryEntryOfALongerNewList() {
        SFtpMaverickBrowser browser = Robolectric.buildActivity(SFtpMaverickBrowser.class).setup().get();
        ArrayList<File> files = new ArrayList<File>();
        files.add(new File("a.txt"));
        // The adapter starts with one entry, so the later count and row check show that it took
        // the longer list.
        SFtpMaverickBrowserLocalListAdapter adapter = new SFtpMaverickBrowserLocalListAdapter(browser, files, new File("."), null);
        ArrayList<File> longer = new ArrayList<File>(files);
        longer.add(new File("b.txt"));
        // The new list is a separate, longer copy, so the adapter must not keep the old list or
        // its size.
        adapter.setFileList(longer);
        assertEquals(2, adapter.getCount());
        // With no convertView or parent, getView builds a new row, and row 1 must show the added
        // entry.
        assertEquals("b.txt", ((TextView) adapter.getView(1, null, null).findViewById(R.id.filename_textview)).getText().toString());
    }

    /**
     * Returns the first matching index, or -1 when the name is absent; the cast assumes the remote
     * adapter holds SftpFile items.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SftpFile) list.getAdapter().getItem(i)).getFilename().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
