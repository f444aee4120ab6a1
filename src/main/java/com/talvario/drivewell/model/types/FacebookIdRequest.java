/*
 * Wraps the value given to the constructor and sends it under the field name facebookId.
 */
package com.talvario.drivewell.model.types;

public class FacebookIdRequest {
	
	final public String facebookId;
	
	public FacebookIdRequest(String accessToken) {
		this.facebookId = accessToken;
	}

	@Override
	public String toString() {
		return "FacebookToken{" +
				"facebook_token='" + facebookId + '\'' +
				'}';
	}
}
