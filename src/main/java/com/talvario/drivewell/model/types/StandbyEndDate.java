/*
 * Converts epoch milliseconds to a date, and zero or negative input such as 0 or -5 gives null.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

public class StandbyEndDate {
    public final Date endDate;

    public StandbyEndDate(long millis) {
        if (millis > 0) {
            this.endDate = new Date(millis);
        } else {
            this.endDate = null;
        }
    }
}
