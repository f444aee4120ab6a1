/*
 * Declares no members of its own and inherits everything from LoginRegisterResponse.
 */
package com.talvario.drivewell.model.types;

public class AuthPinResponse extends LoginRegisterResponse {
}
