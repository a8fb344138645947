/*
 * Turns the JSON text of the ad server and of the update check into their entity classes with
 * Gson; each call makes its own Gson and keeps no state.
 */
package com.belribex.anycam;

import com.belribex.anycam.entity.ApiAdResult;
import com.belribex.anycam.entity.UpdateAppResult;
import com.google.gson.Gson;

/**
 * Reads the JSON answers of the ad server and of the update check.
 */
public final class AdResponseParser {

    private AdResponseParser() {
    }

    /**
     * @return the ad answer; null for empty text. Malformed JSON throws JsonSyntaxException.
     */
    public static ApiAdResult parseResponse(String json) {
        return new Gson().fromJson(json, ApiAdResult.class);
    }

    /**
     * @return the update-check answer; null for empty text. Malformed JSON throws
     * JsonSyntaxException.
     */
    public static UpdateAppResult parseUpdateResult(String json) {
        return new Gson().fromJson(json, UpdateAppResult.class);
    }
}
