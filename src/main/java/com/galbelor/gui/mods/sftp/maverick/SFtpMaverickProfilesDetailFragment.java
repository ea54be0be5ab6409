/*
 * Hosts a two-page ViewPager for one profile, with a TabLayout bound to it for the page titles.
 * The profile name read in onCreate is passed to whichever tab fragment the pager's adapter
 * creates, so both tabs load and save the same profile.
 */
package com.galbelor.gui.mods.sftp.maverick;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galbelor.R;

/**
 * Shows one SFTP profile, named by the "profileKey" argument, in two tabs: Host and Connection.
 * Each tab saves its own fields.
 */
public class SFtpMaverickProfilesDetailFragment extends Fragment {
    private String profile;
    private String[] tabTitles = new String[]{"Host", "Connection"};

    public SFtpMaverickProfilesDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reads "profileKey" without a null check, so the fragment must be created with
        // arguments holding that key.
        profile = getArguments().getString("profileKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mods_sftp_maverick_profiles_detail_fragment, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.mods_sftp_maverick_profiles_detail_viewpager);
        // The child fragment manager nests the tab fragments inside this one. FragmentPagerAdapter
        // keeps each created page there and calls getItem only for a position it does not hold
        // yet.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return SFtpMaverickProfilesHostTabFragment.newInstance(profile);
                }
                // Any position other than 0 gives the Connection tab; getCount limits the
                // positions to 0 and 1.
                return SFtpMaverickProfilesConnectionTabFragment.newInstance(profile);
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.mods_sftp_maverick_profiles_detail_tabLayout);
        // This builds one tab per page, titled by getPageTitle, and keeps tab and page selection
        // in step.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
