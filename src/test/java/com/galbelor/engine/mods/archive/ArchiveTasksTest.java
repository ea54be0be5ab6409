/*
 * Exercises the archive task types end to end on real files under a JUnit temporary folder. Each
 * test calls fresh with its task title, builds a source tree through file(), writes a task file
 * with TestTaskFiles.write, runs it with run, and then checks the files on disk and the variables
 * the task published, read back through var. Every file's modification time is set explicitly,
 * relative to now, so the newer-than, older-than and mirror-update rules see predictable ages.
 */
package com.galbelor.engine.mods.archive;

import static com.galbelor.TestTaskFiles.fresh;
import static com.galbelor.TestTaskFiles.run;
import static com.galbelor.TestTaskFiles.var;
import static com.galbelor.TestTaskFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** COPY, ZIP, UNZIP, DELETE_FILE and SYNCHRONIZE run from task files. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTasksTest {
    /**
     * One hour in milliseconds. A one-hour gap makes source and target times clearly differ, and
     * 72 * HOUR gives files three days old, well past a one-day criterion.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Each test gets a new root folder that is removed afterwards, so the folder names "src",
     * "target" and "zips" can repeat between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are created first so nested paths such as "sub/c.txt" work. The time is set
     * after the write, because writing the file would otherwise replace it with the current time.
     */
    private File file(File dir, String path, String text, long modified) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(modified);
        return f;
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Editor layout: src, target, filter, append, subdirs, subfolder, date check + criteria, ignore date, rename filter, action, ... */
    private static void copyTask(String title, File src, File target, String filter, String append,
                                 String subfolder, String action) {
        // Arguments follow the editor layout in the method comment: subdirs is "true", the date
        // check is "false" with NEWER_THAN 1 DAY, ignore date is "false" and the rename filter is
        // empty. Only the title, the paths, the filter, both append codes and the action change
        // between callers; the fields after the action are fixed.
        write(TaskTypes.COPY, title, src.getPath(), target.getPath(), filter, append, "true", subfolder,
                "false", "VariablesTask.NEWER_THAN", "1", "Schedule.DAY", "false", "", action, "true",
                "false", ".tmp", "", "VariablesTask.ASCENDING_ORDER", "FileListSorter.SORT_BY_NAME", "true");
    }

    @Test
    public void copyTakesMatchingFilesOfTheTreeAndSkipsTargetsThatAreNotOlder() throws Exception {
        fresh("ArchCopy");
        long now = System.currentTimeMillis();
        File src = tmp.newFolder("src");
        File target = new File(tmp.getRoot(), "target");
        // All three files are an hour old. The "*.txt" filter must take a.txt and the nested
        // sub/c.txt and leave b.log behind.
        file(src, "a.txt", "A", now - HOUR);
        file(src, "b.log", "B", now - HOUR);
        file(src, "sub/c.txt", "C", now - HOUR);
        copyTask("ArchCopy", src, target, "*.txt", "AppendFilenameCode.APPEND_NONE",
                "AppendFilenameCode.APPEND_NONE", CopyTask.COPY_ACTION);

        assertEquals(0, run("ArchCopy"));
        assertEquals("A", text(new File(target, "a.txt")));
        assertEquals("C", text(new File(target, "sub/c.txt")));
        assertFalse(new File(target, "b.log").exists());
        // TotalFiles counts every file seen in the tree (3), while FilesCopied counts only the
        // ones that passed the filter (2).
        assertEquals("3", var("ArchCopy", "TotalFiles"));
        assertEquals("2", var("ArchCopy", "FilesCopied"));
        assertEquals("NO_FAILED_FILENAMES", var("ArchCopy", "FailedFilenames"));
        // CopiedFiles holds a file name relative to the variables folder. That file lists one line
        // per copied file.
        File copied = new File(Paths.VARIABLES_FOLDER, var("ArchCopy", "CopiedFiles"));
        assertEquals(2, Files.readAllLines(copied.toPath()).size());

        // A second run into the same target finds both copies already present and not older than
        // their sources. FilesCopied drops to 0 and SourceOlder counts the 2 skipped files.
        assertEquals(0, run("ArchCopy"));
        assertEquals("0", var("ArchCopy", "FilesCopied"));
        assertEquals("2", var("ArchCopy", "SourceOlder"));
    }

    @Test
    public void moveStampsNamesAndSubfolderAndRemovesEmptiedSourceFolders() throws Exception {
        fresh("ArchMove");
        // Formatted from today's date so it matches the date the task appends to the names and to
        // the subfolder.
        String stamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File src = tmp.newFolder("src");
        File target = tmp.newFolder("target");
        file(src, "a.txt", "A", System.currentTimeMillis());
        file(src, "sub/c.txt", "C", System.currentTimeMillis());
        // APPEND_DATE is used for both the file names and the subfolder, and the action is "move".
        copyTask("ArchMove", src, target, "", "AppendFilenameCode.APPEND_DATE",
                "AppendFilenameCode.APPEND_DATE", "move");

        assertEquals(0, run("ArchMove"));
        // The dated subfolder is created under the target, and TargetDirectory reports that folder
        // rather than the configured target.
        File stamped = new File(target, stamp);
        assertEquals(stamped.getPath(), var("ArchMove", "TargetDirectory"));
        // The date goes before the extension after an underscore, so a.txt becomes a_<stamp>.txt,
        // and the relative path "sub/" is kept.
        assertEquals("A", text(new File(stamped, "a_" + stamp + ".txt")));
        assertEquals("C", text(new File(stamped, "sub/c_" + stamp + ".txt")));
        // Moving both files empties src/sub, which is removed too, so src is left with no entries
        // at all.
        assertEquals(0, src.list().length);
    }

    @Test
    public void zipPacksMatchingFilesUnderTheSourceFolderName() throws Exception {
        fresh("ArchZip");
        File src = tmp.newFolder("srcdir");
        File zipDir = tmp.newFolder("zips");
        file(src, "a.txt", "A", System.currentTimeMillis());
        file(src, "b.log", "B", System.currentTimeMillis());
        file(src, "sub/c.txt", "C", System.currentTimeMillis());
        // REL_PATH_INCLUDE_SOURCE_DIR makes every entry name start with the source folder name
        // "srcdir". The "*.txt" filter drops b.log, including inside the tree.
        write(TaskTypes.ZIP, "ArchZip", src.getPath(), zipDir.getPath(), "out.zip", "*.txt",
                "AppendFilenameCode.APPEND_NONE", "true", "false", "", "", "",
                ZipDirTree.REL_PATH_INCLUDE_SOURCE_DIR, "");

        assertEquals(0, run("ArchZip"));
        File zip = new File(zipDir, "out.zip");
        assertEquals(zip.getPath(), var("ArchZip", "ZipFilePath"));
        assertEquals("2", var("ArchZip", "FilesZipped"));
        // ZipFileSize must equal the byte length of the finished archive on disk.
        assertEquals(Long.toString(zip.length()), var("ArchZip", "ZipFileSize"));
        List<String> names = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            Collections.list(zf.entries()).forEach(e -> names.add(e.getName()));
        }
        // Sorted because the order of the entries is not part of the check.
        Collections.sort(names);
        assertEquals("[srcdir/a.txt, srcdir/sub/c.txt]", names.toString());
    }

    @Test
    public void unzipExtractsEveryMatchingZipKeepsTimesAndCountsFailures() throws Exception {
        fresh("ArchUnzip");
        File zips = tmp.newFolder("zips");
        // out/inner does not exist beforehand, so the task has to create it, parents included.
        File out = new File(tmp.getRoot(), "out/inner");
        // The time has a whole, even number of seconds. Zip entry times in DOS format keep only
        // two-second precision, so with this value the extracted time can be compared exactly.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:06").getTime();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(zips, "good.zip")))) {
            // Each entry's content is its own name. "../escape.txt" points one level above the
            // output folder.
            for (String name : new String[] {"top.txt", "dir/inner.txt", "../escape.txt"}) {
                ZipEntry e = new ZipEntry(name);
                e.setTime(time);
                zos.putNextEntry(e);
                zos.write(name.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        // bad.zip matches "*.zip" but is not an archive, so it is counted as a failed zip.
        // notes.txt is left out by the filter.
        file(zips, "bad.zip", "not a zip", System.currentTimeMillis());
        file(zips, "notes.txt", "skipped by the filter", System.currentTimeMillis());
        write(TaskTypes.UNZIP, "ArchUnzip", zips.getPath(), "*.zip", out.getPath(),
                "AppendFilenameCode.APPEND_NONE", "true");

        // Exit 1 comes from the single failing zip, even though good.zip was extracted.
        assertEquals(1, run("ArchUnzip"));
        assertEquals("dir/inner.txt", text(new File(out, "dir/inner.txt")));
        assertEquals(time, new File(out, "top.txt").lastModified());
        // Written as named, the escaping entry would land in out/ next to inner. The test requires
        // that it is not written.
        assertFalse(new File(out.getParentFile(), "escape.txt").exists());
        // TotalFiles is 2, the two entries kept inside the output folder. TotalZips is 2, good.zip
        // and bad.zip. Both name lists prefix each name with "#".
        assertEquals("2", var("ArchUnzip", "TotalFiles"));
        assertEquals("2", var("ArchUnzip", "TotalZips"));
        assertEquals("#good.zip", var("ArchUnzip", "SuccessZipnames"));
        assertEquals("#bad.zip", var("ArchUnzip", "FailZipnames"));
    }

    @Test
    public void deleteRemovesOldMatchingFilesAndTheFoldersItEmptied() throws Exception {
        fresh("ArchDelete");
        // Three days old, which passes the OLDER_THAN 1 DAY criterion written below.
        long old = System.currentTimeMillis() - 72 * HOUR;
        File dir = tmp.newFolder("dir");
        File a = file(dir, "a.tmp", "", old);
        File c = file(dir, "sub/c.tmp", "", old);
        File fresh = file(dir, "new.tmp", "", System.currentTimeMillis());
        File kept = file(dir, "b.txt", "", old);
        write(TaskTypes.DELETE_FILE, "ArchDelete", dir.getPath(), "*.tmp", "true",
                "VariablesTask.OLDER_THAN", "1", "Schedule.DAY", "true", "true", "", "true");

        assertEquals(0, run("ArchDelete"));
        assertFalse(a.exists());
        // Deleting sub/c.tmp empties sub, and that folder must go too.
        assertFalse(c.getParentFile().exists());
        // new.tmp is too recent and b.txt does not match "*.tmp", so both stay.
        assertTrue(fresh.exists() && kept.exists());
        // TotalFiles counts all 4 files, PassFilename counts the 3 .tmp names, and FilesDeleted
        // counts the 2 of those that are also old enough.
        assertEquals("4", var("ArchDelete", "TotalFiles"));
        assertEquals("3", var("ArchDelete", "PassFilename"));
        assertEquals("2", var("ArchDelete", "FilesDeleted"));
    }

    @Test
    public void synchronizeMirrorCopiesNewAndNewerFilesAndPrunesTheRest() throws Exception {
        fresh("ArchSync");
        long now = System.currentTimeMillis();
        File src = tmp.newFolder("src");
        File target = tmp.newFolder("target");
        // Source: a.txt and sub/c.txt are absent from the target, and b.txt is newer than the
        // target's copy. Target: stray.txt and gone/x.txt have no source counterpart.
        file(src, "a.txt", "new", now);
        file(src, "b.txt", "newer", now);
        file(src, "sub/c.txt", "nested", now);
        file(target, "b.txt", "older", now - HOUR);
        File stray = file(target, "stray.txt", "", now);
        File strayDir = file(target, "gone/x.txt", "", now).getParentFile();
        write(TaskTypes.SYNCHRONIZE, "ArchSync", src.getPath(), target.getPath(),
                SynchronizeTask.UNIDIRECTIONAL_MIRROR, "true", "", "", "true");

        assertEquals(0, run("ArchSync"));
        assertEquals("new", text(new File(target, "a.txt")));
        assertEquals("newer", text(new File(target, "b.txt")));
        assertEquals("nested", text(new File(target, "sub/c.txt")));
        assertFalse(stray.exists() || strayDir.exists());
        // NewFilesCopied is 2 (a.txt and sub/c.txt), FilesUpdated is 1 (b.txt), FoldersCreated is
        // 1 (sub), FilesDeleted is 2 (stray.txt and gone/x.txt) and FoldersDeleted is 1 (gone).
        assertEquals("2", var("ArchSync", "NewFilesCopied"));
        assertEquals("1", var("ArchSync", "FilesUpdated"));
        assertEquals("1", var("ArchSync", "FoldersCreated"));
        assertEquals("2", var("ArchSync", "FilesDeleted"));
        assertEquals("1", var("ArchSync", "FoldersDeleted"));
    }

    @Test
    public void synchronizeMirrorKeepsTargetFilesWhenOnlyTheSourcePathEndsWithASeparator() throws Exception {
        fresh("ArchSyncSep");
        File src = tmp.newFolder("src");
        File target = tmp.newFolder("target");
        file(src, "a.txt", "new", System.currentTimeMillis());
        file(target, "a.txt", "old", System.currentTimeMillis() - HOUR);
        // Only the source path ends with a separator. Relative paths must still line up, so the
        // target's a.txt is treated as an older copy and not as a stray.
        write(TaskTypes.SYNCHRONIZE, "ArchSyncSep", src.getPath() + File.separator, target.getPath(),
                SynchronizeTask.UNIDIRECTIONAL_MIRROR, "true", "", "", "true");

        assertEquals(0, run("ArchSyncSep"));
        // The content "new" shows the target file was replaced by the source copy rather than
        // deleted.
        assertEquals("new", text(new File(target, "a.txt")));
    }
}
