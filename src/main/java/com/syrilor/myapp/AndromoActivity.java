/*
 * Gives the app's screens one creation sequence. onCreate lets the subclass set its layout, then
 * installs the toolbar or hides it. onPostCreate reports that no toolbar colours exist and posts
 * the delayed-load hook to run later on the main thread. Up goes to the first class named by
 * getParentClassNamesArray that loads, restarted with CLEAR_TOP, and this screen finishes.
 * Subclasses change this only through the protected hooks, which by default give no parent, a
 * toolbar and no detail mode.
 */
package com.syrilor.myapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the app's screens: sets the screen's content and toolbar, shows an Up arrow when a
 * parent screen can be reached, and calls the screen's hooks once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent screens is an activity of this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Context context, String flavor) {
            // The flavor string is not read; the answer depends only on the context being one of
            // these screens with a parent name that loads as a class.
            return context instanceof AndromoActivity && getParentClass((AndromoActivity) context) != null;
        }
    }

    /**
     * Returns the first name in the array that loads as a class and skips names that don't. An
     * empty array, or no name that loads, gives null.
     */
    private static Class<?> getParentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not part of this app; the next one may be
            }
        }
        return null;
    }

    /** Sets the screen's layout, which holds a toolbar with the id toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the toolbar lookup; without it findViewById would find nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // The Up arrow shows for a detail screen or when a parent can be reached.
            // getSupportActionBar is non-null here because the toolbar was just installed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        } else if (toolbar != null) {
            // A toolbar left in the layout is hidden when the subclass turns the toolbar off.
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar colour swatch is taken from an image here.
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view defers onDelayedAdLoad until the main thread's queue reaches
        // it, after the current creation work.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item looks up a parent. Any other item, or Up with no parent class that
        // loads, goes to the default handling.
        Class<?> parent = item.getItemId() == android.R.id.home ? getParentClass(this) : null;
        if (parent != null) {
            // CLEAR_TOP brings a running parent instance forward and drops the screens above it,
            // and finish removes this one as well.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // No parent names by default, so getParentClass returns null and Up is left to the
        // framework.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The toolbar's colours are known; -1 for either means none. */
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
    }

    /** Called once the screen is shown, for content that can wait. */
    public void onDelayedAdLoad() {
    }

    /** True when the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** True for a screen that details an item of another, which it goes back Up to. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        // Without an installed action bar, for example when the toolbar is off, the window title
        // is set instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The app has no default menu of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu) {
        return super.onCreateOptionsMenu(menu);
    }
}
