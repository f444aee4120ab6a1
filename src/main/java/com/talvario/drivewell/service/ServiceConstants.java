package com.talvario.drivewell.service;

/**
 * Holds constants shared within the service package; not meant to be instantiated or extended.
 */
final class ServiceConstants {

    /**
     * actual screen state (from system)
     */
    enum ScreenState {

        /**
         * screen on
         */
        ON,

        /**
         * screen off
         */
        OFF
    }
}
