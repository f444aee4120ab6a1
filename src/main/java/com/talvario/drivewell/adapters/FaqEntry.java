package com.talvario.drivewell.adapters;

/**
 * One FAQ list row: its title, its icon and the handle of the marketing content it opens.
 */
public final class FaqEntry {
    public final String title;
    public final int iconResId;
    public final String handle;

    public FaqEntry(String title, int iconResId, String handle) {
        this.title = title;
        this.iconResId = iconResId;
        this.handle = handle;
    }

    /**
     * ArrayAdapter's default binding and filtering use toString, so the title is the row's text.
     */
    @Override
    public String toString() {
        return title;
    }
}
