// Stand-in for Mapbox Android SDK's com.mapbox.mapboxsdk.views.MapView (not served by any
// registry). It draws no tiles: it is a plain FrameLayout that keeps what the app gives it
// (markers, polylines, camera centre, zoom, visible bounds, gesture settings, listeners and its
// lifecycle state), with plain getters so a run can read back what the map would show.
package com.mapbox.mapboxsdk.views;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {

    /** Called when the user taps a marker; returning true consumes the tap. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final String accessToken;
    private final String styleUrl;
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    private Marker selectedMarker;
    private LatLng latLng;
    private double zoom;
    private LatLng[] visibleBounds;
    private RectF boundsPadding;
    private boolean boundsAnimated;
    private boolean rotateEnabled = true;
    private boolean tiltEnabled = true;
    private String lifecycleState = "new";
    private int lowMemoryCount;

    public MapView(Context context, String accessToken, String styleUrl) {
        super(context);
        this.accessToken = accessToken;
        this.styleUrl = styleUrl;
    }

    // Lifecycle, forwarded by the hosting activity.

    public void onCreate(Bundle savedInstanceState) {
        lifecycleState = "created";
        if (savedInstanceState != null && savedInstanceState.containsKey("mapView.zoom")) {
            zoom = savedInstanceState.getDouble("mapView.zoom");
            if (savedInstanceState.containsKey("mapView.latitude")) {
                latLng = new LatLng(savedInstanceState.getDouble("mapView.latitude"), savedInstanceState.getDouble("mapView.longitude"));
            }
        }
    }

    public void onStart() {
        lifecycleState = "started";
    }

    public void onResume() {
        lifecycleState = "resumed";
    }

    public void onPause() {
        lifecycleState = "paused";
    }

    public void onStop() {
        lifecycleState = "stopped";
    }

    public void onDestroy() {
        lifecycleState = "destroyed";
    }

    /** The real map drops its tile cache here; this one holds no tiles. */
    public void onLowMemory() {
        lowMemoryCount++;
    }

    /** Keeps the camera, which onCreate restores. */
    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("mapView.zoom", zoom);
        if (latLng != null) {
            outState.putDouble("mapView.latitude", latLng.getLatitude());
            outState.putDouble("mapView.longitude", latLng.getLongitude());
        }
    }

    // Gestures.

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void setTiltEnabled(boolean tiltEnabled) {
        this.tiltEnabled = tiltEnabled;
    }

    // Annotations.

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions polylineOptions) {
        polylines.add(polylineOptions);
    }

    public void removeAllAnnotations() {
        deselectMarkers();
        markers.clear();
        polylines.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /** Closes the info window of the selected marker, if any. */
    public void deselectMarkers() {
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }
    }

    /** Makes the marker the selected one (its info window open), closing any other. */
    public void selectMarker(Marker marker) {
        if (selectedMarker != marker) {
            deselectMarkers();
        }
        selectedMarker = marker;
    }

    /**
     * A tap on a marker, as the map's gesture handling reports it: the click listener runs first,
     * and unless it consumes the tap the marker is selected and its info window opened.
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow(this);
        return true;
    }

    // Camera.

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    /** Fits the camera to the given corner points, with padding in pixels on each side. */
    public void setVisibleCoordinateBounds(LatLng[] coordinates, RectF padding, boolean animated) {
        this.visibleBounds = coordinates.clone();
        this.boundsPadding = new RectF(padding);
        this.boundsAnimated = animated;
        // Only the centre moves here, to the midpoint of the points' extremes: for example,
        // latitudes 10 and 20 give 15. Zoom stays as it was, whereas the real MapView also changes
        // zoom to fit the bounds within the padding. An empty array leaves the centre unchanged.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (LatLng point : coordinates) {
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
        }
        if (coordinates.length > 0) {
            this.latLng = new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2);
        }
    }

    // Read-back getters.

    public String getAccessToken() {
        return accessToken;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public Marker getSelectedMarker() {
        return selectedMarker;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getZoom() {
        return zoom;
    }

    public LatLng[] getVisibleCoordinateBounds() {
        return visibleBounds;
    }

    public RectF getVisibleCoordinateBoundsPadding() {
        return boundsPadding;
    }

    public boolean isVisibleCoordinateBoundsAnimated() {
        return boundsAnimated;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public boolean isTiltEnabled() {
        return tiltEnabled;
    }

    public String getLifecycleState() {
        return lifecycleState;
    }

    public int getLowMemoryCount() {
        return lowMemoryCount;
    }
}
