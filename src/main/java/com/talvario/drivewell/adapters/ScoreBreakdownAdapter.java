package com.talvario.drivewell.adapters;

import android.view.View;
import android.widget.RatingBar;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.model.types.ProcessedTripSummary;

/**
 * Fills the trip map's score breakdown panel: the overall star rating and one star rating per
 * scored behaviour. Each rating bar sits in its own row with its label; a negative rating means
 * the behaviour was not scored for this trip, and its row is hidden.
 */
public final class ScoreBreakdownAdapter {
    final MainDrawerActivity activity;
    final ProcessedTripSummary summary;

    public ScoreBreakdownAdapter(MainDrawerActivity activity, ProcessedTripSummary summary) {
        this.activity = activity;
        this.summary = summary;
    }

    /**
     * The panel must hold all ten rating bars. A missing one makes bindRating fail on its null
     * parent lookup.
     */
    public final void bind(View panel) {
        bindRating(panel, R.id.mapScoreBreakdownOverall, summary.starRating);
        bindRating(panel, R.id.mapScoreBreakdownAccel, summary.starRatingAccel);
        bindRating(panel, R.id.mapScoreBreakdownBrake, summary.starRatingBrake);
        bindRating(panel, R.id.mapScoreBreakdownTurn, summary.starRatingTurn);
        bindRating(panel, R.id.mapScoreBreakdownSpeeding, summary.starRatingSpeeding);
        bindRating(panel, R.id.mapScoreBreakdownPhoneMotion, summary.starRatingPhoneMotion);
        bindRating(panel, R.id.mapScoreBreakdownNight, summary.starRatingNight);
        bindRating(panel, R.id.mapScoreBreakdownSmoothness, summary.starRatingSmoothness);
        bindRating(panel, R.id.mapScoreBreakdownAwareness, summary.starRatingAwareness);
        bindRating(panel, R.id.mapScoreBreakdownRoads, summary.starRatingRoads);
    }

    private void bindRating(View panel, int ratingBarId, float rating) {
        RatingBar bar = (RatingBar) panel.findViewById(ratingBarId);
        // The bar's direct parent is its row. Hiding the row hides the label with it, so the bar
        // must stay a direct child of its row.
        View row = (View) bar.getParent();
        // A rating of 0 is shown; only a negative rating hides the row.
        if (rating < 0) {
            row.setVisibility(View.GONE);
        } else {
            bar.setRating(rating);
            // The row is made visible again, because an earlier bind may have hidden it.
            row.setVisibility(View.VISIBLE);
        }
    }
}
