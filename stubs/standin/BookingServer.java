// Stand-in for the booking server and the update server: a loopback HTTP server the app's hosts are pointed at.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BookingServer {
    /**
     * Only requests for these host names are proxied to the loopback server; every other host
     * connects directly.
     */
    static final List<String> HOSTS = Arrays.asList("booking-api.example", "booking.example", "coach-reservations.example",
            "tickets.example", "travel-api.example", "booking-service.example", "updates.example", "app-vendor.example");
    static final Object DB = new Object();
    static final List<Map<String, String>> BOOKINGS = new ArrayList<>();
    static HttpServer server;
    static JSONObject data;
    static int counter, latest;
    static boolean mandatory;
    static Set<Integer> known = new HashSet<>();

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public static synchronized int start() {
        if (server == null) {
            try {
                reset();
                // Port 0 lets the OS pick a free loopback port, which start returns.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", BookingServer::handle);
                server.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Installed on every start call, even when the server already runs, so the selector always
        // points at the current server address.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(HOSTS.contains(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        // The JVM lets the URL stream handler factory be set only once, so the system property
        // guards repeat calls and the catch swallows the Error if another factory was set first.
        if (System.getProperty("standin.https") == null) {
            System.setProperty("standin.https", "1");
            try {
                // Built before the factory is installed, so it keeps the JDK https handler; URLs
                // for other hosts are rebuilt against it, which reuses that handler and leaves
                // their HTTPS intact.
                final URL plainHttps = new URL("https://localhost/");
                URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
                    protected URLConnection openConnection(URL u) throws IOException { return open(u, null); }
                    protected URLConnection openConnection(URL u, Proxy p) throws IOException { return open(u, p); }
                    URLConnection open(URL u, Proxy p) throws IOException {
                        // HTTPS to a listed host becomes plain HTTP on the same port and path, so
                        // the proxy can serve it without TLS.
                        URL to = HOSTS.contains(u.getHost()) ? new URL("http", u.getHost(), u.getPort(), u.getFile())
                                : new URL(plainHttps, u.toExternalForm());
                        return p == null ? to.openConnection() : to.openConnection(p);
                    }
                });
            } catch (Error | MalformedURLException ignored) {
            }
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void reset() {
        synchronized (DB) {
            try {
                // The path is relative, so tests must run with the project root as the working
                // directory; each reset also drops all bookings and restarts references at BK1.
                data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/booking-data.json")), StandardCharsets.UTF_8));
                JSONObject r = data.getJSONObject("release");
                JSONArray k = r.getJSONArray("known");
                int[] codes = new int[k.length()];
                for (int i = 0; i < codes.length; i++) codes[i] = k.getInt(i);
                setRelease(r.getInt("latest"), r.getBoolean("mandatory"), codes);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            BOOKINGS.clear();
            counter = 0;
        }
    }

    /** Latest release and whether it is mandatory; knownCodes (if given) replaces the releases v.php accepts. */
    public static void setRelease(int latestCode, boolean isMandatory, int... knownCodes) {
        synchronized (DB) {
            latest = latestCode;
            mandatory = isMandatory;
            // Known codes are replaced only when some are given, and the latest code is always
            // accepted.
            if (knownCodes.length > 0) known.clear();
            for (int c : knownCodes) known.add(c);
            known.add(latestCode);
        }
    }

    public static List<Map<String, String>> bookings() {
        synchronized (DB) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> b : BOOKINGS) copy.add(new LinkedHashMap<>(b));
            return copy;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json";
        try {
            Map<String, String> q = params(ex);
            Object r;
            // Every route runs under the DB lock, so requests are served one at a time and a test
            // holding DB stalls them.
            synchronized (DB) { r = route(ex.getRequestURI().getPath(), q); }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = "application/vnd.android.package-archive";
            } else out = r.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            code = f.code;
            out = ("{\"message\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            out = ("{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> m = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        form(ex.getRequestURI().getRawQuery(), m);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        // Query parameters go in first and body keys override them; a JSON null becomes "null",
        // which v reads as missing.
        if (ct != null && ct.contains("json") && body.startsWith("{")) {
            JSONObject o = new JSONObject(body);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, o.isNull(k) ? "null" : o.get(k).toString());
            }
        } else form(body, m);
        return m;
    }

    static void form(String s, Map<String, String> m) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** A request value, "" when missing or "null". */
    static String v(Map<String, String> q, String k) {
        String s = q.get(k);
        return s == null || s.equals("null") ? "" : s.trim();
    }

    static Object route(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/api/region": return rows(data.getJSONArray("regions"), "id", "city");
            case "/passenger/time-table":
            case "/passenger/company-time-table": return timeTable(q);
            case "/passenger/sub-root": return subRoutes(q);
            case "/passenger/layout": return layout(q);
            case "/api/booking": return book(q);
            case "/api/query-fare": return queryFare(q);
            case "/api/ticket": return ticket(q);
            case "/api/pay": return pay(q);
            case "/api/cancel-booking":
                return remove(v(q, "reference")) ? new JSONObject().put("success", true)
                        : new JSONObject().put("success", false).put("message", "Ticket not found");
            case "/api/cancel":
                return new JSONObject().put("response", remove(v(q, "reference_no")) ? "Successfully Canceled" : "Reference not found");
            case "/api/verify": return verify(q);
            case "/api/agents": return agents(q);
            case "/api/agent-companies": return agentCompanies(q);
            case "/api/agent-tickets": return agentTickets(q);
            case "/api/reprint": return reprint(q);
            case "/api/manifest": return manifest(q);
            case "/api/train-passengers": return trainPassengers(q);
            case "/check/v.php":
            case "/projects/bus_ticket/v.php": return version(q);
            case "/projects/bus_ticket/app-debug.apk":
            case "/projects/bus_ticket/app-debug-passenger.apk":
                return data.getJSONObject("release").getString("update_file").getBytes(StandardCharsets.UTF_8);
            default: throw new Fail(404, "Not found: " + path);
        }
    }

    static JSONArray rows(JSONArray src, String... keys) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject o = new JSONObject();
            for (String k : keys) o.put(k, src.getJSONObject(i).getString(k));
            out.put(o);
        }
        return out;
    }

    static JSONObject find(String list, String key, String value) throws Exception {
        JSONArray a = data.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString(key).equals(value)) return a.getJSONObject(i);
        return null;
    }

    static String city(String regionId) throws Exception {
        JSONObject r = find("regions", "id", regionId);
        return r == null ? "" : r.getString("city");
    }

    static String fare(String from, String to) throws Exception {
        JSONArray f = data.getJSONArray("fares");
        for (int i = 0; i < f.length(); i++) {
            JSONObject o = f.getJSONObject(i);
            if (o.getString("from").equals(from) && o.getString("to").equals(to)) return o.getString("fare");
        }
        return null;
    }

    static String sid(JSONObject bus, String date) throws Exception {
        return bus.getString("schedules_id") + (date.isEmpty() ? "" : "-" + date);
    }

    static JSONObject busOfSchedule(String sid) throws Exception {
        // The bus is found from the text before the first dash, so "101-2030-01-15" finds the bus
        // whose schedules_id is 101.
        return find("buses", "schedules_id", sid.split("-", 2)[0]);
    }

    static JSONObject bus(Map<String, String> q) throws Exception {
        JSONObject bus = find("buses", "id", v(q, "bus_id"));
        if (bus == null) throw new Fail(404, "Unknown bus");
        return bus;
    }

    static JSONArray timeTable(Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray(), buses = data.getJSONArray("buses");
        for (int i = 0; i < buses.length(); i++) {
            JSONObject b = buses.getJSONObject(i);
            if (!b.getString("from").equals(v(q, "from")) || !b.getString("to").equals(v(q, "to"))
                    || (!v(q, "company").isEmpty() && !b.getString("company").equals(v(q, "company")))) continue;
            String company = find("companies", "id", b.getString("company")).getString("name");
            out.put(new JSONObject().put("company_id", b.getString("company")).put("company_name", company).put("name", company)
                    .put("bus_id", b.getString("id")).put("class", b.getString("class")).put("departure", b.getString("departure"))
                    .put("bus_reg_no", b.getString("bus_reg_no")).put("from", city(b.getString("from"))).put("to", city(b.getString("to")))
                    .put("seat_order", b.getString("seat_order")).put("schedules_id", sid(b, v(q, "date"))));
        }
        return out;
    }

    static JSONArray subRoutes(Map<String, String> q) throws Exception {
        JSONObject bus = bus(q);
        JSONArray trips = new JSONArray(), board = new JSONArray(), drop = new JSONArray(), subs = bus.getJSONArray("sub_routes");
        for (int i = 0; i < subs.length(); i++) {
            JSONObject s = subs.getJSONObject(i);
            trips.put(new JSONObject().put("bus_id", bus.getString("id")).put("from", city(s.getString("from")))
                    .put("sub_route", city(s.getString("to"))).put("sub_route_id", s.getString("id"))
                    .put("fare", String.valueOf(fare(s.getString("from"), s.getString("to")))));
        }
        for (int i = 0; i < bus.getJSONArray("board").length(); i++) board.put(new JSONObject().put("board", bus.getJSONArray("board").getString(i)));
        for (int i = 0; i < bus.getJSONArray("drop").length(); i++) drop.put(new JSONObject().put("drop", bus.getJSONArray("drop").getString(i)));
        return new JSONArray().put(trips).put(new JSONArray()).put(board).put(drop);
    }

    static Map<String, String> seatBooking(String sid, String seatId) {
        for (Map<String, String> b : BOOKINGS) if (b.get("schedule_id").equals(sid) && b.get("seat_id").equals(seatId)) return b;
        return null;
    }

    static JSONArray layout(Map<String, String> q) throws Exception {
        JSONObject bus = bus(q);
        String sid = sid(bus, v(q, "date"));
        JSONArray seats = new JSONArray(), names = bus.getJSONArray("seats");
        for (int i = 0; i < names.length(); i++) {
            String id = bus.getString("id") + "-" + names.getString(i);
            Map<String, String> b = seatBooking(sid, id);
            seats.put(new JSONObject().put("id", id).put("naming", names.getString(i))
                    .put("status", b == null ? 1 : Integer.parseInt(b.get("status"))));
        }
        JSONObject head = new JSONObject().put("seat_order", bus.getString("seat_order")).put("schedules_id", sid);
        return new JSONArray().put(new JSONArray().put(head)).put(seats);
    }

    static JSONObject book(Map<String, String> q) throws Exception {
        List<String> missing = new ArrayList<>();
        for (String k : new String[]{"msisdn", "fullname", "schedule_id", "seat_id"}) if (v(q, k).isEmpty()) missing.add(k);
        if (!missing.isEmpty()) return bookingFailure("Missing fields: " + String.join(", ", missing));
        if (seatBooking(v(q, "schedule_id"), v(q, "seat_id")) != null) return bookingFailure("Seat already booked");
        JSONObject bus = busOfSchedule(v(q, "schedule_id"));
        String amount = v(q, "amount");
        if (amount.isEmpty() && bus != null) amount = fare(bus.getString("from"), bus.getString("to"));
        // stop does not reset counter; only reset does, so references keep rising across server
        // restarts.
        String ref = "BK" + (++counter);
        Map<String, String> b = new LinkedHashMap<>();
        b.put("reference", ref);
        b.put("qr_code", "QR-" + ref);
        // Any status other than "3" is stored as "2".
        b.put("status", v(q, "status").equals("3") ? "3" : "2");
        for (String k : new String[]{"seat_id", "schedule_id", "sub_route_id", "fullname", "msisdn", "agent_id", "gender", "ageGroup", "ID", "board", "drop"})
            b.put(k, v(q, k));
        b.put("amount", amount == null || amount.isEmpty() ? "0" : amount);
        b.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        BOOKINGS.add(b);
        return new JSONObject().put("success", true).put("payReference", ref).put("qrCode", b.get("qr_code"))
                .put("ticket", new JSONObject().put("qr_code", b.get("qr_code")).put("reference", ref).put("status", b.get("status")));
    }

    static JSONObject bookingFailure(String message) throws Exception {
        return new JSONObject().put("success", false).put("booking", new JSONObject().put("message", message));
    }

    static JSONObject queryFare(Map<String, String> q) throws Exception {
        String from = v(q, "station_from_id"), to = v(q, "station_to_id");
        String fare = fare(from, to);
        if (fare == null) throw new Fail(404, "No fare from " + from + " to " + to);
        return new JSONObject().put("travel_from", city(from)).put("travel_to", city(to)).put("fare", fare);
    }

    static Map<String, String> booking(String ref) {
        for (Map<String, String> b : BOOKINGS) if (b.get("reference").equalsIgnoreCase(ref)) return b;
        return null;
    }

    static JSONObject ticketJson(Map<String, String> b) throws Exception {
        JSONObject bus = busOfSchedule(b.get("schedule_id")), route = bus;
        String sid = b.get("schedule_id"), seat = b.get("seat_id");
        if (bus != null) {
            JSONArray subs = bus.getJSONArray("sub_routes");
            for (int i = 0; i < subs.length(); i++) if (subs.getJSONObject(i).getString("id").equals(b.get("sub_route_id"))) route = subs.getJSONObject(i);
        }
        JSONObject company = bus == null ? null : find("companies", "id", bus.getString("company"));
        return new JSONObject().put("name", company == null ? "" : company.getString("name"))
                .put("class", bus == null ? "" : bus.getString("class")).put("bus_reg_no", bus == null ? "" : bus.getString("bus_reg_no"))
                .put("trip_date", sid.contains("-") ? sid.split("-", 2)[1] : "").put("departure", bus == null ? "" : bus.getString("departure"))
                .put("fullname", b.get("fullname")).put("msisdn", b.get("msisdn"))
                .put("naming", seat.contains("-") ? seat.split("-", 2)[1] : seat).put("printed_date", b.get("date"))
                .put("fare", b.get("amount")).put("qr_code", b.get("qr_code"))
                .put("from", route == null ? "" : city(route.getString("from"))).put("to", route == null ? "" : city(route.getString("to")))
                .put("status", b.get("status")).put("gender", b.get("gender")).put("age", b.get("ageGroup"))
                .put("ID_no", b.get("ID")).put("pay_reference", b.get("reference"));
    }

    static JSONObject ticket(Map<String, String> q) throws Exception {
        Map<String, String> b = booking(v(q, "reference"));
        if (b == null) return new JSONObject().put("success", false).put("message", "Ticket not found");
        return new JSONObject().put("success", true).put("message", new JSONArray().put(ticketJson(b)));
    }

    static JSONObject pay(Map<String, String> q) throws Exception {
        Map<String, String> b = booking(v(q, "reference"));
        if (b == null) return new JSONObject().put("success", false).put("message", "Ticket not found");
        b.put("status", "3");
        return new JSONObject().put("success", true).put("ticket", new JSONObject().put("qr_code", b.get("qr_code")));
    }

    static boolean remove(String ref) {
        return BOOKINGS.remove(booking(ref));
    }

    static JSONObject verify(Map<String, String> q) throws Exception {
        for (Map<String, String> b : BOOKINGS)
            if (b.get("qr_code").equals(v(q, "qr_code")) && b.get("status").equals("3"))
                return new JSONObject().put("valid", "TRUE").put("fiscal_code", "FC-" + b.get("reference"));
        return new JSONObject().put("valid", "FALSE");
    }

    static JSONArray agents(Map<String, String> q) throws Exception {
        JSONObject a = find("agents", "msisdn", v(q, "phone"));
        if (a == null || !a.getString("password").equals(v(q, "password"))) throw new Fail(401, "Wrong phone number or password");
        return new JSONArray().put(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
                .put("type", a.getString("type")).put("msisdn", a.getString("msisdn")));
    }

    static JSONArray agentCompanies(Map<String, String> q) throws Exception {
        JSONObject a = find("agents", "id", v(q, "agent"));
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && i < a.getJSONArray("companies").length(); i++) {
            JSONObject c = find("companies", "id", a.getJSONArray("companies").getString(i));
            out.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
        }
        return out;
    }

    static JSONArray agentTickets(Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray();
        String from = v(q, "from_date"), to = v(q, "to_date"), company = v(q, "company");
        for (Map<String, String> b : BOOKINGS) {
            JSONObject bus = busOfSchedule(b.get("schedule_id"));
            if (!b.get("agent_id").equals(v(q, "agent")) || time(b.get("date")) < time(from)
                    || (!to.isEmpty() && time(b.get("date")) > time(to))
                    || (!company.isEmpty() && !company.equals("0") && (bus == null || !bus.getString("company").equals(company)))) continue;
            // Only digits and dots are kept, so "25,000" becomes 25000; at a commission_percent of
            // 5 the commission is Math.round(1250.0) = 1250.
            double fare = Double.parseDouble("0" + b.get("amount").replaceAll("[^0-9.]", ""));
            out.put(new JSONObject().put("date", b.get("date")).put("fare", b.get("amount"))
                    .put("commission", String.valueOf(Math.round(fare * data.getInt("commission_percent") / 100))));
        }
        return out;
    }

    /** A "yyyy-M-d H:m:s" date as milliseconds; days and months may come without a leading zero. */
    static long time(String date) throws Exception {
        return date.isEmpty() ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
    }

    static JSONArray reprint(Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray();
        for (Map<String, String> b : BOOKINGS)
            if (b.get("reference").equalsIgnoreCase(v(q, "agent")) || b.get("agent_id").equals(v(q, "agent")))
                out.put(new JSONObject().put("id", b.get("reference")).put("name", b.get("fullname")));
        return out;
    }

    static JSONObject manifest(Map<String, String> q) throws Exception {
        String sid = sid(bus(q), v(q, "date"));
        JSONArray out = new JSONArray();
        for (Map<String, String> b : BOOKINGS) if (b.get("schedule_id").equals(sid)) out.put(ticketJson(b));
        return new JSONObject().put("success", true).put("message", out);
    }

    static JSONObject trainPassengers(Map<String, String> q) throws Exception {
        JSONObject t = find("trains", "id", v(q, "train_id"));
        JSONArray p = t == null ? new JSONArray() : t.getJSONArray("passengers");
        return new JSONObject().put("train_id", v(q, "train_id")).put("name", t == null ? "" : t.getString("name"))
                .put("count", p.length()).put("passengers", p);
    }

    static JSONObject version(Map<String, String> q) throws Exception {
        int code;
        // A missing or non-numeric version_code becomes -1, which is reported FALSE unless -1 is
        // in known.
        try { code = Integer.parseInt(v(q, "version_code")); } catch (NumberFormatException e) { code = -1; }
        return new JSONObject().put("status", known.contains(code) ? "TRUE" : "FALSE").put("serv_ver", latest).put("lazima", mandatory);
    }
}
