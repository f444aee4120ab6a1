/*
 * Reacts to profile photo upload or delete results posted on the Otto bus: a failure shows the
 * error toast, and a success with a URL shows that photo.
 */
package com.talvario.drivewell.widgets;

import com.talvario.drivewell.model.types.ProfilePhotoResponse;
import com.squareup.otto.Subscribe;

/**
 * Bus subscriber for the result of a profile photo upload or delete.
 */
final class ProfileObserver
{
    final ProfilePhotoHandler owner;

    ProfileObserver(ProfilePhotoHandler owner)
    {
        this.owner = owner;
    }

    @Subscribe
    public final void onProfilePhotoResponse(ProfilePhotoResponse response)
    {
        // A success without a URL, or one that arrives when the photo view does not exist, leaves
        // the screen as it is.
        if (!response.isSuccess)
        {
            this.owner.showToast(be.fleetanddrivercare.drivingapp.R.string.profile_photo_error);
        }
        else if (response.photoUrl != null && this.owner.photoView != null)
        {
            this.owner.showPhoto(response.photoUrl);
        }
    }
}
