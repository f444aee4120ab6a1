package com.talvario.drivewell.model.types;

/**
 * An error response from the app server
 * @see #errorCode
 */
public class AppServerErrorResponse {
	/**
	 * The primary error indicator
	 */
	public AppServerErrorCode errorCode;
	/**
	 * A presented -- usually developer oriented -- error message string
	 */
	public String errorMessage;
	/**
	 * Space for more details for certain errors
	 */
	public String errorDetails;
	/**
	 * Further information about the error, such as
	 * {@link AppServerErrorInfo#conflictFields}
	 */
	public AppServerErrorInfo errorInfo;
	
	/**
	 * errorInfo is quoted as though it were a string, but its own toString output appears inside
	 * the quotes.
	 */
	@Override
	public String toString() {
		return "AppServerErrorResponse{" +
				"errorCode=" + errorCode +
				", errorMessage='" + errorMessage + '\'' +
				", errorDetails='" + errorDetails + '\'' +
				", errorInfo='" + errorInfo + '\'' +
				'}';
	}
}
