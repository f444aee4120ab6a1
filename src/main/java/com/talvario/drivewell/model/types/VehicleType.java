/*
 * Lists the two vehicle kinds. Parcels carry the constant's ordinal, while the static helpers map
 * the kinds to stored codes, and unknown input falls back to CAR.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum  VehicleType implements Parcelable {
    CAR,
    MOTORCYCLE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reading back indexes values(), so only 0 or 1 is valid and the constant order must not
        // change.
        dest.writeInt(ordinal());
    }

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return VehicleType.values()[in.readInt()];
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };


    public static VehicleType getVehicleType(int vehicleTypeCode) {
        switch (vehicleTypeCode) {
            case 0: return CAR;
            case 1: return MOTORCYCLE;
            default: return CAR;
        }
    }

    public static int getVehicleTypeCode(VehicleType vehicleType) {
        // Null maps to 0, the same code as CAR, so getVehicleType(getVehicleTypeCode(null)) yields
        // CAR.
        if (vehicleType == null) {
           return 0;
        }
        switch (vehicleType) {
            case CAR:  return 0;
            case MOTORCYCLE: return 1;
            default: return 0;
        }
    }

}
