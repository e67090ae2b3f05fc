/*
 * Holds one shared Gson instance, which is thread-safe, so every caller can reuse it.
 */
package com.mellelia.eng.alwayshome.client.utils;

import com.google.gson.Gson;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static String objectToJsonString(Object object) {
        return GSON.toJson(object);
    }
}
