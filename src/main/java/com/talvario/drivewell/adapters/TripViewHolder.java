/*
 * Holds view references for one trip list row and contains no logic. Each field is only as valid
 * as the code that fills it, and any field left unset stays null. The fields fall into two
 * separately declared groups with different names, so setting a view in one group does not make it
 * reachable through a similarly purposed field in the other.
 */
package com.talvario.drivewell.adapters;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

final class TripViewHolder
{
    /**
     * This first group runs from here down to the footer container; the second group starts at
     * lowBatteryIcon, and its rating bars, check box and layouts are separate fields from the ones
     * declared here.
     */
    TextView tripScoreText;
    TextView tripSubtitleText;
    TextView tripNoteText;
    TextView tripDistanceText;
    TextView tripDurationText;
    TextView tripTimeText;
    TextView tripDateText;
    TextView tripCostText;
    TextView tripStatusText;
    CheckBox tripSelectCheckBox;
    RatingBar tripRatingBar;
    RatingBar tripSecondRatingBar;
    LinearLayout tripDetailsLayout;

    ImageView tripIcon;
    ImageView tripBadgeIcon;
    ImageView tripStateIcon;
    ImageView tripModeIcon;
    ImageView tripWarningIcon;

    ViewGroup tripTagsContainer;
    ViewGroup tripExtrasContainer;
    ViewGroup tripActionsContainer;
    ViewGroup tripFooterContainer;

    // The views TripAdapter binds.
    ImageView lowBatteryIcon;
    ImageView notScoredView;
    ImageView labelImageView;
    ImageView navigationLeft;
    ImageView navigationRight;
    TextView startTimeTextView;
    TextView distanceForDurationTextView;
    TextView locationTextView;
    TextView driveIdTextView;
    TextView classificationTextView;
    TextView statusTextView;
    TextView labelTextView;
    TextView dateHeaderTextView;
    TextView vehicleNameTextView;
    RatingBar ratingBar;
    RatingBar ratingBarLow;
    ViewGroup labelLayout;
    ViewGroup recordingStatusLayout;
    ViewGroup container;
    ViewGroup navigationContent;
    CheckBox selectedCheckBox;
    LinearLayout leftLayout;
}
