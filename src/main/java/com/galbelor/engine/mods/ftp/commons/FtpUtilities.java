package com.galbelor.engine.mods.ftp.commons;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;

/**
 * Utility class for performing FTP commands and actions.
 *
 */
public class FtpUtilities {

	/**
	 * Returns the current working directory of the remote server.
	 *
	 * @param ftp
	 *            the ftp client
	 * @return the current working directory, or empty string if an error occurs
	 */
	public String getWorkingDirectory(FTPClient ftp) {
		String dir = "";

		// The empty string is returned only when the call throws.
		try {
			dir = ftp.printWorkingDirectory();
		} catch (Exception ex_1) {
			Log.debug(ex_1);
		}

		return dir;
	}

	/**
	 * Converts the permission codes of a remote file to a string format.
	 * 'rwx' format is used for the access rights.
	 * First character is a 'd' for directories.
	 *
	 * @param file
	 *            the remote file
	 * @return the converted permission string
	 */
	public String getPermissions(FTPFile file) {
		String att = "";

		try {
			if (file.isDirectory()) {
				att = att + "d";
			} else {
				att = att + "-";
			}

			// The arguments are Commons Net's access and permission indexes: 0-2 are user, group
			// and world, and 0-2 within each are read, write and execute. A full result is ten
			// characters, for example "drwxr-x---".
			if (file.hasPermission(0, 0)) {
				att = att + "r";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(0, 1)) {
				att = att + "w";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(0, 2)) {
				att = att + "x";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(1, 0)) {
				att = att + "r";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(1, 1)) {
				att = att + "w";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(1, 2)) {
				att = att + "x";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(2, 0)) {
				att = att + "r";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(2, 1)) {
				att = att + "w";
			} else {
				att = att + "-";
			}

			if (file.hasPermission(2, 2)) {
				att = att + "x";
			} else {
				att = att + "-";
			}
		} catch (Exception ex_1) {
			Log.debug(ex_1);
		}

		return att;
	}

	/**
	 * Sets the access permissions on the server for a remote file.
	 *
	 * @param file
	 *            the remote file
	 * @param permission
	 *            the new access permissions
	 * @return true if successful, false otherwise
	 */
	public boolean setPermissions(FTPFile file, String permission) {
		boolean result = true;

		try {
			int len = permission.length();

			// The string holds the nine access characters with no leading type character, so a
			// ten-character string from getPermissions would shift every flag. Characters past the
			// ninth are ignored.
			for (int i = 0; i < len; ++i) {
				char ch = permission.charAt(i);
				// Any character other than r, w or x, including '-', clears that flag.
				boolean perm = (ch == 'r') || (ch == 'w') || (ch == 'x');

				if (i == 0) {
					file.setPermission(0, 0, perm);
				}

				if (i == 1) {
					file.setPermission(0, 1, perm);
				}

				if (i == 2) {
					file.setPermission(0, 2, perm);
				}

				if (i == 3) {
					file.setPermission(1, 0, perm);
				}

				if (i == 4) {
					file.setPermission(1, 1, perm);
				}

				if (i == 5) {
					file.setPermission(1, 2, perm);
				}

				if (i == 6) {
					file.setPermission(2, 0, perm);
				}

				if (i == 7) {
					file.setPermission(2, 1, perm);
				}

				if (i == 8) {
					file.setPermission(2, 2, perm);
				}
			}
		} catch (Exception ex_1) {
			Log.debug(ex_1);
			// Only an exception, such as a null permission string, gives false. A short string
			// simply leaves the remaining flags as they were.
			result = false;
		}

		return result;
	}


	/**
	 * Retrieves a file from the FTP server.
	 *
	 * @param ftp
	 *            the ftp client
	 * @param localPath
	 *            the local file path
	 * @param remotePath
	 *            the remote file path
	 * @param listener
	 *            the CopyStreamListener for reporting progress
	 * @param size
	 *            the byte size of the file
	 * @param taskLogFile
	 *            the log file for the current FTP task
	 * @return true if successful, false otherwise
	 */
	public boolean getFile(FTPClient ftp, String localPath, String remotePath, CopyStreamListener listener, long size, File taskLogFile) {
		long transferred = 0;
		if (size <= 0) {
			// A size of zero or less becomes -1, which Commons Net treats as an unknown stream
			// size for progress events, and which also keeps an empty file from failing the
			// zero-bytes check below.
			size = -1;
		}

		boolean result;
		OutputStream output = null;
		InputStream input = null;
		try {
			output = new FileOutputStream(localPath);
			input = ftp.retrieveFileStream(remotePath);

			if (listener != null) {
				transferred = Util.copyStream(input, output, Util.DEFAULT_COPY_BUFFER_SIZE, size, listener);
			} else {
				transferred = Util.copyStream(input, output);
			}

			// Both streams must be closed before completePendingCommand, which reads the server's
			// final reply; calling it with the data stream still open can block.
			input.close();
			output.close();

			if (!ftp.completePendingCommand()) {
				String msg = Messages.getString("FtpUtilities.failTransMsg") + remotePath;
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				result = false;
			} else if ((size > 0) && (transferred == 0)) {
				String msg = Messages.getString("FtpUtilities.failTransSizeMsg") + " = " + Long.toString(size) + Messages.getString("FtpUtilities.transf1Msg") + Long.toString(transferred);
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				result = false;
			} else {
				String msg = Messages.getString("FtpUtilities.transf2Msg") + remotePath + Messages.getString("FtpUtilities.toMsg") + localPath;
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				result = true;
			}
		} catch (Exception ex_1) {
			closeQuietly(output);
			closeQuietly(input);
			try {
				String msg = Messages.getString("FtpUtilities.errInfoMsg") + ftp.getReplyString();
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				msg = Messages.getString("FtpUtilities.failIncTransMsg") + localPath + Messages.getString("FtpUtilities.fileSizeMsg") + " = " + Long.toString(size) + Messages.getString("FtpUtilities.transf1Msg") + Long.toString(transferred);
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}

				// move the incomplete local file to the temp folder, or delete it
				File f = new File(localPath);
				File temp = new File(Paths.TEMP_FOLDER, f.getName());
				if (f.renameTo(temp)) {
					msg = "File renamed to: " + temp.getAbsolutePath();
					Log.log(Log.out, msg);
					if (taskLogFile != null) {
						Log.log(taskLogFile, msg);
					}
				} else if (f.delete()) {
					String msg_1 = Messages.getString("FtpUtilities.fileDelMsg") + localPath;
					Log.log(Log.out, msg_1);
					if (taskLogFile != null) {
						Log.log(taskLogFile, msg_1);
					}
				}

				msg = Messages.getString("FtpUtilities.endErrInfoMsg");
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				Log.debug(ex_1);
			} catch (Exception ex_2) {
				Log.debug(ex_2);
			}
			result = false;
		}

		return result;
	}



	/**
	 * Saves a file to the FTP server.
	 *
	 * @param ftp
	 *            the ftp client
	 * @param localPath
	 *            the local file path
	 * @param remotePath
	 *            the remote file path
	 * @param listener
	 *            the CopyStreamListener for reporting progress
	 * @param size
	 *            the byte size of the file
	 * @param taskLogFile
	 *            the log file for the current FTP task
	 * @return true if successful, false otherwise
	 */
	public boolean putFile(FTPClient ftp, String localPath, String remotePath, CopyStreamListener listener, long size, File taskLogFile) {
		long transferred = 0;
		if (size <= 0) {
			size = -1;
		}

		boolean result;
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(localPath);
			output = ftp.storeFileStream(remotePath);

			if (listener != null) {
				transferred = Util.copyStream(input, output, Util.DEFAULT_COPY_BUFFER_SIZE, size, listener);
			} else {
				transferred = Util.copyStream(input, output);
			}

			input.close();
			output.close();

			if (!ftp.completePendingCommand()) {
				String msg = Messages.getString("FtpUtilities.failTransMsg") + localPath;
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				result = false;
			} else if ((size > 0) && (transferred == 0)) {
				String msg = Messages.getString("FtpUtilities.failTransSizeMsg") + " = " + Long.toString(size) + Messages.getString("FtpUtilities.transf1Msg") + Long.toString(transferred);
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				result = false;
			} else {
				String msg = Messages.getString("FtpUtilities.transf2Msg") + localPath + Messages.getString("FtpUtilities.toMsg") + remotePath;
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				result = true;
			}
		} catch (Exception ex_1) {
			closeQuietly(input);
			closeQuietly(output);
			try {
				String msg = Messages.getString("FtpUtilities.errInfoMsg") + ftp.getReplyString();
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				msg = Messages.getString("FtpUtilities.failIncTransMsg") + remotePath + Messages.getString("FtpUtilities.fileSizeMsg") + " = " + Long.toString(size) + Messages.getString("FtpUtilities.transf1Msg") + Long.toString(transferred);
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				// A failed upload removes whatever part of the remote file was stored, so a
				// partial copy does not stay on the server.
				if (ftp.deleteFile(remotePath)) {
					msg = Messages.getString("FtpUtilities.fileDelMsg") + remotePath;
					Log.log(Log.out, msg);
					if (taskLogFile != null) {
						Log.log(taskLogFile, msg);
					}
				}
				msg = Messages.getString("FtpUtilities.endErrInfoMsg");
				Log.log(Log.out, msg);
				if (taskLogFile != null) {
					Log.log(taskLogFile, msg);
				}
				Log.debug(ex_1);
			} catch (Exception ex_2) {
				Log.debug(ex_2);
			}
			result = false;
		}

		return result;
	}


	/**
	 * Determines if a date is within certain range from current date.
	 *
	 * @param modifiedTime
	 *            the date and time
	 * @param value
	 *            the range
	 * @param comparisonType
	 *            the string with the information type
	 * @param periodType
	 *            the period type
	 * @param taskLogFile
	 *            the log file for the current FTP task
	 * @return true if the date is within range from the current date, false otherwise
	 */
	public boolean daysVerify(Date modifiedTime, String value, String comparisonType, String periodType, File taskLogFile) {
		try {
			Calendar now = Calendar.getInstance();
			Calendar modified = Calendar.getInstance();
			modified.setTime(modifiedTime);
			// Any period type other than the minute and hour keys counts in days.
			int field = Calendar.DATE;

			if (periodType.equals("Schedule.MINUTE")) {
				field = Calendar.MINUTE;
			} else if (periodType.equals("Schedule.HOUR")) {
				field = Calendar.HOUR;
			}

			// compare with NEWER THAN
			if (comparisonType.equals("VariablesTask.NEWER_THAN")) {
				// Adding the value and comparing with now means the file is less than value units
				// old. For value 7, a file modified 3 days ago lands 4 days in the future and
				// passes.
				modified.add(field, Integer.parseInt(value));

				if (modified.after(now)) {
					return true;
				}
			}

			// compare with OLDER THAN
			if (comparisonType.equals("VariablesTask.OLDER_THAN")) {
				// This passes when the file is more than value units old.
				modified.add(field, Integer.parseInt(value));

				if (modified.before(now)) {
					return true;
				}
			}

			// compare with BETWEEN
			if (comparisonType.equals("VariablesTask.BETWEEN")) {
				int start;

				int end;

				// BETWEEN takes "start-end", with a leading '-' meaning a negative start. For
				// example, "-2-5" gives start -2 and end 5, and "3-10" gives 3 and 10.
				if (value.startsWith("-")) {
					value = value.substring(1);
					value = value.replace('-', ',');
					StringTokenizer st = new StringTokenizer(value, ",");
					start = -Integer.parseInt(st.nextToken());
					end = Integer.parseInt(st.nextToken());
				} else {
					value = value.replace('-', ',');
					StringTokenizer st = new StringTokenizer(value, ",");
					start = Integer.parseInt(st.nextToken());
					end = Integer.parseInt(st.nextToken());
				}

				// This passes only when modified+start is before now and modified+end is after it,
				// so the age lies strictly between start and end. For "3-10" days, a file 5 days
				// old matches and one 12 days old does not.
				modified.add(field, start);

				if (modified.before(now)) {
					modified.add(field, end - start);

					if (modified.after(now)) {
						return true;
					}
				}
			}
		} catch (Exception ex_1) {
			Log.debug(ex_1);
			Log.log(Log.out, "Invalid format in date entry: " + value);
			if (taskLogFile != null) {
				Log.log(taskLogFile, "Invalid format in date entry: " + value);
			}
			// A bad value, a null date or a null argument excludes the file.
			return false;
		}

		// An unrecognised comparison type, or a failed check, returns false.
		return false;
	}


	/**
	 * Compares the modification timestamps of a local file on the client
	 * and a remote file on the FTP server.
	 *
	 * @param remoteDate
	 *            the remote file modification time
	 * @param localPath
	 *            the local file path
	 * @param offset
	 *            the offset (in minutes)
	 * @param taskLogFile
	 *            the log file for the current FTP task
	 * @return true if the local file is missing or the date is newer than the date of the local file, false otherwise
	 */
	public boolean newLocFile(Date remoteDate, String localPath, int offset, File taskLogFile) {
		boolean result;
		try {
			DateFormat df = DateFormat.getDateTimeInstance();
			File f = new File(localPath);
			if (!f.exists()) {
				// A missing local file always counts as older, and so does any error below.
				return true;
			}

			long targetDate = f.lastModified();
			Date localDate = new Date(targetDate);
			String msg = Messages.getString("FtpUtilities.filenameMsg") + " = " + f.getName() + Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate) + Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate) + Messages.getString("FtpUtilities.offsetMsg") + " = " + Integer.toString(offset);
			Log.log(Log.out, msg);
			if (taskLogFile != null) {
				Log.log(taskLogFile, msg);
			}

			// Offset 60 adds 3,600,000 ms to the remote time. The product is evaluated in int
			// before widening, so it stays exact only for offsets up to about 35,791 minutes
			// either way.
			long sourceDate = remoteDate.getTime() + offset * 60 * 1000;
			// Equal timestamps give false, so a local copy with the same time is not replaced.
			result = sourceDate > targetDate;
		} catch (Exception ex_1) {
			Log.debug(ex_1);
			result = true;
		}

		return result;
	}

	/**
	 * Compares the modification timestamps of a local file on the client
	 * and a remote file on the FTP server.
	 *
	 * @param ftp
	 *            the ftp client
	 * @param localDate
	 *            the local file modification time
	 * @param remoteDir
	 *            the remote folder path
	 * @param remotePath
	 *            the remote file path
	 * @param listStyle
	 *            the style to use for parsing
	 * @param offset
	 *            the offset (in minutes)
	 * @param taskLogFile
	 *            the log file for the current FTP task
	 * @return false if a matching remote file is newer than the local date, true otherwise
	 */
	public boolean newRemFile(FTPClient ftp, Date localDate, String remoteDir, String remotePath, String listStyle, int offset, File taskLogFile) {
		boolean result;
		try {
			DateFormat df = DateFormat.getDateTimeInstance();
			int index = remotePath.lastIndexOf("/");
			String fileName = remotePath.substring(index + 1);

			FTPFile[] f = new FtpDirectoryListParser(ftp, remoteDir, listStyle).getFileList();

			for (int i = 0; i < f.length; ++i) {
				// The listing entry may carry either the bare name or the full remote path, so
				// both are tried.
				if (f[i].getName().equals(fileName) || f[i].getName().equals(remotePath)) {
					Calendar remoteCal = f[i].getTimestamp();
					Date remoteDate = remoteCal.getTime();
					String msg = Messages.getString("FtpUtilities.filenameMsg") + " = " + fileName + Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate) + Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate) + Messages.getString("FtpUtilities.offsetMsg") + " = " + Integer.toString(offset);
					Log.log(Log.out, msg);
					if (taskLogFile != null) {
						Log.log(taskLogFile, msg);
					}
					// The offset is applied to the remote time before comparing. The first
					// matching entry newer than localDate returns false at once.
					remoteCal.add(Calendar.MINUTE, offset);

					if (remoteCal.getTime().after(localDate)) {
						return false;
					}
				}
			}

			// No matching entry, or a failed listing, returns true.
			return true;
		} catch (Exception ex_2) {
			Log.debug(ex_2);
			result = true;
		}

		return result;
	}

	/**
	 * Determines the type of transfer mode to be used for the remote url.
	 * Returns FTP.ASCII_FILE_TYPE or FTP.BINARY_FILE_TYPE.
	 *
	 * @param filename
	 *            the remote url
	 * @return the transfer mode
	 */
	public static int getAutoTransferMode(String filename) {
		int mode = FTP.BINARY_FILE_TYPE;
		try {
			String asciiExtensions = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null).getProperty("_asciiExtensions", "");
			// The property is a comma-separated list of extensions, and tokens are not trimmed.
			// Properties are reloaded on every call.
			StringTokenizer st = new StringTokenizer(asciiExtensions, ",");
			boolean useAscii = false;
			while (st.hasMoreTokens()) {
				String ext = st.nextToken();
				String EXT = ext.toUpperCase();
				// Each extension matches only as written or fully upper-cased, so a mixed-case
				// name such as ".Txt" stays binary.
				if (filename.endsWith(ext) || filename.endsWith(EXT)) {
					useAscii = true;
				}
			}

			if (useAscii) {
				mode = FTP.ASCII_FILE_TYPE;
			}
		} catch (Exception ex_1) {
			// A missing or unreadable profiles file leaves binary mode.
			Log.debug(ex_1);
		}
		return mode;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ex) {
				Log.debug(ex);
			}
		}
	}
}
