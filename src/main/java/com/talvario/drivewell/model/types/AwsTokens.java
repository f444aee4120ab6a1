/*
 * Holds an access key, secret key, session token and their expiration, along with the inherited
 * response status. toString passes each of the three credential strings through
 * StringUtils.getShortenedString instead of printing it whole.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.common.StringUtils;

import java.util.Date;

public class AwsTokens extends AppServerResponse {
	public String accessKey;
	public Date expiration;
	public String secretKey;
	public String sessionToken;
	
	@Override
	public String toString() {
		return "AwsTokens [accessKey=" + StringUtils.getShortenedString(accessKey)
				+ ", expiration=" + expiration
				+ ", secretKey=" + StringUtils.getShortenedString(secretKey)
				+ ", sessionToken=" + StringUtils.getShortenedString(sessionToken) + "]";
	}
}
