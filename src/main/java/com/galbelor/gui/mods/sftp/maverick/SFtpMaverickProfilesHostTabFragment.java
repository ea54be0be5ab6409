/*
 * A tab fragment that edits one SFTP host profile, named by its "profile" argument. onCreateView
 * fills the form from "<profile>_<field>" keys through SFtpMaverickProfilesListAdapter's static
 * getters, decoding passwords that start with "***". save writes each field back under the same
 * keys, encrypting both passwords first. The firewall spinner lists "none" followed by the
 * firewall profile names, and a stored value that is not found falls back to "none". The host
 * activity must implement OnFragmentInteractionListener, which onAttach enforces.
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.FileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public class SFtpMaverickProfilesHostTabFragment extends Fragment {
	/**
	 * Bundle key shared by newInstance and onCreate.
	 */
	private static final String profileKey = "profile";
	private OnFragmentInteractionListener mListener;
	
	private EditText hostText, portText, userText, passwordText, hostFingerprintText, locDirText, remDirText, pvtKeyFileText, pvtKeyPasswordText;
	private Spinner firewallCombo, secondAuthenticationCombo;
	private CheckBox pvtKeyCheck;
	/**
	 * Stays "" when the fragment was built without arguments, and save then refuses to write.
	 */
	private String profile = "";
	/**
	 * These strings are both the spinner items and the values stored under
	 * "_secondAuthentication", so renaming one would orphan saved settings.
	 */
	String[] secondAuthenticationItems = new String[]{"NO_SECOND_AUTHENTICATION", "PASSWORD_BASED", "PRIVATE_KEY"};

	public static SFtpMaverickProfilesHostTabFragment newInstance(String profile) {
		SFtpMaverickProfilesHostTabFragment fragment = new SFtpMaverickProfilesHostTabFragment();
		Bundle args = new Bundle();
		args.putString(profileKey, profile);
		fragment.setArguments(args);
		return fragment;
	}
	public SFtpMaverickProfilesHostTabFragment() {}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			profile = getArguments().getString(profileKey);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mods_sftp_maverick_profiles_host_tab_fragment, container, false);
		
		hostText = (EditText) view.findViewById(R.id.host_text);
		hostText.setText(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_host", ""));
		
		portText = (EditText) view.findViewById(R.id.port_text);
		// An unsaved profile shows port 22.
		portText.setText(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_port", "22"));
		
		userText = (EditText) view.findViewById(R.id.user_text);
		userText.setText(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_username", ""));
		
		passwordText = (EditText) view.findViewById(R.id.password_text);
		String password = SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_password", "");
		// Only values starting with "***" are decoded; any other stored password is shown exactly
		// as stored.
		if (password.startsWith("***")) password = PasswordEncDec.decodePassword(password);
		passwordText.setText(password);
		
		locDirText = (EditText) view.findViewById(R.id.loc_dir_text);
		locDirText.setText(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_locDir", ""));
		
		remDirText = (EditText) view.findViewById(R.id.rem_dir_text);
		remDirText.setText(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_remDir", ""));
		
		firewallCombo = (Spinner) view.findViewById(R.id.firewall_combo);
		ArrayAdapter<String> firewallArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getSFtpFireProfileList());
		firewallArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		firewallCombo.setAdapter(firewallArray);
		// A stored firewall name that no longer exists is not found by getIndex, so index 0, which
		// is always "none", gets selected.
		firewallCombo.setSelection(getIndex(firewallCombo, SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_firewall", "none")));
		
		pvtKeyCheck = (CheckBox) view.findViewById(R.id.use_private_key_check);
		// The Boolean(String) constructor yields true only for "true" in any case, so a missing or
		// odd value leaves the box unchecked.
		pvtKeyCheck.setChecked(new Boolean(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_usePvtKey", "false")));
		
		pvtKeyFileText = (EditText) view.findViewById(R.id.private_key_filepath_text);
		pvtKeyFileText.setText(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_pvtKeyFile", ""));
		ImageView privateKeyPathBtn = (ImageView) view.findViewById(R.id.private_key_path_button);
		new CommonWidgets().setEditTextPath(getActivity(), pvtKeyFileText, privateKeyPathBtn, FileChooser.FILES_ONLY);
	
		password = SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_pvtKeyPassword", "");
		if (password.startsWith("***")) password = PasswordEncDec.decodePassword(password);
		pvtKeyPasswordText = (EditText) view.findViewById(R.id.private_key_password_text);
		pvtKeyPasswordText.setText(password);
		
		secondAuthenticationCombo = (Spinner) view.findViewById(R.id.second_authentication_combo);
		ArrayAdapter<String> secondAuthenticationArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, secondAuthenticationItems);
		secondAuthenticationArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secondAuthenticationCombo.setAdapter(secondAuthenticationArray);
		// An unknown stored value falls back to index 0, "NO_SECOND_AUTHENTICATION".
		secondAuthenticationCombo.setSelection(getIndex(secondAuthenticationCombo, SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_secondAuthentication", "NO_SECOND_AUTHENTICATION")));
		
		hostFingerprintText = (EditText) view.findViewById(R.id.fingerprint_text);
		hostFingerprintText.setText(SFtpMaverickProfilesListAdapter.getSFtpProfileKeyValue(profile + "_hostFingerprint", ""));
				
		Button save = (Button) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		    		    		
		return view;
	}

	/**
	 * Does nothing after onDetach has cleared the listener.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails at attach time, with a message naming
		// the activity.
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Writes one key per form field, with one helper call each. The spinners store their selected
	 * item's text, and the checkbox stores "true" or "false".
	 */
	public void save() {			
		if (profile.length() == 0) {
			Toast.makeText(getActivity(), "Please click on new profile button and enter profile name", Toast.LENGTH_LONG).show();
		} else {
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_host", hostText.getText().toString());
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_port", portText.getText().toString());
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_username", userText.getText().toString());
			
			String value = passwordText.getText().toString();
			// Encryption runs even on an empty password, so an empty field is still stored in
			// encrypted form.
			value = PasswordEncDec.encryptPassword(value);
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_password", value);
			
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_locDir", locDirText.getText().toString());
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_remDir", remDirText.getText().toString());
			
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_firewall", firewallCombo.getSelectedItem().toString());
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_usePvtKey", Boolean.toString(pvtKeyCheck.isChecked()));
			
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_pvtKeyFile", pvtKeyFileText.getText().toString());
			value = PasswordEncDec.encryptPassword(pvtKeyPasswordText.getText().toString());
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_pvtKeyPassword", value);
			
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_secondAuthentication", secondAuthenticationCombo.getSelectedItem().toString());
			SFtpMaverickProfilesListAdapter.addFtpProfileKeyValue(profile + "_hostFingerprint", hostFingerprintText.getText().toString());
			
			// Refreshes the list activity's shared static adapter, when there is one, so that its
			// rows show the new values.
			if (SFtpMaverickProfilesListActivity.adapter != null) SFtpMaverickProfilesListActivity.adapter.notifyDataSetChanged();
			
			Toast.makeText(getActivity(), "saved", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Matches ignoring case and returns the first hit, for example "password_based" gives 1. A
	 * value that is not found gives 0.
	 */
	private int getIndex(Spinner spinner, String value) {
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++){
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Reads the same firewall file as SFtpMaverickProfilesFirewallListAdapter, creating it if
	 * missing. For stored profiles "b" and "a" the result is ["none", "a", "b"].
	 */
	public static ArrayList<String> getSFtpFireProfileList() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			File file = new File(Paths.SSH_FIREWALL_PROFILES_FILEPATH);
			// A newly created file is empty, so "none" is the only choice.
			if (file.createNewFile()) {
				list.add("none");
			} else {
				Properties fireProps = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
				
				Enumeration enumer = fireProps.propertyNames();

				while (enumer.hasMoreElements()) {
					String fireKey = (String) enumer.nextElement();
					if (fireKey.startsWith("profile_")) list.add(fireProps.getProperty(fireKey));
				}
				Collections.sort(list);
				// "none" is inserted after sorting so that it stays first whatever the profile
				// names are.
				list.add(0, "none");
			}
		} catch (Exception e) {
			// On any exception, the list built so far is returned, with "none" kept first.
			Log.debug(e);
			if (list.isEmpty() || !"none".equals(list.get(0))) list.add(0, "none");
		}
		return list;
	}
	/**
	 * Callback the host activity implements; onButtonPressed forwards a Uri through it.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
}
