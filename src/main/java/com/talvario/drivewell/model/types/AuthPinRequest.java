/*
 * Carries an auth code fixed at construction plus optional email, zaId and accountId, each set by
 * a with-method that returns this so the calls can be chained.
 */
package com.talvario.drivewell.model.types;

public class AuthPinRequest {
	
	final String authCode;
	public String email;
	public String zaId;
	public String accountId;

	public AuthPinRequest(String authCode) {
		this.authCode = authCode;
	}

	public AuthPinRequest withEmail(String email) {
		this.email = email;
		return this;
	}

	public AuthPinRequest withZaId(String zaId) {
		this.zaId = zaId;
		return this;
	}

    public AuthPinRequest withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }
}
