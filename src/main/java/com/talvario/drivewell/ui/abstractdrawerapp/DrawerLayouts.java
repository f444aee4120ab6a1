package com.talvario.drivewell.ui.abstractdrawerapp;

import be.fleetanddrivercare.drivingapp.R;

/**
 * Layout ids used by the drawer base classes, taken from the app's generated R.
 */
public final class DrawerLayouts {
/**
 * Plain copies of the app's R values, so a renamed or removed layout fails to compile here rather
 * than in the drawer classes.
 */
public static final int activity_main = R.layout.activity_main;
public static final int fragment_navigation_drawer = R.layout.fragment_navigation_drawer;
public static final int main_drawer_list_item_common = R.layout.main_drawer_list_item_common;
}
