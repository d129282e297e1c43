/*
 * Drives one activity through a Robolectric ActivityController and reads its state back as plain
 * strings and booleans. The constructor builds and fully sets up the activity, then lets the host
 * deliver. Every action performs a click or a listener call, then returns through pass(100), so
 * its effects have run before the next read. Reads go through controller.get() each time, and the
 * list is laid out afresh on each read, so the views are always current. Actions return this, so a
 * test can chain them.
 */
package com.syrilor.myapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A playlist screen driven as a user would: looked at, tapped, pressed long, its menus chosen.
 */
public final class Screen {
    /**
     * All waiting goes through this host, so the screen itself never sleeps.
     */
    private final Host host;
    /**
     * Owns the activity's lifecycle; rotate() swaps in a new activity instance, so nothing here
     * caches controller.get().
     */
    private final ActivityController<? extends AppCompatActivity> controller;

    public Screen(Host host, Class<? extends AppCompatActivity> type) {
        this(host, type, null);
    }

    /** A screen started with this intent, as another part of the app starts it. */
    public Screen(Host host, Class<? extends AppCompatActivity> type, Intent intent) {
        this.host = host;
        // setup() runs the whole start of the lifecycle up to a resumed, visible activity. The
        // two-argument constructor passes a null intent.
        controller = Robolectric.buildActivity(type, intent).setup();
        // Runs only after setup, so whatever the host delivers reaches an activity that is already
        // resumed.
        host.deliver();
    }

    public AppCompatActivity activity() {
        return controller.get();
    }

    /** Waits until the list shows this many rows, for a list that a manager builds. */
    public Screen awaitRows(int count) {
        // The check is at least, not exactly: five rows also satisfy awaitRows(3). Each check
        // calls rows(), which lays the list out again.
        host.until(() -> rows().size() >= count);
        return this;
    }

    public String title() {
        return String.valueOf(activity().getSupportActionBar().getTitle());
    }

    private RecyclerView list() {
        RecyclerView list = activity().findViewById(R.id.recycler);
        // A RecyclerView creates row views only when it is laid out, so it is measured at exactly
        // 480 by 1600 pixels first. Rows past that height never become children and are not seen
        // by rows() or tapRow().
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Each row's title and description, the current track's marked with "> ". */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // Child views stand only for laid-out rows, so child index i matches adapter position i
        // only while the list is scrolled to the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // An activated row "Low Chime" with an empty description gives "> Low Chime | ", and
            // the same row when not activated gives "Low Chime | ".
            rows.add((row.isActivated() ? "> " : "") + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    public String text(int id) {
        // Throws a ClassCastException if the id names a view that is not a TextView.
        return String.valueOf(((TextView) activity().findViewById(id)).getText());
    }

    public boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown, and an id absent from the layout throws.
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lets the screen and the services work for a while. */
    public Screen pass(int millis) {
        host.pass(millis);
        return this;
    }

    public Screen tap(int id) {
        activity().findViewById(id).performClick();
        // Each action gives the screen and its services 100 ms, so what the click starts is done
        // before the next read.
        return pass(100);
    }

    public Screen tapRow(int position) {
        list().getChildAt(position).performClick();
        return pass(100);
    }

    /** Drags the seek bar to this position. */
    public Screen seek(int position) {
        SeekBar bar = activity().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true. The bar's own progress is left
        // unchanged, and the start and stop tracking callbacks are not called.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        return pass(100);
    }

    public Screen menu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        return pass(100);
    }

    /** Presses a row long and chooses the context menu entry with this title. */
    public Screen contextMenu(int position, int titleResId) {
        list().getChildAt(position).performLongClick();
        // The long click shows its menu asynchronously, so the looper is idled before the latest
        // dialog is read.
        host.idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity().getString(titleResId);
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their string form against the resolved title, and the first
            // match is the one clicked.
            if (title.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                shadowOf(entries).performItemClick(i);
                return pass(100);
            }
        }
        // A missing entry fails the test, rather than passing without a click.
        throw new AssertionError("no context menu entry " + title);
    }

    public Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public Intent startedActivity() {
        // Each call takes the next started intent off the shadow's queue, so a second call gives
        // the following intent or null.
        return shadowOf(activity()).getNextStartedActivity();
    }

    /** The device turns: the screen is made again from its saved state. */
    public Screen rotate() {
        // Saves instance state, destroys the activity and creates a new one from that state;
        // activity() then returns the new instance.
        controller.recreate();
        return pass(100);
    }

    public Activity finish() {
        // The destroyed activity is still returned, so the caller can inspect it after the
        // lifecycle has ended.
        controller.pause().stop().destroy();
        return activity();
    }
}
