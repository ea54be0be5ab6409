/*
 * Shows and saves one FTP profile's FTPS options under profile-prefixed keys kept by
 * FtpCommonsProfilesListAdapter. onCreateView fills every widget through the helpers getCheck,
 * getText, getPasswordText and getSpinner, each of which reads profile + key through get. save
 * writes all twelve values back through put in one pass. The two store passwords go through
 * PasswordEncDec: they are encrypted on save and decoded for display when they carry the "***"
 * prefix.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.FileChooser;

/**
 * Edits the FTPS settings FtpConnect reads for one profile: whether and how SSL/TLS is used, the
 * client certificate key store and the server certificate trust store. The store passwords are
 * kept encrypted; the client key password is stored as typed, as FtpConnect reads it.
 */
public class FtpCommonsProfilesSslTabFragment extends Fragment {
    /**
     * Bundle key shared by newInstance and onCreate for the profile name.
     */
    private static final String profileKey = "profile";
    private OnFragmentInteractionListener mListener;
    /**
     * Empty until the arguments supply a name, and save refuses while it is empty.
     */
    private String profile = "";
    private CheckBox useSslCheck;
    private Spinner sslTypeCombo;
    private CheckBox useClientCertCheck;
    private EditText keystoreFileText;
    private EditText keystorePasswordText;
    private Spinner keystoreTypeCombo;
    private EditText clientKeyAliasText;
    private EditText clientKeyPasswordText;
    private CheckBox useServerCertCheck;
    private EditText truststoreFileText;
    private EditText truststorePasswordText;
    private Spinner truststoreTypeCombo;

    /**
     * Spinner order of the four protocol choices. getSpinner selects whichever entry matches the
     * stored text.
     */
    private String[] sslTypeItems = new String[]{ FtpConnect.explicitTLSKey, FtpConnect.implicitTLSKey, FtpConnect.explicitSSLKey, FtpConnect.implicitSSLKey };
    /**
     * Both store spinners offer these two types.
     */
    private String[] storeTypeItems = new String[]{ FtpConnect.typeJKSKey, FtpConnect.typePKCS12Key };

    public static FtpCommonsProfilesSslTabFragment newInstance( String profile ) {
        FtpCommonsProfilesSslTabFragment fragment = new FtpCommonsProfilesSslTabFragment();
        Bundle args = new Bundle();
        args.putString( profileKey, profile );
        fragment.setArguments(args);
        return fragment;
    }

    public FtpCommonsProfilesSslTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the public constructor is used directly, which leaves
        // profile empty.
        if ( getArguments() != null ) {
            profile = getArguments().getString( profileKey );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mods_ftp_commons_profiles_ssl_tab_fragment, container, false);

        useSslCheck = getCheck( view, R.id.use_ssl_check, FtpConnect.useSSLKey );
        sslTypeCombo = getSpinner( view, R.id.ssl_type_combo, sslTypeItems, FtpConnect.sslTypeKey );

        useClientCertCheck = getCheck( view, R.id.use_client_cert_check, FtpConnect.useClientCertKey );
        keystoreFileText = getText( view, R.id.keystore_filepath_text, FtpConnect.keystoreFilepathKey );
        new CommonWidgets().setEditTextPath( getActivity(), keystoreFileText, ( ImageView ) view.findViewById( R.id.keystore_path_button ), FileChooser.FILES_ONLY );
        // The password is shown in clear text after decoding, and save encrypts whatever the field
        // holds.
        keystorePasswordText = getPasswordText( view, R.id.keystore_password_text, FtpConnect.keystorePasswordKey );
        keystoreTypeCombo = getSpinner( view, R.id.keystore_type_combo, storeTypeItems, FtpConnect.keystoreTypeKey );
        clientKeyAliasText = getText( view, R.id.client_key_alias_text, FtpConnect.clientKeyAliasKey );
        clientKeyPasswordText = getText( view, R.id.client_key_password_text, FtpConnect.clientKeyPasswordKey );

        // The trust store group mirrors the key store group above, each with its own keys.
        useServerCertCheck = getCheck( view, R.id.use_server_cert_check, FtpConnect.useServerCertKey );
        truststoreFileText = getText( view, R.id.truststore_filepath_text, FtpConnect.truststoreFilepathKey );
        new CommonWidgets().setEditTextPath( getActivity(), truststoreFileText, ( ImageView ) view.findViewById( R.id.truststore_path_button ), FileChooser.FILES_ONLY );
        truststorePasswordText = getPasswordText( view, R.id.truststore_password_text, FtpConnect.truststorePasswordKey );
        truststoreTypeCombo = getSpinner( view, R.id.truststore_type_combo, storeTypeItems, FtpConnect.truststoreTypeKey );

        ImageView saveButton = ( ImageView ) view.findViewById( R.id.mods_ftp_commons_profiles_ssl_tab_save_button );
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        save();
                    }
                }
        );
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener, otherwise attaching
            // fails with a ClassCastException.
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
        if ( profile.length() == 0 ) {
            Toast.makeText(getActivity(), "Please click on new profile button and enter profile name", Toast.LENGTH_LONG).show();
            return;
        }

        // Every save rewrites all twelve keys, including those under unchecked sections, so their
        // values are kept for later. Booleans are stored as "true" or "false", which getCheck
        // parses back.
        put( FtpConnect.useSSLKey, Boolean.toString( useSslCheck.isChecked() ) );
        put( FtpConnect.sslTypeKey, sslTypeCombo.getSelectedItem().toString() );
        put( FtpConnect.useClientCertKey, Boolean.toString( useClientCertCheck.isChecked() ) );
        put( FtpConnect.keystoreFilepathKey, keystoreFileText.getText().toString() );
        put( FtpConnect.keystorePasswordKey, PasswordEncDec.encryptPassword( keystorePasswordText.getText().toString() ) );
        put( FtpConnect.keystoreTypeKey, keystoreTypeCombo.getSelectedItem().toString() );
        put( FtpConnect.clientKeyAliasKey, clientKeyAliasText.getText().toString() );
        put( FtpConnect.clientKeyPasswordKey, clientKeyPasswordText.getText().toString() );
        put( FtpConnect.useServerCertKey, Boolean.toString( useServerCertCheck.isChecked() ) );
        put( FtpConnect.truststoreFilepathKey, truststoreFileText.getText().toString() );
        put( FtpConnect.truststorePasswordKey, PasswordEncDec.encryptPassword( truststorePasswordText.getText().toString() ) );
        put( FtpConnect.truststoreTypeKey, truststoreTypeCombo.getSelectedItem().toString() );

        Toast.makeText(getActivity(), "saved", Toast.LENGTH_SHORT).show();
    }

    // Values are read with FtpConnect's defaults: SSL off, explicit TLS and JKS stores.
    private String get( String key ) {
        // A missing key reads as an empty string, which leaves checkboxes unchecked and text
        // fields blank.
        return FtpCommonsProfilesListAdapter.getFtpProfileKeyValue( profile + key, "" );
    }

    /**
     * Counterpart of get: stores the value under profile + key through
     * FtpCommonsProfilesListAdapter.
     */
    private void put( String key, String value ) {
        FtpCommonsProfilesListAdapter.addFtpProfileKeyValue( profile + key, value );
    }

    private CheckBox getCheck( View view, int id, String key ) {
        CheckBox check = ( CheckBox ) view.findViewById( id );
        // Boolean.parseBoolean is true only for "true" in any letter case. A missing or any other
        // value leaves the box unchecked.
        check.setChecked( Boolean.parseBoolean( get( key ) ) );
        return check;
    }

    private EditText getText( View view, int id, String key ) {
        EditText text = ( EditText ) view.findViewById( id );
        text.setText( get( key ) );
        return text;
    }

    /**
     * Stored values starting with "***" are decoded for display.
     */
    private EditText getPasswordText( View view, int id, String key ) {
        EditText text = ( EditText ) view.findViewById( id );
        String password = get( key );
        // Only prefixed values are decoded; any other stored text is displayed unchanged.
        if ( password.startsWith( "***" ) ) {
            password = PasswordEncDec.decodePassword( password );
        }
        text.setText( password );
        return text;
    }

    /**
     * An absent or unknown value selects the first item, which is FtpConnect's default.
     */
    private Spinner getSpinner( View view, int id, String[] items, String key ) {
        Spinner spinner = ( Spinner ) view.findViewById( id );
        ArrayAdapter<String> array = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items );
        array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter( array );
        // The stored text is matched against the items to choose the spinner position.
        spinner.setSelection( new CommonWidgets().getIndex( spinner, get( key ) ) );
        return spinner;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
