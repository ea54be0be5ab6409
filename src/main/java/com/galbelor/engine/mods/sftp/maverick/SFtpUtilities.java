package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.LicenseManager;
import com.maverick.util.UnsignedInteger64;
import com.sshtools.sftp.SftpClient;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/* This set of static utility methods provide functions which are used by various Maverick SFTP methods.
 */

public class SFtpUtilities {

    // this file stores information about the directory of last contents found
    // by the monitor so directory contents are only returned when they have changed.
    public static final String propFile = Paths.SETTINGS_FOLDER + File.separator + "sftpMonitors.jsd";
    public static boolean registeredLicense = false; // Maverick license has been registered

    // ********************
    // Directory Monitoring
    // ********************

    /**
     * Checks to see if the contents of the remote directory have changed since
     *  the last monitoring. If so it returns true. The listing is stored
     *  in the properties file.
     */
    public static boolean checkIfModified(SftpFile[] fileList, String sourceDir) {
        boolean modified = false;
        try {
            // get the properties file and look up previous remote dir listing
            String key = UtilityMethods.replaceString(sourceDir, "/", "");
            String value = "";
            for (int i = 0; i < fileList.length; i++) {
                SftpFileAttributes fa = fileList[i].getAttributes();
                long modDate = fa.getModifiedTime().longValue() * 1000;
                long fileSize = fa.getSize().longValue();
                value += fileList[i].getFilename() + Long.toString(fileSize) + Long.toString(modDate);
            }

            Properties prop = UtilityMethods.loadProperties(propFile, null);
            String s = (String) prop.get(key);
            if (s != null && value.equals(s))
                modified = false;
            if (s == null || !value.equals(s))
                modified = true;
            // store the filelisting
            prop.put(key, value);
            UtilityMethods.saveProperties(prop, propFile, "Remote_Dir_Monitor");
        } catch (Exception e) {
            Log.debug(e);
        }

        return modified;

    }

    /**
     * Outputs a text list of the remote directory, at most 100 entries.
     */
    public static String outputRemoteDirList(SftpFile[] fileList, String sourceDir) {
        String s;
        try {
            DateFormat df = DateFormat.getDateTimeInstance();
            int displayListings;
            if (fileList.length > 100) {
                s = Messages.getString("FtpTask.list50Msg") + sourceDir;
                displayListings = 100;
            } else {
                s = Messages.getString("FtpTask.dirListMsg") + sourceDir;
                displayListings = fileList.length;
            }
            for (int i = 0; i < displayListings; i++) {
                SftpFileAttributes fa = fileList[i].getAttributes();
                long dv = fa.getModifiedTime().longValue() * 1000;
                Date date = new Date(dv);
                String dateString = df.format(date);
                String line = dateString + "         " + fileList[i].getFilename();
                if (fileList[i].isDirectory())
                    line += "   [DIR]";
                s += Paths.line + line;
            }
        } catch (Exception e) {
            Log.debug(e);
            s = Messages.getString("SFtpUtilities.dirListErrMsg");
        }
        return s;
    }

    /**
     * Get the directory list as an array of SftpFile objects. Note this method requires the caller to be logged on
     */
    public static SftpFile[] getRemoteDirList(SftpClient sftp, SftpFile dir) {
        SftpFile[] files;
        try {
            files = sftp.ls(dir.getAbsolutePath());
        } catch (Exception e) {
            Log.debug(e);
            files = null;
        }

        return files;
    }

    // *****************
    // Download/Upload methods
    // *****************

    /**
     * this method synchronously gets a file from remote directory. Note, it assumes the caller has logged in
     */
    public boolean getFile(SftpClient sftpClient, String localPath, String remotePath, File taskLogFile) {
        int transferred = 0;
        boolean result;

        try {

            sftpClient.get(remotePath, localPath);
            String msg = Messages.getString("FtpUtilities.transf2Msg") + remotePath + Messages.getString("FtpUtilities.toMsg") + localPath;
            Log.log(Log.out, msg);
            if (taskLogFile != null) Log.log(taskLogFile, msg);
            result = true;
        } catch (Exception e) {
            try {
                Log.debug(e);
                String msg = Messages.getString("FtpUtilities.errInfoMsg");
                Log.log(Log.out, msg);

                if (taskLogFile != null) Log.log(taskLogFile, msg);
                msg = Messages.getString("FtpUtilities.failIncTransMsg") + localPath + Messages.getString("FtpUtilities.transf1Msg") + Long.toString(transferred);

                Log.log(Log.out, msg);
                if (taskLogFile != null) Log.log(taskLogFile, msg);
                File f = new File(localPath);
                File temp = new File(Paths.TEMP_FOLDER, f.getName());
                if (f.renameTo(temp)) {
                    msg = "File renamed to: " + temp.getAbsolutePath();
                    Log.log(Log.out, msg);
                    if (taskLogFile != null) Log.log(taskLogFile, msg);
                } else if (f.delete()) {
                    String msg1 = Messages.getString("FtpUtilities.fileDelMsg") + localPath;
                    Log.log(Log.out, msg1);
                    if (taskLogFile != null) Log.log(taskLogFile, msg1);
                }

                msg = Messages.getString("FtpUtilities.endErrInfoMsg");
                Log.log(Log.out, msg);
                if (taskLogFile != null) Log.log(taskLogFile, msg);

            } catch (Exception e2) {
                Log.debug(e2);
            }
            result = false;
        }
        return result;
    }

    /**
     * this method synchronously puts a file to remote site. Note, it assumes the caller has logged in
     */
    public boolean putFile(SftpClient sftpClient, String localPath, String remotePath, File taskLogFile) {
        int transferred = 0;
        boolean result;

        try {
            sftpClient.put(localPath, remotePath);
            String msg = Messages.getString("FtpUtilities.transf2Msg") + localPath + Messages.getString("FtpUtilities.toMsg") + remotePath;
            Log.log(Log.out, msg);
            if (taskLogFile != null) Log.log(taskLogFile, msg);

            result = true;
        } catch (Exception e) {
            try {
                Log.debug(e);
                String msg = Messages.getString("FtpUtilities.errInfoMsg");
                Log.log(Log.out, msg);
                if (taskLogFile != null) Log.log(taskLogFile, msg);

                msg = Messages.getString("FtpUtilities.failIncTransMsg") + remotePath + Messages.getString("FtpUtilities.transf1Msg") + Long.toString(transferred);
                Log.log(Log.out, msg);
                if (taskLogFile != null) Log.log(taskLogFile, msg);

                sftpClient.rm(remotePath);

                msg = Messages.getString("FtpUtilities.endErrInfoMsg");
                Log.log(Log.out, msg);
                if (taskLogFile != null) Log.log(taskLogFile, msg);

            } catch (Exception e2) {
                Log.debug(e2);
            }
            result = false;
        }
        return result;

    }

    /**
     * This method verifies if a particular remote file is of certain age and so
     * is appropriate for Daily, or other periods backups. The relationship may be 'newer than', 'older than'
     * or 'between'.
     */
    public static boolean daysVerify(Date modifiedTime, String value, String comparisonType, String periodType) {
        boolean result = true;
        int start, end;

        try {

            Calendar now = Calendar.getInstance();  // set to local

            Calendar modified = Calendar.getInstance();

            modified.setTime(modifiedTime);
            int field = Calendar.DATE;
            if (periodType.equals("Schedule.MINUTE")) field = Calendar.MINUTE;
            else if (periodType.equals("Schedule.HOUR")) field = Calendar.HOUR;
            if (comparisonType.equals("VariablesTask.NEWER_THAN")) { // the supplied period is newer than given
                modified.add(field, Integer.parseInt(value));
                if (modified.after(now)) return result;
            }
            if (comparisonType.equals("VariablesTask.OLDER_THAN")) { // the supplied period is older than given
                modified.add(field, Integer.parseInt(value));
                if (modified.before(now)) return result;
            }
            if (comparisonType.equals("VariablesTask.BETWEEN")) { // the supplied period is between given period

                String s = value.replace('-', ',');
                StringTokenizer st = new StringTokenizer(s, ",");
                start = Integer.parseInt(st.nextToken());
                end = Integer.parseInt(st.nextToken());

                // set the new date to 'start'

                modified.add(field, start);
                if (modified.before(now)) {
                    // now check date is before 'end', ie it is within the correct period
                    modified.add(field, end - start);
                    if (modified.after(now)) return result;
                }
            }
            result = false;

        } catch (Exception e) {
            Log.debug(e);
            result = false;
        }

        return result;
    }


    /**
     * Checks if a new local file. If it is no such file or the local file is older then it returns true.
     */
    public static boolean newLocFile(Date remoteDate, String localPath, int offset, File taskLogFile) {
        boolean result;
        try {
            DateFormat df = DateFormat.getDateTimeInstance();
            File f = new File(localPath);
            if (!f.exists()) result = true;
            else {
                long targetDate = f.lastModified();
                Date localDate = new Date(targetDate);
                String msg = Messages.getString("FtpUtilities.filenameMsg") + " = " + f.getName() +
                        Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate) +
                        Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate) +
                        Messages.getString("FtpUtilities.offsetMsg") + " = " + Integer.toString(offset);

                Log.log(Log.out, msg);
                if (taskLogFile != null) Log.log(taskLogFile, msg);

                long sourceDate = remoteDate.getTime() + (offset * 60 * 1000); // convert to local time
                result = (sourceDate > targetDate);
            }
        } catch (Exception e) {
            Log.debug(e);
            result = true;
        }
        return result;
    }

    /**
     * Checks if a new remote file. If it is no such file or the remote file is not newer then it returns true.
     */
    public static boolean newRemFile(SftpSubsystemChannel sftpChannel, Date localDate, String remotePath, int offset, File taskLogFile) {
        boolean result = true;
        SftpFile sftpFile;
        try {
            sftpFile = sftpChannel.openFile(remotePath, 1); // open for reading
        } catch (Exception e) {
            return result; // probably no such file so return true
        }


        try {
            SftpFileAttributes fa = sftpFile.getAttributes();
            long modDate = fa.getModifiedTime().longValue() * 1000;
            sftpChannel.closeFile(sftpFile);

            Date remoteDate = new Date(modDate);
            DateFormat df = DateFormat.getDateTimeInstance();


            int index = remotePath.lastIndexOf("/");
            String fileName = remotePath.substring(index + 1);

            String msg = Messages.getString("FtpUtilities.filenameMsg") + " = " + fileName +
                    Messages.getString("FtpUtilities.locTimestampMsg") + " = " + df.format(localDate) +
                    Messages.getString("FtpUtilities.remTimestampMsg") + " = " + df.format(remoteDate) +
                    Messages.getString("FtpUtilities.offsetMsg") + " = " + Integer.toString(offset);

            Log.log(Log.out, msg);
            if (taskLogFile != null) Log.log(taskLogFile, msg);

            long remoteMillis = remoteDate.getTime() + (offset * 60 * 1000); // convert to local time
            long localMillis = localDate.getTime();

            result = (remoteMillis <= localMillis);  // upload file also if remote and local times are the same
        } catch (Exception e) {
            Log.debug(e);
            result = true; // could get a file not found error during the get
        }

        return result;
    }

    /**
     * Removes a remote path.
     */
    public static boolean removeFile(SftpClient sftpClient, String remotePath) {
        boolean result = false;
        try {
            sftpClient.rm(remotePath);
            result = true;
        } catch (Exception e) {
        }

        return result;

    }

    /**
     * Renames a remote file. If a file already exists at the new path
     * it will be removed before renaming to it.
     */
    public static boolean renameFile(SftpClient sftpClient, String oldPath, String newPath) {
        boolean result;
        try {
            sftpClient.rm(newPath);
        } catch (Exception e) {
            // no existing file at the new path
        }
        try {
            sftpClient.rename(oldPath, newPath);
            result = true;
        } catch (Exception e) {
            Log.debug(e);
            result = false;
        }
        return result;
    }

    /**
     * Creates a new remote directory, including any missing parents
     */
    public static boolean recurseMakeDirectory(SftpSubsystemChannel sftpChannel, String remotePath) {
        boolean result;
        try {
            sftpChannel.recurseMakeDirectory(remotePath);
            result = true;
        } catch (Exception e) {
            Log.debug(e);
            result = false;
        }
        return result;
    }

    /**
     * Open a remote directory an get the SftpFile handle
     */
    public static SftpFile openDirectory(SftpSubsystemChannel sftpChannel, String remoteDir) {
        SftpFile file;
        try {
            file = sftpChannel.openDirectory(remoteDir);
        } catch (Exception e) {
            Log.debug(e);
            file = null;
        }
        return file;
    }

    /**
     * Sets the remote file's modified time to a local timestamp, keeping its access time.
     * Note this method assumes that the caller is logged on
     */
    public static boolean setRemoteTimestamp(SftpSubsystemChannel sftpChannel, String remotePath, java.util.Date modified) {
        boolean result = true;
        try {
            SftpFile sftpFile = sftpChannel.openFile(remotePath, 1); // open for reading
            try {
                SftpFileAttributes fa = sftpFile.getAttributes();

                UnsignedInteger64 modTime = new UnsignedInteger64(modified.getTime() / 1000); // convert to UNIX seconds
                UnsignedInteger64 accessTime = fa.getAccessedTime();
                fa.setTimes(accessTime, modTime);
                sftpChannel.setAttributes(remotePath, fa);
            } finally {
                sftpChannel.closeFile(sftpFile);
            }
        } catch (Exception e) {
            Log.debug(e);
            result = false;
        }
        return result;
    }

    /**
     * this method registers the Maverick license
     */
    static public void initMav() {
        try {
            LicenseManager.addLicense("----BEGIN 3SP LICENSE----\r\nProduct : J2SSH Maverick\r\nLicensee: Example Licensee\r\nComments: None\r\nType    : Foundation License\r\nCreated : 08-Mar-2015\r\n\r\n<LICENSE_KEY>\r\n----END 3SP LICENSE----\r\n");
            registeredLicense = true;
        } catch (Exception e) {
            Log.debug(e);
        }

    }

    /**
     * Returns the transfer mode for this file, binary (1) or ascii (2) base on a list of extensions
     */
    static public int getAutoTransferMode(String filename) {
        int i = 1;
        // load in the list of file extensions to be ascii, may exist on FTP settings property file, or may not be there

        try {
            String asciiExtensions = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null).getProperty("_asciiExtensions", "");
            StringTokenizer st = new StringTokenizer(asciiExtensions, ",");
            boolean useAscii = false;

            while (st.hasMoreTokens()) {
                String ext = st.nextToken();
                String EXT = ext.toUpperCase();
                if (filename.endsWith(ext) || filename.endsWith(EXT))
                    useAscii = true;
            }

            if (useAscii) i = 2;


        } catch (Exception e) {
            Log.debug(e);
        }

        return i;

    }


}
