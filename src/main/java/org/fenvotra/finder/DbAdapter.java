/*
 * Stores and queries centers (POIs) in a local SQLite database packaged with the app, and keeps it
 * in sync with a remote service. Callers open() the adapter, which creates the DatabaseHelper that
 * every query needs, then read centers by nearness or map bounds, manage favourites and fetch
 * short descriptions, and close() when done. Syncing runs in rounds: updateLocalPoints starts a
 * background fetch of centers changed since the stored timestamp, and updateLocalPointsResult maps
 * the returned fields onto the pois columns, writes them on the main thread and schedules the next
 * round until an empty batch arrives. Center details not yet in the pois_info cache are fetched in
 * the background and stored as JSON.
 */
package org.fenvotra.finder;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import groovy.json.internal.LazyMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DbAdapter {

    public static final String POIS_KEY_ROWID = "_id";
    public static final String POIS_KEY_NAME = "name";
    public static final String POIS_KEY_LATITUDE = "latitude";
    public static final String POIS_KEY_LONGITUDE = "longitude";
    public static final String POIS_KEY_HIDEADDRESS = "hideaddress";
    public static final String POIS_KEY_ADDRESS = "address";
    public static final String POIS_KEY_ADDRESS2 = "address2";
    public static final String POIS_KEY_CITY = "city";
    public static final String POIS_KEY_STATE = "state";
    public static final String POIS_KEY_POSTCODE = "postcode";
    public static final String POIS_KEY_COUNTRY = "country";
    public static final String POIS_KEY_PHONE = "phone";
    public static final String POIS_KEY_LASTUPDATEDGMT = "lastupdatedgmt";
    public static final String POIS_KEY_SAVED = "saved";
    private static final String LOG_TAG = "TEST/DbAdapter";
    private static final String DATABASE_NAME = "main.db";
    private static final String POIS_TABLE_NAME = "pois";
    private static final String POIS_INFO_TABLE_NAME = "pois_info";
    private static final String POIS_INFO_KEY_ROWID = "_id";
    private static final String POIS_INFO_KEY_JSON = "json";
    private static final String FAVOURITES_TABLE_NAME = "favourites";
    private static final String FAVOURITES_KEY_ROWID = "_id";
    /**
     * Delay in milliseconds before a scheduled sync round that is not the first: 30 * 1000 =
     * 30000.
     */
    private static final int UPDATE_TIMEOUT = 30 * 1000;
    /**
     * pois_update holds the sync timestamp; max() returns one row, whose value is null when the
     * table is empty.
     */
    private static final String QUERY_GET_LASTUPDATEDGMT = "select max(lastupdatedgmt) as lastupdatedgmt from pois_update;";
    private static final String QUERY_SET_LASTUPDATEDGMT = "insert into pois_update (lastupdatedgmt) values (?);";
    private static final String QUERY_CLEAR_LASTUPDATE = "delete from pois_update;";
    private static final int DATABASE_VERSION = 33;

    private final Context mContext;
    private DatabaseHelper mDbHelper;
    /**
     * Newest lastupdatedgmt known to this instance: loaded from pois_update at the start of a
     * round, raised by each fetched center's value, and written back once the batch is stored.
     */
    private long lastUpdatedGMT = 0;
    /**
     * Time in milliseconds of the last sync request, mirrored in the "nearbyapp" preferences; zero
     * means no request is pending, which lifts the ten-minute throttle.
     */
    private long lastUpdateRequestGMT = 0;
    /**
     * Centers received across all rounds of one sync run, so the final empty round can choose
     * between the updated and up-to-date messages; it is reset to zero then.
     */
    private int centersUpdatedCount = 0;

    public DbAdapter(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Creates the database helper.
     *
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
    public DbAdapter open() throws SQLException {

        // open must be called before every other method except close, since they all use
        // mDbHelper.
        mDbHelper = new DatabaseHelper(mContext);

        return this;

    }

    public void close() {

        // Does nothing when open was never called.
        if (mDbHelper != null)
            mDbHelper.close();

    }


    public void clearCache(){
        // Removing the cached detail JSON makes the next getShortDescription for each center fetch
        // its details again.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL("delete from " + POIS_INFO_TABLE_NAME);
    }

    /**
     * Returns a cursor already on its first row, ordered by distance from current_location, or
     * null when there are no rows or the query fails; the caller must close a returned cursor.
     */
    public Cursor getPOIs(LatLng current_location) {

        // Each coordinate is bound twice to form (lat - latitude) * (lat - latitude) + (lng -
        // longitude) * (lng - longitude); from (10, 20) a center at (11, 22) scores 1 + 4 = 5 and
        // sorts before one at (13, 20) scoring 9. Null addresses become '', and saved is 1 exactly
        // when a favourites row shares the id.
        String query = String.format("SELECT DISTINCT pois.%s, pois.%s, pois.%s, pois.%s, "+
                        " case when pois.%s is null then '' "+
                        " else pois.%s end as %s, pois.%s, pois.%s, pois.%s, pois.%s, pois.%s, pois.%s, "+
                        " case when favourites.%s is null then 0 else 1 end as %s from pois " +
                        " left outer join favourites on pois.%s = favourites.%s "+
                        " order by (? - %s) * (? - %s) + (? - %s) * (? - %s)",
                POIS_KEY_ROWID, POIS_KEY_NAME, POIS_KEY_LATITUDE, POIS_KEY_LONGITUDE,
                POIS_KEY_ADDRESS,
                POIS_KEY_ADDRESS, POIS_KEY_ADDRESS, POIS_KEY_ADDRESS2, POIS_KEY_CITY, POIS_KEY_STATE, POIS_KEY_POSTCODE, POIS_KEY_COUNTRY, POIS_KEY_PHONE,
                FAVOURITES_KEY_ROWID, POIS_KEY_SAVED,
                POIS_KEY_ROWID, FAVOURITES_KEY_ROWID,
                POIS_KEY_LATITUDE, POIS_KEY_LATITUDE, POIS_KEY_LONGITUDE, POIS_KEY_LONGITUDE
                );

        Cursor mCursor;
        try {
            mCursor = mDbHelper.getReadableDatabase().rawQuery(query, new String[]{
                    Double.toString(current_location.latitude), Double.toString(current_location.latitude),
                    Double.toString(current_location.longitude), Double.toString(current_location.longitude)});
            boolean found = mCursor.moveToFirst();
            if (found)
                return mCursor;
            // An empty result is closed here, so the caller gets null rather than an empty cursor.
            mCursor.close();
        } catch (Exception ex){
            Log.e(LOG_TAG, "getPOIs by LatLng: " + "error" + ex.toString());
        }
        return null;

    }

    /**
     * Returns the centers inside bounds as cluster items; with online set, rows whose hideaddress
     * is not 0 are left out. Errors are logged and give an empty or partly filled list, never
     * null.
     */
    public ArrayList<POIClusterItem> getPOIs(LatLngBounds bounds, boolean online) {
        String query;
        double lowLongitude = bounds.southwest.longitude;
        double highLongitude = bounds.northeast.longitude;
        // Usual case: the west edge is not east of the east edge, so longitude must lie between
        // them.
        if (bounds.southwest.longitude <= bounds.northeast.longitude) {
            query = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s BETWEEN ? AND ? " +
                            " AND " +
                            " %s" + " BETWEEN ? AND ?",
                    POIS_KEY_ROWID, POIS_KEY_NAME, POIS_KEY_LATITUDE, POIS_KEY_LONGITUDE, POIS_KEY_HIDEADDRESS, POIS_TABLE_NAME,
                    POIS_KEY_LATITUDE,
                    POIS_KEY_LONGITUDE);
        } else {
            // With the edges swapped, NOT BETWEEN keeps both outer ranges: southwest 170 and
            // northeast -170 bind -170 and 170, so longitudes 175 and -175 pass and 0 is excluded.
            query = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s BETWEEN ? AND ? " +
                            " AND " +
                            " %s" + " NOT BETWEEN ? AND ?",
                    POIS_KEY_ROWID, POIS_KEY_NAME, POIS_KEY_LATITUDE, POIS_KEY_LONGITUDE, POIS_KEY_HIDEADDRESS, POIS_TABLE_NAME,
                    POIS_KEY_LATITUDE,
                    POIS_KEY_LONGITUDE);
            // bounds cross the antimeridian: exclude the gap between the east and west edges
            lowLongitude = bounds.northeast.longitude;
            highLongitude = bounds.southwest.longitude;
        }

        if (online) {
            // Appended after the bounds clause, so the four placeholders still bind in the same
            // order.
            query += String.format(" AND %s = 0", POIS_KEY_HIDEADDRESS);
        }

        ArrayList<POIClusterItem> result = new ArrayList<>();
        try {
            Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(query, new String[]{
                    Double.toString(bounds.southwest.latitude), Double.toString(bounds.northeast.latitude),
                    Double.toString(lowLongitude), Double.toString(highLongitude)
            });
            if (cursor.moveToFirst()) {
                POIClusterItem poi;
                int columnID = cursor.getColumnIndex(POIS_KEY_ROWID);
                int columnName = cursor.getColumnIndex(POIS_KEY_NAME);
                int columnHidden = cursor.getColumnIndex(POIS_KEY_HIDEADDRESS);
                int columnLatitude = cursor.getColumnIndex(POIS_KEY_LATITUDE);
                int columnLongitude = cursor.getColumnIndex(POIS_KEY_LONGITUDE);
                // moveToFirst has already placed the cursor on row one, and the loop advances once
                // per item, reading exactly getCount rows.
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Any non-zero hideaddress marks the item hidden.
                    poi = new POIClusterItem(cursor.getInt(columnID), cursor.getString(columnName), cursor.getDouble(columnLatitude), cursor.getDouble(columnLongitude), null, null, null, cursor.getInt(columnHidden) != 0);
                    result.add(poi);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getPOIs(LatLngBounds, boolean) error: " + ex.toString());
        }
        return result;
    }

    /**
     * True when a pois row has this id; a failed query gives false.
     */
    public boolean isPOIExists(int id) {
        boolean result = false;
        try {
            String sql = String.format("select 1 from %s where %s = ?", POIS_TABLE_NAME, POIS_KEY_ROWID);
            Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[]{Integer.toString(id)});
            result = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "isPOIExists error: " + ex.toString());
        }
        return result;
    }

    public void removePOI(int id) {
        // Each pair holds a table and a where clause on the id. The three deletes run separately,
        // so a failure in one is logged and the others still run.
        String[][] sqls = new String[][]{
                new String []{POIS_TABLE_NAME, POIS_KEY_ROWID + " = ?"},
                new String []{POIS_INFO_TABLE_NAME, POIS_INFO_KEY_ROWID + " = ?"},
                new String []{FAVOURITES_TABLE_NAME, FAVOURITES_KEY_ROWID + " = ?"}};
        for (String[] sql : sqls) {
            try {
                mDbHelper.getReadableDatabase().delete(sql[0], sql[1], new String[]{String.valueOf(id)});
            } catch (Exception ex) {
                Log.e(LOG_TAG, "removePOI(" + id + "): " + ex.toString());
            }
        }
    }

    public boolean isHiddenPOI(int id) {
        // Starts as true, so a missing row or a failed query counts as hidden; otherwise only a
        // stored value of 1 is hidden.
        boolean result = true;
        try {
            String sql = String.format("select %s from %s where %s = ?", POIS_KEY_HIDEADDRESS, POIS_TABLE_NAME, POIS_KEY_ROWID);
            Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(POIS_KEY_HIDEADDRESS)) == 1;
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "isHiddenPOI error: " + ex.toString());
        }
        return result;
    }

    /**
     * values (?) has no column list, so favourites must have exactly one column, the POI id.
     */
    public void addToFavourites(int poiId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // BEWARE: insert or ignore used for insert if not exists
        database.execSQL("insert or ignore into " + FAVOURITES_TABLE_NAME + " values (?);", new Object[]{poiId});
    }

    public void removeFromFavourites(int poiId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // Deleting an id that is not a favourite changes nothing.
        database.execSQL("delete from " + FAVOURITES_TABLE_NAME + " where " + FAVOURITES_KEY_ROWID + "= ?", new Object[]{poiId});
    }

    /**
     * Returns full pois rows for every favourite id, on the first row if there is one. The cursor
     * may be empty and must be closed by the caller; null is returned only when the query throws.
     */
    public Cursor getFavourites() {
        Cursor mCursor = null;
        try {
            String query = String.format("select * from %s where %s in (select %s  from %s);",
                    POIS_TABLE_NAME, POIS_KEY_ROWID, FAVOURITES_KEY_ROWID, FAVOURITES_TABLE_NAME);
            mCursor = mDbHelper.getReadableDatabase().rawQuery(query, null);
            mCursor.moveToFirst();
            Log.d(LOG_TAG, "getFavourites: " + mCursor.getCount());
        } catch (Exception ex) {
            Log.w(LOG_TAG, "getFavourites by query error: " + ex.toString());
            return null;
        }
        return mCursor;
    }

    public boolean isInFavourites(int poiId) {
        try {
            String query = String.format("select count(*) from %s where %s = ?", FAVOURITES_TABLE_NAME, FAVOURITES_KEY_ROWID);
            Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(query, new String[]{Integer.toString(poiId)});
            boolean res = true;
            // count(*) returns one row even with no match, so getInt(0) is the match count; query
            // errors end in false.
            cursor.moveToFirst();
            res = cursor.getInt(0) > 0;
            cursor.close();
            return res;
        } catch (Exception ex) {
            Log.d(LOG_TAG, "isInFavourites(" + poiId + "): " + ex.toString());
        }
        return false;
    }

    /**
     * Picks the nearest center by summed degree difference: from (10, 20) a center at (11, 22)
     * scores 1 + 2 = 3. SQLite fills the bare columns of a min() query from the row holding the
     * minimum, so the latitude and longitude read here belong to that center. Errors are not
     * caught here.
     */
    public LatLng getClosePoint(LatLng location) {
        String query = String.format("select * , min(abs(? - %s) + abs(? - %s)) as distance from %s",
                POIS_KEY_LATITUDE, POIS_KEY_LONGITUDE, POIS_TABLE_NAME);
        Cursor mCursor = mDbHelper.getReadableDatabase().rawQuery(query, new String[]{Double.toString(location.latitude), Double.toString(location.longitude)});
        mCursor.moveToFirst();
        LatLng res = new LatLng(mCursor.getDouble(mCursor.getColumnIndex(POIS_KEY_LATITUDE)), mCursor.getDouble(mCursor.getColumnIndex(POIS_KEY_LONGITUDE)));
        mCursor.close();
        return res;
    }

    /**
     * Schedules a sync round only when delayed is true: 1 ms later on firstTime, otherwise after
     * UPDATE_TIMEOUT. The round runs on the Timer's own thread, not the main thread.
     */
    public void updateLocalPoints(boolean delayed, boolean firstTime) {
        if (delayed) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One run per timer: its thread ends after this task.
                    timer.cancel();
                    updateLocalPoints();
                }
            }, firstTime ? 1 : UPDATE_TIMEOUT);
        }
    }

    /**
     * Returns the name, a joined street line, a joined city line and the coordinates of one
     * center, or null when no row has the id or reading fails. It then checks pois_info and starts
     * a background detail fetch when nothing is cached for the id; that check sits outside the
     * try, so its errors reach the caller.
     */
    public POIShortDescription getShortDescription(int id) {
        POIShortDescription shortDescription = null;
        String sql;
        Cursor cursor;
        try {
            sql = String.format("select * from %s where %s = ?;", POIS_TABLE_NAME, POIS_KEY_ROWID);
            cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                List<String> list = new ArrayList<>();
                for (String addressKey : new String[]{POIS_KEY_ADDRESS, POIS_KEY_ADDRESS2}) {
                    String address = cursor.getString(cursor.getColumnIndex(addressKey));
                    // Street lines are trimmed and blank ones dropped; two kept lines become
                    // "line1, line2".
                    if (address != null) {
                        address = address.trim();
                        if (!address.isEmpty()) {
                            list.add(address);
                        }
                    }
                }
                List<String> cityList = new ArrayList<>();
                for (String cityKey : new String[]{POIS_KEY_CITY, POIS_KEY_STATE, POIS_KEY_COUNTRY}) {
                    String city = cursor.getString(cursor.getColumnIndex(cityKey));
                    // City parts are kept untrimmed, but blank ones are skipped.
                    if ((city != null) && !city.trim().isEmpty()) {
                        cityList.add(city);
                    }
                }
                String postcode = cursor.getString(cursor.getColumnIndex(POIS_KEY_POSTCODE));
                // The postcode is added after the second kept part: city "Springfield", state
                // "IL", country "US" and postcode "62701" give "Springfield, IL 62701, US". With a
                // blank city the second part is the country, and with fewer than two parts the
                // postcode is left out.
                if ((postcode != null) && !postcode.isEmpty() && (cityList.size() >= 2)) {
                    cityList.set(1, cityList.get(1) + " " + postcode);
                }
                shortDescription = new POIShortDescription(
                        id,
                        cursor.getString(cursor.getColumnIndex(POIS_KEY_NAME)),
                        TextUtils.join(", ", list),
                        cityList.size() > 0 ? TextUtils.join(", ", cityList) : "",
                        cursor.getDouble(cursor.getColumnIndex(POIS_KEY_LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(POIS_KEY_LONGITUDE))
                );
            }
            cursor.close();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "getShortDescription: " + ex.toString());
        }

        // count() returns one row even for an unknown id, so the result is 0 rather than empty
        // when nothing is cached.
        sql = String.format("select count(%s) as %s from %s where %s = ?", POIS_INFO_KEY_ROWID, POIS_INFO_KEY_ROWID, POIS_INFO_TABLE_NAME, POIS_INFO_KEY_ROWID);
        cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            boolean res = cursor.getInt(cursor.getColumnIndex(POIS_INFO_KEY_ROWID)) > 0;
            cursor.close();
            if (!res) {
                cacheCenter(id);
            }
        } else {
            Log.d(LOG_TAG, "unable to check cache");
        }
        return shortDescription;
    }

    private void cacheCenter(int id) {
        Log.d(LOG_TAG, "cacheCenter: " + id);
        try {
            // Uses the thread pool so several detail fetches can run at once; each result reaches
            // cacheCenterResult on the main thread.
            new CacheCenterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(id));
        } catch (Exception ex) {
            Log.d(LOG_TAG, "cacheCenter error: " + ex.toString());
        }
    }

    /**
     * result is [id, json] from CacheCenterTask and binds in that order to the two placeholders; a
     * failed insert is only logged.
     */
    private void cacheCenterResult(String[] result) {
        try {
            mDbHelper.getWritableDatabase().execSQL("insert into " + POIS_INFO_TABLE_NAME +
                    " (" + POIS_INFO_KEY_ROWID + ", " + POIS_INFO_KEY_JSON + ") values (?,?);", result);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "cacheCenterResult: " + ex.toString());
        }
    }

    /**
     * Returns the stored detail JSON, or null when none is cached for the id.
     */
    public String getCachedCenter(int id) {
        String query = String.format("select %s from %s where %s = ?;", POIS_INFO_KEY_JSON, POIS_INFO_TABLE_NAME, POIS_INFO_KEY_ROWID);
        Cursor mCursor = mDbHelper.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(id)});
        String res = null;
        if (mCursor.moveToFirst()) {
            res = mCursor.getString(mCursor.getColumnIndex(POIS_INFO_KEY_JSON));
        }
        mCursor.close();
        return res;
    }

    /**
     * Returns the stored sync timestamp, raised to min_date when it is missing or smaller, so an
     * empty pois_update still yields min_date as the since value.
     */
    public long getLastUpdatedGMT() {
        Cursor mCursor = mDbHelper.getReadableDatabase().rawQuery(QUERY_GET_LASTUPDATEDGMT, null);
        long res = 0;
        if (mCursor.moveToFirst()) {
            res = mCursor.getInt(mCursor.getColumnIndex("lastupdatedgmt"));
        }
        mCursor.close();

        final long min_date = 1511555220;
        if (res < min_date) {
            res = min_date;
        }

        return res;
    }

    public void setLastUpdatedGMT(long lastUpdatedGMT) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Clearing first keeps pois_update at one row, so the max read back is the value stored
        // here.
        db.execSQL(QUERY_CLEAR_LASTUPDATE);
        db.execSQL(QUERY_SET_LASTUPDATEDGMT, new Object[]{lastUpdatedGMT});
    }

    /**
     * Starts one sync round unless a request was made within the last ten minutes (10 * 60 * 1000
     * = 600000 ms) and has not been cleared. The request time is saved before the fetch starts, so
     * calls in that window return early; updateLocalPointsResult sets it back to zero when the
     * round ends.
     */
    private void updateLocalPoints() {
        lastUpdatedGMT = getLastUpdatedGMT();
        SharedPreferences sharedPref = mContext.getSharedPreferences("nearbyapp", Context.MODE_PRIVATE);
        lastUpdateRequestGMT = sharedPref.getLong("lastUpdateRequestGMT", 0);

        Log.d(LOG_TAG, "LastUpdateRequestCheck: " + lastUpdateRequestGMT);

        // A request stored 5 minutes ago is newer than now minus 10 minutes, so this call returns
        // without fetching.
        if (lastUpdateRequestGMT > new Date().getTime() - 10 * 60 * 1000)
            return;

        lastUpdateRequestGMT = new Date().getTime();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("lastUpdateRequestGMT", lastUpdateRequestGMT);
        editor.commit();

        Log.d(LOG_TAG, "updateLocalPoints: lastUpdatedGMT=" + String.format("%d", lastUpdatedGMT));
        try {
            // The first argument is the since value; the rest are the remote field names passed on
            // to RemoteSearch.getAllCenters.
            new UpdateLocalPointsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    String.format(Locale.getDefault(), "%d", lastUpdatedGMT),
                    "Lat",
                    "Long",
                    "Address",
                    "Address2",
                    "City",
                    "State",
                    "PostCode",
                    "Country",
                    "Phone");
        } catch (Exception ex) {
            Log.d(LOG_TAG, "update local points error: " + ex.toString());
        }
    }

    /**
     * Runs on the main thread with the fetched centers, each a LazyMap from remote field name to
     * value.
     */
    private void updateLocalPointsResult(ArrayList list) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("nearbyapp", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // Putting "%s" into both slots keeps two placeholders for the per-row format: "insert or
        // replace into pois (%s) values (%s);\n".
        final String sqlTemplate = String.format("insert or replace into %s (%s) values (%s);\n", POIS_TABLE_NAME, "%s", "%s");
        Log.d(LOG_TAG, "updateLocalPoints: " + list.size());
        if (list.size() > 0) {
            // remote2local maps a local column name to its remote field name; both sides are
            // lowercased so later matching ignores case.
            Cursor mappingCursor = mDbHelper.getReadableDatabase().rawQuery("select remote_name, local_name from remote2local;", null);
            mappingCursor.moveToFirst();
            int remoteName = mappingCursor.getColumnIndex("remote_name");
            int localName = mappingCursor.getColumnIndex("local_name");
            Map<String, String> mapping = new HashMap<>();
            do {
                mapping.put(mappingCursor.getString(localName).toLowerCase(), mappingCursor.getString(remoteName).toLowerCase());
            } while (mappingCursor.moveToNext());
            mappingCursor.close();

            // table_info returns one row per pois column, with the name at index 1.
            // columnsLocalList and columnsRemoteList stay index-aligned, and a column without a
            // mapping uses its own name remotely.
            Cursor mCursor = mDbHelper.getReadableDatabase().rawQuery("pragma table_info(" + POIS_TABLE_NAME + ");", null);
            if (mCursor.moveToFirst()) {
                ArrayList<String> columnsLocalList = new ArrayList<>();
                ArrayList<String> columnsRemoteList = new ArrayList<>();

                do {
                    String name = mCursor.getString(1).toLowerCase();
                    columnsLocalList.add(name);
                    if (mapping.containsKey(name)) {
                        name = mapping.get(name);
                    }
                    columnsRemoteList.add(name);
                } while (mCursor.moveToNext());
                mCursor.close();

                int i;
                final ArrayList<String> sqlList = new ArrayList<>();
                final ArrayList<Object[]> argsList = new ArrayList<>();
                for (Object s : list) {
                    ArrayList<String> names = new ArrayList<>();
                    ArrayList<String> values = new ArrayList<>();
                    ArrayList<String> valuesmask = new ArrayList<>();
                    i = 0;
                    // For each column in table order, every key matching its remote name, case
                    // aside, adds the value, the local column name at the same index i and a ?
                    // placeholder, keeping names, values and valuesmask aligned.
                    for (String column_alias : columnsRemoteList) {
                        for (Object key : ((LazyMap) s).keySet()) {
                            if (column_alias.equalsIgnoreCase((String) key)) {
                                String val = ((LazyMap) s).get(key).toString();
                                // Strips the wrapper and three trailing digits:
                                // "/Date(1234567890123)/" has length 21, so substring(6, 16)
                                // yields "1234567890".
                                if (val.startsWith("/Date(")) {
                                    val = val.substring(6, val.length() - 2 - 3);
                                }
                                values.add(val);
                                names.add(columnsLocalList.get(i));
                                valuesmask.add("?");

                                // Keeping the largest timestamp in the batch lets the next round
                                // ask only for centers changed after it; Long.parseLong throws on
                                // a non-numeric value.
                                if (column_alias.equalsIgnoreCase(POIS_KEY_LASTUPDATEDGMT)) {
                                    lastUpdatedGMT = Math.max(lastUpdatedGMT, Long.parseLong(val));
                                }
                            }
                        }
                        i++;
                    }
                    String[] value_ar = new String[values.size()];
                    i = 0;
                    for (String v : values) {
                        value_ar[i++] = v;
                    }

                    // Columns _id and name give "insert or replace into pois (_id, name) values
                    // (?, ?);", and insert or replace overwrites a row that has the same key.
                    sqlList.add(String.format(sqlTemplate, TextUtils.join(", ", names), TextUtils.join(", ", valuesmask)));
                    argsList.add(value_ar);
                }

                final int delay = 1000;
                final int count = list.size();
                centersUpdatedCount += count;

                // The writes run one second later on the thread that created this Handler, the
                // main thread here since onPostExecute runs there. Afterwards the timestamp is
                // stored, the throttle cleared and the next round scheduled 1 ms later, repeating
                // until an empty batch arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SQLiteDatabase db = mDbHelper.getWritableDatabase();
                        for (int j = 0; j < sqlList.size(); j++) {
                            db.execSQL(sqlList.get(j), argsList.get(j));
                        }
                        // Stored only after every row is written, so a write that throws leaves
                        // the previous timestamp in place.
                        setLastUpdatedGMT(lastUpdatedGMT);

                        // Clearing the request time lifts the ten-minute throttle, so the round
                        // scheduled just below is not skipped.
                        lastUpdateRequestGMT = 0;
                        editor.putLong("lastUpdateRequestGMT", lastUpdateRequestGMT);
                        editor.commit();

                        if (count > 0) {
                            updateLocalPoints(true, true);
                        } else {
                            Toast.makeText(mContext.getApplicationContext(), R.string.dataupdated, Toast.LENGTH_LONG).show();
                        }
                    }
                }, delay);

                Log.d(LOG_TAG, "count: " + list.size());
            } else {
                // Without pois columns nothing is written, and only the throttle is cleared.
                mCursor.close();
                Log.e(LOG_TAG, "Error: table " + POIS_TABLE_NAME + " not found.");
                lastUpdateRequestGMT = 0;
                editor.putLong("lastUpdateRequestGMT", lastUpdateRequestGMT);
                editor.commit();
            }
        } else {
            // An empty batch ends the run; the message depends on whether earlier rounds stored
            // any centers.
            if (centersUpdatedCount > 0) {
                Toast.makeText(mContext.getApplicationContext(), R.string.dataupdated, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext.getApplicationContext(), R.string.datauptodate, Toast.LENGTH_LONG).show();
            }
            centersUpdatedCount = 0;
            lastUpdateRequestGMT = 0;
            editor.putLong("lastUpdateRequestGMT", lastUpdateRequestGMT);
            editor.commit();
        }
    }

    /**
     * Text built by getShortDescription: address holds the joined street lines and address2 the
     * joined city, state, postcode and country line. It is an inner class, so each instance
     * belongs to a DbAdapter.
     */
    public class POIShortDescription {
        public final int id;
        public final String name;
        public final String address;
        public final String address2;
        public final Double latitude;
        public final Double longitude;

        POIShortDescription(int id, String name, String address, String address2, Double latitude, Double longitude) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.address2 = address2;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * This creates/opens the database.
     */
    private static class DatabaseHelper extends SQLiteAssetHelper {

        private final Context mContext;

        /**
         * SQLiteAssetHelper opens DATABASE_NAME at DATABASE_VERSION, supplying the database from
         * the app's packaged assets.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mContext = context;
        }
    }

    /**
     * Fetches centers on a background thread, then hands the list to updateLocalPointsResult on
     * the main thread.
     */
    private class UpdateLocalPointsTask extends AsyncTask<String, Void, ArrayList> {
        @Override
        protected ArrayList doInBackground(String... params) {
            String since = params[0];
            // The parameters after the first are the field names requested for each center.
            ArrayList list = RemoteSearch.getAllCenters(since, Arrays.copyOfRange(params, 1, params.length));
            Log.d(LOG_TAG, "update " + list.size() + " centers since " + since);
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            updateLocalPointsResult(arrayList);
        }
    }
    /**
     * Fetches one center's detail JSON in the background and passes [id, json] to
     * cacheCenterResult.
     */
    private class CacheCenterTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String id = params[0];
            return new String[]{id, RemoteSearch.getDetailsJSON(id)};
        }

        @Override
        protected void onPostExecute(String[] s) {
            cacheCenterResult(s);
        }
    }

}
