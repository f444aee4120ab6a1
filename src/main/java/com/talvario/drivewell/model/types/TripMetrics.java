/*
 * Driving statistics for a user: good-trip counts by category, distraction streaks, and
 * per-category user scores. The score fields and good-trip counts start at -1, and totalTrips,
 * userScoreKm and userScoreTrips start at 0. isUserScored reports whether any score differs from
 * its default, and toString rounds the floats to one decimal.
 */
package com.talvario.drivewell.model.types;

public class TripMetrics {
    public  int goodTrips = -1;
    public  int goodAccelTrips = -1;
    public  int goodBrakeTrips = -1;
    public  int goodTurnTrips = -1;
    public  int goodSpeedingTrips = -1;
    /**
     * Boxed Integers, so a missing streak is null and stays distinct from a streak of 0.
     */
    public  Integer noDistractionCurrentStreak = null;
    public  Integer noDistractionBestStreak = null;

    public  int totalTrips;
    /** -1f when N/A */
    public  float userScoreAccel = -1.0f;
    public  float userScoreBrake = -1.0f;
    public  float userScoreTurn = -1.0f;
    public  float userScoreSpeeding = -1.0f;
    public  float userScorePhoneMotion = -1.0f;
    public  float userScoreNight = -1.0f;
    public  float userScoreTimeofday = -1.0f;
    public  float userScoreRoads = -1.0f;
    public  float userScoreSmoothness = -1.0f;
    public  float userScoreDistance = -1.0f;

    public  float userScoreKm;
    public  int userScoreTrips;

    /** true if any of the user score components is available */
    public  boolean isUserScored() {
        // Compares each float with -1 promoted to -1.0f, so only the exact default counts as
        // missing; with every default the result is false, and setting userScoreNight alone to 0
        // makes it true.
        return userScoreAccel != -1 ||
                userScoreBrake != -1 ||
                userScoreTurn != -1 ||
                userScoreSpeeding != -1 ||
                userScorePhoneMotion != -1 ||
                userScoreNight != -1 ||
                userScoreTimeofday != -1 ||
                userScoreRoads != -1 ||
                userScoreSmoothness != -1 ||
                userScoreDistance != -1;
    }


    @Override
    public String toString() {
        // String.format with "%.1f" rounds to one decimal in the default locale, so 3.14f prints
        // as 3.1 and a default score as -1.0, and some locales print a comma.
        return "TripMetrics{" +
                "goodTrips=" + goodTrips +
                ", goodAccelTrips=" + goodAccelTrips +
                ", goodBrakeTrips=" + goodBrakeTrips +
                ", goodTurnTrips=" + goodTurnTrips +
                ", goodSpeedingTrips=" + goodSpeedingTrips +
                ", noDistractionCurrentStreak=" + noDistractionCurrentStreak +
                ", noDistractionBestStreak=" + noDistractionBestStreak +
                ", totalTrips=" + totalTrips +
                ", userScoreAccel=" + String.format("%.1f", userScoreAccel) +
                ", userScoreBrake=" + String.format("%.1f", userScoreBrake) +
                ", userScoreTurn=" + String.format("%.1f", userScoreTurn) +
                ", userScoreSpeeding=" + String.format("%.1f", userScoreSpeeding) +
                ", userScorePhoneMotion=" + String.format("%.1f", userScorePhoneMotion) +
                ", userScoreNight=" + String.format("%.1f", userScoreNight) +
                ", userScoreTimeofday=" + String.format("%.1f", userScoreTimeofday) +
                ", userScoreRoads=" + String.format("%.1f", userScoreRoads) +
                ", userScoreSmoothness=" + String.format("%.1f", userScoreSmoothness) +
                ", userScoreDistance=" + String.format("%.1f", userScoreDistance) +
                ", userScoreKm=" + String.format("%.1f", userScoreKm) +
                ", userScoreTrips=" + userScoreTrips +
                '}';
    }
}
