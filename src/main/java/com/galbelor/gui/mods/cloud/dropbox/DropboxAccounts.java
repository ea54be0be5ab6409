package com.galbelor.gui.mods.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.galbelor.R;

import java.util.Locale;

/**
 *
 * Use to login to Dropbox and save the token for later use
 *
 */
public class DropboxAccounts extends AppCompatActivity {

    Spinner accountsSpinner;

    final String APP_KEY = "YOUR_APP_KEY";
    final String APP_SECRET = "YOUR_APP_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mods_cloud_dropbox_accounts_activity);

        accountsSpinner = (Spinner)findViewById(R.id.accounts_spinner);
    }

    @Override
    public void onResume() {
	super.onResume();
        try {
            // This runs again when the user returns from the authentication screen opened by
            // addAccount. It returns the token from that flow, or null if no flow has completed.
            String accessToken = Auth.getOAuth2Token();
            DbxRequestConfig config = new DbxRequestConfig(
                "Example Client",
                Locale.getDefault().toString()
            );
            if (accessToken != null) {
                //Store accessToken in SharedPreferences
                SharedPreferences prefs = getSharedPreferences("dropbox-test", Context.MODE_PRIVATE);
                // addAccount reads the token back using the same preference file name and key, so
                // both names must stay in step.
                prefs.edit().putString("access-token", accessToken).apply();

                //Initialize DbxClientV2
                DbxClientV2 client = new DbxClientV2(config, accessToken);

                //Get current account info, off the UI thread, which may not use the network
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Log.d("Display name", client.users().getCurrentAccount().getName().getDisplayName());
                            Log.d("user id",client.users().getCurrentAccount().getTeamMemberId());
                            Log.d("email",client.users().getCurrentAccount().getEmail());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Log.d("ERROR", "Failed to get access token");
            }
        } catch (Exception e) {
            // Any failure is only printed and the screen stays as it was. A failed account lookup
            // is printed the same way by its own thread.
            e.printStackTrace();
        }
    }

    public void addAccount(View view) {
        //Initialize DbxRequestConfig and retrieve accessToken from SharedPreferences
        try {
            DbxRequestConfig config = new DbxRequestConfig(
                "Example Client",
                Locale.getDefault().toString()
            );

            SharedPreferences prefs = getSharedPreferences("dropbox-test", Context.MODE_PRIVATE);
            // null means no token has been stored yet.
            String accessToken = prefs.getString("access-token", null);

            // With no stored token, authentication starts here, and the resulting token is picked
            // up and stored in onResume.
            if (accessToken == null) {
                //Authenticate using your APP key
                Auth.startOAuth2Authentication(this, APP_KEY);
            } else {
                //Initialize DbxClientV2
                DbxClientV2 client = new DbxClientV2(config, accessToken);

                //Get current account info, off the UI thread, which may not use the network
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Log.d("Display name", client.users().getCurrentAccount().getName().getDisplayName());
                            Log.d("user id", client.users().getCurrentAccount().getTeamMemberId());
                            Log.d("email", client.users().getCurrentAccount().getEmail());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // Any failure, here or in the account lookup's thread, is only printed, so the button
            // has no visible effect when something goes wrong.
            e.printStackTrace();
        }
    }

    public void removeAccount(View view) {

    }

    public void testAccount(View view) {

    }

}
