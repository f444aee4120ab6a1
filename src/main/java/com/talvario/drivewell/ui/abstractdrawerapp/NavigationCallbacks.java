/*
 * Declares one callback that receives the position of a chosen navigation item.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

public interface NavigationCallbacks {
    void onItemSelected(int position);
}
