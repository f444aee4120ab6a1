/*
 * Reply to the Facebook id request; it adds no fields.
 */
package com.talvario.drivewell.model.types;

public class FacebookIdResponse extends AppServerResponse {

}
