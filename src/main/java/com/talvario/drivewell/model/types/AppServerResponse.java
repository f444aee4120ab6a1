package com.talvario.drivewell.model.types;

/**
 * This class is the base class for all responses we get back from
 * the app server, giving all requestors a common
 * structure for processing errors.
 */
public class AppServerResponse {

    /**
     * A flag indicating success or failure is often all the caller needs.
     * Further details about the error can be got from
     * {@link #errorResult}.
     */
    public transient boolean isSuccess = false;
	/**
	 * The HTTP code returned for the API call
	 */
	public transient int httpCode = 0;
	
	/**
	 * The body of the response the app server if any
	 */
	public transient String rawBody;
	/**
	 * The object describing the error returned
	 * by the app server
	 */
	public transient AppServerErrorResponse errorResult;

    /**
     * @return true if no HTTP code was set for this object, false otherwise
     */
    public boolean isCached() {
        // Responses that never went over HTTP keep the default httpCode of 0 and count as cached.
        // A real response always has a nonzero HTTP status.
        return httpCode == 0;
    }
	
	/**
	 * rawBody is printed in full, which can be long or contain user data.
	 */
	@Override
	public String toString() {
		return "AppServerResponse [httpCode=" + httpCode + ", isSuccess="
				+ isSuccess + ", rawBody=" + rawBody + ", errorResult=" + errorResult + "]";
	}
}
