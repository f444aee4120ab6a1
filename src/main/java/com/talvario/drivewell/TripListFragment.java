/*
 * Shows the user's trips in a list backed by the activity's TripAdapter, with an empty-state
 * layout when there are none. Each resume asks storage for the trip list and the labels and starts
 * a trip reload. TripList events then decide which views are visible and whether the labeling
 * tutorial hint appears. Tapping a trip opens the map screen, or a message when the trip is
 * tag-only. The bulk-edit item starts an action mode run by TripListEditCallback, which shares the
 * editing flag and the adapter with this fragment, and onPause finishes any mode still held.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripList;
import com.squareup.otto.Subscribe;

public final class TripListFragment
extends DriveWellFragment
implements AdapterView.OnItemClickListener {
    ViewGroup noDrivesLayout;
    public static String TAG = "TripListFragment";
    ListView tripList;
    TripAdapter tripAdapter;
    ProgressBar loadingBar;
    /**
     * Edit action mode returned by startSupportActionMode, kept so onPause can finish it.
     */
    android.support.v7.view.ActionMode actionMode;
    TextView hintLabel;
    View tutorialView;
    /**
     * Trip count that must be exceeded before the tutorial hint can appear; with 2, a third trip
     * is needed.
     */
    int tutorialTripThreshold;
    /**
     * True while the edit action mode is open. It is written by TripListEditCallback and checked
     * by startBulkEdit so a second mode is not started.
     */
    boolean editing;
    /**
     * Set by showTrips; startBulkEdit refuses to start editing while it is false.
     */
    boolean hasTrips;

    public TripListFragment() {
        this.tutorialTripThreshold = 2;
        this.hasTrips = false;
        this.editing = false;
        this.showsHomeAsUp = true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_trip_list;
        this.titleResId = R.string.menu_trip_list;
        this.toolbarVisible = true;
        this.analyticsScreenName = this.getString(R.string.analytics_trip_list);
    }

    public static TripListFragment newInstance() {
        return new TripListFragment();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the activity's adapter instead of creating one; TripListEditCallback reaches it
        // through this field.
        this.tripAdapter = this.mainActivity.getTripAdapter();
        this.loadingBar = (ProgressBar) this.fragmentView.findViewById(R.id.tripListLoading);
        this.tripList = (ListView) this.fragmentView.findViewById(R.id.tripList);
        this.noDrivesLayout = (ViewGroup) this.fragmentView.findViewById(R.id.tripListNoDrivesFoundLayout);
        this.tripList.setAdapter(this.tripAdapter);
        this.tripList.setOnItemClickListener(this);
        this.hintLabel = (TextView) this.fragmentView.findViewById(R.id.tripListLabelHint);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.appComponent.getStorage().fetchTripList(Delay.OK, null);
        this.appComponent.getStorage().fetchTripLabels(Delay.OK, null);
        this.appComponent.getStorage().startTripReload();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_context_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_bulk_edit) {
            this.startBulkEdit();
        }
        // Returns true for every item, so every selection counts as handled here, even items other
        // than bulk edit.
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        if(this.actionMode != null) {
            // Finishing the mode makes the framework call onDestroyActionMode, which clears
            // editing and the adapter's selection mode.
            this.actionMode.finish();
        }
    }

    @Subscribe
    public final void onTripListChanged(TripList list) {
        if(list.trips.size() > 0) {
            this.showTrips(true);
            // Offer the labeling tutorial once enough trips exist and the last one is complete
            if(this.tripAdapter.getLabelDialogTime() == null
            && list.trips.size() > this.tutorialTripThreshold
            && list.trips.get(list.trips.size() - 1).tripState == TripState.COMPLETE) {
                // Example: with the threshold of 2, three trips whose last is COMPLETE and no
                // label dialog time show the hint, provided the material exists. If the material
                // is missing, the hint's visibility is left as it was. With two trips the hint is
                // hidden.
                if(this.appComponent.getMarketingManager().getMaterial("TRIP_LABELING_TUTORIAL_DESCRIPTION") != null) {
                    String tutHtml = this.appComponent.getMarketingManager().getMaterial("TRIP_LABELING_TUTORIAL_DESCRIPTION").text;
                    this.tutorialView = this.mainActivity.createWebView(tutHtml);
                    this.hintLabel.setOnClickListener(new TripListHintClickListener(this));
                    this.hintLabel.setVisibility(0);
                }
            }
            else {
                this.hintLabel.setVisibility(8);
            }
        }
        else {
            this.hintLabel.setVisibility(8);
            this.showTrips(false);
        }
    }

    /**
     * Hides the loading bar, shows exactly one of the list and the empty layout, and records the
     * result in hasTrips for startBulkEdit.
     */
    private void showTrips(boolean showTrips) {
        this.loadingBar.setVisibility(8);
        if(showTrips) {
            this.hasTrips = true;
            this.tripList.setVisibility(0);
            this.noDrivesLayout.setVisibility(8);
        }
        else {
            this.hasTrips = false;
            this.tripList.setVisibility(8);
            this.noDrivesLayout.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProcessedTripSummary summary = (ProcessedTripSummary) this.tripAdapter.getItem(position);
        if(summary.tagOnly) {
            // Analytics value -1 marks a tap on a tag-only trip and 1 a tap that opens the map
            // screen.
            this.trackButtonPressWithValue(this.getString(R.string.analytics_action_triplist_trip), -1);
            this.mainActivity.showMessageDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
        }
        else {
            this.trackButtonPressWithValue(this.getString(R.string.analytics_action_triplist_trip), 1);
            this.mainActivity.commitFragment("MapTripFragment", MapTripFragment.setTitleFromResource(position));
        }
    }

    /**
     * Logs -1 and starts nothing when there are no trips or editing is already on. Otherwise it
     * logs 1 and starts the action mode, keeping it in actionMode.
     */
    private void startBulkEdit() {
        if(!this.hasTrips) {
            this.trackButtonPressWithValue(this.getString(R.string.analytics_action_triplist_edit), -1);
        }
        else if(this.editing) {
            this.trackButtonPressWithValue(this.getString(R.string.analytics_action_triplist_edit), -1);
        }
        else {
            this.trackButtonPressWithValue(this.getString(R.string.analytics_action_triplist_edit), 1);
            this.actionMode = this.mainActivity.startSupportActionMode(this.createEditCallback());
        }
    }

    private android.support.v7.view.ActionMode.Callback createEditCallback() {
        return new TripListEditCallback(this);
    }
}
