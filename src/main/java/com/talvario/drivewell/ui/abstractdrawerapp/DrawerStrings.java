package com.talvario.drivewell.ui.abstractdrawerapp;

import be.fleetanddrivercare.drivingapp.R;

/**
 * String ids used by the drawer base classes, taken from the app's generated R (the overflow
 * description is appcompat's own string).
 */
public final class DrawerStrings {
public static final int OK = R.string.OK;
public static final int navigation_drawer_open = R.string.navigation_drawer_open;
public static final int navigation_drawer_close = R.string.navigation_drawer_close;
/**
 * This string comes from appcompat's resources, so it exists only while appcompat is a dependency
 * of the app.
 */
public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
}
