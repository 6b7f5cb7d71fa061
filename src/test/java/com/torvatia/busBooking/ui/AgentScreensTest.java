/*
 * Drives the login, grid menu and test-API screens. signIn is shared with other tests: it starts
 * LoginActivity, consumes the home intent the launcher fires at start, fills in phone and password
 * and clicks sign in. Any network reply is left for the caller to wait on.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.*;
import com.torvatia.bus_passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AgentScreensTest extends AppTestBase {

    /**
     * Returns the class name an intent targets, for comparison with the expected activity.
     */
    static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    /** Signs in from the launcher (it opens the passenger home first) with the given phone and password. */
    public static LoginActivity signIn(String phone, String password) {
        LoginActivity a = start(LoginActivity.class, new Intent());
        // The intent discarded here is the passenger home that LoginActivity opens at start, so
        // the next queued intent is the one caused by signing in.
        started(a);
        ((EditText) a.findViewById(R.id.input_user)).setText(phone);
        ((EditText) a.findViewById(R.id.input_password)).setText(password);
        a.findViewById(R.id.signInButton).performClick();
        return a;
    }

    /** Job 25: empty fields, a wrong password, then the agent's sign-in. */
    @Test
    public void signInChecksFieldsAndOpensGridMenu() {
        // Empty fields set an error on each input and open no dialog.
        LoginActivity a = signIn("", "");
        assertEquals("Please enter phone number", ((EditText) a.findViewById(R.id.input_user)).getError().toString());
        assertEquals("Please enter password", ((EditText) a.findViewById(R.id.input_password)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        a = signIn("0700000001", "wrong");
        // A wrong password only toasts and stores no user_id; the right one stores id, name and
        // username and opens the grid menu.
        waitUntil(() -> "Wrong password or user name".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(prefs.getString("user_id", null));
        a = signIn("0700000001", "secret");
        // Copied into an effectively final local for the lambda, since a is reassigned above.
        LoginActivity login = a;
        // peek leaves the intent in the queue so started can consume it on the next line.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainGridMenuActivity.class.getName(), screen(started(a)));
        assertEquals("7", prefs.getString("user_id", null));
        assertEquals("Asha Juma", prefs.getString("name", null));
        assertEquals("0700000001", prefs.getString("username", null));
    }

    /** Job 24: the six entries and the change-language menu. */
    @Test
    public void gridMenuOpensItsScreens() {
        MainGridMenuActivity a = start(MainGridMenuActivity.class, new Intent());
        RecyclerView rv = a.findViewById(R.id.reportRecyclerView);
        // Measure and layout create the six rows' view holders so they can be clicked.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Three positions share BookingsAndTicketsActivity, so only the target class, not any
        // extra, is compared here.
        Class<?>[] screens = {StartBookActivity.class, BookingsAndTicketsActivity.class, BookingsAndTicketsActivity.class,
                VerifyByScanActivity.class, ReportActivity.class, BookingsAndTicketsActivity.class};
        assertEquals(6, rv.getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(screens[i].getName(), screen(started(a)));
        }
        // Change language starts its screen for a result, so the intent is read from the
        // for-result queue together with its request code.
        shadowOf(a).clickMenuItem(R.id.change_language);
        IntentForResult lang = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseLanguageActivity.class.getName(), screen(lang.intent));
        assertEquals(33, lang.requestCode);
    }

    /** Job 26: Book bus opens the passenger home; the test API posts train-passengers, closes its progress and shows the reply; leaving the screen meanwhile closes the progress with it. */
    @Test
    public void mainActivityBooksBusAndCallsTestApi() throws Exception {
        // The controller is kept so the screen can be destroyed later while a request is still
        // running.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        a.findViewById(R.id.bookBusCL).performClick();
        assertEquals(StartBookActivity.class.getName(), screen(started(a)));
        a.findViewById(R.id.testAPICL).performClick();
        // The newest dialog right after the click is the progress dialog; it must close once the
        // reply arrives, and the toast must show a body containing the train id.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitUntil(() -> !progress.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"train_id\":\"2049\""));
        ShadowToast.reset();
        Dialog running;
        // Under the server lock the second request cannot finish, so the screen is paused, stopped
        // and destroyed while its progress is showing. That dialog must be closed, and a toast
        // still appears once the lock is released.
        synchronized (serverLock()) {
            a.findViewById(R.id.testAPICL).performClick();
            running = ShadowDialog.getLatestDialog();
            screen.pause().stop().destroy();
        }
        assertFalse(running.isShowing());
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
