package com.talvario.drivewell.common;

import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeZoneUtils {

    public static int getLocalOffset() {
        TimeZone tz = TimeZone.getDefault();
        // millis to seconds
        int offsetSeconds =  tz.getOffset(new Date().getTime()) / 1000;
        return offsetSeconds;
    }

    // offset of the default time zone at the given time, including DST, as "+hh:mm" or "-hh:mm"
    public static String getTZStringWithDST(long timeMS) {
        TimeZone tz = SimpleTimeZone.getDefault();
        long offsetMilliseconds = tz.getOffset(timeMS);
        long offsetSeconds = offsetMilliseconds / 1000;
        // Taking abs after dividing keeps the remainder positive, e.g. -19800000 ms gives 330
        // minutes, printed as -05:30.
        long offsetMinutes = Math.abs(offsetSeconds / 60);
        String timezone = offsetMilliseconds < 0 ? "-" : "+";
        timezone += String.format(Locale.US, "%02d:%02d", offsetMinutes / 60, offsetMinutes % 60);
        return timezone;
    }


}
