/*
 * Calls HttpArrayClient, HttpJsonClient and BookingApiClient directly against BookingServer's URLs
 * and checks how each one reports a failed reply. The form client exposes the status code and
 * error text, the JSON client keeps the raw body, and BookingApiClient copies the same values into
 * its own fields.
 */
package com.torvatia.busBooking.network;

import static org.junit.Assert.*;

import com.torvatia.busBooking.AppTestBase;

import org.junit.Test;

import java.util.HashMap;

import standin.BookingServer;

public class HttpClientsTest extends AppTestBase {
    static final String AGENTS = "https://booking-service.example/api/agents";
    static final String FARE = "https://booking-api.example/api/query-fare";
    static final String BOOKING = "https://booking-api.example/api/booking";

    /**
     * Turns alternating key and value arguments into a map; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key is read.
     */
    static HashMap<String, String> params(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Rule: the clients' error paths, a 401 and an error body (the login toast and the callers' messages rest on them), after an earlier reply on the same client. */
    @Test
    public void clientsReportStatusAndErrorBody() {
        HashMap<String, String> wrong = params("phone", "0700000001", "password", "wrong");
        HttpArrayClient form = new HttpArrayClient();
        // A successful call comes first, so the asserts below show that a later failure on the
        // same client object replaces its code and message.
        assertNotNull(form.requestArray(AGENTS, "POST", params("phone", "0700000001", "password", "secret")));
        assertNull(form.requestArray(AGENTS, "POST", wrong));
        assertEquals("401", form.responseCode);
        // The form client holds only the server's message text, while the JSON client below keeps
        // the whole JSON body.
        assertEquals("Wrong phone number or password", form.errorMessage);
        HttpJsonClient json = new HttpJsonClient();
        assertNotNull(json.requestObject(FARE, "POST", params("station_from_id", "1", "station_to_id", "3", "age_category", "1")));
        assertNull(json.requestObject(AGENTS, "POST", wrong));
        assertEquals("{\"message\":\"Wrong phone number or password\"}", json.responseBody);
        // Stations 9 to 9 have no fare, so the server answers with an error. makeHttpRequest
        // returns null and copies the message into errorMessage; requestObject returns null and
        // keeps the full body in responseBody.
        HashMap<String, String> noFare = params("station_from_id", "9", "station_to_id", "9", "age_category", "1");
        BookingApiClient api = new BookingApiClient();
        assertNull(api.makeHttpRequest(FARE, "POST", noFare));
        assertEquals("No fare from 9 to 9", api.errorMessage);
        assertNull(api.requestObject(FARE, "POST", noFare));
        assertEquals("{\"message\":\"No fare from 9 to 9\"}", api.responseBody);
    }

    /** Rule: a JSON body carries a passenger name outside ASCII whole (job 12's booking posts it). */
    @Test
    public void jsonBodyKeepsNonAsciiText() {
        // The first stored booking must hold the accented name exactly, so no character outside
        // ASCII may be lost or replaced when the JSON body is encoded.
        new HttpJsonClient().requestObject(BOOKING, "POST", params("msisdn", "0712345678", "fullname", "Zoë Ñyawira",
                "schedule_id", "101-2027-01-05", "seat_id", "1-A1", "status", "2"));
        assertEquals("Zoë Ñyawira", BookingServer.bookings().get(0).get("fullname"));
    }
}
