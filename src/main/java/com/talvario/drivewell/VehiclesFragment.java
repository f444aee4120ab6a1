/*
 * Lists the user's vehicles from the vehicle manager and lets the user edit a registration in a
 * four-field dialog. onResume and every UpsertVehicleResponse call fetchVehicles, and the Vehicles
 * result is handled in onVehiclesChanged, which fills VehicleAdapter. The adapter reads
 * nicknameEditable and registrationEditable, set from boolean resources in onActivityCreated. It
 * calls showRegistrationDialog when a registration is tapped, and RegistrationClickListener then
 * sends the joined fields.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.talvario.drivewell.model.types.Vehicle;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.regex.Pattern;

public final class VehiclesFragment extends DriveWellFragment {
    public static String TAG = "VehiclesFragment";

    VehicleAdapter adapter;
    ProgressBar loadingView;
    ListView listView;

    /**
     * Limits the no-vehicles message to once per fragment instance, however many empty results
     * arrive.
     */
    boolean noDataShown = false;
    boolean nicknameEditable;
    boolean registrationEditable;

    public static VehiclesFragment newInstance() {
        VehiclesFragment fragment = new VehiclesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_vehicles;
        titleResId = R.string.menu_vehicles;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read from resources before the adapter is built, because the adapter checks them on
        // every row bind.
        nicknameEditable = getResources().getBoolean(R.bool.isVehicleNicknameEditable);
        registrationEditable = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);

        adapter = new VehicleAdapter(this, mainActivity);
        loadingView = (ProgressBar) fragmentView.findViewById(R.id.vehiclesListLoading);
        listView = (ListView) fragmentView.findViewById(R.id.vehiclesList);
        listView.setAdapter(adapter);

        // The add-new-tag button goes to the tag-enabling screen through AddTagClickListener.
        fragmentView.findViewById(R.id.vehiclesAddNewTag).setOnClickListener(new AddTagClickListener(this));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fetched on every resume; the result is handled in onVehiclesChanged.
        appComponent.getVehicleManager().fetchVehicles(Delay.NONE, null);
    }

    @Subscribe
    public void onVehiclesChanged(Vehicles vehicles)
    {
        // The loading spinner is hidden for every outcome.
        loadingView.setVisibility(View.GONE);

        // On failure or empty data the rows already shown stay in place, because the adapter is
        // only cleared in the last branch.
        if (!vehicles.isSuccess) {
            mainActivity.showMessageDialog(R.string.network_error_title, R.string.vehiclesNetworkErrorBody, false);
        }
        else if (vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
            if (!noDataShown) {
                mainActivity.showMessageDialog(R.string.vehiclesNoDataTitle, R.string.vehiclesNoDataBody, false);
            }
            noDataShown = true;
        }
        else {
            adapter.clear();
            adapter.addAll(vehicles.vehicles);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds the registration dialog for a vehicle and fills the four fields from its stored
     * registration. It reads vehicle.registration without a null check. VehicleAdapter only
     * attaches the calling listener to rows whose registration is non-null.
     */
    void showRegistrationDialog(final Vehicle vehicle)
    {
        final LayoutInflater inflater = LayoutInflater.from(mainActivity);
        final View dialogView = inflater.inflate(R.layout.vehicle_registration_dialog, (ViewGroup) fragmentView, false);
        final EditText field1View = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField1);
        final EditText field2View = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField2);
        final EditText field3View = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField3);
        final EditText field4View = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField4);
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.enableTagRegistrationTitle)
                .setView(dialogView)
                .setPositiveButton(R.string.OK, new RegistrationClickListener(this, field1View, field2View, field3View, field4View, vehicle))
                .setNegativeButton(R.string.Cancel, new CancelRegistrationListener(this));
        AlertDialog dialog = builder.create();
        // The fields are filled after show. The EditText references come from the same inflated
        // dialogView, so setting them still updates the visible dialog.
        dialog.show();

        // restore registration values
        if (vehicle.registration.contains("|"))
        {
            // Pattern.quote is needed because split takes a regex, and a bare '|' would split
            // between every character. For example "1|ABC|123|x" gives four parts.
            String[] parts = vehicle.registration.split(Pattern.quote("|"));
            // Any other count leaves the fields empty and only logs. For example "1|ABC|123|"
            // gives three parts because split drops trailing empty strings. A registration without
            // '|' skips this block and leaves the fields empty without a log.
            if (parts.length == 4)
            {
                field1View.setText(parts[0]);
                field2View.setText(parts[1]);
                field3View.setText(parts[2]);
                field4View.setText(parts[3]);
            }
            else
            {
                CLog.e(TAG, "vehicle registration contained unexpected parts: " + vehicle);
            }
        }
    }

    /**
     * Every upsert response, success or failure, triggers a fresh fetch so the list shows what the
     * server now holds.
     */
    @Subscribe
    public void onUpsertVehicle(UpsertVehicleResponse response)
    {
        // update list with changes:
        appComponent.getVehicleManager().fetchVehicles(Delay.NONE, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the same tag diagnostics item as VehicleTagsFragment before calling the base class.
        inflater.inflate(R.menu.menu_tag_diagnostics, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_tag_diagnostics) {
            mainActivity.showFragment(TagDiagnosticsFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
