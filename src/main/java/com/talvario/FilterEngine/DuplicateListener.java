package com.talvario.FilterEngine;

/**
 * Called back by the engine when it finds that another engine instance is already running.
 * The native engine calls this method by name, so its name and signature must not change.
 */
public interface DuplicateListener {
    /** @return true once the duplicate has been handled */
    public abstract boolean onDuplicateEngineDetected();
}
