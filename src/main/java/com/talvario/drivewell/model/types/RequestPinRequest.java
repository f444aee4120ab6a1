/*
 * Builds a PIN request identified by exactly one of email, zaId or accountId. Each static factory
 * sets its own field and leaves the other two null. The constructor is package-private, so callers
 * outside the package must use the factories.
 */
package com.talvario.drivewell.model.types;

public class RequestPinRequest {
    public String email;
    public String zaId;
    public String accountId;

    RequestPinRequest() {
    }

    public static RequestPinRequest withEmail(final String pEmail) {
        RequestPinRequest request = new RequestPinRequest();
        request.email = pEmail;
        return request;
    }

    public static RequestPinRequest withZaId(final String pZaId) {
        RequestPinRequest request = new RequestPinRequest();
        request.zaId = pZaId;
        return request;
    }

    public static RequestPinRequest withAccountId(final String pAccountId) {
        RequestPinRequest request = new RequestPinRequest();
        request.accountId = pAccountId;
        return request;
    }
}
