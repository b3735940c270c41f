/*
 * Robolectric tests for the center details screen and the email screen reached from it, each
 * starting from a freshly launched main activity. The main screen's own handler produces the
 * intent, a built details activity shows it, and the tests wait for loading to end. They then
 * check texts, visibility, the intents clicks start, rows read through DbAdapter or raw SQL on
 * main.db, and the messages SERVER recorded. Panels are ViewGroups whose child 0 is clicked to
 * open or close them, and whose later children are the entries.
 */
package org.fenvotra.finder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import static org.fenvotra.finder.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Kept so a test can pause and resume the main activity around a round trip to the details
     * screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Runs before every test, so no test sees another's started intents or camera state on the
     * main screen.
     */
    @Before
    public void start() {
        controller = TestSupport.launch();
        main = controller.get();
    }

    /** The intent with which a list row, a search result or a favourite opens the details. */
    private Intent request(int id) {
        // Goes through the main activity's own handler with the map view as source, so the tests
        // use exactly the extras the main screen puts in the details intent.
        main.onShowAboutVerbose(main.findViewById(R.id.mapView), id);
        // The recorded start is taken off Robolectric's queue, so each call sees only the start
        // its own handler call made.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static VerboseDescriptionActivity show(Intent intent) {
        // setup() runs create, start and resume, so loading has begun when it returns.
        VerboseDescriptionActivity d = Robolectric.buildActivity(VerboseDescriptionActivity.class, intent).setup().get();
        // Waits for GONE, not merely hidden, so the loaded content is in place before any
        // assertion reads it.
        waitFor(() -> d.findViewById(R.id.description_loading_progress).getVisibility() == View.GONE);
        return d;
    }

    private static Intent click(View view) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing first makes the result belong to this click alone; when the click starts
        // nothing the result is null.
        app.clearNextStartedActivities();
        view.performClick();
        return app.getNextStartedActivity();
    }

    /** A view of an activity, or a row of one of its tables. */
    private static View view(Activity a, int id, int... row) {
        View v = a.findViewById(id);
        // With a row index the view must be a ViewGroup; row 0 is what the tests click to toggle a
        // panel, later rows its entries.
        return row.length == 0 ? v : ((ViewGroup) v).getChildAt(row[0]);
    }

    private static String text(Object in, int id) {
        // Takes an activity or a row view, so the same helper reads texts inside table rows; a
        // non-TextView id throws ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens a fresh adapter for each query and closes it in finally, even when the query throws;
     * an SQLException from open becomes a test failure.
     */
    private static <T> T db(Function<DbAdapter, T> query) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        try {
            return query.apply(db.open());
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        } finally {
            db.close();
        }
    }

    private static void sql(String statement) {
        // Writes straight into main.db, bypassing DbAdapter, to plant rows the server lacks;
        // OPEN_READWRITE needs the file to exist already.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("main.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement);
        db.close();
    }

    @Test
    public void detailsFromTheShortDescriptionBarShowTheCenterAndAct() {
        ((GoogleMap) state("googleMap")).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.8017, -89.6436), 17));
        // The marker's snippet carries the center id, so this waits until center 101 is drawn
        // after the camera move.
        waitFor(() -> shownMarkers().stream().anyMatch(m -> "101".equals(m.getSnippet())));
        View mapView = main.findViewById(R.id.mapView);
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 4;   // on center 101's pin
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ((ViewGroup) main.findViewById(R.id.distance_to).getParent()).getChildAt(1).performClick();   // "Details"
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        VerboseDescriptionActivity d = show(intent);

        ImageView image = d.findViewById(R.id.piece_of_map);
        waitFor(() -> image.getDrawable() != null);
        Bitmap map = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The map bitmap must have the intent's "width" and half that height; a width of 720 needs
        // a 720 x 360 image.
        assertTrue(shown(image) && map.getWidth() == intent.getIntExtra("width", 0) && map.getHeight() == map.getWidth() / 2);
        assertEquals("0.2 mi", text(d, R.id.distance));   // from the default location
        assertEquals("Springfield Community Center", text(d, R.id.name));
        assertEquals("Springfield Community Center", d.getSupportActionBar().getTitle());
        assertEquals("201 E Adams St", text(d, R.id.address_line1));
        assertEquals("Springfield, IL 62701, US", text(d, R.id.address_line2));
        Intent geo = click(d.findViewById(R.id.directions_container));   // to the maps app
        assertEquals("com.google.android.apps.maps geo:0,0?q=201 E Adams St,Springfield,IL 62701,US", geo.getPackage() + " " + geo.getDataString());
        Intent dial = click(d.findViewById(R.id.phone));
        assertEquals(Intent.ACTION_DIAL + " tel:(217) 555-0101", dial.getAction() + " " + dial.getDataString());
        SimpleDateFormat local = new SimpleDateFormat("h:mm", Locale.US);
        // Formats the test's clock in the center's zone, so it can be compared with the screen's
        // local time.
        local.setTimeZone(TimeZone.getTimeZone("GMT-6"));   // the center's TimeZone
        long now = System.currentTimeMillis();
        // Accepts this minute or the one before, so a minute passing between drawing and checking
        // does not fail: at 10:00 a screen showing 9:59 still matches.
        assertTrue(text(d, R.id.local_time).matches("(" + local.format(now) + "|" + local.format(now - 60000) + ")\\W+[AP]M"));
        assertEquals("http://www.springfield-community.example", click(d.findViewById(R.id.web_address)).getDataString());
        assertEquals("https://donate.example.org/give?center=101&src=app", click(d.findViewById(R.id.donate)).getDataString());
        assertEquals(EmailActivity.class.getName(), click(d.findViewById(R.id.email)).getComponent().getClassName());

        // The heart toggles: the first click saves and reads "Remove", the second removes and
        // reads "Save", each state checked in the database.
        ViewGroup heart = d.findViewById(R.id.add_to_favourites);
        heart.performClick();
        assertEquals("Remove", ((TextView) heart.getChildAt(1)).getText().toString());
        assertTrue(db(a -> a.isInFavourites(101)));
        heart.performClick();
        assertEquals("Save", ((TextView) heart.getChildAt(1)).getText().toString());
        assertFalse(db(a -> a.isInFavourites(101)));
    }

    @Test
    public void distanceLabelReadsAsTheCodeFormatsIt() {
        Intent intent = request(104);
        // Expected pairs: 12.54 keeps one decimal, 150.7 drops its decimals, 450 is over the cap
        // of 300, and -1 leaves the label blank.
        double[] miles = {12.54, 150.7, 450, -1};   // -1: no location
        String[] labels = {"12.5 mi", "150 mi", "> 300 mi", ""};
        for (int i = 0; i < miles.length; i++) {
            intent.putExtra("distance", miles[i]);
            // Only create() runs; the distance label needs no loading, so the test does not wait.
            Activity d = Robolectric.buildActivity(VerboseDescriptionActivity.class, intent).create().get();
            assertEquals(labels[i], text(d, R.id.distance));
        }
    }

    @Test
    public void personnelServicesCampusesAndEventsOpenAndClose() {
        VerboseDescriptionActivity d = show(request(101));
        assertEquals("Maria Lopez, Director", text(view(d, R.id.personnel_panel, 1), R.id.personnel_description));
        for (int panel : new int[]{R.id.service_panel, R.id.campuses_panel}) {
            // Services and campuses start closed; a header click shows rows 1 and 2, and a second
            // click hides them again.
            assertFalse(shown(view(d, panel, 1)));
            view(d, panel, 0).performClick();
            assertTrue(shown(view(d, panel, 1)) && shown(view(d, panel, 2)));
            view(d, panel, 0).performClick();
            assertFalse(shown(view(d, panel, 1)));
        }

        ViewGroup events = d.findViewById(R.id.events_panel);
        events.getChildAt(0).performClick();
        // Header plus the two events once they have loaded.
        waitFor(() -> events.getChildCount() == 3);
        // same day: the end time only; another day: the end date and time (TimeZone -6)
        assertEquals("Sat, Jun 14 - 08:00 am to 11:00 am", text(events.getChildAt(1), R.id.event_datetime));
        assertEquals("Fri, Jun 20 - 09:00 am to Sat, Jun 21 05:00 pm", text(events.getChildAt(2), R.id.event_datetime));
    }

    @Test
    public void panelsWithoutDataShowTheirBranches() {
        VerboseDescriptionActivity d = show(request(102));   // no events
        ViewGroup events = d.findViewById(R.id.events_panel);
        events.getChildAt(0).performClick();
        waitFor(() -> events.getChildCount() == 2);
        assertEquals("No events", text(events.getChildAt(1), R.id.event_title));
        // With no events the toggle icon is hidden and the header loses its click listener, so the
        // panel cannot be opened again.
        assertFalse(shown(d.findViewById(R.id.toggle_events)) || events.getChildAt(0).hasOnClickListeners());

        d = show(request(103));   // hidden address, no web address, no donate link, no campuses
        assertEquals("", text(d, R.id.address_line1));
        for (int id : new int[]{R.id.directions, R.id.web_address_panel, R.id.donate, R.id.campuses_panel}) {
            assertFalse(shown(d.findViewById(id)));
        }

        d = show(request(105));   // no services
        // Without services the panel still shows, with a single "No services" row and no toggle.
        assertTrue(shown(view(d, R.id.service_panel)) && shown(view(d, R.id.service_panel, 1)));
        assertEquals("No services", text(view(d, R.id.service_panel, 1), R.id.service_name));
        assertFalse(shown(d.findViewById(R.id.toggle_services)));
    }

    @Test
    public void departmentsOpenToTheirOwnPersonnelAndServices() {
        ViewGroup departments = show(request(102)).findViewById(R.id.departments_panel);
        // Children 1 and 2 are the food and youth departments.
        View food = departments.getChildAt(1), youth = departments.getChildAt(2);

        // both are fetched at once; each answer must land in its own department (the tags)
        youth.findViewById(R.id.department_title).performClick();
        food.findViewById(R.id.department_title).performClick();
        waitFor(() -> !shown(food.findViewById(R.id.department_loading_progress))
                && !shown(youth.findViewById(R.id.department_loading_progress)));
        ViewGroup foodPeople = food.findViewById(R.id.department_personnel_panel);
        ViewGroup youthPeople = youth.findViewById(R.id.department_personnel_panel);
        // The header plus two people for food, the header plus one for youth.
        assertEquals(3, foodPeople.getChildCount());
        assertEquals("Rosa Diaz, Intake Specialist", text(foodPeople.getChildAt(2), R.id.personnel_description));
        assertEquals(2, youthPeople.getChildCount());
        assertEquals("Kevin Price, Youth Program Lead", text(youthPeople.getChildAt(1), R.id.personnel_description));
        ViewGroup youthServices = youth.findViewById(R.id.department_services_panel);
        // Youth services start closed until their header is clicked.
        assertFalse(shown(youthServices.getChildAt(3)));
        youthServices.getChildAt(0).performClick();
        assertTrue(shown(youthServices.getChildAt(3)));

        Intent email = click(foodPeople.getChildAt(2).findViewById(R.id.personnel_email));
        // A person's email carries both the center id and the person's own id.
        assertEquals("102 2102", email.getStringExtra("center_id") + " " + email.getStringExtra("person_id"));

        // closed and opened again: the services are fetched anew, not added twice
        youth.findViewById(R.id.department_title).performClick();
        youth.findViewById(R.id.department_title).performClick();
        waitFor(() -> !shown(youth.findViewById(R.id.department_loading_progress)));
        // Still 4 children after closing and reopening: the header plus three services, so a
        // reload replaces rows instead of appending.
        assertEquals(4, youthServices.getChildCount());

        // a department without a name, whose web address has no scheme and whose volunteer has no name
        View seniors = departments.getChildAt(3);
        assertEquals("http://capitol-family.example/seniors", click(seniors.findViewById(R.id.department_webaddress)).getDataString());
        email = click(seniors.findViewById(R.id.email_button));
        // "203 " means center_name is an empty string, not null, which would give "203 null".
        assertEquals("203 ", email.getStringExtra("center_id") + " " + email.getStringExtra("center_name"));
        seniors.findViewById(R.id.department_title).performClick();
        waitFor(() -> !shown(seniors.findViewById(R.id.department_loading_progress)));
        View volunteer = ((ViewGroup) seniors.findViewById(R.id.department_personnel_panel)).getChildAt(1);
        // With no name the text starts with the comma.
        assertEquals(", Volunteer", text(volunteer, R.id.personnel_description));
        email = click(volunteer.findViewById(R.id.personnel_email));   // to the center alone
        // The missing person_id extra reads as null and concatenates as "null".
        assertEquals("102 Capitol Family Services null", email.getStringExtra("center_id") + " "
                + email.getStringExtra("center_name") + " " + email.getStringExtra("person_id"));
    }

    @Test
    public void aCenterWithoutNameStateOrPersonNamesStillShows() {
        // Puts a pois_info row for 104 before opening, so the screen shows this JSON, which has no
        // Name, no State and a person without a name.
        sql("insert into pois_info values (104, '{\"Id\": 104, \"City\": \"Decatur\", \"PostCode\": \"62523\","
                + " \"Personnel\": [{\"Id\": 1499, \"Position\": \"Volunteer\"}], \"Lat\": 39.8431, \"Long\": -88.953}')");
        VerboseDescriptionActivity d = show(request(104));
        assertEquals("No name", text(d, R.id.name));
        // Without State, city and post code are joined alone.
        assertEquals("Decatur, 62523", text(d, R.id.address_line2));
        Intent email = click(view(d, R.id.personnel_panel, 1).findViewById(R.id.personnel_email));   // to the center alone
        assertEquals("104 null", email.getStringExtra("center_id") + " " + email.getStringExtra("person_id"));
    }

    @Test
    public void showOnMapReturnsToTheMapCentredOnTheCenter() {
        LatLng[] places = {new LatLng(39.8017, -89.6436), new LatLng(39.824, -89.665)};
        int[] ids = {101, 103};   // 103 hides its address
        float[] zooms = {18, 13};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = request(ids[i]);
            // Main is paused while the details run, as when another screen covers it.
            controller.pause();
            VerboseDescriptionActivity d = show(intent);
            ((ViewGroup) d.findViewById(R.id.distance).getParent()).getChildAt(1).performClick();   // "Show on map"
            assertTrue(d.isFinishing());
            // Hands the details' result back to main by hand; separately built activities do not
            // pass results to each other.
            shadowOf(main).receiveResult(intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
            controller.resume();
            CameraPosition camera = ((GoogleMap) state("googleMap")).getCameraPosition();
            assertEquals(places[i], camera.target);
            // Zoom 18 for center 101 and 13 for center 103, whose address is hidden.
            assertEquals(zooms[i], camera.zoom, 0.01);
        }
    }

    @Test
    public void aCenterTheServerNoLongerHasIsRemovedAndTheScreenCloses() {
        // A center known only to the app's tables, also saved as a favourite, which the server has
        // no details for.
        sql("insert into pois (_id, name, latitude, longitude, hideaddress) values (999, 'Gone', 39.8, -89.64, 0)");
        sql("insert into favourites values (999)");
        VerboseDescriptionActivity d = show(request(999));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(d.getString(R.string.removed_center), shadowOf(alert).getMessage().toString());
        // Both rows are already gone, yet the screen stays open until the alert is confirmed.
        assertFalse(db(a -> a.isPOIExists(999) || a.isInFavourites(999)) || d.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
    }

    @Test
    public void aSecondOpeningTakesTheDetailsFromTheCache() {
        // the server's phone; the app's database has (217) 555-0140
        assertEquals("(217) 555-0199", text(show(request(104)), R.id.phone));
        // Waits until the app has written the fetched details to its cache.
        waitFor(() -> db(a -> a.getCachedCenter(104)) != null);   // the row the app wrote
        // Changes only the cached JSON, so the second phone number can come from nowhere but the
        // cache.
        sql("update pois_info set json = replace(json, '555-0199', '555-0177') where _id = 104");
        assertEquals("(217) 555-0177", text(show(request(104)), R.id.phone));
    }

    private static EmailActivity send(Intent intent, String address, String message) {
        // Fills both fields and clicks send, returning without waiting for any reply.
        EmailActivity e = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        ((TextView) e.findViewById(R.id.email_address)).setText(address);
        ((TextView) e.findViewById(R.id.email_message)).setText(message);
        e.findViewById(R.id.email_send).performClick();
        return e;
    }

    @Test
    public void emailWritesToTheCenterOrItsPersonThroughTheServer() {
        VerboseDescriptionActivity d = show(request(101));
        Intent toCenter = click(d.findViewById(R.id.email));
        Intent toPerson = click(view(d, R.id.personnel_panel, 2).findViewById(R.id.personnel_email));
        // Counting the messages first makes the indexes below point at this test's own posts.
        int before = SERVER.messages.size();

        EmailActivity e = send(toCenter, "ann@example.com", "Are you open on Sunday?");
        assertEquals("To: Springfield Community Center", text(e, R.id.email_recipient));
        waitFor(e::isFinishing);
        assertTrue(ShadowToast.showedToast("Message sent"));
        // Map order is CenterId, Email, Message, with no PersonId when the center alone is written
        // to.
        assertEquals("{CenterId=101, Email=ann@example.com, Message=Are you open on Sunday?}", SERVER.messages.get(before).toString());

        e = send(toPerson, "bob@example.com", "Can I volunteer?");
        assertEquals("To: James Carter, Springfield Community Center", text(e, R.id.email_recipient));
        waitFor(e::isFinishing);
        // The second row of 101's personnel has person id 1102.
        assertEquals("1102", SERVER.messages.get(before + 1).get("PersonId"));
    }

    @Test
    public void emailWithAnEmptyFieldIsRefusedAndNothingIsSent() throws InterruptedException {
        Intent intent = click(show(request(101)).findViewById(R.id.email));
        int before = SERVER.messages.size();
        for (String[] fields : new String[][]{{"", "Hello"}, {"  ", "Hello"}, {"ann@example.com", " \n "}}) {
            ShadowToast.reset();
            EmailActivity e = send(intent, fields[0], fields[1]);
            assertTrue(ShadowToast.showedToast("Please enter your email address and a message"));
            // A refused send never disables the button.
            assertTrue(e.findViewById(R.id.email_send).isEnabled());   // no send started
        }
        // Leaves time for any post that did start to reach the server before the count is
        // compared.
        Thread.sleep(300);
        assertEquals(before, SERVER.messages.size());
    }
}
