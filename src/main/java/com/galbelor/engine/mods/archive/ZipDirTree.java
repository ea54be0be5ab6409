/*
 * Zips a directory tree into a caller-supplied ZipOutputStream. startFileWalker hands the root to
 * a FileWalker with this object as its observer, and update is then called once per path. For each
 * file, update applies the folder filter, then the name filter, then skips the zip being written,
 * then applies an optional date check before writing a deflated entry and logging its size and
 * ratio. The setters take effect only if called before startFileWalker, and the stream is never
 * closed here.
 */
package com.galbelor.engine.mods.archive;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.utils.FileWalker;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.io.FileInputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipDirTree implements Observer {
	
    String currentMessage = "";

    File dir;

    private File zipFile;

    ZipOutputStream zos;

    /**
     * dirname is the walk root, and pathType chooses how convertToZIPName builds entry names.
     */
    String dirname, pathType, fileFilter, fileDateCrit1, fileDateCrit2, fileDateValue, folderFilter;

    boolean fileDateCheck, includeDirs;
    
    private TaskStopper taskStopper;
    
    /**
     * convertToZIPName compares pathType to these keys with equals; any value other than
     * ABSOLUTE_PATH takes the relative branch, and only REL_PATH_INCLUDE_SOURCE_DIR adds the
     * source folder name.
     */
    public static final String REL_PATH_INCLUDE_SOURCE_DIR = "ZipDirTree.REL_PATH_INCLUDE_SOURCE_DIR";

    public static final String REL_PATH_NOT_INCLUDE_SOURCE_DIR = "ZipDirTree.REL_PATH_NOT_INCLUDE_SOURCE_DIR";

    public static final String ABSOLUTE_PATH = "ZipDirTree.ABSOLUTE_PATH";
    
    File taskLogFile;
    
    /**
     * Funnel counters, never reset here: totalFiles counts every non-directory path, and each
     * later counter counts the files that got past one more check, so each is at most the one
     * before it.
     */
    int totalFiles = 0;
    int passFileFilter = 0;
    int passFolderFilter = 0;
    int passDateCheck = 0;
    int filesZipped = 0;
  
    /**
     * Files are compressed starting in the directory dirname, filtered by the
     * file filter and optionally by the file date
     */
    public ZipDirTree(ZipOutputStream zos, String dirname, String pathType, String fileFilter, boolean includeDirs, boolean fileDateCheck, String fileDateCrit1, String fileDateValue, String fileDateCrit2, File taskLogFile) {
    	
        try {
            this.dir = new File(dirname);
            this.zos = zos;
            this.dirname = dirname;
            this.pathType = pathType;
            this.fileFilter = fileFilter;
            this.fileDateCrit1 = fileDateCrit1;
            this.fileDateCrit2 = fileDateCrit2;
            this.fileDateCheck = fileDateCheck;
            this.fileDateValue = fileDateValue;
            this.taskLogFile = taskLogFile;
            this.includeDirs = includeDirs;
            
            // Stays empty unless setFolderFilter is called before the walk.
            this.folderFilter = "";
            
        } catch (Exception ex) {
        	Log.debug(ex);
            String errMsg = ex.getMessage();
            Log.log(Log.out, errMsg);
        }
    }
    
    public void startFileWalker() {

        try {

            FileWalker fw = null;
            fw = new FileWalker();
            fw.addObserver(this);
            // Exceptions from the walk are logged to the console and not rethrown, so the caller
            // sees a partly written stream with no error.
            fw.walk(new File(dirname), new File(dirname), includeDirs);
            
        } catch (Exception ex) {
        	Log.debug(ex);
            String errMsg = ex.getLocalizedMessage();
            Log.log(Log.out, errMsg);
        }        
    }
    
    /**
     * Called by the FileWalker for each walked path; directories reach the stop check but are
     * otherwise ignored.
     */
    public void update(final Observable observable, final Object obj) {

        try {

            // check stopper first
            if (taskStopper != null) {
                int result = taskStopper.checkPoint();
                if (result == taskStopper.SHOULD_STOP) {
                    // The cast holds because startFileWalker registers this object only on a
                    // FileWalker.
                    FileWalker fw = (FileWalker) observable;
                    fw.stopWalking();
                    taskStopper.setTaskStopped(true);
                    return;
                }
            }
            
            final File f = (File) obj;
            byte buf[] = new byte[1024];

            if (!f.isDirectory()) {

                int len;                   
                totalFiles++;
                
                // check folder name against the folder filter, base paths always pass
                File dirFileObj = f.getParentFile();
                // A file with no parent path skips the folder filter and is counted as passing it.
                if (dirFileObj != null && !FilenameFilter.accept(dirFileObj.getPath(), folderFilter)) {
                    return;
                }
                passFolderFilter++;

                // check file name against the file filter
                if (!FilenameFilter.accept(f.getName(), fileFilter))
                    return;
                
                // check the file to make sure it is not the
                // zip file that we are creating
                if (zipFile != null) {                
                    // Canonical paths are compared so the zip being created inside the source tree
                    // is not added to itself, even when reached through a different relative path.
                    if (f.getCanonicalPath().equals(zipFile.getCanonicalPath())) {
                        return; // do not zip the zip file being created.
                    }
                }
                passFileFilter++;
                
                if (fileDateCheck) {
                    if (!UtilityMethods.acceptDate(f, fileDateCrit1, fileDateValue, fileDateCrit2))
                        return;
                }
                passDateCheck++;
                
                ZipEntry ze = null;
                ze = new ZipEntry(convertToZIPName(f));
                FileInputStream is = null;
                is = new FileInputStream(f);
                try {
                    // The entry keeps the file's modification time, and its comment records the
                    // file's full canonical path.
                    ze.setTime(f.lastModified());
                    ze.setMethod(ZipOutputStream.DEFLATED);
                    ze.setComment(f.getCanonicalPath());
                    byte[] zb = new byte[1];
                    zb[0] = (byte) 88;
                    ze.setExtra(zb);

                    // closeEntry finishes the deflated data and fills in the entry's size and
                    // compressed size, which the ratio below reads.
                    zos.putNextEntry(ze);
                    while ((len = is.read(buf)) >= 0)
                        zos.write(buf, 0, len);
                    zos.closeEntry();
                } finally {
                    is.close();
                }

                StringBuffer buffer = null;
                buffer = new StringBuffer();
                buffer.append(ze.getName());
                buffer.append(Messages.getString("ZipDirTree.sizeEqMsg"));
                buffer.append(" = ");
                buffer.append(ze.getCompressedSize());
                buffer.append(Messages.getString("ZipDirTree.ratioEqMsg"));
                // Adding one to the size avoids division by zero for empty files; for example, 500
                // compressed bytes from 999 bytes gives 500*100/1000 = 50.
                buffer.append(ze.getCompressedSize() * 100L / (ze.getSize() + 1));
                buffer.append("%)");
                currentMessage = buffer.toString();
                outputData(currentMessage);
                is.close();
                filesZipped++;                       
            }
            
        } catch (Exception ex) {
        	Log.debug(ex);
            String errMsg = ex.getMessage();
            Log.log(Log.out, errMsg);
        }
    }

    /**
     * Absolute mode cuts the canonical path at the first separator: C:\data\a.txt becomes
     * data/a.txt, while /home/a.txt stays /home/a.txt because its prefix is empty. Relative mode
     * removes the root's canonical path: with root /data/src, the file /data/src/sub/a.txt becomes
     * sub/a.txt, or src/sub/a.txt when the source folder is included. Any exception gives an empty
     * name.
     */
    String convertToZIPName(final File f) {
    	
        String s = null;
        
        try {
        	
            if (pathType.equals(ABSOLUTE_PATH)) {
            	
                String pname = f.getCanonicalPath();
                String rootname = pname.substring(0, pname.indexOf(File.separatorChar));
                
                if (rootname.length() > 0) // includes colon (C:\)
                    pname = pname.substring(rootname.length() + 1); // skip /
                else
                    pname = pname.substring(rootname.length()); // no colon
                s = pname.replace(File.separatorChar, '/'); // outputs the
                // solidus
                // versus the
                // backslash
                
            } else {
            	
                String root = null;
                root = dir.getCanonicalPath();
                String pname = f.getCanonicalPath();
                String rootname = root.substring(root.lastIndexOf(File.separatorChar) + 1);
                
                // A filesystem root such as / already ends with the separator, so only its own
                // length is removed.
                if (rootname.length() > 0) // source dir is not a filesystem root
                    pname = pname.substring(root.length() + 1); // skip /
                else
                    pname = pname.substring(root.length()); // root already ends with the separator
                s = pname.replace(File.separatorChar, '/'); // outputs the
                // solidus
                // versus the
                // backslash
                if (pathType.equals(REL_PATH_INCLUDE_SOURCE_DIR)) {
                    s = rootname + "/" + s; // outputs the solidus versus the backslash
                }
                
            }
            
        } catch (Exception ex) {
        	Log.debug(ex);
        	s = "";
        }
        
        return s;
        
    }
    
    /**
     * write the taskResultString to the console
     * then write the taskResultString to the log file
     * @param taskResultString
     */
    public void outputData(String taskResultString) {		
 		try {
 	 		Log.log(Log.out, taskResultString);
 	 		// A null log file means the message goes only to the console.
 	 		if (taskLogFile != null) {
 	 			Log.log(taskLogFile, taskResultString);
 	 		}
 		} catch (Exception ex) {
 			Log.debug(ex);
 		}
     }    
    
    public void setFolderFilter(String folderFilter) {
    	this.folderFilter = folderFilter;
    }

	/**
	 * Set this to the output zip before walking so update can exclude it.
	 */
	public void setZipFile(File file) {
		this.zipFile = file;
	}

	/**
	 * Without a stopper, update never checks for a stop request.
	 */
	public void setTaskStopper(TaskStopper taskStopper) {
		this.taskStopper = taskStopper;
	}
	
}
