package com.torvatia.busBooking.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.torvatia.busBooking.ui.TicketDeskTest.*;
import static com.unionpay.cloudpos.POSTerminal.PRINTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.ParcelActivity;
import com.torvatia.busBooking.utils.DateUtils;
import com.torvatia.bus_passenger.R;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.BookingServer;

public class ParcelTest extends AppTestBase {

    private ParcelActivity parcel(String name) {
        prefs.edit().putString("user_id", "7").putString("name", "Asha Juma").putString("company_name", "Kilimanjaro Express")
                .putString("schedules_id", "101-2030-01-15").putString("seat_id", "1-A1").putString("seat_label", "A1")
                .putString("sub_root_from", "Dar es Salaam").putString("sub_root_to", "Dodoma").putString("fare", "25,000")
                .putString("from_id", "1").putString("to_id", "3").commit();
        ParcelActivity a = start(ParcelActivity.class, new Intent().putExtra("seat_label", "A1").putExtra("fare", "25,000"));
        ((EditText) a.findViewById(R.id.passengerNameETV)).setText(name);
        ((EditText) a.findViewById(R.id.passengerPhoneNumberETV)).setText("0712345678");
        return a;
    }

    /** Job 23: Book sends a paid booking for the stored seat, prints the receipt with its QR code; OK closes. */
    @Test
    public void bookPrintsReceipt() {
        ParcelActivity a = parcel("Neema Ally");
        a.bookSeatOnclick(null);
        press(BUTTON_POSITIVE);
        waitUntil(() -> PRINTED.contains("........Mwisho wa Risiti........\n\n"));
        Map<String, String> b = BookingServer.bookings().get(0);
        assertEquals("3 Neema Ally 1-A1", b.get("status") + " " + b.get("fullname") + " " + b.get("seat_id"));
        assertTrue(PRINTED.contains("Jina: Neema Ally"));
        assertTrue(PRINTED.contains("[bitmap 420x256]"));
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Job 23: the fare and booking tasks still running when the screen is recreated (rotation) end without a crash; the booking prints. */
    @Test
    public void tasksRunningAcrossRecreateFinish() throws Exception {
        ParcelActivity a = parcel("Neema Ally");
        synchronized (serverLock()) {
            a.veiwFareOnclick(null);
            a.bookSeatOnclick(null);
            press(BUTTON_POSITIVE);
            a.recreate();
            idle();
        }
        waitUntil(() -> PRINTED.contains("........Mwisho wa Risiti........\n\n"));
    }

    /** Job 23: an empty name is refused without a request; Reserve then holds the seat unpaid and prints nothing. */
    @Test
    public void reserveHoldsSeatUnpaid() {
        ParcelActivity a = parcel("");
        a.reserveSeatOnclick(null);
        assertEquals("please fill all form fields", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.passengerNameETV)).setText("Neema Ally");
        a.reserveSeatOnclick(null);
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertEquals("2", BookingServer.bookings().get(0).get("status"));
        assertTrue(PRINTED.isEmpty());
        assertTrue(a.isFinishing());
    }

    /** Job 13: the fare dialog shows the stored trip's fare; print prints the receipt and closes. */
    @Test
    public void fareDialogPrintsAndCloses() {
        ParcelActivity a = parcel("Neema Ally");
        a.veiwFareOnclick(null);
        View v = fareDialog(a);
        assertEquals("Dar es Salaam", text(v, R.id.fareFromTv));
        assertEquals("Dodoma", text(v, R.id.fareToTv));
        assertEquals("25,000", text(v, R.id.fareAmountTv));
        v.findViewById(R.id.printFareBtn).performClick();
        idle();
        assertTrue(PRINTED.contains("Jina: Neema Ally"));
        assertTrue(a.isFinishing());
    }

    /** Job 23: after resume the booking date shows the current time and is refreshed every minute. */
    @Test
    public void bookingDateClockRuns() {
        TextView date = parcel("").findViewById(R.id.bookingDateTV);
        idle();
        assertTrue(date.getText().toString().startsWith(DateUtils.currentDate()));
        date.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(date.getText().toString().startsWith(DateUtils.currentDate()));
    }
}
