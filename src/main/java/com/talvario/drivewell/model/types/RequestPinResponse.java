/*
 * Extends AppServerResponse without adding any fields or behavior.
 */
package com.talvario.drivewell.model.types;

public class RequestPinResponse extends AppServerResponse {
}
