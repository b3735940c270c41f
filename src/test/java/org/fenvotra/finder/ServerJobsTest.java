/*
 * Robolectric tests that drive the app's DbAdapter and MainActivity against the local ApiServer
 * that TestSupport starts and points api.host at. Work starts with a direct call or with text
 * typed into the toolbar's SearchView. Results come back on background work, so each test polls
 * with TestSupport.waitFor, which runs the main looper until a condition holds. The tests then
 * read what the app left behind: its SharedPreferences marker, rows of main.db, toasts, tab
 * titles, started intents and MainActivity's static fields read by reflection.
 */
package org.fenvotra.finder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both shadows apply to every test here; they declare no methods, so Robolectric runs the
 * framework's own TabHost code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServerJobsTest.RealTabHost.class, ServerJobsTest.RealTabSpec.class})
public class ServerJobsTest {

    /** Lets the real TabHost run, so the search screen's tabs and their titles exist. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Registered with RealTabHost so that the tab specs the host builds also run their own code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Key of a time in milliseconds in the app's preferences; 0, the default read by marker(),
    // means no sync is running.
    private static final String MARKER = "lastUpdateRequestGMT";

    @Test
    public void syncWritesChangedAndNewCentersThenSaysUpdatedAndNextTimeUpToDate() {
        DbAdapter db = openDb();
        // (true, true) is the app's own call for the next batch: 1 ms instead of 30 s
        db.updateLocalPoints(true, true);
        // The sync runs in the background, so all three signs must hold together: the newest
        // timestamp is stored, the marker is cleared back to 0, and the dataupdated toast has
        // shown.
        TestSupport.waitFor(() -> db.getLastUpdatedGMT() == 1760000000L && marker() == 0 && toast(R.string.dataupdated));

        DbAdapter.POIShortDescription added = db.getShortDescription(106);
        assertEquals("Peoria Riverfront Center", added.name);
        assertEquals("100 SW Water St", added.address);
        assertEquals(new LatLng(40.6915, -89.588), new LatLng(added.latitude, added.longitude));
        // Center 104 is stored with address "250 N Water St" and address2 "Suite 200", as row()
        // shows; the short description joins them with ", ".
        assertEquals("250 N Water St, Suite 200", db.getShortDescription(104).address);

        // The first run stored the newest timestamp, so this run finds nothing newer and ends with
        // the datauptodate toast instead.
        db.updateLocalPoints(true, true);
        TestSupport.waitFor(() -> toast(R.string.datauptodate));
    }

    @Test
    public void shortDescriptionFillsTheDetailsCacheAndClearCacheEmptiesIt() {
        DbAdapter db = openDb();
        assertNull(db.getCachedCenter(101));
        db.getShortDescription(101);
        // The cache entry is written after getShortDescription returns, so the test waits for it
        // rather than asserting at once.
        TestSupport.waitFor(() -> db.getCachedCenter(101) != null);
        assertTrue(db.getCachedCenter(101).contains("\"Institution\":\"Springfield Community Center\""));
        db.clearCache();
        assertNull(db.getCachedCenter(101));
    }

    @Test
    public void searchFillsBothTabsACenterOpensDetailsShortTextLeavesAndAPlaceMovesTheMap() {
        MainActivity activity = TestSupport.launch().get();
        type(activity, "Springfield");
        // Titles join a label and a count; the label is singular for a count of 1 ("Center - 1")
        // and plural otherwise ("Centers - 3").
        TestSupport.waitFor(() -> tabTitle(activity, 1).equals("Centers - 3"));
        assertEquals("Locations - 2", tabTitle(activity, 0));

        clickRow(activity, R.id.list_of_centers, 0);
        assertEquals(101, startedDetails(activity).getIntExtra("id", 0));

        // Two letters are too short a query: the search screen gives way to the map fragment.
        type(activity, "Sp");
        assertTrue(shownFragment(activity) instanceof MainActivity.GMapFragment);

        type(activity, "Springfield, MO");
        TestSupport.waitFor(() -> tabTitle(activity, 0).equals("Location - 1"));
        // A new GoogleMap instance replaces this one when the map returns, so the wait below needs
        // a different reference before it reads the visible region.
        GoogleMap before = TestSupport.state("googleMap");
        clickRow(activity, R.id.list_of_locations, 0);
        assertTrue(shownFragment(activity) instanceof MainActivity.GMapFragment);
        // the five local centers are the nearest to Springfield, MO: the map fits them, all in Illinois
        TestSupport.waitFor(() -> TestSupport.state("googleMap") != before && visible().contains(new LatLng(39.8431, -88.9530))
                && visible().contains(new LatLng(39.8240, -89.6650)) && visible().contains(new LatLng(39.8620, -88.9540)));
        // The searched place itself lies outside the fitted bounds, which shows the camera fits
        // the centers and does not simply center on the place.
        assertFalse(visible().contains(new LatLng(37.209, -93.2923)));
    }

    @Test
    public void withoutNetworkOpeningACenterShowsTheNoticeInstead() {
        MainActivity activity = TestSupport.launch().get();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onShowAboutVerbose(null, 101);
        assertTrue(toast(R.string.no_records_from_the_server));
        assertNull(startedDetails(activity));
    }

    @Test
    public void syncMapsRemoteNamesThroughRemote2localStoresSecondsAndHonoursTheInFlightMarker() {
        DbAdapter db = openDb();
        // Nine minutes is under the ten-minute limit, so this marker counts as a live run and the
        // sync must skip.
        long inFlight = System.currentTimeMillis() - 9 * 60 * 1000;
        prefs().edit().putLong(MARKER, inFlight).commit();
        db.updateLocalPoints(true, true);
        // There is nothing to wait on when the sync does nothing, so a fixed pause runs the looper
        // before the assertions check that neither the marker nor the database changed.
        pause(1500);
        assertEquals(inFlight, marker());
        assertFalse(db.isPOIExists(106));

        // a marker older than ten minutes is a stuck run: the sync goes ahead and clears it
        prefs().edit().putLong(MARKER, System.currentTimeMillis() - 11 * 60 * 1000).commit();
        db.updateLocalPoints(true, true);
        TestSupport.waitFor(() -> db.getLastUpdatedGMT() == 1760000000L && marker() == 0 && toast(R.string.dataupdated));
        // In SQLite a NULL makes the whole concatenation NULL, so the empty field between the
        // pipes shows address2 is stored as an empty string.
        assertEquals("106|Peoria Riverfront Center|40.6915|-89.588|0|100 SW Water St||(309) 555-0106|1760000000", row(106));
        assertEquals("104|Decatur Neighborhood Center|39.8431|-88.953|0|250 N Water St|Suite 200|(217) 555-0199|1750000000", row(104));
    }

    @Test
    public void searchSkipsCentersMissingLocallyDropsStaleAnswersAndSaysSoWhenTheServerIsSilent() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        type(activity, "Peoria");
        TestSupport.waitFor(() -> tabTitle(activity, 0).equals("Location - 1"));
        // The server's answer names center 106, but it is not yet in the local database, so the
        // centers list stays empty.
        assertEquals(0, list(activity, R.id.list_of_centers).getCount());

        // once a sync has brought 106 into the local database, the same search lists it
        DbAdapter db = TestSupport.state("db");
        db.updateLocalPoints(true, true);
        TestSupport.waitFor(() -> db.isPOIExists(106));
        // The text differs from "Peoria" so that the SearchView sees a changed query and searches
        // again.
        type(activity, "Peori");
        TestSupport.waitFor(() -> tabTitle(activity, 1).equals("Center - 1"));
        assertEquals("Peoria Riverfront Center", ((Center) list(activity, R.id.list_of_centers).getAdapter().getItem(0)).name);

        // an answer tagged with an older search id (Decatur: 2 places, 2 centers) fills nothing
        MainActivity.SearchFragment search = TestSupport.state("searchFragment");
        // The answer is passed straight to the fragment, bypassing the UI; tagged "1", it is older
        // than the current search, so both tabs must keep their Peoria results.
        search.searchLCResult(RemoteSearch.getLocationsAndCenters("Decatur", "1"));
        assertEquals("Location - 1", tabTitle(activity, 0));
        assertEquals("Center - 1", tabTitle(activity, 1));
        assertTrue(list(activity, R.id.list_of_locations).getCount() <= 1 && list(activity, R.id.list_of_centers).getCount() <= 1);

        String host = System.getProperty("api.host");
        int closedPort;
        // Port 0 takes a free port, and the socket closes at the end of the block, so nothing
        // listens there and the search's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("api.host", "http://127.0.0.1:" + closedPort);
        try {
            type(activity, "Peoria");
            TestSupport.waitFor(() -> toast(R.string.no_records_from_the_server));
        } finally {
            // TestSupport sets api.host only once, in its static block, so later tests depend on
            // this restore.
            System.setProperty("api.host", host);
        }
    }

    private static DbAdapter openDb() {
        assertNotNull(TestSupport.SERVER); // started, with api.host pointing at it
        try {
            // open() is declared to throw java.sql.SQLException; wrapping it in an AssertionError
            // lets callers skip a throws clause.
            return new DbAdapter(app()).open();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("nearbyapp", Context.MODE_PRIVATE);
    }

    private static long marker() {
        return prefs().getLong(MARKER, 0);
    }

    private static boolean toast(int text) {
        return ShadowToast.showedToast(app().getString(text));
    }

    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The looper runs while the wall clock passes, so posts to the main thread keep running
        // during the pause.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The stored pois row, as the app wrote it. */
    private static String row(int id) {
        // A separate read-only connection reads the stored columns directly, bypassing DbAdapter's
        // own getters.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app().getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = file.rawQuery("select _id||'|'||name||'|'||latitude||'|'||longitude||'|'||hideaddress||'|'||"
                + "address||'|'||address2||'|'||phone||'|'||lastupdatedgmt from pois where _id=?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            file.close();
        }
    }

    /** Types into the toolbar's search box as it is now: the app rebuilds the menu when the screen changes. */
    private static void type(MainActivity activity, String text) {
        // One looper pass first lets a pending menu rebuild finish, so the search item found below
        // is the current one.
        TestSupport.waitFor(() -> true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }

    private static String tabTitle(MainActivity activity, int tab) {
        TabHost tabs = activity.findViewById(R.id.search_tabs);
        // Returns "" while the search tabs are not on screen, so waitFor conditions keep polling
        // instead of failing on null.
        return tabs == null ? "" : ((TextView) tabs.getTabWidget().getChildAt(tab).findViewById(android.R.id.title)).getText().toString();
    }

    private static ListView list(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void clickRow(MainActivity activity, int listId, int position) {
        ListView list = list(activity, listId);
        // performItemClick needs a row view, so the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        TestSupport.waitFor(() -> true);
    }

    /** The last VerboseDescriptionActivity started, or null. */
    private static Intent startedDetails(MainActivity activity) {
        Intent details = null;
        // Drains the whole queue of started intents, so a later call sees only activities started
        // after this one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(VerboseDescriptionActivity.class.getName())) {
                details = i;
            }
        }
        return details;
    }

    private static Object shownFragment(MainActivity activity) {
        // Fragment changes are committed asynchronously; running the pending ones makes the
        // fragment now in content_frame visible.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static LatLngBounds visible() {
        GoogleMap map = TestSupport.state("googleMap");
        return map.getProjection().getVisibleRegion().latLngBounds;
    }
}
