/*
 * Pairs a phone number string with an Android contacts phone type code; toString shows the number
 * plus a readable type in parentheses.
 */
package com.talvario.drivewell.model.types;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public class PhoneNumber {
    @Override
    public String toString() {
        return number + " (" + getPhoneType(phoneType) + ")";
    }

    public final String number;

    /**
     * The raw code stays in phoneType and is mapped only for display: home, mobile and work codes
     * map to their own type, and every other code maps to OTHER.
     */
    private PhoneNumberType getPhoneType(int phoneType) {
        PhoneNumberType returnPhoneType;
        switch( phoneType) {
        case Phone.TYPE_HOME:
            returnPhoneType = PhoneNumberType.HOME;
            break;
        case Phone.TYPE_MOBILE:
            returnPhoneType = PhoneNumberType.MOBILE;
            break;
        case Phone.TYPE_WORK:
            returnPhoneType = PhoneNumberType.WORK;
            break;
        default:
            returnPhoneType = PhoneNumberType.OTHER;
            break;
        }
        return returnPhoneType;
    }

    public final int phoneType;

    public PhoneNumber(String number, int phoneType) {
        this.number = number;
        this.phoneType = phoneType;
    }
}
