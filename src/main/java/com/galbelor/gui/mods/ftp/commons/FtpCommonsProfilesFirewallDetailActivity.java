package com.galbelor.gui.mods.ftp.commons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galbelor.R;

/**
 * Single-pane host for one firewall profile's detail fragment. It is started from the firewall
 * list with the profile name as an extra.
 */
public class FtpCommonsProfilesFirewallDetailActivity extends AppCompatActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_ftp_commons_profiles_firewall_detail_activity);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) 
		{
		    // Create the detail fragment and add it to the activity
		    // using a fragment transaction.
		    Bundle arguments = new Bundle();
		    // The same constant names both the intent extra and the fragment argument, so both
		    // ends must keep using it.
		    arguments.putString(FtpCommonsProfilesFirewallDetailFragment.profileKey, getIntent().getStringExtra(FtpCommonsProfilesFirewallDetailFragment.profileKey));
		    FtpCommonsProfilesFirewallDetailFragment fragment = new FtpCommonsProfilesFirewallDetailFragment();
		    fragment.setArguments(arguments);
		    getSupportFragmentManager().beginTransaction().add(R.id.mods_ftp_commons_profiles_firewall_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
			// Up returns to the firewall profile list. Other items fall through to the default
			// handling.
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpTo(this, new Intent(this, FtpCommonsProfilesFirewallListActivity.class));
				return true;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
