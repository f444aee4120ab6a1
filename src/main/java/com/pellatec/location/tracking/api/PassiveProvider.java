package com.pellatec.location.tracking.api;

/**
 * Marker for the passive provider, which delivers fixes requested by others.
 */
public interface PassiveProvider {
}
