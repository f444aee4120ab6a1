package com.talvario.drivewell.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Reads a Date written by DateSerializer: unix seconds, with milliseconds as the fraction.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        try {
            return new Date(json.getAsBigDecimal().movePointRight(3).setScale(0, RoundingMode.HALF_UP).longValueExact());
        } catch (NumberFormatException | ArithmeticException | UnsupportedOperationException | IllegalStateException e) {
            throw new JsonParseException("not a date in unix seconds: " + json, e);
        }
    }
}
