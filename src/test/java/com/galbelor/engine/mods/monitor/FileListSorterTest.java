/*
 * Checks the order in which FileListSorter leaves an array it is given; the constructor call sorts
 * the array in place. Three files with distinct names, sizes and dates make each expected order
 * unique.
 */
package com.galbelor.engine.mods.monitor;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The order in which the monitor and loop tasks hand files on. */
public class FileListSorterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes a file of size zero bytes and sets its modification time, the two values besides the
     * name that the sorter orders by.
     */
    private File file(String name, int size, long modified) throws IOException {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void sortsByTypeAndOrder() throws IOException {
        File a = file("a.txt", 30, 3_000_000L);
        File b = file("b.txt", 10, 1_000_000L);
        File c = file("c.txt", 20, 2_000_000L);

        // Sizes are a 30, b 10 and c 20 bytes, and dates run b, c, a from oldest; each sort starts
        // from the previous result.
        File[] files = {c, a, b};
        new FileListSorter(files, FileListSorter.SORT_BY_NAME, "VariablesTask.ASCENDING_ORDER");
        assertArrayEquals(new File[] {a, b, c}, files);

        new FileListSorter(files, FileListSorter.SORT_BY_SIZE, "VariablesTask.DESCENDING_ORDER");
        assertArrayEquals(new File[] {a, c, b}, files);

        new FileListSorter(files, FileListSorter.SORT_BY_DATE, "VariablesTask.ASCENDING_ORDER");
        assertArrayEquals(new File[] {b, c, a}, files);

        // an unknown sort type sorts by name
        new FileListSorter(files, "unknown", "VariablesTask.DESCENDING_ORDER");
        // Descending by name gives c, b, a.
        assertArrayEquals(new File[] {c, b, a}, files);
    }
}
