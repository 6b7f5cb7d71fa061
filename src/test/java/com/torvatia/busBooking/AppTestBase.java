/*
 * Shared Robolectric setup for the app's tests. Before each test it starts and resets
 * BookingServer, clears POSTerminal.PRINTED, marks the language as chosen, sets the Android id and
 * grants the phone-state and camera permissions. Subclasses use start to bring an activity on
 * screen, started to read the intent it launched, and waitUntil or idle to run main-looper work
 * while background requests finish.
 */
package com.torvatia.busBooking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.unionpay.cloudpos.POSTerminal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.BookingServer;

/** Runs each test against the server stand-in, with a fresh printer log and an agent's device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startStandIns() {
        // Running start and reset before every test means each one begins with the server running
        // and in its reset state, even after a test that stopped it.
        BookingServer.start();
        BookingServer.reset();
        POSTerminal.PRINTED.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Set to true so screens skip the language chooser; AppStartTest clears it to exercise
        // that path.
        prefs.edit().putBoolean("language_choosen", true).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "356938035643809");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
    }

    /** Lets background tasks and the main looper run until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Each pass drains queued main-looper work and then checks the condition. Between passes
        // the thread sleeps 20 ms so background threads can progress, which gives at most about
        // 500 passes.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reaching the deadline fails the test instead of letting it hang.
        throw new AssertionError("condition not reached");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's data lock: while a test holds it, requests wait for their answer. */
    protected static Object serverLock() throws Exception {
        // The object is read by reflection from the private static field DB; tests synchronize on
        // it to keep a request unanswered while they rotate or close a screen.
        Field db = BookingServer.class.getDeclaredField("DB");
        db.setAccessible(true);
        return db.get(null);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and visible, so the returned
        // activity is fully on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so a second call returns the
        // next intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
