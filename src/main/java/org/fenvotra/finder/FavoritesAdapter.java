/*
 * Shows the saved favourites in a list where one row at a time can be expanded, and lets each row
 * be removed, called, emailed or opened for its full listing. fill reloads the list from the
 * database favourites cursor. getView binds each Favorite to a recycled or newly inflated row and
 * wires its buttons. formatRow restyles a row as open or closed and records that choice on the
 * Favorite. The open row is tracked by openedPosition and openedRow, which the title-bar handler,
 * the remove handler and getView keep in step as rows are removed and views are reused.
 */
package org.fenvotra.finder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

class FavoritesAdapter extends ArrayAdapter<Favorite> {
	private static final String LOG_TAG = "TEST/FavoritesAdapter";

	/**
	 * Caches the three text views found when a row is inflated; it is stored as the row's tag so a
	 * recycled row skips the lookups.
	 */
	static class FavoriteHolder {
		TextView txtTitle;
		TextView txtAddressLine1;
		TextView txtAddressLine2;
	}

	private Context         context;
	private DbAdapter dba;
	/**
	 * Set only by fill and closed there once the favourites have been read.
	 */
	private Cursor cursor;
	private int     layoutResourceId;
	/**
	 * Index into data of the expanded row, or -1 when no row is open.
	 */
	private int     openedPosition;
	/**
	 * View currently showing the expanded row; null when none is open or when that view has been
	 * reused for another position.
	 */
	private View    openedRow;
	/**
	 * The same list handed to ArrayAdapter, so the adapter's remove, add and clear change it, and
	 * getView reads it by position.
	 */
	private List<Favorite> data = null;

	public FavoritesAdapter(final Context pcontext, final int presource, final List<Favorite> pdata, DbAdapter dbAdapter) {
		super(pcontext, presource, pdata);
		openedRow = null;
		openedPosition = -1;
		layoutResourceId = presource;
		context = pcontext;
		data = pdata;
		dba = dbAdapter;

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		Log.d(LOG_TAG, "openedPosition: "+openedPosition);
		View row = convertView;
		FavoriteHolder holder = null;
		// A null convertView means there is no row to reuse, so one is inflated and its views are
		// cached.
		if (row == null) {
			final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new FavoriteHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.title);
			holder.txtAddressLine1 = (TextView) row.findViewById(R.id.address_line1);
			holder.txtAddressLine2 = (TextView) row.findViewById(R.id.address_line2);
			row.setTag(holder);
		} else {
			holder = (FavoriteHolder) row.getTag();
		}

		final Favorite poi = data.get(position);

		holder.txtTitle.setText(poi.title);

		String addressLine = "";
		final List<String> addressArray1 = new ArrayList<String>();
		// Joins the non-empty street parts, e.g. "12 Main St" and "Unit 4" give "12 Main St, Unit
		// 4"; if both are empty the line is empty.
		for (final String part : new String[] { poi.address, poi.address2 }) {
			if (part != null && !part.isEmpty()) {
				addressArray1.add(part);
			}
		}
		addressLine = TextUtils.join(", ", addressArray1);

		holder.txtAddressLine1.setText(addressLine);

		addressLine = "";
		final List<String> addressArray2 = new ArrayList<String>();
		for (final String part : new String[] { poi.city, poi.state, poi.country }) {
			if (part != null && !part.isEmpty()) {
				addressArray2.add(part);
			}
		}
		// The postcode goes after the second kept part with a space, e.g. city "Avon", state "OH",
		// country "USA" and postcode "44011" give "Avon, OH 44011, USA"; with one or no part kept
		// it is added as its own last item.
		if ((poi.postcode != null) && !poi.postcode.isEmpty()) {
			if (addressArray2.size() > 1) {
				addressArray2.set(1, addressArray2.get(1) + " " + poi.postcode);
			} else {
				addressArray2.add(poi.postcode);
			}
		}

		addressLine = TextUtils.join(", ", addressArray2);
		holder.txtAddressLine2.setText(addressLine);

		final Button button = (Button) row.findViewById(R.id.remove);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				// The row is dropped from the adapter's list first and then deleted from the
				// database by id.
				remove(poi);
				dba.removeFromFavourites(poi.id);
				// The rows below move up one place, the open one among them.
				if (openedPosition == position) {
					openedPosition = -1;
					openedRow = null;
				} else if (openedPosition > position) {
					openedPosition--;
				}
			}
		});

		final Button callButton = (Button) row.findViewById(R.id.call);
		// Only rows with a phone number get a call listener; formatRow also enables or disables
		// the button by the same test.
		if ((data.get(position).phone != null) && !data.get(position).phone.isEmpty()) {
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final String telephoneNo = "tel:" + data.get(position).phone.trim();
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(telephoneNo));
					context.startActivity(intent);
				}
			});
		}
		Button contactButton = (Button) row.findViewById(R.id.contact);
		if(contactButton != null)
		{
			contactButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View clickedView)
				{
					Intent intent = new Intent(getContext(), EmailActivity.class);
					// The id is passed as a string extra, next to the name, for the email screen.
					intent.putExtra("center_id", String.valueOf(data.get(position).id));
					intent.putExtra("center_name", data.get(position).title);
					clickedView.getContext().startActivity(intent);
				}
			});
		}
		final Button fullInfoButton = (Button) row.findViewById(R.id.full_listing);
		fullInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				((MainActivity) context).onShowAboutVerbose(button, poi.id);
			}
		});

		// Applies the open or closed look from the Favorite's own flag, so a reused view takes on
		// the state of its new row.
		formatRow(position, row, data.get(position).showMore);
		// openedRow follows the view that shows the open row; a view recycled for another row is
		// no longer it.
		if (position == openedPosition) {
			openedRow = row;
		} else if (row == openedRow) {
			openedRow = null;
		}

		View titlebar = row.findViewById(R.id.titlebar);
		if (titlebar != null) {
			final View rowView = row;
			titlebar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Worked out before the reset below clears openedPosition: with row 2 open,
					// tapping row 5 closes 2 and opens 5, while tapping row 5 again only closes
					// it.
					boolean change = (openedPosition != position);

					if (openedPosition != -1) {
						// openedRow is null when the open row has scrolled out of sight; formatRow
						// then only clears that row's flag.
						formatRow(openedPosition, openedRow, false);
						openedRow = null;
						openedPosition = -1;
					}
					if (change) {
						openedRow = rowView;
						openedPosition = position;
						formatRow(position, rowView, true);
					}

				}
			});

			ToggleButton toggle = (ToggleButton) row.findViewById(R.id.toggle_buttons);
			if (toggle != null) {
				toggle.setChecked(data.get(position).showMore);
			}
		} else {
			Log.d(LOG_TAG, "TITLE NOT FOUND");
		}
		return row;
	}

	/**
	 * Stores the open state on the Favorite and, when a view is given, swaps the colours, shows or
	 * hides the more section, and enables the call button only for a non-empty phone.
	 */
	private void formatRow(int position, View row, boolean active) {
		data.get(position).showMore = active;
		// An open row out of sight has no view to restyle.
		if (row == null) {
			return;
		}
		ImageView v;
		int background, panel, iconText, showMore;
		if (active) {
			background = R.color.color_poi_list_item_active;
			panel = R.color.color_orange;
			iconText = R.color.color_poi_list_item_active;
			showMore = View.VISIBLE;
		} else {
			background = R.color.color_poi_list_item_inactive;
			panel = R.color.color_poi_list_item_inactive;
			iconText = R.color.color_orange;
			showMore = View.GONE;
		}
		row.setBackgroundColor(row.getResources().getColor(background));
		row.findViewById(R.id.distance_panel).setBackgroundColor(row.getResources().getColor(panel));
		v = (ImageView) row.findViewById(R.id.title_icon);
		v.setColorFilter(row.getResources().getColor(iconText), PorterDuff.Mode.SRC_IN);
		final Button callButton = (Button) row.findViewById(R.id.call);
		if ((data.get(position).phone != null) && (!data.get(position).phone.isEmpty())) {
			callButton.setTextColor(row.getResources().getColor(R.color.color_orange));
			callButton.setEnabled(true);
		} else {
			callButton.setTextColor(row.getResources().getColor(R.color.text_disabled));
			callButton.setEnabled(false);
		}

		row.findViewById(R.id.more).setVisibility(showMore);
		View addressLine2 = row.findViewById(R.id.address_line2);
		// The second address line is hidden whenever it has no text, whether the row is open or
		// closed.
		addressLine2.setVisibility(!((TextView) addressLine2).getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
		ToggleButton toggle = (ToggleButton) row.findViewById(R.id.toggle_buttons);
		toggle.setChecked(active);
	}

	/**
	 * Rebuilds the list from dba.getFavourites(): it clears the list, adds one Favorite per cursor
	 * row, logs any failure instead of throwing it, and then closes the cursor.
	 */
	public void fill() {
		clear();

		try {
			cursor = dba.getFavourites();

			if (cursor != null) {
				// Column indices are looked up once by name before the loop; a column that is
				// absent gives -1.
				int nameIdx = cursor.getColumnIndex("name");
				int addressIdx = cursor.getColumnIndex("address");
				int address2Idx = cursor.getColumnIndex("address2");
				int cityIdx = cursor.getColumnIndex("city");
				int stateIdx = cursor.getColumnIndex("state");
				int postcodeIdx = cursor.getColumnIndex("postcode");
				int countryIdx = cursor.getColumnIndex("country");
				int phoneIdx = cursor.getColumnIndex("phone");
				int idIdx = cursor.getColumnIndex("_id");
				// The loop reads the current row before moving, so it expects getFavourites to
				// return the cursor already on its first row.
				do {
					Favorite favorite = new Favorite(
							cursor.getString(nameIdx),
							cursor.getString(addressIdx),
							cursor.getString(address2Idx),
							cursor.getString(cityIdx),
							cursor.getString(stateIdx),
							cursor.getString(postcodeIdx),
							cursor.getString(countryIdx),
							cursor.getString(phoneIdx),
							cursor.getInt(idIdx));
					add(favorite);

				} while (cursor.moveToNext());
			}
		}
		catch (Exception any) {
			// A failure stops the load part-way, and the rows added before it stay in the list.
			Log.w(LOG_TAG,"Unable to find favourites: "+any.toString());
		}
		// Placed after the catch so the cursor is closed whether or not the read failed.
		if (cursor != null) {
			cursor.close();
		}
	}

}
