package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Counts the files matching fileFilter under sourceDir and totals their sizes. The walk runs
 * inside the constructor, so files and size are final once construction returns.
 */
public class FtpListLocDirTree implements Observer
{
    String fileFilter;
    boolean updateStatus;
    String appendToFilename;
    String sourceDir;
    String targetDir;
    public int files;
    public long size;

    /**
     * Constructor
     * @param sourceDir
     *              Local source directory
     * @param targetDir
     *              Local target directory
     * @param fileFilter
     *              Filename fileFilter
     * @param appendToFilename
     *             Filename append directive
     * @param subDirs
     *            Include subfolders
     * @param updateStatus
     *             Update status
     */
    public FtpListLocDirTree(String sourceDir, String targetDir, String fileFilter, String appendToFilename, boolean subDirs,
                boolean updateStatus)
    {
        this.fileFilter = fileFilter;
        this.updateStatus = updateStatus;
        this.appendToFilename = appendToFilename;
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        files = 0;
        size = 0L;

        try
        {
            FileWalker fw = new FileWalker();
            fw.addObserver(this);
            // The walk errors are logged, leaving whatever counts were reached.
            fw.walk(new File(sourceDir), new File(sourceDir), subDirs);
        }
        catch (Exception e)
        {
            Log.debug(e);
            String error = e.getLocalizedMessage(); Log.log(Log.out, error);
        }
    }

    /**
     * Count a walked file if it matches the filter
     * @param o
     *            Observable object
     * @param arg
     *            Object
     */
    public void update(Observable o, Object arg)
    {
        File f = (File) arg;

        try
        {
            //filter file names
            if (FilenameFilter.accept(f.getName(), fileFilter) && !f.isDirectory())
            {
                files += 1;
                size += f.length();
            }
        }
        catch (Exception e)
        {
            Log.debug(e);
            String error = e.getLocalizedMessage(); Log.log(Log.out, error);
        }
    }
}
