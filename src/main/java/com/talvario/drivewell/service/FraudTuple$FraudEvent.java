package com.talvario.drivewell.service;

/**
 * Kinds of event that FraudTuple records. Many come in paired on and off values so that state
 * changes can be followed.
 */
enum FraudTuple$FraudEvent {
   GPS_OFF,
   GPS_ON,
   MOCK_LOCATION_PROVIDER,
   LOCATION_SERVICES_OFF,
   LOCATION_SERVICES_ON,
   APP_INSTALLED,
   APP_LAUNCHED,
   TRIP_INTERRUPTED,
   LOW_BATTERY,
   QUOTE_REQUESTED,
   USER_LABEL_WHILE_RECORDING,
   VALID_COUNTRY,
   BLUETOOTH_ON,
   BLUETOOTH_OFF,
   STANDBY_ON,
   STANDBY_OFF,
   POWER_SAVE_MODE_ON,
   POWER_SAVE_MODE_OFF,
   GPS_START,
   GPS_STOP,
   SVR_FOUND,
   UPLOAD_WIFI_ONLY_ON,
   UPLOAD_WIFI_ONLY_OFF;
}
