/*
 * Response type identical to UserSummary, adding no members.
 */
package com.talvario.drivewell.model.types;

public class UserSummaryResponse extends UserSummary {

}
