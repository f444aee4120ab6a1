/*
 * Support message with an optional sender email, which stays null when the one-argument
 * constructor is used.
 */
package com.talvario.drivewell.model.types;

public class EmailSupportRequest {
	public final String message;
	public String email = null;
	public EmailSupportRequest(String message, String email) {
		this.message = message;
		this.email = email;
	}
	public EmailSupportRequest(String message) {
		this.message = message;
	}
	@Override
	public String toString() {
		return "EmailSupportRequest{" + "message='" + message + '\''
				+ ", email='" + email + '\'' + '}';
	}
}
