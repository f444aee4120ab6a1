/*
 * Response to a send-message call, adding no members beyond AppServerResponse.
 */
package com.talvario.drivewell.model.types;

public class SendSocialMessageResponse extends AppServerResponse {}
