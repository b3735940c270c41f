/*
 * Shows the detail screen for one center: it reads the coordinates, width, id, distance and name
 * from the launching intent, shows a distance label, fetches a static map image in the background
 * and loads the center's details, from the local cache or from a remote call.
 * getCenterDetailsResult then fills the address, contact, time, favourites, personnel, services,
 * campuses, events and departments panels from the parsed map. Events are fetched only when the
 * events panel is first expanded. Department details are fetched on each expansion and matched
 * back to their row through view tags. Several fields are shared between the callbacks: centerId,
 * centerName, timeZone, isInFavourites and the map bitmap. timeZone is set by the details handler
 * before any event can be requested, because the events listener is only attached there.
 */
package org.fenvotra.finder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import groovy.json.JsonSlurper;
import groovy.json.internal.LazyMap;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;


/**
 * The activity must be started with the extras latitude, longitude, width and id. It hands the
 * coordinates and id back as an RESULT_OK result when onShowMap is clicked.
 */
@SuppressWarnings({"ConstantConditions"})
public class VerboseDescriptionActivity extends AppCompatActivity {
	private static final String LOG_TAG = "TEST/VerboseDescAct";

	// These are filled from the details' "Lat" and "Long" values and returned by onShowMap. They
	// stay 0 when those values are missing or unreadable. The locals of the same name in onCreate
	// hide these fields and do not set them.
	private double latitude = 0, longitude = 0;
	// This is the decoded map bitmap, owned by the activity. It is recycled when a newer map
	// replaces it, and in onDestroy unless saveImage is set.
	private Bitmap img;
	// It starts as the intent's "id" and is replaced by the "Id" of the loaded details. Click
	// handlers read it when they run, not when they are attached.
	private int centerId;
	// Taken from "Institution" with "No name" as the fallback. It is used as the center name for
	// emails to department personnel.
	private String centerName;
	// A fixed-offset zone built from the details' "TimeZone" hours, or null when that value is
	// absent. Event times are formatted in this zone, and in the device zone when it is null.
	private TimeZone timeZone = null;
	// isInFavourites mirrors the local database flag and selects the heart icon and label.
	// saveImage is set once the state is saved, so the bitmap survives the recreation that
	// follows.
	private boolean isInFavourites = false,
			saveImage; // if true image bitmap will not be disposed during screen rotation
	private Toolbar mToolbar;
	// Holds the intrinsic width of the ic_email drawable, measured while the details are shown.
	private int emailWidth;
	private int rightMargin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verbose_description);

		// optional static map zoom
		String static_map_zoom;
		// The zoom comes from a string resource. If reading it fails, the fallback is
		// String.valueOf(18f), which is "18.0".
		try {
			static_map_zoom = getResources().getString(R.string.static_map_zoom).trim();
		} catch(Exception ex) {
			static_map_zoom = String.valueOf(18f);
		}

		mToolbar = (Toolbar) findViewById(R.id.toolbar_verbose_desc);
		setSupportActionBar(mToolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Up navigation finishes the activity without setting a result, so the caller gets no
		// coordinates.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);

		if(getIntent().hasExtra("latitude") &&
				getIntent().hasExtra("longitude") &&
				getIntent().hasExtra("width") &&
				getIntent().hasExtra("id")) {
			double latitude = getIntent().getDoubleExtra("latitude", 0);
			double longitude = getIntent().getDoubleExtra("longitude", 0);
			// A missing distance defaults to -1, which leaves the label empty.
			double distance = getIntent().getDoubleExtra("distance", -1);
			// The width sets the map request size, and the height is half of it.
			int w = getIntent().getIntExtra("width", 640);
			int id = getIntent().getIntExtra("id", 0);

			if(mToolbar != null && getIntent().hasExtra("name")) {
				getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
				mToolbar.setTitleTextAppearance(this, R.style.ToolbarTitle);
			}

			String description;

			// From 99 upward the fraction is dropped, so 123.7 becomes 123, is formatted "123.0
			// mi" and is then shown as "123 mi".
			if(distance >= 99) {
				// distances of 99 mi and more are shown without fraction
				distance = (int)distance;
			}

			// Negative distances give an empty label. The ".0" replacement that follows turns, for
			// example, "12.0 mi" into "12 mi", while "12.3 mi" is kept.
			if(distance >= 0) {
				// Distances above MainActivity.MAX_DISTANCE are shown as "> X mi" with that limit
				// as X, not as the real value.
				if(distance > MainActivity.MAX_DISTANCE) {
					description = String.format(Locale.US, "> %.1f mi", MainActivity.MAX_DISTANCE);
				} else {
					description = String.format(Locale.US, "%.1f mi", distance);
				}
			} else {
				description = "";
			}

			// normalize output
			description = description.replace(".0", "");

			((TextView)findViewById(R.id.distance)).setText(description);

			centerId = id;

			// The flag is cleared on every creation, so only a later onSaveInstanceState can stop
			// the bitmap from being recycled.
			saveImage = false;

			// A bitmap already held in img is shown again directly. Otherwise a new static map is
			// requested.
			if(savedInstanceState != null && img != null) { // orientation changed, state is saved
				updateMap(img);
			} else {
				getStaticMap(latitude, longitude, w, static_map_zoom);
			}

			// The details are requested whichever way the map was obtained. The two requests run
			// independently.
			getCenterDetails(centerId);
		}
	}

	@Override
	protected void onDestroy() {
		// The bitmap is recycled only when no state save preceded the destroy, for example when
		// the user leaves the screen for good.
		if(!saveImage && img != null) {
			img.recycle();
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Setting saveImage here tells onDestroy to keep the bitmap across the recreation.
		super.onSaveInstanceState(outState);

		saveImage = true;
	}

	@SuppressWarnings("SameParameterValue")
	private void getStaticMap(double latitude, double longitude, int width, String zoom) {
		try {
			int height = width / 2; // map image has 2:1 aspect ratio

			new GetStaticMapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					Double.toString(latitude), Double.toString(longitude),
					Integer.toString(width), Integer.toString(height), zoom);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "search error: " + ex.toString());
		}
	}

	@SuppressWarnings("UnusedReturnValue")
	private class GetStaticMapTask extends AsyncTask<String, Void, byte[]> {
		@Override
		protected byte[] doInBackground(String... params) {
			final String lat = params[0];
			final String lon = params[1];
			final String width = params[2];
			final String height = params[3];
			final String zoom = params[4];

			return StaticMap.getStaticMap(lat, lon, width, height, zoom);
		}

		@Override
		protected void onPostExecute(byte[] bytes) {
			super.onPostExecute(bytes);
			getStaticMapResult(bytes);
		}
	}

	// A null or empty response is ignored and leaves any current map in place. A previous bitmap
	// is recycled only once a new response has arrived.
	private void getStaticMapResult(byte[] bytes)
	{
		if(bytes == null || bytes.length <= 0) {
			return;
		}

		if(img != null) {
			img.recycle();
		}

		// BitmapFactory returns null for bytes it cannot decode, in which case updateMap clears
		// the image.
		img = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		updateMap(img);
	}

	// adjustViewBounds is turned on only in portrait, so the image keeps its aspect ratio there.
	// In landscape it is left to the layout.
	private void updateMap(Bitmap img) {
		ImageView imageView = (ImageView)findViewById(R.id.piece_of_map);
		if(imageView != null) {
			imageView.setImageBitmap(img);

			int orientation = getResources().getConfiguration().orientation;
			imageView.setAdjustViewBounds(orientation == Configuration.ORIENTATION_PORTRAIT);
		}
	}

	// The cached JSON is checked first. On a hit it is parsed on the UI thread and shown at once.
	// On a miss a background task fetches it. If the database fails, only a log entry is written
	// and the loading progress stays visible.
	private void getCenterDetails(int centerId) {
		DbAdapter db = new DbAdapter(this);

		try {
			db.open();
			String json = db.getCachedCenter(centerId);
			db.close();

			if (json == null) {
				try {
					// This uses the default executor, so it runs serially with the other execute()
					// tasks in this class.
					new GetCenterDetailsTask().execute(Integer.toString(centerId));
				} catch (Exception ex) {
						Log.d(LOG_TAG, "GetCenterDetails(" + centerId + ") error: " + ex.toString());
				}
			} else {
				JsonSlurper js = new JsonSlurper();
				// JsonSlurper yields the maps that getCenterDetailsResult casts to LazyMap. It
				// yields Integer for whole numbers and BigDecimal for decimals.
				getCenterDetailsResult(js.parseText(json));
			}
		} catch (SQLException ex) {
			Log.d(LOG_TAG, "SQLException " + ex.toString());
		}
	}

	@SuppressWarnings({"UnusedReturnValue", "unchecked"})
	private class GetCenterDetailsTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Object doInBackground(String... params) {
			// A null result is treated by the handler as a center that no longer exists.
			return RemoteSearch.getCenterDetails(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			getCenterDetailsResult(result);
		}
	}

	// Fills every panel from the parsed details map. Each panel is rebuilt from its header row, so
	// calling this again replaces earlier rows instead of adding to them. A null map instead ends
	// the screen through a dialog.
	private void getCenterDetailsResult(Object resObj)
	{
		if(resObj == null) {
			// The dialog cannot be cancelled, so its OK button, which finishes the activity, is
			// the only way out.
			new AlertDialog.Builder(this)
					.setTitle("Alert!")
					.setMessage(R.string.removed_center)
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// finish current activity without result
							finish();
						}
					})
					.create()
					.show();

			// The center is also dropped from the local database so it is not shown again. A
			// failure here is only logged.
			DbAdapter db = new DbAdapter(this);
			try {
				db.open();
				db.removePOI(centerId);
				db.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "unable to remove center form local database: " + e.toString());
			}

			findViewById(R.id.description_loading_progress).setVisibility(View.GONE);
			return;
		}

		// This span only removes the underline from link-styled text. Its click does nothing, and
		// each view gets its own click listener.
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {

			}
		};

		// These panels start hidden and are shown as soon as any details arrive. Some are hidden
		// again below when they have no data.
		int[] blocks = {
				R.id.basic_description_panel,
				R.id.personnel_panel,
				R.id.service_panel,
				R.id.campuses_panel,
				R.id.events_panel,
				R.id.departments_panel
		};

		for(int panelId : blocks)
		{
			findViewById(panelId).setVisibility(View.VISIBLE);
		}

		LazyMap obj = (LazyMap)resObj;

		// The cast requires "Id" to be a JSON whole number. Any other type throws a
		// ClassCastException here.
		centerId = (Integer)obj.get("Id");

		centerName = obj.getOrDefault("Institution", "No name").toString();

		final String institutionName = obj.containsKey("Institution") ? obj.get("Institution").toString() : "No name";

		((TextView)findViewById(R.id.name)).setText(institutionName);

		if(institutionName != null && mToolbar != null) {
			getSupportActionBar().setTitle(institutionName);
		}

		ArrayList<String> parts = new ArrayList<>();

		String[] known_columns = {"Address", "Address2"};
		for(String col_name : known_columns)
		{
			if(obj.containsKey(col_name))
			{
				Object col_value = obj.get(col_name);

				// filter out empty columns
				if(col_value == null || col_value.toString().isEmpty()) continue;

				parts.add(col_value.toString());
			}
		}

		TextView addressView = (TextView)findViewById(R.id.address_line1);
		addressView.setText(parts.size() > 0 ? TextUtils.join(", ", parts) : "");

		// Kept for the directions query, and also used to decide whether directions are offered at
		// all.
		final ArrayList<String> address = parts;

		parts = new ArrayList<>();

		known_columns = new String[]{"City", "State", "Country"};
		for(String col_name : known_columns)
		{
			if(obj.containsKey(col_name))
			{
				Object col_value = obj.get(col_name);

				// filter out empty columns
				if(col_value == null || col_value.toString().isEmpty()) continue;

				parts.add(col_value.toString());
			}
		}

		// combine 'State' & 'PostCode' columns; with fewer than two parts the post code is added at
		// the end, as in the lists
		Object postCode = obj.get("PostCode");
		// The post code is attached to the second collected part. City "Austin", State "TX",
		// Country "US" and post code "78701" give "Austin, TX 78701, US". With only a city it
		// gives "Austin, 78701". With a city and a country but no state it gives "Austin, US
		// 78701".
		if(postCode != null && !postCode.toString().isEmpty()) {
			if(parts.size() > 1) {
				parts.set(1, parts.get(1) + " " + postCode.toString());
			} else {
				parts.add(postCode.toString());
			}
		}

		addressView = (TextView)findViewById(R.id.address_line2);
		addressView.setText(parts.size() > 0 ? TextUtils.join(", ", parts) : "");

		final ArrayList<String> address2 = parts;

		TextView directionsView = (TextView)findViewById(R.id.directions);

		if(directionsView != null) {
			SpannableString directionsLink = new SpannableString(getResources().getString(R.string.directions));
			directionsLink.setSpan(clickableSpan, 0, directionsLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			directionsView.setText(directionsLink);

			directionsView.setVisibility(address.size() > 0 ? View.VISIBLE : View.GONE);
		}

		View directionsContainerView = findViewById(R.id.directions_container);

		// Tapping runs a geo search, with the query being both address lines joined by ",". The
		// intent is limited to the Google Maps package.
		if (directionsContainerView != null && address.size() > 0) {
			directionsContainerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> fullAddress = new ArrayList<>(address);
					fullAddress.addAll(address2);
					Intent navIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("geo:0,0?q=" + TextUtils.join(",", fullAddress)));
					navIntent.setPackage("com.google.android.apps.maps");
					startActivity(navIntent);
				}
			});
		}

		// A present but null "Phone" still produces an empty link view.
		if(obj.containsKey("Phone"))
		{
			Object phone = obj.get("Phone");

			SpannableString phoneLink = new SpannableString(phone != null ? phone.toString() : "");
			phoneLink.setSpan(clickableSpan, 0, phoneLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextView phoneView = (TextView)findViewById(R.id.phone);

			if(phoneView != null) {
				phoneView.setText(phoneLink);

				phoneView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone != null ? "tel:" + phone.toString() : ""));
						startActivity(callIntent);
					}
				});
			}
		}

		// "TimeZone" holds an hour offset. Whole numbers arrive as Integer and decimals as
		// BigDecimal. For example, 5.5 times 3,600,000 gives 19,800,000 ms, and -5 gives
		// -18,000,000 ms.
		if(obj.containsKey("TimeZone") && obj.get("TimeZone") != null)
		{
			String localTime;

			try {
				Object timeZone = obj.get("TimeZone");
				int ms = (timeZone instanceof Integer ? BigDecimal.valueOf((int) timeZone) : (BigDecimal) timeZone).multiply(BigDecimal.valueOf(60 * 60 * 1000)).intValue();

				// SimpleTimeZone with only a raw offset applies no daylight-saving rules.
				this.timeZone = new SimpleTimeZone(ms, "custom");
				Calendar cal = new GregorianCalendar(this.timeZone);
				DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
				sdf.setTimeZone(this.timeZone);
				// This shows the current time in the center's zone in the short time style of the
				// device locale.
				localTime = sdf.format(cal.getTime());
			} catch (Exception ex) {
				Log.d(LOG_TAG, "unable to parse TimeZone: " + ex.toString());
				localTime = "unknown";
			}

			((TextView)findViewById(R.id.local_time)).setText(localTime);
		} else
		{
			// With no zone, event times are later formatted in the device's default zone.
			timeZone = null;
		}

		final Object webAddress = obj.get("WebAddress");

		View webAddressPanelView = findViewById(R.id.web_address_panel);

		if(webAddress != null && !webAddress.toString().isEmpty()) {
			webAddressPanelView.setVisibility(View.VISIBLE);

			SpannableString webAddressLink = new SpannableString(webAddress.toString());
			webAddressLink.setSpan(clickableSpan, 0, webAddressLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextView webAddressView = (TextView)findViewById(R.id.web_address);

			if(webAddressView != null) {
				webAddressView.setText(webAddressLink);

				webAddressView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = webAddress.toString();
						if (!url.startsWith("http://") && !url.startsWith("https://")) {
							url = "http://" + url;
						}
						Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(webIntent);
					}
				});
			}
		} else {
			webAddressPanelView.setVisibility(View.GONE);
		}

		final Object donateLink = obj.get("DonateLink");

		// update 'Donate' button
		View donateButton = findViewById(R.id.donate);
		// The center's Donate button is hidden when there is no link. Department Donate buttons
		// are only disabled.
		if(donateButton != null) {
			if (donateLink != null && !donateLink.toString().isEmpty()) {
				donateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openDonateURL(donateLink.toString());
					}
				});

				buttonSetEnabled((LinearLayout) donateButton, true);
			} else {
				donateButton.setVisibility(View.GONE);
			}
		}

		View emailButton = findViewById(R.id.email);

		if(emailButton != null) {
			// The Email button is always enabled. It sends only the center id and institution
			// name, with no person.
			buttonSetEnabled((LinearLayout) emailButton, true);

			emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmail(String.valueOf(centerId), institutionName, null, null);
				}
			});
		}

		DbAdapter db = new DbAdapter(this);

		// update 'add to favourites' state
		try {
			// The favourite state is read from the database. If that fails, the icon and label
			// keep their layout defaults.
			db.open();
			isInFavourites = db.isInFavourites(centerId);
			db.close();

			buttonSetIcon((LinearLayout) findViewById(R.id.add_to_favourites), isInFavourites ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
			buttonSetText((LinearLayout)findViewById(R.id.add_to_favourites), isInFavourites ? R.string.remove_from_favourites : R.string.add_to_favourites);
		} catch (SQLException ex) {
			Log.d(LOG_TAG, "SQLException " + ex.toString());
		}

		// remove personnel records
		TableLayout personnelTable = (TableLayout)findViewById(R.id.personnel_panel);

		// Index 0 is the header row. Removing from index 1 on clears rows left by an earlier call.
		personnelTable.removeViews(1, personnelTable.getChildCount() - 1);

		// Each entry becomes a row showing "name, position". A missing name still adds ",
		// position", and a missing position leaves only the name.
		if (obj.containsKey("Personnel") && obj.get("Personnel") != null) {
			final Object[] personnel = ((ArrayList) obj.get("Personnel")).toArray();
			for (Object person : personnel) {
				final LazyMap person2 = (LazyMap) person;

				TableRow row = (TableRow) View.inflate(this, R.layout.personnel_item, null);
				row.setTag(0);

				String personnelDescription = "";
				Object personName = person2.get("Name"), personPosition = person2.get("Position");

				if (personName != null && !personName.toString().isEmpty()) {
					personnelDescription += person2.get("Name").toString();
				}

				if (personPosition != null && !personPosition.toString().isEmpty()) {
					personnelDescription += ", " + person2.get("Position").toString();
				}

				TextView personnelDescriptionView = (TextView) row.findViewById(R.id.personnel_description);
				personnelDescriptionView.setText(personnelDescription);

				ImageButton emailButtonView = (ImageButton) row.findViewById(R.id.personnel_email);
				if (emailButtonView != null) {
					emailButtonView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The person's "Id" is read when the button is tapped. sendEmail
							// attaches the person only when both id and name are non-empty.
							sendEmail(String.valueOf(centerId), institutionName, person2.get("Id").toString(), personName != null ? personName.toString() : null);
						}
					});
				}

				personnelTable.addView(row);
			}
			personnelTable.setVisibility(View.VISIBLE);
		} else {
			personnelTable.setVisibility(View.GONE);
		}

		// getDrawable with a theme returns the themed icon, and its intrinsic width is in pixels.
		Drawable emailIcon = getResources().getDrawable(R.drawable.ic_email, getTheme());
		emailWidth = emailIcon.getIntrinsicWidth();

		// remove service records
		TableLayout serviceTable = (TableLayout)findViewById(R.id.service_panel);
		serviceTable.removeViews(1, serviceTable.getChildCount() - 1);

		if (obj.containsKey("Services") && obj.get("Services") != null) {
			serviceTable.setVisibility(View.VISIBLE);

			// Tapping the title flips the toggle and shows or hides every row after the header.
			serviceTable.findViewById(R.id.service_panel_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.toggle_services);
					toggleButton.toggle();
					setTableRowsVisibility(serviceTable, toggleButton.isChecked() ? View.VISIBLE : View.GONE);
				}
			});

			final Object[] services = ((ArrayList) obj.get("Services")).toArray();

			// Services rows come in two forms. In the single form each service gets one row. In
			// the paired form the loop advances i to put two services in one row. Five services
			// give rows (1,2), (3,4) and (5), and the last row hides its children 2 and 3. A
			// service without a name is skipped.
			for (int i = 0; i < services.length; i++) {
				LazyMap service = (LazyMap) services[i];

				if (service.containsKey("Name") && service.get("Name") != null) {
					TableRow serviceRow = (TableRow) View.inflate(this, R.layout.services_item, null);

					TextView serviceView = (TextView)serviceRow.findViewById(R.id.service_name);

					if(serviceView != null) {
						serviceView.setText(service.get("Name").toString());
					} else {
						serviceView = (TextView)serviceRow.findViewById(R.id.service_name1);
						serviceView.setText(service.get("Name").toString());

						if (++i < services.length) {
							service = (LazyMap) services[i];
							serviceView = (TextView)serviceRow.findViewById(R.id.service_name2);
							serviceView.setText(service.get("Name").toString());
						} else {
							serviceRow.getChildAt(2).setVisibility(View.GONE);
							serviceRow.getChildAt(3).setVisibility(View.GONE);
						}
					}

					serviceTable.addView(serviceRow);
					// New rows start hidden until the title is toggled open.
					serviceRow.setVisibility(View.GONE);
				}
			}
			serviceTable.setVisibility(View.VISIBLE);
		} else {
			// With no services a single placeholder row is added. Its text is set only in the
			// single-column form. The toggle is hidden and the title loses its listener, so the
			// placeholder stays visible.
			TableRow serviceRow = (TableRow) View.inflate(this, R.layout.services_item, null);
			TextView serviceView = (TextView) serviceRow.findViewById(R.id.service_name);

			if(serviceView != null) {
				serviceView.setText(getResources().getString(R.string.no_services));
			}

			View toggle = findViewById(R.id.toggle_services);

			if(toggle != null) {
				toggle.setVisibility(View.GONE);
			}

			serviceTable.addView(serviceRow);
			serviceTable.setVisibility(View.VISIBLE);

			TableRow serviceTableTitle = (TableRow)findViewById(R.id.service_panel_title);
			if(serviceTableTitle != null) {
				serviceTableTitle.setOnClickListener(null);
			}
		}

		// remove campus records
		TableLayout campusesTable = (TableLayout)findViewById(R.id.campuses_panel);
		campusesTable.removeViews(1, campusesTable.getChildCount() - 1);

		if (obj.containsKey("Campuses") && obj.get("Campuses") != null) {
			// Campus rows show the name, plus the location and service level when those are
			// present. They are hidden until the title is toggled. Campuses without a name are
			// skipped.
			campusesTable.findViewById(R.id.campuses_panel_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.toggle_campuses);
					toggleButton.toggle();
					setTableRowsVisibility(campusesTable, toggleButton.isChecked() ? View.VISIBLE : View.GONE);
				}
			});

			Object[] campuses = ((ArrayList) obj.get("Campuses")).toArray();
			for (Object campus : campuses) {
				final LazyMap campus2 = (LazyMap) campus;

				if (campus2.containsKey("Name") && campus2.get("Name") != null) {
					TableRow campusRow = (TableRow) View.inflate(this, R.layout.campus_item, null);

					TextView campusView = (TextView) campusRow.findViewById(R.id.campus_name);
					campusView.setText(campus2.get("Name").toString());

					if (campus2.containsKey("Location") && campus2.get("Location") != null) {
						campusView = (TextView) campusRow.findViewById(R.id.campus_location);
						campusView.setText(campus2.get("Location").toString());
					}

					if (campus2.containsKey("ServiceLevel") && campus2.get("ServiceLevel") != null) {
						campusView = (TextView) campusRow.findViewById(R.id.campus_service_level);
						campusView.setText(campus2.get("ServiceLevel").toString());
					}

					campusesTable.addView(campusRow);
					campusRow.setVisibility(View.GONE);
				}
			}
			campusesTable.setVisibility(View.VISIBLE);
		} else {
			campusesTable.setVisibility(View.GONE);
		}

		final TableLayout eventTable = (TableLayout)findViewById(R.id.events_panel);
		eventTable.removeViews(1, eventTable.getChildCount() - 1);

		// The events panel is always shown, even before any events are known.
		eventTable.setVisibility(View.VISIBLE);

		eventTable.findViewById(R.id.events_panel_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.toggle_events);
				toggleButton.toggle();
				int visibility = toggleButton.isChecked() ? View.VISIBLE : View.GONE;

				TableLayout eventTable = (TableLayout)findViewById(R.id.events_panel);

				if(eventTable != null) {
					// events are loaded on first expansion
					if(toggleButton.isChecked() && eventTable.getChildCount() == 1) {
						v.findViewById(R.id.events_loading_progress).setVisibility(View.VISIBLE); // show progress bar
						// The request uses the centerId field as it stands when tapped, which is
						// the id from the loaded details.
						getCenterEvents(centerId);
					}

					// This acts only on rows already present. Rows added later by the events
					// handler are visible by default, which matches the expanded state.
					setTableRowsVisibility(eventTable, visibility);
				}
			}
		});

		// remove department records
		TableLayout departmentsTable = (TableLayout)findViewById(R.id.departments_panel);
		departmentsTable.removeViews(1, departmentsTable.getChildCount() - 1);

		if (obj.containsKey("_Departments") && obj.get("_Departments") != null && ((ArrayList) obj.get("_Departments")).size() > 0) {
			for (Object department : (ArrayList) obj.get("_Departments")) {
				final LazyMap department2 = (LazyMap) department;
				// Unboxing requires "Id" to be an Integer, or a ClassCastException is thrown. The
				// id also becomes part of the view tags.
				final int departmentId = (int) department2.get("Id");

				TableRow r = (TableRow) View.inflate(this, R.layout.department_item, null);

				// ProgressBar
				final View progressBar = r.findViewById(R.id.department_loading_progress);
				// The tags are "department_loading_progress_" and "department_content_" followed
				// by the id, so 42 gives "department_content_42". The details handler finds the
				// views by rebuilding these strings from the response's "Id".
				progressBar.setTag("department_loading_progress_" + String.valueOf(departmentId));

				// Content
				final View content = r.findViewById(R.id.department_content);
				content.setVisibility(View.GONE);
				content.setTag("department_content_" + String.valueOf(departmentId));

				// Title
				final View title = r.findViewById(R.id.department_title);
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// get 'toggle' button
						ToggleButton toggleButton = (ToggleButton)v.findViewById(R.id.toggle_department);
						// The tap lands on the title, not on the toggle, so the toggle is flipped
						// by hand.
						toggleButton.toggle(); // revert current state

						boolean expanded = toggleButton.isChecked();

						content.setVisibility(expanded ? View.VISIBLE : View.GONE);
						// The progress bar appears on expansion and is hidden by the details
						// handler. Collapsing hides both the content and the progress bar.
						progressBar.setVisibility(expanded ? View.VISIBLE : View.GONE);
						if(expanded) {
							// Details are requested again on every expansion; the result handler
							// clears the old personnel and service rows before adding new ones.
							getDepartmentDetails(departmentId);
						}
					}
				});

				// Institution
				Object institution = department2.get("Institution");
				TextView labelText = (TextView)r.findViewById(R.id.department_name);
				labelText.setText(institution != null ? institution.toString() : "");

				ArrayList<String> departmentParts = new ArrayList<>();
				// The department's address lines follow the center's rules but do not merge the
				// post code. An empty line is hidden rather than left blank.
				for (Object part : new Object[]{department2.get("Address"), department2.get("Address2")}) {
					if (part != null && !part.toString().isEmpty()) {
						departmentParts.add(part.toString());
					}
				}

				TextView addressText = (TextView)r.findViewById(R.id.department_address_line1);
				addressText.setVisibility(departmentParts.size() > 0 ? View.VISIBLE : View.GONE);
				addressText.setText(departmentParts.size() > 0 ? TextUtils.join(", ", departmentParts) : "");

				departmentParts.clear();
				for (Object part : new Object[]{department2.get("City"), department2.get("State"), department2.get("Country")}) {
					if (part != null && !part.toString().isEmpty()) {
						departmentParts.add(part.toString());
					}
				}

				addressText = (TextView)r.findViewById(R.id.department_address_line2);
				addressText.setVisibility(departmentParts.size() > 0 ? View.VISIBLE : View.GONE);
				addressText.setText(departmentParts.size() > 0 ? TextUtils.join(", ", departmentParts) : "");

				// DonateButton
				final Object donateLink2 = department2.get("DonateLink");
				if (donateLink2 != null && !donateLink2.toString().isEmpty()) {
					View departmentDonateButton = r.findViewById(R.id.donate_button);
					departmentDonateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openDonateURL(donateLink2.toString());
						}
					});

					buttonSetEnabled((LinearLayout) r.findViewById(R.id.donate_button), true);
				} else {
					// Without a link the Donate button stays visible but disabled, together with
					// its direct children.
					buttonSetEnabled((LinearLayout) r.findViewById(R.id.donate_button), false);
				}

				View departmentEmailButton = r.findViewById(R.id.email_button);

				if(departmentEmailButton != null) {
					buttonSetEnabled((LinearLayout) departmentEmailButton, true);

					departmentEmailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The department id is passed as the center_id extra, together with
							// the department's institution name.
							sendEmail(String.valueOf(departmentId), institution != null ? institution.toString() : "", null, null);
						}
					});
				}

				// Phone
				final Object phone = department2.get("Phone");
				View panelView = r.findViewById((R.id.department_phone_panel));
				if (phone != null && !phone.toString().isEmpty()) {
					TextView departmentPhoneView = (TextView) r.findViewById(R.id.department_phone);
					if(departmentPhoneView != null) {
						SpannableString phoneLink = new SpannableString(phone.toString());
						phoneLink.setSpan(clickableSpan, 0, phoneLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						departmentPhoneView.setText(phoneLink);

						departmentPhoneView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The phone Object is concatenated through its toString.
								Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
								startActivity(callIntent);
							}
						});
					}

					panelView.setVisibility(View.VISIBLE);
				} else {
					panelView.setVisibility(View.GONE);
				}

				// WebAddress
				TextView webAddressText = (TextView)r.findViewById(R.id.department_webaddress);
				Object departmentWebAddress = department2.get("WebAddress");
				boolean visible;

				if (departmentWebAddress != null && !departmentWebAddress.toString().isEmpty()) {
					SpannableString webAddressLink = new SpannableString(departmentWebAddress.toString());
					webAddressLink.setSpan(clickableSpan, 0, webAddressLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					webAddressText.setText(webAddressLink);

					webAddressText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = departmentWebAddress.toString();
							if (!url.startsWith("http://") && !url.startsWith("https://")) {
								url = "http://" + url;
							}
							Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(webIntent);
						}
					});
					visible = true;
				} else {
					webAddressText.setText("");
					visible = false;
				}

				r.findViewById(R.id.department_webaddress_panel).setVisibility(visible ? View.VISIBLE : View.GONE);

				// child panels stay hidden until details are loaded asynchronously
				TableLayout personnelPanel = (TableLayout)r.findViewById(R.id.department_personnel_panel);
				personnelPanel.setVisibility(View.GONE);
				View servicePanel = r.findViewById(R.id.department_services_panel);
				servicePanel.setVisibility(View.GONE);

				departmentsTable.addView(r);
			}
			departmentsTable.setVisibility(View.VISIBLE);
		} else {
			departmentsTable.setVisibility(View.GONE);
		}

		try {
			if (obj.containsKey("Lat")) {
				// The casts require BigDecimal values. An Integer coordinate throws, the error is
				// logged and the field keeps its earlier value. If "Lat" succeeds and "Long"
				// fails, only latitude is updated.
				latitude = ((BigDecimal)obj.get("Lat")).doubleValue();
			}

			if (obj.containsKey("Long")) {
				longitude = ((BigDecimal)obj.get("Long")).doubleValue();
			}
		} catch (Exception ex) {
			Log.d(LOG_TAG, "Coordinates of center error: " + ex.toString());
		}

		// show 'piece of map'
		ImageView mapView = (ImageView)findViewById(R.id.piece_of_map);
		if(mapView != null) {
			mapView.setVisibility(View.VISIBLE);
		}

		// The loading progress is hidden only after every panel has been built.
		findViewById(R.id.description_loading_progress).setVisibility(View.GONE);
	}

	private void getCenterEvents(int id) {
		try {
			new GetCenterEventsTask().execute(Integer.toString(id));
		} catch (Exception ex) {
			Log.d(LOG_TAG, "getCenterEvents error: " + ex.toString());
		}
	}

	@SuppressWarnings("UnusedReturnValue")
	private class GetCenterEventsTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Object doInBackground(String... params) {
			final String center_id = params[0];

			return RemoteSearch.getEvents(center_id);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			getCenterEventsResult(result);
		}
	}

	// A null result turns the events panel into a fixed "no events" row and removes the title's
	// listener, so the panel can no longer be collapsed or reloaded.
	private void getCenterEventsResult(Object result) {
		final TableLayout eventTable = (TableLayout)findViewById(R.id.events_panel);
		if(eventTable != null) {
			// disable progress bar
			View loadingProgress = findViewById(R.id.events_loading_progress);
			loadingProgress.setVisibility(View.GONE);

			if(result == null) { // no events
				View toggle = findViewById(R.id.toggle_events);
				if(toggle != null) {
					toggle.setVisibility(View.GONE);
				}

				TableRow row = (TableRow) View.inflate(this, R.layout.events_item, null);

				TextView eventTitle = (TextView) row.findViewById(R.id.event_title);
				eventTitle.setText(getResources().getString(R.string.no_events));

				row.findViewById(R.id.event_datetime).setVisibility(View.GONE);
				row.findViewById(R.id.event_address).setVisibility(View.GONE);

				eventTable.addView(row);

				View eventTableTitle = findViewById(R.id.events_panel_title);
				if(eventTableTitle != null) {
					eventTableTitle.setOnClickListener(null);
				}
				return;
			}

			// A non-null result must be an ArrayList of maps. Each map becomes a row with its
			// title, date range and optional address.
			Object[] events = ((ArrayList)result).toArray();

			for (Object event : events) {
				final LazyMap event2 = (LazyMap) event;

				TableRow row = (TableRow) View.inflate(this, R.layout.events_item, null);
				TextView view;

				Object title = event2.get("Title");

				if(title != null) {
					view = (TextView) row.findViewById(R.id.event_title);
					view.setText(title.toString());
				}

				String date, time, to_date, to_time;
				date = time = to_date = to_time = "";

				// The date pattern uses Locale.US. The time pattern uses the default locale, so
				// the AM/PM marker follows the device language.
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.US);
				// hh is the 1-12 hour, so 19:30 prints as "07:30 PM" and is lowercased below to
				// "07:30 pm".
				SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
				GregorianCalendar calendar;

				// Both formatters and the calendar share the center's fixed zone when it is known.
				if (timeZone != null) {
					calendar = new GregorianCalendar(timeZone);
					dateFormat.setTimeZone(timeZone);
					timeFormat.setTimeZone(timeZone);
				} else {
					calendar = new GregorianCalendar();
				}

				Object o = event2.get("StartDateGMT");
				if (o != null) {
					// RemoteAPI.parseDate is expected to give epoch milliseconds. Only results
					// above 0 are formatted, and any other value leaves the date and time empty.
					long ts = RemoteAPI.parseDate(o.toString());
					if (ts > 0) {
						try {
							calendar.setTimeInMillis(ts);
							Date dd = calendar.getTime();

							date = dateFormat.format(dd);
							time = timeFormat.format(dd).toLowerCase();
						} catch (IllegalArgumentException ex) {
						}
					}
				}

				o = event2.get("EndDateGMT");
				if (o != null) {
					long ts = RemoteAPI.parseDate(o.toString());
					if (ts > 0) {
						try {
							// The same calendar is reused for the end time. That is safe here
							// because the start was already formatted into strings.
							calendar.setTimeInMillis(ts);
							Date dd = calendar.getTime();

							to_date = dateFormat.format(dd);
							to_time = timeFormat.format(dd).toLowerCase();
						} catch (IllegalArgumentException ex) {
						}
					}
				}

				// The end is appended only when it differs: another day gives "Mon, Jan 5 - 07:30
				// pm to Tue, Jan 6 10:00 am"; the same day gives "Mon, Jan 5 - 07:30 pm to 09:00
				// pm"; identical start and end, or no end, add nothing.
				String datetime = date + " - " + time;

				if (!to_date.isEmpty() && !to_date.contentEquals(date)) {
					datetime += " to " + to_date + " " + to_time;
				} else if (!to_time.isEmpty() && !to_time.contentEquals(time)) {
					datetime += " to " + to_time;
				}

				view = (TextView) row.findViewById(R.id.event_datetime);
				view.setText(datetime);

				if (event2.containsKey("Address") && event2.get("Address") != null) {
					view = (TextView) row.findViewById(R.id.event_address);
					view.setText(event2.get("Address").toString());
				}

				eventTable.addView(row);
			}
		}
	}

	// Each expansion of a department starts a new request, and its result is matched back by id.
	private void getDepartmentDetails(int department_id) {
		try {
			new GetDepartmentDetailsTask().execute(Integer.toString(department_id));
		} catch (Exception ex) {
			Log.d(LOG_TAG, "getCenterDepartments error:" + ex.toString());
		}
	}

	private class GetDepartmentDetailsTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Object doInBackground(String... params) {
			return RemoteSearch.getDepartmentDetails(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			getDepartmentDetailsResult(result);
		}
	}

	// A null result is ignored, which leaves that department's progress bar showing. Otherwise the
	// views tagged with the response's "Id" are rebuilt.
	private void getDepartmentDetailsResult(Object result)
	{
		TableLayout departmentsTable = (TableLayout)findViewById(R.id.departments_panel);

		if(departmentsTable != null && result != null) {
			LazyMap obj = (LazyMap) result;

			// findViewWithTag compares tags with equals, so the response's "Id" must print the
			// same way as the id used when the tags were set.
			View department = departmentsTable.findViewWithTag("department_content_" + obj.get("Id").toString());
			final View progressBar = departmentsTable.findViewWithTag("department_loading_progress_" + obj.get("Id").toString());

			// disable progress bar
			progressBar.setVisibility(View.GONE);

			if (department != null) {
				// Personnel
				TableLayout personnelPanel = (TableLayout) department.findViewById(R.id.department_personnel_panel);

				// remove personnel records
				personnelPanel.removeViews(1, personnelPanel.getChildCount() - 1);

				// Personnel rows follow the center's layout. Name and Position are checked only
				// for null, so an empty value still adds its separator.
				if (obj.containsKey("Personnel") && obj.get("Personnel") != null && ((ArrayList) obj.get("Personnel")).size() > 0) {

					Object[] personnel = ((ArrayList) obj.get("Personnel")).toArray();

					for (Object person : personnel) {
						LazyMap personnel2 = (LazyMap) person;

						TableRow row = (TableRow) View.inflate(this, R.layout.personnel_item, null);

						String personnelDescription = "";

						if (personnel2.containsKey("Name") && personnel2.get("Name") != null) {
							personnelDescription = "" + personnel2.get("Name").toString();
						}

						if (personnel2.containsKey("Position") && personnel2.get("Position") != null) {
							personnelDescription += ", " + personnel2.get("Position").toString();
						}

						((TextView) row.findViewById(R.id.personnel_description)).setText(personnelDescription);

						ImageButton emailButton = (ImageButton) row.findViewById(R.id.personnel_email);
						if (emailButton != null) {
							final String personId = personnel2.get("Id").toString();
							final String personName = personnel2.get("Name") != null ? personnel2.get("Name").toString() : null;

							emailButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Emails to department staff carry the center's id and name,
									// not the department's.
									sendEmail(String.valueOf(centerId), centerName, personId, personName);
								}
							});
						}

						personnelPanel.addView(row);
					}
					personnelPanel.setVisibility(View.VISIBLE);
				} else {
					personnelPanel.setVisibility(View.GONE);
				}

				// Services
				final TableLayout servicesPanel = (TableLayout) department.findViewById(R.id.department_services_panel);
				servicesPanel.removeViews(1, servicesPanel.getChildCount() - 1);

				// Service rows follow the same single or paired layouts as the center's services.
				// They start hidden until this department's services title is toggled.
				if (obj.containsKey("Services") && obj.get("Services") != null && ((ArrayList) obj.get("Services")).size() > 0) {
					TableRow serviceTableTitle = (TableRow) department.findViewById(R.id.department_services_title);
					serviceTableTitle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.department_toggle_services);
							toggleButton.toggle();

							int visibility = toggleButton.isChecked() ? View.VISIBLE : View.GONE;

							setTableRowsVisibility(servicesPanel, visibility);
						}
					});

					Object[] services = ((ArrayList) obj.get("Services")).toArray();
					for (int i = 0; i < services.length; i++) {
						LazyMap service2 = (LazyMap) services[i];

						if (service2.containsKey("Name") && service2.get("Name") != null) {
							TableRow serviceRow = (TableRow) View.inflate(this, R.layout.services_item, null);

							TextView serviceView = (TextView) serviceRow.findViewById(R.id.service_name);

							if (serviceView != null) {
								serviceView.setText(service2.get("Name").toString());
							} else {
								serviceView = (TextView) serviceRow.findViewById(R.id.service_name1);
								serviceView.setText(service2.get("Name").toString());

								if (++i < services.length) {
									service2 = (LazyMap) services[i];
									serviceView = (TextView) serviceRow.findViewById(R.id.service_name2);
									serviceView.setText(service2.get("Name").toString());
								} else {
									serviceRow.getChildAt(2).setVisibility(View.GONE);
									serviceRow.getChildAt(3).setVisibility(View.GONE);
								}
							}

							servicesPanel.addView(serviceRow);
							serviceRow.setVisibility(View.GONE);
						}
					}
					servicesPanel.setVisibility(View.VISIBLE);
				} else {
					servicesPanel.setVisibility(View.GONE);
				}

				// turn content on
				department.setVisibility(View.VISIBLE);
			}
		}
	}

	// Returns the coordinates from the loaded details, or 0 when they are missing, together with
	// the center id. The caller gets them as an RESULT_OK result and the screen closes.
	public void onShowMap(View view) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("latitude", latitude);
		returnIntent.putExtra("longitude", longitude);
		returnIntent.putExtra("id", centerId);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void openDonateURL(String url) {
		url = url.replaceAll("&amp;", "&");

		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(url));
		startActivity(webIntent);
	}

	// The flag and the button are flipped only after the database call succeeds. A SQLException
	// leaves both unchanged.
	public void toggleFavourite(View view) {
		DbAdapter db = new DbAdapter(this);

		Log.d(LOG_TAG, "isInFavourites: " + isInFavourites);

		try {
			db.open();

			if(isInFavourites) {
				db.removeFromFavourites(centerId);
			} else {
				db.addToFavourites(centerId);
			}

			isInFavourites = !isInFavourites;

			db.close();

			buttonSetIcon((LinearLayout) findViewById(R.id.add_to_favourites), isInFavourites ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
			buttonSetText((LinearLayout)findViewById(R.id.add_to_favourites), isInFavourites ? R.string.remove_from_favourites : R.string.add_to_favourites);
		} catch (SQLException ex) {
			Log.d(LOG_TAG, "toggleFavourite: " + ex.toString());
		}
	}

	// Child 0 is each table's header and always stays visible. Only the rows after it are shown or
	// hidden.
	private void setTableRowsVisibility(TableLayout table, int visibility) {
		for(int i = 1; i < table.getChildCount(); i++) {
			View r = table.getChildAt(i);
			r.setVisibility(visibility);
		}
	}

	// Only the layout and its direct children change state. Views nested deeper keep their own.
	private void buttonSetEnabled(LinearLayout view, boolean enabled) {
		view.setEnabled(enabled);
		for(int i = 0; i < view.getChildCount(); i++) {
			View v = view.getChildAt(i);
			v.setEnabled(enabled);
		}
	}

	private void buttonSetIcon(LinearLayout view, int icon) {
		// iterate existing child views to get ImageView instance
		for(int i = 0; i < view.getChildCount(); i++) {
			View v = view.getChildAt(i);
			// Exact class matching picks up plain and AppCompat image views. Other subclasses of
			// ImageView are left unchanged.
			if(v.getClass() == ImageView.class || v.getClass() == AppCompatImageView.class) {
				((ImageView)v).setImageDrawable(getResources().getDrawable(icon, getTheme()));
			}
		}
	}

	private void buttonSetText(LinearLayout view, int text_res) {
		// iterate existing child views to get TextView instance
		for(int i = 0; i < view.getChildCount(); i++) {
			View v = view.getChildAt(i);
			// getTheme() is passed as a format argument, which only has an effect if the string
			// resource contains a placeholder.
			if(v.getClass() == TextView.class || v.getClass() == AppCompatTextView.class) {
				((TextView)v).setText(getResources().getString(text_res, getTheme()));
			}
		}
	}

	// The person extras are added only when the id and the name are both non-empty. Otherwise
	// EmailActivity receives just the center fields.
	private void sendEmail(String center_id, String center_name, String person_id, String person_name) {
		Intent intent = new Intent(getApplicationContext(), EmailActivity.class);
		intent.putExtra("center_id", center_id);
		intent.putExtra("center_name", center_name);

		if(person_id != null && !person_id.isEmpty() && person_name != null && !person_name.isEmpty()) {
			intent.putExtra("person_id", person_id);
			intent.putExtra("person_name", person_name);
		}

		startActivity(intent);
	}
}
