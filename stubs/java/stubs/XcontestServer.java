/*
 * Runs a loopback HTTP server that plays the XContest upload gate in two steps; its state is kept
 * under the object's lock, and upload and form are called only from the synchronized request.
 * ticket issues a random ticket once the key matches and the hash equals sha1Hex(key + secret).
 * request uses up that ticket through tickets.remove, even when the hash check after it fails,
 * then checks the login and hands the exchange to upload or to form. upload checks the tracklog
 * with IgcRecords and keeps the flight and its records under a new authTicket in pending and
 * pendingIgc. form moves the flight to flights once the posted flight[takeoff] matches a known
 * takeoff id, so the same authTicket then gets a 404 answer; any other value resends the takeoff
 * form. Takeoffs are ordered by an equirectangular distance, on a 6371 km radius, from the first
 * fix.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the XContest flight upload API (https://xcontest.org/api/gate/...) that
 * XcontestActivity uses:
 * <ul>
 * <li>POST /api/gate/ticket/?key=&amp;hash= : the hash must be sha1hex(key + secret); answers
 * {"ticket":...} or {"error":{"code","message"}}.</li>
 * <li>POST /api/gate/request/?flight&amp;key=&amp;ticket=&amp;authticket=&amp;username=&amp;password=&amp;hash=&amp;lng= :
 * the ticket must be one it issued and not yet used, the hash sha1hex(ticket + key + secret), and
 * the login one of its accounts (else an "error" answer). With an empty authticket the body is the
 * multipart upload (flight[tracklog] and the flight[...] fields); the tracklog must pass
 * {@link IgcRecords}, else the tracklog control comes back invalid with the problems. A good
 * tracklog is kept under a new authTicket and the form comes back once, asking for the takeoff
 * (flight[takeoff], its takeoffs nearest to the first fix first). With that authticket the body is
 * the url-encoded form; a known takeoff stores the flight and answers success, with the tracklog
 * control's message naming the flight; anything else sends the form again.</li>
 * </ul>
 * The form also holds an unticked tandem check box, whose value is null. The answers keep to what
 * XcontestActivity's parser reads: no empty arrays.
 */
public class XcontestServer {
    /** An accepted flight. */
    public static class Flight {
        public final String user, filename, faiClass, gliderName, gliderCategory, comment;
        public final byte[] tracklog;
        public String takeoff;

        Flight(String user, Map<String, StandInHttp.Part> parts) {
            this.user = user;
            StandInHttp.Part file = parts.get("flight[tracklog]");
            filename = file.filename;
            tracklog = file.data;
            faiClass = text(parts, "flight[class]");
            gliderName = text(parts, "flight[glider_name]");
            gliderCategory = text(parts, "flight[glider_catg]");
            comment = text(parts, "flight[comment]");
        }

        private static String text(Map<String, StandInHttp.Part> parts, String name) {
            return parts.containsKey(name) ? parts.get(name).text() : "";
        }
    }

    private static class Takeoff {
        final String id, name;
        final double latitude, longitude;

        Takeoff(String id, String name, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private final HttpServer server;
    private final String key, secret;
    private final Map<String, String> passwords = new HashMap<>();
    private final List<Takeoff> takeoffs = new ArrayList<>();
    private final Set<String> tickets = new HashSet<>();
    private final Map<String, Flight> pending = new HashMap<>();
    private final Map<String, IgcRecords> pendingIgc = new HashMap<>();
    private final List<Flight> flights = new ArrayList<>();

    /** key and secret: the API key and secret a client must hash with. */
    public XcontestServer(String key, String secret) throws IOException {
        this.key = key;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/gate/ticket/", this::ticket);
        server.createContext("/api/gate/request/", this::request);
        server.start();
    }

    /** http://host:port, as the xcontestServer preference takes it. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String user, String password) {
        passwords.put(user, password);
    }

    public synchronized void addTakeoff(String id, String name, double latitude, double longitude) {
        takeoffs.add(new Takeoff(id, name, latitude, longitude));
    }

    public synchronized List<Flight> flights() {
        return new ArrayList<>(flights);
    }

    private synchronized void ticket(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInHttp.query(ex);
        if (!key.equals(q.get("key")) || !sha1Hex(key + secret).equals(q.get("hash"))) {
            answer(ex, error(403, "Unknown API key or wrong hash"));
            return;
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.add(ticket);
        answer(ex, "{\"ticket\":\"" + ticket + "\"}");
    }

    private synchronized void request(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInHttp.query(ex);
        String ticket = q.getOrDefault("ticket", "");
        String user = q.get("username");
        if (!q.containsKey("flight") || !key.equals(q.get("key")) || !tickets.remove(ticket)
                || !sha1Hex(ticket + key + secret).equals(q.get("hash"))) {
            answer(ex, error(403, "Bad or used ticket"));
        } else if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(q.get("password"))) {
            answer(ex, error(401, "Login failed: wrong username or password"));
        } else if (q.getOrDefault("authticket", "").isEmpty()) {
            upload(ex, user);
        } else {
            form(ex, user, q.get("authticket"));
        }
    }

    private void upload(HttpExchange ex, String user) throws IOException {
        Map<String, StandInHttp.Part> parts = StandInHttp.multipart(ex);
        StandInHttp.Part file = (parts == null) ? null : parts.get("flight[tracklog]");
        IgcRecords igc = (file == null) ? null : new IgcRecords(file.data);
        if (igc == null || !igc.passed()) {
            String problem = (igc == null) ? "No tracklog sent" : String.join("; ", igc.problems);
            answer(ex, "{\"success\":false,\"form\":{\"id\":\"flight\",\"isValid\":false,\"controls\":{"
                    + tracklog(false, "error", problem) + "}}}");
            return;
        }
        String authTicket = UUID.randomUUID().toString().replace("-", "");
        pending.put(authTicket, new Flight(user, parts));
        pendingIgc.put(authTicket, igc);
        answer(ex, takeoffForm(authTicket, igc));
    }

    private void form(HttpExchange ex, String user, String authTicket) throws IOException {
        Map<String, String> fields = StandInHttp.pairs(new String(StandInHttp.body(ex), StandardCharsets.UTF_8));
        Flight flight = pending.get(authTicket);
        if (flight == null || !flight.user.equals(user)) {
            answer(ex, error(404, "No flight waits for this form"));
            return;
        }
        for (Takeoff t : takeoffs) {
            if (t.id.equals(fields.get("flight[takeoff]"))) {
                flight.takeoff = t.name;
                flights.add(flight);
                pending.remove(authTicket);
                IgcRecords igc = pendingIgc.remove(authTicket);
                answer(ex, "{\"success\":true,\"authTicket\":\"" + authTicket + "\",\"form\":{\"id\":\"flight\","
                        + "\"isValid\":true,\"controls\":{" + tracklog(true, "info", "Flight of " + user + " from "
                        + t.name + " with " + igc.fixes + " fixes is stored") + "}}}");
                return;
            }
        }
        answer(ex, takeoffForm(authTicket, pendingIgc.get(authTicket)));
    }

    private String takeoffForm(String authTicket, IgcRecords igc) {
        List<Takeoff> nearest = new ArrayList<>(takeoffs);
        nearest.sort((a, b) -> Double.compare(km(a, igc), km(b, igc)));
        StringBuilder options = new StringBuilder();
        for (Takeoff t : nearest) {
            options.append(options.length() == 0 ? "" : ",").append("{\"value\":\"").append(t.id)
                    .append("\",\"text\":\"").append(String.format(Locale.US, "%s (%.1f km)", t.name, km(t, igc)))
                    .append("\",\"selected\":false}");
        }
        return "{\"success\":false,\"authTicket\":\"" + authTicket + "\",\"form\":{\"id\":\"flight\",\"isValid\":false,"
                + "\"controls\":{" + tracklog(true, "info", igc.fixes + " fixes") + ",\"takeoff\":{\"ident\":\"takeoff\","
                + "\"type\":\"TYPE_CHOOSE_ONE\",\"name\":\"flight[takeoff]\",\"label\":\"Takeoff\","
                + "\"emptyValueLabel\":\"(choose the takeoff)\",\"isRequired\":true,\"isValid\":false,"
                + (nearest.isEmpty() ? "" : "\"options\":[" + options + "],")
                + "\"messages\":[{\"type\":\"error\",\"code\":\"takeoff\",\"label\":\"Choose the takeoff of this flight\"}]},"
                + "\"tandem\":{\"ident\":\"tandem\",\"type\":\"TYPE_LOGICAL\",\"name\":\"flight[tandem]\",\"label\":\"Tandem\","
                + "\"hint\":\"Vol biplace \\u00e0 deux\",\"value\":null,\"isRequired\":false,\"isValid\":true}}}}";
    }

    private static String tracklog(boolean valid, String type, String message) {
        return "\"tracklog\":{\"ident\":\"tracklog\",\"type\":\"TYPE_FILE\",\"name\":\"flight[tracklog]\","
                + "\"label\":\"Tracklog\",\"isRequired\":true,\"isValid\":" + valid + ",\"messages\":[{\"type\":\""
                + type + "\",\"code\":\"tracklog\",\"label\":\"" + message.replace("\"", "'") + "\"}]}";
    }

    private static double km(Takeoff t, IgcRecords igc) {
        double dLat = Math.toRadians(t.latitude - igc.firstLatitude);
        double dLon = Math.toRadians(t.longitude - igc.firstLongitude) * Math.cos(Math.toRadians(t.latitude));
        return 6371.0 * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        StandInHttp.reply(ex, 200, "application/json", json);
    }

    static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
