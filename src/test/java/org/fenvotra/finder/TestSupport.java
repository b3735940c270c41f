package org.fenvotra.finder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in on 127.0.0.1 (api.host points the app at it), the
 * app's static state as a new process has it, and waiting on the app's background work.
 */
final class TestSupport {
    static final ApiServer SERVER = ApiServer.start(0);

    static {
        System.setProperty("api.host", SERVER.url());
    }

    private TestSupport() {
    }

    /** Starts MainActivity as the launcher does in a new process, and waits for its map. */
    static ActivityController<MainActivity> launch() {
        try {
            for (String name : new String[]{"db", "googleMap", "lastCameraPosition", "cameraBounds",
                    "currentLocation", "defaultCurrentLocation", "searchFragment", "mClusterManager", "currentLocationMarker"}) {
                Field field = MainActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field selected = MainActivity.class.getDeclaredField("savedCenterId");
            selected.setAccessible(true);
            selected.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> state("googleMap") != null);
        return controller;
    }

    /** The device's location is on, and its GPS has a fix at the given place. */
    static void deviceAt(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The user answers the app's location permission request. */
    static void answerPermissionRequest(MainActivity activity, boolean granted) {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        int answer = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permissions);
        }
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST, permissions, new int[]{answer, answer});
    }

    /** A static field of MainActivity. */
    @SuppressWarnings("unchecked")
    static <T> T state(String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The markers that the cluster renderer shows now, centers and clusters alike. */
    static List<Marker> shownMarkers() {
        ClusterManager<POIClusterItem> manager = state("mClusterManager");
        List<Marker> markers = new ArrayList<>();
        if (manager != null) {
            markers.addAll(manager.getMarkerCollection().getMarkers());
            markers.addAll(manager.getClusterMarkerCollection().getMarkers());
        }
        return markers;
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
