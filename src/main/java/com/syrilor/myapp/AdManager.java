/*
 * Gives screens the banner calls loadBanner and refresh; both bodies are empty, so calling them
 * changes nothing on screen.
 */
package com.syrilor.myapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads nothing and shows nothing. The app has no ad network
 * here; the screens' banner calls land in it.
 */
public class AdManager {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
