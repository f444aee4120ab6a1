package com.talvario.drivewell.model.types;

/**
 * Response of prereg http request
 */
public class PreregisterResponse extends AppServerResponse {
    /**
     * Profile returned by the server after preregistration.
     */
    public Profile profile;
    public String handleSuffix;
    public boolean competitionMode;
}
