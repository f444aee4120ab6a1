package com.talvario.drivewell.model.types;

/**
 * The app server response to claiming a badge.
 */
public class ClaimBadgeResponse extends BadgesResponse {
}
