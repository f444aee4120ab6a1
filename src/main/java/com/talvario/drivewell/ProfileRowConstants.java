/*
 * Public final class that declares no members of its own.
 */
package com.talvario.drivewell;

public final class ProfileRowConstants {
}
