/*
 * Static helpers that return the device's Android id and the current local time as text in fixed
 * patterns. A new SimpleDateFormat is created on each call, so no formatter instance is shared
 * between threads.
 */
package com.torvatia.busBooking.utils;

import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    /** The device's Android id, sent where older devices send the IMEI. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentDateTime() {
        // Locale.US keeps the digits ASCII whatever the device language; the text is the date, a
        // space, then 24-hour time to the second.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
