/*
 * Shows the saved SFTP profiles and lets the user add a profile, open its details or go to the
 * firewall list. onCreate builds the static adapter from the profiles file, inflates the layout,
 * and picks single-pane or dual-pane mode by checking whether the detail container exists. Toolbar
 * buttons drive the new-profile dialog and the firewall screen. Selections from the list fragment
 * arrive in onItemSelected, which either swaps the detail fragment or starts the detail activity.
 * newProfile reuses onItemSelected so a newly added profile is shown at once.
 */
package com.galbelor.gui.mods.sftp.maverick;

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
 * Lists the SFTP profiles.
 * In dual-pane mode the details are shown beside the list, otherwise SFtpMaverickProfilesDetailActivity is opened.
 */
public class SFtpMaverickProfilesListActivity extends AppCompatActivity implements SFtpMaverickProfilesListFragment.Callbacks,SFtpMaverickProfilesHostTabFragment.OnFragmentInteractionListener,SFtpMaverickProfilesConnectionTabFragment.OnFragmentInteractionListener {

    /**
     * True only when the layout has a detail container; onItemSelected reads it to choose between
     * replacing a fragment and starting a new activity.
     */
    private boolean mTwoPane;
    private SFtpMaverickProfilesListFragment profilesListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //--- Load profile list ---
        siteList=SFtpMaverickProfilesListAdapter.getSFtpProfileList();

        //--- Set Adapter---
        adapter = new SFtpMaverickProfilesListAdapter(this,siteList);

        //--- Display the Activity ---
        setContentView(R.layout.mods_sftp_maverick_profiles_list_activity);

        // Only the dual-pane layout holds this container. The pane starts with a detail fragment
        // for an empty profileKey, so it is filled before any profile is picked.
        if (findViewById(R.id.mods_sftp_maverick_profiles_detail_container) != null) {
            mTwoPane = true;
            profilesListFragment=(SFtpMaverickProfilesListFragment) getSupportFragmentManager().findFragmentById(R.id.mods_sftp_maverick_profiles_list);
            profilesListFragment.setActivateOnItemClick(true);
            Bundle arguments = new Bundle();arguments.putString("profileKey","");
            SFtpMaverickProfilesDetailFragment fragment = new SFtpMaverickProfilesDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.mods_sftp_maverick_profiles_detail_container, fragment ).commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.mods_sftp_maverick_profiles_toolbar);
        toolbar.showOverflowMenu();
        //---New profile --- addNewProfile
        {
            final ImageView newProfileButton=(ImageView)toolbar.findViewById(R.id.mods_sftp_maverick_profiles_toolbar_new_profile_button);
            newProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // OK hands the typed text to newProfile, which does all the checking; Cancel
                    // only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SFtpMaverickProfilesListActivity.this);
                    builder.setTitle("Enter Profile Title");
                    // Set up the input
                    final EditText input = new EditText(getApplicationContext());
                    // Specify the type of input expected
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newProfileName = input.getText().toString();
                            newProfile(newProfileName);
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
            });
        }
        //--- Firewall Settings ---
        {
            // Opens the firewall list as a separate activity in both pane modes.
            final ImageView firewallButton=(ImageView)toolbar.findViewById(R.id.mods_sftp_maverick_profiles_toolbar_firewall_button);
            firewallButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(SFtpMaverickProfilesListActivity.this, SFtpMaverickProfilesFirewallListActivity.class);
                    startActivity(intent);
                }
            });
        }

    }




    @Override
    public void onItemSelected(String profile) {
        // In dual pane the detail fragment is replaced, not stacked. Otherwise the profile name
        // travels to the detail activity as the "profileKey" extra.
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putString("profileKey", profile);
            SFtpMaverickProfilesDetailFragment fragment = new SFtpMaverickProfilesDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.mods_sftp_maverick_profiles_detail_container, fragment ).commit();
        }
        else {
            Intent detailIntent = new Intent(this, SFtpMaverickProfilesDetailActivity.class);
            detailIntent.putExtra("profileKey", profile);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    //--- Implementation ---

        private ArrayList<String> siteList;
        /**
         * The adapter is static and shared across instances, and onDestroy clears it. newProfile
         * first rejects an empty name, then any name already stored as a profile entry, and only
         * then writes and selects it. For example, entering "home" when "profile_home=home" exists
         * shows the toast and writes nothing.
         */
        public static SFtpMaverickProfilesListAdapter adapter;private void newProfile(String profile) {
        //--- Verify profile name ---
        if(profile==null || profile.length()==0) {
            Toast t = Toast.makeText(getApplicationContext(), "Enter Profile Name", Toast.LENGTH_SHORT);
            t.show();
            return;
        }
        //--- Verify if valid and not in use ---
        if(!adapter.isValidName(profile)) {
            Toast t = Toast.makeText(getApplicationContext(), "Profile name is invalid or already used", Toast.LENGTH_SHORT);
            t.show();
            return;
        }
        //--- Save the new profile name to disk ---
        adapter.addNewProfile(profile);
        // Selecting the new profile shows its details in the pane, or opens the detail activity.
        onItemSelected(profile);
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
        // The HelpFile is built with the topic key "FtpProfiles.ftpProfiles" and this activity;
        // nothing else is done with it here.
        HelpFile h=new HelpFile("FtpProfiles.ftpProfiles",this);
    }
}
