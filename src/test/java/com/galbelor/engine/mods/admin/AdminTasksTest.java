/*
 * Writes ARCHIVE_LOGS and AUTO_BACKUP task files aimed at JUnit temporary folders, runs them and
 * checks the copies on disk by name and content. The expected names use today's date as
 * yyyy-MM-dd, the form the date stamp gives.
 */
package com.galbelor.engine.mods.admin;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;
import com.galbelor.engine.utils.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** ARCHIVE_LOGS and AUTO_BACKUP run from task files. */
@RunWith(RobolectricTestRunner.class)
public class AdminTasksTest {
    /**
     * A new folder for each test, deleted afterwards, so the archive and backup targets never
     * collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Engine logs and task logs are copied with the append code applied to their names; the sources stay. */
    @Test
    public void archiveLogsCopiesEngineAndTaskLogsWithStampedNames() throws Exception {
        fresh("AdminArchive");
        // A known line in the output log, so the archived copy can be checked by its content.
        Log.log(Log.out, "something to archive");
        File target = tmp.newFolder("archive");
        write(TaskTypes.ARCHIVE_LOGS, "AdminArchive", target.getPath(), "AppendFilenameCode.APPEND_DATE",
                "AppendFilenameCode.APPEND_NONE", "false");

        // Exit code 0 is success. The task log copy AdminArchive_<date> shows that task logs are
        // stamped too, and Log.out still being a file shows the source was copied, not moved.
        assertEquals(0, run("AdminArchive"));
        File out = new File(target, "outputLog_" + today() + ".jsd");
        assertTrue(out.isFile());
        assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("something to archive"));
        assertTrue(new File(target, "AdminArchive_" + today()).isFile());
        assertTrue(Log.out.isFile());
    }

    /** The whole data folder is copied into a subfolder named from the title and the date. */
    @Test
    public void autoBackupCopiesTheDataFolder() throws Exception {
        fresh("AdminBackup");
        File target = tmp.newFolder("backup");
        write(TaskTypes.AUTO_BACKUP, "AdminBackup", target.getPath(), "", "AppendFilenameCode.APPEND_DATE");

        assertEquals(0, run("AdminBackup"));
        File copy = new File(target, "AdminBackup_" + today());
        // The copy holds the tasks folder with this task's own file, and the settings folder under
        // its own name.
        assertTrue(new File(copy, "tasks/AdminBackup").isFile());
        assertTrue(new File(copy, new File(Paths.SETTINGS_FOLDER).getName()).isDirectory());
    }
}
