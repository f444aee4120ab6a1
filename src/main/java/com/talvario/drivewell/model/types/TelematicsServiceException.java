/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.talvario.drivewell.model.types;

public class TelematicsServiceException extends Exception {
    public TelematicsServiceException(String msg) {
        super(msg);
    }
}
