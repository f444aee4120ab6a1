/*
 * Holds a user's account profile returned by the app server and carries it across Android parcels.
 * writeToParcel and the Parcel constructor must list the fields in the same order, because each
 * read consumes exactly what the matching write produced. Only part of the state travels: no
 * superclass fields, hasFacebook or primaryVehicle fields are written. Those fields therefore come
 * back as null after a round trip. toString picks one of two layouts depending on whether a
 * primary vehicle make is set.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.model.util.ParcelUtils;

import java.util.Date;

public class Profile extends AppServerResponse implements Parcelable {

    public String username;
    public String firstName;
    public String lastName;
    public String namePrimary;
    public String nameSecondary;
    public String groupId;
    public String policyNumber;
    public String zaId;
    public String email;
    public String mobile;
    public Gender gender;
    public Date registrationDate;
    public Date effectiveDate;
    public Date expirationDate;
    public String regToken;
    public String province;
    public String photoUrl;
    public String accountId;

    public String handleSuffix;
    public String customerMode;

    /**
     * Package-private; toString and ProfileSerializer read it, but it is never parceled.
     */
    Boolean hasFacebook;
    public String primaryVehicleRegistration;
    public String primaryVehicleMake;
    public String primaryVehicleFuel;
    public String primaryVehicleTransmission;
    public Float primaryVehicleEngineCapacity;
    public Boolean tagUser;
    public Boolean twScoring;

    @Override
    public String toString() {
        // The vehicle branch prints make, fuel, transmission and capacity but not twScoring; the
        // other branch prints twScoring and no vehicle details.
        if (primaryVehicleMake != null) {
            return "Profile [username=" + username
                    + ", firstName=" + firstName + ", lastName=" + lastName
                    + ", gender=" + gender + ", zaId=" + zaId + ", email="
                    + email + ", mobile=" + mobile + ", province=" + province
                    + ", hasFacebook=" + hasFacebook
                    + ", expirationDate=" + expirationDate
                    + ", registrationDate=" + registrationDate
                    + ", isSuccess=" + isSuccess + ", isCached=" + isCached()
                    + ", photoUrl=" + photoUrl
                    + ", make=" + primaryVehicleMake
                    + ", fuel=" + primaryVehicleFuel
                    + ", trans=" + primaryVehicleTransmission
                    + ", cap=" + primaryVehicleEngineCapacity
                    + "]";
        } else {
            return "Profile [username=" + username
                    + ", firstName=" + firstName + ", lastName=" + lastName
                    + ", gender=" + gender + ", zaId=" + zaId + ", email="
                    + email + ", mobile=" + mobile + ", province=" + province
                    + ", hasFacebook=" + hasFacebook
                    + ", expirationDate=" + expirationDate
                    + ", registrationDate=" + registrationDate
                    + ", isSuccess=" + isSuccess + ", isCached=" + isCached()
                    + ", photoUrl=" + photoUrl
                    + ", twScoring=" + twScoring
                    + "]";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(namePrimary);
        dest.writeString(nameSecondary);
        dest.writeString(groupId);
        dest.writeString(policyNumber);

        dest.writeString(zaId);
        dest.writeString(regToken);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(province);
        dest.writeString(photoUrl);

        // Gender is packed into one int: -1 for null, 1 for male, and 0 for any other value.
        if (gender == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(gender == Gender.male ? 1 : 0);
        }

        // The three dates go through ParcelUtils; the Parcel constructor reads them back in this
        // same order.
        ParcelUtils.writeDate(dest,registrationDate);
        ParcelUtils.writeDate(dest,effectiveDate);
        ParcelUtils.writeDate(dest,expirationDate);

        dest.writeString(handleSuffix);
        dest.writeString(customerMode);

        // tagUser and twScoring are boxed Booleans, written through ParcelUtils rather than as
        // plain ints.
        ParcelUtils.writeBoolean(dest,tagUser);
        ParcelUtils.writeBoolean(dest,twScoring);
        dest.writeString(accountId);
    }

    /**
     * Leaves every field of this class null.
     */
    public Profile() {
    }

    /**
     * Lets Android rebuild a Profile from a parcel through ProfileCreator.
     */
    public static Creator<Profile> CREATOR = new ProfileCreator();

    /**
     * Reads no superclass state, matching writeToParcel, which writes none.
     */
    public Profile(Parcel in) {
        username = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        namePrimary = in.readString();
        nameSecondary = in.readString();
        groupId = in.readString();
        policyNumber = in.readString();

        zaId = in.readString();
        regToken = in.readString();
        email = in.readString();
        mobile = in.readString();
        province = in.readString();
        photoUrl = in.readString();

        // Reverses the gender packing: -1 gives null, 1 gives male, and any other value gives
        // female.
        int g = in.readInt();
        if (g == -1) {
            gender = null;
        } else {
            gender = g == 1 ? Gender.male : Gender.female;
        }

        registrationDate = ParcelUtils.readDate(in);
        effectiveDate = ParcelUtils.readDate(in);
        expirationDate = ParcelUtils.readDate(in);

        handleSuffix = in.readString();
        customerMode = in.readString();

        tagUser = ParcelUtils.readBoolean(in);
        twScoring = ParcelUtils.readBoolean(in);
        accountId = in.readString();
    }
}
