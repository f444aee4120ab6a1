/*
 * Carries one immutable photo string as a profile photo request body.
 */
package com.talvario.drivewell.model.types;

public class ProfilePhotoRequest {
    public final String photo;

    public ProfilePhotoRequest(final String pPhoto) {
        photo = pPhoto;
    }

    @Override
    public String toString() {
        return "ProfilePhoto{" +
                "photo='" + photo + '\'' +
                '}';
    }
}
