/*
 * Dismisses whichever dialog the web client currently holds, which is the one most recently
 * created by showDialog.
 */
package com.talvario.drivewell.widgets;

import android.view.View;

final class DialogCloseListener implements View.OnClickListener
{
    final DrivewellWebViewClient webClient;

    DialogCloseListener(DrivewellWebViewClient webClient)
    {
        this.webClient = webClient;
    }

    @Override
    public final void onClick(View view)
    {
        webClient.dialog.dismiss();
    }
}
