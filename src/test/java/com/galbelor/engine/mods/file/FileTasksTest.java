/*
 * Tests four file task types end to end: each test calls fresh on the task names it will use,
 * builds real files or folders under a JUnit temporary folder, writes a task file whose parameter
 * is that path, runs it, and checks the run result and the variables the run leaves behind. The
 * listing test also reads the array variable's CSV file from Paths.VARIABLES_FOLDER, and the
 * permissions test reads the POSIX permissions back from disk.
 */
package com.galbelor.engine.mods.file;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.com.bytecode.opencsv.CSVReader;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.List;

/** FILE_DIRECTORY_PROPERTIES, DIRECTORY_LISTING, DIRECTORY_MAKE and FILE_DIRECTORY_SET_PERMISSIONS run from task files. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propertiesGivesSizeAndTheModifiedTimeInParts() throws Exception {
        fresh("FileProps", "FilePropsDir", "FilePropsMissing");
        File f = tmp.newFile("p.txt");
        Files.write(f.toPath(), new byte[5]);
        // SimpleDateFormat parses in the default time zone, so the expected hour fields below (17
        // and 05 PM) assume the task formats the modified time in that same local zone.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2021-03-04 17:06:07").getTime();
        f.setLastModified(time);
        // Three tasks of one type: an existing 5-byte file, the temporary root directory, and a
        // path that does not exist.
        write(TaskTypes.FILE_DIRECTORY_PROPERTIES, "FileProps", f.getPath());
        write(TaskTypes.FILE_DIRECTORY_PROPERTIES, "FilePropsDir", tmp.getRoot().getPath());
        write(TaskTypes.FILE_DIRECTORY_PROPERTIES, "FilePropsMissing", new File(tmp.getRoot(), "none").getPath());

        assertEquals(0, run("FileProps"));
        assertEquals("5", var("FileProps", "Size"));
        // For a file, Size is filled and FreeSpace is left empty; for a directory it is the other
        // way round, with Size empty and TotalSpace set.
        assertEquals("", var("FileProps", "FreeSpace"));
        assertEquals(Long.toString(time), var("FileProps", "LastModifiedTimeMillis"));
        // Worked through 2021-03-04 17:06:07: YY 2021, yy 21, pp 03 (padded month), ppx 3
        // (unpadded), dd 04, hh 17 (24-hour), HH 05 (12-hour), mm 06, ss 07, am_pm PM.
        assertEquals("2021 21 03 3 04 17 05 06 07 PM", var("FileProps", "YY") + " " + var("FileProps", "yy") + " "
                + var("FileProps", "pp") + " " + var("FileProps", "ppx") + " " + var("FileProps", "dd") + " "
                + var("FileProps", "hh") + " " + var("FileProps", "HH") + " " + var("FileProps", "mm") + " "
                + var("FileProps", "ss") + " " + var("FileProps", "am_pm"));
        assertEquals("true", var("FileProps", "CanRead"));

        assertEquals(0, run("FilePropsDir"));
        assertEquals("", var("FilePropsDir", "Size"));
        assertTrue(Long.parseLong(var("FilePropsDir", "TotalSpace")) > 0);

        // A missing path makes the run return 1 instead of 0.
        assertEquals(1, run("FilePropsMissing"));
    }

    @Test
    public void listingWritesOneArrayRowPerEntry() throws Exception {
        fresh("FileList");
        File dir = tmp.newFolder("dir");
        // One 3-byte file and one empty subfolder, so the listing must hold exactly 2 entries.
        Files.write(new File(dir, "a.txt").toPath(), new byte[3]);
        new File(dir, "sub").mkdir();
        write(TaskTypes.DIRECTORY_LISTING, "FileList", dir.getPath());

        assertEquals(0, run("FileList"));
        assertEquals("2", var("FileList", "TotalEntries"));
        // DirListing holds the name of the array variable, which is also the file name under
        // VARIABLES_FOLDER that the next lines read.
        assertEquals("ARRAY--FileList--DirectoryListing", var("FileList", "DirListing"));
        List<String[]> rows;
        try (CSVReader reader = new CSVReader(new FileReader(new File(Paths.VARIABLES_FOLDER, var("FileList", "DirListing"))))) {
            rows = reader.readAll();
        }
        // The listing order is not asserted, so rows are sorted by the name column, which puts
        // "a.txt" before "sub".
        rows.sort((x, y) -> x[0].compareTo(y[0]));
        assertEquals(2, rows.size());
        // Column 0 is the name, column 1 the absolute path, column 2 whether the entry is a file,
        // and column 4 the size; column 3 is not checked.
        assertEquals("a.txt|" + new File(dir, "a.txt").getAbsolutePath() + "|true|3",
                rows.get(0)[0] + "|" + rows.get(0)[1] + "|" + rows.get(0)[2] + "|" + rows.get(0)[4]);
        assertEquals("sub|false", rows.get(1)[0] + "|" + rows.get(1)[2]);
    }

    @Test
    public void makeDirectoryCreatesParentsAndReportsAnExistingOneAsNotMade() {
        fresh("FileMkdir");
        // Neither a nor a/b exists yet, so the task has to create the parent as well.
        File dir = new File(tmp.getRoot(), "a/b");
        write(TaskTypes.DIRECTORY_MAKE, "FileMkdir", dir.getPath());

        assertEquals(0, run("FileMkdir"));
        assertTrue(dir.isDirectory());
        assertEquals("true", var("FileMkdir", "MadeDirectory"));
        assertEquals(dir.getAbsolutePath(), var("FileMkdir", "DirectoryName"));

        // Running the same task again on an existing folder still returns 0, but it reports
        // MadeDirectory false and leaves DirectoryName empty.
        assertEquals(0, run("FileMkdir"));
        assertEquals("false", var("FileMkdir", "MadeDirectory"));
        assertEquals("", var("FileMkdir", "DirectoryName"));
    }

    @Test
    public void setPermissionsAppliesEachFlagForOwnerOrEverybody() throws Exception {
        fresh("FilePerms");
        File f = tmp.newFile("perm.sh");
        // Starting from rw------- makes every flag change visible in the result.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
        // read: everybody, write: off for everybody, execute: owner only
        write(TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS, "FilePerms", f.getPath(),
                "true", "false", "false", "false", "true", "true");

        assertEquals(0, run("FilePerms"));
        // The owner keeps read, gains execute and loses write; group and others gain read only.
        assertEquals("r-xr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
    }
}
