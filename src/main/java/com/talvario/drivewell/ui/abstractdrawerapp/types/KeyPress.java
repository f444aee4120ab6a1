/*
 * Lists key presses; BACK_BUTTON is the only constant.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.types;

public enum KeyPress {
    BACK_BUTTON,
}
