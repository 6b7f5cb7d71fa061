/*
 * Drives the multi-seat checkout screen with two seats, A1 and A2. It checks that a row that fails
 * validation blocks any request, and that Pay books every seat with the passenger data from its
 * own row. It also checks that Pay prints one receipt per booking, and that View fare halves the
 * fare for a child category. Bookings are read back from BookingServer, and printed output is read
 * from POSTerminal.PRINTED.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.model.BookingDetails;
import com.torvatia.busBooking.ui.activities.CheckoutBookingSeatsActivity;
import com.torvatia.bus_passenger.R;
import com.unionpay.cloudpos.POSTerminal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Map;

import standin.BookingServer;

public class CheckoutTest extends AppTestBase {

    /** Starts checkout as MultChooseActivity does, with seats A1 and A2 of bus 1. */
    CheckoutBookingSeatsActivity checkout() {
        // Seeds the stored trip through BookSeatTest.trip before start, because the checkout
        // screen reads trip details from preferences.
        BookSeatTest.trip(prefs);
        ArrayList<BookingDetails> seats = new ArrayList<>();
        for (String name : new String[]{"A1", "A2"}) {
            BookingDetails d = new BookingDetails();
            // BookingDetails fields are reused: email carries the seat id ("1-A1") and phone
            // carries the seat label ("A1"), which matches the list that MultChooseActivity builds
            // in SeatMapTest.
            d.email = "1-" + name;
            d.phone = name;
            d.fare = 25000f;
            seats.add(d);
        }
        Bundle bando = new Bundle();
        bando.putSerializable("seats", seats);
        // The single-seat extras name the last seat, A2, while the full list of seats travels in
        // the "bando" bundle under "seats".
        Intent i = new Intent().putExtra("seat_label", "A2").putExtra("seat_id", "1-A2").putExtra("fare", "25,000").putExtra("bando", bando);
        return start(CheckoutBookingSeatsActivity.class, i);
    }

    /**
     * Uses the same measure-and-layout step as BusListTest.row so that view holders exist for both
     * rows.
     */
    static View row(CheckoutBookingSeatsActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * The two spinners are set by item index through BookSeatTest.choose, not by label, so the
     * values passed here are positions.
     */
    static void fill(View row, String name, String phone, String id, int idType, int category) {
        ((EditText) row.findViewById(R.id.passengerNameETV)).setText(name);
        ((EditText) row.findViewById(R.id.passengerPhoneNumberETV)).setText(phone);
        ((EditText) row.findViewById(R.id.IdNoETv)).setText(id);
        BookSeatTest.choose(row.findViewById(R.id.idTypeSpinner), idType);
        BookSeatTest.choose(row.findViewById(R.id.cat_spinner), category);
    }

    /** Job 28: a row per seat; a bad row -> errors, no request; Pay books each seat with its own row and prints a receipt for each. */
    @Test
    public void checkoutBooksEachSeatWithItsRow() {
        CheckoutBookingSeatsActivity a = checkout();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        fill(row(a, 0), "Ann Lee", "0712345678", "ID-111", 1, 2);
        // This row has a name with no surname, a phone number that is too short and no ID, so
        // validation must mark it as invalid.
        fill(row(a, 1), "Al B", "0755", "", 0, 0);
        a.reserveSeatOnclick(null);
        idle();
        View bad = row(a, 1);
        assertNotNull(((EditText) bad.findViewById(R.id.passengerNameETV)).getError());
        assertNotNull(((EditText) bad.findViewById(R.id.passengerPhoneNumberETV)).getError());
        // No alert dialog appears, which shows that the invalid row stopped Reserve before any
        // confirmation or request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fill(row(a, 1), "Baraka Mushi", "0787654321", "ID-222", 0, 3);
        a.bookSeatOnclick(null);
        // Pay opens a confirmation dialog, and the bookings are sent only after its positive
        // button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> POSTerminal.PRINTED.contains("[bitmap 420x256]"));
        StringBuilder held = new StringBuilder();
        for (Map<String, String> b : BookingServer.bookings())
            for (String k : new String[]{"seat_id", "fullname", "msisdn", "ID", "ageGroup", "gender", "status"}) held.append(b.get(k)).append(' ');
        // Each seat keeps its own row's data. The spinner picks (1,2) become ageGroup 1 and gender
        // 2, and (0,3) become ageGroup 2 and gender 1. Both bookings have status 3.
        assertEquals("1-A1 Ann Lee 0712345678 ID-111 1 2 3 1-A2 Baraka Mushi 0787654321 ID-222 2 1 3 ", held.toString());
        String p = String.join("\n", POSTerminal.PRINTED);
        for (int i = 0; i < 2; i++) {
            Map<String, String> b = BookingServer.bookings().get(i);
            // Each receipt is matched against the reference that the server returned for that
            // booking, with seat labels A1 and A2 in booking order.
            String receipt = "Abiria: " + b.get("fullname") + "\nSimu ya Abiria: " + b.get("msisdn") + "\n \nSeat No: A" + (i + 1) + "\n \nReference No: " + b.get("reference");
            assertTrue(p, p.contains(receipt));
        }
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // exactly the number of printed bitmaps, one per seat.
        assertEquals(2, p.split("\\[bitmap 420x256]", -1).length - 1);
    }

    /** Job 13 (checkout): View fare shows the first row's fare, halved for age group 2; print prints and closes. */
    @Test
    public void viewFareHalvesForChildAndPrintCloses() {
        CheckoutBookingSeatsActivity a = checkout();
        // Category index 4 is the child choice: the dialog shows 25000 halved to 12500.0.
        fill(row(a, 0), "Ann Lee", "0712345678", "ID-111", 1, 4);
        a.veiwFareOnclick(null);
        assertEquals("Dar es Salaam/Dodoma/12500.0", BookSeatTest.fareShownThenPrint(a));
        // The printed receipt still shows the full fare "TZS 25,000", while only the dialog value
        // is halved.
        assertTrue(POSTerminal.PRINTED.contains("Nauli: TZS 25,000"));
        assertTrue(a.isFinishing());
    }
}
