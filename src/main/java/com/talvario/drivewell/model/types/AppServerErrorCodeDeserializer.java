package com.talvario.drivewell.model.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * A helper class to convert a JSON integer
 * into a single {@link AppServerErrorCode} value
 * suitable for switch statements.
 */
public class AppServerErrorCodeDeserializer implements
		JsonDeserializer<AppServerErrorCode> {

	@Override
	public AppServerErrorCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// getAsInt throws if the JSON value is not numeric. An unknown number gives null rather
		// than an exception.
		return AppServerErrorCode.fromKey(json.getAsInt());
	}
}
