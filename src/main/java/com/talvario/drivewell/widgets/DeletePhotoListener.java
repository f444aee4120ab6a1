/*
 * Positive button of the delete-photo dialog: it shows the default photo right away, which also
 * resets the action text, then uploads a profile photo request with null image data and no
 * callback.
 */
package com.talvario.drivewell.widgets;

import android.content.DialogInterface;

import com.talvario.drivewell.model.types.ProfilePhotoRequest;

final class DeletePhotoListener implements DialogInterface.OnClickListener
{
    final ProfilePhotoHandler owner;

    DeletePhotoListener(ProfilePhotoHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        this.owner.showPhoto(null);
        this.owner.host.getAppComponent().getProfileService().uploadProfilePhoto(new ProfilePhotoRequest(null), null);
    }
}
