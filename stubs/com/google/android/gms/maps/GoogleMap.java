// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Play services maps, not run here):
// keeps the markers, lines, map type, camera and the long-press and camera listeners the app sets;
// a snapshot is a bitmap of the view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real map, no method here checks that it runs on the main thread.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2.0f, 0, 0);
    private int mMapType = 1;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(View view) {
        mView = view;
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
        final OnCameraChangeListener listener = mOnCameraChangeListener;
        if (listener != null) {
            final CameraPosition position = mCamera;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    /** Moves at once: the stand-in does not animate. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        mMarkers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        mPolylines.add(line);
        return line;
    }

    public final void setMapType(int type) {
        mMapType = type;
    }

    public final int getMapType() {
        return mMapType;
    }

    /**
     * Ignored here, whereas the real map turns on its location layer and throws SecurityException
     * without location permission.
     */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * Pads the map's view itself, whereas the real map leaves its view alone and only shifts its
     * controls and camera centre.
     */
    public final void setPadding(int left, int top, int right, int bottom) {
        mView.setPadding(left, top, right, bottom);
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * The listener is dropped and never called, unlike the real map.
     */
    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    /** Answers on the main thread with a bitmap drawn from the map's view. */
    public final void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()),
                Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // Not in the real API: lets the host (tests) read what the app set and fire the callbacks it registered.

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return mOnMapLongClickListener;
    }
}
