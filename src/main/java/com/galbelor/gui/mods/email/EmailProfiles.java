/*
 * Lets the user create, choose, edit, save, delete and test named SMTP server profiles, all kept
 * in one properties file at Paths.EMAIL_SERVER_PROFILES_FILEPATH. Each profile is listed under a
 * "profile_<name>" key, and its fields are stored under keys such as "<name>_host" and
 * "<name>_port", with "last_profile" naming the profile to reopen. onCreate wires the spinners,
 * fills the profile list from getEmailProfileList and loads the last profile. Choosing a profile
 * calls loadProfileData, which fills the form and rewrites "last_profile". Saving writes the form
 * back through addEmailProfile, and testing hands the form values to a background ConnectionTask
 * that sends one message through EmailCode, while each file access reloads and resaves the whole
 * properties file.
 */
package com.galbelor.gui.mods.email;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.email.EmailCode;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Keeps the form widgets in fields so that the listeners, button handlers and ConnectionTask can
 * read and write them after onCreate has looked them up.
 */
public class EmailProfiles extends AppCompatActivity {
    /**
     * Used only for getIndex, which finds a spinner position from an item's text.
     */
    CommonWidgets cw;
    Spinner profileBox;
    Spinner encodingBox;
    Spinner authenticateBox;
    EditText serverText;
    EditText portText;
    EditText senderText;
    EditText senderEmailText;
    EditText usernameText;
    EditText passwordText;
    EditText popText;
    /**
     * Backs the profile spinner's adapter. newProfile and deleteProfile change this list and then
     * call notifyDataSetChanged, so the spinner shows the change.
     */
    ArrayList<String> profileList;
    // The authentication type that loadProfileData selected, until the user picks another
    int loadedAuthenticate = -1;
    /**
     * The display texts of the six authentication types, in spinner order. The authentication
     * listener compares the picked item against these same Messages strings, and
     * loadedAuthenticate is an index into this order.
     */
    String[] authenticateItems = {Messages.getString("EmailCode.NO_AUTHENTICATION"),
            Messages.getString("EmailCode.SMTP_AUTHENTICATION"),
            Messages.getString("EmailCode.JAVA_AUTHENTICATION"),
            Messages.getString("EmailCode.POP_AUTHENTICATION"),
            Messages.getString("EmailCode.TLS_AUTHENTICATION"),
            Messages.getString("EmailCode.SSL_AUTHENTICATION")};
    /**
     * Stored as-is under "<name>_encoding". loadProfileData looks the stored text up in this list
     * again and uses "default" when the key is absent.
     */
    String[] encodingItems = {"default", "UTF-8", "UTF-16"};

    /**
     * All widgets are looked up before the profile spinner gets its listener, because that
     * listener calls loadProfileData, which writes to every field.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
            setContentView(R.layout.mods_email_email_profiles_activity);
            cw = new CommonWidgets();
            serverText = (EditText) findViewById(R.id.host_text);
            portText = (EditText) findViewById(R.id.port_text);
            senderEmailText = (EditText) findViewById(R.id.sender_email_text);
            senderText = (EditText) findViewById(R.id.sender_name_text);
            usernameText = (EditText) findViewById(R.id.user_text);
            passwordText = (EditText) findViewById(R.id.password_text);
            popText = (EditText) findViewById(R.id.pop3_host_text);
            profileBox = (Spinner) findViewById(R.id.profiles_spinner);
            // getEmailProfileList creates the profiles file if it is absent, so the loads that
            // follow have a file to read.
            profileList = getEmailProfileList();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, profileList);
            profileBox.setAdapter(adapter);
            profileBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The selected text is a profile name as stored in the "profile_<name>"
                    // values, which is also the prefix of that profile's field keys.
                    String selProfile = profileBox.getSelectedItem().toString();
                    if (selProfile != null) {
                        loadProfileData(selProfile);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // initialize the authentication spinner
            authenticateBox = (Spinner) findViewById(R.id.authentication_spinner);
            final ArrayAdapter<String> authenticateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, authenticateItems);
            authenticateBox.setAdapter(authenticateAdapter);
            authenticateBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each authentication choice sets its usual SMTP port: 25 for none, SMTP, Java
                    // and POP, 587 for TLS, and 465 for SSL. The username is cleared only for no
                    // authentication. The spinner also reports the type that loadProfileData set,
                    // as it is set and again once laid out; that one keeps the stored port and user
                    // name.
                    if (position == loadedAuthenticate) return;
                    // The index is cleared only after a different pick, so both reports of the
                    // loaded type pass without touching the form. A later return to that type, for
                    // example TLS after SSL, sets the port to "587" again.
                    loadedAuthenticate = -1;
                    // The adapter holds authenticateItems, so this item is one of the six Messages
                    // strings compared below.
                    String method = authenticateAdapter.getItem(position);
                    if (method.equals(Messages.getString("EmailCode.NO_AUTHENTICATION"))) {
                        usernameText.setText("");
                        portText.setText("25");
                    } else if (method.equals(Messages.getString("EmailCode.SMTP_AUTHENTICATION"))) {
                        portText.setText("25");
                    } else if (method.equals(Messages.getString("EmailCode.JAVA_AUTHENTICATION"))) {
                        portText.setText("25");
                    } else if (method.equals(Messages.getString("EmailCode.POP_AUTHENTICATION"))) {
                        portText.setText("25");
                    } else if (method.equals(Messages.getString("EmailCode.TLS_AUTHENTICATION"))) {
                        portText.setText("587");
                    } else if (method.equals(Messages.getString("EmailCode.SSL_AUTHENTICATION"))) {
                        portText.setText("465");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The encoding spinner has no listener; its value is read only when saving or testing.
            encodingBox = (Spinner) findViewById(R.id.encoding_combo);
            ArrayAdapter<String> encodingAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, encodingItems);
            encodingBox.setAdapter(encodingAdapter);

            // When no "last_profile" entry exists, the form receives the fallbacks of
            // loadProfileData, such as port "25".
            String profile = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null).getProperty("last_profile", "");
            // The spinner reports its selection once laid out, so it must show this profile too.
            if (profileList.size() > 0) profileBox.setSelection(cw.getIndex(profileBox, profile));
            // Called directly as well as through the spinner listener, so the form is filled even
            // when the list is empty and no selection event arrives.
            loadProfileData(profile);
    }

    /**
     * Reloads the file on each call, so the form shows the saved values and any unsaved edits are
     * replaced. A missing key falls back to an empty field, port "25", no authentication or
     * "default" encoding.
     */
    void loadProfileData(String profile) {
        try {
            Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
            serverText.setText(props.getProperty(profile + "_host", ""));
            usernameText.setText(props.getProperty(profile + "_username", ""));
            String password = props.getProperty(profile + "_password", "");
            // A stored password that begins with "***" goes through decodePassword; any other text
            // is shown as it is.
            if (password.startsWith("***")) {
                password = PasswordEncDec.decodePassword(password);
            }
            passwordText.setText(password);
            // The authentication type is stored as a message key, which is turned into its display
            // text before its spinner index is looked up. loadedAuthenticate is set before
            // setSelection, so the listener's reports of this index keep the stored port and
            // username.
            loadedAuthenticate = cw.getIndex(authenticateBox, Messages.getString(props.getProperty(profile +
                    "_authenticateType", "EmailCode.NO_AUTHENTICATION")));
            authenticateBox.setSelection(loadedAuthenticate);
            portText.setText(props.getProperty(profile + "_port", "25"));
            encodingBox.setSelection(cw.getIndex(encodingBox, props.getProperty(profile +
                    "_encoding", "default")));
            popText.setText(props.getProperty(profile + "_popHostName", ""));
            senderText.setText(props.getProperty(profile + "_senderName", ""));
            senderEmailText.setText(props.getProperty(profile + "_senderEmail", ""));
            // Merely choosing a profile rewrites the file with it as "last_profile", so the next
            // onCreate reopens it.
            props.put("last_profile", profile);
            UtilityMethods.saveProperties(props, Paths.EMAIL_SERVER_PROFILES_FILEPATH, "Email_Profiles");
        } catch (Exception e) {
            // Any failure is only logged, which can leave the fields partly filled.
            Log.debug(e);
        }
    }

    /**
     * Static, so it can be used without this activity. createNewFile returns true only when it has
     * just made an empty file, and in that case the list stays empty. Otherwise the value of every
     * "profile_" key is collected in the enumeration order of Properties, which that class does
     * not fix.
     */
    public static ArrayList<String> getEmailProfileList() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            if (!new File(Paths.EMAIL_SERVER_PROFILES_FILEPATH).createNewFile()) {
                Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
                Enumeration<?> enumer = props.propertyNames();
                while (enumer.hasMoreElements()) {
                    String key = (String) enumer.nextElement();
                    if (key.startsWith("profile_")) {
                        list.add(props.getProperty(key));
                    }
                }
            }
        } catch (Exception e) {
            // An error is logged, and the names collected so far are returned.
            Log.debug(e);
        }
        return list;
    }

    /* Test the email profiles */
    public void testProfile(View view) {
        // Reads the form as it is shown, unsaved edits included, and sends a fixed test message to
        // the sender's own address.
        try {
            String host = serverText.getText().toString();
            String popHost = popText.getText().toString();
            String port = portText.getText().toString();
            String authenticateType = authenticateBox.getSelectedItem().toString();
            // The display text is turned back into its message key with Messages.getKey, the same
            // form that saveHostProfile stores.
            authenticateType = Messages.getKey(authenticateType);
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();
            if (password.startsWith("***")) {
                // Uses the same "***" decoding rule as loadProfileData.
                password = PasswordEncDec.decodePassword(password);
            }
            String senderEmail = senderEmailText.getText().toString();
            String senderName = senderText.getText().toString();
            String encoding = encodingBox.getSelectedItem().toString();
            String append = "AppendFilenameCode.APPEND_NONE";
            String subject = "Test Email from email profiles";
            String message = "Test Email from email profiles";
            String headers = "";
            ArrayList<String> attachments = new ArrayList<String>();
            Log.log(Log.out, "testing email");
            // This order is the positional contract with doInBackground: 0 is the recipient, 1 the
            // recipient type, 2 the subject, 3 the message, 5 the append mode, 6 the headers, and
            // 7 to 15 the server, sender, login and encoding values. The last two entries are not
            // read there.
            String[] pars = {senderEmail, "To:", subject, message, "", append,
                    headers, host, port, authenticateType, popHost, senderName, senderEmail, username, password,
                    encoding, "false", null};
            // Sending runs off the UI thread. This catch covers only the gathering of the values;
            // the send result comes back through onPostExecute.
            new ConnectionTask().execute(pars);
        } catch (Exception e) {
            Toast.makeText(this, "Error: Failed to send message. Please check output and debug logs", Toast.LENGTH_LONG).show();
            Log.debug(e);
        }
    }


    /*
    * Saves the current profile
    */
    public void saveProfile(View view) {
        try {
            String profile = profileBox.getSelectedItem().toString();

            // An empty name blocks saving; a name has to be added first through newProfile.
            if (profile.equals("")) {
                Toast.makeText(this, "Email profile name required. Click on + icon to create new profile", Toast.LENGTH_LONG).show();
            } else {
                saveHostProfile(profile);
                Toast.makeText(this, "Profile saved", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * Collects the current form values and passes them to addEmailProfile under the selected name.
     */
    private void saveHostProfile(String profile) {
        try {
            String host = serverText.getText().toString();
            String port = portText.getText().toString();
            String sender = senderText.getText().toString();
            String senderEmail = senderEmailText.getText().toString();
            String popHost = popText.getText().toString();
            String authenticate = authenticateBox.getSelectedItem().toString();
            authenticate = Messages.getKey(authenticate);
            String encoding = encodingBox.getSelectedItem().toString();
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();
            password = PasswordEncDec.encryptPassword(password);
            addEmailProfile(profile, host, port, sender, senderEmail, authenticate, popHost, username, password, encoding);
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * Static. Reloads the file, adds the "profile_" entry, makes this profile "last_profile" and
     * writes each field as "<name>_<field>", then saves the whole file. Keys with the same name
     * are overwritten, so saving an existing profile replaces its values.
     */
    public static void addEmailProfile(String profile, String host, String port,
                                       String sender, String senderEmail, String authenticate, String popHost, String username,
                                       String password, String encoding) {
        try {
            // load the currently saved properties
            Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
            // add the new profile
            String profileKey = "profile_" + profile;
            // The key and the value both carry the name. getEmailProfileList reads the values, and
            // isValidName compares against them.
            String profileValue = profile;
            props.put(profileKey, profileValue);
            profileKey = "last_profile";
            profileValue = profile;
            // Marks the saved profile as the one the next onCreate opens.
            props.put(profileKey, profileValue);
            // add the fields for the new profile
            profileKey = profile + "_host";
            profileValue = host;
            props.put(profileKey, profileValue);
            profileKey = profile + "_port";
            profileValue = port;
            props.put(profileKey, profileValue);
            profileKey = profile + "_senderName";
            profileValue = sender;
            props.put(profileKey, profileValue);
            profileKey = profile + "_senderEmail";
            profileValue = senderEmail;
            props.put(profileKey, profileValue);
            profileKey = profile + "_popHostName";
            profileValue = popHost;
            props.put(profileKey, profileValue);
            profileKey = profile + "_authenticateType";
            profileValue = authenticate;
            props.put(profileKey, profileValue);
            profileKey = profile + "_encoding";
            profileValue = encoding;
            props.put(profileKey, profileValue);
            profileKey = profile + "_username";
            profileValue = username;
            props.put(profileKey, profileValue);
            profileKey = profile + "_password";
            profileValue = password;
            // encrypt password
            profileValue = PasswordEncDec.encryptPassword(profileValue);
            props.put(profileKey, profileValue);
            UtilityMethods.saveProperties(props, Paths.EMAIL_SERVER_PROFILES_FILEPATH, "Email_Profiles");
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * Does nothing when the spinner is empty. The name is captured before the dialog opens, so
     * confirming deletes the profile that was selected when delete was pressed.
     */
    public void deleteProfile(View view) {
        try {
            final int size = profileBox.getCount();
            if (size != 0) {
                final String profile = profileBox.getSelectedItem().toString();
                new AlertDialog.Builder(this)
                        .setTitle("Delete Profile?")
                        .setMessage("Do you really want to Delete?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Moves the selection off the profile being deleted. For example,
                                // with three profiles, deleting position 2 selects 0 and deleting
                                // position 0 selects 1. With a single profile the selection stays
                                // on it.
                                int ind = profileBox.getSelectedItemPosition();
                                if (ind != 0) profileBox.setSelection(0);
                                if (ind == 0 && size > 1) profileBox.setSelection(1);
                                Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
                                String lastProfile = props.getProperty("last_profile");
                                // If the deleted profile was "last_profile", the newly selected
                                // profile takes its place. With one profile this rewrites the same
                                // name, which deleteEmailProfile then removes.
                                if (lastProfile.equals(profile) && profileBox.getCount() > 0) {
                                    lastProfile = profileBox.getSelectedItem().toString();
                                    props.put("last_profile", lastProfile);
                                }
                                // Saved before deleteEmailProfile runs; that method reloads the
                                // file and so keeps this change.
                                UtilityMethods.saveProperties(props, Paths.EMAIL_SERVER_PROFILES_FILEPATH, "Email_Profiles");
                                deleteEmailProfile(profile);
                                // The name leaves the list only after deleteEmailProfile, so that
                                // method's count check still counts the deleted profile.
                                profileList.remove(profile);
                                ((BaseAdapter) profileBox.getAdapter()).notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * Removes the listing key and all nine field keys; Properties.remove ignores a key that is
     * absent.
     */
    private void deleteEmailProfile(String profile) {
        try {
            // load the currently saved properties
            Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
            String profileKey = "profile_" + profile;
            props.remove(profileKey);
            // remove the fields of the profile
            profileKey = profile + "_host";
            props.remove(profileKey);
            profileKey = profile + "_port";
            props.remove(profileKey);
            profileKey = profile + "_username";
            props.remove(profileKey);
            profileKey = profile + "_password";
            props.remove(profileKey);
            profileKey = profile + "_authenticateType";
            props.remove(profileKey);
            profileKey = profile + "_encoding";
            props.remove(profileKey);
            profileKey = profile + "_popHostName";
            props.remove(profileKey);
            profileKey = profile + "_senderName";
            props.remove(profileKey);
            profileKey = profile + "_senderEmail";
            props.remove(profileKey);
            // Still counts the profile being deleted, so a count of 1 or less means it was the
            // only profile and no "last_profile" should remain.
            if (profileBox.getCount() <= 1) {
                props.remove("last_profile");
            }
            UtilityMethods.saveProperties(props, Paths.EMAIL_SERVER_PROFILES_FILEPATH, "Email_Profiles");
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /**
     * Adds the name only to the in-memory list; nothing reaches the file until saveProfile runs.
     */
    public void newProfile(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enter Profile Title");

            final EditText input = new EditText(getApplicationContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newProfileName = input.getText().toString();
                    if (isValidName(newProfileName)) {
                        // The new name goes to position 0 and is selected, so saveProfile then
                        // saves under it.
                        profileList.add(0, newProfileName);
                        ((BaseAdapter) profileBox.getAdapter()).notifyDataSetChanged();
                        profileBox.invalidate();
                        profileBox.setSelection(0);
                        // Resets the port to 25 for the new entry.
                        portText.setText("25");
                        Toast.makeText(EmailProfiles.this, "Please enter data and click on Save icon", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e) {
            Log.debug(e);
        }
    }

    /* Check to validate profile name whether it is already
     * used. if found not allow and give message
     */
    public boolean isValidName(String profile) {
        // Accepts names of 1 to 20 characters that contain none of the listed symbols or a space
        // and that match no stored "profile_" value. If an exception occurs, it is logged and the
        // name is accepted.
        try {
            if (profile == null || profile.length() == 0) {
                Toast.makeText(this, "Profile name required", Toast.LENGTH_LONG).show();
                return false;
            }
            // For example, a 21-character name is rejected and a 20-character name passes.
            if (profile.length() > 20) {
                Toast.makeText(this, "Profile name should be less than 20 characters", Toast.LENGTH_LONG).show();
                return false;
            } else {
                // Any character not listed here passes, "_" and "-" among them.
                if (profile.indexOf(" ") > -1 || profile.indexOf("~") > -1
                        || profile.indexOf("`") > -1 || profile.indexOf("!") > -1
                        || profile.indexOf("@") > -1 || profile.indexOf("#") > -1
                        || profile.indexOf("$") > -1 || profile.indexOf("%") > -1
                        || profile.indexOf("^") > -1 || profile.indexOf("&") > -1
                        || profile.indexOf("*") > -1 || profile.indexOf("(") > -1
                        || profile.indexOf(")") > -1 || profile.indexOf("+") > -1
                        || profile.indexOf("=") > -1 || profile.indexOf("{") > -1
                        || profile.indexOf("[") > -1 || profile.indexOf("}") > -1
                        || profile.indexOf("]") > -1 || profile.indexOf("|") > -1
                        || profile.indexOf("\\") > -1 || profile.indexOf(";") > -1
                        || profile.indexOf(":") > -1 || profile.indexOf("\"") > -1
                        || profile.indexOf("'") > -1 || profile.indexOf("<") > -1
                        || profile.indexOf(",") > -1 || profile.indexOf(">") > -1
                        || profile.indexOf(".") > -1 || profile.indexOf("?") > -1
                        || profile.indexOf("/") > -1) {
                    Toast.makeText(this, "Profile name should only contain alphabets, numbers and _-", Toast.LENGTH_LONG).show();
                    return false;
                }
                // True means the file did not exist, so no stored profile can clash with the name.
                if (new File(Paths.EMAIL_SERVER_PROFILES_FILEPATH).createNewFile()) {
                    return true;
                }
                Properties props = UtilityMethods.loadProperties(Paths.EMAIL_SERVER_PROFILES_FILEPATH, null);
                Enumeration<?> enumer = props.propertyNames();
                while (enumer.hasMoreElements()) {
                    String key = (String) enumer.nextElement();
                    if (key.startsWith("profile_")) {
                        String value = props.getProperty(key);
                        // The comparison is case-sensitive, so "Work" and "work" count as
                        // different names.
                        if (value.equals(profile)) return false;
                    }
                }
            }
        } catch (Exception e) {

               Log.debug(e);
        }
        return true;
    }

    public void help(View view) {
        // Opens the help entry for this screen by its key.
        new HelpFile("Automize.emailProfiles", this);
    }


    /**
     * Shows a progress dialog, sends one message through EmailCode on a background thread, and
     * reports the result in a toast.
     */
    private class ConnectionTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Created when the task is constructed in testProfile, on the UI thread, with the activity
         * as its context.
         */
        private ProgressDialog dialog = new ProgressDialog(EmailProfiles.this);

        @Override
        public Integer doInBackground(String... params) {
            // Get pars and set as variables
            String recipient = params[0];
            // EmailCode takes lists, so the single recipient and its type "To:" are wrapped in
            // one-element lists.
            ArrayList<String> recipientArray = new ArrayList<String>();
            recipientArray.add(recipient);
            String recipientType = params[1];
            ArrayList<String> recipientTypeArray = new ArrayList<String>();
            recipientTypeArray.add(recipientType);
            String subject = params[2];
            String message = params[3];
            String attachments = params[4];
            // Attachments are not used, so pass an empty list
            ArrayList<String> attachmentsArray = new ArrayList<String>();
            String append = params[5];
            String headers = params[6];
            String host = params[7];
            String port = params[8];
            String authenticateType = params[9];
            String popHost = params[10];
            String senderName = params[11];
            String senderEmail = params[12];
            String username = params[13];
            String password = params[14];
            String encoding = params[15];


            // The last two arguments are fixed here rather than read from params[16] and
            // params[17].
            int i = new EmailCode().emailCode(recipientArray, recipientTypeArray, subject, message, attachmentsArray,
                    append, headers, host, port, authenticateType,
                    popHost, senderName, senderEmail, username, password, encoding, false, null);
            return i;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // A result above zero is reported as failure; zero or below counts as success.
            if (result > 0) {
                Toast.makeText(EmailProfiles.this, "Failed to send email.  Please check output or debug log for details.",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(EmailProfiles.this, "Email sent successfully.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up while the send
            // runs.
            dialog.setMessage("Please wait.. connecting.");
            dialog.show();
        }
    }

}
