/*
 * Binds a list of MyLocation entries to rows that show each entry's title and zip code, reusing
 * recycled row views and their cached text views.
 */
package org.fenvotra.finder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class MyLocationAdapter extends ArrayAdapter<MyLocation> {
	private static final String LOG_TAG = "TEST/LocationAdapter";

	/**
	 * Holds the two text views found at inflation; stored as the row's tag so reused rows skip the
	 * lookups.
	 */
	static class MyLocationHolder {
		TextView txtTitle;
		TextView txtZipcode;
	}

	private Context context;
	private int layoutResourceId;
	private List<MyLocation> data = null;

	public MyLocationAdapter(final Context pcontext, final int presource, final List<MyLocation> pdata) {
		super(pcontext, presource, pdata);
		layoutResourceId = presource;
		context = pcontext;
		data = pdata;

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		MyLocationHolder holder = null;
		if (row == null) {
			// The cast means the adapter must be built with an Activity as its context.
			final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new MyLocationHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.title_of_location);
			holder.txtZipcode = (TextView) row.findViewById(R.id.zipcode_of_location);

			row.setTag(holder);
		} else {
			holder = (MyLocationHolder) row.getTag();
		}

		final MyLocation poi = data.get(position);
		holder.txtTitle.setText(poi.title);
		holder.txtZipcode.setText(poi.zipcode);

		return row;
	}

}
