/*
 * Holds a vehicle's descriptive fields, keyed by the tag address linked to it, and makes them
 * Parcelable so the object can be written to and rebuilt from a Parcel. writeToParcel and the
 * Parcel constructor must stay mirrored: fields go out and come back in the same fixed order, with
 * the VehicleType nested as its own Parcelable.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public class Vehicle implements Parcelable {
    public String tagMacAddress;   // tag ID associated with this vehicle
    public String make;
    public String model;
    public String nickname;
    public String registration;
    public VehicleType vehicleType;
    public int iconId;

    @Override
    public String toString() {
        return "Vehicle{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", make='" + make + '\'' +
                ", model='" + model + '\'' +
                ", nickname='" + nickname + '\'' +
                ", registration='" + registration + '\'' +
                ", vehicleType=" + vehicleType +
                ", iconId=" + iconId +
                '}';
    }

    public Vehicle(String tagMacAddress, String make, String model, String nickname, String registration, VehicleType vehicleType, int iconId) {
        this.tagMacAddress = tagMacAddress;
        this.make = make;
        this.model = model;
        this.nickname = nickname;
        this.registration = registration;
        this.vehicleType = vehicleType;
        this.iconId = iconId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Registration is written second, not in declaration order, and the Parcel constructor
        // reads it second too; a change in either place must be copied to the other or later
        // strings land in the wrong fields.
        dest.writeString(tagMacAddress);
        dest.writeString(registration);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(nickname);
        dest.writeParcelable(vehicleType, flags);
        dest.writeInt(iconId);
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them; a Parcel holds no field names,
     * so order is the only key.
     */
    public Vehicle(Parcel in) {
        tagMacAddress = in.readString();
        registration = in.readString();
        make = in.readString();
        model = in.readString();
        nickname = in.readString();
        // The enum's class loader is passed so that the nested VehicleType CREATOR can be found.
        vehicleType = in.readParcelable(VehicleType.class.getClassLoader());
        iconId = in.readInt();
    }

    public static Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel source) {
            return new Vehicle(source);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

}
