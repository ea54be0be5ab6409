/*
 * Hosts three panes (local files, remote FTP server, and a session log) and relays string commands
 * between them, choosing a tabbed or split layout at startup. onCreate builds the three fragments
 * once, wires the toolbar buttons to the remote pane, and checks the inflated layout for a view
 * pager to decide between tabs and split panes. onResume reloads profile names from the profiles
 * properties file into the toolbar spinner, which the connect button reads. Fragments call
 * onFragmentInteraction with a command prefix followed directly by its argument, and the activity
 * forwards it to the matching pane while tracking the current local directory. Log refreshes only
 * run while the log pane can be seen.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.galbelor.gui.utils.HelpFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class FtpCommonsBrowser extends AppCompatActivity implements FtpCommonsBrowserRemotePaneFragment.OnFragmentInteractionListener, FtpCommonsBrowserLocalPaneFragment.OnFragmentInteractionListener, FtpCommonsBrowserLogPaneFragment.OnFragmentInteractionListener  {


    /**
     * Static, so the log file path can be reached without an activity instance.
     */
    public static File sessionLog = new File(Paths.LOGS_FOLDER + "/ftpCommonsSessionLog.jsd");


    Spinner profilesSpinner;
    LinearLayout topSplitPane;
    LinearLayout bottomSplitPane;
    LinearLayout localSplitPane;
    LinearLayout remoteSplitPane;

    private FtpCommonsBrowserLocalPaneFragment ftpCommonsBrowserLocalPaneFragment;
    private FtpCommonsBrowserRemotePaneFragment ftpCommonsBrowserRemotePaneFragment;
    private FtpCommonsBrowserLogPaneFragment ftpCommonsBrowserLogPaneFragment;

    /**
     * Starts at the external storage root and changes only through a SET_CURRENT_LOCAL_DIRECTORY
     * message with a non-empty argument; REFRESH_CURRENT_LOCAL_DIRECTORY lists this path again.
     */
    private String currentLocalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set once in onCreate from the layout check; refreshLog uses it to decide whether the log
     * pane can be hidden.
     */
    boolean usingTabs;

    /**
     * Command prefixes for onFragmentInteraction, matched with startsWith; the argument follows
     * the prefix with no separator, so "PUT/sdcard/a.txt" uploads "/sdcard/a.txt".
     */
    public static String PUT = "PUT";
    public static String GET_CURRENT_LOCAL_DIRECTORY = "GET_CURRENT_LOCAL_DIRECTORY";
    public static String SET_CURRENT_LOCAL_DIRECTORY = "SET_CURRENT_LOCAL_DIRECTORY";
    public static String REFRESH_CURRENT_LOCAL_DIRECTORY = "REFRESH_CURRENT_LOCAL_DIRECTORY";
    public static String REFRESH_LOG = "REFRESH_LOG";

    /**
     * Holds the profile name last sent to connect, taken from the spinner's selected item.
     */
    private String profile = "";


    /**
     * True while the panes have their starting weights (top:bottom 2:1, local:remote 1:1); each
     * arrow click switches between those weights and that arrow's extreme weights and flips the
     * flag.
     */
    boolean verticalDividerInDefaultPosition = true;
    boolean horizontalDividerInDefaultPosition = true;

    /**
     * Written by the tab listener and also by the pager adapter's getItem, which runs whenever the
     * pager creates a page, not only when that page is shown.
     */
    boolean logTabSelected = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is only logged, and the activity stays with whatever views
        // and listeners were set up before the failure.
        try {
            setContentView(R.layout.mods_ftp_commons_browser_activity);

            // Each fragment gets this activity as its listener, so every pane sends its commands
            // through onFragmentInteraction.
            this.ftpCommonsBrowserRemotePaneFragment = FtpCommonsBrowserRemotePaneFragment.newInstance(this);
            this.ftpCommonsBrowserLocalPaneFragment = FtpCommonsBrowserLocalPaneFragment.newInstance(this);
            this.ftpCommonsBrowserLogPaneFragment = FtpCommonsBrowserLogPaneFragment.newInstance(this);

            Toolbar toolbar = (Toolbar) findViewById(R.id.mods_ftp_commons_browser_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            profilesSpinner = (Spinner) toolbar.findViewById(R.id.profiles_spinner);

            ImageView connectButton = (ImageView) toolbar.findViewById(R.id.connect_button);

            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getSelectedItem returns null when the spinner has no entries, meaning no
                    // profile was found, so the user is sent to the profile list instead of
                    // connecting.
                    Object sel = profilesSpinner.getSelectedItem();
                    if (sel == null) {
                        Toast.makeText(FtpCommonsBrowser.this, "Please create a profile first.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), FtpCommonsProfilesListActivity.class);
                        startActivity(intent);
                    } else {
                        profile = sel.toString();
                        if (profile != null && profile.length() > 0) {
                            // Connection work goes to the remote pane with the chosen profile
                            // name; the second argument is passed as null.
                            ftpCommonsBrowserRemotePaneFragment.connect(profile, null);
                        }
                    }
                }
            });


            ImageView disconnectButton = (ImageView) toolbar.findViewById(R.id.disconnect_button);
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ftpCommonsBrowserRemotePaneFragment.disconnect();
                }
            });

            ImageView stopTransferButton = (ImageView) toolbar.findViewById(R.id.stoptransfer_button);
            stopTransferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ftpCommonsBrowserRemotePaneFragment.stopTransfer();
                }
            });



			/* If this view is present, tab views will be used; otherwise the split view is used. */
            if (findViewById( R.id.mods_ftp_commons_browser_viewpager) != null) {
                usingTabs = true;
                setupTabView();
            } else {
                usingTabs = false;
                setupSplitView();
            }

        } catch (Exception e) {
            Log.debug(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume, so profiles added in the profile list activity show up when the
        // user comes back to this screen.
        ArrayList<String> list = getProfileNames();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.misc_spinner_text_layout, list);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profilesSpinner.setAdapter(dataAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mods_ftp_commons_browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the item was handled here; other items go to the superclass.
        boolean result = true;

        int id = item.getItemId();

        if (id == R.id.ftp_browser_profiles) {
            Intent intent = new Intent(getApplicationContext(), FtpCommonsProfilesListActivity.class);
            startActivity(intent);
        } else if (id == R.id.ftp_browser_help) {
            new HelpFile("Automize.utilFtpBrowser", this);
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void setupTabView() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.mods_ftp_commons_browser_tabLayout);
        // Tab order Local, Remote, Log must match positions 0, 1, 2 in the adapter's getItem and
        // the position-2 check in onTabSelected.
        tabLayout.addTab(tabLayout.newTab().setText("Local"));
        tabLayout.addTab(tabLayout.newTab().setText("Remote"));
        tabLayout.addTab(tabLayout.newTab().setText("Log"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.mods_ftp_commons_browser_viewpager);
        // The page count comes from the tab count, three here, so the pager never asks getItem for
        // a position outside 0 to 2.
        final BrowserFragmentPagerAdapter adapter = new BrowserFragmentPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // Swiping the pager selects the matching tab, which fires onTabSelected below, so swipes
        // also update logTabSelected and refresh the log.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Position 2 is the Log tab; it refreshes on selection because refreshLog does
                // nothing while another tab is selected.
                if (tab.getPosition() == 2) {
                    logTabSelected = true;
                    refreshLog();
                }
                else {
                    logTabSelected = false;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Split mode uses two pairs of arrow buttons: up and down resize the top and bottom panes,
     * left and right resize the local and remote panes.
     */
    private void setupSplitView() {
        topSplitPane = (LinearLayout) findViewById(R.id.top_split_pane);
        bottomSplitPane = (LinearLayout) findViewById(R.id.bottom_split_pane);
        ImageView moveDividerUp = (ImageView) findViewById(R.id.move_divider_up);
        ImageView moveDividerDown = (ImageView) findViewById(R.id.move_divider_down);

        moveDividerUp.setOnClickListener(moveDividerUp());
        moveDividerDown.setOnClickListener(moveDividerDown());

        localSplitPane = (LinearLayout) findViewById(R.id.local_split_pane);
        remoteSplitPane = (LinearLayout) findViewById(R.id.remote_split_pane);
        ImageView moveDividerLeft = (ImageView) findViewById(R.id.move_divider_left);
        ImageView moveDividerRight = (ImageView) findViewById(R.id.move_divider_right);

        moveDividerRight.setOnClickListener(moveDividerRight());
        moveDividerLeft.setOnClickListener(moveDividerLeft());
    }

    /**
     * Heights are 0 with weights, so the weights alone share the height. From the default state,
     * top 20 and bottom 1 give the top about 20/21 of the height; otherwise it goes back to 2:1,
     * so after any other arrow has moved this divider a click here restores the default.
     */
    private View.OnClickListener moveDividerDown() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (horizontalDividerInDefaultPosition) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 20.0f);
                    topSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    bottomSplitPane.setLayoutParams(params2);

                    horizontalDividerInDefaultPosition = false;
                }
                else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f);
                    topSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,1.0f);
                    bottomSplitPane.setLayoutParams(params2);

                    horizontalDividerInDefaultPosition = true;
                }
            }
        };
    }

    /**
     * From the default state the top pane gets weight 0 and collapses while the bottom takes the
     * full height; otherwise it goes back to 2:1. Clicking up after down therefore restores the
     * default and does not collapse the top.
     */
    private View.OnClickListener moveDividerUp() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (horizontalDividerInDefaultPosition) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,0.0f);
                    topSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 20.0f);
                    bottomSplitPane.setLayoutParams(params2);

                    horizontalDividerInDefaultPosition = false;
                }
                else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f);
                    topSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,1.0f);
                    bottomSplitPane.setLayoutParams(params2);

                    horizontalDividerInDefaultPosition = true;
                }
            }
        };
    }

    /**
     * Widths are 0 with weights. From the default state local 1 and remote 20 give the remote pane
     * about 20/21 of the width; otherwise both return to 1:1.
     */
    private View.OnClickListener moveDividerLeft() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verticalDividerInDefaultPosition) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    localSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 20.0f);
                    remoteSplitPane.setLayoutParams(params2);

                    verticalDividerInDefaultPosition = false;
                }
                else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    localSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
                    remoteSplitPane.setLayoutParams(params2);

                    verticalDividerInDefaultPosition = true;
                }
            }
        };
    }

    /**
     * Mirror of moveDividerLeft: from the default state the local pane gets weight 20, taking
     * about 20/21 of the width; otherwise both return to 1:1.
     */
    private View.OnClickListener moveDividerRight() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verticalDividerInDefaultPosition) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 20.0f);
                    localSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
                    remoteSplitPane.setLayoutParams(params2);

                    verticalDividerInDefaultPosition = false;
                }
                else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    localSplitPane.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    remoteSplitPane.setLayoutParams(params2);

                    verticalDividerInDefaultPosition = true;
                }
            }
        };
    }

    /**
     * Hands back the three fragments made in onCreate, not new ones, so the activity's fields
     * always point to the fragments the pager shows.
     */
    public class BrowserFragmentPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public BrowserFragmentPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for positions other than 0 to 2; getCount limits the pager to those
            // three.
            Fragment result = null;

            switch (position) {
                case 0:
                    logTabSelected = false;
                    result = ftpCommonsBrowserLocalPaneFragment;
                    break;
                case 1:
                    logTabSelected = false;
                    result = ftpCommonsBrowserRemotePaneFragment;
                    break;
                case 2:
                    logTabSelected = true;
                    result = ftpCommonsBrowserLogPaneFragment;
                    break;
            }

            return result;

        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Profile names are the values of properties whose keys start with "profile_". They come out
     * in Properties enumeration order, not file order, and if loading fails the list stays empty,
     * which leaves the spinner empty and sends connect to the profile list.
     */
    private ArrayList<String> getProfileNames() {
        ArrayList<String> names = new ArrayList<String>();
        Properties profiles;

        try {
            profiles = UtilityMethods.loadProperties(Paths.FTP_PROFILES_FILEPATH,null);
            Enumeration enu = profiles.propertyNames();
            String key = "";
            String name = "";
            while (enu.hasMoreElements()) {
                key = (String) enu.nextElement();
                if (key.startsWith("profile_")) {
                    name = profiles.getProperty(key);
                    names.add(name);
                }
            }
        } catch (Exception ex) {
            Log.debug(ex);
        }
        return names;
    }

    /**
     * Returns an empty string for every command except GET_CURRENT_LOCAL_DIRECTORY. The prefixes
     * are checked in order, and none starts with another, so only one branch can match a message.
     */
    @Override
    public String onFragmentInteraction(String message) {
        String result = "";

        if (message.startsWith(FtpCommonsBrowser.PUT)) {
            String filepath = message.substring(PUT.length());
            ftpCommonsBrowserRemotePaneFragment.put(filepath);
        }
        else if (message.startsWith(SET_CURRENT_LOCAL_DIRECTORY)) {
            // An empty argument, as in a bare "SET_CURRENT_LOCAL_DIRECTORY", is ignored. Otherwise
            // the remote pane gets the same directory as the stored field.
            String directory = message.substring(SET_CURRENT_LOCAL_DIRECTORY.length());
            if (directory != null && directory.length() > 0) {
                ftpCommonsBrowserRemotePaneFragment.setCurrentLocalDirectory(directory);
                currentLocalDirectory = directory;
            }
        }
        else if (message.startsWith(GET_CURRENT_LOCAL_DIRECTORY)) {
            // Read from the local pane itself, not from currentLocalDirectory.
            result = ftpCommonsBrowserLocalPaneFragment.getCurrentDirectory();
        }
        else if (message.startsWith(REFRESH_CURRENT_LOCAL_DIRECTORY)) {
            // Relists from the stored field, so it shows the last directory set through
            // SET_CURRENT_LOCAL_DIRECTORY, or the storage root if none was set.
            ftpCommonsBrowserLocalPaneFragment.listLocalDirectory(new File(currentLocalDirectory));
        }
        else if (message.startsWith(REFRESH_LOG)) {
            refreshLog();
        }

        return result;
    }

    /**
     * The condition reduces to !usingTabs || logTabSelected: in split mode the log is always on
     * screen. runOnUiThread runs the refresh at once when called on the UI thread and posts it
     * otherwise, so callers on other threads can still use this method.
     */
    public void refreshLog() {
        if (!usingTabs || (usingTabs && this.logTabSelected)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ftpCommonsBrowserLogPaneFragment.refresh();
                }
            });
        }
    }

    /**
     * Takes a View parameter, the form required for a click handler named in layout XML, and opens
     * the same help topic as the menu item.
     */
    public void help(View view) {
        new HelpFile("Automize.utilFtpBrowser", this);
    }

}
