/*
 * Heartbeat kinds; FOREGROUND is the only value.
 */
package com.talvario.drivewell.model.types;

public enum Heartbeat { FOREGROUND }
