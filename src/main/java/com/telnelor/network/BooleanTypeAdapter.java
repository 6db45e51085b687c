package com.telnelor.network;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter for the server's booleans, which arrive as JSON true/false, as the numbers 0/1 or
 * as the strings "0"/"1" (and "true"/"false"). ApiClient registers it for both Boolean and
 * boolean. Any non-zero number counts as true; an empty string counts as false; JSON null stays
 * null, which Gson leaves as the default false on a primitive field. Written values are plain
 * JSON booleans.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {
    private static final String TAG = "BooleanTypeAdapter";

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.booleanValue());
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case NULL:
                in.nextNull();
                return null;
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // nextDouble accepts both 1 and 1.0.
                return in.nextDouble() != 0;
            case STRING:
                return parseString(in.nextString());
            default:
                throw new JsonSyntaxException("Expected a boolean but was " + token + " at " + in.getPath());
        }
    }

    /**
     * "true" (any case) and non-zero numbers such as "1" are true; "false", "0" and the empty
     * string are false. Anything else is rejected, so a wrong field mapping shows up as an
     * error instead of a silent false.
     */
    private static Boolean parseString(String raw) {
        String value = raw.trim();
        if (value.isEmpty() || value.equalsIgnoreCase("false")) {
            return false;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        try {
            return Double.parseDouble(value) != 0;
        } catch (NumberFormatException e) {
            Log.d(TAG, "Unrecognized boolean string: " + value);
            throw new JsonSyntaxException("Expected a boolean but was \"" + value + "\"", e);
        }
    }
}
