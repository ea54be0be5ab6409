/*
 * Builds the connection tab of one SFTP profile and saves it. The profile name arrives through
 * newInstance's arguments and is read in onCreate; onCreateView then fills each widget from the
 * value stored under profile + key, and save writes every widget back under the same composite
 * keys. Reads and writes go through the static getSFtpProfileKeyValue and addFtpProfileKeyValue of
 * SFtpMaverickProfilesListAdapter, the only state shared with other classes. save needs
 * onCreateView to have run first, since it reads the widget fields that method assigns.
 */
package com.galbelor.gui.mods.sftp.maverick;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.mods.sftp.maverick.SSH2Connect;
import com.galbelor.gui.utils.CommonWidgets;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the connection settings SSH2Connect and the SFTP tasks read for one profile: protocol
 * context, whether the library defaults are kept, the preferred algorithms, channel limit, packet
 * length and file name encoding. Every save writes all of them, so "_sshContext" is always there
 * when "_sshDefaults" is.
 */
public class SFtpMaverickProfilesConnectionTabFragment extends Fragment {
    /**
     * Bundle key used only by newInstance and onCreate; it differs from the "profileKey" argument
     * the detail fragment reads for itself.
     */
    private static final String profileKey = "profile";
    private OnFragmentInteractionListener mListener;
    /**
     * Stays empty when onCreate finds no arguments; save then refuses to write, and get would read
     * the bare setting keys.
     */
    private String profile = "";
    private Spinner sshContextCombo, cipherCombo, compressionCombo, macCombo, publicKeyCombo, keyExchangeCombo, encodingCombo;
    private CheckBox defaultsCheck;
    private EditText channelLimitText, packetLengthText;

    /**
     * The profile goes into the arguments bundle rather than a field, so the framework hands it
     * back to onCreate when it recreates the fragment.
     */
    public static SFtpMaverickProfilesConnectionTabFragment newInstance(String profile) {
        SFtpMaverickProfilesConnectionTabFragment fragment = new SFtpMaverickProfilesConnectionTabFragment();
        Bundle args = new Bundle();
        args.putString(profileKey, profile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so it has to
     * stay.
     */
    public SFtpMaverickProfilesConnectionTabFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            profile = getArguments().getString(profileKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mods_sftp_maverick_profiles_connection_tab_fragment, container, false);

        // The items are the SSH2Connect constants themselves, so the stored value is the
        // constant's text and getSpinner can match it again on the next load.
        sshContextCombo = getSpinner(view, R.id.ssh_context_combo, new String[]{SSH2Connect.SSH2, SSH2Connect.SSH1}, SSH2Connect.sshContextKey);

        // Only "false" makes SSH2Connect apply the values below; the library defaults are kept
        // otherwise.
        defaultsCheck = (CheckBox) view.findViewById(R.id.use_defaults_check);
        // A missing key reads as "true" and leaves the box checked; a stored "false" clears it,
        // and save writes "false" back only while the box stays cleared.
        defaultsCheck.setChecked(!get(SSH2Connect.defaultsKey, "true").equals("false"));

        // For each algorithm spinner, the first item is what a new profile shows and later saves,
        // because no stored text matches yet.
        cipherCombo = getSpinner(view, R.id.cipher_combo, new String[]{SSH2Connect.CIPHER_TRIPLEDES_CBC, SSH2Connect.CIPHER_BLOWFISH_CBC}, SSH2Connect.cipherKey);
        compressionCombo = getSpinner(view, R.id.compression_combo, new String[]{SSH2Connect.COMPRESSION_NONE, SSH2Connect.COMPRESSION_ZLIB}, SSH2Connect.compressionKey);
        macCombo = getSpinner(view, R.id.mac_combo, new String[]{SSH2Connect.HMAC_SHA1, SSH2Connect.HMAC_MD5}, SSH2Connect.macKey);
        publicKeyCombo = getSpinner(view, R.id.public_key_combo, new String[]{SSH2Connect.PUBLIC_KEY_SSHRSA, SSH2Connect.PUBLIC_KEY_SSHDSS}, SSH2Connect.publicKeyKey);
        keyExchangeCombo = getSpinner(view, R.id.key_exchange_combo, new String[]{SSH2Connect.KEX_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1, SSH2Connect.KEX_DIFFIE_HELLMAN_GROUP1_SHA1}, SSH2Connect.keyExchangeKey);

        // SSH2Connect parses both as integers; the defaults are the library's own.
        channelLimitText = (EditText) view.findViewById(R.id.channel_limit_text);
        // The field shows the stored text, and save writes it back as typed, without parsing it
        // here.
        channelLimitText.setText(get(SSH2Connect.channelLimitKey, "100"));
        packetLengthText = (EditText) view.findViewById(R.id.packet_length_text);
        packetLengthText.setText(get(SSH2Connect.packetLengthKey, "131072"));

        // DEFAULT_ENCODING keeps the SFTP channel's own encoding.
        List<String> encodingItems = new ArrayList<String>(Charset.availableCharsets().keySet());
        // The entry is inserted after the charset names are copied, so it sits at index 0. That
        // makes it the selection for a profile with no stored encoding; availableCharsets returns
        // its names already sorted.
        encodingItems.add(0, "DEFAULT_ENCODING");
        encodingCombo = getSpinner(view, R.id.encoding_combo, encodingItems.toArray(new String[0]), SSH2Connect.encodingKey);

        Button save = (Button) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host activity that does not implement the interface, and the
            // rethrow names that activity in its message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    public void save() {
        // profile is "" when the fragment got no arguments; then nothing is written and only this
        // toast appears.
        if (profile.length() == 0) {
            Toast.makeText(getActivity(), "Please click on new profile button and enter profile name", Toast.LENGTH_LONG).show();
        } else {
            // getSelectedItem cannot be null here, because every spinner has at least one item and
            // getSpinner always sets a selection.
            put(SSH2Connect.sshContextKey, sshContextCombo.getSelectedItem().toString());
            // Boolean.toString gives "true" or "false", the texts onCreateView compares against.
            put(SSH2Connect.defaultsKey, Boolean.toString(defaultsCheck.isChecked()));
            put(SSH2Connect.cipherKey, cipherCombo.getSelectedItem().toString());
            put(SSH2Connect.compressionKey, compressionCombo.getSelectedItem().toString());
            put(SSH2Connect.macKey, macCombo.getSelectedItem().toString());
            put(SSH2Connect.publicKeyKey, publicKeyCombo.getSelectedItem().toString());
            put(SSH2Connect.keyExchangeKey, keyExchangeCombo.getSelectedItem().toString());
            put(SSH2Connect.channelLimitKey, channelLimitText.getText().toString());
            put(SSH2Connect.packetLengthKey, packetLengthText.getText().toString());
            put(SSH2Connect.encodingKey, encodingCombo.getSelectedItem().toString());

            Toast.makeText(getActivity(), "saved", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The profile name is followed directly by the setting key with no separator, so each profile
     * keeps its own copy of every setting in the adapter's store.
     */
    private String get(String key, String defaultValue) {
        return SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + key, defaultValue);
    }

    private void put(String key, String value) {
        SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + key, value);
    }

    /**
     * An absent or unknown value selects the first item.
     */
    private Spinner getSpinner(View view, int id, String[] items, String key) {
        Spinner spinner = (Spinner) view.findViewById(id);
        // getActivity() is the context, so this must run while the fragment is attached, which
        // holds during onCreateView.
        ArrayAdapter<String> array = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
        array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(array);
        // A setting that was never saved reads as the empty default, which no item equals, so
        // getIndex yields 0.
        spinner.setSelection(new CommonWidgets().getIndex(spinner, get(key, "")));
        return spinner;
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
