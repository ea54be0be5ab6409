/*
 * Robolectric tests that drive every task editor listed in EDITORS through create, save and
 * reopen. pickType opens TaskTypeList on this test's folder and clicks a type's label to get the
 * editor's intent. open builds whatever activity that intent names. save calls the editor's public
 * save(View) by reflection, because the editor classes share no shown type. fields walks the view
 * tree, either filling every shown, enabled field or only recording what each one holds. setUp
 * must run first: it switches to the Enterprise edition, without which the JSON types are not
 * listed, and tearDown puts the saved edition back.
 */
package com.galbelor.gui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.mods.admin.ArchiveLogs;
import com.galbelor.gui.mods.admin.AutoBackup;
import com.galbelor.gui.mods.admin.EmailLogs;
import com.galbelor.gui.mods.archive.Copy;
import com.galbelor.gui.mods.archive.Delete;
import com.galbelor.gui.mods.archive.Unzip;
import com.galbelor.gui.mods.archive.Zip;
import com.galbelor.gui.mods.email.EmailProfiles;
import com.galbelor.gui.mods.file.DirectoryListing;
import com.galbelor.gui.mods.file.FileDirSetPermissions;
import com.galbelor.gui.mods.file.FileDirectoryProperties;
import com.galbelor.gui.mods.file.MakeDirectory;
import com.galbelor.gui.mods.json.JsonArrayChange;
import com.galbelor.gui.mods.json.JsonFieldChange;
import com.galbelor.gui.mods.json.JsonLoop;
import com.galbelor.gui.mods.json.JsonMonitor;
import com.galbelor.gui.mods.json.JsonObjectChange;
import com.galbelor.gui.mods.misc.Delay;
import com.galbelor.gui.mods.misc.Echo;
import com.galbelor.gui.mods.monitor.DirMonitor;
import com.galbelor.gui.mods.monitor.DirectoryLoop;
import com.galbelor.gui.mods.monitor.FileMonitor;
import com.galbelor.gui.mods.monitor.SubDirectoryLoop;
import com.galbelor.gui.mods.monitor.SubdirMonitor;
import com.galbelor.gui.mods.var.Variables;
import com.galbelor.gui.mods.var.VariablesDate;
import com.galbelor.gui.mods.var.VariablesExtract;
import com.galbelor.gui.mods.var.VariablesManipulate;
import com.galbelor.gui.mods.var.VariablesMath;
import com.galbelor.gui.mods.var.VariablesOutput;
import com.galbelor.gui.mods.var.VariablesSet;
import com.galbelor.gui.utils.HelpAndChooserTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * New task: TaskTypeList (path = a folder under the tasks folder) -> the editor of the clicked type
 * -> fill every field, save -> task file. Existing task: the task table's EditTask -> the same
 * editor, every field loaded back.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorsTest {

    /** editor, task type, then "n=value" for Task.PARAMETERSn; a text field is filled with its id name. */
    private static final Object[][] EDITORS = {
            {Echo.class, "TaskTypes.ECHO", "1=message_text"},
            {Delay.class, "TaskTypes.DELAY", "1=delay_text"},
            {Copy.class, "TaskTypes.COPY", "1=source_dir_text", "13=CopyTask.RENAME_ACTION", "19=FileListSorter.SORT_BY_SIZE"},
            {Zip.class, "TaskTypes.ZIP", "3=zipname_text", "11=ZipDirTree.ABSOLUTE_PATH"},
            {Unzip.class, "TaskTypes.UNZIP", "3=extractdirectory_text", "4=AppendFilenameCode.APPEND_DATE_TIME"},
            {Delete.class, "TaskTypes.DELETE_FILE", "1=source_dir_text", "4=VariablesTask.BETWEEN"},
            {FileDirectoryProperties.class, "TaskTypes.FILE_DIRECTORY_PROPERTIES", "1=generic_path_text"},
            {DirectoryListing.class, "TaskTypes.DIRECTORY_LISTING", "1=generic_path_text"},
            {MakeDirectory.class, "TaskTypes.DIRECTORY_MAKE", "1=generic_path_text"},
            {FileDirSetPermissions.class, "TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS", "1=generic_path_text", "7=true"},
            {FileMonitor.class, "TaskTypes.FILE_MONITOR", "12=VariablesTask.LESS_THAN", "17=filetotalsizevalue_text"},
            {DirectoryLoop.class, "TaskTypes.DIRECTORY_LOOP", "12=maximum_loops_text", "16=true"},
            {DirMonitor.class, "TaskTypes.DIRECTORY_MONITOR", "3=true", "5=VariablesTask.DESCENDING_ORDER"},
            {SubdirMonitor.class, "TaskTypes.SUBDIRECTORY_MONITOR", "12=true", "16=FileListSorter.SORT_BY_SIZE"},
            {SubDirectoryLoop.class, "TaskTypes.SUBDIRECTORY_LOOP", "16=true", "18=filetotalsizevalue_text"},
            {Variables.class, "TaskTypes.VARIABLES", "1=variable_list_text", "3=<"},
            {VariablesSet.class, "TaskTypes.VARIABLES_SET", "1=variable_list_text", "2=variable_value_text"},
            {VariablesOutput.class, "TaskTypes.VARIABLES_OUTPUT", "3=VariablesOutputTask.AFTER_LAST_STRING", "8=tab"},
            {VariablesManipulate.class, "TaskTypes.VARIABLES_MANIPULATE", "2=find_string_text", "4=new_variable_name_text"},
            {VariablesExtract.class, "TaskTypes.VARIABLES_EXTRACT", "2=regex_text"},
            {VariablesMath.class, "TaskTypes.VARIABLES_MATH", "2=ABS", "3=value_text"},
            {VariablesDate.class, "TaskTypes.VARIABLES_DATE", "3=<", "5=variable_format_text"},
            {ArchiveLogs.class, "TaskTypes.ARCHIVE_LOGS", "2=AppendFilenameCode.APPEND_DATE_TIME", "4=true"},
            {AutoBackup.class, "TaskTypes.AUTO_BACKUP", "1=target_dir_text", "3=AppendFilenameCode.APPEND_DATE_TIME"},
            {EmailLogs.class, "TaskTypes.EMAIL_LOGS", "1=email_recipients_text", "2=attach_logs_text"},
            {JsonFieldChange.class, "TaskTypes.JSON_FIELD_CHANGE", "1=filepath_or_url_text", "2=field_name_text"},
            {JsonObjectChange.class, "TaskTypes.JSON_OBJECT_CHANGE", "2=object_name_text", "3=max_characters_text"},
            {JsonArrayChange.class, "TaskTypes.JSON_ARRAY_CHANGE", "2=array_name_text", "3=max_characters_text"},
            {JsonMonitor.class, "TaskTypes.JSON_MONITOR", "4=<", "5=last"},
    };

    /**
     * Every task these tests create goes into this subfolder, which pickType passes to
     * TaskTypeList as "path" and the editors save into.
     */
    private final File folder = new File(Paths.TASKS_FOLDER, "TaskEditorsTest");
    /**
     * The edition in force before setUp, kept so tearDown can restore this process-wide setting
     * for other test classes.
     */
    private String edition;

    @Before
    public void setUp() {
        // Messages must be initialised before getString is used to find the type labels below.
        Messages.init(RuntimeEnvironment.getApplication());
        // the JSON group is listed for the Enterprise edition (File / Set Edition in the launcher)
        Programs.setProgram(Programs.Automize);
        // Read after the program is set, so the program's own edition is what tearDown restores.
        edition = Programs.getEdition();
        Programs.setEdition(Programs.EDITION_ENTERPRISE);
        // listFiles returns null when the folder does not exist yet, which the loop condition
        // handles. Only entries directly inside are deleted.
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // Recreates the folder when it is missing, so editors have somewhere to save.
        folder.mkdirs();
        // EmailLogs saves a server profile's name: one must exist
        EmailProfiles.addEmailProfile("TaskEditorsTestServer", "127.0.0.1", "25", "Tester", "tester@localhost",
                "EmailCode.NO_AUTHENTICATION", "", "", "", "default");
    }

    @After
    public void tearDown() {
        Programs.setEdition(edition);
    }

    @Test
    public void everyEditorCreatesATaskAndLoadsItAgain() throws Exception {
        // One table activity serves as the context EditTask starts editors from, for every row.
        TaskTableActivity table = Robolectric.buildActivity(TaskTableActivity.class).setup().get();
        for (Object[] row : EDITORS) {
            Class<?> editorClass = (Class<?>) row[0];
            String type = (String) row[1];
            // For example, Copy gives the title "EditorCopy", which the duplicate-title check at
            // the end relies on.
            String title = "Editor" + editorClass.getSimpleName();

            // The first save comes before any title is entered, to check the refusal.
            Activity editor = open(pickType(Messages.getString(type), editorClass));
            // an empty title is refused with its message
            save(editor);
            // The editor's name is the assertion message, so a failure says which editor broke.
            assertEquals(editorClass.getSimpleName(), "Please enter Task Title", ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());

            ((EditText) editor.findViewById(R.id.task_title_text)).setText(title);
            // fields runs twice. The first pass fills every field, and the second records what is
            // actually shown, because checking a later box can uncheck an earlier one. In
            // Directory Loop, for example, checking file size after file exists leaves only file
            // size checked.
            View form = editor.getWindow().getDecorView();
            fields(form, true, new TreeMap<String, String>());
            // boxes acting as a radio group leave only the last one checked
            Map<String, String> filled = fields(form, false, new TreeMap<String, String>());
            save(editor);
            assertTrue(editorClass.getSimpleName(), editor.isFinishing());

            File task = new File(folder, title);
            // The saved file is a properties file whose keys are the literal strings
            // "Task.TASK_TYPE", "Task.TASK_TITLE" and "Task.PARAMETERSn", and PARAMETERS0 holds
            // the title again.
            Properties props = UtilityMethods.loadProperties(task.getPath());
            assertEquals(type, props.getProperty("Task.TASK_TYPE"));
            assertEquals(title, props.getProperty("Task.TASK_TITLE"));
            assertEquals(title, props.getProperty("Task.PARAMETERS0"));
            // Each "n=value" entry is split at its first "=" only, so "13=CopyTask.RENAME_ACTION"
            // is checked against the key "Task.PARAMETERS13" and "3=<" against "Task.PARAMETERS3".
            for (int i = 2; i < row.length; i++) {
                String[] par = ((String) row[i]).split("=", 2);
                assertEquals(editorClass.getSimpleName() + " P" + par[0], par[1], props.getProperty("Task.PARAMETERS" + par[0]));
            }

            // EditTask on the saved file must start the same editor class that created it.
            new EditTask().editTask(task.getAbsolutePath(), table);
            Intent edit = shadowOf(table).getNextStartedActivity();
            assertEquals(editorClass.getName(), edit.getComponent().getClassName());
            Activity reopened = open(edit);
            EditText titleText = reopened.findViewById(R.id.task_title_text);
            assertEquals(title, titleText.getText().toString());
            // On reload the title field is disabled, so an existing task cannot be renamed from
            // its editor.
            assertFalse(titleText.isEnabled());
            // The whole map recorded before saving must match what the reopened editor shows,
            // field by field.
            assertEquals(editorClass.getSimpleName(), filled,
                    fields(reopened.getWindow().getDecorView(), false, new TreeMap<String, String>()));
            // its help button opens its page
            try {
                // getMethod finds only public methods; the help method is invoked with a null view
                // and must start a help page activity.
                editorClass.getMethod("help", View.class).invoke(reopened, (View) null);
                HelpAndChooserTest.assertHelpPage(shadowOf(reopened).getNextStartedActivity());
            } catch (NoSuchMethodException jsonEditorsHaveNoHelp) {
                assertTrue(editorClass.getName().contains(".json."));
            }
        }
        // JsonLoop is listed and opens, but has no form to save
        pickType(Messages.getString("TaskTypes.JSON_LOOP"), JsonLoop.class);

        // a title in use is refused: the new task would replace the Copy task of that name
        Activity echo = open(pickType(Messages.getString("TaskTypes.ECHO"), Echo.class));
        ((EditText) echo.findViewById(R.id.task_title_text)).setText("EditorCopy");
        save(echo);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Task title already exists"));
        assertEquals("TaskTypes.COPY", UtilityMethods.loadProperties(new File(folder, "EditorCopy").getPath()).getProperty("Task.TASK_TYPE"));
    }


    /** Directory Loop's condition boxes act as a radio group: checking one keeps it checked. */
    @Test
    public void directoryLoopKeepsTheCheckedCondition() throws Exception {
        // The date box is checked first, then file exists; only the last one checked stays
        // checked, and the size box is never checked.
        Activity loop = open(pickType(Messages.getString("TaskTypes.DIRECTORY_LOOP"), DirectoryLoop.class));
        CheckBox exists = loop.findViewById(R.id.fileexists_check);
        CheckBox date = loop.findViewById(R.id.filedate_check);
        date.setChecked(true);
        exists.setChecked(true);
        assertTrue(exists.isChecked());
        assertFalse(date.isChecked());
        assertFalse(((CheckBox) loop.findViewById(R.id.filesize_check)).isChecked());
    }

    /** Clicks the label in a TaskTypeList opened on the folder; returns the editor's intent. */
    private Intent pickType(String label, Class<?> editorClass) {
        // setup takes the list through its full lifecycle so its groups and children are built
        // before they are searched.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskTypeList.class).putExtra("path", folder.getPath());
        TaskTypeList list = Robolectric.buildActivity(TaskTypeList.class, intent).setup().get();
        // listDataHeader holds the group names and listDataChild maps each one to its child
        // labels; the first group that contains the label is used.
        for (int g = 0; g < list.listDataHeader.size(); g++) {
            int c = list.listDataChild.get(list.listDataHeader.get(g)).indexOf(label);
            if (c >= 0) {
                // The group is expanded first so the child has a flat list position; the packed
                // child position is converted to that flat position for the click.
                list.expListView.expandGroup(g);
                list.expListView.performItemClick(null,
                        list.expListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                Intent started = shadowOf(list).getNextStartedActivity();
                assertEquals(label, editorClass.getName(), started.getComponent().getClassName());
                assertEquals(folder.getPath(), started.getStringExtra("path"));
                // Picking a type must also finish the list activity.
                assertTrue(list.isFinishing());
                return started;
            }
        }
        // Reached only when no group lists the label.
        throw new AssertionError("not listed: " + label);
    }

    /**
     * The class named by the intent's component is loaded and cast unchecked, so the intent must
     * name an Activity.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling the main looper lets posted work run before the test reads the editor's views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void save(Activity editor) throws Exception {
        // The editor must declare a public save(View); it is called with a null view, and the
        // looper is idled so any toast or finish it posts takes effect.
        editor.getClass().getMethod("save", View.class).invoke(editor, (View) null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records what every shown, enabled field holds (title excepted); with set, first fills it:
     * text = its id name, box checked, last spinner item.
     */
    private static Map<String, String> fields(View view, boolean set, Map<String, String> state) {
        // Any view that is not VISIBLE is skipped together with its whole subtree, so fields the
        // form hides are neither filled nor recorded.
        if (view.getVisibility() != View.VISIBLE) {
            return state;
        }
        // A Spinner is a ViewGroup, but it is handled as a single field below, so its item views
        // are never walked.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), set, state);
            }
            return state;
        }
        // Views without an id cannot be named, the title is set by the test itself, and disabled
        // views are left out.
        if (view.getId() == View.NO_ID || view.getId() == R.id.task_title_text || !view.isEnabled()) {
            return state;
        }
        // The key is the id's entry name, such as "message_text", which is also the text a field
        // is filled with, and so the value EDITORS expects for that parameter.
        String name = view.getResources().getResourceEntryName(view.getId());
        // Leaf views that are not checkboxes, text fields or spinners, such as plain labels and
        // buttons, are not recorded.
        if (view instanceof CheckBox) {
            if (set) {
                ((CheckBox) view).setChecked(true);
            }
            state.put(name, Boolean.toString(((CheckBox) view).isChecked()));
        } else if (view instanceof EditText) {
            if (set) {
                ((EditText) view).setText(name);
            }
            state.put(name, ((EditText) view).getText().toString());
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            if (set) {
                // The last item is chosen. Idling lets selection callbacks posted to the main
                // looper run before the walk reaches the next field.
                spinner.setSelection(spinner.getCount() - 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // String.valueOf turns a null selection into "null".
            state.put(name, String.valueOf(spinner.getSelectedItem()));
        }
        return state;
    }
}
