package com.galbelor.gui.mods.sftp.maverick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galbelor.R;

/**
 * An activity representing a single FirewallProfile detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link com.galbelor.gui.mods.sftp.maverick.SFtpMaverickProfilesFirewallListActivity}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link com.galbelor.gui.mods.sftp.maverick.SFtpMaverickProfilesFirewallDetailFragment}.
 */
public class SFtpMaverickProfilesFirewallDetailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_sftp_maverick_profiles_firewall_detail_activity);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// The same constant names both the incoming extra and the fragment argument, keeping
			// the launcher, this activity and the fragment in step.
			arguments.putString(SFtpMaverickProfilesFirewallDetailFragment.profileKey,
					getIntent().getStringExtra(
							SFtpMaverickProfilesFirewallDetailFragment.profileKey));
			SFtpMaverickProfilesFirewallDetailFragment fragment = new SFtpMaverickProfilesFirewallDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.mods_sftp_maverick_profiles_firewall_detail_container,
							fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up returns to the firewall list activity explicitly, and returning true keeps the
		// superclass from also handling it.
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button.
			NavUtils.navigateUpTo(this, new Intent(this, SFtpMaverickProfilesFirewallListActivity.class));

			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
