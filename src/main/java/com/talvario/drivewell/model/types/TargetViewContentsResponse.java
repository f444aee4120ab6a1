/*
 * Response type adding no members beyond AppServerResponse.
 */
package com.talvario.drivewell.model.types;

public class TargetViewContentsResponse extends AppServerResponse  {
}
