package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the FAI (CIVL) online IGC validation service (https://vali.fai-civl.org) that
 * ProgressTask.validateOnline posts to, when the track-log tab's "Online IGC validation" runs or an
 * IGC file is opened. It answers POST /api/vali/json, a multipart/form-data body with the part
 * "igcfile", with JSON: {"result":"PASSED","status":"IGC_PASSED","msg":...} when the file's records
 * pass {@link IgcRecords}, else {"result":"FAILED","status":"IGC_FAILED","msg":<the problems>}. A
 * request without an igcfile part gets status 400. Each file it was sent is kept, with its verdict.
 */
public class IgcValidationServer {
    /** One file as it was sent. */
    public static class Validation {
        public final String filename;
        public final byte[] data;
        public final boolean passed;

        Validation(String filename, byte[] data, boolean passed) {
            this.filename = filename;
            this.data = data;
            this.passed = passed;
        }
    }

    private final HttpServer server;
    private final List<Validation> validations = new ArrayList<>();

    public IgcValidationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/vali/json", this::validate);
        server.start();
    }

    /** http://host:port, as the igcValidationServer preference takes it. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Validation> validations() {
        return new ArrayList<>(validations);
    }

    private synchronized void validate(HttpExchange ex) throws IOException {
        Map<String, StandInHttp.Part> parts = StandInHttp.multipart(ex);
        StandInHttp.Part file = (parts == null) ? null : parts.get("igcfile");
        if (!"POST".equals(ex.getRequestMethod()) || file == null || file.filename == null) {
            StandInHttp.reply(ex, 400, "application/json",
                    "{\"result\":\"FAILED\",\"status\":\"BAD_REQUEST\",\"msg\":\"no igcfile part\"}");
            return;
        }
        IgcRecords igc = new IgcRecords(file.data);
        validations.add(new Validation(file.filename, file.data, igc.passed()));
        String json = igc.passed()
                ? "{\"result\":\"PASSED\",\"status\":\"IGC_PASSED\",\"msg\":\"" + file.filename + ": "
                        + igc.fixes + " fixes, G record of " + igc.manufacturer + " covers the file\"}"
                : "{\"result\":\"FAILED\",\"status\":\"IGC_FAILED\",\"msg\":\"" + file.filename + ": "
                        + String.join("; ", igc.problems) + "\"}";
        StandInHttp.reply(ex, 200, "application/json", json);
    }
}
