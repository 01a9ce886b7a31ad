package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Stands in for the FlightLog web site (https://flightlog.org/fl.html) that FlightlogActivity uses.
 * All requests go to /fl.html; the "a" parameter says what is asked:
 * <ul>
 * <li>GET a=37 (login, login_name and pw in the query): a known login gets a session cookie and the
 * page with the user's "add flight" link (…&amp;user_id=N&amp;a=30); a wrong one the page that says
 * "Wrong password".</li>
 * <li>POST a=30 with user_id (upload, multipart/form-data: form=trip_form, class_id, brandmodel,
 * description, tracklog, and maybe country_id, multiplace, start): needs the session of that user
 * (else 403) and a KML tracklog with a track (else 400). When the track starts within 2 km of a
 * registered takeoff, or start=unknown is sent, the trip is stored and the answer is the form of
 * the competitions open to its class_id (check boxes), or a plain page when there are none;
 * otherwise the page says "When you don't specify a registered takeoff ...".</li>
 * <li>POST a=30 with trip_id and enter_comps=1 (url-encoded check boxes): enters the trip in each
 * ticked competition that is open to it and lists them in a &lt;pre&gt;.</li>
 * <li>GET a=38: logs out (ends the session).</li>
 * </ul>
 * Pages keep to what FlightlogActivity's tag scanner reads: single-quoted attributes, no doctype.
 */
public class FlightlogServer {
    /** A stored trip (flight). */
    public static class Trip {
        public final int id;
        public final String user, filename, classId, glider, description, start;
        public final boolean tandem;
        public final int points;
        public final byte[] tracklog;
        public final List<String> competitions = new ArrayList<>();

        Trip(int id, String user, Map<String, StandInHttp.Part> parts, int points, String start) {
            this.id = id;
            this.user = user;
            filename = parts.get("tracklog").filename;
            tracklog = parts.get("tracklog").data;
            classId = text(parts, "class_id");
            glider = text(parts, "brandmodel");
            description = text(parts, "description");
            tandem = "y".equals(text(parts, "multiplace"));
            this.points = points;
            this.start = start;
        }
    }

    private static class Competition {
        final String field, value, name, classId;

        Competition(String field, String value, String name, String classId) {
            this.field = field;
            this.value = value;
            this.name = name;
            this.classId = classId;
        }
    }

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, double[]> takeoffs = new HashMap<>();
    private final List<Competition> competitions = new ArrayList<>();
    private final List<Trip> trips = new ArrayList<>();

    public FlightlogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fl.html", this::page);
        server.start();
    }

    /** http://host:port, as the flightlogServer preference takes it. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String user, String password) {
        passwords.put(user, password);
        userIds.put(user, 4700 + userIds.size() + 1);
    }

    public synchronized void addTakeoff(String name, double latitude, double longitude) {
        takeoffs.put(name, new double[] {latitude, longitude});
    }

    /** A competition that trips of class classId may enter, shown as check box field=value. */
    public synchronized void addCompetition(String field, String value, String name, String classId) {
        competitions.add(new Competition(field, value, name, classId));
    }

    public synchronized List<Trip> trips() {
        return new ArrayList<>(trips);
    }

    /** The number of sessions still logged in. */
    public synchronized int sessions() {
        return sessions.size();
    }

    private synchronized void page(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInHttp.query(ex);
        String user = sessions.get(cookie(ex));
        String a = q.getOrDefault("a", "");
        if (a.equals("37")) {
            login(ex, q);
        } else if (a.equals("38")) {
            sessions.remove(cookie(ex));
            html(ex, 200, "<html><body><div>Logged out</div></body></html>");
        } else if (!a.equals("30") || !"POST".equals(ex.getRequestMethod()) || user == null
                || !String.valueOf(userIds.get(user)).equals(q.get("user_id"))) {
            html(ex, 403, "<html><body><div>Not logged in</div></body></html>");
        } else if ("1".equals(q.get("enter_comps"))) {
            enter(ex, user, q.get("trip_id"));
        } else {
            upload(ex, user, q);
        }
    }

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.get("login_name");
        if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(q.get("pw"))) {
            html(ex, 200, "<html><body><div><div><form method='post' action='fl.html'><table><tr><td>"
                    + "<span>Wrong password</span></td></tr></table></form></div></div></body></html>");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", "fl_session=" + session + "; Path=/");
        html(ex, 200, "<html><body><div><div><table><tr><td>Logged in as " + user + "</td></tr></table></div>"
                + "<table><tr><td><table><tr><td><span><a href='fl.html?l=" + q.get("l")
                + "&user_id=" + userIds.get(user) + "&a=30'>Add flight</a></span></td></tr></table></td></tr>"
                + "</table></div></body></html>");
    }

    private void upload(HttpExchange ex, String user, Map<String, String> q) throws IOException {
        Map<String, StandInHttp.Part> parts = StandInHttp.multipart(ex);
        double[] track = (parts == null || !parts.containsKey("tracklog") || !"trip_form".equals(text(parts, "form")))
                ? null : kmlTrack(parts.get("tracklog").data);
        if (track == null) {
            html(ex, 400, "<html><body><div>No KML track in the upload</div></body></html>");
            return;
        }
        String start = null;
        for (Map.Entry<String, double[]> t : takeoffs.entrySet()) {
            double dLat = Math.toRadians(t.getValue()[0] - track[1]);
            double dLon = Math.toRadians(t.getValue()[1] - track[2]) * Math.cos(Math.toRadians(track[1]));
            if (6371.0 * Math.sqrt(dLat * dLat + dLon * dLon) < 2.0) {
                start = t.getKey();
            }
        }
        if (start == null && !"unknown".equals(text(parts, "start"))) {
            html(ex, 200, "<html><body><div>When you don't specify a registered takeoff, choose one or send the"
                    + " flight with an unknown start.</div></body></html>");
            return;
        }
        Trip trip = new Trip(1000 + trips.size() + 1, user, parts, (int) track[0], (start == null) ? "unknown" : start);
        trips.add(trip);
        StringBuilder boxes = new StringBuilder();
        for (Competition c : competitions) {
            if (c.classId.equals(trip.classId)) {
                boxes.append("<input type='checkbox' name='").append(c.field).append("' value='").append(c.value)
                        .append("'>").append(c.name);
            }
        }
        html(ex, 200, (boxes.length() == 0) ? "<html><body><div>Flight stored</div></body></html>"
                : "<form method='post' action='/fl.html?l=" + q.get("l") + "&a=30&trip_id=" + trip.id
                        + "&enter_comps=1'>" + boxes + "</form>");
    }

    private void enter(HttpExchange ex, String user, String tripId) throws IOException {
        Map<String, String> ticked = StandInHttp.pairs(new String(StandInHttp.body(ex), StandardCharsets.UTF_8));
        StringBuilder entered = new StringBuilder();
        for (Trip trip : trips) {
            if (String.valueOf(trip.id).equals(tripId) && trip.user.equals(user)) {
                for (Competition c : competitions) {
                    if (c.classId.equals(trip.classId) && c.value.equals(ticked.get(c.field))
                            && !trip.competitions.contains(c.name)) {
                        trip.competitions.add(c.name);
                        entered.append(trip.competitions.size()).append(". ").append(c.name).append('\n');
                    }
                }
            }
        }
        html(ex, 200, (entered.length() == 0) ? "<html><body><div>No competition entered</div></body></html>"
                : "<a href='fl.html?a=34&trip_id=" + tripId + "&x=1'>Show</a><pre>" + entered + "</pre>");
    }

    /** {points, first latitude, first longitude} of the longest coordinates list, or null. */
    private static double[] kmlTrack(byte[] kml) {
        try {
            NodeList lists = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(kml)).getElementsByTagName("coordinates");
            String[] best = new String[0];
            for (int i = 0; i < lists.getLength(); i++) {
                String[] tuples = lists.item(i).getTextContent().trim().split("\\s+");
                best = (tuples.length > best.length) ? tuples : best;
            }
            if (best.length < 2) {
                return null;
            }
            String[] first = best[0].split(",");
            return new double[] {best.length, Double.parseDouble(first[1]), Double.parseDouble(first[0])};
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Map<String, StandInHttp.Part> parts, String name) {
        return parts.containsKey(name) ? parts.get(name).text() : "";
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String c : header.split(";\\s*")) {
                if (c.startsWith("fl_session=")) {
                    return c.substring(11);
                }
            }
        }
        return "";
    }

    private static void html(HttpExchange ex, int code, String page) throws IOException {
        StandInHttp.reply(ex, code, "text/html", page);
    }
}
