/*
 * Drives the main screen through Robolectric to check the list of nearby centers, the saved list,
 * the navigation drawer, the About screen and push notifications. Every test that touches the
 * screen first calls startAt, which places the device, launches MainActivity into the controller
 * and activity fields and grants location, so those fields are only usable after it. Helpers find
 * views by text or id inside whichever fragment fills content_frame, idle the main looper after
 * each action so posted work completes, and pop started intents one at a time from the application
 * shadow. Some tests write rows straight into the app's database to build edge cases the bundled
 * centers lack.
 */
package org.fenvotra.finder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 9, 10 and 15: the list of centers, favourites, drawer, About and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp") // tall enough to show every row of the bundled centers
public class ListsTest {
    /**
     * Both fields are set by launchAt and stay null until then; backInTheApp uses the controller
     * to pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Launches the app on a phone at the given place; the user grants the location permission. */
    private void startAt(double lat, double lng) {
        // The device position is set before launch and before the grant, so the location the app
        // then obtains is this place.
        launchAt(lat, lng);
        grantLocation(lat);
    }

    private void launchAt(double lat, double lng) {
        TestSupport.deviceAt(lat, lng);
        controller = TestSupport.launch();
        activity = controller.get();
    }

    /** Grants the permission and waits for the map to centre on the device. */
    private void grantLocation(double lat) {
        TestSupport.answerPermissionRequest(activity, true);
        GoogleMap map = TestSupport.state("googleMap");
        // Only latitude is compared, within 0.001 degrees (about 110 m), and waitFor holds the
        // test until the camera has moved there.
        TestSupport.waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - lat) < 0.001);
    }

    private void idle() {
        // Runs every task queued on the main looper, so clicks, list refills and fragment switches
        // have finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View content() {
        // The fragment in content_frame changes between map, list and saved screens, so it is
        // looked up on every call instead of being kept.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private void click(View parent, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, and the
        // first match is clicked; with no match get(0) throws IndexOutOfBoundsException.
        parent.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private ListView openList() {
        click(content(), "List");
        // The click replaces the map fragment with the list fragment, so content() is read again
        // to reach the new ListView.
        return content().findViewById(android.R.id.list);
    }

    private void drawer(String item) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Every entry equal to the name is clicked; with no match nothing happens and the
            // caller's later assertions fail instead.
            if (drawer.getItemAtPosition(i).equals(item)) {
                // A fresh row view from the adapter is handed to the click, with both position and
                // id set to i.
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        idle();
    }

    /**
     * Fires the toolbar's show-map action as a tap on that menu item would, then idles so the map
     * fragment is back in content_frame.
     */
    private void menuMap() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_show_map, 0);
        idle();
    }

    /** The row of the list that shows this title (list rows by R.id.poi_text, saved by R.id.title). */
    private View row(ListView list, String title) {
        // Idles first so a refill just triggered has reached the child views; only laid-out
        // children are searched, so a row scrolled off screen counts as missing.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(row.findViewById(R.id.poi_text) != null ? R.id.poi_text : R.id.title);
            if (name.getText().toString().equals(title)) {
                return row;
            }
        }
        // Failing with the title names the missing row in the report.
        throw new AssertionError("no row " + title);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String found() {
        return text(content(), R.id.results_found_within);
    }

    private Intent started() {
        // Each call removes the oldest started intent and gives null when none is left, so every
        // click that starts a screen must be matched by exactly one call, in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Intent started(Class<?> screen) {
        Intent intent = started();
        // A null intent fails here with NullPointerException rather than an assertion message.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Call, contact and full listing of a row of Springfield Community Center. */
    private void assertRowButtons(View row) {
        // The buttons are pressed in this order, with each started intent popped before the next
        // press, so no leftover intent reaches the wrong check.
        row.findViewById(R.id.call).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(217) 555-0101", call.getDataString());
        row.findViewById(R.id.contact).performClick();
        // Contact passes the center id as a String extra while full listing passes it as an int;
        // getIntExtra's default of 0 would show as a mismatch.
        assertEquals("101", started(EmailActivity.class).getStringExtra("center_id"));
        row.findViewById(R.id.full_listing).performClick();
        assertEquals(101, started(VerboseDescriptionActivity.class).getIntExtra("id", 0));
    }

    private boolean saved(int id) {
        // Asks the app's own DbAdapter, so this reads what the save and remove buttons wrote, not
        // what a row displays.
        return ((DbAdapter) TestSupport.state("db")).isInFavourites(id);
    }

    /** Writes to the app's own database, as a sync would. */
    private void sql(String... statements) {
        // Opened by path on every call and closed after the statements, which run in the given
        // order.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
    }

    /** Adds centers named "Center id", the i-th one i * step degrees east of the first. */
    private void addCenters(int firstId, int count, double lat, double lng, double step) {
        String[] rows = new String[count];
        for (int i = 0; i < count; i++) {
            // %1$d reuses the id in the name and Locale.US keeps a decimal point in %f; e.g.
            // firstId 1000, i = 2, step 0.0005 gives id 1002, 'Center 1002' and longitude lng +
            // 0.001, each row with the same phone.
            rows[i] = String.format(Locale.US, "insert into pois (_id, name, latitude, longitude, address, city, state, postcode, country, phone)"
                    + " values (%d, 'Center %1$d', %f, %f, '1 Main St', 'Springfield', 'IL', '62701', 'US', '(217) 555-0100')", firstId + i, lat, lng + i * step);
        }
        sql(rows);
    }

    /**
     * setProgress reaches the bar's change listener like a drag, and idle lets the refill it
     * starts finish; a value equal to the current progress changes nothing.
     */
    private void radiusBar(int progress) {
        ((SeekBar) content().findViewById(R.id.radius_around)).setProgress(progress);
        idle();
    }

    private boolean isMap() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity.GMapFragment;
    }

    @Test
    public void listButtonShowsNearestCentersAndRowButtonsWork() {
        // This point is about 0.2 miles from Springfield Community Center, which therefore heads
        // the list.
        startAt(39.7990, -89.6440);
        ListView list = openList();

        assertEquals(5, list.getCount());
        View first = row(list, "Springfield Community Center");
        assertEquals(0, list.indexOfChild(first));
        assertEquals(" 0.2 mi", text(first, R.id.distance));
        assertEquals("37.0 mi", text(row(list, "Macon County Outreach"), R.id.distance));
        // The radius may read 36 or 37, so the check does not rest on how the opening radius is
        // rounded to whole miles.
        assertTrue(found(), found().matches("5 centers found within 3[67] miles of the map center"));

        // At 0 the bar keeps only the two centers within a mile; 36 brings back all five.
        radiusBar(0);
        assertEquals(2, list.getCount());
        assertEquals("2 centers found within 1 miles of the map center", found());
        radiusBar(36);
        assertEquals(5, list.getCount());

        first = row(list, "Springfield Community Center");
        // Tapping a list row's short bar expands it and shows its more section.
        first.findViewById(R.id.shortDescrBar).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.more).getVisibility());
        Button save = first.findViewById(R.id.save);
        // The label flips with each press and the favourites table follows it both ways.
        save.performClick();
        assertEquals("remove", save.getText().toString());
        assertTrue(saved(101));
        save.performClick();
        assertEquals("save", save.getText().toString());
        assertFalse(saved(101));

        assertRowButtons(first);
        // Unlike the first row, this center's call button is disabled.
        assertFalse(row(list, "Macon County Outreach").findViewById(R.id.call).isEnabled());

        menuMap();
        assertTrue(isMap());
    }

    @Test
    public void drawerSavedShowsFavouritesAndRowButtonsWork() {
        startAt(39.7990, -89.6440);
        ListView list = openList();
        // Saving from the list is what fills the saved screen opened below.
        for (String name : new String[]{"Springfield Community Center", "Macon County Outreach"}) {
            row(list, name).findViewById(R.id.save).performClick();
        }
        menuMap();
        drawer("Saved");
        ListView saved = content().findViewById(android.R.id.list);

        assertEquals(2, saved.getCount());
        View center = row(saved, "Springfield Community Center");
        assertEquals("201 E Adams St", text(center, R.id.address_line1));
        // City, state, postcode and country share the second line.
        assertEquals("Springfield, IL 62701, US", text(center, R.id.address_line2));
        // Saved rows expand from their titlebar rather than shortDescrBar.
        center.findViewById(R.id.titlebar).performClick();
        assertEquals(View.VISIBLE, center.findViewById(R.id.more).getVisibility());
        assertRowButtons(center);
        assertFalse(row(saved, "Macon County Outreach").findViewById(R.id.call).isEnabled());

        // Remove takes the row out of the open list at once and out of favourites, leaving Macon
        // County Outreach, id 105, saved.
        center.findViewById(R.id.remove).performClick();
        idle();
        assertEquals(1, saved.getCount());
        assertFalse(saved(101));
        assertTrue(saved(105));

        menuMap();
        assertTrue(isMap());
    }

    @Test
    public void drawerAboutShowsVersionWebLinkOpensAndMapReturns() {
        startAt(39.7990, -89.6440);
        drawer("About");
        // The drawer only starts AboutActivity; building it from the popped intent checks what it
        // shows.
        Intent about = started(AboutActivity.class);
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Finder", text(screen.getWindow().getDecorView(), R.id.about_app_name));
        assertEquals("Version 18R0506", text(screen.getWindow().getDecorView(), R.id.about_version));

        // Website starts a view intent for the site; no screen is built for it.
        drawer("Website");
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.centers.example/", web.getDataString());

        // Saved replaces the map in content_frame and the Map entry brings it back, without the
        // toolbar action.
        drawer("Saved");
        assertFalse(isMap());
        drawer("Map");
        assertTrue(isMap());
    }

    @Test
    public void listOpensWithEveryCenterWhenNoneIsWithinAMileAndTheBarNarrowsIt() {
        startAt(39.7700, -89.6300); // the centers are 2.3 to 36.4 miles away
        ListView list = openList();

        // No center is within a mile here, yet the list opens with all five and a 36-mile radius.
        assertEquals(5, list.getCount());
        assertEquals("5 centers found within 36 miles of the map center", found());
        // At 0 the radius becomes 3 miles, since 1 mile would hold none of the centers starting at
        // 2.3 miles.
        radiusBar(0);
        assertEquals("2 centers found within 3 miles of the map center", found());
        assertEquals(2, list.getCount());
    }

    @Test
    public void fullBarReachesTheFarthestCenterWhenItsFractionIsBelowTheNearestOnes() {
        startAt(39.8580, -88.9400); // the centers are 0.8 to 38.6 miles away
        ListView list = openList();

        assertEquals(5, list.getCount());
        assertEquals("38.6 mi", text(row(list, "Lincoln Park Safe House"), R.id.distance));
        // The summary shows 38 whole miles while Lincoln Park Safe House at 38.6 still counts
        // among the five.
        assertEquals("5 centers found within 38 miles of the map center", found());
        // Bar 0 keeps only the nearest, at 0.8 miles; one step up adds a second.
        radiusBar(0);
        assertEquals(1, list.getCount());
        radiusBar(1);
        assertEquals(2, list.getCount());
    }

    @Test
    public void backInTheAppTheListMeasuresFromTheNewFixAlone() {
        startAt(39.7990, -89.6440);
        openList();
        // The nearest distance as measured from the Springfield fix.
        assertEquals("0.2 mi", text(content(), R.id.min_distance));
        // Sixteen seconds pass so the next fix is due, the same gap MapTest.nextFix uses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        TestSupport.deviceAt(39.8580, -88.9400);   // the next fix, in Decatur
        idle();
        // 0.8 and 38.6 are the Decatur figures from the full-bar test, so after resume no distance
        // is taken from the earlier Springfield fix.
        controller.pause().resume();
        assertEquals("0.8 mi", text(content(), R.id.min_distance));
        assertEquals("38.6 mi", text(content(), R.id.max_distance));
    }

    @Test
    public void listStopsAtTwentyRowsExceptForCentersWithinAMile() {
        startAt(39.7990, -89.6440);
        // With the five bundled ones that makes 30 centers, only two of them within a mile, so the
        // cap of 20 rows applies.
        addCenters(1000, 25, 39.8510, -89.6440, 0.0005); // about 3.6 miles north
        assertEquals(20, openList().getCount());
        assertTrue(found(), found().startsWith("20 centers found within "));

        // These twenty push the count inside a mile past the 20-row cap.
        addCenters(2000, 20, 39.7940, -89.6440, 0.0003); // within half a mile
        // Nearer than the 3.6-mile batch, so this is the center beyond a mile that the list adds.
        addCenters(3000, 1, 39.8207, -89.6440, 0); // 1.5 miles north
        // Returning to the map makes the next openList build a fresh list from the database.
        menuMap();
        // all 22 centers within a mile, then the first one beyond it
        assertEquals(23, openList().getCount());
    }

    @Test
    public void savedStateComesBackFromTheDatabaseInBothLists() {
        startAt(39.7990, -89.6440);
        ListView list = openList();
        // Capitol Family Services is center 102.
        row(list, "Capitol Family Services").findViewById(R.id.save).performClick();
        radiusBar(0); // refills the list from the database
        assertEquals("remove", text(row(list, "Capitol Family Services"), R.id.save));

        menuMap();
        drawer("Saved");
        ListView saved = content().findViewById(android.R.id.list);
        // Only that center was saved, so the saved screen has a single row.
        assertEquals(1, saved.getCount());
        row(saved, "Capitol Family Services").findViewById(R.id.remove).performClick();
        menuMap();
        // The list built after the removal reads the flag from the database again and shows save.
        assertEquals("save", text(row(openList(), "Capitol Family Services"), R.id.save));
        assertFalse(saved(102));
    }

    @Test
    public void addressLinesPlaceThePostcodeAndCallNeedsAPhone() {
        startAt(39.7990, -89.6440);
        // a center with no address, country or phone
        sql("insert into pois (_id, name, latitude, longitude, address2, city, state, postcode)"
                + " values (900, 'Riverside Outreach', 39.8000, -89.6450, 'Suite 200', 'Springfield', 'IL', '62701')",
                "insert into favourites values (900)",
                "insert into pois (_id, name, latitude, longitude, city, postcode) values (901, 'Lakeview Outreach', 39.8000, -89.6445, 'Springfield', '62702')",
                "insert into favourites values (901)");
        // Both inserted centers lie about 0.1 miles from the device, so they appear among the list
        // rows.
        ListView list = openList();
        // A center with every field keeps the country at the end of the second line.
        assertEquals("Springfield, IL 62701, US", text(row(list, "Springfield Community Center"), R.id.address_line2));
        assertSparseRow(row(list, "Riverside Outreach"));
        // Without a state the postcode follows the city directly; saved rows are expected to
        // format it the same way.
        assertEquals("Springfield, 62702", text(row(list, "Lakeview Outreach"), R.id.address_line2));
        menuMap();
        drawer("Saved");
        assertSparseRow(row(content().findViewById(android.R.id.list), "Riverside Outreach"));
        assertEquals("Springfield, 62702", text(row(content().findViewById(android.R.id.list), "Lakeview Outreach"), R.id.address_line2));
    }

    /**
     * Riverside Outreach has no address, so address2 is expected on the first line; with no
     * country the second line ends at the postcode, and with no phone call is disabled.
     */
    private void assertSparseRow(View row) {
        assertEquals("Suite 200", text(row, R.id.address_line1));
        assertEquals("Springfield, IL 62701", text(row, R.id.address_line2));
        assertFalse(row.findViewById(R.id.call).isEnabled());
    }

    /**
     * A row counts as open when its more section is visible; any other visibility counts as
     * closed.
     */
    private boolean open(View row) {
        return row.findViewById(R.id.more).getVisibility() == View.VISIBLE;
    }

    @Test
    public void anOpenRowScrolledAwayKeepsItsButtonsToItselfAndARefillClosesIt() {
        startAt(39.7990, -89.6440);
        addCenters(1000, 25, 39.8510, -89.6440, 0.0005); // about 3.6 miles north, without a phone
        // Clears the phone of ids 1000 to 1024, so a recycled view landing on one of them must
        // show call disabled.
        sql("update pois set phone = null where _id >= 1000");
        ListView list = openList();
        // The nearest center, which has a phone, sits in the first child.
        View reused = list.getChildAt(0);   // Springfield Community Center
        reused.findViewById(R.id.shortDescrBar).performClick();
        // Scrolling by the row height plus 10 pixels pushes it fully off the top, so the ListView
        // reuses its view further down.
        list.scrollListBy(reused.getHeight() + 10);   // its view comes back below for a center without a phone
        // A positive index shows the same view object now holds another row.
        assertTrue(list.indexOfChild(reused) > 0);
        // Opening the new top row checks that open state and buttons from the old center do not
        // stay on the recycled view.
        list.getChildAt(0).findViewById(R.id.shortDescrBar).performClick();
        // The failure message names the center the recycled view now shows.
        assertFalse(text(reused, R.id.poi_text), reused.findViewById(R.id.call).isEnabled());

        radiusBar(0);   // the list is filled again, every row closed
        row(list, "Capitol Family Services").findViewById(R.id.shortDescrBar).performClick();
        // One tap opens the row, so the refill left no row counted as open.
        assertTrue(open(row(list, "Capitol Family Services")));
    }

    @Test
    public void savedListKeepsOneOpenRowThroughRemovals() {
        startAt(39.7990, -89.6440);
        // Copies every center id into favourites, so the saved screen lists all five bundled
        // centers.
        sql("insert into favourites select _id from pois");
        // The saved screen is opened straight from the map, without visiting the list.
        drawer("Saved");
        ListView saved = content().findViewById(android.R.id.list);

        // a row above the open one goes: a tap on the open one closes it
        row(saved, "Macon County Outreach").findViewById(R.id.titlebar).performClick();
        row(saved, "Springfield Community Center").findViewById(R.id.remove).performClick();
        row(saved, "Macon County Outreach").findViewById(R.id.titlebar).performClick();
        assertFalse(open(row(saved, "Macon County Outreach")));

        // the open row goes: a tap on the next one opens it
        row(saved, "Capitol Family Services").findViewById(R.id.titlebar).performClick();
        row(saved, "Capitol Family Services").findViewById(R.id.remove).performClick();
        // With the open row removed, one tap on another row opens it, so none is left counted as
        // open.
        row(saved, "Lincoln Park Safe House").findViewById(R.id.titlebar).performClick();
        assertTrue(open(row(saved, "Lincoln Park Safe House")));
    }

    @Test
    public void pushMessagePostsOneNotificationThatOpensTheApp() throws Exception {
        // The service is built on its own; no activity needs to be running.
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // After each of the two messages exactly one notification is posted, so the second takes
        // the place of the first.
        for (String[] data : new String[][]{{"Food drive", "Saturday 9am"}, {"Clinic open", "Monday"}}) {
            Bundle bundle = new Bundle();
            bundle.putString("title", data[0]);
            bundle.putString("message", data[1]);
            service.onMessageReceived(new RemoteMessage(bundle));

            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            // The title is expected in the notification's text and the message in its subtext.
            assertEquals(data[0], shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(data[1], shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
            // Sending the content intent must start MainActivity; started pops that intent and
            // checks its class.
            shown.contentIntent.send();
            started(MainActivity.class);
        }
    }
}
