package com.talvario.drivewell.model.types;

/**
 * Body of prereg http request
 */
public class PreregisterRequest {
    public String zaId;
    public String email;
    public String username;
    public String regToken;
    public String accountId;

    public String enrollmentCode;

    /**
     * Creates a new prereg request from the incoming local record
     */
    public static PreregisterRequest getRequest(Profile localProfile) {
        // The enrollment code is not copied from the profile and stays null unless set afterwards.
        PreregisterRequest request = new PreregisterRequest();
        request.zaId = localProfile.zaId;
        request.email = localProfile.email;
        request.username = localProfile.username;
        request.regToken = localProfile.regToken;
        request.accountId = localProfile.accountId;
        return request;
    }


}
