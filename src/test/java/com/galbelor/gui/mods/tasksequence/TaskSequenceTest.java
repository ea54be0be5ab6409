/*
 * Robolectric tests of the task sequence editor. TaskSequence builds a step list from tasks picked
 * in a dialog, saves it as a properties file named by the title under Paths.TASKS_FOLDER, and uses
 * the rows' popups for Step Options and Delete Step; its settings button opens
 * TaskSequenceSettings. Step tasks are first created with AppUi.task. The first test also runs the
 * saved sequence with Task.launchTask and checks the folders its steps make.
 */
package com.galbelor.gui.mods.tasksequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.galbelor.AppUi;
import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.utils.UtilityMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * A sequence built on the screen as the launcher opens it (path = the tasks folder): four steps,
 * one disabled, step options on the first (skip to step 3 on exit code 0), settings; then run by
 * the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSequenceTest {

    /**
     * Steps are added in this order, so the third entry is the one disabled and the second is the
     * one jumped over.
     */
    private static final String[] STEPS = {"BuiltSeqA", "BuiltSeqB", "BuiltSeqC", "BuiltSeqD"};

    @Test
    public void builtSequenceRunsItsEnabledSteps() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // The path is relative to the working directory; each DIRECTORY_MAKE step makes the folder
        // named after it under this one.
        File out = new File("BuiltSeqOut").getAbsoluteFile();
        File stepFolder = new File(Paths.TASKS_FOLDER, "BuiltSeqSteps");
        stepFolder.mkdirs();
        for (String step : STEPS) {
            // Removing folders from earlier runs makes the existence checks reflect this run only.
            new File(out, step).delete();
            AppUi.task(stepFolder.getPath(), step, "TaskTypes.DIRECTORY_MAKE", new File(out, step).getPath());
        }
        File sequence = new File(Paths.TASKS_FOLDER, "BuiltSeq");
        // Deleting the file makes the screen build a new sequence.
        sequence.delete();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskSequence.class)
                .putExtra("path", Paths.TASKS_FOLDER);
        TaskSequence screen = Robolectric.buildActivity(TaskSequence.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.task_title_text)).setText("BuiltSeq");
        for (String step : STEPS) {
            screen.findViewById(R.id.new_task_button).performClick();
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            // The picker is clicked at the index of the step's title among its items.
            shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf(step));
        }
        ListView list = screen.findViewById(R.id.task_sequence_listview);
        // step 3 off
        list.getAdapter().getView(2, null, list).findViewById(R.id.enablestep_checkbox).performClick();
        // Saving after unticking the third row records that step as disabled.
        screen.findViewById(R.id.save_button).performClick();

        Properties saved = UtilityMethods.loadProperties(sequence.getPath());
        assertEquals("TaskTypes.TASK_SEQUENCE", saved.getProperty("Task.TASK_TYPE"));
        // PARAMETERS[1] holds the step count, PARAMETERS[2] the titles joined by commas in order,
        // and "<title>_stepEnabled" each step's enabled flag.
        assertEquals("4", saved.getProperty(Task.PARAMETERS[1]));
        assertEquals("BuiltSeqA,BuiltSeqB,BuiltSeqC,BuiltSeqD", saved.getProperty(Task.PARAMETERS[2]));
        assertEquals("true", saved.getProperty("BuiltSeqB_stepEnabled"));
        assertEquals("false", saved.getProperty("BuiltSeqC_stepEnabled"));

        // row menu of step 1 -> Step Options
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_options_imageview).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The loop keeps the last item titled "Step Options"; stepOptions stays null if there is
        // none.
        MenuItem stepOptions = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals("Step Options")) {
                stepOptions = menu.getMenu().getItem(i);
            }
        }
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(stepOptions);
        Intent optionsIntent = shadowOf(screen).getNextStartedActivity();
        // The options screen gets the saved sequence file's path, so it writes its values into
        // that file.
        assertEquals(sequence.getPath(), optionsIntent.getStringExtra("sequencepath"));
        TaskSequenceStepOptions options = Robolectric.buildActivity(TaskSequenceStepOptions.class, optionsIntent).setup().get();
        ((CheckBox) options.findViewById(R.id.exit_code_checkbox)).setChecked(true);
        ((EditText) options.findViewById(R.id.goto_step_text)).setText("3");
        options.findViewById(R.id.save_button).performClick();

        // settings: the screen saves, then opens the settings of the sequence
        screen.findViewById(R.id.settings_button).performClick();
        // The settings screen is built from the intent the settings button started.
        Intent settingsIntent = shadowOf(screen).getNextStartedActivity();
        TaskSequenceSettings settings = Robolectric.buildActivity(TaskSequenceSettings.class, settingsIntent).setup().get();
        ((CheckBox) settings.findViewById(R.id.email_notification_check)).setChecked(false);
        settings.findViewById(R.id.save_button).performClick();
        assertTrue(settings.isFinishing());

        saved = UtilityMethods.loadProperties(sequence.getPath());
        assertEquals("true", saved.getProperty("BuiltSeqA_skipToStep"));
        assertEquals("3", saved.getProperty("BuiltSeqA_skipToStepNumberOrTitle"));
        // The unticked e-mail box is stored under PARAMETERS[3] as "false".
        assertEquals("false", saved.getProperty(Task.PARAMETERS[3]));

        // Trace: step A makes its folder and exits with 0, so the run jumps to step 3. Step C is
        // disabled, so D runs next. B never runs, and the run returns 0.
        assertEquals(0, new Task().launchTask(sequence.getPath(), "TaskTypes.TASK_SEQUENCE", "BuiltSeq"));
        assertTrue(new File(out, "BuiltSeqA").isDirectory());
        assertFalse("skipped", new File(out, "BuiltSeqB").exists());
        assertFalse("disabled", new File(out, "BuiltSeqC").exists());
        assertTrue(new File(out, "BuiltSeqD").isDirectory());
    }

    /** A step option set before the sequence's first save is kept; "Saved Settings" only when saved. */
    @Test
    public void stepOptionSetBeforeTheFirstSaveIsKept() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        File sequence = new File(Paths.TASKS_FOLDER, "OptionSeq");
        sequence.delete();
        // The single step task is created before the sequence screen opens, so the picker can
        // offer it.
        AppUi.task(Paths.TASKS_FOLDER, "OptionSeqStep", "TaskTypes.ECHO", "step");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskSequence.class)
                .putExtra("path", Paths.TASKS_FOLDER);
        TaskSequence screen = Robolectric.buildActivity(TaskSequence.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.task_title_text)).setText("OptionSeq");
        screen.findViewById(R.id.new_task_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf("OptionSeqStep"));

        ListView list = screen.findViewById(R.id.task_sequence_listview);
        AppUi.menu(list, "OptionSeqStep", "Step Options");
        TaskSequenceStepOptions options = AppUi.follow(screen, TaskSequenceStepOptions.class);
        ((EditText) options.findViewById(R.id.goto_step_text)).setText("4");
        options.findViewById(R.id.save_button).performClick();
        // The options are saved even though the sequence file doesn't exist yet, and the toast
        // confirms it.
        assertEquals("Saved Settings", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.save_button).performClick();
        // The value chosen before the first save must be in the file after that save.
        assertEquals("4", UtilityMethods.loadProperties(sequence.getPath()).getProperty("OptionSeqStep_skipToStepNumberOrTitle"));

        // the folder a new sequence starts from can't hold the options
        ShadowToast.reset();
        intent = new Intent(RuntimeEnvironment.getApplication(), TaskSequenceStepOptions.class)
                .putExtra("sequencepath", Paths.TASKS_FOLDER).putExtra("steptitle", "OptionSeqStep");
        // Here "sequencepath" names the tasks folder, which can't hold options, so saving must
        // show no toast.
        Robolectric.buildActivity(TaskSequenceStepOptions.class, intent).setup().get().findViewById(R.id.save_button).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Deleting the later copy of a step that appears twice removes that copy, not the first. */
    @Test
    public void deletingTheLaterCopyOfAStepKeepsTheFirst() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        File sequence = new File(Paths.TASKS_FOLDER, "TwiceSeq");
        sequence.delete();
        AppUi.task(Paths.TASKS_FOLDER, "TwiceSeqA", "TaskTypes.ECHO", "a");
        AppUi.task(Paths.TASKS_FOLDER, "TwiceSeqB", "TaskTypes.ECHO", "b");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskSequence.class)
                .putExtra("path", Paths.TASKS_FOLDER);
        TaskSequence screen = Robolectric.buildActivity(TaskSequence.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.task_title_text)).setText("TwiceSeq");
        // Three rows are added, with the third a second copy of the first step.
        for (String step : new String[] {"TwiceSeqA", "TwiceSeqB", "TwiceSeqA"}) {
            screen.findViewById(R.id.new_task_button).performClick();
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf(step));
        }
        ListView list = screen.findViewById(R.id.task_sequence_listview);
        // The options icon of the third row, the later copy, is clicked.
        list.getAdapter().getView(2, null, list).findViewById(R.id.row_options_imageview).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals("Delete Step")) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        AppUi.answer(null);
        screen.findViewById(R.id.save_button).performClick();
        // Deleting by row leaves "TwiceSeqA,TwiceSeqB"; deleting the first copy with the same
        // title would leave "TwiceSeqB,TwiceSeqA".
        assertEquals("TwiceSeqA,TwiceSeqB", UtilityMethods.loadProperties(sequence.getPath()).getProperty(Task.PARAMETERS[2]));
    }
}
