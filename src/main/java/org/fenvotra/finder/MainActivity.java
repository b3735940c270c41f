/*
 * Hosts a map of points of interest with clustered markers, plus a nearby list, a favourites list
 * and a search screen, all as fragments swapped in one content frame with named back stack entries
 * and driven from a side drawer. Static fields hold the map, cluster manager, database adapter,
 * camera position and selected center id, so the fragments, the activity and static helpers read
 * the same state and it outlives activity recreation. Location fixes flow from the fused location
 * client into onLocationChanged, which moves the current-location marker and camera and refreshes
 * the distance text. onPause writes map and location state to preferences; loadPreferences reads
 * them back on a fresh start, and onPostCreate then shows the fragment matching the restored
 * screen. addItemsToMap does nothing until GMapFragment.onMapReady has set googleMap and created
 * mClusterManager.
 */
package org.fenvotra.finder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import groovy.json.internal.LazyMap;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the map's click listener, set in GMapFragment.onMapReady. Cluster item clicks also reach
 * onMarkerClick, which toggles the selected center and the short description bar.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener
{

    /**
     * Tag used by every Log call in this class, including those in the nested fragments.
     */
    public static final String LOG_TAG = "TEST";
    /**
     * Back stack entry names; showFragment pushes them and onBackPressed maps the new top entry
     * back to a Screen value.
     */
    private static final String FAVOURITES_FRAGMENT = "favourites";
    /**
     * Created and opened once in onCreate and kept static, so the fragments, adapters and static
     * helpers share one database adapter across activity recreation.
     */
    private static DbAdapter db = null;
    /**
     * Set by loadPreferences when no version was ever saved; GMapFragment.onViewCreated reads it,
     * starts location detection once and clears it.
     */
    private static boolean firstStart;
    private static final String MAP_FRAGMENT = "map";
    private static final String POI_FRAGMENT = "poi";
    /**
     * Null until onMapReady runs, which happens asynchronously after getMapAsync; callers reached
     * before then either check for null or fall into a caught exception.
     */
    private static GoogleMap googleMap;
    /**
     * Zoom of the last camera idle that did not exceed maxZoomLevel; used to pull the zoom back
     * down, as the zoom for location fixes, and persisted under SAVED_ZOOM.
     */
    private static float lastZoom;
    /**
     * Camera to restore when the map is recreated, and the center the POI list is filled around.
     * It is written by camera idle, search, location fixes and returned detail results.
     */
    private static CameraPosition lastCameraPosition = null;
    /**
     * Bounds produced by searchCenters; the map's first global layout after creation applies them
     * once and then clears the field.
     */
    private static LatLngBounds cameraBounds = null;
    /**
     * Id of the selected center, 0 meaning none. It is compared with marker snippets, which hold
     * item ids as decimal strings.
     */
    private static int savedCenterId;
    private static LatLng currentLocation;
    /**
     * Parsed from string resources in onCreate; stays null if parsing fails, and is used whenever
     * no real position is known.
     */
    private static LatLng defaultCurrentLocation;
    /**
     * The comparison is strict, so at exactly 13 the flag passed to addItemsToMap is false.
     */
    private static final float hideZoomLevel = 13.0f;        // map zoom level below which we hide the POI
    /**
     * Camera idle pulls any zoom above this back down, and a cluster click at this zoom opens the
     * list instead of zooming further.
     */
    public static final float maxZoomLevel = 18.0f;
    /**
     * Upper bound on how many database rows searchCenters puts into the camera bounds.
     */
    private static final int CENTERS_PER_LOCATION_LIMIT = 10;
    /**
     * Distances above this many miles are shown as "> 300 mi" instead of the exact value.
     */
    public static final double MAX_DISTANCE = 300;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public final static int PERMISSION_REQUEST = 101;

    /**
     * Preference keys written by savePreferences and read by loadPreferences; the map and position
     * coordinates are stored as floats.
     */
    private static final String SAVED_MAP_LATITUDE = "map_latitude";
    private static final String SAVED_MAP_LONGITUDE = "map_longitude";
    private static final String SAVED_POSITION_LATITUDE = "position_latitude";
    private static final String SAVED_POSITION_LONGITUDE = "position_longitude";
    private static final String SAVED_LAST_CENTER_ID = "last_center_id";
    private static final String SAVED_ZOOM = "zoom";
    private static final String SAVED_APPLICATION_VERSION = "application_version";
    /**
     * Request code for the details activity; only results with this code are stored in
     * onActivityResult for onResume to apply.
     */
    private static final int SHOW_ABOUT_VERBOSE_RESULT = 1;
    private static final int GPS_DETECT_TIMEOUT = 15000;
    /**
     * Request code given to the Play Services error dialog in gcmCheckPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SAVED_GCM_REGISTRATION_ID = "gcm_registration_id";
    /**
     * Marker icon for the selected center; icon_inactive_map is used for every other item. Both
     * are built once in GMapFragment and reused by every later fragment instance.
     */
    private static BitmapDescriptor icon_active_map;
    private static BitmapDescriptor icon_inactive_map;
    /**
     * Created in onMapReady and replaced each time a new map fragment gets its map; the static
     * helpers below use whichever instance was created last.
     */
    private static ClusterManager<POIClusterItem> mClusterManager;

    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Holds targets in the same order as the left_menu labels, so selectItem can look up the
     * clicked row's target by index.
     */
    private String[] mLeftMenuURLs;
    private Toolbar mToolbar;
    /**
     * Same key as POIFragment's own field, so onPostCreate can reset the list position that
     * POIFragment saves.
     */
    private String LIST_SCROLLY = "LIST_SCROLLY";
    /**
     * While true, the next restoreLocation or location fix calls showOptimalZoom; that method
     * returns false after a successful move, so the optimal zoom happens once until it is set
     * again.
     */
    private Boolean showOptimal = true;
    private Context applicationContext;

    private SearchView searchView;
    /**
     * Cleared while a query is set programmatically, so the text listener in onCreateOptionsMenu
     * ignores that change and starts no search.
     */
    private static boolean searchEnabled = true;
    /**
     * Kept static and reused, so the same fragment and its result lists come back each time the
     * query reaches three characters.
     */
    private static SearchFragment searchFragment;
    /**
     * Marker showing the user's position; removed when the map pauses, on drag and on search, and
     * re-added by the next location fix.
     */
    private static Marker currentLocationMarker = null;

    /**
     * Hosts the MapView, forwards the fragment lifecycle to it, and wires the map's clustering and
     * listeners once the map is ready.
     */
    public static class GMapFragment extends Fragment implements OnMapReadyCallback,
            ClusterManager.OnClusterItemClickListener<POIClusterItem>,
            ClusterManager.OnClusterClickListener<POIClusterItem>
    {
        MapView mMapView;
        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_map, container, false);

            // for map adjuster
            v.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    ((MainActivity) getActivity()).updateCurrentLocationMarker(null);
                    return false;
                }
            });

            // Gets the MapView from the XML layout and creates it

            mMapView = (MapView) v.findViewById(R.id.mapView);
            // A MapView needs its host's lifecycle calls forwarded; onCreate is passed here, the
            // rest in the fragment callbacks below.
            mMapView.onCreate(savedInstanceState);

            // Gets to GoogleMap from the MapView and does initialization stuff
            mMapView.onResume();// needed to get the map to display immediately

            // A failure to initialise the maps library is only logged; creation continues and
            // getMapAsync is still called.
            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                Log.d(LOG_TAG,"GMapFragment " + e.toString());
            }

            // Creates the custom icon
            if( MainActivity.icon_active_map == null ) {
                MainActivity.icon_active_map = bitmapDescriptorFromVector(getActivity(), R.drawable.ic_map_marker, R.color.color_button_inactive);
            }
            if( MainActivity.icon_inactive_map == null ) {
                MainActivity.icon_inactive_map= bitmapDescriptorFromVector(getActivity(), R.drawable.ic_map_marker, R.color.color_orange);
            }
            // onMapReady is called later, so nothing in this method can use googleMap yet.
            mMapView.getMapAsync(this);
            return v;
        }

        /**
         * Draws the vector drawable at its intrinsic size into a new ARGB bitmap, then draws that
         * bitmap onto itself through a SRC_ATOP color filter, which tints the opaque pixels and
         * keeps the transparent ones. The tint color is resolved with getContext(), not the
         * context argument.
         */
        private BitmapDescriptor bitmapDescriptorFromVector(Context context,
                                                            @DrawableRes int vectorDrawableResourceId,
                                                            @ColorRes int colorFilter) {
            Drawable background = ContextCompat.getDrawable(context, vectorDrawableResourceId);
            background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            background.draw(canvas);
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), colorFilter), PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }

        @Override
        public void onMapReady(GoogleMap map) {
            // Stored in the static field so the activity's methods and the static helpers reach
            // the same map.
            MainActivity.googleMap = map;
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);

            // Each ready map gets a new cluster manager with grid-based grouping and the renderer
            // below, which turns groups of two or more items into a single cluster marker.
            mClusterManager = new ClusterManager<POIClusterItem>(this.getActivity().getApplicationContext(), googleMap);
            mClusterManager.setAlgorithm(new GridBasedAlgorithm<POIClusterItem>());
            mClusterManager.setRenderer(new POIRenderer(this.getActivity().getApplicationContext(), googleMap, mClusterManager));
            // Marker clicks go to the cluster manager, which dispatches them to onClusterItemClick
            // or onClusterClick below.
            googleMap.setOnMarkerClickListener(mClusterManager);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterClickListener(this);

            // Zooming past maxZoomLevel animates back to the previous accepted zoom, capped at the
            // limit; for example, from 16 to 19 returns to 16, and a restored lastZoom of 20 gives
            // 18. That animation ends in another idle call, which then passes the else branch.
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    CameraPosition cp = googleMap.getCameraPosition();
                    Log.d(LOG_TAG,"onCameraIdle lastZoom=" + lastZoom + ", zoom=" + cp.zoom);
                    // if zoom is over our limit, go back to the last zoom (capped to the limit)
                    if( cp.zoom > MainActivity.maxZoomLevel ) {
                        googleMap.animateCamera( CameraUpdateFactory.zoomTo(
                                (lastZoom > MainActivity.maxZoomLevel ? MainActivity.maxZoomLevel : lastZoom)) );
                    } else {
                        // update items
                        if( mClusterManager != null ) {
                            // Lets the cluster manager recluster for the new zoom, then reloads
                            // items for the visible region, passing true only when the zoom is
                            // above hideZoomLevel.
                            mClusterManager.onCameraIdle();
                            addItemsToMap(MainActivity.hideZoomLevel < cp.zoom);
                        }
                        // Only accepted camera positions are remembered, so an over-zoomed view is
                        // never saved or restored.
                        lastZoom = cp.zoom;
                        lastCameraPosition = cp;
                    }
                }
            });

            // Restores the last position, for example after returning from the list, favourites or
            // a search.
            if (lastCameraPosition != null && lastCameraPosition.target != null){
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
            }
            // Moving to bounds with padding requires the map to have its size, so the search
            // bounds wait for the first layout. The listener removes itself so it runs once, and a
            // failed move is only logged.
            if( mMapView.getViewTreeObserver().isAlive() ) {
                mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (cameraBounds != null) {
                            try {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraBounds, 50));
                            } catch (Exception e) {
                                Log.d(LOG_TAG,"moveCamera: " + e);
                            }
                        }
                        // Cleared in every case, so a later map fragment does not reapply old
                        // search bounds.
                        cameraBounds = null;

                    }
                });
            }

            // Plain map clicks go to the activity's onMapClick, which clears the selection.
            googleMap.setOnMapClickListener(((MainActivity)getActivity()));
        }

        /**
         * Finds the rendered marker whose snippet equals the item's id, as set in the renderer,
         * and hands it to the activity's onMarkerClick. A null snippet becomes the text "null",
         * which cannot match a numeric id. Returning false when no marker is found leaves the
         * click to default handling.
         */
        @Override                       // ClusterManager.OnClusterItemClickListener<POIClusterItem>
        public boolean onClusterItemClick(POIClusterItem item) {
            String itemId = Integer.toString(item.id);
            Collection<Marker> l =  mClusterManager.getMarkerCollection().getMarkers();
            for( Marker cm : l) {
                String markerSnippet = (cm.getSnippet() != null?cm.getSnippet():"null");
                if( markerSnippet.equals(itemId))
                    return ((MainActivity) getActivity()).onMarkerClick(cm);
            }
            return false;
        }

        /**
         * Always consumes the click. At maximum zoom the list opens directly. Otherwise the camera
         * fits the items whose address is shown, with 150 px padding, and opens the list if that
         * fit reaches maximum zoom. When every address is hidden, it fits all items only below
         * hideZoomLevel, and if that ends above hideZoomLevel it opens the list and sets the zoom
         * to 12 on the bounds center. The selection is cleared afterwards on every path.
         */
        @Override               // ClusterManager.OnClusterClickListener<POIClusterItem>
        public boolean onClusterClick(Cluster<POIClusterItem> cluster) {
            if( googleMap.getCameraPosition().zoom >= MainActivity.maxZoomLevel ){
                ((MainActivity) getActivity()).onShowPOI(null);
                return true;
            }
            if( !cluster.getItems().isEmpty() ) {
                // Move camera to the cluster position
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()));
                // The first item is read before the loop so both builders hold at least one point;
                // the isEmpty check above ensures next() has an item.
                Iterator<POIClusterItem> it = cluster.getItems().iterator();
                POIClusterItem c = it.next();
                boolean validCenterFound = false;
                LatLngBounds.Builder validCenterBoundsBuilder = new LatLngBounds.Builder();
                LatLngBounds.Builder allItemsBoundsBuilder = new LatLngBounds.Builder();
                if( !c.hideAddress ) {
                    validCenterBoundsBuilder.include(c.getPosition());
                    validCenterFound = true;
                }
                allItemsBoundsBuilder.include(c.getPosition());
                while( it.hasNext() ){
                    c = it.next();
                    if( !c.hideAddress ) {   // center is valid, address is visible
                        validCenterBoundsBuilder.include(c.getPosition());
                        validCenterFound = true;
                    }
                    allItemsBoundsBuilder.include(c.getPosition());
                }
                // Items with hideAddress set are left out of these bounds, so the camera never
                // zooms in to fit hidden addresses alone.
                if( validCenterFound ) {
                    LatLngBounds latLngBounds = validCenterBoundsBuilder.build();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 150));
                    if( googleMap.getCameraPosition().zoom >= MainActivity.maxZoomLevel ) {
                        ((MainActivity) getActivity()).onShowPOI(null);
                        return true;
                    }
                } else {
                    if( googleMap.getCameraPosition().zoom < MainActivity.hideZoomLevel ) {
                        LatLngBounds latLngBounds = allItemsBoundsBuilder.build();
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 150));
                        if( googleMap.getCameraPosition().zoom > MainActivity.hideZoomLevel ) {
                            ((MainActivity) getActivity()).onShowPOI(null);
                            // hideZoomLevel-1 is 12, which keeps the view below the zoom at which
                            // addItemsToMap is passed true.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(),MainActivity.hideZoomLevel-1));
                        }
                    } else {
                        ((MainActivity) getActivity()).onShowPOI(null);
                    }
                }
            }
            // Also runs after onShowPOI, so the selection is cleared before the list fragment is
            // shown.
            deactivateMarker(savedCenterId);
            ((MainActivity) getActivity()).hideShortDescription();
            savedCenterId = 0;
            return true;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Only on the first run after install: the camera jumps to the default location at
            // maximum zoom if the map is already ready, a toast is shown, and detection starts.
            // Clearing the flag stops this from repeating when the view is recreated.
            if( MainActivity.firstStart ) {
                if( googleMap != null ) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCurrentLocation,maxZoomLevel));
                }
                Toast.makeText(this.getActivity(), this.getResources().getString(R.string.determine_the_location), Toast.LENGTH_LONG).show();
                ((MainActivity) getActivity()).detectLocation(true);
                firstStart = false;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if( mMapView != null ) {
                mMapView.onResume();
            }
            ((MainActivity) getActivity()).restoreLocation();
            ((MainActivity) getActivity()).hideShortDescription();
            String sc = String.valueOf(savedCenterId);
            if( mClusterManager != null ) {
                Collection<Marker> l =  mClusterManager.getMarkerCollection().getMarkers();
                for( Marker cm : l) {
                    // String.valueOf(0) is "0", so with no selection this only matches a marker
                    // whose snippet is "0".
                    if( cm.getSnippet().equals(sc) ){
                        cm.setIcon(icon_active_map);
                        ((MainActivity) getActivity()).showShortDescription(savedCenterId);
                        break;
                    }
                }
            }

        }

        /**
         * Removing the location marker here means the map shows no stale position after returning;
         * the next location fix adds it again.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (mMapView != null) {
                mMapView.onPause();
            }
            if (currentLocationMarker != null) {
                currentLocationMarker.remove();
                currentLocationMarker = null;
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mMapView != null) {
                mMapView.onDestroy();
            }
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            if (mMapView != null) {
                mMapView.onLowMemory();
            }
        }

        /**
         * Groups of two or more items are drawn as clusters in a fixed color, whatever the size.
         * Single items are drawn as markers that carry the item's name and id.
         */
        private static class POIRenderer extends DefaultClusterRenderer<POIClusterItem> {

            private static final int MIN_CLUSTER_SIZE = 2;

            public POIRenderer(Context context, GoogleMap map, ClusterManager<POIClusterItem> clusterManager) {
                super(context, map, clusterManager);
            }

            /**
             * Change the appearance of clusters.
             */
            @Override
            protected boolean shouldRenderAsCluster(Cluster cluster) {
                return cluster.getSize() >= MIN_CLUSTER_SIZE;
            }

            @Override
            protected int getColor(int clusterSize) {
                return Color.parseColor("#E58734");
            }

            /**
             * Before each POI is drawn, set its data
             * @param item
             * @param markerOptions
             */
            @Override
            protected void onBeforeClusterItemRendered(POIClusterItem item, MarkerOptions markerOptions) {
                // Falls back to a drawable resource if the vector icon has not been built yet.
                if( icon_inactive_map == null ) {
                    icon_inactive_map = BitmapDescriptorFactory.fromResource(R.drawable.inactive_map);
                }

                markerOptions.icon(icon_inactive_map);
                markerOptions.title(item.name);
                // The id is stored as a decimal string in the snippet; onClusterItemClick,
                // findActiveMarker, onMarkerClick and GMapFragment.onResume all match markers by
                // this text.
                markerOptions.snippet(Integer.toString(item.id));
                markerOptions.position(item.getPosition());

                // The selected center is drawn with the active icon, so the selection survives
                // reclustering, when markers are rebuilt from scratch.
                if( savedCenterId > 0 ) {
                    if (item.id == savedCenterId)
                        markerOptions.icon(icon_active_map);
                    else
                        markerOptions.icon(icon_inactive_map);

                } else {
                    markerOptions.icon(icon_inactive_map);
                }
            }
        }

    }


    /**
     * Scans the markers that the cluster manager currently renders for single items and returns
     * the first whose snippet equals the id, or null when none matches, such as when the item is
     * drawn inside a cluster or lies outside the view.
     */
    public static Marker findActiveMarker(int id) {
        String sc = String.valueOf(id);
        Collection<Marker> l =  mClusterManager.getMarkerCollection().getMarkers();
        for( Marker cm : l) {
            if( cm.getSnippet().equals(sc) ){
                return cm;
            }
        }
        return null;
    }

    /**
     * Ids of 0 or below mean nothing is selected and skip the search; a selected center with no
     * rendered marker is left unchanged.
     */
    public static void deactivateMarker(int id) {
        if( id > 0 ) {
            Marker m = findActiveMarker(id);
            if (m != null)
                m.setIcon(icon_inactive_map);
        }

    }


    /**
     * Lists the points around the last camera target and lets a SeekBar narrow the radius. The
     * adapter's fill reports the count shown in the results line.
     */
    public static class POIFragment extends ListFragment implements SeekBar.OnSeekBarChangeListener {
        List<POI> pois = new ArrayList<POI>();
        private POIAdapter adapter;
        /**
         * Whole-number minimum distance from the last fill; SeekBar progress is an offset above
         * it.
         */
        int minRadius;
        boolean showDistance;
        View v;
        private String LIST_SCROLLY = "LIST_SCROLLY";
        /**
         * Number of points from the last fill; it keeps its previous value when no camera position
         * is known.
         */
        int found = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            v = inflater.inflate(R.layout.fragment_pois, container, false);
            // The adapter shares the fragment's pois list and the static database adapter, and
            // fills them in onResume and onProgressChanged.
            adapter = new POIAdapter(inflater.getContext(),
                    R.layout.poi_list_item, pois, db);
            setHasOptionsMenu(true);
            getActivity().setTitle(getResources().getString(R.string.app_name));
            ((SeekBar) v.findViewById(R.id.radius_around)).setOnSeekBarChangeListener(this);
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater)
        {
            super.onCreateOptionsMenu(menu, menuInflater);
            menuInflater.inflate(R.menu.pois, menu);
        }
        @Override
        public boolean onOptionsItemSelected( MenuItem item ){
            super.onOptionsItemSelected(item);
            if( item.getItemId() == R.id.action_show_map ) {
                getActivity().onBackPressed();
                return true;
            } else {
                return false;
            }
        }
        @Override
        public void onResume() {
            super.onResume();
            // The scroll position saved in onPause is restored 300 ms later, after the fill
            // further down in this method has already run. A saved position of 0 means no scroll.
            setListAdapter( adapter );
            // Restore saved last visible list item
            SharedPreferences preferences = getActivity().getPreferences(MODE_PRIVATE);

            final int scrollY = preferences.getInt(LIST_SCROLLY,0);
            if( scrollY > 0 ) {
                final POIFragment fragment = this;
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        ListView lv = fragment.getListView();
                        lv.smoothScrollToPositionFromTop(scrollY,0,0);
                    }
                }, 300L);
            }

            // Picks the wording of the results line: "within" a distance when a position is known,
            // "near" otherwise.
            showDistance = (currentLocation != null );

            // Refills around the saved camera target using the adapter's default radius and keeps
            // the count for the results line.
            if( lastCameraPosition != null && lastCameraPosition.target != null ) {
                found = adapter.fill(lastCameraPosition.target);
            }
            ((TextView)v.findViewById(R.id.min_distance)).setText(String.format(this.getString(R.string.miles_format), adapter.getMinDistance()));
            ((TextView)v.findViewById(R.id.max_distance)).setText(String.format(this.getString(R.string.miles_format), adapter.getMaxDistance()));

            // The bar spans from the minimum to the maximum distance and starts at the far end.
            // For example, a minimum of 2.7 and a maximum of 25.4 give minRadius 2, max 23 and
            // progress 23. If setProgress changes the value, onProgressChanged runs and refills,
            // and the text set below then replaces its output.
            minRadius = (int) adapter.getMinDistance();
            ((SeekBar) v.findViewById(R.id.radius_around)).setMax((int) adapter.getMaxDistance() - minRadius);
            ((SeekBar) v.findViewById(R.id.radius_around)).setProgress((int) adapter.getMaxDistance() - minRadius);
            ((TextView) getActivity().findViewById(R.id.results_found_within)).setText(String.format(
                    this.getString(R.string.centers_found_fmt) + " " +
                    (showDistance ? this.getString(R.string.within_miles_fmt) : this.getString(R.string.near)) + " " +
                    this.getString(R.string.map_center_fmt),
                    found, found > 1 ? "s" : "", (int) ((POIAdapter) (this.getListAdapter())).getMaxDistance()));
        }

        /**
         * Saves the first visible row so the next onResume can scroll back to it; onPostCreate
         * resets it unless the activity is restoring this screen.
         */
        @Override
        public void onPause() {
            // Save saved last visible list item
            int scrollY = this.getListView().getFirstVisiblePosition();

            SharedPreferences.Editor editor = getActivity().getPreferences(MODE_PRIVATE).edit();
            editor.putInt(LIST_SCROLLY, scrollY );
            editor.apply();
            super.onPause();
        }

        /**
         * Clears the adapter and the backing list so the next instance starts empty.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            POIAdapter adapter = (POIAdapter)this.getListAdapter();
            if( adapter != null ) {
                adapter.clear();
            }
            pois.clear();
            v = null;
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
        }

        /**
         * Turns the bar position into a whole-mile radius and refills around the camera target.
         * With minRadius 2, progress 0 gives 3 and progress 23 gives 26. Without a camera
         * position, the count from the previous fill is shown with the new radius.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int radius = minRadius + progress + 1;

            TextView tv = (TextView) getActivity().findViewById(R.id.results_found_within);
            if( lastCameraPosition != null ) {
                found = ((POIAdapter) (this.getListAdapter())).fill(lastCameraPosition.target, radius);
            }
            tv.setText(String.format(
                    getString(R.string.centers_found_fmt)+ " " +
                    getString(R.string.within_miles_fmt)+ " " +
                    getString(R.string.map_center_fmt),
                    found, (found > 1 ? "s" : ""), radius));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Shows the favourites filled from the database when the view is created. The activity's
     * search item is hidden while this fragment is shown and made visible again in onDestroyView.
     */
    public static class FavouritesFragment extends ListFragment {
        List<Favorite> favourites = new ArrayList<Favorite>();
        MenuItem search;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_favourites, container, false);
            // Filled at once as the view is created; the list is not refreshed in onResume.
            FavoritesAdapter adapter = new FavoritesAdapter(inflater.getContext(), R.layout.favourite_list_item, favourites, db);
            setListAdapter( adapter );
            adapter.fill();
            setHasOptionsMenu(true);

            getActivity().setTitle(getResources().getString(R.string.app_name));
            return v;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater)
        {
            super.onCreateOptionsMenu(menu, menuInflater);
            menuInflater.inflate(R.menu.favourites, menu);
            //hide search
            search = menu.findItem(R.id.search);
            if (search != null)
                search.setVisible(false);
        }
        @Override
        public boolean onOptionsItemSelected( MenuItem item ){
            super.onOptionsItemSelected(item);
            if( item.getItemId() == R.id.action_show_map ) {
                getActivity().onBackPressed();
                return true;
            } else {
                return false;
            }
        }
        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            FavoritesAdapter adapter = (FavoritesAdapter)this.getListAdapter();
            if( adapter != null ) {
                adapter.clear();
            }
            favourites.clear();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
        }

        @Override
        public void onDestroyView() {
            if (search != null)
                search.setVisible(true);
            super.onDestroyView();
        }
    }

    /**
     * Shows search results in two tabs, places and centers, each starting with a "Loading..." row
     * that its click listener ignores. Tapping a place zooms the map to nearby centers; tapping a
     * center opens its details.
     */
    public static class SearchFragment extends Fragment {
        View v;
        TabHost tabs;
        List<MyLocation> myLocations =  new ArrayList<MyLocation>();
        List<Center> centers = new ArrayList<Center>();
        private MyLocationAdapter myLocationAdapter;
        private CenterAdapter centerAdapter;
        private String mQuery;
        private SearchView searchView;
        /**
         * Time-based id of the latest search. searchLCResult only fills lists from a response
         * carrying the same id, so an earlier, slower response cannot overwrite newer results.
         */
        private String searchId = "";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            v = inflater.inflate(R.layout.fragment_search, container, false);
            tabs = (TabHost) v.findViewById(R.id.search_tabs);
            tabs.setup();

            TabHost.TabSpec spec = tabs.newTabSpec("locations");
            spec.setContent(R.id.tab_of_locations);
            spec.setIndicator("Locations");
            tabs.addTab(spec);

            spec = tabs.newTabSpec("centers");
            spec.setContent(R.id.tab_of_centers);
            spec.setIndicator("Centers");
            tabs.addTab(spec);

            /** Create an array adapter to populate dropdownlist */
            myLocationAdapter = new MyLocationAdapter(inflater.getContext(), R.layout.location_list_item, myLocations);
            // Placeholder shown until results arrive; rows titled "Loading..." do nothing when
            // tapped.
            myLocationAdapter.add( new MyLocation("Loading...","",new LatLng(0,0)));
            ListView lv = (ListView)v.findViewById(R.id.list_of_locations);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if( !((MyLocation)parent.getAdapter().getItem(position)).title.equals("Loading...") )
                        searchCenters(((MyLocation)parent.getAdapter().getItem(position)).position);
                }

            });
            lv.setAdapter(myLocationAdapter);

            centerAdapter = new CenterAdapter(inflater.getContext(), R.layout.center_list_item, centers);
            centerAdapter.add( new Center(0,"Loading...","",0,0));
            lv = (ListView)v.findViewById(R.id.list_of_centers);
            lv.setAdapter(centerAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if( !((Center)parent.getAdapter().getItem(position)).name.equals("Loading...") )
                        ((MainActivity)getActivity()).onShowAboutVerbose(view, ((Center)parent.getAdapter().getItem(position)).id );
                }

            });
            setHasOptionsMenu(true);

            return v;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater)
        {
            super.onCreateOptionsMenu(menu, menuInflater);
            menuInflater.inflate(R.menu.search, menu);
            // The fragment's own menu search view is opened and given the stored query while
            // searchEnabled is false, so the activity's text listener does not start another
            // search.
            this.searchView = (SearchView) menu.findItem(R.id.search)
                    .getActionView();
            if( searchView != null ) {
                searchView.setIconified(false);
                searchEnabled = false;
                searchView.setQuery(mQuery, false);
                searchEnabled = true;
            }
        }

        @Override
        public boolean onOptionsItemSelected( MenuItem item ){
            super.onOptionsItemSelected(item);
            if( item.getItemId() == R.id.action_show_map ) {
                getActivity().onBackPressed();
                return true;
            } else {
                return false;
            }
        }
        /**
         * Resets both lists to the placeholder, stamps a new searchId and starts the background
         * search. Before onCreateView the adapters are null, so only the query is stored and the
         * task started.
         */
        public void searchLocationsAndCenters(String query){
            mQuery = query;

            if( myLocationAdapter != null ) {
                myLocationAdapter.clear();
                myLocationAdapter.add(new MyLocation("Loading...", "", new LatLng(0, 0)));
            }

            if( centerAdapter != null ) {
                centerAdapter.clear();
                centerAdapter.add(new Center(0, "Loading...", "", 0, 0));
            }

            try {
                searchId = String.valueOf(System.currentTimeMillis());
                new SearchFragment.SearchLCTask().execute(query, searchId);
            } catch (Exception e) {
                Log.d(LOG_TAG,"search error: " + e.toString());
            }
        }
        /**
         * doInBackground runs the remote search off the main thread with the query and the search
         * id; onPostExecute hands the result to searchLCResult on the main thread.
         */
        private class SearchLCTask extends AsyncTask<String, Void, Object[]> {
            @Override
            protected Object[] doInBackground(String... data) {
                return  RemoteSearch.getLocationsAndCenters(data[0], data[1]);
            }
            @Override
            protected void onPostExecute(Object[] params) {
                super.onPostExecute(params);
                searchLCResult(params);
            }

        }
        /**
         * Reads lc as [0] the echoed search id, [1] the list of place maps and [2] the list of
         * center maps. A null array shows a toast. Both adapters are cleared before the id check,
         * so a response with a different id leaves both lists empty.
         */
        public void searchLCResult(Object[] lc){
            if( myLocationAdapter != null )
                myLocationAdapter.clear();
            if( centerAdapter != null )
                centerAdapter.clear();

            if( lc != null ) {
                if( lc[0] != null && ((String)lc[0]).equals(searchId)) {
                    if (((ArrayList) lc[1]).size() > 0)
                        for (LazyMap l : (ArrayList<LazyMap>) lc[1]) {
                            String title = l.containsKey("Title") ? l.get("Title").toString() : "Title";
                            String subtitle = l.containsKey("Zipcode") ? l.get("Zipcode").toString() : "Zipcode";
                            Object latt = l.get("Lat");
                            Object lngg = l.get("Long");
                            // Coordinates arrive as Integer or BigDecimal values and are converted
                            // to double; a missing value becomes 0, so 40 becomes 40.0.
                            Double lat = latt == null ? 0 : (latt instanceof Integer ? Double.valueOf((Integer) latt) : ((BigDecimal) latt).doubleValue());
                            Double lng = lngg == null ? 0 : (lngg instanceof Integer ? Double.valueOf((Integer) lngg) : ((BigDecimal) lngg).doubleValue());
                            myLocationAdapter.add(new MyLocation(title, subtitle, new LatLng(lat, lng)));
                        }
                    ((TextView)tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setText((((ArrayList) lc[1]).size() == 1 ? "Location - " : "Locations - ") + myLocationAdapter.getCount());

                    if (((ArrayList) lc[2]).size() > 0)
                        for (LazyMap l : (ArrayList<LazyMap>) lc[2]) {
                            Integer id = Integer.parseInt(l.get("Id").toString());
                            // Centers missing from the local database are skipped, so the tab
                            // count can be lower than the server's. The singular or plural label
                            // follows the server list size; for example, one unknown center gives
                            // "Center - 0".
                            if( !db.isPOIExists(id) )      // Skip records which are not in local DB
                                continue;
                            String title = l.containsKey("Name") ? l.get("Name").toString() : "Name";
                            String subtitle = l.containsKey("Location") ? l.get("Location").toString() : "Location";
                            Object latt = l.get("Lat");
                            Object lngg = l.get("Long");
                            Double lat = latt == null ? 0 : (latt instanceof Integer ? Double.valueOf((Integer) latt) : ((BigDecimal) latt).doubleValue());
                            Double lng = lngg == null ? 0 : (lngg instanceof Integer ? Double.valueOf((Integer) lngg) : ((BigDecimal) lngg).doubleValue());
                            centerAdapter.add(new Center(id, title, subtitle, lat, lng));
                        }
                    ((TextView)tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setText((((ArrayList) lc[2]).size() == 1 ? "Center - " : "Centers - ") + centerAdapter.getCount());
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_records_from_the_server), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds bounds from up to ten rows of the database cursor near pos, reading the row at
         * the current position and then advancing. If all points coincide within 0.00001 degrees,
         * the camera is set to that point at maximum zoom and the bounds are dropped. Otherwise
         * the bounds are kept for the map's layout listener. Going back then shows the map, which
         * applies them. Any exception is logged.
         */
        public void searchCenters(LatLng pos){
            try {
                Cursor c = db.getPOIs(pos);
                if( c != null ) {
                    int latidx = c.getColumnIndex("latitude");
                    int lngidx = c.getColumnIndex("longitude");
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (int i = 0; i < MainActivity.CENTERS_PER_LOCATION_LIMIT; i++) {
                        builder.include(new LatLng(c.getDouble(latidx), c.getDouble(lngidx)));
                        if (!c.moveToNext())
                            break;
                    }
                    c.close();
                    cameraBounds = builder.build();
                    // a single point gives empty bounds: center on it instead
                    if (cameraBounds != null && Math.abs((cameraBounds.northeast.longitude) - (cameraBounds.southwest.longitude)) < 0.00001 && Math.abs((cameraBounds.northeast.latitude) - (cameraBounds.southwest.latitude)) < 0.00001) {
                        lastCameraPosition = new CameraPosition(cameraBounds.northeast, MainActivity.maxZoomLevel, 0, 0);
                        cameraBounds = null;
                    } else {
                        lastCameraPosition = new CameraPosition(cameraBounds.getCenter(), MainActivity.maxZoomLevel, 0, 0);
                    }

                    // Pops back to the map fragment, whose onMapReady moves to lastCameraPosition
                    // and whose first layout applies cameraBounds.
                    getActivity().onBackPressed();
                    searchView.onActionViewCollapsed();

                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.updateCurrentLocationMarker(null);
                    }
                } else {
                    Toast.makeText(getActivity(), "No centers found.",Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.w(LOG_TAG,"Unable to search for centers near " + pos + ": " + e.toString());
            }
        }

    }

    /**
     * With more than one back stack entry, pops and sets screen from the name of the entry then on
     * top; "search" and unknown names fall to MAP. With one entry left, the first fragment, the
     * activity finishes instead of showing an empty frame.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            super.onBackPressed();
            FragmentManager.BackStackEntry fragmentEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            switch ( fragmentEntry.getName()) {
                 case  MAP_FRAGMENT:
                     screen = Screen.MAP;
                     break;
                 case  POI_FRAGMENT:
                     screen = Screen.POI;
                     break;
                 case  FAVOURITES_FRAGMENT:
                     screen = Screen.FAVOURITES;
                     break;
                 default:
                     screen = Screen.MAP;
                     break;
            }
        } else {
            finish(); // exit
        }

    }

    /**
     * On recreation, the screen is restored from the bundle. Enum.valueOf throws
     * NullPointerException for a missing key, which falls back to MAP.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate savedInstanceState==null: " + (savedInstanceState == null));
        if (savedInstanceState != null) {
            try {
                screen = Screen.valueOf(savedInstanceState.getString("screen"));
            } catch ( NullPointerException e ) {
                screen = Screen.MAP;
            }
        }

        // Every location in a batch is passed to onLocationChanged in order, so the last one
        // decides the final marker and camera.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(LOG_TAG, "onLocationResult locations:" + locationResult.getLocations().size());
                for (Location location : locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }
        };

        applicationContext = getApplicationContext();

        // A missing or unparsable resource is only logged and leaves defaultCurrentLocation as it
        // was, null on a fresh process.
        try {
            //Check to see if it is a valid number.
            String dlat = getResources().getString(R.string.default_location_latitude).trim();
            String dlng = getResources().getString(R.string.default_location_longitude).trim();
            defaultCurrentLocation = new LatLng(Double.valueOf(dlat), Double.valueOf(dlng));
        } catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG,"default_location_latitude or default_location_longitude not found in strings.xml.");
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG,"unable to parse default location coordinates from strings.xml");
        }

        // Preferences are loaded only on a fresh start; on recreation the static fields still hold
        // the live values.
        if(savedInstanceState == null) {
            MainActivity.firstStart = loadPreferences(this.applicationContext);
            showOptimal = true;
        }

        setContentView(R.layout.activity_main);

        mTitle = mDrawerTitle = getString(R.string.app_name);
        String[] mLeftMenuItems = getResources().getStringArray(R.array.left_menu);
        mLeftMenuURLs = getResources().getStringArray(R.array.left_menu_url);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Get a reference to the ListView containing the items for the left menu
        mDrawerList = (ListView)findViewById( R.id.left_drawer );
        // and the DrawerLayout itself
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Sets the list of items to appear in the left menu
        mDrawerList.setAdapter( new ArrayAdapter<String>(this, R.layout.drawer_list_item, mLeftMenuItems) );
        // Set the item click listener from items in the list view
        mDrawerList.setOnItemClickListener( new DrawerItemClickListener() );
        // Set up the drawer toggle
        mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,mToolbar,R.string.drawer_open,R.string.drawer_close){
            public void onDrawerClosed(View view) {
                // After a drawer is closed its title is restored
                super.onDrawerClosed(view);
                MainActivity.this.setTitle(mTitle);
                MainActivity.this.invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MainActivity.this.setTitle(mDrawerTitle);
                MainActivity.this.invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Set the initial mTitle for this display
        setTitle(mTitle);

        // Static, so the database is opened once per process; an SQLException on open is only
        // logged.
        if( db == null ) {
            db = new DbAdapter(this);
            try {
                db.open();
            } catch (SQLException e) {
                Log.d(LOG_TAG, "SQLException " + e.toString());
            }
        }

        // Runs only on a fresh start, so rotation and other recreations do not repeat the cache
        // reset, the point update or the Play Services check.
        if(savedInstanceState == null) {
            db.clearCache();
            db.updateLocalPoints(true, false);

            // check for google play services
            if( ! gcmCheckPlayServices() ) {
                Log.d(LOG_TAG, "No valid Google Play Services APK found.");
            }
        }
    }

    /**
     * Saves the current screen by name for onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState ){
        Log.d(LOG_TAG, "MainActivity.onSaveInstanceState");
        savedInstanceState.putString( "screen", screen.toString() );
        super.onSaveInstanceState( savedInstanceState );
    }


    /**
     * Returns true only when Play Services is available. For recoverable errors the platform
     * dialog is shown, but the method still returns false.
     */
    private boolean gcmCheckPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if( resultCode != ConnectionResult.SUCCESS ){
            if( GooglePlayServicesUtil.isUserRecoverableError(resultCode) ) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(LOG_TAG,"This device not supportes in GooglePlayServices.");
            }
            return false;
        }
        return true;
    }

    /**
     * Sets up the activity's search view: the hint, a white search plate found by resource name,
     * text and focus listeners, and a close button. When restoreSearchView is set, the stored
     * query is put back.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo( searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setIconifiedByDefault(true);
        int search_plate_id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View search_plate_view = searchView.findViewById(search_plate_id);
        if (search_plate_view!=null) {
            search_plate_view.setBackgroundColor(0xffffffff);
        }
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // Runs only while searchEnabled is set. From three characters on, the search
                // fragment is added once under the "search" entry and the query is sent to it.
                // Shorter text while that fragment is visible saves the query, pops the fragment
                // and marks the search view to be restored. For example, typing "abc" opens the
                // results and deleting back to "ab" closes them.
                if( searchEnabled ) {
                    hideShortDescription();
                    if (newText.length() > 2) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (MainActivity.searchFragment == null) {
                            MainActivity.searchFragment = new SearchFragment();
                        }
                        if (!searchFragment.isAdded()) {
                            // use a FragmentTransaction to replace the view... then show the "fragmentView"
                            fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame, searchFragment)
                                    .addToBackStack("search")
                                    .commit();
                            screen = Screen.SEARCH;
                        }
                        if (MainActivity.searchFragment != null) {
                            MainActivity.searchFragment.searchLocationsAndCenters(newText);
                        }
                    } else {
                        if (MainActivity.searchFragment != null && MainActivity.searchFragment.isVisible()) {
                            mQuery = searchView.getQuery().toString();
                            // Pops synchronously; restoreSearchView is consumed by the next
                            // onCreateOptionsMenu, which puts the saved query back into the
                            // rebuilt search view.
                            MainActivity.this.getSupportFragmentManager().popBackStackImmediate();
                            restoreSearchView = true;
                        }
                        // hack for show X (close search) button
                        searchView.findViewById(R.id.search_close_btn).setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Search runs as the text changes, so submitting is consumed and does nothing
                // more.
                return true;
            }
        });

        searchView.setOnCloseListener( new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchView.setIconifiedByDefault(true);
                return false;
            }
        });

        // Posted with no delay so it runs after the SearchView has finished its own expansion;
        // then the view stays expanded by default and the close button is shown.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setIconifiedByDefault(false);
                        // hack for show X (close search) button
                        searchView.findViewById(R.id.search_close_btn).setVisibility(View.VISIBLE);
                    }
                }, 0);
            }
        });

        // Losing focus with an empty query collapses the search view back to its icon.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (searchView.getQuery().toString().isEmpty()) {
                        searchView.onActionViewCollapsed();
                    }
                }
            }
        });

        if( restoreSearchView ){
            searchView.setQuery(mQuery, false);
            searchView.setIconified(false);
            restoreSearchView = false;
        }

        // The close button collapses and clears the search view and, if the results fragment is
        // visible, goes back to the previous screen.
        ImageView ic_close = (ImageView) searchView.findViewById(R.id.search_close_btn);
        if( ic_close != null ){
            ic_close.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchView != null && !searchView.isIconified()) {
                        searchView.onActionViewCollapsed();
                        searchView.setQuery("", false);
                    }
                    if (MainActivity.searchFragment != null && MainActivity.searchFragment.isVisible() ) {
                        MainActivity.this.onBackPressed();
                    }
                }
            });
            ic_close.setColorFilter(Color.BLACK);
        }
        changeSearchViewTextColor(searchView);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Walks the view tree of the search view. An EditText gets the visible-password input type
     * first, because the TextView branch returns. Text views get the search text color, image
     * views are tinted white with the magnifier icon shrunk to zero size, and groups are walked
     * recursively.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof EditText) {
                ((EditText) view).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.search_text_color));
                return;
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(Color.WHITE);
                if (view.getId() == R.id.search_mag_icon) {
                    // hide search option
                    view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++)
                    changeSearchViewTextColor( vg.getChildAt(i) );
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item, so the toolbar's home button opens
        // the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies a result stored by onActivityResult, once. With coordinates, optimal zoom is turned
     * off and the camera is set to that point, at zoom 13 for a hidden point and 18 otherwise. On
     * the map it moves now; elsewhere the back stack is popped to the map entry, whose onMapReady
     * applies lastCameraPosition.
     */
    @Override
    public void onResume(){
        super.onResume();
        if( onActivityResultIntent != null ) {
            if(onActivityResultIntent.hasExtra("latitude") && onActivityResultIntent.hasExtra("longitude")) {
                showOptimal = false;
                double lat = onActivityResultIntent.getDoubleExtra("latitude",0);
                double lng = onActivityResultIntent.getDoubleExtra("longitude",0);
                int id = onActivityResultIntent.getIntExtra("id",0);
                float z = db.isHiddenPOI(id) ? hideZoomLevel : maxZoomLevel;
                lastCameraPosition = new CameraPosition(new LatLng(lat, lng), z, 0, 0);
                if( screen == Screen.MAP ) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), z));
                } else {
                    getSupportFragmentManager().popBackStack(MAP_FRAGMENT,0);
                }
            }
            onActivityResultIntent = null;
        }
    }

    /**
     * Saves map and location state first, then stops updates, which also hides the progress view
     * and resets the location button.
     */
    @Override
    public void onPause(){
        super.onPause();
        savePreferences();
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar title gets the app's font whenever the title changes.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        // Set toolbar title font. Downside: the color does not apply to title
        if (mToolbar != null){
            mToolbar.setTitleTextAppearance(this, R.style.main_font);
        }
    }

    /**
     * Always consumes the click, so the map does not apply its default marker behavior. The marker
     * titled "location" only hides the description. Clicking the selected marker deselects it. Any
     * other marker becomes the selection, with the old one reset and the new description shown.
     */
    @Override
    public boolean onMarkerClick(Marker m) {
        if( m.getTitle() != null && m.getTitle().equals("location") ) {
            hideShortDescription();
        } else if( String.valueOf(savedCenterId).equals(m.getSnippet()) ) {
            deactivateMarker(savedCenterId);
            hideShortDescription();
            savedCenterId = 0;
        } else {
            if( searchView != null )
                searchView.onActionViewCollapsed();
            m.setIcon(icon_active_map);
            deactivateMarker(savedCenterId);
            hideShortDescription();
            // Marker snippets here come from the renderer and hold numeric ids.
            int id = Integer.parseInt(m.getSnippet());
            // Here the id always differs from savedCenterId, since the equal case took the branch
            // above.
            if( savedCenterId != id ) {
                savedCenterId = id;
                showShortDescription(id);
            }
        }

        return true;
    }

    /**
     * A click on empty map clears the selection and hides its description.
     */
    @Override
    public void onMapClick(LatLng point) {
        //No markers selected.
        hideShortDescription();
        deactivateMarker(savedCenterId);
        savedCenterId = 0;
    }

    /**
     * Fills the description bar from the database and shows it; an id the database does not return
     * leaves the bar unchanged.
     */
    private void showShortDescription( int id ){
        DbAdapter.POIShortDescription poi = db.getShortDescription(id);
        if( poi != null ) {
            TextView tv = (TextView) findViewById(R.id.title_of_point);
            if (tv != null)
                tv.setText(poi.name);
            tv = (TextView) findViewById(R.id.address);
            if (tv != null)
                tv.setText(poi.address);
            tv = (TextView) findViewById(R.id.address2);
            if (tv != null)
                tv.setText(poi.address2);

            updateDistanceToCenter(poi.latitude, poi.longitude);
            showShortDescription();
        }
    }

    private void showShortDescription(){
        (findViewById(R.id.shortDescrBar)).setVisibility(View.VISIBLE);
    }

    private void hideShortDescription(){
        View shortDescr = findViewById(R.id.shortDescrBar);
        if( shortDescr != null )
            shortDescr.setVisibility(View.GONE);
    }

    /**
     * Ids of 0 or below mean no selection and leave the distance text as it is.
     */
    private void updateDistanceToCenter(int iid){
        if( iid > 0 ) {
            DbAdapter.POIShortDescription poi = db.getShortDescription(iid);
            updateDistanceToCenter(poi.latitude, poi.longitude);
        }
    }

    /**
     * Hidden when no position is known. Values of 99 miles or more are truncated to whole miles,
     * values over 300 show "> 300 mi", and a trailing ".0" is removed. For example, 4.03 becomes
     * "4.0 mi" and then "4 mi", 123.7 becomes "123 mi", and 450 becomes "> 300 mi". A negative
     * value leaves the text empty but visible.
     */
    private void updateDistanceToCenter(double latitude, double longitude){
        String distance = "";
        TextView tv = (TextView) findViewById(R.id.distance_to);
        if( tv != null ) {
            float distanceMeters = Float.NaN;
            if( currentLocation != null ) {
                float[] res = { 0, 0, 0 };
                Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, latitude, longitude, res);
                distanceMeters = res[0];
            }
            if (Float.isNaN(distanceMeters)) {
                tv.setVisibility(View.GONE);
            } else {
                float miles = Utils.meters2miles(distanceMeters);
                if (miles >= 99)
                    miles = (int) miles;
                if (miles < 0) {
                    distance = "";
                } else if (miles > MainActivity.MAX_DISTANCE) {
                    distance = String.format(Locale.US, "> %.1f mi", MAX_DISTANCE);
                } else {
                    distance = String.format(Locale.US, "%.1f mi", miles);
                }
                distance = distance.replace(".0","");
                tv.setText(distance);
                tv.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Restores zoom (default 15), camera, selected center and last position from preferences. An
     * invalid or non-positive center id becomes 0, and a missing position falls back to the
     * default location. Returns true only when no application version was saved, meaning
     * savePreferences has never run.
     */
    private boolean loadPreferences(Context c) {
        boolean bfirst = false;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        lastZoom = preferences.getFloat(SAVED_ZOOM, 15); // Default to 15 if no zoom was saved

        // restore map display (lat, lon, zoom)
        lastCameraPosition = null;
        if (preferences.contains(SAVED_MAP_LATITUDE) && preferences.contains(SAVED_MAP_LONGITUDE)) {
            // The coordinates were stored as floats, so the restored camera carries float
            // precision.
            LatLng camera = new LatLng(preferences.getFloat(SAVED_MAP_LATITUDE, 0), preferences.getFloat(SAVED_MAP_LONGITUDE, 0));
            lastCameraPosition = new CameraPosition(camera, lastZoom, 0, 0);
        }

        String id = preferences.getString(SAVED_LAST_CENTER_ID,"");
        if( id.isEmpty() ) {
            savedCenterId = 0;
        } else {
            int iid = 0;
            try {
                iid = Integer.parseInt(id);
            }
            catch(NumberFormatException nfe)
            {}
            savedCenterId = (iid > 0 ? iid : 0);
        }

        // last user position
        float latitude = preferences.getFloat(SAVED_POSITION_LATITUDE, Float.NaN);
        float longitude = preferences.getFloat(SAVED_POSITION_LONGITUDE, Float.NaN);
        if( Float.isNaN(latitude) || Float.isNaN(longitude) ){
            currentLocation = defaultCurrentLocation;
        } else {
            currentLocation = new LatLng( latitude, longitude );
        }

        // A version change is only logged; the first-run check below uses the missing version
        // alone.
        int savedVersion = preferences.getInt(SAVED_APPLICATION_VERSION, Integer.MIN_VALUE);
        int currentVersion = getApplicationVersion(c);
        if( savedVersion != currentVersion ) {
            Log.d(LOG_TAG,"Application version changed.");

        }

        // first run
        if( savedVersion == Integer.MIN_VALUE )
            bfirst = true;

        return bfirst;
    }

    /**
     * Reads the installed package's versionCode; a missing package is rethrown as a
     * RuntimeException.
     */
    private static int getApplicationVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Writes the map target only while a map exists, so an earlier saved camera is kept otherwise.
     * The center id is stored as "" when nothing is selected, and a missing position as NaN,
     * matching the checks in loadPreferences.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

        GoogleMap map = MainActivity.googleMap;
        LatLng camera = null;
        if (map != null) {
            camera = map.getCameraPosition().target;
        }

        editor.putFloat(SAVED_ZOOM, lastZoom);

        if (camera != null) {
            editor.putFloat(SAVED_MAP_LATITUDE, (float) camera.latitude);
            editor.putFloat(SAVED_MAP_LONGITUDE, (float) camera.longitude);
        }

        editor.putInt(SAVED_APPLICATION_VERSION, getApplicationVersion(applicationContext));
        editor.putString(SAVED_LAST_CENTER_ID, (savedCenterId > 0 ? String.valueOf(savedCenterId) : "") );

        if( currentLocation != null ) {
            editor.putFloat(SAVED_POSITION_LATITUDE, (float)currentLocation.latitude );
            editor.putFloat(SAVED_POSITION_LONGITUDE, (float)currentLocation.longitude );
        } else {
            editor.putFloat(SAVED_POSITION_LATITUDE, Float.NaN);
            editor.putFloat(SAVED_POSITION_LONGITUDE, Float.NaN);
        }

        editor.apply();
    }

    /**
     * The clicked row's target picks the action by its prefix: "map:" and "saved:" by prefix,
     * "about:" only as an exact match. Anything else is opened as a URI with ACTION_VIEW.
     */
    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);

        if (mLeftMenuURLs[position].startsWith("map:")) {
            showMap();
        } else if (mLeftMenuURLs[position].startsWith("saved:")) {
            showFavourites();
        } else if (mLeftMenuURLs[position].equals("about:")) {
            showAbout();
        } else {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(mLeftMenuURLs[position]));
            startActivity(myIntent);
        }
    }

    /**
     * Skips the transaction when the top back stack entry already has this name, so repeated taps
     * do not stack the same screen. Otherwise the frame's fragment is replaced and the change is
     * pushed under the name.
     */
    private void showFragment(Fragment fragment, String fragmentTag ){
        FragmentManager fragmentManager = getSupportFragmentManager();
        if( fragmentManager.getBackStackEntryCount() > 0 ){
            FragmentManager.BackStackEntry fragmentEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() -1 );
            if( fragmentEntry != null && fragmentEntry.getName().equals(fragmentTag) ){
                return; // This fragment is showing now. don't show twice
            }
        }
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(fragmentTag)
                .commit();
    }

    /**
     * Passes the build's version name to the about screen.
     */
    private void showAbout(){
        Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
        aboutIntent.putExtra("version", BuildConfig.VERSION_NAME);
        startActivity(aboutIntent);
    }

    /**
     * A new map fragment each time; the map state comes back from the static camera fields in
     * onMapReady.
     */
    private void showMap(){
        Fragment fragment = new GMapFragment();
        showFragment(fragment, MAP_FRAGMENT);
        screen = Screen.MAP;
        MainActivity.this.setTitle(this.getResources().getString(R.string.app_name));
    }

    private void showFavourites(){
        Fragment fragment = new FavouritesFragment();
        showFragment(fragment,FAVOURITES_FRAGMENT);
    }

    /**
     * Saves the current camera before leaving the map, so returning from favourites restores the
     * same view.
     */
    public void onShowFavourites(View view){
        screen = Screen.FAVOURITES;
        lastCameraPosition = googleMap.getCameraPosition();
        showFavourites();
    }

    /**
     * Reached from cluster clicks and as a view click handler; the saved camera is the center
     * around which POIFragment fills its list.
     */
    public void onShowPOI(View view){
        // add fragment to show poi
        screen = Screen.POI;
        lastCameraPosition = googleMap.getCameraPosition();
        showPOI();
    }

    private void showPOI(){
        Fragment fragment = new POIFragment();
        showFragment(fragment,POI_FRAGMENT);
    }

    /**
     * Set by onActivityResult for successful detail results and cleared by onResume after being
     * applied.
     */
    private Intent onActivityResultIntent = null;
    /**
     * Request code for the location settings dialog; an OK result starts updates in
     * onActivityResult.
     */
    static int REQUEST_CHECK_SETTINGS = 9098;

    /**
     * Keeps the title in mTitle so closing the drawer can restore it, and sets it on the toolbar.
     * The superclass is not called, so onTitleChanged is not reached through this method.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        if(mToolbar != null)
            mToolbar.setTitle(mTitle);
    }

    /**
     * Resets the saved list position unless the POI screen is being restored, then shows the
     * fragment for the current screen. On a fresh start this pushes the map as the first back
     * stack entry, which onBackPressed relies on. SEARCH adds no fragment here, and showFragment
     * adds nothing when the restored top entry already has the same name.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if( this.screen != Screen.POI ) {   // don't lose saved list position when returning to POI
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putInt(LIST_SCROLLY, 0 );
            editor.apply();
        }
        switch ( this.screen ) {
            case POI:
                showPOI();
                break;
            case FAVOURITES:
                showFavourites();
                break;
            case MAP:
                showMap();
                break;
            case SEARCH:
                break;
            default:
                showMap();
                break;
        }
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
        setTitle(mTitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Which fragment is in front; saved to the bundle in onSaveInstanceState and used by
     * onPostCreate to rebuild the screen.
     */
    enum Screen { MAP, FAVOURITES, POI, SEARCH };

    private Screen screen = Screen.MAP;

    /**
     * Whether detection is on from the button's point of view; onShowMyLocation toggles it.
     */
    private boolean gpsState = false;   // not detected
    /**
     * Updates the button icon and returns the new state, so the result can be passed straight to
     * detectLocation.
     */
    private boolean setGPSStateAndButton( boolean gpsState ) {
        ImageButton bt = (ImageButton) findViewById(R.id.gpsStateButton);
        if( bt != null )
            if (gpsState)
                bt.setImageResource(R.drawable.map_touch_location_icon);
            else
                bt.setImageResource(R.drawable.map_location_icon);

        this.gpsState = gpsState;
        return this.gpsState;
    }

    /**
     * Toggles detection: off starts it and on stops it. It also turns optimal zoom back on and
     * lets a permission request be made again after an earlier denial.
     */
    public void onShowMyLocation(View view){
        showOptimal = true;
        permissonRequestedByButton = true;
        detectLocation(setGPSStateAndButton(!gpsState));
    }

    public void onGPSClick(View view){

    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MainActivity.this.selectItem(position);
        }

    }

    /**
     * Set when short text closes the results, so the next onCreateOptionsMenu reopens the search
     * view with mQuery.
     */
    private boolean restoreSearchView = false;
    private String mQuery = "";
    /**
     * Permission flags: checkPermission derives permissionsAllowed and permissionsDenied, the
     * second only counting once a request has been made. The button flag lets one more request
     * through after a denial.
     */
    private boolean permissionRequestInProgress;
    private boolean permissionsAllowed;
    private boolean permissionsDenied;
    private boolean permissonRequestedByButton;


    /**
     * Called from the map's onResume: reloads items for the current zoom, removes the old location
     * marker when a camera position is known, runs the optimal zoom if pending, and reopens the
     * selected center's description.
     */
    private void restoreLocation() {

        addItemsToMap(MainActivity.hideZoomLevel < lastZoom);

        if( lastCameraPosition != null && lastCameraPosition.target != null ) {
            if ( currentLocationMarker != null ) {
                currentLocationMarker.remove();
                currentLocationMarker = null;
            }
            if( showOptimal ) {
                showOptimal = showOptimalZoom();
            }
        }

        if(  savedCenterId>0 )
            showShortDescription(savedCenterId);
    }

    /**
     * Removes any existing location marker and, for a non-null position, adds a new one titled
     * "location", which onMarkerClick recognises. A null position only removes it.
     */
    private void updateCurrentLocationMarker(LatLng pos) {
        if( currentLocationMarker != null ) {
            currentLocationMarker.remove();
        }
        if( pos == null )
            return;
        MarkerOptions mo = new MarkerOptions();
        mo.title("location");
        mo.position(pos);
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position));
        currentLocationMarker = googleMap.addMarker(mo);
    }

    /**
     * Returns true while the optimal zoom still needs doing: no camera, a target with zero
     * latitude or longitude, or an error. Otherwise it fits a box centered on the target that
     * extends 1.25 times the distance to the closest point on each axis. For example, target
     * (40.00, -75.00) and closest point (40.02, -75.04) give the box from (39.975, -75.05) to
     * (40.025, -74.95). The padding is a quarter of the shorter screen side, so 270 px on a
     * 1080x1920 screen.
     */
    private boolean showOptimalZoom() {
        boolean needsCheck = true;
        if( lastCameraPosition != null ) {
            if( lastCameraPosition.target != null && lastCameraPosition.target.longitude != 0 && lastCameraPosition.target.latitude != 0 ) {
                try {
                    needsCheck = false;
                    LatLng llc = db.getClosePoint(lastCameraPosition.target);
                    double latd = Math.abs((llc.latitude - lastCameraPosition.target.latitude)) * 1.25;
                    double longd = Math.abs((llc.longitude - lastCameraPosition.target.longitude)) * 1.25;
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // bounds around the map center that include the closest POI
                    builder.include(new LatLng(lastCameraPosition.target.latitude - latd, lastCameraPosition.target.longitude - longd));
                    builder.include(new LatLng(lastCameraPosition.target.latitude + latd, lastCameraPosition.target.longitude + longd));
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;
                    int padding = (int) (Math.min(width, height) * 0.25);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding));
                    Log.d(LOG_TAG, "showOptimalZoom()");

                } catch( Exception e ) {
                    Log.d(LOG_TAG, "showOptimalZoom() error: " + e.toString());
                    needsCheck = true;
                }
            }

        } else {
            needsCheck = true;
        }

        return needsCheck;
    }

    /**
     * Opens details for the selected center.
     */
    public void onShowAboutVerbose(View view ) {
        onShowAboutVerbose(view, 0);
    }

    /**
     * Requires a network connection, otherwise shows a toast. An id of 0 or below falls back to
     * the selected center. Sends coordinates, id, name, screen width and the distance in miles, or
     * -1 without any position; a null currentLocation is replaced with the default location first.
     * The result returns through onActivityResult.
     */
    public void onShowAboutVerbose(View view, int cid) {
        if( ! (Utils.isNetworkConnected(this)) ){
            Toast.makeText(this, getResources().getString(R.string.no_records_from_the_server), Toast.LENGTH_LONG).show();
            return;
        }
        int id = cid;
        if( id <= 0 )
            id = savedCenterId;
        DbAdapter.POIShortDescription poi = db.getShortDescription(id);
        if( poi != null ) {
            Intent aboutVerboseIntent = new Intent(applicationContext, VerboseDescriptionActivity.class);
            aboutVerboseIntent.putExtra("latitude", poi.latitude);
            aboutVerboseIntent.putExtra("longitude", poi.longitude);
            aboutVerboseIntent.putExtra("id", poi.id);
            aboutVerboseIntent.putExtra("name", poi.name);
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            aboutVerboseIntent.putExtra("width", point.x);
            if( currentLocation == null )
                currentLocation = defaultCurrentLocation;
            if( currentLocation != null ) {
                float[] res = {0, 0, 0};
                Location.distanceBetween(poi.latitude, poi.longitude, currentLocation.latitude, currentLocation.longitude, res);
                aboutVerboseIntent.putExtra("distance", (double) Utils.meters2miles(res[0]));
            } else {
                aboutVerboseIntent.putExtra("distance", -1.0);
            }
            startActivityForResult(aboutVerboseIntent, SHOW_ABOUT_VERBOSE_RESULT);
        }
    }

    /**
     * Builds the same details intent from a Center without a network check or name extra, taking
     * the screen width from the view's window manager.
     */
    public void onShowAboutVerbose(View view, Center center) {
        Intent aboutVerboseIntent = new Intent(view.getContext(),VerboseDescriptionActivity.class);
        aboutVerboseIntent.putExtra("latitude", center.latitude );
        aboutVerboseIntent.putExtra("longitude", center.longitude );
        Point point = new Point();
        ((WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        aboutVerboseIntent.putExtra("width", point.x );
        aboutVerboseIntent.putExtra("id", center.id );
        if( currentLocation == null )
            currentLocation = defaultCurrentLocation;
        if( currentLocation != null ) {
            float[] res = { 0, 0, 0 };
            Location.distanceBetween(center.latitude, center.longitude, currentLocation.latitude, currentLocation.longitude, res );
            aboutVerboseIntent.putExtra("distance",(double)Utils.meters2miles(res[0]));
        } else {
            aboutVerboseIntent.putExtra("distance", -1.0 );
        }
        startActivityForResult(aboutVerboseIntent, SHOW_ABOUT_VERBOSE_RESULT);
    }

    /**
     * A details result is only stored here; onResume applies it. Accepted location settings start
     * the updates. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if( requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK ) {
            startLocationUpdates();
        }
        switch(requestCode){
            case(SHOW_ABOUT_VERBOSE_RESULT):{
                if( resultCode == RESULT_OK) {
                    onActivityResultIntent = intent;
                }
            }
        }
    }

    /**
     * Only the first grant result, the coarse location permission, is checked. A grant turns the
     * button on and starts detection. A denial shows one of two toasts, depending on whether the
     * system would still show a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                // If request is cancelled, the results arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    detectLocation(setGPSStateAndButton(true));

                } else {

                    // permission denied
                    if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                        Toast.makeText(this, getString(R.string.permissionDenied), Toast.LENGTH_SHORT).show();
                    } else {
                        // user turned on the "never ask again"
                        Toast.makeText(this, getString(R.string.permissionDeniedPermanent), Toast.LENGTH_SHORT).show();
                    }

                }
                return;
            }
        }
    }

    /**
     * Created in detectLocation or lazily in startLocationUpdates, and kept for
     * stopLocationUpdates.
     */
    FusedLocationProviderClient mFusedLocationClient;

    LocationCallback mLocationCallback;

    /**
     * When starting, checks permissions first. Without them the button is turned off and a request
     * is made, unless a request already led to a denial and the button did not ask. With them, the
     * last known fix is applied and the location settings are checked. Success starts updates, a
     * resolvable failure shows the system dialog whose result returns in onActivityResult, and an
     * unfixable one shows a toast. Passing false stops updates.
     */
    private void detectLocation( boolean start ) {
        if( start ) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            checkPermission();
            if ( ! permissionsAllowed ) {
                setGPSStateAndButton(false);
                if (!permissionsDenied || permissonRequestedByButton) {
                    permissonRequestedByButton = false;
                    permissionRequestInProgress = true;
                    // cannot reset "never ask"
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST);
                }
                return;
            }
            // The last known fix can be null, for example when the device has none yet; it is then
            // skipped and only live updates provide a position.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        onLocationChanged(location);
                    }
                }
            });

            // The same interval values are used in startLocationUpdates; the settings check and
            // the live request should stay in step.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(16000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder locationSettingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsBuilder.build());
            task.addOnSuccessListener(locationSettingsResponse -> {
                startLocationUpdates();
            });

            final AppCompatActivity activity = this;
            task.addOnFailureListener(e -> {
                // Failures from the settings check are treated as ApiException to read their
                // status code; codes other than the two below are ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:

                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.

                        Log.i(LOG_TAG, "Location settings are not satisfied. Attempting to upgrade " + "location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i(LOG_TAG, "PendingIntent unable to execute request.");
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        Log.e(LOG_TAG, "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.");
                        Toast.makeText(activity, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
                        break;
                }
            });

        } else {
            stopLocationUpdates();
        }
    }

    String REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES_KEY";


    /**
     * Requests updates only when permissions are granted, but always shows the progress view.
     * onLocationChanged and stopLocationUpdates hide it.
     */
    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        // Request location updates
        locationRequest.setInterval(16000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if( mFusedLocationClient == null )
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if( mLocationCallback != null ) {
            checkPermission();
            if( permissionsAllowed )
                mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null /* Looper */);
        }
        View pr = findViewById(R.id.gps_detection_progress);
        if( pr != null ){
            pr.setVisibility(View.VISIBLE);
        } else {
            Log.d(LOG_TAG,"PROGRESS is null");
        }
    }

    /**
     * Removes the callback, hides the progress view and resets the button; it is safe to reach
     * before any client exists because of the null checks.
     */
    private void stopLocationUpdates() {
        if( mFusedLocationClient != null && mLocationCallback != null ) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        View pr = findViewById(R.id.gps_detection_progress);
        if( pr != null ){
            pr.setVisibility(View.GONE);
        }
        setGPSStateAndButton(false);
    }

    /**
     * permissionsAllowed needs both location permissions. permissionsDenied is true only when
     * either one is denied after a request has been started. Before the first request
     * detectLocation can therefore ask automatically; after a denial only the button asks again.
     */
    public void checkPermission() {

        permissionsAllowed =
                (    ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                  && ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        permissionsDenied =
                (   (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
                    || (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED))
                && permissionRequestInProgress ;

    }

    /**
     * The parameter shadows the static field, hence the class-qualified writes. A null fix shows a
     * toast and uses the default location. Either way the marker moves, the camera animates to the
     * position at lastZoom if it is off screen, the pending optimal zoom runs and the distance
     * text refreshes. Errors, such as a map that is not yet ready, are logged.
     */
    public void onLocationChanged(Location currentLocation) {
        View pr = findViewById(R.id.gps_detection_progress);
        if( pr != null ){
            pr.setVisibility(View.GONE);
        }
        if( currentLocation == null ) {
            Toast.makeText(applicationContext,getResources().getString(R.string.no_gps_signal) + " " + getResources().getString(R.string.default_location_name), Toast.LENGTH_LONG).show();
            MainActivity.currentLocation = MainActivity.defaultCurrentLocation;
            lastCameraPosition = new CameraPosition(MainActivity.currentLocation, lastZoom, 0,0);
            try {
                updateCurrentLocationMarker(MainActivity.currentLocation);
                // if googleMap is initialized...
                LatLngBounds bnds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                if (!bnds.contains(MainActivity.currentLocation)) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MainActivity.currentLocation, lastZoom));
                }
                if( showOptimal ) {
                    showOptimal = showOptimalZoom();
                }
                updateDistanceToCenter(savedCenterId);
            } catch ( Exception e ) {
                Log.d(LOG_TAG, "onLocationChanged exception:" + e.toString());
            }
        } else {
            MainActivity.currentLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            lastCameraPosition = new CameraPosition(MainActivity.currentLocation, lastZoom, 0,0);
            try {
                updateCurrentLocationMarker(MainActivity.currentLocation);
                // if googleMap is initialized...
                LatLngBounds bnds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                if (!bnds.contains(MainActivity.currentLocation)) {
                    // move map
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MainActivity.currentLocation, lastZoom));
                }
                // zoom to optimal boundaries
                if( showOptimal ) {
                    showOptimal = showOptimalZoom();
                }
                updateDistanceToCenter(savedCenterId);
            } catch ( Exception e ) {
                Log.d(LOG_TAG,"onLocationChanged exception:" + e.toString());
            }
        }
        // Updates keep arriving; only the button state resets, so the next tap starts detection
        // again instead of stopping it.
        setGPSStateAndButton(false);    // GPS detection finished
    }

    /**
     * Replaces all cluster items with the database points inside the visible region and
     * reclusters. showStartPoints is passed through to the query and is true above hideZoomLevel
     * when called from camera idle and restoreLocation.
     */
    private static void addItemsToMap(boolean showStartPoints) {
        if( googleMap != null ) {
            mClusterManager.clearItems();
            LatLngBounds vr = googleMap.getProjection().getVisibleRegion().latLngBounds;
            List<POIClusterItem> cil = db.getPOIs(vr, showStartPoints);
            mClusterManager.addItems(cil);
            mClusterManager.cluster();
        }
    }
}
