/*
 * Shows one trip from the activity's shared trip adapter on the activity's map view, with a
 * summary, a score breakdown panel that slides in and out, a collapsible footer, and methods to
 * step to the next or previous trip. showTrip is the hub: it loads the indexed summary, restarts
 * the background map loader, binds the summary and breakdown views, and decides driver mode, which
 * controls the header text and whether the breakdown is hidden. The map view belongs to the
 * activity; it is attached to this layout in onResume and detached in onPause. Helper listener
 * objects hold a reference to this fragment and read or change its fields, such as
 * breakdownHidden, mapView and the footer views, directly.
 */
package com.talvario.drivewell;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.ScoreBreakdownAdapter;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.model.types.MapDataReader;
import com.talvario.drivewell.model.types.MapEvent;
import com.talvario.drivewell.model.types.MapPrimaryLineType;
import com.talvario.drivewell.model.types.MapScoredTrip;
import com.talvario.drivewell.model.types.MapSecondaryLineType;
import com.talvario.drivewell.model.types.MapUnscoredTrip;
import com.talvario.drivewell.model.types.MapWaypoint;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MapTripFragment extends DriveWellFragment {
    /**
     * Static counter shared by all instances; each constructor stores the current value as
     * instanceNumber and then increments it.
     */
    static int instanceCount = 0;
    final double collapseRatio = 0.09;
    View poweredByText;
    int instanceNumber;
    MapDataReader mapDataReader;
    MapLoadTask tripLoader;
    DateFormat timeFormat;

    IconFactory iconFactory;
    MapView mapView;
    RelativeLayout tripLayout;
    /**
     * Position of the shown trip in tripAdapter. setTitleFromResource sets it, and showNextTrip
     * and showPreviousTrip move it only within 0 to count-1.
     */
    int tripIndex;
    TripAdapter tripAdapter;
    ViewGroup headerStationary;
    TextView headerText;
    ImageView headerPointer;
    ViewGroup scoreBreakdownView;
    ViewGroup footerStationary;
    ViewGroup footerAnimated;
    ViewGroup tripSummaryView;
    RelativeLayout centerMapButton;

    /**
     * Points handed to the map when zooming; zoomToRoute does nothing while this is null.
     */
    LatLng[] boundsPoints;

    final float routeAlpha = 0.75f;
    /**
     * breakdownHidden records the state the last slide animation was started toward. It is set
     * before the animation runs, so checks made mid-animation already see the target state.
     */
    boolean breakdownHidden = false;
    boolean footerAnimatedShown = false;
    boolean driverMode = false;
    boolean breakdownForced = false;

    Runnable showBreakdownTask;
    View.OnClickListener headerClickListener;
    View.OnClickListener footerClickListener;

    ImageView navigationLeft;
    ImageView navigationRight;

    /**
     * Creates a fragment preset to show the trip at the given adapter index. The index is not
     * checked here; an out-of-range index is handled later in showTrip by returning to the
     * dashboard.
     */
    public static MapTripFragment setTitleFromResource(final int index) {
        final MapTripFragment fragment = new MapTripFragment();
        fragment.tripIndex = index;
        return fragment;
    }

    public MapTripFragment() {
        // The listeners and the breakdown task are created once per instance and reused when the
        // view is recreated.
        this.instanceNumber = instanceCount++;
        this.tripIndex = 0;
        this.headerPointer = null;
        this.headerClickListener = new TripHeaderClickListener(this);
        this.footerClickListener = new TripFooterClickListener(this);
        this.showBreakdownTask = new BreakdownRunnable(this);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.layoutId = R.layout.fragment_map_trip;
        this.titleResId = R.string.menu_map_trip;
        this.analyticsScreenName = getString(R.string.analytics_trip_summary);
    }

    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // The trip list comes from the activity's adapter, so tripIndex refers to that shared
        // list.
        this.tripAdapter = this.mainActivity.getTripAdapter();
        this.headerStationary = (ViewGroup) this.fragmentView.findViewById(R.id.mapHeaderStationary);
        this.scoreBreakdownView = (ViewGroup) this.fragmentView.findViewById(R.id.mapScoreBreakdown);
        this.tripLayout = (RelativeLayout) this.fragmentView.findViewById(R.id.mapTripLayout);

        this.mapView = this.mainActivity.getMapView();
        // The map view is shared with the activity, so markers and lines left from earlier use are
        // cleared before this screen's marker click handler is installed.
        this.mapView.removeAllAnnotations();
        this.mapView.setOnMarkerClickListener(new TripMarkerClickListener(this));
        this.iconFactory = IconFactory.getInstance(this.mainActivity);
        this.mapDataReader = new MapDataReader(this.mainActivity);

        this.footerStationary = (ViewGroup) this.fragmentView.findViewById(R.id.mapFooterStationary);
        this.footerAnimated = (ViewGroup) this.fragmentView.findViewById(R.id.mapFooterAnimated);

        // The header and the breakdown panel share one click listener, and both footers share
        // another.
        this.headerStationary.setOnClickListener(this.headerClickListener);
        this.scoreBreakdownView.setOnClickListener(this.headerClickListener);
        this.headerPointer = (ImageView) this.fragmentView.findViewById(R.id.mapHeaderPointer);
        this.headerText = (TextView) this.fragmentView.findViewById(R.id.mapHeaderText);

        this.footerAnimated.setOnClickListener(this.footerClickListener);
        this.footerStationary.setOnClickListener(this.footerClickListener);
        this.footerAnimatedShown = false;

        this.centerMapButton = (RelativeLayout) this.fragmentView.findViewById(R.id.centerMapButton);
        this.centerMapButton.setOnTouchListener(new MapTouchDeselectListener(this));

        this.navigationLeft = (ImageView) this.fragmentView.findViewById(R.id.mapNavigationLeft);
        this.navigationRight = (ImageView) this.fragmentView.findViewById(R.id.mapNavigationRight);

        this.navigationLeft.setOnClickListener(new MapFragmentClickListener(this));
        this.navigationRight.setOnClickListener(new ToggleClickListener(this));

        this.tripSummaryView = (ViewGroup) this.fragmentView.findViewById(R.id.mapTripSummary);
        this.poweredByText = this.fragmentView.findViewById(R.id.poweredByText);

        // Short time style in the default locale, used for the time shown in marker snippets.
        this.timeFormat = DateFormat.getTimeInstance(3, Locale.getDefault());
        // When isTwScoring() reports true, the speeding legend entry is removed from the layout
        // (GONE).
        if (this.appComponent.getTaskStore().isTwScoring()) {
            ((TextView) this.fragmentView.findViewById(R.id.mapTripLegendRouteSpeeding)).setVisibility(8);
        }
    }

    final void showNextTrip() {
        // At the last trip nothing happens. Otherwise the old annotations are cleared before the
        // next trip is drawn, so markers from the two trips do not mix.
        final int newTripIndex = this.tripIndex + 1;
        if (newTripIndex < this.tripAdapter.getCount()) {
            this.tripIndex = newTripIndex;
            this.mapView.removeAllAnnotations();
            showTrip(false);
        }
    }

    final void showPreviousTrip() {
        // At index 0 nothing happens.
        final int newTripIndex = this.tripIndex - 1;
        if (newTripIndex >= 0) {
            this.tripIndex = newTripIndex;
            this.mapView.removeAllAnnotations();
            showTrip(false);
        }
    }

    /**
     * Add the trip's marker and polyline options to the given lists
     */
    final void addUnscoredTripOverlays(final ProcessedTripSummary summary, final MapUnscoredTrip unscoredTrip, final List<MarkerOptions> markers, final List<PolylineOptions> polylines) {
        // Nothing is added for a null trip or one without locations. With a single location, the
        // start and end markers land on the same point and the polyline has one point.
        if (unscoredTrip != null && unscoredTrip.locations != null && unscoredTrip.locations.size() != 0) {
            // Polyline points
            int numPoints = unscoredTrip.locations.size();
            final List<LatLng> polylinePoints = new ArrayList<>(numPoints);
            for (final SimpleLocation location : unscoredTrip.locations) {
                polylinePoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // Start/end points
            markers.add(createEndpointMarker(true, unscoredTrip.locations.get(0)));
            markers.add(createEndpointMarker(false, unscoredTrip.locations.get(unscoredTrip.locations.size() - 1)));

            // Unscored routes get one solid black line of width 10 at 75% opacity, with no
            // per-segment coloring.
            final int route_color = getResources().getColor(R.color.black);
            final LatLng[] pp = polylinePoints.toArray(new LatLng[polylinePoints.size()]);
            polylines.add(new PolylineOptions().add(pp).alpha(0.75f).color(route_color).width(10.0f));
        }
    }

    /**
     * Add the trip's marker and polyline options to the given lists
     */
    final void addScoredTripOverlays(final ProcessedTripSummary summary, final MapScoredTrip scoredTrip, final List<MarkerOptions> markers, final List<PolylineOptions> polylines) {
        Resources resources = getResources();
        
        // Waypoints are grouped into runs that share the same (primary, secondary) line type pair,
        // and each run becomes its own styled polyline. For types A,A,B,B,A the runs are [w0,w1]
        // as A, [w2,w3] as B and [w4] as A. The waypoint where the type changes opens the new run
        // and is not added to the previous one.
        if (scoredTrip != null && scoredTrip.waypoints != null && scoredTrip.waypoints.size() != 0) {
            Pair<MapPrimaryLineType, MapSecondaryLineType> lastType = null;

            // Build the route polyline options
            final List<LatLng> pathPoints = new ArrayList<>();
            for (final MapWaypoint waypoint : scoredTrip.waypoints) {
                final LatLng newPoint = new LatLng(waypoint.lat, waypoint.lon);
                pathPoints.add(newPoint);

                Pair<MapPrimaryLineType, MapSecondaryLineType> newType = new Pair<>(waypoint.primaryLineType, waypoint.secondaryLineType);
                // The first waypoint seeds lastType, so it never counts as a transition.
                if (lastType == null) {
                    lastType = newType;
                }
                if (!newType.equals(lastType)) {
                    // We are transitioning from one route segment to another.
                    // Add the current segment options.
                    addRouteSegment(pathPoints, lastType, polylines, resources);

                    // Start the next route segment.
                    lastType = newType;
                    // Clearing the list leaves the segment just added untouched, because
                    // addRouteSegment already copied its points into an array.
                    pathPoints.clear();
                    pathPoints.add(newPoint);
                }
            }
            // Flushes the final run, which the loop never closes because no later transition
            // follows it.
            addRouteSegment(pathPoints, lastType, polylines, resources);

            // Add the start and end points as markers
            if (summary.start != null) {
                // Start and end markers come from the summary rather than from the waypoints, so
                // each appears only when the summary has it.
                markers.add(createTimedMarker(true, summary.start.ts.getTime(), new LatLng(summary.start.lat, summary.start.lon)));
            }
            if (summary.end != null) {
                markers.add(createTimedMarker(false, summary.end.ts.getTime(), new LatLng(summary.end.lat, summary.end.lon)));
            }

            // Add all the events
            if (scoredTrip.events != null) {
                // Events for which createEventMarker returns null, meaning any type other than
                // braking, cornering or acceleration, add no marker.
                for (final MapEvent event : scoredTrip.events) {
                    final MarkerOptions eventMarker = createEventMarker(event);
                    if (eventMarker != null) {
                        markers.add(eventMarker);
                    }
                }
            }

        }
    }

    /**
     * Turns a SimpleLocation into a timed marker, using the location's own timestamp.
     */
    private MarkerOptions createEndpointMarker(final boolean start, final SimpleLocation point) {
        final LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
        return createTimedMarker(start, point.getTimestamp(), latLng);
    }

    /**
     * Start and end markers differ only in drawable and title. A timestamp of 0 means none and
     * gives a null snippet. Any other value is formatted as epoch milliseconds, which DateFormat
     * accepts as a Number, in the short time style.
     */
    private MarkerOptions createTimedMarker(final boolean start, final long timestamp, final LatLng latLng) {
        final int drawableId = (start ? R.drawable.map_marker_start : R.drawable.map_marker_end);
        final String title = (start ? getString(R.string.mapTripStart) : getString(R.string.mapTripEnd));
        // null snippet if no timestamp
        String snippet = null;
        if (timestamp != 0) {
            new Date(timestamp);
            snippet = this.timeFormat.format(timestamp);
        }

        final Drawable drawable = getResources().getDrawable(drawableId);
        final Icon icon = this.iconFactory.fromDrawable(drawable);
        return new MarkerOptions().position(latLng).title(title).snippet(snippet).icon(icon);
    }

    private MarkerOptions createEventMarker(final MapEvent event) {
        // Event types other than the three handled get no marker.
        int drawableId = 0;
        int textId = 0;
        switch (event.mEventType) {
            case HARD_BRAKE:
                drawableId = R.drawable.map_marker_braking;
                textId = event.isSevere ? R.string.mapTripSevereBraking : R.string.mapTripLegendBraking;
                break;

            case HARD_TURN:
                drawableId = R.drawable.map_marker_cornering;
                textId = event.isSevere ? R.string.mapTripSevereCornering : R.string.mapTripLegendCornering;
                break;

            case HARD_ACCEL:
                drawableId = R.drawable.map_marker_accel;
                textId = event.isSevere ? R.string.mapTripSevereAcceleration : R.string.mapTripLegendAcceleration;
                break;
            default:
                return null;
        }

        // Calc speed should be in proper units
        double speed = event.speedKmh;
        int speedUnitsId = R.string.mapTripEventKm;
        // Speeds are stored in km/h. With the miles preference they are scaled by 0.621371 and the
        // miles string is used, so 100 km/h shows as about 62.1.
        if (this.appComponent.getTaskStore().isShowMilesPreference()) {
            speedUnitsId = R.string.mapTripEventMi;
            speed = speed * 0.621371;
        }

        // The unit string resource is the format pattern; it takes the event's formatted time and
        // the speed as its two arguments.
        final String snippet = String.format(getString(speedUnitsId), this.timeFormat.format(event.ts), speed);
        final Drawable drawable = ContextCompat.getDrawable(this.mainActivity, drawableId);
        final Icon icon = this.iconFactory.fromDrawable(drawable);
        return new MarkerOptions().position(new LatLng(event.lat, event.lon)).title(getString(textId)).snippet(snippet).icon(icon);
    }

    /**
     * A run with no points or no type is skipped. The primary type picks the route color:
     * ESTIMATED uses map_inferred, any of the three speeding levels uses map_speeding, and
     * everything else uses map_waypoints.
     */
    private void addRouteSegment(final List<LatLng> pathPoints, final Pair<MapPrimaryLineType, MapSecondaryLineType> routeType, final List<PolylineOptions> polylines, Resources resources) {
        if (pathPoints != null && pathPoints.size() != 0 && routeType != null) {
            final int color;
            switch (routeType.first) {
                case ESTIMATED:
                    color = resources.getColor(R.color.map_inferred);
                    break;

                case SPEEDING_HIGH:
                case SPEEDING_MEDIUM:
                case SPEEDING_LOW:
                    color = resources.getColor(R.color.map_speeding);
                    break;

                default:
                    color = resources.getColor(R.color.map_waypoints);
                    break;
            }

            final int innerColor;
            // Only DISTRACTED gets an inner color; 0 serves as the marker for no extra line.
            switch (routeType.second) {
                case DISTRACTED:
                    innerColor = resources.getColor(R.color.map_phone_motion_exterior);
                    break;

                default:
                    innerColor = 0;
                    break;
            }

            int width = 10;
            final LatLng[] p = pathPoints.toArray(new LatLng[pathPoints.size()]);
            // For distracted runs, a width-15 line in the distracted color is added first and the
            // route line after it is narrowed from 10 to 3, so the list holds a wide
            // distracted-color line followed by a narrow route line over the same points. Other
            // runs get only the width-10 route line.
            if (innerColor != 0) {
                width = 3;
                polylines.add(new PolylineOptions().add(p).color(innerColor).width(15.0f));
            }
            polylines.add(new PolylineOptions().add(p).color(color).alpha(0.75f).width(width));
        }
    }

    final void zoomToRoute(final boolean animated) {
        if (this.boundsPoints != null) {
            // Fits the map to the stored points with padding of 100 on every side.
            this.mapView.setVisibleCoordinateBounds(this.boundsPoints, new RectF(100, 100, 100, 100), animated);
        }
    }

    @Subscribe
    public final void onTransportModeChanged(final UserTransportationMode mode) {
        // Only DRIVER counts as driver mode; any other mode switches the header to the no-score
        // text.
        this.driverMode = (mode == UserTransportationMode.DRIVER);
        updateHeader();
        trackButtonPress(getString(R.string.analytics_action_trip_modechanged) + mode.toString());
    }

    private void updateHeader() {
        // In non-driver mode the pointer is also set to the gray down pointer; driver mode leaves
        // the pointer image untouched here.
        if (this.driverMode) {
            this.headerText.setText(R.string.mapInfoText);
            this.headerText.setTextColor(getResources().getColor(R.color.maptrip_header_footer_text));
        } else {
            this.headerPointer.setImageResource(R.drawable.pointer_down_gray);
            this.headerText.setText(R.string.mapInfoTextNoScore);
            this.headerText.setTextColor(getResources().getColor(R.color.maptrip_header_footer_text_unavailable));
        }
    }

    final void updateBreakdownVisibility() {
        // In driver mode, a shown breakdown is hidden if the user has not learned it yet or
        // breakdownForced is set; once it is learned and not forced, it stays as it is. Outside
        // driver mode, a hidden breakdown slides back in. For example, driver mode, not learned
        // and shown gives hide; driver mode, learned and not forced gives no change.
        if (this.driverMode) {
            if (!this.breakdownHidden && (!hasLearnedScoreBreakdown() || this.breakdownForced)) {
                hideScoreBreakdown();
            }
        } else if (this.breakdownHidden) {
            showScoreBreakdown();
        }
    }

    final void hideScoreBreakdown() {
        this.breakdownHidden = true;
        // Slides the panel down by its own current height. If the view has not been laid out yet,
        // its height is 0 and it does not move.
        final ObjectAnimator scoreBreakdownAnimation = ObjectAnimator.ofFloat(this.scoreBreakdownView, "translationY", new float[]{this.scoreBreakdownView.getHeight()});
        scoreBreakdownAnimation.addListener(new PointerUpAnimatorListener(this));
        scoreBreakdownAnimation.start();
    }

    final void showScoreBreakdown() {
        this.breakdownHidden = false;
        // Returns the panel to its resting position at translation 0.
        final ObjectAnimator scoreBreakdownAnimation = ObjectAnimator.ofFloat(this.scoreBreakdownView, "translationY", new float[]{0.0f});
        scoreBreakdownAnimation.addListener(new PointerDownAnimatorListener(this));
        scoreBreakdownAnimation.start();
    }

    final void showFooterAnimated() {
        this.footerAnimatedShown = true;
        final ObjectAnimator mapFooterAnimation = ObjectAnimator.ofFloat(this.footerAnimated, "translationY", new float[]{0.0f});
        mapFooterAnimation.addListener(new FooterShowAnimationListener(this));
        mapFooterAnimation.start();
    }

    final void hideFooterAnimated() {
        // Collapses the animated footer by shifting it down by the height difference of the two
        // footers, e.g. 300 − 100 = 200. When the animation ends, FooterAnimationListener swaps in
        // the stationary footer.
        final int collapseDistance = this.footerAnimated.getHeight() - this.footerStationary.getHeight();
        this.footerAnimatedShown = false;
        final ObjectAnimator mapFooterAnimation = ObjectAnimator.ofFloat(this.footerAnimated, "translationY", new float[]{collapseDistance});
        mapFooterAnimation.addListener(new FooterAnimationListener(this));
        mapFooterAnimation.start();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The shared map view fills the layout (MATCH_PARENT) between the stationary header
        // (BELOW) and the stationary footer (ABOVE). onPause must remove it again, since a view
        // can have only one parent and the activity reuses it.
        final RelativeLayout.LayoutParams mapViewLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
        mapViewLayoutParams.addRule(2, R.id.mapFooterStationary);
        mapViewLayoutParams.addRule(3, R.id.mapHeaderStationary);
        this.tripLayout.addView(this.mapView, mapViewLayoutParams);
        // Passing true defers the breakdown decision to the posted task.
        showTrip(true);
    }

    private void showTrip(boolean immediate) {
        ProcessedTripSummary summary;

        try {
            // An index outside the adapter leaves nothing to show, so the screen falls back to the
            // dashboard.
            summary = this.tripAdapter.getItem(this.tripIndex);
        } catch (final IndexOutOfBoundsException e) {
            // bad tripIndex - there's nothing to show
            this.mainActivity.showFragment("DashboardFragment");
            CLog.e("MapTripFragment", "showTrip", e);
            return;
        }


        // Set up the map task
        if (this.tripLoader != null) {
            // Any load still running for the previous trip is cancelled before the new one starts,
            // so only the latest trip's loader stays referenced.
            this.tripLoader.cancel(true);
        }
        this.tripLoader = new MapLoadTask(this, summary);
        this.tripLoader.execute();

        this.tripAdapter.bindTripView(summary, this.tripSummaryView, null, this.tripIndex, true);

        ScoreBreakdownAdapter breakdownAdapter = new ScoreBreakdownAdapter(this.mainActivity, summary);
        View v = this.fragmentView.findViewById(R.id.mapScoreBreakdown);
        breakdownAdapter.bind(v);

        // Driver mode needs both a DRIVER transport mode and a COMPLETE trip; any other case shows
        // the no-score header.
        this.driverMode = this.appComponent.getTransportModeManager().resolveTransportationMode(summary) == UserTransportationMode.DRIVER && summary.tripState == TripState.COMPLETE;
        updateHeader();

        if (immediate) {
            // On first display, the visibility check runs 250 ms later through showBreakdownTask,
            // which skips it if the fragment has been removed meanwhile. When stepping between
            // trips, the check runs at once.
            this.mainActivity.getHandler().postDelayed(this.showBreakdownTask, 250);
        } else {
            updateBreakdownVisibility();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Detaching the map view pairs with the addView in onResume. The breakdown is reset to
        // shown and the footer collapsed, so the screen starts from that state next time.
        this.tripLayout.removeView(this.mapView);
        showScoreBreakdown();
        hideFooterAnimated();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cancels any running loader once the fragment leaves its activity.
        if (this.tripLoader != null) {
            this.tripLoader.cancel(true);
        }
    }

    final void markScoreBreakdownLearned() {
        // Writes only when the flag is not already set, and apply() saves in the background. The
        // key must match the one read in hasLearnedScoreBreakdown.
        if (!hasLearnedScoreBreakdown()) {
            final SharedPreferences.Editor edit = this.appComponent.getPreferences().edit();
            edit.putBoolean("USER_LEARNED_SCOREBREAKDOWN", true);
            edit.apply();
        }
    }

    private boolean hasLearnedScoreBreakdown() {
        return this.appComponent.getPreferences().getBoolean("USER_LEARNED_SCOREBREAKDOWN", false);
    }


    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem share = menu.findItem(R.id.menu_share);
        // The share entry is visible only when the activity enables sharing, and its title then
        // comes from the text provider's SHARE_TITLE_MAP material.
        if (share != null) {
            share.setVisible(this.mainActivity.isShareEnabled());
            if (this.mainActivity.isShareEnabled()) {
                share.setTitle(this.appComponent.getTextProvider().getMaterial("SHARE_TITLE_MAP").text);
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_share, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Share passes the title, URL and text from the text provider to the activity. The method
        // still returns the base class's result for every item, including share.
        if (menuItem.getItemId() == R.id.menu_share) {
            trackButtonPress(getString(R.string.analytics_action_trip_share));
            this.mapView.setDrawingCacheEnabled(true);
            // clicked Share
            this.mainActivity.shareContent(this.appComponent.getTextProvider().getMaterial("SHARE_TITLE_MAP").text, this.appComponent.getTextProvider().getMaterial("SHARE_URL").text, this.appComponent.getTextProvider().getMaterial("SHARE_TEXT_MAP").text, null);
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
