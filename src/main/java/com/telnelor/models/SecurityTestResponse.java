package com.telnelor.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST security_test, not wrapped in ApiResponse. results maps a test kind
 * (whisper_mode, rsa_encryption, signal_protocol) to its result object (test_name, overall_score,
 * security_level, tests[]); it is kept as a JSON tree because ProfileFragment walks it by key.
 */
public class SecurityTestResponse {

    @SerializedName("results")
    private JsonObject results;

    /**
     * When the test ran, as sent by the server.
     */
    @SerializedName("timestamp")
    private String timestamp;

    public JsonObject getResults() {
        return results;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
