/*
 * Result of a login or register call: the user id (read by Gson from the user_id key), whether the
 * account is new, and the user's profile.
 */
package com.talvario.drivewell.common;

import com.google.gson.annotations.SerializedName;

public class LoginRegisterResponse {

    @SerializedName("user_id")
    public String userID;
    public boolean isNewUser;
    public Profile profile;

    public LoginRegisterResponse( String userID, boolean isNewUser, Profile profile ) {
        this.userID = userID;
        this.isNewUser = isNewUser;
        this.profile = profile;
    }

    @Override
    public String toString() {
        return "LoginRegisterResponse [userID=" + userID + ", isNewUser=" + isNewUser + ", profile=" + profile + "]";
    }

}
