/*
 * Runs the same two cases for each screen class. Requests counted at the stub server tell a feed
 * fetch apart from a load of the saved list, and holding the server catches the refresh progress
 * item while it shows.
 */
package com.syrilor.myapp;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The jobs of the screens whose list holds a podcast feed: the list shows once the playlist
 * manager has expanded the feed, Refresh expands it again, and a start within a day loads the
 * saved list instead.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreensTest {

    /**
     * Each row gives a name, an activity class and the expected row count; the name also forms the
     * saved file name, e.g. Audio596094_playlist.json.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio596094", Audio596094.class, 4},
                {"Audio596108", Audio596108.class, 4},
                {"Audio596110", Audio596110.class, 4},
        });
    }

    private final String name;
    private final Class<? extends AppCompatActivity> type;
    private final int rows;
    private Host host;
    private Screen screen;

    public ExpandableScreensTest(String name, Class<? extends AppCompatActivity> type, int rows) {
        this.name = name;
        this.type = type;
        this.rows = rows;
    }

    @Before
    public void setUp() {
        host = new Host();
        Host.serveStubs();
        host.standInMedia();
    }

    @After
    public void tearDown() {
        // Releases any held request, so no server thread stays blocked after a failure.
        Host.held.countDown();
    }

    private MenuItem refreshItem() {
        // The refresh item shows an action view while an expansion runs and none once it ends.
        return ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theListShowsAfterTheExpansionAndRefreshExpandsAgain() {
        int fetched = Host.requests.get();
        screen = new Screen(host, type).awaitRows(rows);
        // Exactly one request: the feed alone, with nothing else fetched on start.
        assertEquals("the feed was fetched", fetched + 1, Host.requests.get());
        List<String> shown = screen.rows();

        // Holding the server keeps the refresh's fetch open, so the progress view can be seen
        // before the countdown lets the fetch finish.
        Host.held = new CountDownLatch(1);
        screen.menu(R.id.refresh);
        assertNotNull("the progress item shows", MenuItemCompat.getActionView(refreshItem()));
        Host.held.countDown();
        host.until(() -> MenuItemCompat.getActionView(refreshItem()) == null);
        assertEquals(fetched + 2, Host.requests.get());
        // Expanding the same feed again gives the same rows in the same order.
        assertEquals(shown, screen.rows());
    }

    @Test
    public void aSecondStartWithinADayLoadsTheSavedList() {
        screen = new Screen(host, type).awaitRows(rows);
        // Waits for the saved list to be on disk before finishing, so the second start can find
        // it.
        host.until(() -> host.app.getFileStreamPath(name + "_playlist.json").exists());
        List<String> shown = screen.rows();
        screen.finish();

        int fetched = Host.requests.get();
        screen = new Screen(host, type).awaitRows(rows);
        assertEquals(shown, screen.rows());
        assertEquals("no feed was fetched", fetched, Host.requests.get());
        // Loading the saved list shows no progress item.
        assertNull(MenuItemCompat.getActionView(refreshItem()));
    }
}
