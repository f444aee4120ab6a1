package com.talvario.drivewell.service;

/**
 * Connection state of ActivityUpdateRequester, set only by its callbacks and by reconnect().
 */
enum ActivityUpdateRequester$State {
   CONNECTING,
   CONNECTED,
   SUSPENDED,
   FAILED;
}
