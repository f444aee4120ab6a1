/*
 * Immutable result of ApiConfig.readResponse: the decoded body, its length in characters, and the
 * config that read it.
 */
package com.talvario.drivewell.service;

final class HttpResponse {
    final ApiConfig owner;
    public final long length;
    public final String body;

    public HttpResponse(ApiConfig owner, String body, long length) {
        this.owner = owner;
        this.length = length;
        this.body = body;
    }
}
