package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the LiveTrack24 live-tracking server (http://livetrack24.com) that LoggerService talks to.
 * It answers the four GET requests LoggerService makes:
 * <ul>
 * <li>/client.php?op=login&amp;user=&amp;pass= : the user's id as decimal text, or 0 for an unknown
 * user or a wrong password.</li>
 * <li>/track.php?leolive=2&amp;sid=&amp;pid=&amp;client=&amp;v=&amp;user=&amp;pass=&amp;phone=&amp;gps=&amp;trk1=&amp;vtype=&amp;vname= :
 * opens a session. The session id must carry the user's id in its low 24 bits.</li>
 * <li>/track.php?leolive=4&amp;sid=&amp;pid=&amp;lat=&amp;lon=&amp;alt=&amp;sog=&amp;cog=&amp;tm= : one position of an open session.</li>
 * <li>/track.php?leolive=3&amp;sid=&amp;pid=&amp;prid= : closes the session with reason prid.</li>
 * </ul>
 * A track.php request that is accepted gets the body "OK", one that is not gets an empty body
 * (LoggerService takes any non-empty body as accepted). Accounts are added with {@link #addUser}.
 */
public class LiveTrackServer {
    /** One position as the client sent it. */
    public static class Position {
        public final int pid;
        public final double lat, lon;
        public final int alt, sog, cog;
        public final long tm;

        Position(int pid, double lat, double lon, int alt, int sog, int cog, long tm) {
            this.pid = pid;
            this.lat = lat;
            this.lon = lon;
            this.alt = alt;
            this.sog = sog;
            this.cog = cog;
            this.tm = tm;
        }
    }

    /** One tracking session, from its start request on. */
    public static class Session {
        public final String sid, user, client, version, phone, gps, gliderName;
        public final int interval, gliderType;
        public final List<Position> positions = new ArrayList<>();
        public boolean closed;
        public int closeReason = -1;

        Session(String sid, Map<String, String> q) {
            this.sid = sid;
            user = q.get("user");
            client = q.get("client");
            version = q.get("v");
            phone = q.get("phone");
            gps = q.get("gps");
            gliderName = q.get("vname");
            interval = Integer.parseInt(q.get("trk1"));
            gliderType = Integer.parseInt(q.get("vtype"));
        }
    }

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> logins = new ArrayList<>();

    public LiveTrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/client.php", this::client);
        server.createContext("/track.php", this::track);
        server.start();
    }

    /** host:port, as the liveTrackServer preference takes it. */
    public String address() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an account and returns its id. */
    public synchronized int addUser(String user, String password) {
        int id = 1000 + userIds.size() + 1;
        passwords.put(user, password);
        userIds.put(user, id);
        return id;
    }

    /** The user names of the successful logins, in order. */
    public synchronized List<String> logins() {
        return new ArrayList<>(logins);
    }

    public synchronized List<Session> sessions() {
        return new ArrayList<>(sessions.values());
    }

    private synchronized void client(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInHttp.query(ex);
        String answer = "0";

        if ("login".equals(q.get("op")) && knows(q.get("user"), q.get("pass"))) {
            logins.add(q.get("user"));
            answer = Integer.toString(userIds.get(q.get("user")));
        }
        StandInHttp.reply(ex, 200, "text/plain", answer);
    }

    private synchronized void track(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInHttp.query(ex);
        String leolive = q.getOrDefault("leolive", "");
        String sid = q.getOrDefault("sid", "");
        Session session = sessions.get(sid);
        boolean accepted = false;

        try {
            if (leolive.equals("2")) {
                String user = q.get("user");
                if (knows(user, q.get("pass")) && ((Long.parseLong(sid) & 0xffffff) == userIds.get(user))) {
                    sessions.put(sid, new Session(sid, q));
                    accepted = true;
                }
            } else if (leolive.equals("4") && (session != null) && !session.closed) {
                session.positions.add(new Position(Integer.parseInt(q.get("pid")), Double.parseDouble(q.get("lat")),
                        Double.parseDouble(q.get("lon")), Integer.parseInt(q.get("alt")), Integer.parseInt(q.get("sog")),
                        Integer.parseInt(q.get("cog")), Long.parseLong(q.get("tm"))));
                accepted = true;
            } else if (leolive.equals("3") && (session != null) && !session.closed) {
                session.closed = true;
                session.closeReason = Integer.parseInt(q.get("prid"));
                accepted = true;
            }
        } catch (NumberFormatException | NullPointerException e) {
            accepted = false;
        }
        StandInHttp.reply(ex, 200, "text/plain", accepted ? "OK" : "");
    }

    private boolean knows(String user, String password) {
        return (user != null) && (password != null) && password.equals(passwords.get(user));
    }


}
