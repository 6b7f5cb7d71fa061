/*
 * Builds Contexts whose resources use a chosen language. wrap reads the saved preference, falling
 * back to English, and maps it to a language code; setLocale copies the current Configuration,
 * sets the locale on the copy and returns a context created from it.
 */
package com.torvatia.busBooking.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Contexts in the UI language saved under "default_language" (ENGLISH gives en, anything else sw).
 */
public final class LocaleHelper {

    public static Context wrap(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("default_language", "English");
        return setLocale(context, saved.equalsIgnoreCase("ENGLISH") ? "en" : "sw");
    }

    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // setDefault changes the process-wide default locale, so every later default-locale
        // formatting is affected, not only the returned context.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
