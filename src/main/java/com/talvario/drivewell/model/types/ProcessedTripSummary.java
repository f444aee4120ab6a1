/*
 * Extends the base trip summary with per-category star ratings, a passenger rating, an overall
 * score, several flags, a transport-mode label, a stop method and a vehicle, and makes the whole
 * object Parcelable. Three constructors build it. The no-arg one starts every rating at -1f. The
 * full one hands the base fields to TripSummary and then computes daysAgo. The Parcel one reads
 * the base fields through super(in) and then this class's fields in the exact order writeToParcel
 * writes them. Identity for equals and hashCode is the driveId alone, so two summaries of the same
 * drive with different ratings compare equal.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;

import java.util.Date;
import java.util.TimeZone;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ProcessedTripSummary extends TripSummary implements Parcelable {

    /**
     * Whole calendar days from the trip's start date to today, set by setDaysAgo. Only the full
     * constructor calls setDaysAgo, so the other two constructors leave this at Java's default 0.
     */
    public int daysAgo;

    /**
     * Every constructor starts each of these at -1f before any real value is assigned.
     */
    public float starRating;
    public float starRatingAccel;
    public float starRatingBrake;
    public float starRatingTurn;
    public float starRatingSpeeding;
    public float starRatingPhoneMotion;
    public float starRatingNight;
    public float starRatingSmoothness;
    public float starRatingAwareness;
    public float starRatingRoads;
    public boolean night;
    public boolean primaryDriver;
    public float passengerStarRating;

    public boolean tagOnly;
    public UserTransportationMode classificationLabel;
    public float score;
    public DriveStartStopMethod stopReason;
    public Vehicle vehicle;


    @Override
    public String toString() {
        return "ProcessedTripSummary [driveId=" + driveId
                + ", processingSequence=" + processingSequence + ", hide=" + hide + ", "
                + "tz=" + tz + ", start=" + start + ", end=" + end
                + ", distanceMapmatchedKm=" + distanceMapmatchedKm + ", tripState="
                + tripState + ", starRating=" + starRating
                + ", starRatingAccel=" + starRatingAccel + ", starRatingBrake=" + starRatingBrake
                + ", starRatingTurn=" + starRatingTurn
                + ", starRatingSpeeding=" + starRatingSpeeding
                + ", starRatingPhoneMotion=" + starRatingPhoneMotion
                + ", starRatingNight=" + starRatingNight
                + ", starRatingSmoothness=" + starRatingSmoothness
                + ", starRatingAwareness=" + starRatingAwareness
                + ", starRatingRoads=" + starRatingRoads
                + ", night=" + night
                + ", tagMacAddress=" + tagMacAddress
                + ", primaryDriver=" + primaryDriver
                + ", passengerStarRating=" + passengerStarRating
                + ", tagOnly=" + tagOnly
                + ", classificationLabel=" + classificationLabel
                + ", driveScore=" + score
                + ", stopReason=" + stopReason
                + "]";
    }

    /**
     * Gives every rating, the passenger rating and the score -1f instead of Java's default 0. It
     * does not compute daysAgo.
     */
    public ProcessedTripSummary() {
        super();
        starRating = -1f;
        starRatingAccel = -1f;
        starRatingBrake = -1f;
        starRatingTurn = -1f;
        starRatingSpeeding = -1f;
        starRatingPhoneMotion = -1f;
        starRatingNight = -1f;
        starRatingSmoothness = -1f;
        starRatingAwareness = -1f;
        starRatingRoads = -1f;
        passengerStarRating = -1f;
        score = -1f;
        starRating = -1f;
        starRatingAccel = -1f;
        starRatingBrake = -1f;
        starRatingTurn = -1f;
        starRatingSpeeding = -1f;
        starRatingPhoneMotion = -1f;
        starRatingNight = -1f;
        starRatingSmoothness = -1f;
        starRatingAwareness = -1f;
        starRatingRoads = -1f;
        score = -1f;
    }

    public ProcessedTripSummary(final String driveId, final int processingSequence, final boolean hide,
                                final TimeZone tz, final DateTimePosition start, final DateTimePosition end,
                                final float distanceMapmatchedKm, final TripState tripState, final float starRating,
                                final float starRatingAccel, final float starRatingBrake, final float starRatingTurn,
                                final float starRatingSpeeding, final float starRatingPhoneMotion,
                                final float starRatingNight, final float starRatingSmoothness,
                                final float starRatingAwareness, final float starRatingRoads, final boolean night,
                                final String tagMacAddress, final boolean primaryDriver,
                                final float passengerStarRating, final boolean tagOnly,
                                final UserTransportationMode classificationLabel,
                                float score, DriveStartStopMethod stopReason, Vehicle vehicle) {
        // The base fields must be set first, because setDaysAgo below reads start, which is
        // inherited from TripSummary.
        super(driveId, processingSequence, hide, tz, start, end, distanceMapmatchedKm, tripState, tagMacAddress);
        this.starRating = -1.0f;
        this.starRatingAccel = -1.0f;
        this.starRatingBrake = -1.0f;
        this.starRatingTurn = -1.0f;
        this.starRatingSpeeding = -1.0f;
        this.starRatingPhoneMotion = -1.0f;
        this.starRatingNight = -1.0f;
        this.starRatingSmoothness = -1.0f;
        this.starRatingAwareness = -1.0f;
        this.starRatingRoads = -1.0f;
        this.passengerStarRating = -1.0f;
        this.score = -1.0f;
        this.starRating = starRating;
        this.starRatingAccel = starRatingAccel;
        this.starRatingBrake = starRatingBrake;
        this.starRatingTurn = starRatingTurn;
        this.starRatingSpeeding = starRatingSpeeding;
        this.starRatingPhoneMotion = starRatingPhoneMotion;
        this.starRatingNight = starRatingNight;
        this.starRatingSmoothness = starRatingSmoothness;
        this.starRatingAwareness = starRatingAwareness;
        this.starRatingRoads = starRatingRoads;
        this.night = night;
        this.primaryDriver = primaryDriver;
        this.passengerStarRating = passengerStarRating;
        this.tagOnly = tagOnly;
        this.classificationLabel = classificationLabel;
        this.score = score;
        this.stopReason = stopReason;
        this.vehicle = vehicle;
        // Must run after super(...) has set start; if start or start.ts is null, this throws
        // NullPointerException.
        setDaysAgo();
    }

    /**
     * Counts calendar-date boundaries, not 24-hour spans. Both dates are taken in the device's
     * default time zone, not the trip's tz, so a trip started at 23:50 yesterday gives 1 even if
     * only minutes have passed. A start in the future gives a negative count.
     */
    void setDaysAgo() {
        // compute daysAgo
        LocalDate now = new LocalDate();
        Date startTs = start.ts;
        LocalDate tripStart = new LocalDate(startTs.getTime());
        Days d = Days.daysBetween(tripStart, now);
        daysAgo = d.getDays();
    }


    public ProcessedTripSummary(Parcel in) {
        // Reads the TripSummary fields first, because writeToParcel writes them through super
        // before its own fields.
        super(in);
        starRating = -1.0f;
        starRatingAccel = -1.0f;
        starRatingBrake = -1.0f;
        starRatingTurn = -1.0f;
        starRatingSpeeding = -1.0f;
        starRatingPhoneMotion = -1.0f;
        starRatingNight = -1.0f;
        starRatingSmoothness = -1.0f;
        starRatingAwareness = -1.0f;
        starRatingRoads = -1.0f;
        passengerStarRating = -1.0f;
        score = -1.0f;
        // The read order must match writeToParcel field for field; moving one read or write shifts
        // every value after it.
        starRating = in.readFloat();
        starRatingAccel = in.readFloat();
        starRatingBrake = in.readFloat();
        starRatingTurn = in.readFloat();
        starRatingSpeeding = in.readFloat();
        starRatingPhoneMotion = in.readFloat();
        starRatingNight = in.readFloat();
        starRatingSmoothness = in.readFloat();
        starRatingAwareness = in.readFloat();
        starRatingRoads = in.readFloat();
        // Booleans travel as ints: 1 is read as true and any other value as false.
        night = in.readInt() == 1;
        primaryDriver = in.readInt() == 1;
        passengerStarRating = in.readFloat();
        tagOnly = in.readInt() == 1;
        // Each Parcelable field is read with its own class's loader; a null written by
        // writeParcelable comes back as null.
        classificationLabel = in.readParcelable(UserTransportationMode.class.getClassLoader());
        score =in.readFloat();
        stopReason = in.readParcelable(DriveStartStopMethod.class.getClassLoader());
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }


    /**
     * Hashes driveId only, so it stays consistent with equals; a null driveId throws
     * NullPointerException here.
     */
    @Override
    public int hashCode() {
        return (driveId).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for null or any other type, then defers to the driveId comparison below.
        return o instanceof ProcessedTripSummary && equals((ProcessedTripSummary) o);
    }

    //to compare trip summaries by drive id
    public boolean equals(ProcessedTripSummary st) {
        // Ratings, score, flags and vehicle play no part, so a re-scored copy of a drive equals
        // the older one.
        return driveId.equals(st.driveId);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base fields go first so that the Parcel constructor can pass the same stream to
        // super(in). daysAgo is not written, so it is not carried through a parcel.
        super.writeToParcel(out, flags);
        out.writeFloat(starRating);
        out.writeFloat(starRatingAccel);
        out.writeFloat(starRatingBrake);
        out.writeFloat(starRatingTurn);
        out.writeFloat(starRatingSpeeding);
        out.writeFloat(starRatingPhoneMotion);
        out.writeFloat(starRatingNight);
        out.writeFloat(starRatingSmoothness);
        out.writeFloat(starRatingAwareness);
        out.writeFloat(starRatingRoads);
        // Each boolean is written as 1 or 0 to pair with the readInt() == 1 checks in the Parcel
        // constructor.
        out.writeInt(night ? 1 : 0);
        out.writeInt(primaryDriver ? 1 : 0);
        out.writeFloat(passengerStarRating);
        out.writeInt(tagOnly ? 1 : 0);
        out.writeParcelable(classificationLabel,flags);
        out.writeFloat(score);
        out.writeParcelable(stopReason, flags);
        out.writeParcelable(vehicle, flags);
    }

    /**
     * Android uses this to rebuild instances from a parcel through ProcessedTripSummaryCreator.
     */
    public static Creator<ProcessedTripSummary> CREATOR = new ProcessedTripSummaryCreator();
}
