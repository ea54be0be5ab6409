/*
 * Runs a file-browser screen with three fragments: a local pane, a remote pane and a log pane.
 * onCreate builds all three once and wires the toolbar buttons. Then, depending on whether the
 * inflated layout contains a view pager, it either shows the panes as swipeable tabs or as fixed
 * split panes that arrow buttons can resize. The fragments call back through the single
 * onFragmentInteraction method with command strings, and the activity routes each command to the
 * right pane. The profile spinner is refilled on every resume from the profiles properties file,
 * and the connect button passes the chosen profile name to the remote pane.
 */
package com.galbelor.gui.mods.sftp.maverick;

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

/**
 * One activity implements all three fragments' listener interfaces, so every pane reaches the same
 * onFragmentInteraction method and the panes talk to each other only through this class.
 */
public class SFtpMaverickBrowser extends AppCompatActivity implements SFtpMaverickBrowserRemotePaneFragment.OnFragmentInteractionListener, SFtpMaverickBrowserLocalPaneFragment.OnFragmentInteractionListener, SFtpMaverickBrowserLogPaneFragment.OnFragmentInteractionListener {

    /**
     * Built once, when the class loads, by appending a fixed file name to Paths.LOGS_FOLDER.
     */
    public static File sessionLog = new File(Paths.LOGS_FOLDER + "/sftpMaverickSessionLog.jsd");

    /**
     * Assigned only in setupSplitView, so in tab mode these four stay null and are never touched,
     * because the divider listeners that use them are attached only in split mode.
     */
    LinearLayout topSplitPane;
    LinearLayout bottomSplitPane;

    LinearLayout localSplitPane;
    LinearLayout remoteSplitPane;

    /**
     * Command prefixes sent by the fragments; onFragmentInteraction matches them with startsWith
     * and treats the rest of the string as the argument. For example, "PUT/sdcard/a.txt" yields
     * "/sdcard/a.txt". None of these values is a prefix of another, so the order of the checks
     * does not change which branch runs.
     */
    public static String PUT = "PUT";
    public static String GET_CURRENT_LOCAL_DIRECTORY = "GET_CURRENT_LOCAL_DIRECTORY";
    public static String SET_CURRENT_LOCAL_DIRECTORY = "SET_CURRENT_LOCAL_DIRECTORY";
    public static String REFRESH_CURRENT_LOCAL_DIRECTORY = "REFRESH_CURRENT_LOCAL_DIRECTORY";
    public static String REFRESH_LOG = "REFRESH_LOG";

    /**
     * Starts at the external storage root. Only the SET command changes it, and the REFRESH
     * command relists whatever it holds.
     */
    private String currentLocalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

    private String profile = "";
    Spinner profilesSpinner;

    /**
     * True means the panes have their default weights: 2:1 for top and bottom, and 1:1 for local
     * and remote. Each arrow click either moves the divider to an extreme or, if it has already
     * moved, restores the default.
     */
    boolean verticalDividerInDefaultPosition = true;
    boolean horizontalDividerInDefaultPosition = true;

    /**
     * Set once in onCreate. refreshLog reads both flags to decide whether the log pane is
     * currently visible.
     */
    boolean usingTabs;
    boolean logTabSelected = false;

    /**
     * Created once and reused: the pager adapter hands out these same instances instead of
     * building new fragments, so the toolbar listeners and the command routing always talk to the
     * panes on screen.
     */
    private SFtpMaverickBrowserRemotePaneFragment sftpMaverickBrowserRemotePaneFragment;
    private SFtpMaverickBrowserLocalPaneFragment sftpMaverickBrowserLocalPaneFragment;
    private SFtpMaverickBrowserLogPaneFragment sftpMaverickBrowserLogPaneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup sits inside one try, so a failure is only logged and the activity stays open
        // with whatever was wired before the exception.
        try {
            setContentView(R.layout.mods_sftp_maverick_browser_activity);

            sftpMaverickBrowserRemotePaneFragment = SFtpMaverickBrowserRemotePaneFragment.newInstance(this);
            sftpMaverickBrowserLocalPaneFragment = SFtpMaverickBrowserLocalPaneFragment.newInstance(this);
            sftpMaverickBrowserLogPaneFragment = SFtpMaverickBrowserLogPaneFragment.newInstance(this);

            // Set up toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.mods_sftp_maverick_browser_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");

            // Connect button
            profilesSpinner = (Spinner) toolbar.findViewById(R.id.profiles_spinner);
            ImageView connectButton = (ImageView) toolbar.findViewById(R.id.connect_button);
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected item is null when the spinner has no entries, meaning no
                    // profile exists yet, so the user is sent to the profiles list instead of
                    // connecting.
                    Object sel = profilesSpinner.getSelectedItem();
                    if(sel == null) {
                        Toast.makeText(SFtpMaverickBrowser.this, "Please create a profile first.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), SFtpMaverickProfilesListActivity.class);
                        startActivity(intent);
                    } else {
                        // The spinner holds the profile values collected by getProfileNames. An
                        // empty name is skipped rather than passed to connect.
                        profile = sel.toString();
                        if(profile != null && profile.length() > 0)
                            sftpMaverickBrowserRemotePaneFragment.connect(profile, null);
                    }
                }
            });

            // Disconnect button
            ImageView disconnectButton = (ImageView) toolbar.findViewById(R.id.disconnect_button);
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sftpMaverickBrowserRemotePaneFragment.disconnect();
                }
            });

            // Stop Transfer button
            ImageView stopTransferButton = (ImageView) toolbar.findViewById(R.id.stoptransfer_button);
            stopTransferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sftpMaverickBrowserRemotePaneFragment.stopTransfer();
                }
            });

            // Which layout variant was inflated decides the mode: only the tab layout contains the
            // view pager id, so its presence selects tabs and its absence selects the split panes.
            if (findViewById(R.id.mods_sftp_maverick_browser_viewpager) != null) {
                usingTabs = true;
                setupTabView();
            } else {
                usingTabs = false;
                setupSplitView();
            }

        } catch (Exception ex) {
            Log.debug(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume rather than once in onCreate, so profiles created in the
        // profiles activity appear as soon as the user comes back.
        ArrayList<String> list = getProfileNames();
        ArrayAdapter<String> dataAdapter  = new ArrayAdapter<String>(this, R.layout.misc_spinner_text_layout, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profilesSpinner.setAdapter(dataAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mods_sftp_maverick_browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // The profiles item and the help item are consumed here; any other item goes to the
        // superclass, whose result is returned.
        if (id == R.id.sftp_browser_profiles) {
            result = true;
            Intent intent = new Intent(getApplicationContext(), SFtpMaverickProfilesListActivity.class);
            startActivity(intent);
        } else if (id == R.id.sftp_browser_help) {
            result = true;
            // The HelpFile object is created only for the effect of its constructor; no reference
            // to it is kept.
            new HelpFile("Automize.utilFtpBrowser", this);
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    private void setupTabView() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.mods_sftp_maverick_browser_tabLayout);
        // The tab order Local, Remote, Log (positions 0, 1, 2) must match the cases in
        // BrowserFragmentPagerAdapter.getItem and the position-2 check in onTabSelected.
        tabLayout.addTab(tabLayout.newTab().setText("Local"));
        tabLayout.addTab(tabLayout.newTab().setText("Remote"));
        tabLayout.addTab(tabLayout.newTab().setText("Log"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.mods_sftp_maverick_browser_viewpager);
        // The page count comes from the tab count, which is 3 here, so the adapter never asks for
        // a position outside its switch cases.
        final BrowserFragmentPagerAdapter adapter = new BrowserFragmentPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping pages moves the tab indicator, and the listener below moves pages when a tab is
        // tapped, which keeps the two in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Position 2 is the Log tab. It is marked selected before refreshLog runs, because
                // refreshLog does nothing in tab mode unless this flag is true.
                if(tab.getPosition() == 2) {
                    logTabSelected = true;
                    refreshLog();
                } else{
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
     * Serves the three fragments built in onCreate by position instead of creating new ones, so
     * the pager shows the same instances the activity routes commands to.
     */
    public class BrowserFragmentPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public BrowserFragmentPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    // Besides choosing the fragment, each case also writes logTabSelected, the
                    // same flag that onTabSelected writes.
                    logTabSelected = false;
                    fragment = sftpMaverickBrowserLocalPaneFragment;
                    break;
                case 1:
                    logTabSelected = false;
                    fragment = sftpMaverickBrowserRemotePaneFragment;
                    break;
                case 2:
                    logTabSelected = true;
                    fragment = sftpMaverickBrowserLogPaneFragment;
                    break;
                default:
                    // Positions other than 0 to 2 give null; getCount limits positions to the tab
                    // count.
                    fragment = null;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Wires four arrow buttons, two for the horizontal divider between the top and bottom panes
     * and two for the vertical divider between the local and remote panes.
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
     * Each pane gets a height of 0 with a weight, so the weights alone split the space. From the
     * default 2:1 this sets 20:1, giving the top pane 20/21, about 95% of the height. A second
     * press, or a press on the up arrow, restores 2:1.
     */
    private View.OnClickListener moveDividerDown() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(horizontalDividerInDefaultPosition == true) {
                    LinearLayout.LayoutParams topPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 20);
                    topSplitPane.setLayoutParams(topPaneParams);

                    LinearLayout.LayoutParams bottomPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 1);
                    bottomSplitPane.setLayoutParams(bottomPaneParams);

                    horizontalDividerInDefaultPosition = false;
                } else {
                    LinearLayout.LayoutParams topPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 2);
                    topSplitPane.setLayoutParams(topPaneParams);

                    LinearLayout.LayoutParams bottomPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 1);
                    bottomSplitPane.setLayoutParams(bottomPaneParams);

                    horizontalDividerInDefaultPosition = true;
                }
            }
        };
    }
    /**
     * From the default this sets top 0 and bottom 20, which collapses the top pane completely.
     * From any moved position it restores 2:1, so pressing up after down returns to the default
     * instead of jumping to the other extreme.
     */
    private View.OnClickListener moveDividerUp() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(horizontalDividerInDefaultPosition == true) {
                    LinearLayout.LayoutParams topPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 0);
                    topSplitPane.setLayoutParams(topPaneParams);

                    LinearLayout.LayoutParams bottomPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 20);
                    bottomSplitPane.setLayoutParams(bottomPaneParams);

                    horizontalDividerInDefaultPosition = false;
                } else {
                    LinearLayout.LayoutParams topPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 2);
                    topSplitPane.setLayoutParams(topPaneParams);

                    LinearLayout.LayoutParams bottomPaneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) 1);
                    bottomSplitPane.setLayoutParams(bottomPaneParams);

                    horizontalDividerInDefaultPosition = true;
                }
            }
        };
    }
    /**
     * The widths are 0 with weights. From the default 1:1 this gives the remote pane 20 of 21
     * parts; from any moved position it returns both panes to 1:1.
     */
    private View.OnClickListener moveDividerLeft() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verticalDividerInDefaultPosition == true) {
                    LinearLayout.LayoutParams localSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1);
                    localSplitPane.setLayoutParams(localSplitPaneParams);

                    LinearLayout.LayoutParams remoteSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 20);
                    remoteSplitPane.setLayoutParams(remoteSplitPaneParams);

                    verticalDividerInDefaultPosition = false;
                } else {
                    LinearLayout.LayoutParams localSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1);
                    localSplitPane.setLayoutParams(localSplitPaneParams);

                    LinearLayout.LayoutParams remoteSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1);
                    remoteSplitPane.setLayoutParams(remoteSplitPaneParams);

                    verticalDividerInDefaultPosition = true;
                }
            }
        };
    }
    /**
     * The mirror of moveDividerLeft: the local pane gets 20 of 21 parts from the default, and the
     * next press on either vertical arrow restores 1:1.
     */
    private View.OnClickListener moveDividerRight() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verticalDividerInDefaultPosition == true) {
                    LinearLayout.LayoutParams localSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 20);
                    localSplitPane.setLayoutParams(localSplitPaneParams);

                    LinearLayout.LayoutParams remoteSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1);
                    remoteSplitPane.setLayoutParams(remoteSplitPaneParams);

                    verticalDividerInDefaultPosition = false;
                } else {
                    LinearLayout.LayoutParams localSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1);
                    localSplitPane.setLayoutParams(localSplitPaneParams);

                    LinearLayout.LayoutParams remoteSplitPaneParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1);
                    remoteSplitPane.setLayoutParams(remoteSplitPaneParams);

                    verticalDividerInDefaultPosition = true;
                }
            }
        };
    }

    /**
     * Returns the values, not the keys, of every property whose key starts with "profile_". The
     * order follows the Properties enumeration rather than the file's order. If loading or reading
     * fails, the exception is logged and the names gathered so far are returned, possibly none,
     * which leaves the spinner empty.
     */
    private ArrayList<String> getProfileNames() {
        ArrayList<String> list = new ArrayList<>();
        try {
            Properties props= UtilityMethods.loadProperties(Paths.SSH_PROFILES_FILEPATH, null);
            Enumeration<?> names = props.propertyNames();
            while(names.hasMoreElements()) {
                String key = (String) names.nextElement();
                if(key.startsWith("profile_")) {
                    list.add(props.getProperty(key));
                }
            }
        } catch(Exception e){
            Log.debug(e);
        }
        return list;
    }

    @Override
    public String onFragmentInteraction(String string) {
        if(string.startsWith(PUT)) {
            String filepath = string.substring(PUT.length());
            sftpMaverickBrowserRemotePaneFragment.put(filepath);
        } else if(string.startsWith(SET_CURRENT_LOCAL_DIRECTORY)) {
            // The argument is whatever follows the prefix. A bare command with nothing after it is
            // ignored, so the stored directory does not change.
            String directory = string.substring(SET_CURRENT_LOCAL_DIRECTORY.length());
            if(directory != null && directory.length() > 0) {
                // The remote pane is told first, then the activity's own copy is updated; the
                // REFRESH command later relists from that copy.
                sftpMaverickBrowserRemotePaneFragment.setCurrentLocalDirectory(directory);
                this.currentLocalDirectory = directory;
            }
        } else if(string.startsWith(GET_CURRENT_LOCAL_DIRECTORY)) {
            // The only command that returns a value, read live from the local pane. Every other
            // command, and any unrecognised string, returns an empty string.
            return sftpMaverickBrowserLocalPaneFragment.getCurrentDirectory();
        } else if(string.startsWith(REFRESH_CURRENT_LOCAL_DIRECTORY)) {
            // Relists the directory last stored by a SET command, or the external storage root if
            // none was sent, rather than asking the local pane for its current directory.
            sftpMaverickBrowserLocalPaneFragment.listLocalDirectory(new File(this.currentLocalDirectory));
        } else if(string.startsWith(REFRESH_LOG)) {
            refreshLog();
        }
        return "";
    }

    public void refreshLog() {
        // In split mode the log pane is always on screen, so it is always refreshed; in tab mode
        // it is refreshed only while the Log tab is selected. runOnUiThread runs the refresh right
        // away when called on the UI thread and otherwise posts it there, so callers on any thread
        // may use this method.
        if(!usingTabs || (usingTabs && logTabSelected)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    sftpMaverickBrowserLogPaneFragment.refresh();
                }
            });
        }
    }

    /**
     * The public method with a single View parameter is the form a layout's android:onClick
     * attribute needs. It shows the same help page as the help menu item.
     */
    public void help(View v) {
        new HelpFile("Automize.utilFtpBrowser", this);
    }

}
