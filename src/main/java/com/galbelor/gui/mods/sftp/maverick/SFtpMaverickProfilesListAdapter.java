/*
 * Backs the profile list with names read from the SSH profiles properties file, and keeps that
 * file in step with create, delete and rename. Each profile is stored as an entry
 * "profile_<name>=<name>" plus setting keys prefixed "<name>_", such as "<name>_host",
 * "<name>_username" and "<name>_port". The static helpers reload the file on every call, and the
 * mutating methods save it straight back. Each change therefore reaches disk before the list is
 * updated through add or remove and notifyDataSetChanged. isProfileKey decides which keys a
 * profile owns, and both delete and rename depend on it.
 */
package com.galbelor.gui.mods.sftp.maverick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

//--- This class manages the list view and create/delete/rename/view profiles ---
public class SFtpMaverickProfilesListAdapter extends ArrayAdapter<String> {
    /**
     * The activity used to inflate rows and as the context for popup menus, dialogs and toasts.
     */
    private Activity context;
    /**
     * The same list handed to ArrayAdapter, so add and remove on the adapter change this list too.
     */
    private ArrayList<String> profileList;

    public SFtpMaverickProfilesListAdapter(Activity context, ArrayList<String> profileList) {
        super(context, R.layout.mods_sftp_maverick_profiles_list_row, profileList);
        this.profileList = profileList;
        this.context = context;

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call; the passed-in view is not reused.
        View rowView = inflater.inflate(R.layout.mods_sftp_maverick_profiles_list_row, null);

        try {
            //--- Row Layout ---
            ViewGroup rowLayout=(ViewGroup)rowView.findViewById(R.id.mods_sftp_maverick_profiles_list_rowlayout);
            // Even positions get a semi-transparent white background, which gives alternating row
            // shading.
            if(position%2==0)
                rowLayout.setBackgroundColor(0x33ffffff);//tint color

            //---profile_name_textview ---
            TextView titleView=(TextView) rowView.findViewById(R.id.profile_name_textview);
            titleView.setText(getProfile(position));

            //---profile_description_textview ---
            TextView descriptionView=(TextView) rowView.findViewById(R.id.profile_description_textview);
            // The subtitle is "username@host", read from the profiles file for this row's name.
            descriptionView.setText(getProfileDescription(getProfile(position)));

            //---profile_options_imageview options menu ---
            final ImageView profileOptionsView=(ImageView)rowView.findViewById(R.id.profile_options_imageview);
            profileOptionsView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // position is captured as final, so the menu acts on the name at that position
                    // when the icon is clicked.
                    showPopupMenu(getProfile(position),profileOptionsView);
                }
            });

        }
        catch(Exception e) {
            // Any binding failure is logged and the row is still returned, possibly only partly
            // filled.
            Log.d(getClass().getName(), "Failed to bind row " + position, e);
        }
        return rowView;
    }

    //--- Notes: context for popup show on screen when clicked ---
    private void showPopupMenu(final String profile,ImageView profileOptionsView) {
            PopupMenu popup = new PopupMenu(context, profileOptionsView );
            popup.getMenu().add("Connect");
            popup.getMenu().add("Delete");
            popup.getMenu().add("rename");
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Items are matched by title, ignoring case. The three checks are separate
                    // ifs, and each title matches only one of them.
                    if(item.getTitle().toString().equalsIgnoreCase("Connect")) {

                    }
                    if(item.getTitle().toString().equalsIgnoreCase("Delete")) {
                        //--- Confirm to delete ---
                        new AlertDialog.Builder(context)
                                .setTitle("Delete Profile?")
                                .setMessage("Do you really want to Delete?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The profile is deleted only after the user confirms;
                                        // "no" just dismisses the dialog.
                                        deleteProfile(profile);
                                    }})
                                .setNegativeButton(android.R.string.no, null).show();

                    }
                    if(item.getTitle().toString().equalsIgnoreCase("rename")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Enter new name");
                        // Set up the input
                        final EditText input = new EditText(context);
                        // Specify the type of input expected
                        input.setText(profile+"2");
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        // Set up the buttons
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newProfileName = input.getText().toString();
                                // An empty name, or one already stored as a profile, gets the
                                // toast and leaves the file and the list untouched.
                                if(newProfileName.length()>0 && isValidName(newProfileName))
                                    renameProfile(profile,newProfileName);
                                else
                                    Toast.makeText(context, "Profile name is invalid or already used", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();

                    }

                    return true;
                }
            });

            popup.show();
    }


    private String getProfileDescription(String profile) {
        // Missing keys fall back to "blank", so a new profile with neither key set reads
        // "blank@blank".
        String host=getSFtpProfileKeyValue(profile+"_host","blank");
        String user=getSFtpProfileKeyValue(profile+"_username","blank");
        return user+"@"+host;
    }
    public String getProfile(int position) {
        return profileList.get(position);
    }

    //--- True when the key belongs to the given profile and not to another profile ---
    private static boolean isProfileKey(Properties props, String key, String profile) {
        // Take the profile "home". "profile_home" and "home_port" belong to it, and "work_port"
        // does not. For a profile named "profile", a key "profile_x" whose value is "x" is another
        // profile's entry and is rejected. If a profile "home_lab" also exists, "home_lab_host"
        // starts with "home_" but is rejected by the scan below.
        if(key.equals("profile_"+profile))
            return true;
        if(!key.startsWith(profile+"_"))
            return false;
        //--- The profile entry of another profile ---
        if(key.startsWith("profile_") && key.substring(8).equals(props.getProperty(key)))
            return false;
        //--- A key under a longer profile name belongs to that profile ---
        Enumeration names = props.propertyNames();
        // Each profile entry whose name is longer and begins with "<profile>_" claims every key
        // that starts with its own name plus "_".
        while(names.hasMoreElements()) {
            String other=(String)names.nextElement();
            if(other.startsWith("profile_")) {
                String name=props.getProperty(other);
                if(name!=null && name.length()>profile.length() && name.startsWith(profile+"_") && key.startsWith(name+"_"))
                    return false;
            }
        }
        return true;
    }

    // ### Profile functions ###
    public void deleteProfile(String profile) {
        // ### Load the SSH profiles file ###
        Properties props= UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH,null);

        // ### Remove all entries for the profile ###
        Enumeration enumer = props.propertyNames();
        // Every key that isProfileKey assigns to this profile is removed. The file is saved once
        // afterwards, and the name is then dropped from the list.
        while(enumer.hasMoreElements()) {
            String key=(String)enumer.nextElement();
            // A profile owns the key "profile_<name>" and every key starting with "<name>_" that
            // is not another profile's. For "home" that covers "profile_home", "home_port",
            // "home_host" and so on.
            if(isProfileKey(props,key,profile))
                props.remove(key);
        }
        // ### save to file ###
        UtilityMethods.saveProperties(props,Paths.SSH_PROFILES_FILEPATH,"FTP_Profiles");

        // ### remove from table ###
        remove(profile);

        // ### notify table ###
        notifyDataSetChanged();
    }
    /**
     * No validation is done here; callers check the name first. Each helper call loads and saves
     * the whole file, so this makes three writes. It stores the profile entry, marks the profile
     * as last_profile, and seeds its port with 22.
     */
    public void addNewProfile(String profile) {
        // ### Add to the SSH profiles file ###
        addFtpProfileKeyValue("profile_"+profile,profile);

        // ### Last Selected Profile ###
        addFtpProfileKeyValue("last_profile",profile);

        // ### add default port = 22 ###
        addFtpProfileKeyValue(profile+"_port","22");

        // ### update table ###
        add(profile);

        // ### notify table ###
        notifyDataSetChanged();
    }
    /**
     * Renaming "home" to "work" turns "profile_home=home" into "profile_work=work" and "home_host"
     * into "work_host". Values other than the profile entry are carried over unchanged, and keys
     * that belong to other profiles stay as they are.
     */
    public void renameProfile(String oldProfile,String newProfile) {
        //--- Rename all properties in the SSH profiles file ---
        //--- Load the SSH profiles file ---
        Properties props= UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH,null);

        //--- Rename all properties associated with the old name ---
        Enumeration enumer = props.propertyNames();
        while(enumer.hasMoreElements()) {
            String key=(String)enumer.nextElement();
            String value=props.getProperty(key);
            if(isProfileKey(props,key,oldProfile)) {
                props.remove(key);
                String newKey;
                if(key.equals("profile_"+oldProfile)) {
                    //--- The profile entry holds the profile name as its value ---
                    newKey="profile_"+newProfile;
                    value=newProfile;
                }
                else {
                    // The suffix after the old name is kept and the new name goes in front, so
                    // "home_port" with the new name "work" becomes "work_port".
                    newKey=newProfile+key.substring(oldProfile.length());
                }
                props.setProperty(newKey,value);
                if(!newKey.equals(key))
                    props.remove(key);
            }
        }
        // The file is saved once, after every key has been moved.
        UtilityMethods.saveProperties(props,Paths.SSH_PROFILES_FILEPATH,"FTP_Profiles");

        // ### update table ###
        remove(oldProfile);
        // The new name is appended to the list and not re-sorted here; getSFtpProfileList sorts
        // only when it loads.
        add(newProfile);

        // ### notify table ###
        notifyDataSetChanged();
    }
    /**
     * Returns the values of all "profile_" entries, sorted. createNewFile returns true when it has
     * just created the file; there is then nothing to read and the list stays empty. On an
     * exception the error is logged and whatever was collected so far is returned.
     */
    public static ArrayList<String> getSFtpProfileList() {
        ArrayList<String> list=new ArrayList<String>();
        try {

            //--- Create file if it doesn't exist ---

            if(new File(Paths.SSH_PROFILES_FILEPATH).createNewFile()==false)	{
                //--- Load from properties ---
                Properties props=UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH,null);
                //--- Parse all keys , profile_ found get the profile ---
                Enumeration enumer = props.propertyNames();
                while(enumer.hasMoreElements()) {
                    String key=(String)enumer.nextElement();
                    if(key.startsWith("profile_")) {
                        list.add(props.getProperty(key));
                    }
                }
                //---sort the list ---
                Collections.sort(list);
            }
        }
        catch(Exception e) {
            com.galbelor.engine.utils.Log.debug(e);
        }
        return list;
    }
    /**
     * Returns false only when a stored profile entry exactly matches this name, case included. A
     * newly created file or an exception gives true. Empty names are not checked here, so callers
     * test the length themselves.
     */
    public boolean isValidName(String profile) {
        try {
            //--- Create file if it doesn't exist ---
            if(new File(Paths.SSH_PROFILES_FILEPATH).createNewFile()==false)	{
                //--- Load from properties ---
                Properties props=UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH,null);
                //--- Parse all keys , profile_ found get the profile ---
                Enumeration enumer = props.propertyNames();
                while(enumer.hasMoreElements()) {
                    String key=(String)enumer.nextElement();
                    if(key.startsWith("profile_")) {
                        String value=props.getProperty(key);
                        if(value.equals(profile))
                            return false;//--- profile in use ---
                    }
                }
                return true;
            }
        }
        catch(Exception e) {
            com.galbelor.engine.utils.Log.debug(e);
        }
        return true;
    }

    // ### SSH profiles file ###
    public static void addFtpProfileKeyValue(String key,String value) {
        try {
            //--- Load from properties ---
            Properties props=UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH,null);
            //--- Add the store value to props ---
            props.put(key,value);					//--- Save props to text file ---
            UtilityMethods.saveProperties(props,Paths.SSH_PROFILES_FILEPATH,"FTP_Profiles");
        }
        catch(Exception e) {
            com.galbelor.engine.utils.Log.debug(e);
        }
    }
    /**
     * A missing key gives defaultValue, but an exception while loading gives "" rather than the
     * default.
     */
    public static String getSFtpProfileKeyValue(String key,String defaultValue) {
        try {
            //--- Load from properties ---
            Properties props=UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH,null);
            return props.getProperty(key,defaultValue);
        }
        catch(Exception e) {
            com.galbelor.engine.utils.Log.debug(e);
        }
        return "";
    }
}
