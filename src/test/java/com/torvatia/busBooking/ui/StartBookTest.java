/*
 * Drives the trip search screen under Robolectric. One test waits for the region list to fill the
 * origin field's suggestions. Another fills origin, destination and date through the real widgets
 * and follows the search into the bus list. The last searches with nothing filled in. pick and
 * fillSearch are static, so other test classes can reach the same filled-in state; fillSearch
 * needs an already started activity.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.model.Station;
import com.torvatia.busBooking.ui.activities.StartBookActivity;
import com.torvatia.busBooking.ui.activities.ViewBusesActivity2;
import com.torvatia.bus_passenger.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class StartBookTest extends AppTestBase {

    /** Job 3. */
    @Test
    public void regionsLoadIntoFromAndToFields() {
        StartBookActivity a = start(StartBookActivity.class, new Intent());
        // The stored "regions" string must be non-empty before the adapter is examined.
        waitUntil(() -> !prefs.getString("regions", "").isEmpty());
        AutoCompleteTextView from = a.findViewById(R.id.fromEtv);
        // Polled rather than asserted once, so the suggestions may be filled after start returns.
        waitUntil(() -> from.getAdapter().getCount() == 5);
        assertEquals("Dar es Salaam", ((Station) from.getAdapter().getItem(0)).name);
    }

    /**
     * Types a prefix and waits until the filtered adapter leads with a matching station. It then
     * opens the drop-down, selects row 0 and completes, which puts that suggestion into the field
     * as a tap would. The idle calls between steps let the popup lay out before selection and
     * completion.
     */
    static void pick(AutoCompleteTextView field, String prefix) {
        field.setText(prefix);
        // A non-zero count alone would not show the filter ran. For "Dod" the unfiltered list
        // already has entries, so only the first name's prefix proves the list was narrowed.
        waitUntil(() -> field.getAdapter().getCount() > 0
                && ((Station) field.getAdapter().getItem(0)).name.startsWith(prefix));
        field.showDropDown();
        idle();
        field.setListSelection(0);
        idle();
        field.performCompletion();
    }

    /** Picks Dar es Salaam to Dodoma on 15 January 2030. */
    public static void fillSearch(StartBookActivity a) {
        AutoCompleteTextView from = a.findViewById(R.id.fromEtv);
        // Repeated here so fillSearch also works when called straight after start, before the
        // station list has arrived.
        waitUntil(() -> from.getAdapter().getCount() == 5);
        pick(from, "Dar");
        pick(a.findViewById(R.id.toEtv), "Dod");
        a.findViewById(R.id.dateText).performClick();
        // Waiting until the latest dialog is a DatePickerDialog makes sure updateDate reaches the
        // picker and not an earlier dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 is January, as in the label checked after
        // the search form is filled.
        picker.updateDate(2030, 0, 15);
        // updateDate only moves the picker; the date reaches the screen when the positive button
        // fires the date-set callback.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Jobs 4 and 5: the date pick, then the search. */
    @Test
    public void searchOpensBusListWithTheBusesFound() throws Exception {
        StartBookActivity a = start(StartBookActivity.class, new Intent());
        fillSearch(a);
        // One picker choice shows up twice: as this day - month name - year label and as the
        // yyyy-MM-dd "date" extra checked below.
        assertEquals("15 - January - 2030", ((TextView) a.findViewById(R.id.dateText)).getText().toString());
        a.searchTrips(null);
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = started(a);
        assertEquals(ViewBusesActivity2.class.getName(), next.getComponent().getClassName());
        // The "companies" extra is a JSON array string; its length is the number of buses expected
        // for this route.
        assertEquals(2, new JSONArray(next.getStringExtra("companies")).length());
        assertEquals("2030-01-15", next.getStringExtra("date"));
    }

    /** Job 5: missing from, to and date -> errors, no request. */
    @Test
    public void searchWithMissingFieldsShowsErrorsAndSendsNothing() throws Exception {
        // travelDate is static, so a date picked in an earlier test in the same JVM would survive;
        // setting it to null by reflection makes the no-date branch reachable.
        Field date = StartBookActivity.class.getDeclaredField("travelDate");
        date.setAccessible(true);
        date.set(null, null); // a fresh process: no date picked yet
        StartBookActivity a = start(StartBookActivity.class, new Intent());
        a.searchTrips(null);
        assertNotNull(((TextView) a.findViewById(R.id.fromEtv)).getError());
        assertNotNull(((TextView) a.findViewById(R.id.toEtv)).getError());
        // Compared verbatim, including the double space.
        assertEquals("Chagua tarehe  yakusafiri", ShadowToast.getTextOfLatestToast());
        // The search must open no dialog and start no activity; these two checks are how the test
        // sees that no search request went out.
        assertNull(ShadowDialog.getLatestDialog());
        idle();
        assertNull(started(a));
    }
}
