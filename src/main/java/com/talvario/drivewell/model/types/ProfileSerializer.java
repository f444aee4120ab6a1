/*
 * Converts a Profile into a Gson JsonObject with snake_case keys, for sending to the server. Most
 * fields are added only when non-null, so an unset value is left out rather than sent as null.
 * Fields with no branch here, such as gender, zaId, the dates, tagUser and twScoring, never appear
 * in the output.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ProfileSerializer implements JsonSerializer<Profile> {
    @Override
    public JsonElement serialize(Profile src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();

        if (src.firstName!=null) {
            root.addProperty("first_name", src.firstName);
        }
        if (src.lastName!=null) {
            root.addProperty("last_name", src.lastName);
        }
        if (src.regToken!=null) {
            root.addProperty("reg_token", src.regToken);
        }
        if (src.username!=null) {
            root.addProperty("username", src.username);
        }
        // Unlike most fields, email has no null check; a null email becomes a JSON null member
        // under this key.
        root.addProperty("email", src.email);
        if (src.mobile!=null) {
            root.addProperty("mobile", src.mobile);
        }
        if (src.province!=null) {
            root.addProperty("province", src.province);
        }

        // photo url
        root.addProperty("photo_url", src.photoUrl);

        if (src.hasFacebook!=null) {
            root.addProperty("has_facebook", src.hasFacebook);
        }

        if ( src.primaryVehicleRegistration!=null) {
            root.addProperty("primary_vehicle_registration", src.primaryVehicleRegistration);
        }
        if ( src.primaryVehicleMake!=null) {
            root.addProperty("primary_vehicle_make", src.primaryVehicleMake);
        }
        if ( src.primaryVehicleFuel!=null) {
            root.addProperty("primary_vehicle_fuel", src.primaryVehicleFuel);
        }
        if ( src.primaryVehicleTransmission !=null) {
            root.addProperty("primary_vehicle_transmission", src.primaryVehicleTransmission);
        }
        if ( src.primaryVehicleEngineCapacity !=null) {
            // The boxed Float is added as a JSON number; for example, 1.6f is written as 1.6.
            root.addProperty("primary_vehicle_engine_capacity", src.primaryVehicleEngineCapacity);
        }

        if (src.namePrimary != null) {
            root.addProperty("name_primary", src.namePrimary);
        }
        if (src.nameSecondary != null) {
            root.addProperty("name_secondary", src.nameSecondary);
        }

        if (src.groupId != null) {
            root.addProperty("group_id", src.groupId);
        }
        if (src.policyNumber != null) {
            root.addProperty("policy_number", src.policyNumber);
        }
        if (src.accountId != null) {
            root.addProperty("account_id", src.accountId);
        }

        return root;
    }
}
