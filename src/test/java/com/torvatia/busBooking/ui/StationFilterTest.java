/*
 * Tests the station adapter's filter directly, with no screen. filter() runs one pass, waits for
 * its completion callback and returns the names in list form. This lets each case be a single
 * string comparison.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.adapter.AutoCompleteAdapter;
import com.torvatia.busBooking.model.Station;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StationFilterTest extends AppTestBase {

    static String filter(AutoCompleteAdapter adapter, String text) {
        boolean[] done = {false};
        // Filter.filter publishes results asynchronously, so the adapter is read only after the
        // callback sets done[0]. The one-element array lets the lambda write the flag.
        adapter.getFilter().filter(text, n -> done[0] = true);
        waitUntil(() -> done[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Station) adapter.getItem(i)).name);
        return names.toString();
    }

    /** Rule of job 3: stations match by case-insensitive prefix; no match clears the list. */
    @Test
    public void stationsMatchByPrefixIgnoringCase() {
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(app, new ArrayList<>(List.of(new Station("1", "Dar es Salaam"),
                new Station("2", "Morogoro"), new Station("3", "Dodoma"), new Station("5", "Mwanza"))));
        assertEquals("[Morogoro, Mwanza]", filter(adapter, "m"));
        assertEquals("[Dodoma]", filter(adapter, "DO"));
        // "oma" ends "Dodoma" but begins no name, so nothing matches. The empty string keeps all
        // four stations in their input order.
        assertEquals("[]", filter(adapter, "oma"));
        assertEquals("[Dar es Salaam, Morogoro, Dodoma, Mwanza]", filter(adapter, ""));
    }
}
