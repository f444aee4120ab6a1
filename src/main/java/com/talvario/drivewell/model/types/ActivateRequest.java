package com.talvario.drivewell.model.types;

/**
 * The request data that we'll send to the app server
 * in order to activate the user with an enrollment code
 */
public class ActivateRequest {
	
	final String enrollmentCode;
	final String birthDate;
		
	public ActivateRequest(String enrollmentCode, String birthDate) {
		this.enrollmentCode = enrollmentCode;
		this.birthDate = birthDate;
	}

	@Override
	public String toString() {
		// The toString output includes the enrollment code and birth date in full, so any log of
		// this object carries both values.
		return "ActivateRequest{" +
				"enrollmentCode='" + enrollmentCode + '\'' +
				", birthDate='" + birthDate + '\'' +
				'}';
	}
}
