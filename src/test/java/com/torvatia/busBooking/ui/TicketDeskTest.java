/*
 * Runs the ticket desk screen against BookingServer. book() makes a reservation over HTTP with the
 * app's own client, and desk() stores a signed-in user in preferences, opens the screen and looks
 * up a reference. Each test then drives paying, reprinting, cancelling, surviving a rotation or
 * the fare dialog. Printer output is read from POSTerminal.PRINTED and server state from
 * BookingServer.bookings(). VerifyTicketTest imports the static helpers book, press and text.
 */
package com.torvatia.busBooking.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.unionpay.cloudpos.POSTerminal.PRINTED;
import static org.junit.Assert.*;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.ui.activities.BookingsAndTicketsActivity;
import com.torvatia.bus_passenger.R;
import java.util.HashMap;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import standin.BookingServer;

public class TicketDeskTest extends AppTestBase {

    /** Books as BookingSeatActivity does (Dar es Salaam -> Dodoma); returns the reference. */
    static String book(String seatId, String agent, int status) {
        // The schedule id is "10", then the seat id's first character, then "-" and the trip date,
        // so seat "1-A1" gives "101-" followed by the date. Status 3 is stored as paid and any
        // other value as unpaid status 2.
        String[] kv = {"msisdn", "0712345678", "fullname", "Neema Ally", "amount", "25,000", "agent_id", agent,
                "schedule_id", "10" + seatId.charAt(0) + "-2030-01-15", "sub_route_id", "12", "seat_id", seatId, "status", "" + status};
        HashMap<String, String> p = new HashMap<>();
        // The flat array is read two entries at a time as key then value, so it must have an even
        // length.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        // optString gives an empty string when "payReference" is absent, for example when the seat
        // was already booked, instead of throwing.
        return new BookingApiClient().makeHttpRequest("https://coach-reservations.example/api/booking", "POST", p).optString("payReference");
    }

    /** Presses a button of the shown AlertDialog (not a progress dialog). */
    static AlertDialog press(int button) {
        // ProgressDialog extends AlertDialog, so a running request's progress dialog could
        // otherwise be taken as the latest alert and pressed.
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // isShowing skips a dialog that is still the latest one recorded but has already been
            // dismissed.
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle();
        return d;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The fragment is found by its tag before requireView is called, because requireView throws
     * when there is no view.
     */
    static View fareDialog(AppCompatActivity a) {
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("showCalculatedFareDialog") != null);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("showCalculatedFareDialog")).requireView();
    }

    /**
     * Stores user id "7", the agent id the tests pass to book(). For an empty reference it skips
     * the wait, since no ticket panel is expected.
     */
    private BookingsAndTicketsActivity desk(String ref) {
        prefs.edit().putString("user_id", "7").putString("name", "Asha Juma").commit();
        BookingsAndTicketsActivity a = start(BookingsAndTicketsActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.searchEtv)).setText(ref);
        a.searchTicketClick(null);
        if (!ref.isEmpty()) waitUntil(() -> a.findViewById(R.id.ticketLL).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Job 17: empty reference -> toast; an unpaid reservation is shown, paid on the server, printed, and reloads as paid. */
    @Test
    public void unpaidTicketIsPaidAndPrinted() {
        desk("");
        assertEquals("Enter ref NO", ShadowToast.getTextOfLatestToast());
        // Status 2 books the seat unpaid, which is why the button reads "Pay".
        String ref = book("1-A1", "7", 2);
        BookingsAndTicketsActivity a = desk(ref);
        View root = a.getWindow().getDecorView();
        assertEquals("Not Payed", text(root, R.id.statusTV));
        assertEquals("Neema Ally", text(root, R.id.passengerNameETV));
        assertEquals("Pay", text(root, R.id.saveButton));
        a.bookSeatOnclick(null);
        // The wait ends only once the printed lines contain this reference; by then the server's
        // booking must have been moved to status 3.
        press(BUTTON_POSITIVE);
        waitUntil(() -> PRINTED.contains("reference No: " + ref));
        assertEquals("3", BookingServer.bookings().get(0).get("status"));
        // The bitmap entry records an image's width and height, so it shows an image of that size
        // was printed along with the text.
        assertTrue(PRINTED.contains("[bitmap 420x256]"));
        // The next dialog's positive press is what leads to the reload, which the status label
        // must then show as "payed".
        press(BUTTON_POSITIVE);
        waitUntil(() -> "payed".equals(text(root, R.id.statusTV)));
    }

    /** Job 17: a paid ticket reprints; Cancel removes it on the server and reloads it. */
    @Test
    public void paidTicketReprintsAndCancels() {
        // Status 3 books the seat already paid, so the button offers "Reprint" instead of "Pay".
        String ref = book("1-A1", "7", 3);
        BookingsAndTicketsActivity a = desk(ref);
        assertEquals("Reprint", text(a.getWindow().getDecorView(), R.id.saveButton));
        a.bookSeatOnclick(null);
        press(BUTTON_POSITIVE);
        assertTrue(PRINTED.contains("reference No: " + ref));
        // The fare is printed as book() sent it, comma included.
        assertTrue(PRINTED.contains("Nauli: TZS 25,000"));
        a.reserveSeatOnclick(null);
        // Two dialogs are confirmed in turn before the server's booking list is checked to be
        // empty.
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertTrue(BookingServer.bookings().isEmpty());
        // After the cancel the reference no longer exists, so the server answers the reload with
        // "Ticket not found".
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Ticket not found"));
    }

    /** Rule: a lookup still running when the screen is rotated finishes on the old screen. */
    @Test
    public void lookupOutlivesRotation() throws Exception {
        String ref = book("1-A1", "7", 3);
        ActivityController<BookingsAndTicketsActivity> c = Robolectric.buildActivity(BookingsAndTicketsActivity.class, new Intent()).setup();
        BookingsAndTicketsActivity old = c.get();
        ((EditText) old.findViewById(R.id.searchEtv)).setText(ref);
        // The click and the recreate both happen inside one block synchronized on serverLock(), so
        // the lookup has started and the activity has been replaced before the block is left. The
        // wait then checks the old instance, not c.get().
        synchronized (serverLock()) {
            old.searchTicketClick(null);
            c.recreate();
        }
        waitUntil(() -> old.findViewById(R.id.ticketLL).getVisibility() == View.VISIBLE);
    }

    /** Job 13: an incomplete form gets a toast; the fare dialog shows the stored trip at half fare for a child; print prints and closes. */
    @Test
    public void fareDialogPrintsAndCloses() {
        // The trip the fare dialog shows comes from these stored station ids, not from the
        // looked-up ticket.
        prefs.edit().putString("from_id", "1").putString("to_id", "3").commit();
        // The form is still empty here, so asking for the fare must only give the toast.
        desk("").veiwFareOnclick(null);
        assertEquals("please fill all form fields", ShadowToast.getTextOfLatestToast());
        String ref = book("1-A1", "7", 3);
        BookingsAndTicketsActivity a = desk(ref);
        ((Spinner) a.findViewById(R.id.cat_spinner)).setSelection(3);
        a.veiwFareOnclick(null);
        View v = fareDialog(a);
        assertEquals("Dar es Salaam", text(v, R.id.fareFromTv));
        assertEquals("Dodoma", text(v, R.id.fareToTv));
        assertEquals("12500.0", text(v, R.id.fareAmountTv));
        v.findViewById(R.id.printFareBtn).performClick();
        idle();
        assertTrue(PRINTED.contains("reference No: " + ref));
        // Printing from the dialog also finishes the screen.
        assertTrue(a.isFinishing());
    }
}
