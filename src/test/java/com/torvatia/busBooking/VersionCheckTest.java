/*
 * Tests the version check in two ways. The periodic check is fired by advancing the main looper's
 * clock five minutes at a time while try_count is watched. Screens are also started while
 * BookingServer reports a refused or a mandatory release.
 */
package com.torvatia.busBooking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torvatia.busBooking.ui.AgentScreensTest;
import com.torvatia.busBooking.ui.StartBookTest;
import com.torvatia.busBooking.ui.activities.LoginActivity;
import com.torvatia.busBooking.ui.activities.StartBookActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.BookingServer;

public class VersionCheckTest extends AppTestBase {

    /**
     * idleFor advances the looper's clock and runs everything that falls due, so the repeating
     * check fires without any real waiting.
     */
    static void fiveMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    /**
     * Consumes the next intent recorded on the application; it returns null when nothing has been
     * started since the last read.
     */
    Intent redirect() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Job 30: the check every 5 minutes; a refusal, or the fourth failure in a row, sends the user to login. */
    @Test
    public void periodicCheckSendsUserToLoginOnRefusalOrFourFailures() {
        // Starting from try_count 2 shows that a successful check resets the counter to 0.
        prefs.edit().putString("imei", "356938035643809").putInt("try_count", 2).commit();
        fiveMinutes();
        waitUntil(() -> prefs.getInt("try_count", -1) == 0);
        // With the release refused, the counter becomes 1 and a login intent that clears the task
        // is started, so a single refusal redirects without waiting for four failures.
        BookingServer.setRelease(13, false, 13);
        fiveMinutes();
        waitUntil(() -> prefs.getInt("try_count", 0) == 1);
        Intent login = redirect();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // The counter is zeroed so the failure loop counts from 0.
        prefs.edit().putInt("try_count", 0).commit();
        BookingServer.stop();
        // With the server stopped, each period raises try_count by one. Nothing is started after
        // the first three failures; the login intent appears only after the fourth.
        for (int tries = 1; tries <= 4; tries++) {
            final int n = tries;
            assertNull(redirect());
            fiveMinutes();
            waitUntil(() -> prefs.getInt("try_count", 0) == n);
        }
        assertEquals(LoginActivity.class.getName(), redirect().getComponent().getClassName());
        BookingServer.start();
    }

    /** Rule: a refused version stops the search and the login; a mandatory update has no cancel. */
    @Test
    public void refusedOrMandatoryVersionBlocksSearchAndLogin() {
        // A refused release makes both the search and the sign-in end in the validation failed
        // toast, with ver_checked still false, no screen opened and no user_id saved.
        BookingServer.setRelease(11, false, 11);
        StartBookActivity home = start(StartBookActivity.class, new Intent());
        StartBookTest.fillSearch(home);
        home.searchTrips(null);
        waitUntil(() -> "validation failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.getBoolean("ver_checked", false));
        assertNull(shadowOf(home).peekNextStartedActivity());
        // The toast record is reset so the next wait can match only the toast raised by sign-in,
        // not the one left from the search.
        ShadowToast.reset();
        AgentScreensTest.signIn("0700000001", "secret");
        waitUntil(() -> "validation failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(prefs.getString("user_id", null));
        // A mandatory release on a freshly started home screen must bring up the update dialog
        // checked below.
        BookingServer.setRelease(13, true);
        start(StartBookActivity.class, new Intent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
