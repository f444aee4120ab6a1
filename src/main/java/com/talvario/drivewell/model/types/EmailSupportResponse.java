/*
 * Reply to a support email request; it adds no fields.
 */
package com.talvario.drivewell.model.types;

public class EmailSupportResponse extends AppServerResponse {
}
