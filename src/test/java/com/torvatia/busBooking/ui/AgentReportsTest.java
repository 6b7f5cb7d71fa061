/*
 * Tests the agent report, company list and reprint screens. The @Before step signs an agent in by
 * writing user_id and name into the preferences. Tickets are created with the book helper imported
 * from TicketDeskTest, and dates are set through the real DatePickerDialog via pick. Most checks
 * wait on the total-tickets text because the report loads in the background.
 */
package com.torvatia.busBooking.ui;

import static com.torvatia.busBooking.ui.TicketDeskTest.*;
import static com.unionpay.cloudpos.POSTerminal.PRINTED;
import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.*;
import com.torvatia.bus_passenger.R;
import java.lang.reflect.Field;
import java.util.Calendar;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import standin.BookingServer;

public class AgentReportsTest extends AppTestBase {

    @Before
    public void agent() {
        // user_id 7 is the agent whose tickets the report counts; tickets booked for agent 8 must
        // not appear.
        prefs.edit().putString("user_id", "7").putString("name", "Asha Juma").commit();
    }

    private static void pick(View field, int year, int month, int day) {
        // Clicking the date field opens the picker; the wait makes sure the dialog is showing
        // before its date is changed.
        field.performClick();
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof DatePickerDialog && d.isShowing();
        });
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based as in Calendar. The positive button hands the date to the screen,
        // and idle lets the reload start.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Job 20: the agent's tickets of all companies (no extras) or of one between the dates, with count and commission; each pick and pull-to-refresh reloads. */
    @Test
    public void reportReloadsOnPicksAndRefresh() throws Exception {
        // Two tickets go to agent 7 and one to agent 8, so the unfiltered report expects 2 and the
        // report for company 1 expects 1.
        book("1-A1", "7", 3);
        book("2-1", "7", 3);
        book("1-A2", "8", 3);
        View all = start(ReportActivity.class, new Intent()).getWindow().getDecorView();
        waitUntil(() -> text(all, R.id.totalTicketsTv).equals("Total Tickets: 2"));
        ReportActivity a = start(ReportActivity.class, new Intent().putExtra("company_id", "1"));
        View root = a.getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.totalTicketsTv).equals("Total Tickets: 1"));
        assertEquals("Total Commission: 1250.0", text(root, R.id.commissionTv));
        // This ticket is booked after the load, so the count moves to 2 only when picking a start
        // date triggers a reload.
        book("1-A3", "7", 3);
        Calendar now = Calendar.getInstance();
        // The day is capped at 9 so the picked date stays in the current month, on or before
        // today, with a one-digit day. For example, on the 23rd the pick is the 9th, shown as 09,
        // which the regex below checks.
        pick(a.findViewById(R.id.dateTv0), now.get(Calendar.YEAR), now.get(Calendar.MONTH), Math.min(now.get(Calendar.DAY_OF_MONTH), 9));
        waitUntil(() -> text(root, R.id.totalTicketsTv).equals("Total Tickets: 2"));
        assertTrue(text(root, R.id.dateTv0).matches("\\d{4}-\\d\\d-0\\d"));
        book("1-A4", "7", 3);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called to act like a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // The fourth ticket, booked after the last load, appears only through the refresh, making
        // 3 rows for company 1.
        waitUntil(() -> text(root, R.id.totalTicketsTv).equals("Total Tickets: 3"));
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.reportRecyclerView)).getAdapter().getItemCount());
        // Setting dateTv to a past date leaves none of the booked tickets in range, so the total
        // drops to 0.
        pick(a.findViewById(R.id.dateTv), 2020, 0, 5);
        waitUntil(() -> text(root, R.id.totalTicketsTv).equals("Total Tickets: 0"));
        assertEquals("2020-01-05", text(root, R.id.dateTv));
    }

    /** Rule: a fetch that fails while rows are shown empties the shown list. */
    @Test
    public void failedFetchEmptiesShownList() {
        // One ticket gives one row; the server is then stopped so the reload triggered by the next
        // pick fails.
        book("1-A1", "7", 3);
        ReportActivity a = start(ReportActivity.class, new Intent());
        RecyclerView rv = a.findViewById(R.id.reportRecyclerView);
        waitUntil(() -> rv.getChildCount() == 1);
        BookingServer.stop();
        pick(a.findViewById(R.id.dateTv), 2030, 0, 20);
        // The wait ends once the latest dialog has closed; the server is restarted before the
        // assert so it is running again.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        BookingServer.start();
        assertEquals(0, rv.getChildCount());
    }

    /** Job 21: the agent's companies are listed; a tap opens the report for that company. */
    @Test
    public void companyTapOpensItsReport() {
        MyCampaniesActivity a = start(MyCampaniesActivity.class, new Intent());
        RecyclerView rv = a.findViewById(R.id.trainRecyclerView);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        // RecyclerView creates view holders only during measure and layout; without these calls
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Position 1 is the second company, whose id 2 must be passed as the company_id extra.
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Shabiby Line", text(row, R.id.companyNameTv));
        row.performClick();
        Intent next = started(a);
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("company_id"));
    }

    /** Rule: a rotation while the companies or the report load leaves no loading dialog behind; the new screen loads again. */
    @Test
    public void rotationWhileLoadingDropsDialog() throws Exception {
        ActivityController<MyCampaniesActivity> c = Robolectric.buildActivity(MyCampaniesActivity.class, new Intent());
        Dialog loading;
        // Holding the server's lock keeps the list request unanswered, so recreate happens while
        // the loading dialog is up. The old dialog must be closed, and once the lock is released
        // the new activity loads both companies.
        synchronized (serverLock()) {
            c.setup();
            loading = ShadowDialog.getLatestDialog();
            c.recreate();
        }
        assertFalse(loading.isShowing());
        RecyclerView rv = c.get().findViewById(R.id.trainRecyclerView);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        // The same rotation check is repeated for the report screen.
        ActivityController<ReportActivity> r = Robolectric.buildActivity(ReportActivity.class, new Intent());
        synchronized (serverLock()) {
            r.setup();
            loading = ShadowDialog.getLatestDialog();
            r.recreate();
        }
        assertFalse(loading.isShowing());
    }

    /** Job 22: an empty number gets a toast; a ticket's number gets the reprint reply, printed between logo and footer. */
    @Test
    public void reprintPrintsReceipt() {
        String ref = book("1-A1", "7", 3);
        ReprintActivity a = start(ReprintActivity.class, new Intent());
        a.findViewById(R.id.reprintBtn).performClick();
        assertEquals("Enter Namba ", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.namberETv)).setText(ref);
        a.findViewById(R.id.reprintBtn).performClick();
        // Waiting for the footer entry means the receipt has been printed at least that far before
        // PRINTED's first two entries, the logo bitmap and the reference line, are checked.
        waitUntil(() -> PRINTED.contains("........Mwisho wa Risiti........\n\n"));
        assertEquals("[bitmap 380x100]", PRINTED.get(0));
        assertEquals(ref + " Neema Ally", PRINTED.get(1));
    }
}
