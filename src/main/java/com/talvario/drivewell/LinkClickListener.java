/*
 * Positive-button handler for the tag link dialog that reads the typed nickname and asks the
 * vehicle manager to store it for the tapped tag. It sets the fragment's linkProgressBar, which
 * stays non-null until VehicleTagsFragment.onUpsertVehicle hides and clears it. While it is set,
 * the fragment ignores list taps and refresh clicks.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.UpsertVehicleRequest;
import com.talvario.drivewell.model.types.VehicleTag;

final class LinkClickListener implements DialogInterface.OnClickListener {
    final VehicleTagsFragment fragment;
    final View dialogView;
    final View tagView;
    final VehicleTag tag;

    LinkClickListener(VehicleTagsFragment fragment, View dialogView, View vehicleTagView, VehicleTag vehicleTag) {
        this.fragment = fragment;
        this.dialogView = dialogView;
        this.tagView = vehicleTagView;
        this.tag = vehicleTag;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        EditText nicknameField = (EditText)dialogView.findViewById(R.id.tagLinkDialogEditText);
        String nickname = nicknameField.getText().toString();
        // An empty nickname sends nothing, shows no spinner and does not call dismiss here.
        if (!nickname.isEmpty())
        {
            // The spinner is looked up in the tapped row's view, so the pending request shows on
            // that tag's row.
            fragment.linkProgressBar = (ProgressBar) tagView.findViewById(R.id.tagVehicleLinkLoading);
            fragment.linkProgressBar.setVisibility(View.VISIBLE);
            // Registration is passed as null, so only the nickname is sent for this tag address.
            // The first argument is false here, unlike the true in RegistrationClickListener.
            fragment.appComponent.getVehicleManager().upsertVehicle(false, new UpsertVehicleRequest(tag.tagMacAddress, nickname, null), null);
            dialog.dismiss();
        }
    }
}
