package com.galbelor.gui.mods.ftp.commons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.gui.utils.HelpFile;

import java.util.ArrayList;

/**
 * An activity representing a list of firewall profiles. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link FtpCommonsProfilesFirewallDetailActivity} representing item details. On
 * tablets, the activity presents the list of items and item details
 * side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link FtpCommonsProfilesFirewallListFragment} and the item details (if present) is a
 * {@link FtpCommonsProfilesFirewallDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link FtpCommonsProfilesFirewallListFragment.Callbacks} interface to listen for item
 * selections.
 */
public class FtpCommonsProfilesFirewallListActivity extends AppCompatActivity implements FtpCommonsProfilesFirewallListFragment.Callbacks
{
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	/**
	 * Static so the detail fragment can refresh the list after saving. It is replaced each time
	 * this activity is created.
	 */
	public static FtpCommonsProfilesFirewallListAdapter adapter;
	private ArrayList<String> siteList;
	private FtpCommonsProfilesFirewallListFragment profilesListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Profile names are read from the properties file, already sorted, before the layout is
		// set.
		siteList = FtpCommonsProfilesFirewallListAdapter.getFtpFirewallProfileList();
		adapter = new FtpCommonsProfilesFirewallListAdapter(FtpCommonsProfilesFirewallListActivity.this, siteList);

		setContentView(R.layout.mods_ftp_commons_profiles_firewall_list_activity);


		// Only the large-screen layout has the detail container, so its presence decides two-pane
		// mode.
		if (findViewById(R.id.mods_ftp_commons_profiles_firewall_detail_container) != null)
		{
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			profilesListFragment = ((FtpCommonsProfilesFirewallListFragment) getSupportFragmentManager().findFragmentById(R.id.mods_ftp_commons_profiles_firewall_list));
			profilesListFragment.setActivateOnItemClick(true);
			
			Bundle arguments = new Bundle();
			// The pane starts with an empty profile key because no list item is selected yet.
			arguments.putString(FtpCommonsProfilesFirewallDetailFragment.profileKey, "");
			FtpCommonsProfilesFirewallDetailFragment fragment = new FtpCommonsProfilesFirewallDetailFragment();
			fragment.setArguments(arguments);
			// Uses replace rather than add so that recreating the activity does not stack detail
			// fragments. This block runs on every creation, including after rotation, so the pane
			// resets to no selection.
			getSupportFragmentManager().beginTransaction().replace(R.id.mods_ftp_commons_profiles_firewall_detail_container, fragment).commit();
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.mods_ftp_commons_profiles_firewall_toolbar);
		ImageView profleButton = (ImageView) toolbar.findViewById(R.id.mods_ftp_commons_profiles_firewall_toolbar_new_profile_button);
		profleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The dialog uses the activity as its context. The typed name is checked by
				// newProfile before anything is stored.
				AlertDialog.Builder builder = new AlertDialog.Builder(FtpCommonsProfilesFirewallListActivity.this);
				builder.setTitle("Enter Profile Title");

				final EditText input = new EditText(getApplicationContext());
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String newProfileName = input.getText().toString();
						newProfile(newProfileName);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});

				builder.show();
			}
		});
	}

	/**
	 * Callback method from
	 * {@link FtpCommonsProfilesFirewallListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String profile)
	{
		// The profile name goes either to a new detail fragment or into an intent extra, both
		// under FtpCommonsProfilesFirewallDetailFragment.profileKey.
		if (mTwoPane)
		{
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(FtpCommonsProfilesFirewallDetailFragment.profileKey, profile);
			FtpCommonsProfilesFirewallDetailFragment fragment = new FtpCommonsProfilesFirewallDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.mods_ftp_commons_profiles_firewall_detail_container, fragment).commit();
		}
		else
		{
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, FtpCommonsProfilesFirewallDetailActivity.class);
			detailIntent.putExtra(FtpCommonsProfilesFirewallDetailFragment.profileKey, profile);
			startActivity(detailIntent);
		}
	}

	// Create New Firewall profile
	private void newProfile(String profile)
	{
		// Null and empty names are rejected here. The next check rejects names already stored as a
		// "profile_" value, compared case-sensitively.
		if (profile == null || profile.length() == 0)
		{
			Toast t = Toast.makeText(getApplicationContext(), "Enter Profile Name", Toast.LENGTH_SHORT);
			t.show();
			return;
		}
		if(!adapter.isValidFirewallName(profile))
		{
			Toast t = Toast.makeText(getApplicationContext(), "Profile name is invalid or already used", Toast.LENGTH_SHORT);
			t.show();
			return;
		}		
		// Writes the profile to the file and appends it to the end of the list. Sorted order only
		// comes back on the next load.
		adapter.addNewProfile(profile);
	}

	@Override
	protected void onDestroy()
	{
		// Drop the static reference so the destroyed activity and its views can be freed.
		if (adapter != null && siteList != null && adapter.getContext() == this)
		{
			adapter = null;
		}
		super.onDestroy();
	}

	public void help(View view)
	{
		@SuppressWarnings("unused")
		HelpFile help = new HelpFile("FtpProfiles.ftpProfiles", this);
	}
}
