/*
 * Robolectric tests for the task table: making folders and subfolders, listing folders and tasks
 * with their types and exit codes, running a task, and copying, renaming, commenting, moving and
 * deleting entries. Before each test, AppUi.clean is called on the tasks and variables folders
 * with "TaskTable", then the main screen opens the table, whose activity and list view are shared
 * by the helpers. newFolder uses the new-folder button and its name dialog, open clicks a folder's
 * name in the toolbar path, and cell reads one text view from a named row. Each test checks the
 * files on disk as well as the rows shown.
 */
package com.galbelor.gui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.galbelor.AppUi;
import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.mods.var.GetVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TaskTableTest {
    /**
     * Set again before every test from the activity started by the main screen's tasks button.
     */
    private TaskTableActivity table;
    private ListView list;

    @Before
    public void openTaskTable() {
        AppUi.clean(Paths.TASKS_FOLDER, "TaskTable");
        AppUi.clean(Paths.VARIABLES_FOLDER, "TaskTable");
        MainActivity main = AppUi.launch();
        main.findViewById(R.id.main_tasks_button).performClick();
        table = AppUi.follow(main, TaskTableActivity.class);
        list = (ListView) table.findViewById(R.id.core_task_table_listview);
    }

    /**
     * The folder button's dialog is answered with the folder's name; the first test shows the
     * table then lists the new folder.
     */
    private void newFolder(String name) {
        table.findViewById(R.id.new_folder_button_view).performClick();
        AppUi.answer(name);
    }

    /** Lists a folder again through its name in the toolbar's path. */
    private void open(String folder) {
        // The folder is matched by "/" plus its bare name among the path segments in the toolbar,
        // not by a full path.
        AppUi.click(table.findViewById(R.id.linear_layout), "/" + folder);
    }

    private String cell(String row, int id) {
        return ((TextView) AppUi.row(list, row).findViewById(id)).getText().toString();
    }

    @Test
    public void makesFolderListsFoldersAndTasksAndRunsTaskShowingItsExitCode() throws Exception {
        newFolder("TaskTableFolder");
        File folder = new File(Paths.TASKS_FOLDER, "TaskTableFolder");
        // After a folder is made, the table lists that folder.
        assertEquals(folder.getAbsolutePath(), table.getCurrentDirectory());
        AppUi.task(folder.getPath(), "TaskTableFail", "TaskTypes.DELAY", "soon");
        AppUi.task(folder.getPath(), "TaskTableEcho", "TaskTypes.ECHO", "hello");
        // The tasks folder's own name is its segment in the path, so this returns to the top
        // level.
        open(new File(Paths.TASKS_FOLDER).getName());
        AppUi.menu(list, "TaskTableFolder", "New Subfolder");
        AppUi.answer("TaskTableSub");

        // The three rows are the new subfolder and the two tasks, so after "New Subfolder" the
        // list shows TaskTableFolder's contents; folder rows show an empty task type.
        assertEquals(3, list.getCount());
        assertEquals("", cell("TaskTableSub", R.id.tasktype_textview));
        assertEquals(Messages.getString("TaskTypes.DELAY"), cell("TaskTableFail", R.id.tasktype_textview));
        assertEquals(Messages.getString("TaskTypes.ECHO"), cell("TaskTableEcho", R.id.tasktype_textview));

        AppUi.menu(list, "TaskTableFail", "Run Task");
        // The wait covers both the exit code and the task no longer running, so the row read below
        // shows the finished run.
        AppUi.await("the run's end", () -> GetVariables.getTaskVariableValue("TaskTableFail::ExitCode").equals("100")
                && !Task.isTaskRunning("TaskTableFail"));
        open("TaskTableFolder");
        // An exit code of 100 is shown as "ERR 100" once the folder is listed again.
        assertEquals("ERR 100", cell("TaskTableFail", R.id.exitcode_textview));
    }

    @Test
    public void copiesRenamesCommentsMovesAndDeletes() throws Exception {
        newFolder("TaskTableOps");
        File ops = new File(Paths.TASKS_FOLDER, "TaskTableOps");
        AppUi.task(ops.getPath(), "TaskTableOne", "TaskTypes.ECHO", "one");
        newFolder("TaskTableBox");
        open("TaskTableOps");

        AppUi.menu(list, "TaskTableOne", "Copy");
        AppUi.answer("TaskTableTwo");
        String two = new File(ops, "TaskTableTwo").getPath();
        // A copy takes the new name as both its title and PARAMETERS[0], and keeps the other
        // parameters, here "one".
        assertEquals("TaskTableTwo", ReadData.getPar(two, Task.TASK_TITLE));
        assertEquals("TaskTableTwo", ReadData.getPar(two, Task.PARAMETERS[0]));
        assertEquals("one", ReadData.getPar(two, Task.PARAMETERS[1]));

        AppUi.menu(list, "TaskTableTwo", "Rename");
        AppUi.answer("TaskTableThree");
        // Renaming replaces the file instead of adding one beside it.
        assertFalse(new File(two).exists());
        assertEquals("TaskTableThree", ReadData.getPar(new File(ops, "TaskTableThree").getPath(), Task.TASK_TITLE));
        assertNotNull(AppUi.row(list, "TaskTableThree"));

        AppUi.menu(list, "TaskTableThree", "Comment");
        AppUi.answer("a note");
        assertEquals("a note", cell("TaskTableThree", R.id.comment_textview));
        AppUi.menu(list, "TaskTableBox", "Comment");
        AppUi.answer("box note");
        assertEquals("box note", cell("TaskTableBox", R.id.comment_textview));
        // A folder's comment must not be saved as a task file named "TaskTableBox.properties".
        for (File task : ReadData.getTaskFiles()) {
            assertFalse(task.getName().equals("TaskTableBox.properties"));
        }

        AppUi.menu(list, "TaskTableThree", "Move");
        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        // The Move dialog lists target folders; the item is found by its name, and indexOf gives
        // -1 if it is missing.
        shadowOf(folders).clickOnItem(Arrays.asList(shadowOf(folders).getItems()).indexOf("TaskTableBox"));
        AppUi.idle();
        // The task file now sits inside the chosen folder, and a row for it is still found in the
        // list.
        assertTrue(new File(ops, "TaskTableBox/TaskTableThree").isFile());
        assertNotNull(AppUi.row(list, "TaskTableThree"));

        // The ops folder is listed again before the delete.
        open("TaskTableOps");
        AppUi.menu(list, "TaskTableOne", "Delete");
        // The delete confirmation is answered with no text; both the file and its row must be
        // gone.
        AppUi.answer(null);
        assertFalse(new File(ops, "TaskTableOne").exists());
        assertNull(AppUi.row(list, "TaskTableOne"));
    }

    @Test
    public void parentButtonDoesNothingWhenTheTasksFolderCannotBeListed() {
        File tasks = new File(Paths.TASKS_FOLDER);
        // The tasks folder is renamed aside so the table opens on a folder that does not exist;
        // finally renames it back even when an assertion fails.
        File aside = new File(Paths.TASKS_FOLDER + "TaskTableAside");
        assertTrue(tasks.renameTo(aside));
        try {
            MainActivity main = AppUi.launch();
            main.findViewById(R.id.main_tasks_button).performClick();
            TaskTableActivity unlisted = AppUi.follow(main, TaskTableActivity.class);
            // Pressing the parent button must leave the current directory at the tasks folder.
            unlisted.findViewById(R.id.navigation_button_view).performClick();
            AppUi.idle();
            assertEquals(tasks.getAbsolutePath(), unlisted.getCurrentDirectory());
        } finally {
            assertTrue(aside.renameTo(tasks));
        }
    }

    @Test
    public void renamedFolderKeepsItsComment() throws Exception {
        newFolder("TaskTableNoted");
        open(new File(Paths.TASKS_FOLDER).getName());
        AppUi.menu(list, "TaskTableNoted", "Comment");
        AppUi.answer("folder note");
        AppUi.menu(list, "TaskTableNoted", "Rename");
        AppUi.answer("TaskTableRenamed");
        // The comment follows the folder to its new name.
        assertEquals("folder note", cell("TaskTableRenamed", R.id.comment_textview));
    }
}
