/*
 * Formats bytes as "Length=n,Data=" followed by two lowercase hex digits and a comma per byte,
 * e.g. {10, -1} gives "Length=2,Data=0a,ff,".
 */
package com.talvario.drivewell.service;

import java.util.Locale;

public final class HexDump {

    static String hexDump(byte[] data) {
        String report = "Length=" + data.length + ",Data=";
        for (int i = 0; i < data.length; i++)
            report += String.format(Locale.US, "%02x,", data[i]);
        return report;
    }
}
