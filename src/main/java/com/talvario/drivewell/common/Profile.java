/*
 * Holds a user's profile in the shape Gson serializes, with the national ID and passcode written
 * under the JSON keys za_id and reg_token. Three constructors fill different subsets: all personal
 * fields, empty strings, or name, email and registration token only.
 */
package com.talvario.drivewell.common;

import com.google.gson.annotations.SerializedName;

public class Profile {
    public String firstName;
    public String lastName;
    @SerializedName("za_id")
    public String nationalID;
    public String email;
    public String mobileCountryCode;
    public String mobile;
    public String province;
    public String primaryVehicleMake;
    public String primaryVehicleTransmission;
    public String primaryVehicleFuel;
    boolean hasFacebook;
    @SerializedName("reg_token")
    public String passcode;
    public float primaryVehicleEngineCapacity;

    /**
     * Leaves out the passcode and all vehicle fields.
     */
    @Override
    public String toString() {
        return "Profile [firstName=" + firstName + ", lastName=" + lastName + ", nationalID=" + nationalID
                + ", email=" + email + ", mobileCountryCode=" + mobileCountryCode + ", mobile=" + mobile
                + ", province=" + province + ", hasFacebook=" + hasFacebook + "]";
    }

    public Profile(String firstName, String lastName, String nationalID, String email, String mobileCountryCode, String mobile, String province,
                   boolean hasFacebook) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nationalID = nationalID;
        this.email = email;
        this.mobileCountryCode = mobileCountryCode;
        this.mobile = mobile;
        this.province = province;
        this.hasFacebook = hasFacebook;
    }

    /**
     * Sets the personal strings to empty rather than null, while passcode and the vehicle strings
     * stay null and engine capacity stays 0.
     */
    public Profile() {
        this.firstName = "";
        this.lastName = "";
        this.nationalID = "";
        this.email = "";
        this.mobileCountryCode = "";
        this.mobile = "";
        this.province = "";
        this.hasFacebook = false;
    }

    /**
     * Everything not assigned here keeps its default: null strings, false for hasFacebook and 0
     * for engine capacity.
     */
    public Profile(String firstName, String lastName, String email, String regToken) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.passcode = regToken;
        this.email = email;
    }
}
