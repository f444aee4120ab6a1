package com.talvario.drivewell.model.types;

/**
 * The user profile data that we obtain
 * from the app server when the user is activating
 * with an enrollment code
 */
public class ActivateResponse extends Profile {

}
