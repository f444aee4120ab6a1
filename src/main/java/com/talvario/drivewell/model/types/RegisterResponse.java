/*
 * Subclasses LoginRegisterResponse without adding any fields or behavior.
 */
package com.talvario.drivewell.model.types;

public class RegisterResponse extends LoginRegisterResponse
{
}
