/*
 * Declares an empty final class with no fields or methods.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

public final class DrawerPlaceholder {
}
