/*
 * Keeps the interface language as "en" or "ar" under key "lang" in the "ui" preferences and
 * chooses between two literal strings by it. With nothing stored, english reports false and t
 * returns the Arabic.
 */
package com.draritix.quran;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Interface language — Arabic by default, English on request. Native UI such as
 * notifications asks here, so one switch flips all of it.
 */
final class Lang {
    private Lang() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    static boolean english(Context c) {
        return "en".equals(prefs(c).getString("lang", "ar"));
    }

    static void set(Context c, String code) {
        // Any code other than "en", null included, is stored as "ar".
        prefs(c).edit().putString("lang", "en".equals(code) ? "en" : "ar").apply();
    }

    /** The string for the current language: {@code t(ctx, "قرأت", "Read")}. */
    static String t(Context c, String ar, String en) {
        return english(c) ? en : ar;
    }
}
