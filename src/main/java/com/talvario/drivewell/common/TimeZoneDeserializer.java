package com.talvario.drivewell.common;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneDeserializer implements JsonDeserializer<TimeZone> {
    @Override
    public TimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        TimeZone newTz = null;

        // Json can contain a time zone in one of two formats:
        // 1. it is a tz id or abbreviation e.g. "PST"
        // 2. it is an offset to GMT given as hours:minutes:seconds e.g. "-01:00:00"
        // Solution, try format no. 2 first
        String timeInterval = json.getAsString();

        if (timeInterval != null) {
            String[] split = timeInterval.split("[:]");
            // Only exactly three colon parts are treated as an offset; other strings fall through
            // as a zone id.
            if (split.length == 3) {
                int zoneOffset = 0;
                String plusOrMinus = "";
                try {
                    // offset is in seconds
                    zoneOffset += Integer.parseInt(split[2]);
                    zoneOffset += Integer.parseInt(split[1]) * 60;
                    zoneOffset += Math.abs(Integer.parseInt(split[0])) * 60 * 60;
                    if (split[0].startsWith("-")) {
                        zoneOffset = -zoneOffset;
                    }

                    // The sign comes from the hours part, so "-01:30:00" gives -(3600+1800) =
                    // -5400, i.e. GMT-01:30.
                    plusOrMinus = (zoneOffset < 0 ? "-" : "+");
                    zoneOffset = (int) Math.abs(zoneOffset);
                } catch (NumberFormatException nfe) {
                    Log.w("TimeZoneDeserializer", "not parseable " + timeInterval);
                    // offset was not a valid integer
                    return newTz;
                }
                // Seconds are dropped; 19800 seconds gives GMT+05:30.
                String timeZoneID = "GMT" + plusOrMinus + String.format(Locale.US, "%02d:%02d", (int) zoneOffset / 60 / 60, (zoneOffset / 60) % 60);
                return TimeZone.getTimeZone(timeZoneID);
            }
            // if it's not in the right format, feed it back as a standard tz abbreviation
            newTz = TimeZone.getTimeZone(timeInterval);
        }

        return newTz;
    }
}
