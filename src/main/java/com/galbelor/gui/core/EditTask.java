/*
 * Opens the editor screen that matches a stored task's type. The type string is read from the task
 * at the given path under the key "Task.TASK_TYPE" and matched exactly against a chain of
 * "TaskTypes.*" constants. Each match picks one activity class for an explicit Intent. Whatever
 * the branch, the same path is attached as the "path" extra and the Intent is started from the
 * caller's activity, so the chosen editor can load that task. Any type not in the chain opens the
 * Echo editor.
 */
package com.galbelor.gui.core;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.galbelor.engine.core.ReadData;
import com.galbelor.gui.mods.admin.ArchiveLogs;
import com.galbelor.gui.mods.admin.AutoBackup;
import com.galbelor.gui.mods.admin.EmailLogs;
import com.galbelor.gui.mods.archive.Copy;
import com.galbelor.gui.mods.archive.Delete;
import com.galbelor.gui.mods.archive.Unzip;
import com.galbelor.gui.mods.archive.Zip;
import com.galbelor.gui.mods.file.DirectoryListing;
import com.galbelor.gui.mods.file.FileDirSetPermissions;
import com.galbelor.gui.mods.file.FileDirectoryProperties;
import com.galbelor.gui.mods.file.MakeDirectory;
import com.galbelor.gui.mods.ftp.commons.Ftp;
import com.galbelor.gui.mods.ftp.commons.FtpCommand;
import com.galbelor.gui.mods.ftp.commons.FtpMonitor;
import com.galbelor.gui.mods.json.JsonArrayChange;
import com.galbelor.gui.mods.json.JsonFieldChange;
import com.galbelor.gui.mods.json.JsonLoop;
import com.galbelor.gui.mods.json.JsonMonitor;
import com.galbelor.gui.mods.json.JsonObjectChange;
import com.galbelor.gui.mods.misc.Delay;
import com.galbelor.gui.mods.misc.Echo;
import com.galbelor.gui.mods.monitor.DirMonitor;
import com.galbelor.gui.mods.monitor.DirectoryLoop;
import com.galbelor.gui.mods.monitor.FileMonitor;
import com.galbelor.gui.mods.monitor.SubDirectoryLoop;
import com.galbelor.gui.mods.monitor.SubdirMonitor;
import com.galbelor.gui.mods.sftp.maverick.SFtp;
import com.galbelor.gui.mods.sftp.maverick.SFtpMonitor;
import com.galbelor.gui.mods.sftp.maverick.SFtpSynchronize;
import com.galbelor.gui.mods.sftp.maverick.SSH2;
import com.galbelor.gui.mods.tasksequence.TaskSequence;
import com.galbelor.gui.mods.var.Variables;
import com.galbelor.gui.mods.var.VariablesDate;
import com.galbelor.gui.mods.var.VariablesExtract;
import com.galbelor.gui.mods.var.VariablesManipulate;
import com.galbelor.gui.mods.var.VariablesMath;
import com.galbelor.gui.mods.var.VariablesOutput;
import com.galbelor.gui.mods.var.VariablesSet;

/**
 * Holds no fields, so one instance can serve any number of calls, and each call's result depends
 * only on its path and activity.
 */
public class EditTask {

    /**
     * Nothing is returned; the outcome is the started activity. If getPar returns null, the first
     * equals call throws NullPointerException before any Intent is built.
     */
    public void editTask(String path, final AppCompatActivity activity) {
        Intent intent;
        // Comparison is exact and case-sensitive, prefix included: a stored value of
        // "TaskTypes.ZIP" selects Zip, while "ZIP" or "TaskTypes.zip" matches no branch and ends
        // at the Echo fallback.
        String taskType = ReadData.getPar(path, "Task.TASK_TYPE");

        // All constants are distinct and tested with equals, not with a prefix test, so branch
        // order never changes the result; "TaskTypes.FTP" does not catch "TaskTypes.FTP_COMMAND".
        // Supporting a new type takes a branch here plus its import.
        if (taskType.equals("TaskTypes.TASK_SEQUENCE")) {
            intent = new Intent(activity, TaskSequence.class);
        } else if (taskType.equals("TaskTypes.ARCHIVE_LOGS")) {
            intent = new Intent(activity, ArchiveLogs.class);
        } else if (taskType.equals("TaskTypes.AUTO_BACKUP")) {
            intent = new Intent(activity, AutoBackup.class);
        } else if (taskType.equals("TaskTypes.EMAIL_LOGS")) {
            intent = new Intent(activity, EmailLogs.class);
        } else if (taskType.equals("TaskTypes.ECHO")) {
            // Echo is reached both by this exact type and by the final else, so an Echo screen
            // opening does not by itself show that the stored type was "TaskTypes.ECHO".
            intent = new Intent(activity, Echo.class);
        } else if (taskType.equals("TaskTypes.DELAY")) {
            intent = new Intent(activity, Delay.class);
        } else if (taskType.equals("TaskTypes.COPY")) {
            intent = new Intent(activity, Copy.class);
        } else if (taskType.equals("TaskTypes.ZIP")) {
            intent = new Intent(activity, Zip.class);
        } else if (taskType.equals("TaskTypes.DELETE_FILE")) {
            // The stored key is DELETE_FILE but the editor is Delete from the archive package, so
            // key names and class names need not line up.
            intent = new Intent(activity, Delete.class);
        } else if (taskType.equals("TaskTypes.UNZIP")) {
            intent = new Intent(activity, Unzip.class);
        } else if (taskType.equals("TaskTypes.FILE_DIRECTORY_PROPERTIES")) {
            intent = new Intent(activity, FileDirectoryProperties.class);
        } else if (taskType.equals("TaskTypes.DIRECTORY_LISTING")) {
            intent = new Intent(activity, DirectoryListing.class);
        } else if (taskType.equals("TaskTypes.DIRECTORY_MAKE")) {
            intent = new Intent(activity, MakeDirectory.class);
        } else if (taskType.equals("TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS")) {
            intent = new Intent(activity, FileDirSetPermissions.class);
        } else if (taskType.equals("TaskTypes.FILE_MONITOR")) {
            intent = new Intent(activity, FileMonitor.class);
        } else if (taskType.equals("TaskTypes.DIRECTORY_LOOP")) {
            intent = new Intent(activity, DirectoryLoop.class);
        } else if (taskType.equals("TaskTypes.SUBDIRECTORY_LOOP")) {
            intent = new Intent(activity, SubDirectoryLoop.class);
        } else if (taskType.equals("TaskTypes.SUBDIRECTORY_MONITOR")) {
            intent = new Intent(activity, SubdirMonitor.class);
        } else if (taskType.equals("TaskTypes.DIRECTORY_MONITOR")) {
            intent = new Intent(activity, DirMonitor.class);
        } else if (taskType.equals("TaskTypes.VARIABLES")) {
            // The bare "TaskTypes.VARIABLES" key and each of the six "TaskTypes.VARIABLES_*" keys
            // open separate editors, matched by full equality only.
            intent = new Intent(activity, Variables.class);
        } else if (taskType.equals("TaskTypes.VARIABLES_SET")) {
            intent = new Intent(activity, VariablesSet.class);
        } else if (taskType.equals("TaskTypes.VARIABLES_EXTRACT")) {
            intent = new Intent(activity, VariablesExtract.class);
        } else if (taskType.equals("TaskTypes.VARIABLES_MANIPULATE")) {
            intent = new Intent(activity, VariablesManipulate.class);
        } else if (taskType.equals("TaskTypes.VARIABLES_MATH")) {
            intent = new Intent(activity, VariablesMath.class);
        } else if (taskType.equals("TaskTypes.VARIABLES_DATE")) {
            intent = new Intent(activity, VariablesDate.class);
        } else if (taskType.equals("TaskTypes.VARIABLES_OUTPUT")) {
            intent = new Intent(activity, VariablesOutput.class);
        } else if (taskType.equals("TaskTypes.FTP")) {
            intent = new Intent(activity, Ftp.class);
        } else if (taskType.equals("TaskTypes.FTP_COMMAND")) {
            intent = new Intent(activity, FtpCommand.class);
        } else if (taskType.equals("TaskTypes.FTP_MONITOR")) {
            intent = new Intent(activity, FtpMonitor.class);
        } else if (taskType.equals("TaskTypes.SSH2")) {
            intent = new Intent(activity, SSH2.class);
        } else if (taskType.equals("TaskTypes.SFTP_MONITOR")) {
            intent = new Intent(activity, SFtpMonitor.class);
        } else if (taskType.equals("TaskTypes.SFTP")) {
            intent = new Intent(activity, SFtp.class);
        } else if (taskType.equals("TaskTypes.SFTP_SYNCHRONIZE")) {
            intent = new Intent(activity, SFtpSynchronize.class);
        } else if (taskType.equals("TaskTypes.JSON_FIELD_CHANGE")) {
            intent = new Intent(activity, JsonFieldChange.class);
        } else if (taskType.equals("TaskTypes.JSON_OBJECT_CHANGE")) {
            intent = new Intent(activity, JsonObjectChange.class);
        } else if (taskType.equals("TaskTypes.JSON_ARRAY_CHANGE")) {
            intent = new Intent(activity, JsonArrayChange.class);
        } else if (taskType.equals("TaskTypes.JSON_MONITOR")) {
            intent = new Intent(activity, JsonMonitor.class);
        } else if (taskType.equals("TaskTypes.JSON_LOOP")) {
            intent = new Intent(activity, JsonLoop.class);
        } else {
            // unknown task type: fall back to the Echo editor
            intent = new Intent(activity, Echo.class);
        }

        // Every editor receives the task location under the key "path". MainToolbar uses the same
        // key to hand TaskSequence a folder instead of a task file, so that editor sees both kinds
        // of value.
        intent.putExtra("path", path);
        // Starting from the passed activity puts the editor on top of the caller, which stays
        // underneath and is shown again when the editor finishes.
        activity.startActivity(intent);
    }
}
