/*
 * Declares an empty final class with no fields or methods.
 */
package com.talvario.drivewell.service;

public final class Placeholder {
}
