/*
 * Looks up the app's label. getAppNameResId returns the manifest label id, and getAppName reads
 * that string when the id is positive, else asks the package manager.
 */
package com.syrilor.myapp;

import android.content.Context;

/**
 * The app's name, shared when nothing else can be.
 */
public class AppIdentity {

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return appNameResId > 0 ? context.getString(appNameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
