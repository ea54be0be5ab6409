package com.galbelor.gui.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.mods.monitor.FileListSorter;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.gui.mods.archive.Unzip;

import java.io.File;
import java.util.Vector;

/**
 * Fields, boxes and spinners shared by the task editors. Each getter finds its view by id in the
 * calling activity's layout, so that layout must hold the view. Spinner items are the labels of
 * the message keys the engine compares: editors save Messages.getKey(label) and select a stored
 * key again with getIndex(spinner, Messages.getString(key)).
 */
public class CommonWidgets {

    /**
     * Position of the item whose text equals text, or 0 when there is none, since every caller
     * passes the result straight to setSelection.
     */
    public int getIndex(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text))
                return i;
        }
        return 0;
    }

    public EditText getTitleText(AppCompatActivity act) {
        EditText text = (EditText)act.findViewById(R.id.task_title_text);
        text.setHint("Please use alphabets, numbers and - or _ only");
        return text;
    }

    public EditText getGenericPathText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.generic_path_text);
    }

    public void setGenericPathLabel(AppCompatActivity act, String label) {
        ((TextView)act.findViewById(R.id.generic_path_label)).setText(label);
    }

    public EditText getSourceDirText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.source_dir_text);
    }

    public EditText getTargetDirText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.target_dir_text);
    }

    public EditText getFileFilterText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.file_filter_text);
    }

    public EditText getFolderFilterText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.folder_filter_text);
    }

    public EditText getRenameText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.rename_text);
    }

    public EditText getTempFileText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.tempfile_text);
    }

    public EditText getDateBasedTimeValueText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.date_time_value_text);
    }

    public EditText getLocalDirText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.local_dir_text);
    }

    public EditText getRemoteDirText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.remote_dir_text);
    }

    public EditText getLocalBackupDirText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.local_backup_dir_text);
    }

    public EditText getRemoteBackupDirText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.remote_backup_dir_text);
    }

    public EditText getStagingDirText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.staging_dir_text);
    }

    public EditText getEmailRecipientsText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.email_recipients_text);
    }

    public EditText getAttachLogsText(AppCompatActivity act) {
        return (EditText)act.findViewById(R.id.attach_logs_text);
    }

    // The boxes start cleared, so a stored "true" in the callers' loadData is the only way they
    // become set.

    public CheckBox getIncludeDirCheck(AppCompatActivity act) {
        return getCheck(act, R.id.includedir_check);
    }

    public CheckBox getDateBasedCheck(AppCompatActivity act) {
        return getCheck(act, R.id.date_based_check);
    }

    public CheckBox getTempfileCheck(AppCompatActivity act) {
        return getCheck(act, R.id.tempfile_check);
    }

    public CheckBox getCriticalFolderCheck(AppCompatActivity act) {
        return getCheck(act, R.id.critical_folder_check);
    }

    public CheckBox getIgnoreDateCheck(AppCompatActivity act) {
        return getCheck(act, R.id.ignore_date_check);
    }

    public CheckBox getMaintainTimestampCheck(AppCompatActivity act) {
        return getCheck(act, R.id.maintaintimestamp_check);
    }

    /**
     * The none label first, then the titles of all task files. Callers store "All.none" for the
     * none label and a title as it is.
     */
    public Spinner getTaskToRunSpinner(Context context, AppCompatActivity act) {
        Vector<File> taskFiles = ReadData.getTaskFiles();
        String[] items = new String[taskFiles.size() + 1];
        items[0] = Messages.getString("All.none");
        for (int i = 0; i < taskFiles.size(); i++) {
            items[i + 1] = taskFiles.get(i).getName();
        }
        return getSpinner(context, act, R.id.tasktorun_spinner, items);
    }

    public Spinner getSortOrderSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.sort_order_spinner, labels(
                VariablesTask.ASCENDING_ORDER, VariablesTask.DESCENDING_ORDER));
    }

    public Spinner getSortTypeSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.sort_type_spinner, labels(
                FileListSorter.SORT_BY_NAME, FileListSorter.SORT_BY_DATE, FileListSorter.SORT_BY_SIZE));
    }

    public Spinner getSubdirectorySpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.subdirectory_spinner, appendLabels());
    }

    public Spinner getAppendSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.append_spinner, appendLabels());
    }

    /**
     * Stored as shown: the ftp engine compares the words themselves, and takes "Both" when the
     * value is empty.
     */
    public Spinner getAppendMainBackupSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.append_main_backup_spinner, new String[] {"Both", "Main", "Backup"});
    }

    /**
     * BETWEEN takes a "start-end" time value; UtilityMethods.acceptDate and the ftp/sftp date
     * checks read it.
     */
    public Spinner getDateBasedComparisonSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.date_comparison_spinner, labels(
                VariablesTask.NEWER_THAN, VariablesTask.OLDER_THAN, VariablesTask.BETWEEN));
    }

    public Spinner getDateBasedPeriodTypeSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.date_period_type_spinner, periodLabels());
    }

    public Spinner getFileLengthSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.filesize_spinner, greaterLessLabels());
    }

    public Spinner getFileTotalSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.filetotal_spinner, greaterLessLabels());
    }

    public Spinner getFileTotalSizeSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.filetotalsize_spinner, greaterLessLabels());
    }

    public Spinner getFileDateComparisonTypeSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.filedate_comparison_spinner, labels(
                VariablesTask.NEWER_THAN, VariablesTask.OLDER_THAN));
    }

    public Spinner getFileDateComparisonPeriodSpinner(Context context, AppCompatActivity act) {
        return getSpinner(context, act, R.id.filedate_period_spinner, periodLabels());
    }

    /**
     * The list JsonMonitor offers. "=", "!=", ">" and "<" are no message keys: VariablesTask
     * compares them as they are, and Messages.getKey leaves them so.
     */
    public Spinner getComparisonCriteriaSpinner(Context context, AppCompatActivity act) {
        String[] items = {Messages.getString(VariablesTask.OLDER_THAN), Messages.getString(VariablesTask.NEWER_THAN),
                Messages.getString(VariablesTask.EQUALS), Messages.getString(VariablesTask.CONTAINS),
                Messages.getString(VariablesTask.STARTS_WITH), Messages.getString(VariablesTask.ENDS_WITH),
                "=", "!=", ">", "<"};
        return getSpinner(context, act, R.id.comparison_criteria_spinner, items);
    }

    /**
     * Free text, with the names from VariableUtilities.loadVariablesList as suggestions.
     */
    public AutoCompleteTextView getVariableListSpinner(Context context, AppCompatActivity act) {
        AutoCompleteTextView text = (AutoCompleteTextView)act.findViewById(R.id.variable_list_text);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_dropdown_item_1line, VariableUtilities.loadVariablesList());
        text.setAdapter(adapter);
        return text;
    }

    /**
     * Same as Unzip.setEditTextPath: a click on button opens a FileChooser in the given mode,
     * and the chosen file's path goes into text.
     */
    public void setEditTextPath(Activity act, EditText text, ImageView button, int fileChooserMode) {
        Unzip.setEditTextPath(act, text, button, fileChooserMode);
    }

    private CheckBox getCheck(AppCompatActivity act, int id) {
        CheckBox check = (CheckBox)act.findViewById(id);
        check.setChecked(false);
        return check;
    }

    private Spinner getSpinner(Context context, AppCompatActivity act, int id, String[] items) {
        Spinner box = (Spinner)act.findViewById(id);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        box.setAdapter(adapter);
        return box;
    }

    private String[] labels(String... keys) {
        String[] items = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            items[i] = Messages.getString(keys[i]);
        }
        return items;
    }

    /** AppendFilenameCode codes; the engine takes APPEND_NONE as no subfolder or no suffix. */
    private String[] appendLabels() {
        return labels("AppendFilenameCode.APPEND_NONE", "AppendFilenameCode.APPEND_DATE",
                "AppendFilenameCode.APPEND_DATE_TIME");
    }

    private String[] periodLabels() {
        return labels(Schedule.MINUTE, Schedule.HOUR, Schedule.DAY);
    }

    private String[] greaterLessLabels() {
        return labels(VariablesTask.GREATER_THAN, VariablesTask.LESS_THAN);
    }
}
