package com.galbelor.gui.utils;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: the ad service cannot be had here, so this shows no ads and leaves
 * the container as it is laid out.
 */
public class Admob {

    public Admob(Activity activity) {
    }

    public void displayAds(boolean show, LinearLayout container, Object unused) {
    }
}
