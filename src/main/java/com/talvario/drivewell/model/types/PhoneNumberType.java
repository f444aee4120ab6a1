/*
 * Readable phone categories; OTHER covers every contact type code other than home, mobile and
 * work.
 */
package com.talvario.drivewell.model.types;

public enum PhoneNumberType {
    HOME,
    MOBILE,
    WORK,
    OTHER
}
