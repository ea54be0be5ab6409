/*
 * Lets the user create, edit and delete email notification profiles kept in the properties file at
 * Paths.EMAIL_NOTIFY_PROFILES_FILEPATH. onCreate collects profile names from keys beginning with
 * EmailNotifyCode.profileKey, fills the profile spinner and shows the last saved profile. Each
 * later pick in that spinner reloads all fields from the file through loadProfileData. saveProfile
 * and deleteProfile each read the file afresh, change only that profile's keys and the
 * last-profile key, and write the whole file back. profileList is the one in-memory name list,
 * shared by reference with the spinner's adapter, so New and Delete edit it directly and then
 * notify the adapter.
 */
package com.galbelor.gui.mods.email;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.email.EmailNotifyCode;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Edits the email notification profiles that EmailNotifyCode reads after every scheduled run. Each
 * profile has a "profile_<name>" entry whose value is the name, plus "<name>" + key suffix entries
 * (the suffixes are EmailNotifyCode's constants).
 */
public class EmailNotify extends AppCompatActivity {
    /**
     * Header text passed with every write of the profiles file.
     */
    private static final String HEADER = "Email_Notify_Profiles";
    // Text fields, their key suffixes and what a new profile starts with. Subject and message are
    // never left absent: EmailNotifyCode reads them without a default.
    private static final String[] TEXT_KEYS = {EmailNotifyCode.priorityKey, EmailNotifyCode.taskListKey,
            EmailNotifyCode.comparisonValKey, EmailNotifyCode.recipientsKey, EmailNotifyCode.subjectKey,
            EmailNotifyCode.messageKey, EmailNotifyCode.headersKey};
    /**
     * Index i of TEXT_IDS, TEXT_KEYS and TEXT_DEFAULTS describes one field. loadProfileData and
     * saveProfile loop over them by index, so the three arrays must keep the same length and be
     * reordered together.
     */
    private static final int[] TEXT_IDS = {R.id.priority_text, R.id.task_list_text, R.id.exit_code_value_text,
            R.id.recipients_text, R.id.subject_text, R.id.message_text, R.id.headers_text};
    /**
     * A field whose key is absent shows these values. For example, a new profile gets priority
     * "1", task list "All_Tasks" and exit code value "0".
     */
    private static final String[] TEXT_DEFAULTS = {"1", "All_Tasks", "0", "", "[DEFAULT]", "[DEFAULT]", ""};
    /**
     * These are the exit code comparisons the spinner offers, in this order. The chosen text is
     * stored as it is.
     */
    private static final String[] CRITERIA = {"=", "!=", ">", "<"};
    /**
     * Log names are paired by index with LOG_IDS. saveProfile joins the checked ones with commas,
     * so checking activity and output gives "activity,output".
     */
    private static final String[] LOGS = {"activity", "debug", "task", "output"};
    private static final int[] LOG_IDS = {R.id.log_activity_check, R.id.log_debug_check, R.id.log_task_check,
            R.id.log_output_check};

    CommonWidgets cw = new CommonWidgets();
    Spinner profileBox;
    Spinner criteriaBox;
    Spinner serverProfileBox;
    CheckBox enableCheck;
    CheckBox htmlCheck;
    /**
     * Names backing profileBox. They start in the order onCreate finds them, and names from New
     * are inserted at the front before they are saved.
     */
    ArrayList<String> profileList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.mods_email_email_notify_activity);
        enableCheck = (CheckBox) findViewById(R.id.enable_notify_check);
        htmlCheck = (CheckBox) findViewById(R.id.use_html_check);
        criteriaBox = spinner(R.id.exit_code_criteria_spinner, Arrays.asList(CRITERIA));
        serverProfileBox = spinner(R.id.email_server_profile_spinner, EmailProfiles.getEmailProfileList());

        // Names come from one snapshot of the file, in whatever order propertyNames yields, which
        // Properties does not sort.
        Properties props = load();
        Enumeration<?> names = props.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            if (key.startsWith(EmailNotifyCode.profileKey)) {
                profileList.add(props.getProperty(key));
            }
        }
        profileBox = spinner(R.id.profiles_spinner, profileList);
        String lastProfile = props.getProperty(EmailNotifyCode.lastProfileKey, "");
        // indexOf gives -1 when the saved last profile is not in the list, and Math.max turns that
        // into position 0.
        profileBox.setSelection(Math.max(0, profileList.indexOf(lastProfile)));
        loadProfileData(lastProfile);
        // Each selection reloads from the file, so unsaved edits are dropped when another profile
        // is picked.
        profileBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes profileList directly, which holds because the adapter shows
                // that same list.
                loadProfileData(profileList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * ArrayAdapter keeps the given list itself rather than a copy. Later changes to that list
     * therefore show up after notifyDataSetChanged.
     */
    private Spinner spinner(int id, List<String> items) {
        Spinner box = (Spinner) findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        box.setAdapter(adapter);
        return box;
    }

    /**
     * Every call re-reads the file, so each caller gets its own Properties object holding the
     * current disk contents.
     */
    private Properties load() {
        return UtilityMethods.loadProperties(Paths.EMAIL_NOTIFY_PROFILES_FILEPATH);
    }

    /**
     * Shows the profile's values; keys it lacks (a new profile) show the defaults.
     */
    void loadProfileData(String profile) {
        Properties props = load();
        // The stored value defaults to "true". Boolean.valueOf is true only for "true" in any
        // letter case, so any other stored text unchecks the box.
        enableCheck.setChecked(Boolean.valueOf(props.getProperty(profile + EmailNotifyCode.enableNotifyKey, "true")));
        for (int i = 0; i < TEXT_IDS.length; i++) {
            ((EditText) findViewById(TEXT_IDS[i])).setText(props.getProperty(profile + TEXT_KEYS[i], TEXT_DEFAULTS[i]));
        }
        // A missing criterion shows ">". The spinner position is looked up by matching the stored
        // text.
        criteriaBox.setSelection(cw.getIndex(criteriaBox, props.getProperty(profile + EmailNotifyCode.comparisonCritKey, ">")));
        serverProfileBox.setSelection(cw.getIndex(serverProfileBox,
                props.getProperty(profile + EmailNotifyCode.emailServerProfileKey, "")));
        htmlCheck.setChecked(Boolean.valueOf(props.getProperty(profile + EmailNotifyCode.htmlMessageKey, "false")));
        // Matching is by substring: "activity,task" checks Activity and Task, and a missing key
        // checks only Task.
        String logList = props.getProperty(profile + EmailNotifyCode.logListKey, "task");
        for (int i = 0; i < LOG_IDS.length; i++) {
            ((CheckBox) findViewById(LOG_IDS[i])).setChecked(logList.contains(LOGS[i]));
        }
    }

    public void saveProfile(View view) {
        // With no profile in the spinner there is no name to save under, so the user is sent to
        // New first.
        if (profileList.isEmpty()) {
            Toast.makeText(this, "Notification profile name required. Click on New to create a profile", Toast.LENGTH_LONG).show();
            return;
        }
        // The selected item may be a name created with New that has no keys on disk yet.
        String profile = profileBox.getSelectedItem().toString();
        // Changes go into this fresh copy, so returning early below leaves the file untouched.
        Properties props = load();
        for (int i = 0; i < TEXT_IDS.length; i++) {
            props.put(profile + TEXT_KEYS[i], ((EditText) findViewById(TEXT_IDS[i])).getText().toString());
        }
        // Task titles are matched token by token, so the list holds no spaces.
        props.put(profile + EmailNotifyCode.taskListKey, props.getProperty(profile + EmailNotifyCode.taskListKey).replace(" ", ""));
        try {
            // EmailNotifyCode sorts all profiles by priority: one that is not a number stops every notification.
            Integer.parseInt(props.getProperty(profile + EmailNotifyCode.priorityKey));
            // Both values must parse as int. "2" passes, while "2.5" or a blank field fails and
            // aborts the save with nothing written.
            Integer.parseInt(props.getProperty(profile + EmailNotifyCode.comparisonValKey));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Priority and exit code value must be numbers", Toast.LENGTH_LONG).show();
            return;
        }
        // Checked boxes are joined in LOGS order with a comma between them and none at the end.
        // With no box checked, the stored list is empty.
        StringBuilder logList = new StringBuilder();
        for (int i = 0; i < LOG_IDS.length; i++) {
            if (((CheckBox) findViewById(LOG_IDS[i])).isChecked()) {
                if (logList.length() > 0) logList.append(",");
                logList.append(LOGS[i]);
            }
        }
        props.put(profile + EmailNotifyCode.logListKey, logList.toString());
        props.put(profile + EmailNotifyCode.enableNotifyKey, Boolean.toString(enableCheck.isChecked()));
        props.put(profile + EmailNotifyCode.comparisonCritKey, criteriaBox.getSelectedItem().toString());
        // getSelectedItem is null when the server spinner has no items, and that is stored as an
        // empty value.
        Object serverProfile = serverProfileBox.getSelectedItem();
        props.put(profile + EmailNotifyCode.emailServerProfileKey, serverProfile == null ? "" : serverProfile.toString());
        props.put(profile + EmailNotifyCode.htmlMessageKey, Boolean.toString(htmlCheck.isChecked()));
        // This entry is what onCreate's prefix scan finds, so the profile is listed on the next
        // start.
        props.put(EmailNotifyCode.profileKey + profile, profile);
        props.put(EmailNotifyCode.lastProfileKey, profile);
        UtilityMethods.saveProperties(props, Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, HEADER);
        Toast.makeText(this, "Profile saved", Toast.LENGTH_LONG).show();
    }

    public void deleteProfile(View view) {
        if (profileList.isEmpty()) {
            return;
        }
        // The name is captured before the dialog opens. Confirming therefore deletes the profile
        // shown when Delete was pressed, even if the selection changes meanwhile.
        final String profile = profileBox.getSelectedItem().toString();
        new AlertDialog.Builder(this)
                .setTitle("Delete Profile?")
                .setMessage("Do you really want to Delete?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Properties props = load();
                        props.remove(EmailNotifyCode.profileKey + profile);
                        // These twelve suffixes are exactly the per-profile keys saveProfile
                        // writes. A suffix added there must be added here too, or its key stays in
                        // the file after deletion.
                        for (String suffix : new String[]{EmailNotifyCode.enableNotifyKey, EmailNotifyCode.priorityKey,
                                EmailNotifyCode.taskListKey, EmailNotifyCode.comparisonCritKey,
                                EmailNotifyCode.comparisonValKey, EmailNotifyCode.emailServerProfileKey,
                                EmailNotifyCode.recipientsKey, EmailNotifyCode.subjectKey, EmailNotifyCode.messageKey,
                                EmailNotifyCode.headersKey, EmailNotifyCode.htmlMessageKey, EmailNotifyCode.logListKey}) {
                            props.remove(profile + suffix);
                        }
                        // The last-profile pointer is dropped only when it names this profile.
                        if (profile.equals(props.getProperty(EmailNotifyCode.lastProfileKey))) {
                            props.remove(EmailNotifyCode.lastProfileKey);
                        }
                        UtilityMethods.saveProperties(props, Paths.EMAIL_NOTIFY_PROFILES_FILEPATH, HEADER);
                        // Removes the first equal name from the shared list, then the adapter is
                        // told to refresh.
                        profileList.remove(profile);
                        ((ArrayAdapter<?>) profileBox.getAdapter()).notifyDataSetChanged();
                        profileBox.setSelection(0);
                        loadProfileData(profileList.isEmpty() ? "" : profileList.get(0));
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    public void newProfile(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Profile Title");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                // The name must be one to twenty letters, digits, underscores or hyphens and not
                // already listed. "daily_backup" passes; "my profile", which has a space, or an
                // existing name fails.
                if (!name.matches("[A-Za-z0-9_-]{1,20}") || profileList.contains(name)) {
                    Toast.makeText(EmailNotify.this, "Profile name should be new, up to 20 alphabets, numbers and _-",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The new name exists only in the list until Save is pressed.
                profileList.add(0, name);
                ((ArrayAdapter<?>) profileBox.getAdapter()).notifyDataSetChanged();
                // The new name sits at position 0. The next line shows defaults for every key the
                // file lacks.
                profileBox.setSelection(0);
                loadProfileData(name);
                Toast.makeText(EmailNotify.this, "Please enter data and click on Save", Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    public void help(View view) {
        new HelpFile("Automize.emailNotify", this);
    }
}
