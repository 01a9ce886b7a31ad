package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the plain HTTP upload server that HttpServerActivity posts a file to (its
 * EXTRA_ADDRESS, host[:port][/path]). It takes a POST to any path with a multipart/form-data body
 * of the parts "name" (user), "pass" (password) and "file" (with a filename). A known login gets
 * 200 and the file is stored under the user's name and the file name; the reply names the file and
 * its size, and for an .igc file also the result of {@link IgcRecords}. A wrong login gets 401, a
 * body without those parts 400.
 */
public class HttpUploadServer {
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public HttpUploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::upload);
        server.start();
    }

    /** host:port, as HttpServerActivity's EXTRA_ADDRESS takes it. */
    public String address() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String user, String password) {
        passwords.put(user, password);
    }

    /** The stored file, by "user/filename", or null. */
    public synchronized byte[] file(String user, String filename) {
        return files.get(user + "/" + filename);
    }

    private synchronized void upload(HttpExchange ex) throws IOException {
        Map<String, StandInHttp.Part> parts = StandInHttp.multipart(ex);
        if (!"POST".equals(ex.getRequestMethod()) || parts == null || !parts.containsKey("name")
                || !parts.containsKey("pass") || !parts.containsKey("file") || parts.get("file").filename == null) {
            StandInHttp.reply(ex, 400, "text/plain", "Expected a multipart POST with name, pass and file\n");
            return;
        }
        String user = parts.get("name").text();
        if (!parts.get("pass").text().equals(passwords.get(user))) {
            StandInHttp.reply(ex, 401, "text/plain", "Wrong user name or password\n");
            return;
        }
        StandInHttp.Part file = parts.get("file");
        files.put(user + "/" + file.filename, file.data);
        String answer = "Stored " + file.filename + " (" + file.data.length + " bytes) for " + user + "\n";
        if (file.filename.toLowerCase().endsWith(".igc")) {
            IgcRecords igc = new IgcRecords(file.data);
            answer += igc.passed() ? "IGC file with " + igc.fixes + " fixes\n"
                    : "IGC file problems: " + String.join("; ", igc.problems) + "\n";
        }
        StandInHttp.reply(ex, 200, "text/plain", answer);
    }
}
