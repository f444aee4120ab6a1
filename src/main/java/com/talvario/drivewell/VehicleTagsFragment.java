/*
 * Shows the tags known to the event store, lets the user set the nickname of the vehicle linked to
 * a tag and shows a Bluetooth warning. The list is only filled in onVehicleTagsChanged. Resume,
 * tag state changes, heartbeats, a ready service, the refresh button and a finished upsert each
 * just call requestUpdate on the event store. Tapping a row opens a nickname dialog whose OK
 * handler sets linkProgressBar. While that field is non-null, row taps and refresh clicks are
 * ignored, and onUpsertVehicle hides and clears it.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.model.types.Heartbeat;
import com.talvario.drivewell.model.types.ServiceReadyState;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.talvario.drivewell.model.types.VehicleTag;
import com.talvario.drivewell.model.types.VehicleTags;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ErrorMessageDialog;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.ButtonStateHelper;
import com.squareup.otto.Subscribe;

public final class VehicleTagsFragment extends DriveWellFragment implements AdapterView.OnItemClickListener
{
    /**
     * Also passed to ErrorMessageDialog when an upsert fails.
     */
    public static String TAG = "VehicleTagsFragment";

    VehicleTagAdapter adapter;
    BluetoothWarningTextView bluetoothWarningView;
    ProgressBar loadingView;
    ListView listView;
    ViewGroup noTagsLayout;
    ButtonStateHelper refreshLayout;
    /**
     * Spinner in the row whose link request is pending, or null when none is pending.
     * LinkClickListener sets it and onUpsertVehicle clears it.
     */
    ProgressBar linkProgressBar;

    /**
     * Records whether the tapped tag had no nickname when its dialog opened. onUpsertVehicle uses
     * it to show the success message for a first link but not for a rename.
     */
    boolean nicknameMissing;

    public static VehicleTagsFragment newInstance() {
        VehicleTagsFragment fragment = new VehicleTagsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_vehicle_tags;
        titleResId = R.string.menu_vehicle_tags;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter gets the fragment so the rows can be tied back to it, and the activity as
        // its context.
        adapter = new VehicleTagAdapter(this, mainActivity);
        bluetoothWarningView = (BluetoothWarningTextView)fragmentView.findViewById(R.id.vehicleTagsBluetoothWarningTextView);
        loadingView = (ProgressBar)fragmentView.findViewById(R.id.tagListLoading);
        listView = (ListView)fragmentView.findViewById(R.id.tagList);
        noTagsLayout = (ViewGroup)fragmentView.findViewById(R.id.tagListNoTagsFoundLayout);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Wraps the refresh layout, text and spinner by id. RefreshClickListener turns its spinner
        // on, and onVehicleTagsChanged turns it off.
        refreshLayout = new ButtonStateHelper(fragmentView, R.id.tagVehiclesRefreshLayout, R.id.tagVehiclesRefreshText, R.id.tagVehiclesRefreshProgress);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnClickListener(new RefreshClickListener(this));
    }

    /**
     * Hides the initial loading spinner and shows either the list or the no-tags layout, never
     * both at once.
     */
    private void showTagList(boolean visible)
    {
        loadingView.setVisibility(View.GONE);
        if (visible)
        {
            listView.setVisibility(View.VISIBLE);
            noTagsLayout.setVisibility(View.GONE);
        }
        else
        {
            listView.setVisibility(View.GONE);
            noTagsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The Bluetooth warning is refreshed on every resume, and again on each
        // BluetoothStateChange event.
        bluetoothWarningView.scheduleRefresh();

        // Asks for current tags on every resume. The list itself only changes when a VehicleTags
        // event reaches onVehicleTagsChanged.
        appComponent.getEventStore().requestUpdate();
    }

    @Subscribe
    public void onTagStateChanged(TagStateChange change)
    {
        appComponent.getEventStore().requestUpdate(); // refresh tag and link states
    }

    @Subscribe
    public void onBluetoothStateChanged(BluetoothStateChange btStateChange) {
        bluetoothWarningView.scheduleRefresh();
    }

    @Subscribe
    public void onHeartbeat(Heartbeat heartbeat)
    {
        // Each heartbeat triggers another request, so the tag list keeps being re-requested for as
        // long as heartbeats arrive.
        appComponent.getEventStore().requestUpdate(); // refresh tag and link states
    }

    /** refresh data once service is ready */
    @Subscribe
    public void onServiceReady(ServiceReadyState state) {
        // Service states other than READY are ignored.
        if (state == ServiceReadyState.READY) {
            appComponent.getEventStore().requestUpdate(); // refresh tag and link states
        }
    }

    @Subscribe
    public void onVehicleTagsChanged(VehicleTags vehicleTags)
    {
        // Stops the refresh spinner for every result, including an empty one.
        refreshLayout.showProgress(false);

        // Cleared first so tags that are gone drop out. A null or empty tag list shows the no-tags
        // layout instead.
        adapter.clear();

        if (vehicleTags.tags != null && vehicleTags.tags.size() > 0)
        {
            adapter.addAll(vehicleTags.tags);
            showTagList(true);
        }
        else
        {
            showTagList(false);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The item is read before the pending check, but it is only used when no link is pending.
        final VehicleTag vehicleTag = adapter.getItem(position);
        // ignore clicks while a link request is pending
        if (linkProgressBar == null)
        {
            // Set when the dialog opens, so a rename leaves it false and a later success shows no
            // message.
            nicknameMissing = (vehicleTag.nickname == null);
            final LayoutInflater inflater = LayoutInflater.from(mainActivity);
            // Inflated with fragmentView for layout params but not attached to it; the dialog
            // shows it.
            final View dialogView = inflater.inflate(R.layout.vehicle_tag_link_dialog, (ViewGroup) fragmentView, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            // The tapped row view goes to LinkClickListener so the spinner can be found in that
            // row.
            builder.setTitle(R.string.tagLinkDialogTitle)
                    .setView(dialogView)
                    .setPositiveButton(R.string.OK, new LinkClickListener(this, dialogView, view, vehicleTag))
                    .setNegativeButton(R.string.Cancel, new CancelClickListener(this));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Subscribe
    public void onUpsertVehicle(UpsertVehicleResponse response)
    {
        // A response can arrive while no link is pending, for example when the spinner is already
        // cleared, so the spinner is only hidden when it is set.
        if (linkProgressBar != null)
        {
            linkProgressBar.setVisibility(View.GONE);
        }
        // Clearing it lets row taps and the refresh button work again, whether the request
        // succeeded or failed.
        linkProgressBar = null;

        // A successful rename shows nothing; a successful first link shows the success message.
        if (response.isSuccess) {
            if (nicknameMissing)
            {
                mainActivity.showMessageDialog(R.string.tagLinkSuccessTitle, R.string.tagLinkSuccessBody, false);
            }
        }
        else
        {
            // Failures show an error dialog built from the response, the appserver error code
            // strings and the network error body.
            new ErrorMessageDialog<UpsertVehicleResponse>(TAG).showDialog(mainActivity, response, R.array.appserver_error_code_strings,
                    R.string.ok, R.string.tagLinkFailedTitle, R.string.network_error_body);
        }

        // update list with changes:
        appComponent.getEventStore().requestUpdate(); // refresh tag and link states
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the tag diagnostics item before calling the base class.
        inflater.inflate(R.menu.menu_tag_diagnostics, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the diagnostics item is handled here; every other item goes to the base class.
        if (id == R.id.menu_tag_diagnostics) {
            mainActivity.showFragment(TagDiagnosticsFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
