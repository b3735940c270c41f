/*
 * Binds points of interest read from the database into a list of expandable rows, each showing a
 * distance in miles from the user's location when one is given. fill reads the cursor from
 * DbAdapter.getPOIs and builds POI objects. It stores each distance and each row's open flag in
 * SparseArrays keyed by POI id, tracks the smallest and largest distance, sorts by distance and
 * refreshes the list. getView binds a recycled row, wires its save, call, contact, full-listing
 * and expand controls, and hands styling to formatRow. At most one row is open at a time, held by
 * openedPosition and openedRow, and fill closes it.
 */
package org.fenvotra.finder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class POIAdapter extends ArrayAdapter<POI> {
    private static final String LOG_TAG = "TEST/POIAdapter";
    /**
     * Row cap that applies only once a row lies more than 1.0 mile away; see the end of the fill
     * loop.
     */
    private static final int LIMIT = 20;
    private Context context;
    private int layoutResourceId;
    private List<POI> data = null;
    private DbAdapter dba;

    /**
     * Range of distances seen by fill, in miles. MIN_VALUE is the smallest positive double, not
     * the most negative, so any real distance above zero exceeds it.
     */
    private double minDistance;
    private double maxDistance;
    private boolean showDistance;

    private String distanceFormat = "%.1f mi";

    /**
     * Per-fill maps keyed by POI id, not by list position: distance in miles, and whether each row
     * is expanded. Keying by id keeps them valid after fill sorts the list.
     */
    private SparseArray<Double> distance;
    private SparseArray<Boolean> showMore;

    /**
     * The single expanded row: its position and the view currently showing it, or -1 and null when
     * none is open. openedRow can be null while openedPosition is set, once that view scrolls away
     * and is reused.
     */
    private View openedRow = null;
    private int  openedPosition = -1;

    /**
     * View holder cached in each row's tag, so a recycled row skips the findViewById lookups.
     */
    static class POIHolder {
        TextView txtTitle;
        TextView txtAddressLine1;
        TextView txtAddressLine2;
        TextView txtDistance;
    }

    public POIAdapter(Context context, int resource, List<POI> objects, DbAdapter adapter) {
        super(context, resource, objects);

        this.layoutResourceId = resource;
        this.context = context;
        this.data = objects;
        this.dba = adapter;

        minDistance = Double.MAX_VALUE;
        maxDistance = Double.MIN_VALUE;

        distance = new SparseArray<>();
        showMore = new SparseArray<>();
    }

    /**
     * Returns 0 until fill has recorded a distance. The tolerance test also maps any maximum below
     * 0.00001 mi to 0.
     */
    public double getMaxDistance() {
        if (Math.abs(this.maxDistance - Double.MIN_VALUE) < 0.00001)
            return 0;
        else
            return this.maxDistance;
    }
    /**
     * Returns 0 when no distance was recorded, for example after a fill without a location.
     */
    public double getMinDistance() {
        if (this.minDistance == Double.MAX_VALUE)
            return 0;
        else
            return this.minDistance;
    }

    /**
     * A radius of -1 means no radius limit. This fill sets the distance range anew; the radius
     * bar's fills keep it.
     */
    public int fill(LatLng myLocation) {
        this.minDistance = Double.MAX_VALUE;
        this.maxDistance = Double.MIN_VALUE;
        return this.fill(myLocation, -1);
    }

    /**
     * Refills from the database and returns how many POIs were added, or 0 when the cursor is null
     * or reading fails. A null location turns off distances and the distance column.
     */
    public int fill(LatLng myLocation, double radius) {
        this.showDistance = myLocation != null;

        // Drops the previous results and closes any open row, so stale positions and views do not
        // carry over into the new list.
        this.clear();
        this.distance.clear();
        this.showMore.clear();
        this.openedRow = null;
        this.openedPosition = -1;

        Cursor cursor = this.dba.getPOIs(myLocation);
        if (cursor == null)
            return 0;

        try {
            int pos = 0;
            int indexId       = cursor.getColumnIndex("_id");
            int indexName     = cursor.getColumnIndex("name");
            int indexLatitude = cursor.getColumnIndex("latitude");
            int indexLongitude= cursor.getColumnIndex("longitude");
            int indexAddress  = cursor.getColumnIndex("address");
            int indexAddress2 = cursor.getColumnIndex("address2");
            int indexCity     = cursor.getColumnIndex("city");
            int indexState    = cursor.getColumnIndex("state");
            int indexPostcode = cursor.getColumnIndex("postcode");
            int indexCountry  = cursor.getColumnIndex("country");
            int indexPhone    = cursor.getColumnIndex("phone");
            int indexSaved    = cursor.getColumnIndex("saved");

            do {
                double latitude  = cursor.getDouble(indexLatitude);
                double longitude = cursor.getDouble(indexLongitude);

                // distanceBetween writes the metres into result[0]; the other slots receive
                // bearings.
                float[] result = {0,0,0};

                int id = cursor.getInt(indexId);
                if (this.showDistance) {
                    Location.distanceBetween(latitude, longitude, myLocation.latitude, myLocation.longitude, result);
                    this.distance.put(id, (double) Utils.meters2miles(result[0]));
                }
                // Every row starts collapsed.
                this.showMore.put(id, false);

                // Coordinates are left as NaN here; the list only uses the distance kept in the
                // map.
                POI info = new POI(
                    id,
                    cursor.getString(indexName),
                    cursor.getString(indexAddress),
                    cursor.getString(indexAddress2),
                    cursor.getString(indexCity),
                    cursor.getString(indexState),
                    cursor.getString(indexPostcode),
                    cursor.getString(indexCountry),
                    cursor.getString(indexPhone),
                    Double.NaN,
                    Double.NaN,
                    false,
                    cursor.getInt(indexSaved) != 0);

                // Written as a negated test so that a NaN radius, like -1, means no limit. With a
                // radius of 5, a row at 4.2 mi is added, and the first row over 5 mi ends the
                // loop, so rows after it are not read.
                if (!(radius >= 0)) {
                    this.add(info);

                } else if (this.distance.get(id) <= radius) {
                    this.add(info);

                } else {
                    break;
                }

                // Only added rows widen the range, so after a radius fill it covers just the rows
                // shown.
                if (this.showDistance) {
                    double dist = this.distance.get(id);

                    if (dist < this.minDistance)
                        this.minDistance = dist;

                    if (dist > this.maxDistance)
                        this.maxDistance = dist;
                }

                pos++;

                // Caps the list at LIMIT rows but never cuts rows within a mile: if the 20th row
                // is at 0.8 mi, reading continues, and the first row past 1.0 mi is added and then
                // ends the loop.
                if (this.distance.get(id) > 1.0 && pos >= LIMIT)
                    break;

            } while (cursor.moveToNext());
            cursor.close();

            if (this.showDistance) {
                // Pads to the width of the largest distance so the column lines up: a maximum of
                // 12.34 formats as "12.3", width 4, giving "%4.1f mi", which renders 3.0 as " 3.0
                // mi". Formatting uses the default locale.
                int padding = String.format("%.1f", this.maxDistance).length();

                this.distanceFormat = String.format("%%%d.1f mi", padding);
            } else {
                // An empty format makes every distance text empty when there is no location.
                this.distanceFormat = "";
            }

            // Ascending by distance. Comparing by sign rather than casting the difference to int
            // keeps gaps below 1 mi from counting as equal.
            this.sort(new Comparator<POI>() {
                @Override
                public int compare(POI lhs, POI rhs) {
                    double diff = distance.get(lhs.id) - distance.get(rhs.id);
                    return (diff > 0)? 1 : (diff < 0)? -1 : 0;
                }
            });

            this.notifyDataSetChanged();

            return pos;

        } catch(Exception e) {
            // Any failure while reading logs, closes the cursor and falls through to return 0;
            // rows added before the failure stay in the adapter.
            Log.w(LOG_TAG, "Unable to search for POI: " + e.toString());
            cursor.close();
        }

        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        POIHolder holder = null;

        if (row == null) {
            // Inflation needs the context to be an Activity; the cast fails otherwise.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new POIHolder();
            holder.txtTitle = row.findViewById(R.id.poi_text);
            holder.txtAddressLine1 = row.findViewById(R.id.address_line1);
            holder.txtAddressLine2 = row.findViewById(R.id.address_line2);
            holder.txtDistance = row.findViewById(R.id.distance);
            row.setTag(holder);

        } else {
            holder = (POIHolder)row.getTag();
        }

        final POI poi = data.get(position);

        holder.txtTitle.setText(poi.name);

        // Street line: the non-empty parts of address and address2 joined with ", ", so "1 Main
        // St" with an empty address2 gives just "1 Main St".
        ArrayList<String> address_lines = new ArrayList<String>();
        String[] streetParts = {poi.address, poi.address2};
        for (String value : streetParts)
            if (value != null && !value.isEmpty())
                address_lines.add(value);
        holder.txtAddressLine1.setText(address_lines.size() > 0? TextUtils.join(", ", address_lines) : "");

        address_lines.clear();
        String[] placeParts = {poi.city, poi.state, poi.country};
        for (String value : placeParts)
            if (value != null && !value.isEmpty())
                address_lines.add(value);
        // The postcode is appended to the second collected part. For example, parts "A", "B" with
        // postcode "1" give "A, B 1". With fewer than two parts it is added at the end.
        if (poi.postcode != null && !poi.postcode.isEmpty()) {
            if (address_lines.size() > 1)
                address_lines.set(1, address_lines.get(1) + " " + poi.postcode);
            else
                address_lines.add(poi.postcode);
        }
        holder.txtAddressLine2.setText(address_lines.size() > 0? TextUtils.join(", ", address_lines) : "");

        // With no location the format is empty, so the missing distance is ignored and the text is
        // blank.
        holder.txtDistance.setText(String.format(this.distanceFormat, this.distance.get(poi.id)));

        final Button btnSave = row.findViewById(R.id.save);
        // The listener reads poi.saved at click time, so repeated taps alternate between removing
        // and adding the favourite, and the label and heart icon are switched to match.
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int drawable;
                String title;

                if (poi.saved) {
                    dba.removeFromFavourites(poi.id);
                    drawable = R.drawable.ic_heart_outline;
                    title = "save";
                } else {
                    dba.addToFavourites(poi.id);
                    drawable = R.drawable.ic_heart_filled;
                    title = "remove";
                }
                poi.saved = !poi.saved;

                Button button = ((Button)v);
                button.setText(title);
                button.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(drawable), null, null);
            }
        });
        // Sets the label and icon for the bound POI, since a recycled row may still show another
        // POI's state.
        btnSave.setText(poi.saved? "remove" : "save");
        btnSave.setCompoundDrawablesWithIntrinsicBounds(
            null, context.getDrawable(poi.saved?  R.drawable.ic_heart_filled : R.drawable.ic_heart_outline), null, null
        );

        Button btnCall = row.findViewById(R.id.call);
        // A row without a phone number gets a disabled call button; with one, a tap places the
        // call directly through ACTION_CALL with the trimmed number.
        if (data.get(position).phone == null || data.get(position).phone.isEmpty()) {
            btnCall.setEnabled(false);
        } else {
            btnCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = "tel:" + data.get(position).phone.trim();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                }
            });
            btnCall.setEnabled(true);
        }

        Button btnContact = row.findViewById(R.id.contact);
        // The contact button is optional in the layout. Its click opens EmailActivity with the POI
        // id as a string and the POI name.
        if (btnContact != null) {
            btnContact.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), EmailActivity.class);
                    intent.putExtra("center_id", String.valueOf(data.get(position).id));
                    intent.putExtra("center_name", data.get(position).name);
                    view.getContext().startActivity(intent);
                }
            });
        }

        final View view = row;
        // openedRow follows the view that shows the open row; a view recycled for another row is
        // no longer it.
        if (position == openedPosition)
            openedRow = view;
        else if (view == openedRow)
            openedRow = null;
        // The click requires the context to be a MainActivity and opens the listing by POI id.
        Button btnFullList = row.findViewById(R.id.full_listing);
        btnFullList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).onShowAboutVerbose(v, poi.id);
            }
        });

        // Restores this row's stored open state, restyling a recycled view that may have been open
        // for another row.
        formatRow(position, view, showMore.get(data.get(position).id));

        LinearLayout shortDescrBar = row.findViewById(R.id.shortDescrBar);
        if (shortDescrBar != null) {
            // Accordion behaviour: tapping the open row closes it; tapping another row closes the
            // open one first, then opens the tapped one. When the open row has scrolled out,
            // formatRow gets a null view and only records it as closed.
            shortDescrBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean showMore = openedPosition != position;
                    if (openedPosition != -1) {
                        formatRow(openedPosition, openedRow, false);
                        openedRow = null;
                        openedPosition = -1;
                    }

                    if (showMore) {
                        openedRow = view;
                        openedPosition = position;
                        formatRow(position, view, true);
                    }
                }
            });

            ToggleButton toggle = row.findViewById(R.id.toggle_buttons);
            if (toggle != null) {
                toggle.setChecked(showMore.get(data.get(position).id));
            }
        }

        return row;
    }

    /**
     * Records the open flag for the POI at position, then restyles the view: background, distance
     * colours, the extra section, the call button and the toggle. Positions past the end of the
     * list are ignored.
     */
    private void formatRow(int position, View view, boolean open) {
        if (position >= data.size())
            return;

        showMore.put(data.get(position).id, open);
        // An open row out of sight has no view to restyle.
        if (view == null)
            return;

        int bg = open? R.color.color_poi_list_item_active : R.color.color_poi_list_item_inactive;
        int visible = open? View.VISIBLE : View.GONE;
        int distClr = open? R.color.distance_active : R.color.color_orange;
        int panelClr = open? R.color.color_orange : R.color.color_poi_list_item_inactive;

        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), bg));
        view.findViewById(R.id.distance_panel).setBackgroundColor(view.getResources().getColor(panelClr));
        ((TextView)view.findViewById(R.id.distance)).setTextColor(view.getResources().getColor(distClr));
        ((ImageView)view.findViewById(R.id.distance_icon)).setColorFilter(view.getResources().getColor(distClr), PorterDuff.Mode.SRC_IN);

        Button btnCall = (Button)view.findViewById(R.id.call);
        // Repeats getView's phone check so the call button's colour matches its enabled state.
        if (data.get(position).phone == null || data.get(position).phone.isEmpty()) {
            btnCall.setTextColor(view.getResources().getColor(R.color.text_disabled));
            btnCall.setEnabled(false);
        } else {
            btnCall.setTextColor(view.getResources().getColor(R.color.color_orange));
            btnCall.setEnabled(true);
        }

        view.findViewById(R.id.more).setVisibility(visible);

        view.findViewById(R.id.distance).setVisibility(this.showDistance ? View.VISIBLE : View.GONE);

        View addressline2 = view.findViewById(R.id.address_line2);
        // Hides the second address line when getView left it empty, so getView must set that text
        // before calling here.
        addressline2.setVisibility(!((TextView)addressline2).getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggle_buttons);
        toggle.setChecked(open);
    }
}
