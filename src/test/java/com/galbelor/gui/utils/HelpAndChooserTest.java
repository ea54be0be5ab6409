/*
 * Robolectric tests of two shared screens. In the first test, each help topic must start Browser
 * on an existing, non-empty asset page under gui/ ending in .htm, and a Browser opened with that
 * url must load it into its WebView. assertHelpPage does the check on one intent and returns the
 * url. The second test covers the file chooser dialog. For the JSON editor it refuses a folder and
 * takes a file, writing the path and closing. For Unzip it lists no files and takes a folder.
 * rowOf finds a row by its File item. selectRow builds that row's view and taps its select icon.
 */
package com.galbelor.gui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.gui.mods.archive.Unzip;
import com.galbelor.gui.mods.json.JsonFieldChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpAndChooserTest {

    private static final String ASSETS = "file:///android_asset/";

    /** Asserts the intent opens Browser on a help page that is in the assets; returns its url. */
    public static String assertHelpPage(Intent intent) throws Exception {
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith(ASSETS + "gui/") && url.endsWith(".htm"));
        try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSETS.length()))) {
            // open throws if the asset is missing, and read() returns -1 on an empty file, so both
            // cases fail the test.
            assertTrue(url, page.read() >= 0);
        }
        return url;
    }

    /** The launcher's help button, the main menu's variable pages, e-mail profiles, the sequence editor. */
    @Test
    public void helpTopicsOpenTheirPageInTheBrowser() throws Exception {
        // The Browser serves only as the context HelpFile starts from; its shadow records the
        // intents that are started.
        Activity activity = Robolectric.buildActivity(Browser.class,
                new Intent().putExtra("url", ASSETS + "gui/index.htm")).setup().get();
        String[] topics = {"Automize", "variables", "Automize.variablesTaskList", "Automize.variablesSystem",
                "Automize.emailProfiles", "TaskTypes.TASK_SEQUENCE", "TaskTypes.VARIABLES"};
        for (String topic : topics) {
            new HelpFile(topic, activity);
            // getNextStartedActivity takes the started intents in order, so each pass checks the
            // intent its own topic started.
            String url = assertHelpPage(shadowOf(activity).getNextStartedActivity());
            Browser browser = Robolectric.buildActivity(Browser.class, new Intent().putExtra("url", url)).setup().get();
            assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl());
        }
    }

    /** A JSON editor's file button picks a file; the Unzip extract folder button picks a folder. */
    @Test
    public void fileChooserPicksAFileAndAFolder() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // Both entries live in the emulated external storage, so the chooser can list them. The
        // storage folder is made first, so createNewFile has a parent. If the file already exists,
        // createNewFile returns false, and that result is ignored.
        File storage = Environment.getExternalStorageDirectory();
        File file = new File(storage, "Chosen.txt");
        File folder = new File(storage, "ChosenDir");
        storage.mkdirs();
        file.createNewFile();
        folder.mkdirs();

        JsonFieldChange json = Robolectric.buildActivity(JsonFieldChange.class,
                new Intent().putExtra("path", Paths.TASKS_FOLDER)).setup().get();
        json.findViewById(R.id.json_filepath_button).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // performClick returns false when the icon has no click listener, which is how a row that
        // cannot be chosen shows up here.
        assertFalse("a folder cannot be chosen for a file", selectRow(chooser, folder));
        selectRow(chooser, file);
        assertEquals(file.getAbsolutePath(), ((EditText) json.findViewById(R.id.filepath_or_url_text)).getText().toString());
        assertFalse(chooser.isShowing());

        Unzip unzip = Robolectric.buildActivity(Unzip.class,
                new Intent().putExtra("path", Paths.TASKS_FOLDER)).setup().get();
        unzip.findViewById(R.id.extractdirectory_button).performClick();
        chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        // In folder mode the chooser does not list files, so rowOf finds no row.
        assertEquals(-1, rowOf(chooser, file));
        selectRow(chooser, folder);
        assertEquals(folder.getAbsolutePath(), ((EditText) unzip.findViewById(R.id.extractdirectory_text)).getText().toString());
    }

    /**
     * List items are compared with File.equals, which compares paths; -1 is returned when no row
     * matches.
     */
    private static int rowOf(Dialog chooser, File file) {
        ListView list = chooser.findViewById(R.id.utils_file_chooser_listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(file)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row's select icon; false when the icon takes no tap. */
    private static boolean selectRow(Dialog chooser, File file) {
        ListView list = chooser.findViewById(R.id.utils_file_chooser_listview);
        // A row view is built from the adapter with no view to reuse, so the tap goes to a real
        // row layout even though no window draws the list.
        View row = list.getAdapter().getView(rowOf(chooser, file), null, list);
        boolean tapped = row.findViewById(R.id.select_file_imageview).performClick();
        // Runs work the tap posted to the main looper, such as the dismissal and the text update,
        // before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
        return tapped;
    }
}
