/*
 * Shows a badge in a title-less dialog whose colors, image and share button depend on whether the
 * badge was earned. newInstance stores every value straight into fields, and onCreateDialog reads
 * them when the dialog is built, so the fragment has to come from newInstance for the views to get
 * their text. Close and share clicks go through small listener classes that keep a reference back
 * to this fragment and its dialog.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.squareup.picasso.Picasso;

public final class BadgeDialog extends DialogFragment
{
    /**
     * Used only for Picasso loading; it comes from newInstance, not from the fragment's activity.
     */
    Context context;
    ImageView badgeImage;
    Button closeButton;

    boolean earned;
    TextView messageView, titleView, summaryView;
    String message, imageUrl, title, summary;

    LinearLayout bottomLayout;
    ImageView shareButton;
    boolean shareable;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(R.layout.fragment_dialog_badge);
        // A color value of 0 is fully transparent, so only the layout's own backgrounds show
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        closeButton = (Button) dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new BadgeCloseListener(this));

        shareButton = (ImageView) dialog.findViewById(R.id.share_button);
        // newInstance already folds earned into shareable, so an unearned badge always hides the
        // share button.
        if (shareable)
        {
            shareButton.setVisibility(View.VISIBLE);
        }
        else
        {
            shareButton.setVisibility(View.GONE);
        }

        // Attached in both cases; a GONE view takes no clicks, so the listener only acts when
        // sharing is shown.
        shareButton.setOnClickListener(new BadgeShareListener(this, dialog));

        badgeImage = (ImageView) dialog.findViewById(R.id.dialog_badge_image);
        titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setText(title);
        messageView = (TextView) dialog.findViewById(R.id.message_dialog);
        messageView.setText(message);

        summaryView = (TextView) dialog.findViewById(R.id.summaryDialog);
        summaryView.setText(summary);

        View titleBackground = dialog.findViewById(R.id.share_layout);
        bottomLayout = (LinearLayout) dialog.findViewById(R.id.bottom_layout);

        // Earned badges get the colored drawables and their remote image; unearned ones get gray
        // drawables and a local placeholder image, and imageUrl is not used.
        if (earned)
        {
            titleBackground.setBackgroundResource(R.drawable.badge_dialog_title);
            titleView.setBackgroundResource(R.drawable.badge_dialog_title);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close);

            Picasso.with(context).load(imageUrl).into(badgeImage);
        }
        else
        {
            titleBackground.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            titleView.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom_gray);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close_gray);
            badgeImage.setImageResource(R.drawable.achievement_no_data);
        }

        return dialog;
    }

    // Returns the title of the badge
    public final String getTitle()
    {
        return title;
    }

    /**
     * Null texts fall back to fixed strings and a null imageUrl to a fixed remote image, so
     * onCreateDialog never passes null to setText or Picasso; only the message is trimmed.
     */
    public static BadgeDialog newInstance(final String title, final String message, final String imageUrl, final String summary, final boolean earned, final Context context, final boolean shareable)
    {
        BadgeDialog badgeDialogFragment = new BadgeDialog();

        badgeDialogFragment.title = title != null ? title : "No titile";
        badgeDialogFragment.message = message != null ? message.trim() : "No message";
        badgeDialogFragment.imageUrl = imageUrl != null ? imageUrl : "https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcQPMmWMkmz6gsijN-HgEnRGJYydxV-82vsPuC3J3sgW9QffV9H9";
        badgeDialogFragment.summary = summary != null ? summary : "No summary";
        badgeDialogFragment.earned = earned;
        badgeDialogFragment.context = context;

        // For example, shareable true with earned false stores false.
        badgeDialogFragment.shareable = shareable && earned;
        return badgeDialogFragment;
    }
}
