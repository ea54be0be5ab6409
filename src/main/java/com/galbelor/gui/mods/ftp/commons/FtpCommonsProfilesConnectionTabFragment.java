/*
 * A tab fragment that shows and saves one FTP profile's connection values. newInstance puts the
 * profile name into the arguments bundle, and onCreate reads it back. onCreateView then fills each
 * widget from FtpCommonsProfilesListAdapter, supplying a default when a key is missing. The save
 * icon calls save, which writes the three values back through the same adapter under
 * profile-prefixed keys.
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
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.gui.utils.CommonWidgets;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Edits the connection settings FtpConnect reads for one profile: timeout (seconds), control
 * encoding and startup command, stored as "<profile>_timeout", "<profile>_encoding" and
 * "<profile>_startupCommand".
 */
public class FtpCommonsProfilesConnectionTabFragment extends Fragment {
    /**
     * Bundle key for the profile name, shared by newInstance and onCreate.
     */
    private static final String profileKey = "profile";
    private OnFragmentInteractionListener mListener;
    /**
     * Stays empty when the fragment has no arguments, and save refuses to write while it is empty.
     */
    private String profile = "";
    private EditText timeoutText;
    private Spinner encodingCombo;
    private EditText startupCommandText;

    /**
     * Fragment arguments are kept when the system re-creates the fragment through the empty
     * constructor, so the profile name survives that.
     */
    public static FtpCommonsProfilesConnectionTabFragment newInstance( String profile ) {
        FtpCommonsProfilesConnectionTabFragment fragment = new FtpCommonsProfilesConnectionTabFragment();
        Bundle args = new Bundle();
        args.putString( profileKey, profile );
        fragment.setArguments(args);
        return fragment;
    }

    public FtpCommonsProfilesConnectionTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the public constructor is used without newInstance.
        if ( getArguments() != null ) {
            profile = getArguments().getString( profileKey );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mods_ftp_commons_profiles_connection_tab_fragment, container, false);

        timeoutText = ( EditText ) view.findViewById( R.id.timeout_text );
        // A profile with no stored timeout shows 65.
        timeoutText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + FtpConnect.timeoutKey, "65" ) );

        // DEFAULT_ENCODING keeps the FTP library's own control encoding.
        ArrayList<String> encodingItems = new ArrayList<String>( Charset.availableCharsets().keySet() );
        // Charset.availableCharsets gives its names sorted. Inserting at index 0 puts
        // DEFAULT_ENCODING ahead of them as the first choice.
        encodingItems.add( 0, FtpConnect.DEFAULT_ENCODING );
        encodingCombo = ( Spinner ) view.findViewById( R.id.encoding_combo );
        ArrayAdapter<String> encodingArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, encodingItems );
        encodingArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encodingCombo.setAdapter( encodingArray );
        // The stored encoding, or DEFAULT_ENCODING when it is absent, selects the spinner item
        // with the same text.
        encodingCombo.setSelection( new CommonWidgets().getIndex( encodingCombo, FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + FtpConnect.encodingKey, FtpConnect.DEFAULT_ENCODING ) ) );

        startupCommandText = ( EditText ) view.findViewById( R.id.startup_command_text );
        startupCommandText.setText( FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + FtpConnect.startupCommandKey, "" ) );

        ImageView saveButton = ( ImageView ) view.findViewById( R.id.mods_ftp_commons_profiles_connection_tab_save_button );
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
     * The host activity must implement OnFragmentInteractionListener. Any other host fails here
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void save() {
        // With an empty name, profile + key would be the bare suffix, so saving is refused with a
        // hint instead.
        if ( profile.length() == 0 ) {
            Toast.makeText(getActivity(), "Please click on new profile button and enter profile name", Toast.LENGTH_LONG).show();
            return;
        }

        // Each value is stored under profile + key exactly as typed or selected.
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + FtpConnect.timeoutKey, timeoutText.getText().toString() );
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + FtpConnect.encodingKey, encodingCombo.getSelectedItem().toString() );
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + FtpConnect.startupCommandKey, startupCommandText.getText().toString() );

        Toast.makeText(getActivity(), "saved", Toast.LENGTH_SHORT).show();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
