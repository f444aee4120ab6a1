package com.talvario.drivewell;

import android.os.AsyncTask;
import android.view.View;

import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.model.types.MapScoredTrip;
import com.talvario.drivewell.model.types.MapTrip;
import com.talvario.drivewell.model.types.MapUnscoredTrip;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.service.CLog;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Task retrieving the specified trip from the repo and adding it to the map view.
 */
class MapLoadTask extends AsyncTask<Void, MapTrip, MapTrip> {
    /**
     * The marker and polyline lists are filled on the background thread and read in onPostExecute.
     * AsyncTask orders these so they happen one after the other.
     */
    final MapTripFragment fragment;
    final ProcessedTripSummary tripSummary;
    List<MarkerOptions> markerOptions = new ArrayList<>();
    List<PolylineOptions> polylineOptions = new ArrayList<>();

    public MapLoadTask(MapTripFragment fragment, ProcessedTripSummary tripSummary) {
        this.fragment = fragment;
        this.tripSummary = tripSummary;
    }

    /**
     * Perform a foreground task to show overlays on the map.
     *
     * @param mapTrip the loaded map trip
     */
    @Override
    protected void onPostExecute(MapTrip mapTrip) {
        // Overlays are dropped if the fragment is no longer visible. The center button starts
        // hidden and is shown again by MapTouchRestoreListener on the first touch.
        if (fragment.isVisible()) {
            if (markerOptions.size() > 0) {
                for (MarkerOptions markerOption : markerOptions) {
                    fragment.mapView.addMarker(markerOption);
                }
            }
            if (polylineOptions.size() > 0) {
                for (PolylineOptions polylineOption : polylineOptions) {
                    fragment.mapView.addPolyline(polylineOption);
                }
                fragment.centerMapButton.setVisibility(View.GONE);
                fragment.centerMapButton.bringToFront();
                // The restore listener is installed only when the trip has at least one polyline.
                fragment.mapView.setOnTouchListener(new MapTouchRestoreListener(this));
            }
        }
    }

    /**
     * Perform a foreground task to pan and zoom the map.
     *
     * @param trips the map trip to pan and zoom to (only the first element is used)
     */
    @Override
    protected void onProgressUpdate(MapTrip... trips) {
        // Only the first element is read. A null trip means loading failed, so the map zooms out
        // to level 1 and its touch listener is removed.
        MapTrip tripData = trips[0];
        if (fragment.isVisible()) {
            if (tripData != null) {
                // The two corners are north-east (max lat and lon) and south-west (min lat and
                // lon). zoomToRoute(false) reads them from the fragment.
                fragment.boundsPoints = new LatLng[2];
                fragment.boundsPoints[0] = new LatLng(tripData.boundingBox.maxLat, tripData.boundingBox.maxLon);
                fragment.boundsPoints[1] = new LatLng(tripData.boundingBox.minLat, tripData.boundingBox.minLon);
                fragment.zoomToRoute(false);
            } else {
                fragment.mapView.setZoom(1.0);
                fragment.mapView.setOnTouchListener(null);
            }
        }
    }

    @Override
    protected MapTrip doInBackground(Void... v) {
        return loadTripInBackground(v);
    }

    /**
     * Perform a background task to load a trip and prepare its map overlays.
     */
    private MapTrip loadTripInBackground(Void... v) {
        CLog.i("MapTripFragment", "LoadMapTask " +
                StringUtils.getShortenedString(tripSummary.driveId) + " " + tripSummary.tripState);

        MapTrip tripData;

        // publish the trip first so the map can pan and zoom to it
        if (tripSummary.tripState == TripState.COMPLETE) {
            tripData = fragment.mapDataReader.getScoredDrive(
                    tripSummary.driveId);
        } else {
            tripData = fragment.mapDataReader.getPendingDrive(
                    tripSummary.driveId);
        }
        publishProgress(tripData);

        // then prepare the overlays for the trip
        if (tripSummary.tripState == TripState.COMPLETE) {
            // The casts assume a COMPLETE trip is a MapScoredTrip and any other state is a
            // MapUnscoredTrip. If the reader returns null, null is passed through to the overlay
            // builders.
            fragment.addScoredTripOverlays(tripSummary, (MapScoredTrip) tripData,
                    markerOptions, polylineOptions);
        } else {
            fragment.addUnscoredTripOverlays(tripSummary, (MapUnscoredTrip) tripData,
                    markerOptions, polylineOptions);
        }

        return tripData;
    }
}
