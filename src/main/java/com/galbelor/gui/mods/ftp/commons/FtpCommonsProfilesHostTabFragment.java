/*
 * Edits the host settings of one FTP profile, stored as "<profile>_<field>" entries in the shared
 * profiles file that FtpCommonsProfilesListAdapter reads and writes. newInstance puts the profile
 * name into the arguments and onCreate copies it into the profile field. onCreateView then fills
 * the text fields and spinners from the stored values and wires the save button. save writes every
 * field back, encrypting the password and storing the list style as a message key rather than its
 * label, then refreshes the list screen's static adapter if it exists. The attaching activity has
 * to implement OnFragmentInteractionListener.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpDirectoryListParser;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public class FtpCommonsProfilesHostTabFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the profile name and onCreate reads it back.
     */
    private static final String profileKey = "profile";
    private OnFragmentInteractionListener mListener;
    /**
     * Stays empty when the fragment has no arguments; save refuses to write while it is empty.
     */
    private String profile = "";
    private EditText hostText;
    private EditText portText;
    private EditText userText;
    private EditText passwordText;
    private EditText accountText;
    private EditText locDirText;
    private EditText remDirText;
    private Spinner firewallCombo;
    private Spinner serverTypeCombo;
    private Spinner listStyleCombo;
    private Spinner passiveCombo;

    /**
     * Localized labels for the list-style spinner; onCreateView maps the stored key to its label
     * with Messages.getString, and save maps the label back with Messages.getKey.
     */
    private String[] listStyleItems = new String[]{ Messages.getString( FtpDirectoryListParser.FULL_LISTING ), Messages.getString( FtpDirectoryListParser.NAMES_ONLY_LISTING ) } ;
    /**
     * The chosen text itself is stored, so a saved value is reselected only if it matches one of
     * these entries, ignoring case.
     */
    private String[] serverTypeItems = new String[]{ "UNIX", "WINDOWS", "VMS", "MVS", "OS/2", "OS/400", "AS/400", "NETWARE", "TYPE: L8" };
    private String[] passiveItems = new String[]{ "PASSIVE", "ACTIVE", "EPSV" };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param profile the profile name
     * @return A new instance of fragment FtpCommonsProfilesHostTabFragment.
     */
    public static FtpCommonsProfilesHostTabFragment newInstance( String profile ) {
        FtpCommonsProfilesHostTabFragment fragment = new FtpCommonsProfilesHostTabFragment();
        Bundle args = new Bundle();
        args.putString( profileKey, profile );
        fragment.setArguments(args);
        return fragment;
    }

    public FtpCommonsProfilesHostTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null ) {
            profile = getArguments().getString( profileKey );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mods_ftp_commons_profiles_host_tab_fragment, container, false);

        hostText = ( EditText ) view.findViewById(R.id.host_text );
        // Every key is the profile name plus a field suffix, e.g. profile "work" reads
        // "work_host", "work_port" and so on.
        hostText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_host", "" ) );

        portText = ( EditText ) view.findViewById(R.id.port_text);
        // A profile with no stored port shows "21".
        portText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_port", "21" ) );

        userText = ( EditText ) view.findViewById(R.id.user_text );
        userText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_username", "" ) );

        passwordText = ( EditText ) view.findViewById(R.id.password_text);
        String password = FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_password", "" );
        // Only values that start with "***" are passed to decodePassword; any other stored value
        // is shown unchanged.
        if ( password.startsWith( "***" ) ) {
            password = PasswordEncDec.decodePassword( password );
        }
        passwordText.setText( password );

        accountText = ( EditText ) view.findViewById(R.id.account_text );
        accountText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_account", "" ) );

        locDirText = ( EditText ) view.findViewById(R.id.loc_dir_text);
        locDirText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_locDir", "" ) );

        remDirText = ( EditText ) view.findViewById(R.id.rem_dir_text);
        remDirText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_remDir", "" ) );

        firewallCombo = ( Spinner ) view.findViewById(R.id.firewall_combo);
        // The options come from the firewall profiles file, with "none" put first by
        // getFtpFireProfileList.
        ArrayAdapter<String> firewallArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getFtpFireProfileList());
        firewallArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        firewallCombo.setAdapter(firewallArray);
        // An unknown or missing firewall name makes getIndex return 0, which is the "none" entry.
        firewallCombo.setSelection( getIndex( firewallCombo,  FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_firewall", "none" ) ) );


        serverTypeCombo = ( Spinner ) view.findViewById(R.id.server_type_combo);
        ArrayAdapter<String> serverTypeArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, serverTypeItems);
        serverTypeArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverTypeCombo.setAdapter(serverTypeArray);
        // With no stored type, the empty default matches nothing, so index 0 ("UNIX") is selected.
        serverTypeCombo.setSelection( getIndex( serverTypeCombo,  FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_serverType", "" ) ) );


        listStyleCombo = ( Spinner ) view.findViewById(R.id.list_style_combo);
        ArrayAdapter<String> listStyleArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listStyleItems );
        listStyleArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listStyleCombo.setAdapter(listStyleArray);
        // The stored value is a message key, translated to its current label before it is matched
        // against the spinner items.
        listStyleCombo.setSelection( getIndex( listStyleCombo, Messages.getString( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_listStyle", "" ) ) ) );


        passiveCombo = ( Spinner ) view.findViewById(R.id.passive_combo);
        ArrayAdapter<String> passiveArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, passiveItems );
        passiveArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        passiveCombo.setAdapter(passiveArray);
        // With no stored mode, index 0 ("PASSIVE") is selected.
        passiveCombo.setSelection( getIndex( passiveCombo, FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + "_passive", "" ) ) );


        ImageView saveButton = ( ImageView ) view.findViewById( R.id.mods_ftp_commons_profiles_host_tab_save_button );
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        save();
                    }
                }
        );
        return view;
    }

    /**
     * Forwards to the host activity only while it is attached; after onDetach the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for an activity that does not implement the interface, and the
            // rethrown exception names that activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps onButtonPressed from reaching an activity that is no longer
        // attached.
        mListener = null;
    }

    /**
     * Each addFtpProfileKeyValue call loads, updates and saves the whole profiles file, so one
     * save performs eleven separate read-write cycles in this order. A failing write is only
     * logged there, and the "saved" toast still appears.
     */
    public void save() {

        // An empty name means no profile was chosen or created, so nothing is written.
        if ( profile.length() == 0 ) {
            Toast.makeText(getActivity(), "Please click on new profile button and enter profile name", Toast.LENGTH_LONG).show();
            return;
        }

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_host", hostText.getText().toString() );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_port", portText.getText().toString() );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_username", userText.getText().toString() );

        String value = passwordText.getText().toString();
        // The plain text from the field is never stored; only the result of encryptPassword is
        // written.
        value = PasswordEncDec.encryptPassword( value );
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_password", value );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_account", accountText.getText().toString() );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_locDir", locDirText.getText().toString() );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_remDir", remDirText.getText().toString() );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_firewall", firewallCombo.getSelectedItem().toString() );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_serverType", serverTypeCombo.getSelectedItem().toString() );

        // Storing the message key rather than the visible label keeps the saved value independent
        // of the label text that onCreateView shows.
        String listStyle = Messages.getKey( listStyleCombo.getSelectedItem().toString() );
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_listStyle", listStyle );

        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + "_passive", passiveCombo.getSelectedItem().toString() );

        // This refreshes the list rows, whose description is built from the stored user and host.
        // It uses the static adapter set in FtpCommonsProfilesListActivity.onCreate, which is null
        // while that screen does not exist.
        if ( FtpCommonsProfilesListActivity.adapter != null ) {
            FtpCommonsProfilesListActivity.adapter.notifyDataSetChanged();
        }

        Toast.makeText(getActivity(), "saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Scans the spinner's items in order and returns the first one whose text equals value,
     * ignoring case. For example, "epsv" against the passive items gives 2. With no match, or no
     * items, it returns 0.
     */
    private int getIndex( Spinner spinner, String value ) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if ( spinner.getItemAtPosition(i).toString().equalsIgnoreCase( value ) ) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Collects firewall profile names, taken as the values of "profile_" keys in the firewall
     * profiles file, sorts them, and puts "none" at the front.
     */
    public static ArrayList<String> getFtpFireProfileList() {
        ArrayList<String> list = new ArrayList<String>();

        try {
            UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
            File file = new File(Paths.FTP_FIREWALL_PROFILES_FILEPATH);
            // createNewFile returns true only when the file did not exist and was just created, so
            // there are no profiles to read and the list is just "none".
            if (file.createNewFile()) {
                list.add("none");
            }
            else {
                Properties fireProps = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
                Enumeration<?> enumer = fireProps.propertyNames();
                while (enumer.hasMoreElements()) {
                    String key = (String) enumer.nextElement();
                    if (key.startsWith("profile_")) {
                        list.add(fireProps.getProperty(key));
                    }
                }
                // Sorting before inserting "none" keeps it at index 0 as the default choice, e.g.
                // names "b" and "a" give ["none", "a", "b"].
                Collections.sort(list);
                list.add(0, "none");
            }
        }
        catch (Exception e) {
            // An exception is logged and the list built so far is returned, which can be empty.
            Log.debug(e);
        }

        return list;
    }

    /**
     * Implemented by the activity this fragment is attached to; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
