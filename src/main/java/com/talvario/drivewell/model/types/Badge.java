package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * Represents an achievement the user has won or can win
 */
public class Badge {

    /**
     * Not final, so any code can reassign it.
     */
    public static String TAG = "Badge";

    public final String handle;
    public final int progress;
    public final Date date;
    public final String text;
    /**
     * A string, unlike date; nothing here parses it, and it takes no part in equals or hashCode.
     */
    public final String claimDate;

    /**
     * The short summary string that can describe a event with this badge.
     */
    transient public String summary;

    /**
     * A url that points to a page with more information
     * about this badge
     */
    transient public String achievedUrl;

    /**
     * A descriptive title
     */
    transient public String title;

    public Badge(String handle, int progress, Date date, String text, String claimDate) {
        this.handle = handle;
        this.progress = progress;
        this.date = date;
        this.text = text;
        this.claimDate = claimDate;
    }

    @Override
    public String toString() {
        return "Badge{" +
                "handle='" + handle + '\'' +
                ", progress=" + progress +
                ", date=" + date +
                ", text='" + text + '\'' +
                ", summary='" + summary + '\'' +
                ", achievedUrl='" + achievedUrl + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    /**
     * Is this badge awarded?
     */
    public boolean isAchieved() {
        // A badge counts as achieved exactly when it has a date, whatever progress holds.
        return date != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Badge badge = (Badge) o;

        // Transient display fields such as summary, title and achievedUrl are ignored, so equality
        // covers only the server-provided data.
        if (progress != badge.progress) return false;
        if (handle != null ? !handle.equals(badge.handle) : badge.handle != null) return false;
        // These checks compare only whether each badge has a date, not the date values.
        if (date == null && badge.date != null) return false;
        if (date != null && badge.date == null) return false;
        // only whether a date is set matters, not its value
        return !(text != null ? !text.equals(badge.text) : badge.text != null);
    }

    @Override
    public int hashCode() {
        int result = handle != null ? handle.hashCode() : 0;
        result = 31 * result + progress;
        // Hashes only whether a date is present, matching equals.
        result = 31 * result + (date != null ? 1 : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }
}
