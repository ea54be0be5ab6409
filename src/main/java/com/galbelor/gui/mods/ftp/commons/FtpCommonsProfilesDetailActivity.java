package com.galbelor.gui.mods.ftp.commons;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galbelor.R;

/**
 * Hosts the profile detail fragment on handsets. It implements the tab fragments' listener
 * interfaces so those fragments can attach to it.
 */
public class FtpCommonsProfilesDetailActivity extends AppCompatActivity 
implements FtpCommonsProfilesHostTabFragment.OnFragmentInteractionListener, 
FtpCommonsProfilesConnectionTabFragment.OnFragmentInteractionListener, 
FtpCommonsProfilesSslTabFragment.OnFragmentInteractionListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_ftp_commons_profiles_detail_activity);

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
		    // The profile key comes in as an intent extra and is passed on unchanged. A missing
		    // extra passes null.
		    arguments.putString("profileKey", getIntent().getStringExtra("profileKey"));
		    FtpCommonsProfilesDetailFragment fragment = new FtpCommonsProfilesDetailFragment();
		    fragment.setArguments(arguments);
		    getSupportFragmentManager().beginTransaction().add(R.id.mods_ftp_commons_profiles_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{

	    switch (item.getItemId()) 
	    {
			// Up returns to the profile list. Returning true marks the event as handled.
			case android.R.id.home:
				
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpTo(this, new Intent(this, FtpCommonsProfilesListActivity.class));
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * No fragment interaction is acted on here.
	 */
	@Override
	public void onFragmentInteraction(Uri uri)
	{
	}
}
