/*
 * Carries one enrollment code for a preactivation request, set once in the constructor and echoed
 * by toString.
 */
package com.talvario.drivewell.model.types;

public class PreactivateRequest {
    final String enrollmentCode;

    public PreactivateRequest(String enrollmentCode) {
        this.enrollmentCode = enrollmentCode;
    }

    @Override
    public String toString() {
        return "PreactivateRequest{" +
                "enrollmentCode='" + enrollmentCode + '\'' +
                '}';
    }
}
