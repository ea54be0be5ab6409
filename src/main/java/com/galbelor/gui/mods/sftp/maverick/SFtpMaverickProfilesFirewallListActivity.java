package com.galbelor.gui.mods.sftp.maverick;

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
 * An activity representing a list of FirewallProfile. This activity has
 * different presentations for handset and tablet-size devices. On handsets, the
 * activity presents a list of items, which when touched, lead to a
 * {@link SFtpMaverickProfilesFirewallDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and item
 * details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link SFtpMaverickProfilesFirewallListFragment} and the item details (if present) is a
 * {@link SFtpMaverickProfilesFirewallDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link SFtpMaverickProfilesFirewallListFragment.Callbacks} interface to listen for item
 * selections.
 */

public class SFtpMaverickProfilesFirewallListActivity extends AppCompatActivity
		implements SFtpMaverickProfilesFirewallListFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	private SFtpMaverickProfilesFirewallListFragment profilesListFragment;

	private ArrayList<String> siteList;
	/**
	 * Static so the detail fragment can refresh the list after saving, even from the separate
	 * detail activity. It is reassigned on every onCreate.
	 */
	public static SFtpMaverickProfilesFirewallListAdapter adapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built before setContentView, so the adapter already exists when the layout's fragments
		// are created.
		siteList = SFtpMaverickProfilesFirewallListAdapter
				.getFtpFirewallProfileList();
		adapter = new SFtpMaverickProfilesFirewallListAdapter(this, siteList);
		setContentView(R.layout.mods_sftp_maverick_profiles_firewall_list_activity);

		if (findViewById(R.id.mods_sftp_maverick_profiles_firewall_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			profilesListFragment = ((SFtpMaverickProfilesFirewallListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mods_sftp_maverick_profiles_firewall_list));

			profilesListFragment.setActivateOnItemClick(true);
			// In two-pane mode, the detail pane first opens with an empty profile name, so its
			// fields show the defaults for keys such as "_host".
			Bundle arguments = new Bundle();
			arguments.putString(
					SFtpMaverickProfilesFirewallDetailFragment.profileKey, "");
			SFtpMaverickProfilesFirewallDetailFragment fragment = new SFtpMaverickProfilesFirewallDetailFragment();
			fragment.setArguments(arguments);
			// replace rather than add, so the container holds only this detail fragment even if
			// one was restored.
			getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.mods_sftp_maverick_profiles_firewall_detail_container,
							fragment).commit();			
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.mods_sftp_maverick_profiles_firewall_toolbar);
		ImageView profleButton = (ImageView) toolbar
				.findViewById(R.id.mods_sftp_maverick_profiles_firewall_toolbar_new_profile_button);
		profleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Dialog box to enter site profile
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SFtpMaverickProfilesFirewallListActivity.this);
				builder.setTitle("Enter Profile Title");

				// Set up the input
				final EditText input = new EditText(
						getApplicationContext());
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				// Set up the buttons
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String newProfileName = input.getText()
										.toString();
								// The typed name goes through newProfile's checks before anything
								// is added.
								newProfile(newProfileName);
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}
			// End of onClick(View arg0)
		});

	}

	/**
	 * Callback method from
	 * {@link SFtpMaverickProfilesFirewallListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String profile) {
		// Two-pane swaps the detail fragment in place. Single-pane starts the detail activity with
		// the same key as an extra.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(
					SFtpMaverickProfilesFirewallDetailFragment.profileKey, profile);
			SFtpMaverickProfilesFirewallDetailFragment fragment = new SFtpMaverickProfilesFirewallDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.mods_sftp_maverick_profiles_firewall_detail_container,
							fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this,
					SFtpMaverickProfilesFirewallDetailActivity.class);
			detailIntent
					.putExtra(
							SFtpMaverickProfilesFirewallDetailFragment.profileKey,
							profile);
			startActivity(detailIntent);
		}

	}

	/**
	 * An empty name and a name rejected by isValidFirewallName each show a toast and add nothing.
	 * Only a name passing both checks is added to the adapter.
	 */
	private void newProfile(String profile) {

		if (profile == null || profile.length() == 0) {
			Toast t = Toast.makeText(getApplicationContext(),
					"Enter Profile Name", Toast.LENGTH_SHORT);
			t.show();
		} else if (adapter.isValidFirewallName(profile) == false) {
			Toast t = Toast.makeText(getApplicationContext(),
					"Profile name is invalid or already used",
					Toast.LENGTH_SHORT);
			t.show();
		} else {
			// Can add the new profile
			adapter.addNewProfile(profile);
		}

	}

	@Override
	protected void onDestroy() {
		// Drop the static reference so the destroyed activity and its views can be freed.
		if (adapter != null && adapter.getContext() == this) {
			adapter = null;
		}
		super.onDestroy();
	}

	public void help(View view) {
		new HelpFile("FtpProfiles.ftpProfiles",this);
	}

	

}
