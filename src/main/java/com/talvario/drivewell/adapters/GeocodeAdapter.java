package com.talvario.drivewell.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.model.types.DateTimePositionGeocode;
import com.talvario.drivewell.model.types.GeocodeResult;

/**
 * Builds colour-highlighted location text for trip rows by comparing the geocode of a trip's start
 * position with that of an earlier position.
 */
public final class GeocodeAdapter
{
    final Context context;
    final int spanFlag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

    String inPrefix;
    String fromLabel, toLabel;

    int inPrefixLength, fromLabelLength, toLabelLength;

    public enum Length
    {
        SHORT, LONG
    }

    public GeocodeAdapter(Context context)
    {
        this.context = context;
        loadStrings();

    }

    /**
     * Caches the labels and their lengths. The span offsets in highlightText and buildRangeText
     * depend on these lengths, so call this again whenever the strings may have changed.
     */
    public void loadStrings()
    {
        fromLabel = context.getString(R.string.tripListFrom);
        toLabel = context.getString(R.string.tripListTo);
        inPrefix = context.getString(R.string.tripListIn) + " ";

        // A length of 1 means the resource was empty and only the appended space is left. The
        // prefix is then dropped so the text has no leading space.
        if (inPrefix.length() == 1)
        {
            inPrefix = "";
        }

        {
            inPrefixLength = inPrefix.length();
            fromLabelLength = fromLabel.length();
            toLabelLength = toLabel.length();
        }

    }

    /**
     * Highlight the text based on inPrefix, returning spanned text of inPrefix concat provided CharSequence.
     */
    private CharSequence highlightText(CharSequence text)
    {
        // Example: prefix "in " (length 3) and text "Paris" give "in Paris", with the highlight on
        // offsets 3 to 8 so only the place name is coloured.
        String detourString = inPrefix + text;

        Spannable str = new SpannableString(detourString);
        str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.trip_geocode_highlight)),
                inPrefixLength, inPrefixLength + text.length(), spanFlag);

        return str;
    }

    /**
     * Joins two values as "start to end", with the from label in front for LONG. The values are
     * highlighted and the labels are not.
     */
    private CharSequence buildRangeText(CharSequence start, CharSequence end, Length style)
    {
        StringBuilder builder = new StringBuilder();
        int labelStartIndex = 0, labelEndIndex = 0, valueEndStartIndex = 0, valueEndEndIndex = 0;

        // SHORT has no from label, so the start value begins at offset 0.
        if (style == Length.LONG)
        {
            builder.append(fromLabel).append(" ");
            // The start value follows the from label and a space
            labelStartIndex = fromLabelLength + 1;
        }

        builder.append(start);
        // Example: LONG with from label "From" (length 4) and start "A" puts the first highlight
        // on offsets 5 to 6.
        labelEndIndex = labelStartIndex + start.length();

        builder.append(" ").append(toLabel).append(" ");

        // The second highlight begins at the space in front of the end value
        valueEndStartIndex = labelEndIndex + toLabelLength + 1;

        builder.append(end);
        valueEndEndIndex = valueEndStartIndex + end.length() + 1;

        ForegroundColorSpan fg1 = new ForegroundColorSpan(context.getResources().getColor(
                R.color.trip_geocode_highlight));
        ForegroundColorSpan fg2 = new ForegroundColorSpan(context.getResources().getColor(
                R.color.trip_geocode_highlight));

        // Each range gets its own span object, because setting the same span object twice on one
        // Spannable moves it instead of adding a second one.
        Spannable str = new SpannableString(builder);
        str.setSpan(fg1, labelStartIndex, labelEndIndex, spanFlag);
        str.setSpan(fg2, valueEndStartIndex, valueEndEndIndex, spanFlag);

        return str;
    }

    /**
     * Create highlighted text describing the provided locations.
     * 
     * @param from
     *        The start location
     * @param earlier
     *        The earlier location
     * @param style
     *        The length of the returned text.
     */
    public CharSequence describeLocation(DateTimePosition from, DateTimePosition earlier, Length style)
    {
        // Case 1: No geocode result available.
        if (from == null || ((DateTimePositionGeocode) from).geo == null)
        {
            return null;
        }

        // With no earlier geocode the start is compared with itself, so every later check sees
        // equal values and returns a single name rather than a range.
        GeocodeResult fromRes = ((DateTimePositionGeocode) from).geo;
        GeocodeResult earlierRes = (earlier != null && ((DateTimePositionGeocode) earlier).geo != null) ? ((DateTimePositionGeocode) earlier).geo
                : fromRes;
        CharSequence text;

        // The cases return in order, and each later check assumes the earlier ones did not match.
        // Once cases 3 to 5 have passed, both country codes are non-null, which the normalized
        // comparison below relies on.
        boolean case2 = (fromRes.getCountryCode() == null) && (earlierRes.getCountryCode() == null)
                && (fromRes.getAdminArea() == null) && (earlierRes.getAdminArea() == null)
                && (fromRes.getLocality() == null) && (earlierRes.getLocality() == null);
        boolean case3 = (fromRes.getCountryCode() == null) && (earlierRes.getCountryCode() != null);
        boolean case4 = (fromRes.getCountryCode() != null) && (earlierRes.getCountryCode() == null);
        boolean case5 = (fromRes.getCountryCode() == null) && (earlierRes.getCountryCode() == null);

        if (case2)
            return null;

        if (case3)
            return null;

        // Only the start has a country code. Locality and admin area are shown only when both are
        // known; otherwise nothing is returned.
        if (case4)
        {
            // Display locality and admin area of the start location
            if (fromRes.getLocality() != null && fromRes.getAdminArea() != null)
            {
                text = new StringBuilder().append(fromRes.getLocality()).append(", ")
                        .append(fromRes.getAdminArea()).toString();
                return highlightText(text);
            }
            return null;
        }

        if (case5)
            return null;

        // Does not check whether neighborhood/locality can be considered equal if not in the same region
        // Case 6: Country codes differ, we don't care about anything else - high level only.
        if (!fromRes.getCountryCodeNormalized().equals(earlierRes.getCountryCodeNormalized()))
            return buildRangeText(fromRes.getCountryCode(), earlierRes.getCountryCode(), style);

        // Case 7: Admin area is known for only one of them - compare the localities.
        if (((fromRes.getAdminArea() == null && earlierRes.getAdminArea() != null) || (fromRes.getAdminArea() != null && earlierRes
                .getAdminArea() == null)) && fromRes.getLocality() != null && earlierRes.getLocality() != null)
        {
            // Localities are compared in normalized form, so equal names give a single highlighted
            // name instead of a range.
            if (!fromRes.getLocalityNormalized().equals(earlierRes.getLocalityNormalized()))
                return (buildRangeText(fromRes.getLocality(), earlierRes.getLocality(), style));
            else
                return highlightText(fromRes.getLocality());
        }

        // Case 8: Admin area is known for only one of them - use that one.
        if (fromRes.getAdminArea() == null && earlierRes.getAdminArea() != null)
            return highlightText(earlierRes.getAdminArea());
        if (fromRes.getAdminArea() != null && earlierRes.getAdminArea() == null)
            return highlightText(fromRes.getAdminArea());

        // Case 9: Admin areas and localities are all null
        if (fromRes.getAdminArea() == null && earlierRes.getAdminArea() == null && fromRes.getLocality() == null
                && earlierRes.getLocality() == null)
        {
            return highlightText(fromRes.getCountryCode());
        }
        // Case 10: Admin areas differ
        if (fromRes.getAdminArea() != null && earlierRes.getAdminArea() != null
                && !fromRes.getAdminAreaNormalized().equals(earlierRes.getAdminAreaNormalized()))
            return (buildRangeText(fromRes.getAdminArea(), earlierRes.getAdminArea(), style));

        // Case 11: Locality is known for only one of them
        if (fromRes.getLocality() == null && earlierRes.getLocality() != null)
            return highlightText(earlierRes.getLocality());
        if (fromRes.getLocality() != null && earlierRes.getLocality() == null)
            return highlightText(fromRes.getLocality());

        // Case 12: No localities
        if (fromRes.getLocality() == null && earlierRes.getLocality() == null)
        {
            if (fromRes.getAdminArea() == null && earlierRes.getAdminArea() == null)
            {
                // from AND earlier are empty, just use the country.
                return highlightText(fromRes.getCountryCode());
            }
            else if (fromRes.getAdminArea() != null && earlierRes.getAdminArea() != null)
            {
                // Both are non null: one name if equal, else a range between them
                if (fromRes.getAdminAreaNormalized().equals(earlierRes.getAdminAreaNormalized()))
                    return highlightText(fromRes.getAdminArea());

                return buildRangeText(fromRes.getAdminArea(), earlierRes.getAdminArea(), style);
            }

            // One is null, use the other
            return highlightText(fromRes.getAdminArea() != null ? fromRes.getAdminArea() : earlierRes.getAdminArea());
        }

        // Both localities known: a range if they differ
        if (!fromRes.getLocalityNormalized().equals(earlierRes.getLocalityNormalized()))
            text = buildRangeText(fromRes.getLocality(), earlierRes.getLocality(), style);
        else
            text = highlightText(fromRes.getLocality());

        return text;
    }

}
