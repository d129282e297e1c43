/*
 * Sends Activity's showDialog, dismissDialog and removeDialog past Robolectric's shadow. Each
 * @Implementation method takes the real activity injected through @RealObject and calls the same
 * method on a reflector proxy. The proxy's @Direct methods run the framework's own Activity body,
 * not the shadowed one.
 */
package com.syrilor.myapp;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host: Android's own managed dialogs. Robolectric keeps them apart from the activity, so that
 * removeDialog leaves a dialog on screen and a turned screen loses its dialogs; Android's code
 * does neither.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Android.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Android.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Android.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Android {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
