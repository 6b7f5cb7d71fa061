/*
 * Drives BookingSeatActivity through pay, reserve, a taken seat, the fare view and form
 * validation. trip writes the preference keys the screen reads, and form starts the screen with a
 * name, a phone and an age-category position. The tests press its buttons, confirm the ask dialog
 * and inspect the next dialog, BookingServer's stored bookings and POSTerminal.PRINTED.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.BookingSeatActivity;
import com.torvatia.busBooking.ui.activities.PaymentDetailsActivity;
import com.torvatia.bus_passenger.R;
import com.unionpay.cloudpos.POSTerminal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import standin.BookingServer;

public class BookSeatTest extends AppTestBase {

    /** The prefs the earlier screens leave: bus 1, Dar es Salaam to Dodoma, seat A1. */
    static void trip(SharedPreferences p) {
        // Alternating key and value pairs, all stored as strings. seat_id and schedules_id are
        // what the booking request must carry, and fare 25,000 is the amount that halves to
        // 12500.0 in the fare test.
        String[] kv = {"date", "2030-01-15", "friendly_date", "15 Jan 2030", "from_id", "1", "to_id", "3", "bus_id", "1",
                "company_id", "1", "company_name", "Kilimanjaro Express", "schedules_id", "101-2030-01-15", "sub_root_id", "12",
                "sub_root_from", "Dar es Salaam", "sub_root_to", "Dodoma", "fare", "25,000", "seat_id", "1-A1", "seat_label", "A1",
                "bus_class", "Luxury", "bus_reg_no", "T 101 AAA", "bus_main_root_from", "Dar es Salaam",
                "bus_main_root_to", "Dodoma", "user_id", "7"};
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < kv.length; i += 2) e.putString(kv[i], kv[i + 1]);
        e.commit();
    }

    static String post(String path, String form) throws Exception {
        // Sends a raw form POST outside the app's own clients; takenSeatShowsServerMessage uses it
        // to book the seat before the app tries.
        HttpURLConnection c = (HttpURLConnection) new URL("http://booking.example/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        // Reading the input stream waits for the reply; on an error status HttpURLConnection's
        // getInputStream throws IOException.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void choose(Spinner s, int position) {
        // The spinner is measured and laid out so the selection takes effect and its item-selected
        // callback can run when the looper idles.
        s.setSelection(position);
        s.measure(0, 0);
        s.layout(0, 0, 500, 100);
        idle();
    }

    /**
     * Position 0 leaves no age group chosen, which the form answers with the select_age_group
     * toast; the tests pass 1, 2 or 3, and 3 halves the fare.
     */
    BookingSeatActivity form(String name, String phone, int category) {
        trip(prefs);
        BookingSeatActivity a = start(BookingSeatActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.passengerNameETV)).setText(name);
        ((EditText) a.findViewById(R.id.passengerPhoneNumberETV)).setText(phone);
        choose(a.findViewById(R.id.cat_spinner), category);
        return a;
    }

    static void confirm() {
        // Presses the positive button of the newest alert dialog, the confirm prompt, and idles so
        // the booking request starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AlertDialog dialogAfter(AlertDialog before) {
        // ProgressDialog extends AlertDialog, so without the second check the wait would return
        // the loading dialog instead of the result dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Job 12 (and 31): Pay books the seat paid, prints the receipt with its QR code and shows the paid dialog. */
    @Test
    public void payBooksPrintsAndSaysPaid() {
        BookingSeatActivity a = form("Ann Lee", "0712345678", 1);
        // The ask dialog is kept so dialogAfter can tell the reply's dialog apart from it.
        a.bookSeatOnclick(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        AlertDialog paid = dialogAfter(ask);
        assertEquals(a.getString(R.string.seate_successfully_paid), shadowOf(paid).getMessage().toString());
        Map<String, String> b = BookingServer.bookings().get(0);
        // Pay sends status 3 together with the seat, the schedule and the name; reserve sends 2,
        // as checked further down.
        assertEquals("3 1-A1 101-2030-01-15 Ann Lee", String.join(" ", b.get("status"), b.get("seat_id"), b.get("schedule_id"), b.get("fullname")));
        assertTrue(POSTerminal.PRINTED.containsAll(Arrays.asList("Abiria: Ann Lee", "Reference No: BK1", "[bitmap 420x256]")));
    }

    /** Job 12 (and 31): a paid booking whose receipt can't be printed (no printer) says so. */
    @Test
    public void payWithoutPrinterSaysPrintError() {
        BookingSeatActivity a = form("Ann Lee", "0712345678", 1);
        // Clearing the private printerDevice field makes printing fail after the booking succeeds,
        // which must produce the Print Error! toast.
        ReflectionHelpers.setField(a, "printerDevice", null);
        a.bookSeatOnclick(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        dialogAfter(ask);
        assertEquals("Print Error!", ShadowToast.getTextOfLatestToast());
    }

    /** Job 12: Reserve books the seat unpaid, stores the reference and opens PaymentDetailsActivity. */
    @Test
    public void reserveStoresReferenceAndOpensPaymentDetails() {
        BookingSeatActivity a = form("Ann Lee", "0712345678", 2);
        a.reserveSeatOnclick(null);
        confirm();
        // Reserve prints nothing; it saves the server's reference BK1 and opens the payment
        // screen.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PaymentDetailsActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("BK1", prefs.getString("reference_no", ""));
        assertEquals("2", BookingServer.bookings().get(0).get("status"));
        assertTrue(POSTerminal.PRINTED.isEmpty());
    }

    /** Job 12: a seat booked meanwhile by someone else gets the server's message. */
    @Test
    public void takenSeatShowsServerMessage() throws Exception {
        // Booking the seat first through a raw POST means the app's pay for the same seat is
        // refused, leaving a single booking and an empty print log.
        post("api/booking", "msisdn=0700111222&fullname=Other+One&schedule_id=101-2030-01-15&seat_id=1-A1&status=3");
        BookingSeatActivity a = form("Ann Lee", "0712345678", 1);
        a.bookSeatOnclick(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        AlertDialog error = dialogAfter(ask);
        assertEquals("Seat already booked", shadowOf(error).getMessage().toString());
        assertEquals(1, BookingServer.bookings().size());
        assertTrue(POSTerminal.PRINTED.isEmpty());
    }

    /** Waits for the fare dialog, returns "from/to/fare" and presses its print button. */
    static String fareShownThenPrint(FragmentActivity a) {
        // The dialog is found by the showCalculatedFareDialog tag; requireView throws if its view
        // has not been created yet.
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("showCalculatedFareDialog") != null);
        View v = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("showCalculatedFareDialog")).requireView();
        String shown = ((TextView) v.findViewById(R.id.fareFromTv)).getText() + "/" + ((TextView) v.findViewById(R.id.fareToTv)).getText()
                + "/" + ((TextView) v.findViewById(R.id.fareAmountTv)).getText();
        // Print closes the dialog and calls the activity's onFinished; idle lets that run before
        // the caller checks PRINTED and isFinishing.
        v.findViewById(R.id.printFareBtn).performClick();
        idle();
        return shown;
    }

    /** Job 13: View fare shows from, to and fare (halved for age group 2: cat_array 3/4); print prints and closes. */
    @Test
    public void viewFareShowsFareAndPrintCloses() {
        BookingSeatActivity a = form("Ann Lee", "0712345678", 3);
        a.veiwFareOnclick(null);
        // Category position 3 halves the 25,000 fare to 12500.0 on screen, while the printed line
        // keeps the stored fare text.
        assertEquals("Dar es Salaam/Dodoma/12500.0", fareShownThenPrint(a));
        assertTrue(POSTerminal.PRINTED.contains("Nauli: TZS 25,000"));
        assertTrue(a.isFinishing());
    }

    /** Job 12 checks and rules: empty form -> errors, no request; name needs a 3-letter first word and a second word, phone 9+ digits. */
    @Test
    public void formChecksNamePhoneAndCategory() {
        // An empty form with no category sets both field errors and raises the select_age_group
        // toast.
        BookingSeatActivity a = form("", "", 0);
        EditText name = a.findViewById(R.id.passengerNameETV), phone = a.findViewById(R.id.passengerPhoneNumberETV);
        a.bookSeatOnclick(null);
        assertTrue(name.getError() != null && phone.getError() != null);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.select_age_group)));
        choose(a.findViewById(R.id.cat_spinner), 1);
        // Rejected values: a first word of only two letters and an 8-digit phone. Neither brings a
        // confirm dialog, and nothing is booked.
        name.setText("Al Lee");
        phone.setText("12345678");
        a.reserveSeatOnclick(null);
        assertTrue(name.getError() != null && phone.getError() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(BookingServer.bookings().isEmpty());
        // A three-letter first word followed by a second word, with 9 digits, clears both errors
        // and brings up the confirm dialog.
        name.setText("Ann Lee");
        phone.setText("123456789");
        a.reserveSeatOnclick(null);
        assertTrue(name.getError() == null && phone.getError() == null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
