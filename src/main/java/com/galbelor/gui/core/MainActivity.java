/*
 * Sets up the start screen and its options menu, and opens the other screens when their controls
 * are clicked. onCreate sets the layout before Initialize runs. onCreateOptionsMenu lets MainMenu
 * fill the menu, then adds a File submenu whose Set Edition item shows a single-choice dialog over
 * EDITIONS. Picking an entry passes it to Programs.setEdition and closes the dialog.
 */
package com.galbelor.gui.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galbelor.R;
import com.galbelor.engine.core.Programs;
import com.galbelor.gui.mods.cloud.dropbox.DropboxAccounts;
import com.galbelor.gui.mods.ftp.commons.FtpCommonsBrowser;
import com.galbelor.gui.mods.sftp.maverick.SFtpMaverickBrowser;
import com.galbelor.gui.utils.NotificationSettings;

import java.util.Arrays;

/**
 * The app's start screen: the main toolbar, the options menu and the ways to the screens that
 * nothing else opens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The dialog lists these in this order, and the chosen index picks the edition back out of
     * this array.
     */
    private static final String[] EDITIONS = {Programs.EDITION_STANDARD, Programs.EDITION_PROFESSIONAL,
            Programs.EDITION_ENTERPRISE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds core_main_toolbar, which Initialize looks up.
        setContentView(R.layout.core_main_activity);
        new Initialize().init(this, Programs.Automize);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MainMenu(menu, this);
        // The edition is set from "File / Set Edition", the menu RegistrationWindow names.
        menu.addSubMenu("File").add("Set Edition").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                setEdition();
                return true;
            }
        });
        // Returning true lets Android show the menu.
        return true;
    }

    private void setEdition() {
        // An edition not in EDITIONS gives index -1, so the dialog opens with no entry checked.
        new AlertDialog.Builder(this)
                .setTitle("Set Edition")
                .setSingleChoiceItems(EDITIONS, Arrays.asList(EDITIONS).indexOf(Programs.getEdition()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position, so it indexes EDITIONS directly.
                                Programs.setEdition(EDITIONS[which]);
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * The View parameter matches the signature of a layout onClick handler; each handler below
     * ignores it and only starts its screen.
     */
    public void taskTable(View view) {
        startActivity(new Intent(this, TaskTableActivity.class));
    }

    public void scheduleTable(View view) {
        startActivity(new Intent(this, ScheduleTableActivity.class));
    }

    public void ftpBrowser(View view) {
        startActivity(new Intent(this, FtpCommonsBrowser.class));
    }

    public void sftpBrowser(View view) {
        startActivity(new Intent(this, SFtpMaverickBrowser.class));
    }

    public void dropboxAccounts(View view) {
        startActivity(new Intent(this, DropboxAccounts.class));
    }

    public void notificationSettings(View view) {
        startActivity(new Intent(this, NotificationSettings.class));
    }
}
