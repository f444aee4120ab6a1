/*
 * Abstract response holding a user ID read from the JSON key user_id, a new-user flag and a
 * profile; only subclasses can be instantiated.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.annotations.SerializedName;

public abstract class LoginRegisterResponse extends AppServerResponse {
    public @SerializedName("user_id") String userID;
    public boolean isNewUser;
    public Profile profile;

    @Override public String toString() {
        return "LoginRegisterResponse [userID=" + userID + ", isNewUser=" + isNewUser + ", profile=" + profile + "]";
    }
}
