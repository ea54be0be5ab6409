/*
 * Sorts an SftpFile array in place by modification time, size or filename. Order is ascending
 * unless the order string equals "VariablesTask.DESCENDING_ORDER". The three-argument constructor
 * picks a sort and runs it at once, and each sort method can also be called directly. Each method
 * passes Arrays.sort a comparator that flips its sign for descending order.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.utils.Log;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.SshException;

import java.util.Arrays;
import java.util.Comparator;

public class SFtpFileListSorter {

	public static final String SORT_BY_NAME = "FileListSorter.SORT_BY_NAME";
	public static final String SORT_BY_SIZE = "FileListSorter.SORT_BY_SIZE";
	public static final String SORT_BY_DATE = "FileListSorter.SORT_BY_DATE";

	
	public SFtpFileListSorter() {
		super();
	}
	
	/**
	 * Any sortType other than the date or size constant falls back to sorting by name, and the
	 * caller's files array is reordered in place.
	 */
	public SFtpFileListSorter(SftpFile[] files,String sortType, String sortOrder){
		if (sortType.equals(SORT_BY_DATE)){
			sortFilesByModDate(files, sortOrder);
		} else if (sortType.equals(SORT_BY_SIZE)){
			sortFilesBySize(files, sortOrder);
		} else {
			sortFilesByName(files, sortOrder);
		}
	}
	
	public void sortFilesByModDate(SftpFile[] files, final String sortOrder){
		// Sort files by date
		Arrays.sort(files,
			    new Comparator() {
			        public int compare(Object o1, Object o2) {
			        	int result = 0;
						try {
							// If reading either file's attributes throws, the error is only logged
							// and result stays 0, so that pair compares as equal.
							result = (int) (((SftpFile)o1).getAttributes().getModifiedTime().longValue()-((SftpFile)o2).getAttributes().getModifiedTime().longValue());
						} catch (SftpStatusException e) {
							Log.debug(e);
						} catch (SshException e) {
							Log.debug(e);
						} 
			            if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) result = -result;
			            return result;
			        }
			});
	}
	
	public void sortFilesBySize(SftpFile[] files, final String sortOrder){
		// Sort files by size
		Arrays.sort(files,
			    new Comparator() {
			        public int compare(Object o1, Object o2) {
			        	long result = 0;
						try {
							result = ((SftpFile)o1).getAttributes().getSize().longValue()-((SftpFile)o2).getAttributes().getSize().longValue();
						} catch (SftpStatusException e) {
							Log.debug(e);
						} catch (SshException e) {
							Log.debug(e);
						}
						int retVal=0;
						// Only the sign of the long difference is kept: for example, sizes 5 and 3
						// give 2, so the result is 1, or -1 when descending.
						if (result > 0) retVal=1;
						else if (result < 0) retVal=-1;
						if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) retVal = -retVal;
			            return retVal;
			        }
			});
	}
	
	public void sortFilesByName(SftpFile[] files, final String sortOrder){
		// Sort files by name
		Arrays.sort(files,
			    new Comparator() {
			        public int compare(Object o1, Object o2) {
			        	// String.compareTo orders by character code, so the order is
			        	// case-sensitive and "Zeta" sorts before "alpha".
			        	int result =((SftpFile)o1).getFilename().compareTo(((SftpFile)o2).getFilename());
			            if (sortOrder.equals("VariablesTask.DESCENDING_ORDER")) result = -result;
			            return result;
			        }
			});
	}

}
