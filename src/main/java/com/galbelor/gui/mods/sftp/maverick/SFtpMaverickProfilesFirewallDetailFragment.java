package com.galbelor.gui.mods.sftp.maverick;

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

/**
 * A fragment representing a single FirewallProfile detail screen. This fragment
 * is either contained in a {@link SFtpMaverickProfilesFirewallListActivity} in
 * two-pane mode (on tablets) or a
 * {@link SFtpMaverickProfilesFirewallDetailActivity} on handsets.
 */
public class SFtpMaverickProfilesFirewallDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String profileKey = "profileKey";

	private EditText hostText;
	private EditText userText;
	private EditText passwordText;
	private EditText portText;
	private Spinner firewallTypeCombo;
	/**
	 * This name prefixes every stored key, e.g. profile "corp" reads and writes "corp_host",
	 * "corp_port", "corp_type".
	 */
	private String profile;

	/**
	 * The order fixes the spinner positions. Index 0, "HTTP", is also the fallback when a stored
	 * type matches nothing.
	 */
	String fireTypeItems[] = { "HTTP", "SOCKS5", "SOCKS4" };

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SFtpMaverickProfilesFirewallDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this argument, profile stays null and the keys become "null_host" and so on.
		if (getArguments().containsKey(profileKey)) {
			this.profile = getArguments().getString(profileKey);
			Log.i("profile name", profile);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.mods_sftp_maverick_profiles_firewall_detail_fragment,
				container, false);

		this.hostText = (EditText) rootView.findViewById(R.id.host_text);
		this.hostText.setText(SFtpMaverickProfilesFirewallListAdapter.getSFtpFirewallProfileKeyValue(
				profile + "_host", ""));

		this.portText = (EditText) rootView.findViewById(R.id.port_text);
		// When nothing is stored, port shows "80" and type falls back to "HTTP". The other fields
		// show empty text.
		this.portText.setText(SFtpMaverickProfilesFirewallListAdapter.getSFtpFirewallProfileKeyValue(
				profile + "_port", "80"));

		this.userText = (EditText) rootView.findViewById(R.id.user_text);
		this.userText.setText(SFtpMaverickProfilesFirewallListAdapter.getSFtpFirewallProfileKeyValue(
				profile + "_username", ""));

		this.passwordText = (EditText) rootView
				.findViewById(R.id.password_text);
		this.passwordText.setText(SFtpMaverickProfilesFirewallListAdapter.getSFtpFirewallProfileKeyValue(
				profile + "_password", ""));

		this.firewallTypeCombo = (Spinner) rootView
				.findViewById(R.id.firewall_type_combo);
		ArrayAdapter<String> fireTypeArray = new ArrayAdapter<String>(
				this.getActivity(), android.R.layout.simple_spinner_item,
				fireTypeItems);
		fireTypeArray
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		firewallTypeCombo.setAdapter(fireTypeArray);
		// The stored type is matched ignoring case, so "socks5" selects "SOCKS5".
		firewallTypeCombo.setSelection(getIndex(firewallTypeCombo,
				SFtpMaverickProfilesFirewallListAdapter.getSFtpFirewallProfileKeyValue(
						profile + "_type", "HTTP")));

		Button saveButton = (Button) rootView.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				save();

			}
		});

		return rootView;
	}

	/**
	 * Writes each field under its own key, then refreshes the static list adapter when the
	 * firewall list activity has created it.
	 */
	public void save() {
		SFtpMaverickProfilesFirewallListAdapter.addSFtpFirewallProfileKeyValue(profile + "_host",
				this.hostText.getText().toString());
		SFtpMaverickProfilesFirewallListAdapter.addSFtpFirewallProfileKeyValue(profile + "_port",
				this.portText.getText().toString());
		SFtpMaverickProfilesFirewallListAdapter.addSFtpFirewallProfileKeyValue(profile + "_username",
				this.userText.getText().toString());
		SFtpMaverickProfilesFirewallListAdapter.addSFtpFirewallProfileKeyValue(profile + "_password",
				this.passwordText.getText().toString());
		SFtpMaverickProfilesFirewallListAdapter.addSFtpFirewallProfileKeyValue(profile + "_type",
				this.firewallTypeCombo.getSelectedItem().toString());

		// Need to update the list with new profile
		if (SFtpMaverickProfilesFirewallListActivity.adapter != null) {
			SFtpMaverickProfilesFirewallListActivity.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the first position whose text equals value ignoring case, or 0 when none does.
	 */
	private int getIndex(Spinner spinner, String value) {
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString()
					.equalsIgnoreCase(value)) {
				index = i;
				break; // terminate loop
			}
		}
		return index;
	}

}
