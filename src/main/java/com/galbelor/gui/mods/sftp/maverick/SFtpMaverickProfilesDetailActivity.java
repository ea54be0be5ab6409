package com.galbelor.gui.mods.sftp.maverick;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galbelor.R;

/**
 * An activity representing a single FTPProfile detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link com.galbelor.gui.mods.sftp.maverick.SFtpMaverickProfilesListActivity}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link com.galbelor.gui.mods.sftp.maverick.SFtpMaverickProfilesDetailFragment}.
 */

public class SFtpMaverickProfilesDetailActivity extends AppCompatActivity
                                                    implements SFtpMaverickProfilesHostTabFragment.OnFragmentInteractionListener,
                                                               SFtpMaverickProfilesConnectionTabFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_sftp_maverick_profiles_detail_activity);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The literal "profileKey" is used both to read the intent extra and as the fragment
            // argument name. If the extra is absent, the argument is stored as null.
            arguments.putString("profileKey", getIntent().getStringExtra("profileKey"));
            SFtpMaverickProfilesDetailFragment fragment = new SFtpMaverickProfilesDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mods_sftp_maverick_profiles_detail_container, fragment)
                    .commit();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes explicitly to the profiles list activity instead of relying on whatever is on
        // the back stack.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            NavUtils.navigateUpTo(this, new Intent(this, SFtpMaverickProfilesListActivity.class));

            // Returning true marks Up as handled, so the superclass does not act on it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by both the host and connection tab listener interfaces. Interactions from those
     * tabs are ignored here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
