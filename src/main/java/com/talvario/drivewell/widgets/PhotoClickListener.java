package com.talvario.drivewell.widgets;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Tapping the photo picks a new image source once external storage may be written (the camera and
 * the crop write the photo file there); otherwise it asks for that permission with request code
 * 202, which onRequestPermissionsResult expects.
 */
final class PhotoClickListener implements View.OnClickListener
{
    final ProfilePhotoHandler owner;

    PhotoClickListener(ProfilePhotoHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        // Checked on every tap, because the user can revoke the permission at any time.
        if (ContextCompat.checkSelfPermission(this.owner.host.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED)
        {
            this.owner.pickImageSource();
        }
        else
        {
            // Requested through the host fragment, so the result arrives at that fragment's
            // onRequestPermissionsResult, not at the activity's.
            this.owner.host.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 202);
        }
    }
}
