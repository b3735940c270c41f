/*
 * Checks the map screen under Robolectric: which centers show as single or clustered markers for a
 * camera position, how marker, cluster and map taps change the selection bar, and how location
 * permission, the settings check and later fixes move the my-location marker and camera. Tests
 * move the camera, then idle the main looper so the cluster manager redraws, and tap markers by
 * turning their position into a pixel on the map view. shown() names every drawn marker by its
 * center ids, so a whole screen of markers compares as one string. App state is read through
 * TestSupport.state by name.
 */
package org.fenvotra.finder;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-5: the map's markers, selection, cluster taps and my location, on a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxxhdpi")
public class MapTest {
    /** Where the device is: in Springfield, away from the app's default location. */
    private static final LatLng ME = new LatLng(39.7817, -89.6501);
    /**
     * A point near centers 104 and 105, used both as a camera target and as a fix far from ME.
     */
    private static final LatLng DECATUR = new LatLng(39.8431, -88.9530);

    @Test
    public void centersInViewShowAsClusteredMarkersThatFollowTheCamera() {
        TestSupport.launch();
        // At zoom 12 centers 101 and 102 form one cluster while 103 stands alone; at Decatur the
        // shown set becomes 104 and 105.
        moveTo(39.815, -89.65, 12);
        expectMarkers("101+102 103");
        moveTo(39.85, -88.95, 13);
        expectMarkers("104 105");
    }

    @Test
    public void hiddenCentersShowUpToZoom13AndZoomPast18SnapsBack() {
        TestSupport.launch();
        moveTo(39.824, -89.665, 13);
        expectMarkers("101+102 103");
        // Half a zoom step past 13 hides 103 while the cluster remains.
        moveTo(39.824, -89.665, 13.5f);
        expectMarkers("101+102");
        // The test waits until the zoom reads exactly 13.5 again, the value before this move.
        map().moveCamera(CameraUpdateFactory.zoomTo(19));
        TestSupport.waitFor(() -> map().getCameraPosition().zoom == 13.5f);
    }

    @Test
    public void markerTapShowsShortDescriptionAgainAfterLeavingAndComingBack() {
        TestSupport.deviceAt(ME.latitude, ME.longitude);
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        TestSupport.answerPermissionRequest(activity, true);
        // Waiting for the fix makes the 1.4-mile distance measured from ME.
        TestSupport.waitFor(() -> ME.equals(TestSupport.state("currentLocation")));
        moveTo(39.8017, -89.6436, 15);
        tap(activity, marker("101"));
        assertBar(activity, "Springfield Community Center", "201 E Adams St", "Springfield, IL 62701, US", "1.4 mi");

        // Running the activity through stop and restart checks that the bar and the active icon
        // come back afterwards.
        controller.pause().stop().restart().resume();
        assertBar(activity, "Springfield Community Center", "201 E Adams St", "Springfield, IL 62701, US", "1.4 mi");
        // Icons are compared by identity with the app's own icon objects.
        assertSame(TestSupport.state("icon_active_map"), marker("101").getIcon());
    }

    @Test
    public void secondTapOrMapTapClearsTheSelectionAndAnotherTapMovesIt() {
        MainActivity activity = TestSupport.launch().get();
        View bar = activity.findViewById(R.id.shortDescrBar);
        moveTo(39.8026, -89.6428, 15);
        // At zoom 15 here 101 and 102 are separate markers.
        expectMarkers("101 102");
        tap(activity, marker("101"));
        // A second tap on the selected marker hides the bar and resets its icon; the selection id
        // then reads 0.
        tap(activity, marker("101"));
        assertEquals(View.GONE, bar.getVisibility());
        assertSame(TestSupport.state("icon_inactive_map"), marker("101").getIcon());
        assertEquals(0, (int) TestSupport.state("savedCenterId"));

        tap(activity, marker("101"));
        // Tapping 102 while 101 is selected moves the selection instead of clearing it.
        tap(activity, marker("102"));
        assertEquals("Capitol Family Services", text(activity, R.id.title_of_point));
        assertEquals("0.3 mi", text(activity, R.id.distance_to)); // no fix yet: from the default location
        assertSame(TestSupport.state("icon_inactive_map"), marker("101").getIcon());
        assertSame(TestSupport.state("icon_active_map"), marker("102").getIcon());

        // A tap on an empty spot of the map clears the selection as well.
        tap(activity, new LatLng(39.7990, -89.6500));
        assertEquals(View.GONE, bar.getVisibility());
        assertSame(TestSupport.state("icon_inactive_map"), marker("102").getIcon());
        assertEquals(0, (int) TestSupport.state("savedCenterId"));
    }

    @Test
    public void clusterTapZoomsToItsCentersAndAtTheZoomLimitOpensTheList() {
        MainActivity activity = TestSupport.launch().get();
        moveTo(39.85, -88.95, 12);
        // The zoom that fits 104 and 105 goes past 14 and splits them into single markers.
        tap(activity, marker("104+105"));
        expectMarkers("104 105");
        assertTrue(map().getCameraPosition().zoom > 14);

        moveTo(39.815, -89.65, 12);
        // 101 and 102 lie too close to split before the zoom limit, so this tap opens the list
        // screen instead.
        tap(activity, marker("101+102"));
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity.POIFragment);
    }

    @Test
    public void clusterTapFitsCentersWithAddressAndKeepsTheSelectionOnlyWhenTheListOpens() {
        MainActivity activity = TestSupport.launch().get();
        // select 104, then tap its cluster: the camera zooms in and the selection goes
        moveTo(DECATUR.latitude, DECATUR.longitude, 14);
        tap(activity, marker("104"));
        moveTo(39.85, -88.95, 12);
        tap(activity, marker("104+105"));
        assertEquals(View.GONE, activity.findViewById(R.id.shortDescrBar).getVisibility());
        assertEquals(0, (int) TestSupport.state("savedCenterId"));

        // 103 hides its address, so only 101 and 102 are fitted: too close to split, the list opens
        moveTo(39.8017, -89.6436, 15);
        tap(activity, marker("101"));
        moveTo(39.815, -89.65, 11);
        tap(activity, marker("101+102+103"));
        // The camera centres between 101 and 102, the same target that showed them apart earlier,
        // with 103 left out.
        assertEquals(39.8026, map().getCameraPosition().target.latitude, 1e-4);
        assertEquals(-89.6428, map().getCameraPosition().target.longitude, 1e-4);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity.POIFragment);
        assertEquals(101, (int) TestSupport.state("savedCenterId"));
    }

    @Test
    public void firstStartAsksForLocationAndTheButtonShowsMeAndUpdatesTheDistance() {
        MainActivity activity = TestSupport.launch().get();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.determine_the_location)));
        // The launch itself requested location with PERMISSION_REQUEST.
        assertEquals(MainActivity.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        TestSupport.answerPermissionRequest(activity, false); // no rationale to show: denied for good
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.permissionDeniedPermanent)));

        moveTo(DECATUR.latitude, DECATUR.longitude, 14);
        tap(activity, marker("104"));
        TestSupport.deviceAt(ME.latitude, ME.longitude);
        ShadowActivity.PermissionsRequest firstRequest = shadowOf(activity).getLastRequestedPermission();
        // Pressing the button asks again: the last recorded request is a new object, not the first
        // one.
        activity.findViewById(R.id.gpsStateButton).performClick();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        TestSupport.answerPermissionRequest(activity, true);
        // The location marker exists only once a fix has arrived.
        TestSupport.waitFor(() -> TestSupport.state("currentLocationMarker") != null);
        assertEquals(ME, ((Marker) TestSupport.state("currentLocationMarker")).getPosition());
        assertEquals(ME.latitude, map().getCameraPosition().target.latitude, 1e-4);
        assertEquals(ME.longitude, map().getCameraPosition().target.longitude, 1e-4);
        // The distance to 104 is recomputed from ME, 37.3 miles, rather than from the default
        // location.
        assertEquals("37.3 mi", text(activity, R.id.distance_to));
    }

    @Test
    public void denialNoticesSettingsCheckButtonToggleAndCameraFollowingFixesOffScreenOnly() {
        MainActivity activity = TestSupport.launch().get();
        // With a rationale to show, the denial is treated as temporary and its own toast appears.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        TestSupport.answerPermissionRequest(activity, false);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.permissionDenied)));

        // granted while location is off: the failed settings check opens the location settings
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // Location is off, so the settings check fails; its resolution, read back from the
        // recorded intent sender, is an intent for the location settings screen.
        TestSupport.answerPermissionRequest(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        PendingIntent resolution = ((RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender).getPendingIntent();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(resolution).getSavedIntent().getAction());

        // the button toggles: a press while detecting stops, the next one starts and finds me
        TestSupport.deviceAt(ME.latitude, ME.longitude);
        View button = activity.findViewById(R.id.gpsStateButton);
        // This first press, made while detection runs, stops it: the progress indicator goes and
        // ME is not taken.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.gps_detection_progress).getVisibility());
        assertNotEquals(ME, TestSupport.state("currentLocation"));
        button.performClick();
        TestSupport.waitFor(() -> ME.equals(TestSupport.state("currentLocation")));

        // later fixes from the updates: one in view leaves the camera, one off screen brings it there
        LatLng camera = map().getCameraPosition().target;
        nextFix(39.8017, -89.6436);
        assertEquals(new LatLng(39.8017, -89.6436), ((Marker) TestSupport.state("currentLocationMarker")).getPosition());
        // A fix inside the visible region moves only the marker.
        assertEquals(camera, map().getCameraPosition().target);
        nextFix(DECATUR.latitude, DECATUR.longitude);
        // A fix off screen recentres the camera on it.
        assertEquals(DECATUR, map().getCameraPosition().target);
    }

    @Test
    public void firstStartWithLocationAllowedCentresOnTheFixThatCameBeforeTheMap() {
        TestSupport.deviceAt(ME.latitude, ME.longitude);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.launch();
        // No waiting is done: the fix and the camera must already be on ME when launch returns.
        assertEquals(ME, TestSupport.state("currentLocation"));
        assertEquals(ME, map().getCameraPosition().target);
        // A later update at the same place still has to produce the location marker.
        nextFix(ME.latitude, ME.longitude);
        assertEquals(ME, ((Marker) TestSupport.state("currentLocationMarker")).getPosition());
    }

    @Test
    public void acceptingTheLocationSettingsDialogStartsTheUpdates() {
        MainActivity activity = TestSupport.launch().get();
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        TestSupport.answerPermissionRequest(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        // With location off, the settings check asks for resolution under REQUEST_CHECK_SETTINGS.
        assertEquals(MainActivity.REQUEST_CHECK_SETTINGS, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);   // turned on in the dialog
        // RESULT_OK for that request code stands for the user accepting the dialog; the following
        // fix must then reach the app.
        shadowOf(activity).callOnActivityResult(MainActivity.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        nextFix(ME.latitude, ME.longitude);
        assertEquals(ME, TestSupport.state("currentLocation"));
    }

    /** A GPS fix 16 s after the last one, the interval that the app asks for. */
    private static void nextFix(double latitude, double longitude) {
        // Advancing the paused main looper's clock runs work scheduled for that time; the new
        // position is then set and the last idle delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        TestSupport.deviceAt(latitude, longitude);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map() {
        // The GoogleMap held by the app, read again on every call.
        return TestSupport.state("googleMap");
    }

    private static void moveTo(double latitude, double longitude, float zoom) {
        // moveCamera applies at once; idling lets the cluster manager react to the camera change
        // and redraw.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown markers, a center by its id, a cluster by its centers' ids joined with "+". */
    private static Map<String, Marker> shown() {
        ClusterManager<POIClusterItem> manager = TestSupport.state("mClusterManager");
        DefaultClusterRenderer<POIClusterItem> renderer = (DefaultClusterRenderer<POIClusterItem>) manager.getRenderer();
        Map<String, Marker> shown = new TreeMap<>();
        for (Marker marker : TestSupport.shownMarkers()) {
            // getCluster gives null for a marker not drawn for a cluster, whose snippet is then
            // taken as the center id.
            Cluster<POIClusterItem> cluster = renderer.getCluster(marker);
            List<String> ids = new ArrayList<>();
            if (cluster == null) {
                ids.add(marker.getSnippet());
            } else {
                for (POIClusterItem item : cluster.getItems()) {
                    ids.add(String.valueOf(item.id));
                }
            }
            // Sorting makes a cluster's name independent of item order; the TreeMap then orders
            // names as strings, so 101+102 comes before 103.
            Collections.sort(ids);
            shown.put(String.join("+", ids), marker);
        }
        return shown;
    }

    private static void expectMarkers(String expected) {
        try {
            // waitFor either sees the expected markers or gives up with an AssertionError;
            // assertEquals then repeats the comparison so the failure shows both lists.
            TestSupport.waitFor(() -> String.join(" ", shown().keySet()).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, String.join(" ", shown().keySet()));
        }
    }

    private static Marker marker(String name) {
        // Waits until the marker is drawn, then takes it from a fresh shown() so the Marker
        // returned is the one on the map now.
        TestSupport.waitFor(() -> shown().containsKey(name));
        return shown().get(name);
    }

    private static void tap(MainActivity activity, Marker marker) {
        tap(activity, marker.getPosition());
    }

    /** A finger on the map view just above the place, where a marker standing on it is drawn. */
    private static void tap(MainActivity activity, LatLng place) {
        View view = activity.findViewById(R.id.mapView);
        LatLngBounds region = map().getProjection().getVisibleRegion().latLngBounds;
        double north = mercator(region.northeast.latitude);
        // x scales longitude linearly across the visible bounds, while y uses Mercator values
        // because latitude is not linear on the map; a place on the west edge gives x 0 and one on
        // the north edge gives y -10.
        float x = (float) ((place.longitude - region.southwest.longitude) / (region.northeast.longitude - region.southwest.longitude) * view.getWidth());
        float y = (float) ((north - mercator(place.latitude)) / (north - mercator(region.southwest.latitude)) * view.getHeight()) - 10;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap on the map view; the idle that
        // follows runs its handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double mercator(double latitude) {
        // Latitude 0 gives log(tan(pi/4)) = log 1 = 0, and values grow without limit toward the
        // poles.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * lines must give title, address, second address line and distance in that order; fewer than
     * four throw ArrayIndexOutOfBoundsException.
     */
    private static void assertBar(MainActivity activity, String... lines) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shortDescrBar).getVisibility());
        int[] ids = {R.id.title_of_point, R.id.address, R.id.address2, R.id.distance_to};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(lines[i], text(activity, ids[i]));
        }
    }
}
