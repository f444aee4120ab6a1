package com.talvario.drivewell.ui.abstractdrawerapp.navigation;

/**
 * One row of the navigation drawer: its title, icon, optional background, optional counter text
 * (null hides the counter) and the tag of the fragment it opens.
 */
public final class NavigationDrawerItem {
    private final String title;
    private final int iconId;
    /**
     * Boxed so that null can mean no background; unboxing a null into an int throws.
     */
    private final Integer backgroundId;
    private final String counter;
    private final String fragmentTag;

    /**
     * Stores the values as given; nothing is checked, so a null title or tag reaches the drawer
     * unchanged.
     */
    public NavigationDrawerItem(String title, int iconId, Integer backgroundId, String counter, String fragmentTag) {
        this.title = title;
        this.iconId = iconId;
        this.backgroundId = backgroundId;
        this.counter = counter;
        this.fragmentTag = fragmentTag;
    }

    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }

    public Integer getBackgroundId() {
        return backgroundId;
    }

    public String getCounter() {
        return counter;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }
}
