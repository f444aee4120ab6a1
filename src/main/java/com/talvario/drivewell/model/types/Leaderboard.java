/*
 * Leaderboard reply; it declares no fields of its own.
 */
package com.talvario.drivewell.model.types;

public class Leaderboard extends AppServerResponse {
}
