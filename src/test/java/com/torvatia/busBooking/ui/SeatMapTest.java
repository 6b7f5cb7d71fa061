/*
 * Exercises the seat-map screens (BusActivity for one seat, MultChooseActivity for several), the
 * station picker and the passenger manifest printout. Trip details are seeded into preferences,
 * and seats are booked straight on the server through BookingApiClient. The tests then read the
 * grid back through seat image resources and adapter view types. Layout positions follow the bus's
 * seat_order: for bus 1, positions 0,1 are A1,A2, 2 is the aisle, 3,4 are A3,A4 and 5 is B1. A
 * RESULT_OK returned to a seat map makes it reload from the server.
 */
package com.torvatia.busBooking.ui;

import static com.torvatia.busBooking.ui.BusListTest.DATE;
import static com.torvatia.busBooking.ui.BusListTest.count;
import static com.torvatia.busBooking.ui.BusListTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.BusActivity;
import com.torvatia.busBooking.NumberedSeat;
import com.torvatia.busBooking.Seat;
import com.torvatia.busBooking.SeatAdapter;
import com.torvatia.busBooking.model.BookingDetails;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.ui.activities.BookingSeatActivity;
import com.torvatia.busBooking.ui.activities.CheckoutBookingSeatsActivity;
import com.torvatia.busBooking.ui.activities.MultChooseActivity;
import com.torvatia.busBooking.ui.activities.SelectStationsActivity;
import com.torvatia.bus_passenger.R;
import com.unionpay.cloudpos.POSTerminal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.BookingServer;

public class SeatMapTest extends AppTestBase {

    /**
     * Writes the trip keys that both seat-map screens read at start, so it must run before start;
     * busId picks which server layout is loaded.
     */
    void trip(String busId) {
        prefs.edit().putString("date", DATE).putString("bus_id", busId).putString("company_id", "1")
                .putString("sub_root_id", "12").putString("fare", "25,000").commit();
    }

    /**
     * Seats load asynchronously, so this waits for at least one item before callers use positions.
     */
    RecyclerView seatMap(Activity a) {
        RecyclerView rv = a.findViewById(R.id.lst_items);
        waitUntil(() -> count(rv) > 0);
        return rv;
    }

    static void tap(RecyclerView rv, int i) {
        row(rv, i).findViewById(R.id.img_seat).performClick();
    }

    /**
     * Identifies seat state by the drawable resource that the image was created from, which
     * Robolectric's shadow records.
     */
    static int image(RecyclerView rv, int i) {
        return shadowOf(((ImageView) row(rv, i).findViewById(R.id.img_seat)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Books a paid seat (status 3) directly on the server for schedule 101 on DATE, so the next
     * seat-map load shows it as taken.
     */
    static void book(String seat, String name) {
        HashMap<String, String> p = new HashMap<>();
        p.put("fullname", name);
        p.put("msisdn", "0712345678");
        p.put("schedule_id", "101-" + DATE);
        p.put("seat_id", "1-" + seat);
        p.put("sub_route_id", "12");
        p.put("status", "3");
        assertNotNull(new BookingApiClient().makeHttpRequest("https://coach-reservations.example/api/booking", "POST", p));
    }

    /** Job 10; a booking's result reloads the map with the seat taken. */
    @Test
    public void seatMapSelectsOneFreeSeatAndBooksIt() {
        trip("1");
        book("B1", "Neema Ally");
        BusActivity a = start(BusActivity.class, new Intent());
        RecyclerView rv = seatMap(a);
        // The 15 items are 12 seats plus 3 aisle spacers for bus 1.
        assertEquals(15, count(rv));
        a.bookSeatOnclick(null);
        assertEquals(a.getString(R.string.please_select_seat), ShadowToast.getTextOfLatestToast());
        tap(rv, 0);
        assertEquals(R.drawable.armchair_green, image(rv, 0));
        tap(rv, 3);
        tap(rv, 5);
        // Only one seat can be selected: tapping A3 releases A1, and tapping position 5 (B1,
        // booked above) leaves A3 selected.
        assertEquals(R.drawable.armchair, image(rv, 0));
        assertEquals(R.drawable.armchair_green, image(rv, 3));
        a.bookSeatOnclick(null);
        Intent next = started(a);
        assertEquals(SelectStationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1-A3", next.getStringExtra("seat_id"));
        assertEquals("A3", prefs.getString("seat_label", ""));
        book("A3", "Ann Lee");
        // A RESULT_OK from the booking flow makes the map reload, and A3, booked on the server
        // just before, now shows as taken.
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, null);
        waitUntil(() -> count(rv) > 0 && image(rv, 3) == R.drawable.armchair_red);
    }

    /** Rule of jobs 10 and 27: aisle spacers and grid columns follow seat_order ("2*2", "2*3"). */
    @Test
    public void aisleSpacersFollowSeatOrder() {
        for (Class<? extends Activity> type : List.of(BusActivity.class, MultChooseActivity.class)) {
            // Bus 1 uses "2*2": 5 columns (two seats, aisle, two seats), with a spacer at every
            // fifth position from 2. Bus 2 uses "2*3": 6 columns, with spacers at 2, 8 and 14.
            assertEquals("5 [2, 7, 12]", layout(type, "1"));
            assertEquals("6 [2, 8, 14]", layout(type, "2"));
        }
    }

    String layout(Class<? extends Activity> type, String busId) {
        trip(busId);
        RecyclerView rv = seatMap(start(type, new Intent()));
        List<Integer> spacers = new ArrayList<>();
        // Adapter view type 2 marks an aisle spacer; every other view type is a seat.
        for (int i = 0; i < count(rv); i++) if (rv.getAdapter().getItemViewType(i) == 2) spacers.add(i);
        return ((GridLayoutManager) rv.getLayoutManager()).getSpanCount() + " " + spacers;
    }

    /** Jobs 10 and 27: after a first load that found no server, pull-to-refresh loads the seats. */
    @Test
    public void refreshAfterFailedLoadShowsSeats() {
        trip("1");
        for (Class<? extends Activity> type : List.of(BusActivity.class, MultChooseActivity.class)) {
            // With the server stopped, the first load fails. The test waits for its loading dialog
            // to close before restarting the server, so the refresh does not overlap the failed
            // load.
            BookingServer.stop();
            Activity a = start(type, new Intent());
            Dialog loading = ShadowDialog.getLatestDialog();
            waitUntil(() -> !loading.isShowing());
            BookingServer.start();
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
            assertEquals(15, count(seatMap(a)));
        }
    }

    /** Rule of job 10: the seat image follows the seat status. */
    @Test
    public void seatImageFollowsStatus() {
        trip("1");
        BusActivity a = start(BusActivity.class, new Intent());
        seatMap(a);
        // Expected image for each status 0 to 4. Statuses 3 and 4 both show the taken image.
        int[] want = {R.drawable.armchair_green, R.drawable.armchair, R.drawable.ic_armchair_yallow,
                R.drawable.armchair_red, R.drawable.armchair_red};
        for (int s = 0; s <= 4; s++) {
            Seat seat = new NumberedSeat("S", "x");
            seat.status = s;
            // Builds a stand-alone adapter with one seat and binds it inside a throwaway
            // FrameLayout parent, so each status is checked without going through the server.
            SeatAdapter adapter = new SeatAdapter(a, List.of(seat));
            RecyclerView.ViewHolder h = adapter.createViewHolder(new FrameLayout(a), 0);
            adapter.bindViewHolder(h, 0);
            ImageView img = h.itemView.findViewById(R.id.img_seat);
            assertEquals("status " + s, want[s], shadowOf(img.getDrawable()).getCreatedFromResId());
        }
    }

    /** Job 11. */
    @Test
    public void stationsNeedBoardAndDropBeforeBooking() {
        prefs.edit().putString("bordJsonArray", "[{\"board\":\"Ubungo Terminal\"},{\"board\":\"Mbezi\"}]")
                .putString("dropJsonArray", "[{\"drop\":\"Msamvu\"},{\"drop\":\"Dodoma Stand\"}]").commit();
        SelectStationsActivity a = start(SelectStationsActivity.class, new Intent());
        idle();
        Spinner from = a.findViewById(R.id.fromSpinner), to = a.findViewById(R.id.toSpinner);
        // Each spinner has two stations plus one leading entry, so index 0 means nothing is chosen
        // and index i picks station i-1.
        assertEquals("3 3", from.getCount() + " " + to.getCount());
        a.nextOnclick(null);
        assertEquals("select board station", ShadowToast.getTextOfLatestToast());
        // Index 2 is the second board station (Mbezi); the drop index 1 below is the first drop
        // station (Msamvu).
        from.setSelection(2);
        idle();
        a.nextOnclick(null);
        assertEquals("select drop station", ShadowToast.getTextOfLatestToast());
        to.setSelection(1);
        idle();
        a.nextOnclick(null);
        Intent next = started(a);
        assertEquals(BookingSeatActivity.class.getName(), next.getComponent().getClassName());
        // FORWARD_RESULT passes the booking screen's result back to the seat map that started this
        // picker, which is what triggers the reload above.
        assertTrue("result goes on to the seat map", (next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals("Mbezi", prefs.getString("board", ""));
        assertEquals("Msamvu", prefs.getString("drop", ""));
    }

    /** Job 27; after a checkout the reload leaves only new picks. */
    @SuppressWarnings("unchecked")
    @Test
    public void multiSeatPicksSeveralSeatsForCheckout() {
        trip("1");
        MultChooseActivity a = start(MultChooseActivity.class, new Intent().putExtra("fare", "25,000"));
        RecyclerView rv = seatMap(a);
        a.bookSeatOnclick(null);
        assertEquals(a.getString(R.string.please_select_seat), ShadowToast.getTextOfLatestToast());
        tap(rv, 0);
        tap(rv, 1);
        tap(rv, 3);
        // Tapping A3 a second time deselects it, so only A1 and A2 remain picked.
        tap(rv, 3);
        a.bookSeatOnclick(null);
        Intent next = started(a);
        assertEquals(CheckoutBookingSeatsActivity.class.getName(), next.getComponent().getClassName());
        List<BookingDetails> picked = (List<BookingDetails>) next.getBundleExtra("bando").getSerializable("seats");
        assertEquals(2, picked.size());
        assertEquals("1-A1 A1 1-A2 A2", picked.get(0).email + " " + picked.get(0).phone + " " + picked.get(1).email + " " + picked.get(1).phone);
        // The fare extra "25,000" becomes 25000f on every picked seat.
        assertEquals(25000f, picked.get(1).fare, 0);
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The reload after the result clears the earlier picks, so a new tap on A3 gives a list of
        // exactly one seat.
        waitUntil(() -> !loading.isShowing());
        tap(rv, 3);
        a.bookSeatOnclick(null);
        picked = (List<BookingDetails>) started(a).getBundleExtra("bando").getSerializable("seats");
        assertEquals(1, picked.size());
        assertEquals("1-A3", picked.get(0).email);
    }

    /** Job 29. */
    @Test
    public void manifestPrintsPassengersWithDriverAndConductor() {
        trip("1");
        prefs.edit().putString("company_name", "Kilimanjaro Express").commit();
        book("A1", "Neema Ally");
        book("B2", "John Mwita");
        BusActivity a = start(BusActivity.class, new Intent());
        seatMap(a);
        shadowOf(a).clickMenuItem(R.id.printmanefesto);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.driverNameEt)).setText("Juma");
        ((EditText) d.findViewById(R.id.konductaNameEt)).setText("Ali");
        // The positive button prints the manifest with the driver and conductor names typed in;
        // the test waits for the end-of-receipt line before reading the output.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> POSTerminal.PRINTED.contains("........Mwisho wa Risiti........\n\n"));
        String p = String.join("\n", POSTerminal.PRINTED);
        // The output starts with the stored company name and holds a block for each booked
        // passenger, including the seat and the trip's from and to stations.
        assertTrue(p, p.startsWith("Kilimanjaro Express") && p.contains("Driver: Juma\n\nKonda: Ali")
                && p.contains(" Jina: Neema Ally\n Siti: A1\n Kutoka: Dar es Salaam\n Kwenda: Dodoma") && p.contains("Jina: John Mwita"));
    }
}
