/*
 * Preactivation response adding a handle suffix to the AppServerResponse fields.
 */
package com.talvario.drivewell.model.types;

public class PreactivateResponse extends AppServerResponse {
    public String handleSuffix;
}
