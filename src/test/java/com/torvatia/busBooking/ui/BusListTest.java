/*
 * Checks three screens that list buses and their subroutes: a bus list built from an
 * already-fetched timetable, a bus list the screen loads for one company, and a subroute list.
 * Each test starts the screen, lays out its RecyclerView, and compares row text joined by '|'. It
 * then clicks a row and checks both the next screen's Intent and the shared preferences that the
 * click writes. Those preference keys (schedules_id, sub_root_id, fare and the two station arrays)
 * are the values that later screens read.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.BusActivity;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.ui.activities.SubrouteActivity;
import com.torvatia.busBooking.ui.activities.ViewBusesActivity;
import com.torvatia.busBooking.ui.activities.ViewBusesActivity2;
import com.torvatia.bus_passenger.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

public class BusListTest extends AppTestBase {
    static final String DATE = "2030-01-15";

    /**
     * Calls measure and then layout with 1000x2000 bounds so the RecyclerView creates view
     * holders. Without this, findViewHolderForAdapterPosition returns null, and so does any row
     * that doesn't fit inside those bounds.
     */
    static View row(RecyclerView rv, int i) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Appends each child's text followed by '|', so a row with children "06:00" and "X" gives
     * "06:00|X|". Every child is cast to TextView, so a row with any other child view throws
     * ClassCastException.
     */
    static String texts(View row) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
            s.append(((TextView) ((ViewGroup) row).getChildAt(i)).getText()).append('|');
        return s.toString();
    }

    /**
     * Returns 0 rather than failing when no adapter has been set yet, which lets waitUntil poll
     * this count before the first load finishes.
     */
    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Job 7. */
    @Test
    public void busListFiltersByCompanyRefreshesAndOpensSubroutes() {
        HashMap<String, String> q = new HashMap<>();
        q.put("date", DATE);
        q.put("from", "1");
        q.put("to", "3");
        // The timetable is fetched here with a POST of date/from/to, and its JSON is passed in as
        // the "companies" extra, so the list screen starts with data it did not request itself.
        JSONArray found = new HttpArrayClient().requestArray("https://travel-api.example/passenger/time-table", "POST", q);
        ViewBusesActivity2 a = start(ViewBusesActivity2.class, new Intent().putExtra("companies", found.toString())
                .putExtra("date", DATE).putExtra("from", "1").putExtra("to", "3"));
        RecyclerView rv = a.findViewById(R.id.trainRecyclerView);
        assertEquals(2, count(rv));
        assertEquals("Kilimanjaro Express|06:00|Luxury-T 101 AAA|Dar es Salaam -> Dodoma|", texts(row(rv, 0)));

        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly instead of simulating a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        // Refresh clears the list at once and then reloads it asynchronously, which is why the
        // count is 0 here and returns to 2 only after waiting.
        assertEquals(0, count(rv));
        waitUntil(() -> count(rv) == 2);

        ((SearchView) a.findViewById(R.id.search)).setQuery("shab", false);
        // The query "shab" matches only the second company, so the filtered list holds one row,
        // and position 0 now refers to that row.
        assertEquals(1, count(rv));
        assertEquals("Shabiby Line|07:30|Semi Luxury-T 202 BBB|Dar es Salaam -> Dodoma|", texts(row(rv, 0)));
        row(rv, 0).performClick();
        Intent next = started(a);
        assertEquals(SubrouteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("bus_id"));
        // The stored schedule id is the schedule number joined to the travel date with '-', here
        // "102-2030-01-15".
        assertEquals("102-" + DATE, prefs.getString("schedules_id", ""));
        assertEquals("Shabiby Line", prefs.getString("company_name", ""));
    }

    /** Job 8. */
    @Test
    public void companyBusListLoadsAndOpensSubroutes() {
        ViewBusesActivity a = start(ViewBusesActivity.class, new Intent().putExtra("date", DATE)
                .putExtra("from", "1").putExtra("to", "4").putExtra("company_id", "1"));
        RecyclerView rv = a.findViewById(R.id.trainRecyclerView);
        waitUntil(() -> count(rv) > 0);
        assertEquals(1, count(rv));
        // This screen's rows have no company column, so there are three fields where the list
        // above has four.
        assertEquals("09:00|Ordinary-T 404 DDD|Dar es Salaam - Arusha|", texts(row(rv, 0)));
        row(rv, 0).performClick();
        Intent next = started(a);
        assertEquals(SubrouteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("bus_id"));
        assertEquals("104-" + DATE, prefs.getString("schedules_id", ""));
    }

    /** Job 9. */
    @Test
    public void subroutesListFaresCacheStationsAndOpenSeatMap() {
        // The subroute screen reads the schedule from preferences rather than from its Intent, so
        // the preference has to be written before start.
        prefs.edit().putString("schedules_id", "101-" + DATE).commit();
        SubrouteActivity a = start(SubrouteActivity.class, new Intent().putExtra("bus_id", "1"));
        RecyclerView rv = a.findViewById(R.id.trainRecyclerView);
        waitUntil(() -> count(rv) == 2);
        // The third field is empty in this row, which leaves two '|' characters next to each other
        // at the end.
        assertEquals("Dar es Salaam - Morogoro|12,000||", texts(row(rv, 0)));
        // Loading subroutes also caches the board and drop stations as JSON arrays; SeatMapTest
        // seeds these same keys for SelectStationsActivity.
        assertEquals("[{\"board\":\"Ubungo Terminal\"},{\"board\":\"Mbezi\"}]", prefs.getString("bordJsonArray", ""));
        assertEquals("[{\"drop\":\"Msamvu\"},{\"drop\":\"Dodoma Stand\"}]", prefs.getString("dropJsonArray", ""));
        row(rv, 1).performClick();
        assertEquals(BusActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("12", prefs.getString("sub_root_id", ""));
        // The fare is stored as the displayed string with its grouping comma, not as a number.
        assertEquals("25,000", prefs.getString("fare", ""));
    }
}
