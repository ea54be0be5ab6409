package com.galbelor.engine.mods.monitor;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts a File array in place. Only "VariablesTask.DESCENDING_ORDER" reverses the order; any other
 * value sorts ascending.
 */
public class FileListSorter {

    public static final String SORT_BY_DATE = "FileListSorter.SORT_BY_DATE"; //$NON-NLS-1$

    public static final String SORT_BY_NAME = "FileListSorter.SORT_BY_NAME"; //$NON-NLS-1$

    public static final String SORT_BY_SIZE = "FileListSorter.SORT_BY_SIZE"; //$NON-NLS-1$

    public FileListSorter() {

    }

    public FileListSorter(File[] files, String sortType, String sortOrder) {

        // An unrecognised sort type falls back to sorting by name.
        if (sortType.equals(SORT_BY_DATE))
            sortFilesByModDate(files, sortOrder);
        else if (sortType.equals(SORT_BY_SIZE))
            sortFilesBySize(files, sortOrder);
        else
            sortFilesByName(files, sortOrder);

    }

    /** sort files by modified date, descending if the sort order asks for it */
    public void sortFilesByModDate(File[] files, final String sortOrder) {

        final int MILLIS_PER_SECOND = 1000; // used to remove the ms from the date
        Arrays.sort(files, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                // Dividing each date by 1000 ranks files modified within the same whole second as
                // equal. For example, 1500 ms and 1900 ms rank equal.
                int retVal = Long.compare(((File) o1).lastModified() / MILLIS_PER_SECOND, ((File) o2).lastModified() / MILLIS_PER_SECOND);

                if (sortOrder.equals("VariablesTask.DESCENDING_ORDER"))
                    retVal = -retVal;
                return retVal;
            }
        });

    }

    public void sortFilesBySize(File[] files, final String sortOrder) {

        Arrays.sort(files, new Comparator<Object>() {

            public int compare(Object o1, Object o2) {
                long result = ((File) o1).length() - ((File) o2).length();
                int retVal = 0;

                // Compares by sign instead of casting the long difference to int, so large size
                // differences still sort correctly.
                if (result > 0)
                    retVal = 1;
                else if (result < 0)
                    retVal = -1;
                if (sortOrder.equals("VariablesTask.DESCENDING_ORDER"))
                    retVal = -retVal;
                return retVal;
            }

        });

    }

    /** sort files by absolute path, descending if the sort order asks for it */
    public void sortFilesByName(File[] files, final String sortOrder) {
        Arrays.sort(files, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                // Sorting by absolute path keeps the files of each subdirectory together. The
                // comparison is case-sensitive, so "B" comes before "a".
                int retVal = (((File) o1).getAbsolutePath().compareTo(((File) o2).getAbsolutePath()));
                if (sortOrder.equals("VariablesTask.DESCENDING_ORDER"))
                    retVal = -retVal;
                return retVal;
            }
        });
    }

}
