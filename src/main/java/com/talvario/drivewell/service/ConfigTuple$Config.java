/*
 * Holds the configuration version and tag for a ConfigTuple. The owner back-reference is
 * transient, so any serialization that honours the modifier skips it and avoids a cycle.
 */
package com.talvario.drivewell.service;

class ConfigTuple$Config {
   final String config_version;
   final String config_tag;
   final transient ConfigTuple owner;

   public ConfigTuple$Config(ConfigTuple tuple, String config_version, String config_tag) {
      this.owner = tuple;
      this.config_version = config_version;
      this.config_tag = config_tag;
   }
}
