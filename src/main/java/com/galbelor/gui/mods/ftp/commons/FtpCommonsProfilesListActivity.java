package com.galbelor.gui.mods.ftp.commons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
 * An activity representing a list of Ftp Profiles. This activity has different presentations for
 * handset and tablet-size devices. On handsets, the activity presents a list of items, which when
 * touched, lead to a {@link FtpCommonsProfilesDetailActivity} representing item details. On tablets,
 * the activity presents the list of items and item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a {@link FtpCommonsProfilesListFragment}
 * and the item details (if present) is a {@link FtpCommonsProfilesDetailFragment}.
 * <p>
 * This activity also implements the required {@link FtpCommonsProfilesListFragment.Callbacks} interface to
 * listen for item selections.
 */
public class FtpCommonsProfilesListActivity extends AppCompatActivity implements
        FtpCommonsProfilesListFragment.Callbacks,
        FtpCommonsProfilesHostTabFragment.OnFragmentInteractionListener,
        FtpCommonsProfilesConnectionTabFragment.OnFragmentInteractionListener,
        FtpCommonsProfilesSslTabFragment.OnFragmentInteractionListener {

    /**
     * Static so the tab fragments can refresh the list after saving. It is replaced on every
     * onCreate of this activity.
     */
    public static FtpCommonsProfilesListAdapter adapter;
    private boolean mTwoPane;
    private FtpCommonsProfilesListFragment profilesListFragment;
    private ArrayList<String> siteList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh list is read from the profiles file and sorted. The adapter keeps this same list
        // object, so adapter add/remove calls also change siteList.
        siteList = FtpCommonsProfilesListAdapter.getFtpProfileList();
        // Assigned before setContentView, so the static adapter is already set when fragments
        // declared in the layout are created.
        adapter = new FtpCommonsProfilesListAdapter(FtpCommonsProfilesListActivity.this, this.siteList);

        setContentView(R.layout.mods_ftp_commons_profiles_list_activity);


        // The detail container exists only in the layout used for two-pane screens.
        if (findViewById(R.id.mods_ftp_commons_profiles_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            profilesListFragment = ( ( FtpCommonsProfilesListFragment ) getSupportFragmentManager()
                    .findFragmentById(R.id.mods_ftp_commons_profiles_list));
            profilesListFragment.setActivateOnItemClick(true);

            Bundle arguments = new Bundle();
            // The detail pane opens with an empty profile key until a profile is picked.
            arguments.putString( "profileKey", "" );
            FtpCommonsProfilesDetailFragment fragment = new FtpCommonsProfilesDetailFragment();
            fragment.setArguments( arguments );
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mods_ftp_commons_profiles_detail_container, fragment)
                    .commit();

        }

        Toolbar toolbar = ( Toolbar ) findViewById( R.id.mods_ftp_commons_profiles_toolbar );
        toolbar.showOverflowMenu();

        //---------------------------- New Profile Button ----------------------------------------
        ImageView newProfileButton = ( ImageView ) toolbar.findViewById( R.id. mods_ftp_commons_profiles_toolbar_new_profile_button );
        newProfileButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FtpCommonsProfilesListActivity.this);
                        builder.setTitle("Enter Profile Title");

                        final EditText input = new EditText(getApplicationContext());
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newProfileName = input.getText().toString();
                                newProfile( newProfileName );
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
        );

        //---------------------------- Firewall Profile Button ----------------------------------------
        ImageView firewallButton = ( ImageView ) toolbar.findViewById( R.id.mods_ftp_commons_profiles_toolbar_firewall_button );
        firewallButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent( FtpCommonsProfilesListActivity.this, FtpCommonsProfilesFirewallListActivity.class );
                        startActivity( intent );
                    }
                }
        );

    }

    /**
     * Callback method from {@link FtpCommonsProfilesListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String profileKey) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            // Both the detail fragment and the detail activity read the profile under
            // "profileKey".
            arguments.putString( "profileKey", profileKey );
            FtpCommonsProfilesDetailFragment fragment = new FtpCommonsProfilesDetailFragment();
            fragment.setArguments( arguments );
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mods_ftp_commons_profiles_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, FtpCommonsProfilesDetailActivity.class);
            detailIntent.putExtra( "profileKey", profileKey);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    //=================================== newProfile =================================================
    private void newProfile( String profileName ) {
        // An empty name is rejected here, before the profiles file is touched.
        if ( profileName == null || profileName.length() == 0) {
            Toast t = Toast.makeText(getApplicationContext(), "Enter Profile Name", Toast.LENGTH_SHORT);
            t.show();
        } else if (!FtpCommonsProfilesListActivity.adapter.isValidName(profileName)) {
            Toast t = Toast.makeText(getApplicationContext(), "Profile name is invalid or already used", Toast.LENGTH_SHORT);
            t.show();
        } else {
            // The new profile is selected right away, so its detail pane or detail activity opens
            // for editing.
            FtpCommonsProfilesListActivity.adapter.addNewProfile( profileName );
            onItemSelected(profileName);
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
        HelpFile help = new HelpFile("FtpProfiles.ftpProfiles", this);
    }
}
