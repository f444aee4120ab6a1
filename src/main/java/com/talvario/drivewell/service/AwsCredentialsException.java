/*
 * Checked exception with no message or fields of its own, caught by type alone.
 */
package com.talvario.drivewell.service;

public class AwsCredentialsException extends Exception {
   private static final long serialVersionUID = 1682423961941615678L;
}
