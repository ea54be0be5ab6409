/*
 * Edits one firewall profile. The profile name arrives as a fragment argument, and each field is
 * read from the firewall profiles properties through FtpCommonsProfilesFirewallListAdapter's
 * static getter, using keys of the form "<profile>_<field>". The Save button writes every field
 * back through the matching static setter. After saving, it asks the list activity's static
 * adapter, when one exists, to redraw so the row's user@host summary shows the new values.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.galbelor.R;
import com.galbelor.engine.mods.ftp.commons.FtpConnect;

public class FtpCommonsProfilesFirewallDetailFragment extends Fragment
{
	/**
	 * Shared key name, used both as the fragment argument key and as the intent extra key by the
	 * list and detail activities, so all of them must agree on it.
	 */
	public static final String profileKey = "profileKey";
	/**
	 * Profile name that prefixes every property key this fragment reads and writes; stays null
	 * when no profileKey argument was supplied.
	 */
	private String profile;
	private EditText hostText;
	private EditText portText;
	private EditText userText;
	private EditText passwordText;
	private Spinner firewallTypeCombo;
	private EditText commandAreaText;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FtpCommonsProfilesFirewallDetailFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getArguments() is used without a null check; both hosting activities set arguments
		// before adding the fragment.
		if (getArguments().containsKey(profileKey))
		{
			profile = getArguments().getString(profileKey);
			Log.i("profile name", profile);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.mods_ftp_commons_profiles_firewall_detail_fragment, container, false);

		
		hostText = (EditText) rootView.findViewById(R.id.host_text);
		// Each getter falls back to the given default when the key is absent, so a new profile
		// shows empty fields except the port.
		hostText.setText(FtpCommonsProfilesFirewallListAdapter.getFtpFirewallProfileKeyValue(profile + "_host", ""));
		
		portText = (EditText) rootView.findViewById(R.id.port_text);
		// Port defaults to "21", matching the value addNewProfile writes for a fresh profile.
		portText.setText(FtpCommonsProfilesFirewallListAdapter.getFtpFirewallProfileKeyValue(profile + "_port", "21"));
		
		userText = (EditText) rootView.findViewById(R.id.user_text);
		userText.setText(FtpCommonsProfilesFirewallListAdapter.getFtpFirewallProfileKeyValue(profile + "_username", ""));
		
		passwordText = (EditText) rootView.findViewById(R.id.password_text);
		passwordText.setText(FtpCommonsProfilesFirewallListAdapter.getFtpFirewallProfileKeyValue(profile + "_password", ""));		
		
		firewallTypeCombo = (Spinner) rootView.findViewById(R.id.firewall_type_combo);
		ArrayAdapter<String> firewallTypeArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, FtpConnect.fireTypeItems);
		firewallTypeArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		firewallTypeCombo.setAdapter(firewallTypeArray);
		// The stored type is matched against the spinner items by getIndex; an absent or unmatched
		// type selects the first item.
		firewallTypeCombo.setSelection(getIndex(firewallTypeCombo, FtpCommonsProfilesFirewallListAdapter.getFtpFirewallProfileKeyValue(profile + "_type", "")));
		
		commandAreaText = (EditText) rootView.findViewById(R.id.command_area_text);
		commandAreaText.setText(FtpCommonsProfilesFirewallListAdapter.getFtpFirewallProfileKeyValue(profile + "_customCommands", ""));
		
		Button saveButton = (Button) rootView.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				save();
			}
		});
		
		return rootView;
	}

	/**
	 * Writes all six fields, each as a separate load-change-save of the whole properties file; the
	 * type saved is the text of the spinner's current item.
	 */
	public void save()
	{
		FtpCommonsProfilesFirewallListAdapter.addFtpFirewallProfileKeyValue(profile + "_host", hostText.getText().toString());
		FtpCommonsProfilesFirewallListAdapter.addFtpFirewallProfileKeyValue(profile + "_port", portText.getText().toString());
		FtpCommonsProfilesFirewallListAdapter.addFtpFirewallProfileKeyValue(profile + "_username", userText.getText().toString());
		FtpCommonsProfilesFirewallListAdapter.addFtpFirewallProfileKeyValue(profile + "_password", passwordText.getText().toString());
		FtpCommonsProfilesFirewallListAdapter.addFtpFirewallProfileKeyValue(profile + "_type", firewallTypeCombo.getSelectedItem().toString());
		FtpCommonsProfilesFirewallListAdapter.addFtpFirewallProfileKeyValue(profile + "_customCommands", commandAreaText.getText().toString());
		
		// The static adapter is null when the list activity has not been created or has been
		// destroyed, so the refresh is skipped then.
		if (FtpCommonsProfilesFirewallListActivity.adapter != null)
		{
			FtpCommonsProfilesFirewallListActivity.adapter.notifyDataSetChanged();
		}
	}
	
	// Method to get the index of a string from the spinner combo object.
	private int getIndex(Spinner spinner, String myString)
	{
		int index = 0;

		for (int i = 0; i < spinner.getCount(); i++)
		{
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString))
			{
				index = i;
				break;
			}
		}
		return index;
	}
}
