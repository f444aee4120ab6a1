package com.talvario.drivewell.model.types;

/**
 * The app server's reply to a profile photo update: where the stored photo is now served.
 */
public class ProfilePhotoResponse extends AppServerResponse {
    public String photoUrl;

    @Override
    public String toString() {
        return "ProfilePhotoResponse{" +
                "photoUrl=" + photoUrl +
                "} " + super.toString();
    }
}
