/*
 * Holds device build details and the Google Play services version for a ConfigTuple, with a
 * transient back-reference to its owner that serialization honouring the modifier leaves out.
 */
package com.talvario.drivewell.service;

class ConfigTuple$Device {
   final String manufacturer;
   final String model;
   final String product;
   final String id;
   final String radio;
   final String brand;
   final String version_release;
   /**
    * The SDK level is kept as a string, made from the int by ConfigTuple.
    */
   final String version_sdk_int;
   final String version_codename;
   final String version_incremental;
   /**
    * -1 when the Google Play services package could not be found.
    */
   final int version_google_play_services;
   final transient ConfigTuple owner;

   public ConfigTuple$Device(ConfigTuple tuple, String manufacturer, String model, String product, String id, String radio, String brand, String version_release, String version_sdk_int, String version_codename, String version_incremental, int version_google_play_services) {
      this.owner = tuple;
      this.manufacturer = manufacturer;
      this.model = model;
      this.product = product;
      this.id = id;
      this.radio = radio;
      this.brand = brand;
      this.version_release = version_release;
      this.version_sdk_int = version_sdk_int;
      this.version_codename = version_codename;
      this.version_incremental = version_incremental;
      this.version_google_play_services = version_google_play_services;
   }
}
