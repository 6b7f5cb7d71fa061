/*
 * Checks the update prompt. The server is told its latest release is 13 and not mandatory. Both
 * the search screen on start and the agent sign-in must then show "Outdated version!", and
 * pressing Update must end in an error toast with no downloaded file left behind.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.StartBookActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.BookingServer;

public class UpdateCheckTest extends AppTestBase {

    /** Waits for the "Outdated version!" dialog, presses Update and expects the unsigned download refused and deleted. */
    static void updateIsRefused() {
        // The first alert that appears is taken as the update dialog, so earlier alerts must have
        // been cleared by the caller.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Outdated version!", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The refused download is seen only through this toast text, which is why the caller
        // resets toasts between the two checks.
        waitUntil(() -> "Error: Try Again".equals(ShadowToast.getTextOfLatestToast()));
        // The file under the external Download folder must be gone once the download is refused.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/app-debug.apk").exists());
    }

    /** Job 6: the passenger home's check on resume and the login's check. */
    @Test
    public void outdatedAppOffersUpdateAndRefusesUnsignedDownload() {
        BookingServer.setRelease(13, false);
        start(StartBookActivity.class, new Intent());
        updateIsRefused();
        // With true as the default, this passes only if "ver_checked" was written as false, not
        // merely left unset.
        assertFalse(prefs.getBoolean("ver_checked", true));
        // The shadows keep the last dialog and toast; without these resets the second check would
        // find the first screen's dialog and toast at once.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        AgentScreensTest.signIn("0700000001", "secret");
        updateIsRefused();
        // No "user_id" is stored, so the sign-in did not go through while the update was pending.
        assertNull(prefs.getString("user_id", null));
    }
}
