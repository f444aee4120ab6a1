/*
 * Positive-button handler for the registration dialog. It joins the four text fields into one
 * registration string and sends it to the vehicle manager with the vehicle's existing tag address
 * and nickname. VehiclesFragment.showRegistrationDialog splits that string on the same '|'
 * separator to fill the fields again, and VehicleAdapter strips it for display. The join and both
 * readers must therefore agree on the separator.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;
import android.widget.EditText;

import com.talvario.drivewell.model.types.UpsertVehicleRequest;
import com.talvario.drivewell.model.types.Vehicle;

final class RegistrationClickListener implements DialogInterface.OnClickListener {
    final VehiclesFragment fragment;
    final EditText field1View;
    final EditText field2View;
    final EditText field3View;
    final EditText field4View;
    final Vehicle vehicle;

    RegistrationClickListener(VehiclesFragment fragment, final EditText field1View, final EditText field2View,
            final EditText field3View, final EditText field4View, final Vehicle vehicle) {
        this.fragment = fragment;
        this.field1View = field1View;
        this.field2View = field2View;
        this.field3View = field3View;
        this.field4View = field4View;
        this.vehicle = vehicle;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // Length is checked on the raw text, so a field of only spaces counts as filled even
        // though the trim below turns it into an empty part.
        boolean allValuesNonEmpty = (field1View.getText().length() > 0
                && field2View.getText().length() > 0
                && field3View.getText().length() > 0
                && field4View.getText().length() > 0);

        if (allValuesNonEmpty)
        {
            // Each field is trimmed and joined with '|'. For example " 1", "ABC", "123", "x"
            // become "1|ABC|123|x".
            String registration = field1View.getText().toString().trim() + "|"
                    + field2View.getText().toString().trim() + "|"
                    + field3View.getText().toString().trim() + "|"
                    + field4View.getText().toString().trim();
            UpsertVehicleRequest upsertVehicleRequest = new UpsertVehicleRequest(vehicle.tagMacAddress, vehicle.nickname, registration);
            // The first argument is true here, where LinkClickListener passes false.
            // VehiclesFragment re-fetches its list whenever an UpsertVehicleResponse event reaches
            // it.
            fragment.appComponent.getVehicleManager().upsertVehicle(true, upsertVehicleRequest, null);
            dialog.dismiss();
        }
    }
}
