package com.galbelor.engine.mods.ftp.commons;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Takes and sorts an FTPFiles array based on sort order and sort type.
 */
public class FtpFileListSorter {
	
	public final static String SORT_BY_NAME = "FileListSorter.SORT_BY_NAME";
	public final static String SORT_BY_SIZE = "FileListSorter.SORT_BY_SIZE";
	public final static String SORT_BY_DATE = "FileListSorter.SORT_BY_DATE";
	
    /**
     * Empty constructor
     */
    public FtpFileListSorter() {
    	
    }
    
	/**
	 * Sorts an FTPFiles array based on sort order and sort type.
	 */
	public FtpFileListSorter(FTPFile[] files, String sortType, String sortOrder) {
	  // Sorts the given array in place. An unrecognized sort type sorts by name.
	  if (sortType.equals(SORT_BY_DATE)) sortFilesByModDate(files, sortOrder); // Sort list by Date/Time
	  else if (sortType.equals(SORT_BY_SIZE)) sortFilesBySize(files, sortOrder); // Sort list by File Size
	  else sortFilesByName(files, sortOrder); // Sort list by Name (Default)
	}
	
    /**
     * Sort List by File Date/Time
     * @param files FTPFile array
     * @param sortOrder Sort Order
     */
    public void sortFilesByModDate(FTPFile[] files, final String sortOrder) {
      Arrays.sort(files, new Comparator<Object>() {
        @Override
		public int compare(Object o1, Object o2) {
          //FTP Compare
          int result = (int)((((FTPFile)o1).getTimestamp().getTime().getTime() - ((FTPFile)o2).getTimestamp().getTime().getTime()) / 1000);
          // Only this exact string gives descending order; any other order value sorts ascending.
          if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) {
            //If order is descending, negate compare result
            result = -result;
          }
          return result;
        }
      });
    }

    /**
     * Sort List by File Size
     * @param files FTPFile array
     * @param sortOrder Sort Order
     */
    public void sortFilesBySize(FTPFile[] files, final String sortOrder) {
      Arrays.sort(files, new Comparator<Object>() {
        @Override
		public int compare(Object o1, Object o2) {
          //FTP Compare
          long result = ((FTPFile)o1).getSize() - ((FTPFile)o2).getSize();
          int retVal;
          // Maps the long difference to -1, 0 or 1, so large sizes are never truncated by a cast
          // to int.
          if (result > 0) retVal = 1;
          else if (result < 0) retVal = -1;
          else retVal = 0;
          if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) {
            //If order is descending, negate compare result
            retVal = -retVal;
          }
          return retVal;
        }
      });
    }

    /**
     * Sort List by File Name
     * @param files FTPFile array
     * @param sortOrder Sort Order
     */
    public void sortFilesByName(FTPFile[] files, final String sortOrder) {
        Arrays.sort(files, new Comparator<Object>() {
          @Override
		public int compare(Object o1, Object o2) {
            //FTP Compare
            int result = ((FTPFile)o1).getName().compareTo(((FTPFile)o2).getName());
            if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) {
              //If order is descending, negate compare result
              result = -result;
            }
            return result;
          }
        });
    }	
}
