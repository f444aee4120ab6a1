package com.talvario.drivewell.widgets;

import android.content.DialogInterface;

/**
 * Negative button of the delete dialog: closes it and keeps the photo.
 */
final class CancelDeleteListener implements DialogInterface.OnClickListener
{
    final ProfilePhotoHandler owner;

    CancelDeleteListener(ProfilePhotoHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // Only closes the dialog; nothing is sent and the shown photo stays.
        dialog.dismiss();
    }
}
