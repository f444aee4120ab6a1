/*
 * Names the four states a connection moves through, from connecting to failed.
 */
package com.talvario.drivewell.service;

/**
 * Connection state of ActivityUpdateRequester, set only by its callbacks and by reconnect().
 */
enum ActivityUpdateState {
   CONNECTING,
   CONNECTED,
   SUSPENDED,
   FAILED;
}
