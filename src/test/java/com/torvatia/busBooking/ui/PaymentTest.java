/*
 * Covers the payment screens: payment details with cancellation, the five provider tabs of the
 * how-to-pay screen, and booking confirmation for unpaid and paid tickets. Bookings are created
 * and changed through BookSeatTest.post against BookingServer, and the tests read the results back
 * from the server's booking list. Screen inputs come from preferences (fare, reference_no) or from
 * a ticket reply passed as the "json" extra.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.ConfirmBookingActivity;
import com.torvatia.busBooking.ui.activities.HowToPayActivity;
import com.torvatia.busBooking.ui.activities.PaymentDetailsActivity;
import com.torvatia.bus_passenger.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.BookingServer;

public class PaymentTest extends AppTestBase {

    /**
     * Form-encoded booking body whose seat_id stops at "1-A", so appending "1" or "2" completes
     * seat 1-A1 or 1-A2. The encoded amount "25%2C000" decodes to "25,000".
     */
    static final String SEAT = "msisdn=0712345678&fullname=Ann+Lee&schedule_id=101-2030-01-15&sub_route_id=12&amount=25%2C000&seat_id=1-A";

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Job 14: fare and reference shown; details -> HowToPay; Cancel asks, cancels on the server, says so; Close closes. */
    @Test
    public void paymentDetailsShowsCancelsAndCloses() throws Exception {
        // Two unpaid bookings (status 2) are created in order, so the server gives them the
        // references BK1 and BK2; the screen is pointed at BK2.
        BookSeatTest.post("api/booking", SEAT + "1&status=2");
        BookSeatTest.post("api/booking", SEAT + "2&status=2");
        prefs.edit().putString("fare", "25,000").putString("reference_no", "BK2").commit();
        PaymentDetailsActivity a = start(PaymentDetailsActivity.class, new Intent());
        assertEquals("25,000", text(a, R.id.amountTv));
        assertEquals("BK2", text(a, R.id.payBillNoTv));
        a.findViewById(R.id.theseDetailsHaveBeenSentToYouLabel).performClick();
        assertEquals(HowToPayActivity.class.getName(), started(a).getComponent().getClassName());
        a.findViewById(R.id.cancelLabel).performClick();
        // Clicking Cancel only opens the question dialog, so both bookings still exist until it is
        // confirmed.
        assertEquals(2, BookingServer.bookings().size());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancellation finishes asynchronously with a new alert dialog, so the test waits for an
        // AlertDialog that is a different object from the question dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != ask);
        assertEquals("call request successfully canceled",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Only BK2, the stored reference, is cancelled, leaving BK1 as the one remaining booking;
        // the screen stays open until Close is clicked.
        assertEquals("BK1", BookingServer.bookings().get(0).get("reference"));
        assertEquals(1, BookingServer.bookings().size());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.closeButton).performClick();
        assertTrue(a.isFinishing());
    }

    /** Job 15: five provider tabs with the stored reference's instructions and the provider's USSD code; payAirtelClicked opens PaymentDetails. */
    @Test
    public void howToPayHasFiveProviderTabs() {
        prefs.edit().putString("reference_no", "BK7").commit();
        HowToPayActivity a = start(HowToPayActivity.class, new Intent());
        ViewPager pager = a.findViewById(R.id.viewpager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        String[] names = {"MPESA", "TIGO PESA", "AIRTEL", "HALOPESA", "EZYPESA"};
        // The last two providers share the same USSD code, so codes are checked by position and
        // not treated as unique.
        String[] codes = {"*150*00#", "*150*01#", "*150*60#", "*150*02#", "*150*02#"};
        assertEquals(5, tabs.getCount());
        for (int i = 0; i < 5; i++) {
            // Selecting each page and then idling lets the pager attach that page's fragment, so
            // requireView has a view to return.
            pager.setCurrentItem(i);
            idle();
            assertEquals(names[i], tabs.getPageTitle(i));
            View page = tabs.getItem(i).requireView();
            // The instructions are the some_text string formatted with the stored reference, BK7.
            assertEquals(a.getString(R.string.some_text, "BK7"), ((TextView) page.findViewById(R.id.instructionsTv)).getText().toString());
            assertEquals(codes[i], ((TextView) page.findViewById(R.id.ussdCodeTv)).getText().toString());
        }
        a.payAirtelClicked(null);
        assertEquals(PaymentDetailsActivity.class.getName(), started(a).getComponent().getClassName());
    }

    /** Job 16: a ticket reply is shown; unpaid -> instructions with its reference and the HowToPay button; paid -> "Paid". */
    @Test
    public void confirmBookingShowsUnpaidAndPaid() throws Exception {
        BookSeatTest.post("api/booking", SEAT + "1&status=2");
        ConfirmBookingActivity a = start(ConfirmBookingActivity.class,
                new Intent().putExtra("json", BookSeatTest.post("api/ticket", "reference=BK1")));
        assertEquals("Kilimanjaro Express", text(a, R.id.busNameTV));
        assertEquals("Dodoma 2030-01-15 Ann Lee Seat No: A1 25,000", String.join(" ", text(a, R.id.travelToTV),
                text(a, R.id.travelDateLabel), text(a, R.id.passengerNameETV), text(a, R.id.seatNumberTV), text(a, R.id.fareAmountETV)));
        assertEquals("Not Paid", text(a, R.id.statusLabel));
        // An unpaid ticket puts its reference into the instructions and shows the button that
        // leads to HowToPay.
        assertTrue(text(a, R.id.statusTv).contains("BK1"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reserveButton).getVisibility());
        a.findViewById(R.id.reserveButton).performClick();
        assertEquals(HowToPayActivity.class.getName(), started(a).getComponent().getClassName());

        // Marks BK1 as paid on the server, and a fresh ticket reply then drives a second screen
        // instance.
        BookSeatTest.post("api/pay", "reference=BK1");
        ConfirmBookingActivity paid = start(ConfirmBookingActivity.class,
                new Intent().putExtra("json", BookSeatTest.post("api/ticket", "reference=BK1")));
        assertEquals("Paid", text(paid, R.id.statusLabel));
        assertEquals(View.GONE, paid.findViewById(R.id.reserveButton).getVisibility());
    }
}
