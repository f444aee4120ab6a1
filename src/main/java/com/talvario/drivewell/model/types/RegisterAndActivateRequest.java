/*
 * Builds a registration-and-activation request through chained setters that each return this, and
 * makes it Parcelable. The parcel holds only email, enrollmentCode and birthDate, in that order.
 * username is neither written nor read, so it is null after a round trip, and toString omits it
 * too.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterAndActivateRequest implements Parcelable {

    String username;
    String email;
    String enrollmentCode;
    /**
     * Kept as a plain String; no date format is checked or enforced here.
     */
    String birthDate;

    public RegisterAndActivateRequest() {
    }

    public RegisterAndActivateRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public RegisterAndActivateRequest setEnrollmentCode(String enrollmentCode) {
        this.enrollmentCode = enrollmentCode;
        return this;
    }

    public RegisterAndActivateRequest setBirthdate(String birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public RegisterAndActivateRequest setUsername(String fsfUsername) {
        this.username = fsfUsername;
        return this;
    }

    public String getEmail() {
        return email;
    }



    /**
     * Returns the same static CREATOR instance declared below.
     */
    public static final Creator<RegisterAndActivateRequest> getCreator(){
        return CREATOR;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(email);
        out.writeString(enrollmentCode);
        out.writeString(birthDate);

    }

    RegisterAndActivateRequest(Parcel in) {
        // Reads in the same order that writeToParcel writes: email, then enrollment code, then
        // birth date.
        email = in.readString();
        enrollmentCode = in.readString();
        birthDate = in.readString();
    }

    public static final Creator<RegisterAndActivateRequest> CREATOR = new RegisterAndActivateRequestCreator();

    @Override
    public String toString() {
        return "RegisterAndActivateRequest{" +
                "email='" + email + '\'' +
                ", enrollmentCode='" + enrollmentCode + '\'' +
                ", birthDate='" + birthDate + '\'' +
                '}';
    }



}
