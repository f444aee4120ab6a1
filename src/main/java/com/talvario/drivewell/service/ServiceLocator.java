package com.talvario.drivewell.service;

/**
 * Tells the library which Service class the app runs, so it can be started, stopped and looked
 * up by class.
 */
public abstract class ServiceLocator {
    /**
     * Subclasses return the app's own Service subclass.
     */
    public abstract Class getServiceClass();
}
