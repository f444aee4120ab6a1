package com.talvario.drivewell.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Writes a Date as unix seconds, the form the other timestamps in the JSON use; milliseconds
 * are kept as the fraction. DateDeserializer reads the same form back.
 */
public class DateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        long millis = src.getTime();
        if (millis % 1000 == 0) {
            return new JsonPrimitive(millis / 1000);
        }
        // e.g. 1700000000123 ms is written as 1700000000.123
        return new JsonPrimitive(BigDecimal.valueOf(millis, 3));
    }
}
