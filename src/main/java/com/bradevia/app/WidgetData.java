/*
 * A private SharedPreferences file serves as a JSON cache between the code that writes widget data
 * and the widgets that draw it. Readers parse the stored string on each call and fall back to an
 * empty object or array when the key is missing or does not parse, so a widget never gets a parse
 * error. Writers store strings unchecked, using apply.
 */
package com.bradevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared JSON cache the widgets read from. */
final class WidgetData {
    private static final String PREFS = "bradevia_widgets";

    private WidgetData() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONObject summary(Context c) {
        // A missing or malformed summary becomes an empty object, so SummaryWidget shows its
        // fallback headline.
        try { return new JSONObject(prefs(c).getString("summary", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static JSONArray agents(Context c) {
        try { return new JSONArray(prefs(c).getString("agents", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * A general reader for any key holding an object, such as "tasks".
     */
    static JSONObject obj(Context c, String key) {
        try { return new JSONObject(prefs(c).getString(key, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Stores a JSON blob under a key; null is ignored. */
    static void put(Context c, String key, String json) {
        // The string is not validated here; a malformed value only shows up as an empty object
        // when read.
        if (json != null) prefs(c).edit().putString(key, json).apply();
    }

    /** Stores both JSON blobs. Any null argument keeps its current value. */
    static void save(Context c, String summaryJson, String agentsJson) {
        // Both keys go through one editor and one apply, so they are written together.
        SharedPreferences.Editor e = prefs(c).edit();
        if (summaryJson != null) e.putString("summary", summaryJson);
        if (agentsJson != null) e.putString("agents", agentsJson);
        e.apply();
    }
}
