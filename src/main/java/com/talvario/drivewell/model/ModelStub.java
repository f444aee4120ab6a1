/*
 * Empty final class with no members or behavior of its own.
 */
package com.talvario.drivewell.model;

public final class ModelStub {
}
