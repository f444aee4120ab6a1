/*
 * Holds one public static int constant, fe_native, with a fixed value.
 */
package com.talvario.drivewell.service;

public final class ResourceIds {
    public static final int fe_native = 2131296280;

}
