/*
 * Keeps a newest-first list of resume entries as one JSON array string in private shared
 * preferences. record places the new entry first and copies the old entries except any with the
 * same key. remove rewrites the array without that key, and list parses the array into Entry
 * objects. Each of the three methods is synchronized on the class, so the read-modify-write steps
 * in record and remove cannot interleave within the process.
 */
package com.zenriro.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Liste « Continuer la lecture » : une entrée par clé de position, la plus récente en tête,
 * gardée dans les préférences de l'application.
 */
final class ContinueWatchingStore {
    private static final String PREFS = "stream_salon";
    private static final String KEY_ENTRIES = "continue_watching";

    static final class Entry {
        final String key, name, imageUrl, streamUrl, resumeKey, contentType, parentSeriesKey;
        final long position, duration;

        /**
         * optString and optLong give an empty string or 0 for absent fields, so an entry that
         * lacks some fields still loads.
         */
        Entry(JSONObject json) {
            key = json.optString("key");
            name = json.optString("name");
            imageUrl = json.optString("image");
            streamUrl = json.optString("url");
            resumeKey = json.optString("resume_key");
            contentType = json.optString("content_type");
            parentSeriesKey = json.optString("parent_series_key");
            position = json.optLong("position");
            duration = json.optLong("duration");
        }
    }

    private ContinueWatchingStore() {}

    static synchronized void record(Context context, String key, String name, String imageUrl,
                                    String streamUrl, String resumeKey, String contentType,
                                    String parentSeriesKey, long position, long duration) {
        // Any exception, including one caused by a null key, ends the call before the write and
        // leaves the stored list unchanged.
        try {
            JSONObject entry = new JSONObject()
                    .put("key", key).put("name", value(name)).put("image", value(imageUrl))
                    .put("url", value(streamUrl)).put("resume_key", value(resumeKey))
                    .put("content_type", value(contentType))
                    .put("parent_series_key", value(parentSeriesKey))
                    .put("position", position).put("duration", duration);
            // The new entry goes in at index 0. For example, stored [A, B, C] with B recorded
            // again becomes [B', A, C].
            JSONArray updated = new JSONArray().put(entry);
            JSONArray current = entries(context);
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                // This drops the old entry with the same key and any item that is not an object
                // from the rewritten array.
                if (item != null && !key.equals(item.optString("key"))) updated.put(item);
            }
            prefs(context).edit().putString(KEY_ENTRIES, updated.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static synchronized void remove(Context context, String key) {
        JSONArray current = entries(context);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            // There is no exception guard here. A null key keeps every object, because
            // equals(null) is false.
            if (item != null && !item.optString("key").equals(key)) updated.put(item);
        }
        prefs(context).edit().putString(KEY_ENTRIES, updated.toString()).apply();
    }

    static synchronized List<Entry> list(Context context) {
        JSONArray current = entries(context);
        List<Entry> result = new ArrayList<>();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item != null) result.add(new Entry(item));
        }
        return result;
    }

    private static JSONArray entries(Context context) {
        try {
            // A missing value reads as "[]". A string that fails to parse also yields an empty
            // array, so the next record overwrites it.
            return new JSONArray(prefs(context).getString(KEY_ENTRIES, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Null optional fields become empty strings, so every key is present in the stored JSON.
     */
    private static String value(String value) { return value == null ? "" : value; }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
