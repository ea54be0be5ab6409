/*
 * Lists FTP profile names and keeps them in step with the properties file at
 * Paths.FTP_PROFILES_FILEPATH. A profile is registered by a "profile_<name>" entry whose value is
 * the name, and its settings live under "<name>_<field>" keys; "last_profile" records the most
 * recently created one. The static helpers load the whole file on every call and save it after
 * every change, with no caching, so each reader sees the last saved state. Rows show the name and
 * "user@host", and each row's menu deletes or renames a profile by rewriting the file and then
 * updating the adapter's own list.
 */
package com.galbelor.gui.mods.ftp.commons;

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

public class FtpCommonsProfilesListAdapter extends ArrayAdapter< String > {

    /**
     * The activity whose inflater builds the rows and on which the popup menu and dialogs are
     * shown.
     */
    private final Activity context;
    /**
     * The same list object passed to super, so add and remove, which change that list, are
     * reflected in getProfile.
     */
    private ArrayList< String > profileList;

    public FtpCommonsProfilesListAdapter(Activity context, ArrayList< String > profiles ) {
        super(context, R.layout.mods_ftp_commons_profiles_list_row, profiles );
        this.profileList = profiles;
        this.context = context;
    }

    //================================ getView =======================================================
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.mods_ftp_commons_profiles_list_row, null);

        try {
            //------------------------- rowLayout --------------------------------------------
            ViewGroup rowLayout = ( ViewGroup ) rowView.findViewById( R.id.mods_ftp_commons_profiles_list_rowlayout );
            // Even positions get a translucent white background, giving alternating row stripes.
            if (position % 2 == 0) {
                rowLayout.setBackgroundColor(0x33FFFFFF);
            }

            //------------------------- siteNameTextView  --------------------------------------
            TextView siteNameTextView = (TextView) rowView.findViewById(R.id.profile_name_textview);
            siteNameTextView.setText( getProfile( position ) );

            //------------------------- siteDescriptionTextView  --------------------------------------
            TextView siteDescriptionTextView = ( TextView ) rowView.findViewById(R.id.profile_description_textview);
            // The description is read from the file each time a row is drawn, so
            // notifyDataSetChanged after a save shows the new user and host.
            siteDescriptionTextView.setText( getProfileDescription( getProfile( position )) );

            //------------------------- overflow dropdown ---------------------------------------------
            ImageView profileOptionsImageView = ( ImageView ) rowView.findViewById( R.id.profile_options_imageview );
            // position is captured by the listener, so the menu acts on the name at that index
            // when clicked.
            profileOptionsImageView.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            showPopupMenu( getProfile( position ), profileOptionsImageView );
                        }
                    }
            );

        } catch (Exception e) {
            // Any failure while filling the row is logged with the class name and the method of
            // the top stack frame. The row is still returned with whatever was already set.
            Log.d( this.getClass().getName() + " - " + e.getStackTrace()[ 0 ].getMethodName(), String.valueOf( e.getMessage() ) );
        }

        return rowView;
    }

    //=============================== getProfileDescription ==========================================
    private String getProfileDescription( String profileName ) {

        // A missing host or user shows as "blank", e.g. a new profile reads "blank@blank".
        String host = getFtpProfileKeyValue( profileName + "_host", "blank" );
        String user = getFtpProfileKeyValue( profileName + "_username", "blank" );
        return user + "@" + host;
    }
    //=============================== showPopupMenu ==================================================
    private void showPopupMenu( final String profile, ImageView profileOptionsImageView ) {

        // The menu items carry no ids; the listener tells them apart by title, ignoring case.
        PopupMenu popup = new PopupMenu( context,  profileOptionsImageView );
        popup.getMenu().add( "Connect" );
        popup.getMenu().add( "Delete" );
        popup.getMenu().add( "rename" );

        popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if ( item.getTitle().toString().equalsIgnoreCase( "Connect" ) ) {
                }

                if ( item.getTitle().toString().equalsIgnoreCase( "Delete" ) ) {
                    // Deletion runs only after the user confirms.
                    new AlertDialog.Builder( context )
                            .setTitle( "Delete Profile?" )
                            .setMessage( "Do you really want to Delete?" )
                            .setIcon( android.R.drawable.ic_dialog_alert )
                            .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteProfile( profile );
                                }
                            })
                            .setNegativeButton( android.R.string.no, null )
                            .show();
                }

                if ( item.getTitle().toString().equalsIgnoreCase( "rename" ) ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( context );
                    builder.setTitle("Enter new name");

                    final EditText input = new EditText( context );
                    // The suggested name appends "2", e.g. "work" becomes "work2".
                    input.setText( profile + "2" );
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newProfileName = input.getText().toString();
                            renameProfile( profile, newProfileName );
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

                // Returning true marks every item click as handled.
                return true;
            }
        } );
        popup.show();
    }

    public String getProfile( int position ) {
        return profileList.get( position );
    }

    public void deleteProfile( String selectedProfileName ) {

        // A profile owns its list entry "profile_<name>" and the keys starting with "<name>_" that
        // belong to no longer profile name (see isKeyOfProfile). All of them are removed.
        Properties props = UtilityMethods.loadProperties( Paths.FTP_PROFILES_FILEPATH, null );
        // The ownership test looks at the names of the other registered profiles, so the keys of a
        // profile whose name extends this one are kept.
        Enumeration<?> enumer = props.propertyNames();
        while ( enumer.hasMoreElements() ) {
            String key = ( String ) enumer.nextElement();
            if ( isKeyOfProfile( props, selectedProfileName, key ) ) {
                props.remove(key);
            }
        }

        // The file is written first; then the name is dropped from the adapter's list and the rows
        // are redrawn.
        UtilityMethods.saveProperties( props, Paths.FTP_PROFILES_FILEPATH, "FTP_Profiles" );

        remove( selectedProfileName );
        notifyDataSetChanged();
    }

    /**
     * Registers the name, records it as last_profile and gives it port "21", each through a
     * separate load and save of the file. The name is appended at the end of the list and stays
     * unsorted until getFtpProfileList rebuilds it.
     */
    public void addNewProfile( String profileName ) {

        addFtpProfileKeyValue( "profile_" + profileName, profileName );
        addFtpProfileKeyValue( "last_profile", profileName );
        addFtpProfileKeyValue( profileName + "_port", "21" );

        add( profileName );
        notifyDataSetChanged();
    }

    public void renameProfile( String oldProfile, String newProfile ) {

        // Rejects an empty name or one already registered; isValidName checks no characters beyond
        // that.
        if ( newProfile.isEmpty() || !isValidName( newProfile ) ) {
            Toast.makeText( context, "Profile name is invalid or already used", Toast.LENGTH_SHORT ).show();
            return;
        }

        Properties props = UtilityMethods.loadProperties( Paths.FTP_PROFILES_FILEPATH, null );
        Enumeration<?> enumer = props.propertyNames();
        while ( enumer.hasMoreElements() ) {
            String key = ( String ) enumer.nextElement();
            // The value is read before the key is removed so that it can be written under the new
            // key.
            String value = props.getProperty(key);
            if ( isKeyOfProfile( props, oldProfile, key ) ) {
                props.remove( key );
                // Only the profile prefix of the key is renamed; the list entry also gets the new name as its value
                String newKey;
                if ( key.equals( "profile_" + oldProfile ) ) {
                    newKey = "profile_" + newProfile;
                    value = newProfile;
                } else {
                    // The part after the old name is kept, e.g. renaming "work" to "home" turns
                    // "work_host" into "home_host".
                    newKey = newProfile + key.substring( oldProfile.length() );
                }
                props.setProperty( newKey, value );
                props.remove( key );
            }
        }

        UtilityMethods.saveProperties( props, Paths.FTP_PROFILES_FILEPATH, "FTP_Profiles" );

        // The new name is appended at the end of the list rather than taking the old position.
        remove(oldProfile);
        add(newProfile);
        notifyDataSetChanged();
    }

    /**
     * Decides whether a key belongs to profile: either its own list entry, or a "<profile>_"
     * setting key that none of the following rules gives away.
     */
    private static boolean isKeyOfProfile( Properties props, String profile, String key ) {
        if ( key.equals( "profile_" + profile ) ) return true;
        // Keys outside the "<profile>_" prefix are never owned, and "last_profile" is excluded so
        // that a profile named "last" does not claim it.
        if ( !key.startsWith( profile + "_" ) || key.equals( "last_profile" ) ) return false;
        // A key that is some profile's list entry (its suffix after "profile_" equals its value)
        // is not a setting. For example, for a profile named "profile", the entry "profile_ftp" =
        // "ftp" belongs to "ftp".
        if ( key.startsWith( "profile_" ) && key.substring( "profile_".length() ).equals( props.getProperty( key ) ) ) return false;
        // When a longer registered name also prefixes the key, the key belongs to that profile.
        // For example, with profiles "a" and "a_b", key "a_b_host" starts with "a_" but is kept
        // for "a_b".
        for ( String name : props.stringPropertyNames() ) {
            if ( name.startsWith( "profile_" ) ) {
                String other = props.getProperty( name );
                if ( other != null && other.length() > profile.length() && key.startsWith( other + "_" ) ) return false;
            }
        }
        return true;
    }

    /**
     * Returns the sorted values of all "profile_" keys; a file that did not exist is created and
     * gives an empty list.
     */
    public static ArrayList< String > getFtpProfileList() {

        ArrayList< String > list = new ArrayList< String >();

        try {
            File file = new File( Paths.FTP_PROFILES_FILEPATH );
            // createNewFile is true only when the file was missing and has just been made, in
            // which case there is nothing to read.
            if ( !file.createNewFile() ) {
                Properties props = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH, null);
                Enumeration<?> enumer = props.propertyNames();
                while (enumer.hasMoreElements()) {
                    String key = (String) enumer.nextElement();
                    if (key.startsWith("profile_")) {
                        list.add(props.getProperty(key));
                    }
                }
                Collections.sort(list);
            }
        }
        catch ( Exception e ) {
            // An exception is logged and the list built so far is returned.
            com.galbelor.engine.utils.Log.debug ( e );
        }

        return list;
    }

    /**
     * A name is valid unless it equals, case-sensitively, the value of some "profile_" key. A
     * newly created file or an exception leaves the result true.
     */
    public boolean isValidName( String name ) {

        boolean returnValue = true;

        try {
            File file = new File( Paths.FTP_PROFILES_FILEPATH );
            if ( !file.createNewFile() ) {
                Properties props = UtilityMethods.loadProperties( Paths.FTP_PROFILES_FILEPATH, null );
                Enumeration<?> enumer = props.propertyNames();
                while ( enumer.hasMoreElements() ) {
                    String key = ( String ) enumer.nextElement();
                    if ( key.startsWith( "profile_" ) ) {
                        String value = props.getProperty(key);
                        if ( value.equals( name ) ) {
                            returnValue = false;
                            break;
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            com.galbelor.engine.utils.Log.debug ( e );
        }

        return returnValue;
    }

    /**
     * Loads the whole file, sets or overwrites the key, and saves the file again. A failure is
     * only logged, so callers are not told that the value was lost.
     */
    public static void addFtpProfileKeyValue( String key, String value ) {

        try {
            Properties props = UtilityMethods.loadProperties( Paths.FTP_PROFILES_FILEPATH, null );
            props.put( key, value );
            UtilityMethods.saveProperties(props, Paths.FTP_PROFILES_FILEPATH, "FTP_Profiles");
        }
        catch ( Exception e ) {
            com.galbelor.engine.utils.Log.debug ( e );
        }
    }
    /**
     * Returns defaultValue when the key is absent, but an empty string if loading the file throws;
     * the port field, for example, would then show "" rather than "21".
     */
    public static String getFtpProfileKeyValue( String key, String defaultValue ) {

        String returnValue = "";
        try {
            Properties props = UtilityMethods.loadProperties( Paths.FTP_PROFILES_FILEPATH, null );
            returnValue = props.getProperty( key, defaultValue );
        }
        catch ( Exception e ) {
            com.galbelor.engine.utils.Log.debug ( e );
        }

        return returnValue;
    }

}
