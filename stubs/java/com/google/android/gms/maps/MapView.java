/*
 * Stand-in for Google Play services' maps (not the real library); see model/LatLng.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * A view that shows its GoogleMap: a plain background with the markers' images, each standing
 * on its position. The map is handed out once the view has been laid out. A tap is a click on a
 * marker or on the map. There are no tiles to load or stop, so creating, resuming and pausing
 * have nothing to do.
 */
public class MapView extends FrameLayout {
    private static final int BACKGROUND = Color.rgb(232, 228, 216);

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMapReadyCallback pendingCallback;
    private Bitmap defaultImage;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** The map is done with: its markers go. */
    public void onDestroy() {
        map.markers.clear();
    }

    public void onLowMemory() {
        defaultImage = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallback = callback;
        if (getWidth() > 0) {
            post(this::handOutMap);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (pendingCallback != null) {
            post(this::handOutMap);
        }
        map.reportIdle();
    }

    /** Hands the map to the callback, then lays out again so that layout listeners see it. */
    private void handOutMap() {
        OnMapReadyCallback callback = pendingCallback;
        if (callback != null) {
            pendingCallback = null;
            callback.onMapReady(map);
            requestLayout();
            map.reportIdle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND);
        Projection projection = map.getProjection();
        for (Marker marker : new ArrayList<>(map.markers)) {
            PointF anchor = projection.toScreenLocation(marker.getPosition());
            Bitmap image = imageOf(marker);
            canvas.drawBitmap(image, anchor.x - image.getWidth() / 2f, anchor.y - image.getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }

    /** The marker's image, or a plain red dot for a marker without one. */
    Bitmap imageOf(Marker marker) {
        if (marker.getIcon() != null) {
            return marker.getIcon().getBitmap(getResources());
        }
        if (defaultImage == null) {
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            defaultImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            paint.setColor(Color.RED);
            new Canvas(defaultImage).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        return defaultImage;
    }
}
