/*
 * Holds one Gson built once in a static block with excludeFieldsWithoutExposeAnnotation, so only
 * fields marked with Expose are written or read. The three static methods delegate to it, and the
 * last takes a TypeToken for generic types.
 */
package com.evdavan.sdk.net;

import com.pwrd.google.gson.Gson;
import com.pwrd.google.gson.GsonBuilder;
import com.pwrd.google.gson.reflect.TypeToken;

import org.json.JSONException;

public class GsonHelper {
    private final static Gson gson;

    static {
        GsonBuilder b = new GsonBuilder();
        b.excludeFieldsWithoutExposeAnnotation();
        gson = b.create();
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJsonType(String str, TypeToken<T> typeToken) throws JSONException {
        return gson.fromJson(str, typeToken.getType());
    }
}
