/*
 * Runs one URL-monitoring task on its own thread. It reads the task's positional parameters and
 * sets JVM-wide proxy properties and a default authenticator. It then walks the links that
 * UrlMonitorCode collects, keeps those that pass the name or path filter, the path-depth check and
 * an optional timestamp check, and downloads them under a local root directory. The fields hold
 * per-run state: readData fills them, checkIfModified and downloadURL read and update them, and
 * urlMonitorTask finally turns the download and failure counters into an exit code.
 */
package com.galbelor.engine.mods.http;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * UrlMonitorTask.java
 * 
 * Monitors URLs and downloads the linked files that pass the filter and
 * timestamp checks.
 * 
 */

public class UrlMonitorTask extends Thread {
    public static final String urlsMonitorData = Paths.SETTINGS_FOLDER + File.separator + "urlsMonitor.jsd"; //$NON-NLS-1$

    /**
     * Positional task parameters: index 0 is the task title, and indices 1 to 12 are read in order
     * by readData.
     */
    String[] par;

    String server;

    String port;

    String username;

    String password;

    String enableproxy;

    String rootLocalDir;

    /**
     * Compared against the localized "true" message text, not against a literal, so the parameter
     * must match that text.
     */
    String maintainTimestamp;

    String header;

    String taskTitle;

    String line;

    String fileFilter;

    String downloadOption;

    /**
     * Collects one line per link decision and per download across checkIfModified and downloadURL,
     * and is logged once at the end of the run.
     */
    String final_Message;

    File resultsFile;

    /**
     * Set to 100 when parameter parsing fails, 105 when the subfolder can't be made, 2 when a
     * download fails and 1 when the run throws. The final mapping in urlMonitorTask overwrites it
     * unless readData failed.
     */
    public int exitCode = 0;

    String urlnames;

    int MonitorDepth;

    String resultsFilename;

    File taskLogFile;

    int totalDownloaded;

    int totalFails;

    /**
     * Counts links whose path ends in "/" so that each gets its own local name: rootURL1.htm,
     * rootURL2.htm and so on.
     */
    int urlNum = 0;

    public UrlMonitorTask(String[] par) {
        this.par = par;
    }

    @Override
    public void run() {
        // The int result is dropped here, so callers read the public exitCode field once the
        // thread has finished.
        urlMonitorTask(par);
    }

    int urlMonitorTask(String[] par) {
        try {
            // Counters and messages are reset so that each call starts from zero.
            final_Message = ""; //$NON-NLS-1$
            exitCode = 0;
            urlNum = 0;
            totalDownloaded = 0;
            totalFails = 0;

            String taskType = Messages.getString("TaskTypes.URL_MONITOR"); //$NON-NLS-1$
            taskTitle = par[0];
            header = taskType + " - " + taskTitle + " - "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

            // readData has already logged the error and set exitCode to 100, and this return skips
            // the counter mapping below so that 100 is kept.
            if (readData(par) == false) {
                return exitCode;
            }

            // Have to set up receiver to listen for authentication requests
            Authenticator.setDefault(new UrlMonitorTaskAuth(this));

            // These are JVM-wide system properties and apply to every connection in the process.
            // In the non-proxy branch, proxyHost and proxyPort from an earlier run are left as
            // they are.
            if (enableproxy.equals("true")) { //$NON-NLS-1$
                System.getProperties().put("proxySet", enableproxy); //$NON-NLS-1$
                System.getProperties().put("proxyHost", server); //$NON-NLS-1$
                System.getProperties().put("proxyPort", port); //$NON-NLS-1$
            } else {
                System.getProperties().put("proxySet", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Only the prefix of the configured URL string is checked, without regard to case. The
            // SetSecurity object isn't kept, so only its construction matters.
            if (urlnames.toLowerCase().startsWith("https")) { //$NON-NLS-1$
                // Setup Security
                @SuppressWarnings("unused")
                SetSecurity SetsSecurity = new SetSecurity(enableproxy, server, port);
            }

            // create the result file
            resultsFilename = rootLocalDir + File.separator + taskTitle + "_results"; //$NON-NLS-1$
            resultsFile = new File(resultsFilename);

            // Deleting and recreating the file gives each run an empty results file, which
            // resultsFile() then appends to.
            if (resultsFile.exists()) {
                resultsFile.delete();
            }
            resultsFile.createNewFile();

            // Reset before scanning so that the variable reads 0 until the final count is stored
            // after checkIfModified.
            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDownloaded", "0"); //$NON-NLS-1$ //$NON-NLS-2$

            UrlMonitorCode umc = new UrlMonitorCode(urlnames, MonitorDepth);
            // Check if the file's been modified, if so download it
            checkIfModified(umc);

            VariableUtilities.setDynamicVariable(taskTitle + "::FilesDownloaded", Integer.toString(totalDownloaded)); //$NON-NLS-1$
            logResponseData(final_Message);
        } catch (Exception err) {
            Log.debug(err);
            exitCode = 1;
            logResponseData(err.getLocalizedMessage());
        }

        // Except for the early return above, the result depends on the two counters and
        // replaces any exitCode set earlier, such as 105 or 2. A failure caught above with
        // nothing downloaded stays 1.
        if ((totalDownloaded > 0) && (totalFails == 0)) {
            // Example: 3 downloads and 0 fails give -100; 3 downloads and 1 fail give -101; 0
            // downloads and 2 fails give 1; 0 downloads, 0 fails and no exception give 0.
            exitCode = -100;
        } else if ((totalDownloaded > 0) && (totalFails > 0)) {
            exitCode = -101;
        } else {
            if ((totalDownloaded == 0) && (totalFails > 0 || exitCode == 1)) {
                exitCode = 1;
            } else {
                exitCode = 0;
            }
        }

        return exitCode;
    }

    /**
     * Fewer than 13 parameters, or a non-numeric depth at index 2, throws inside the try and makes
     * the method return false with exitCode 100.
     */
    boolean readData(String par[]) {
        try {
            // first parameter is the taskname
            urlnames = GetVariables.parseVariables(par[1].trim());
            MonitorDepth = Integer.parseInt(par[2]);
            rootLocalDir = par[3].trim();
            String append = par[4];

            enableproxy = par[5];
            server = par[6];
            port = par[7];
            username = par[8];
            password = par[9];
            // Passwords that begin with "***" are decoded; any other value is used as given.
            if (password.startsWith("***")) { //$NON-NLS-1$
                password = PasswordEncDec.decodePassword(password);
            }
            fileFilter = par[10];
            downloadOption = par[11];
            maintainTimestamp = par[12];

            // The append parameter is compared with this literal text. Any other value adds a
            // subfolder, named by appendToFilename from an empty base, to the root directory.
            if (!(append.equals("AppendFilenameCode.APPEND_NONE"))) { //$NON-NLS-1$
                String subDirName = AppendFilenameCode.appendToFilename("", append); //$NON-NLS-1$
                rootLocalDir = rootLocalDir + File.separator + subDirName;
                File f = new File(rootLocalDir);
                if (!f.isDirectory()) {
                    // On failure the error is logged and exitCode is set to 105, but the method
                    // still returns true, so the run goes on with this directory.
                    if (!(f.mkdirs())) {
                        exitCode = 105;
                        String error = Messages.getString("UrlMonitorTask.failSubErrMsg") + rootLocalDir; //$NON-NLS-1$
                        logResponseData(error);

                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.debug(e);
            exitCode = 100;
            logResponseData(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Each message is prefixed with the header and written to the console and to the task log.
     * Logging errors are only debug-logged, so they never end the task.
     */
    void logResponseData(String message) {
        try {
            String s = header + message;
            Log.log(Log.out, s);
            Log.log(taskLogFile, s);
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * The file is opened in append mode on each call and gets one line per call. An empty message
     * writes a blank line.
     */
    public void resultsFile(String sm_Message) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(resultsFilename, true));
            bw.write(sm_Message + Paths.line);
            bw.close();
        } catch (IOException e) {
            Log.debug(e);
        }
    }

    public void downloadURL(URL url, String filepath) {
        try {
            String msg;
            File f = new File(filepath);
            String filename = url.getPath().substring(url.getPath().lastIndexOf("/") + 1); //$NON-NLS-1$
            File parentDir = f.getParentFile();
            parentDir.mkdirs();

            // A second connection, separate from the one in checkIfModified, and Last-Modified is
            // read again from it. URLConnection returns 0 when the header is absent.
            URLConnection connection = url.openConnection();
            long lastModifiedHeader = connection.getLastModified();
            int bytes_read, totalbytes = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(filepath)) {
                // copy the file from the URL to the local directory
                byte[] buffer = new byte[1000000];
                // The loop copies until read returns -1. totalbytes is an int and feeds only the
                // message.
                while ((bytes_read = in.read(buffer)) != -1) {
                    totalbytes += bytes_read;
                    out.write(buffer, 0, bytes_read);
                }
            }
            msg = Messages.getString("UrlMonitorTask.dowFilMsg") + " = " + filepath //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + Messages.getString("UrlMonitorTask.sizMsg") //$NON-NLS-1$
                    + " = " + Integer.toString(totalbytes); //$NON-NLS-1$
            if (maintainTimestamp.equals(Messages.getString("UrlMonitorTask.true"))) { //$NON-NLS-1$
                File local = new File(filepath);

                // A failed timestamp update only adds a note to the message; it isn't counted as a
                // failure.
                if (local.setLastModified(lastModifiedHeader) == false) {
                    msg = msg + Paths.line + Messages.getString("UrlMonitorTask.faiTimErrMsg") + filepath + Paths.line; //$NON-NLS-1$
                }
            }
            // Only while urlNum is 1, which means the empty-name link being downloaded is the
            // first one that checkIfModified counted.
            if (filename.equals("") && urlNum == 1) { //$NON-NLS-1$
                WebTask.webDownloadList(taskTitle, filepath);
            }
            final_Message = final_Message + msg + Paths.line;
            // Images linked from the page are fetched into the same folder as the saved page,
            // after the page itself is written.
            DownloadImages.downloadImages(url.toString(), parentDir.getPath(), rootLocalDir);
            // Reached only if nothing above threw. On an exception, totalFails is counted instead.
            totalDownloaded++;

        } catch (Exception err) {
            Log.debug(err);
            exitCode = 2;
            totalFails++;
            logResponseData(err.getLocalizedMessage());
        }
    }

    /**
     * Handles the links one at a time, in list order. For each link it decides whether to
     * download, records the reason, and downloads when allowed.
     */
    public void checkIfModified(UrlMonitorCode umc) {
        try {
            for (int i = 0; i < umc.urlsLinks.size(); i++) {
                String sm_Message = ""; //$NON-NLS-1$
                boolean download = true;
                boolean passFile = false;
                boolean passFolder = false;

                URL url = (URL) umc.urlsLinks.elementAt(i);

                // The connection is opened only to read the Last-Modified header, then
                // disconnected if it is an HTTP connection.
                URLConnection urlConn = url.openConnection();

                long lastModifiedHeader = urlConn.getLastModified();
                if (urlConn instanceof HttpURLConnection) {
                    ((HttpURLConnection) urlConn).disconnect();
                }
                String urlpath = url.getPath();
                String filename = urlpath.substring(urlpath.lastIndexOf("/") + 1); //$NON-NLS-1$
                if (!filename.equals("./")) { //$NON-NLS-1$
                    // Filter tokens are split on '^'. With "a^b/c", for example, "a" is tested
                    // against the filename and "b/c" against the full path. A link passes if any
                    // token matches, and a later match overwrites the message.
                    StringTokenizer st = new StringTokenizer(fileFilter, "^"); //$NON-NLS-1$
                    while (st.hasMoreTokens()) {
                        String name = st.nextToken();
                        if (name.indexOf("/") > -1) //$NON-NLS-1$
                        {
                            if (FilenameFilter.accept(urlpath, name)) {
                                sm_Message = Messages.getString("UrlMonitorTask.pasPatMsg") + url.toString(); //$NON-NLS-1$
                                passFolder = true;
                            }
                        } else {

                            if (FilenameFilter.accept(filename, name)) {
                                sm_Message = Messages.getString("UrlMonitorTask.pasFilMsg") + url.toString(); //$NON-NLS-1$
                                passFile = true;
                            }
                        }

                    }

                    // An empty filter yields no tokens, so no link passes.
                    if (!(passFile || passFolder)) {
                        download = false;
                    }

                    if (filename.equals("")) { //$NON-NLS-1$
                        urlNum++;
                        urlpath = "/rootURL" + Integer.toString(urlNum) + ".htm"; //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // Example: root "C:\dl" and path "/a/b.html" give "C:\dl\a\b.html" after the
                    // separators are replaced.
                    String filepath = rootLocalDir + urlpath;
                    filepath = UtilityMethods.replaceString(filepath, "/", File.separator); //$NON-NLS-1$
                    if (!staysInsideRoot(urlpath)) {
                        download = false;
                    }
                    if (download == true) {
                        // Only these two literal option values add a timestamp check. Any other
                        // value downloads every link that passes the filter and the path check.
                        if (downloadOption.equals("WebTask.DOWNLOAD_LOCAL_TIMESTAMP")) { //$NON-NLS-1$
                            if (WebTask.downloadLocal(filepath, lastModifiedHeader) == false) {
                                sm_Message = Messages.getString("UrlMonitorTask.locNewTimMsg") + url.toString(); //$NON-NLS-1$
                                download = false;
                            }
                        }
                        if (downloadOption.equals("WebTask.DOWNLOAD_REMOTE_TIMESTAMP")) { //$NON-NLS-1$
                            if (WebTask.downloadArchive(url, lastModifiedHeader) == false) {
                                sm_Message = Messages.getString("UrlMonitorTask.remNewTimMsg") + url.toString(); //$NON-NLS-1$
                                download = false;
                            }
                        }
                    }
                    // A missing Last-Modified header (0) shows up here as the epoch date.
                    if (download == true) {
                        sm_Message = Messages.getString("UrlMonitorTask.dowMsg") + url.toString() //$NON-NLS-1$
                                + Messages.getString("UrlMonitorTask.lasModMsg") //$NON-NLS-1$
                                + new Date(lastModifiedHeader).toString();
                    }
                    if (!sm_Message.equals("")) { //$NON-NLS-1$
                        final_Message = final_Message + sm_Message + Paths.line;
                    }
                    // Written for every link that reaches this point, including skipped ones, and
                    // as a blank line when no message was set.
                    resultsFile(sm_Message);
                    if (download == true) {
                        // Runs after the decision is recorded, so a failed download still shows
                        // the "download" line in the results file.
                        downloadURL(url, filepath);
                    }
                }
            }
        } catch (Exception e) {
            // One exception ends the loop for all remaining links and counts as a single failure.
            Log.debug(e);
            totalFails++;
        }
    }

    /**
     * Splits the path on '/' or '\', skips empty and "." parts, and tracks depth. Example:
     * "/a/../../b" goes 1, 0, -1 and is rejected, while "/a/b/../c" never drops below zero and is
     * accepted.
     */
    private static boolean staysInsideRoot(String urlpath) {
        int depth = 0;
        for (String segment : urlpath.split("[/\\\\]")) { //$NON-NLS-1$
            if (segment.isEmpty() || segment.equals(".")) { //$NON-NLS-1$
                continue;
            }
            if (segment.equals("..")) { //$NON-NLS-1$
                depth--;
                if (depth < 0) {
                    return false;
                }
            } else {
                depth++;
            }
        }
        return true;
    }
}
