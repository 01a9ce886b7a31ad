/*
 * Decodes request data for the web test servers and writes their replies. Query strings and
 * url-encoded bodies become maps in arrival order, and a repeated name keeps its last value.
 * multipart reads the whole body, finds the boundary in Content-Type and cuts the body into parts
 * keyed by name, so a later part with the same name replaces an earlier one. It returns null when
 * the type, a delimiter, a header end or the closing "--" is missing.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Not a stand-in itself: the request reading and answering that the web stand-ins (FlightlogServer,
 * XcontestServer, IgcValidationServer, HttpUploadServer, LiveTrackServer) share. It reads query
 * strings, url-encoded bodies and multipart/form-data bodies as RFC 7578 defines them.
 */
final class StandInHttp {
    private StandInHttp() {
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String filename;
        final String headers;
        final byte[] data;

        Part(String name, String filename, String headers, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.headers = headers;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Decodes name=value pairs joined by '&amp;'; a name without '=' gets "". */
    static Map<String, String> pairs(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = (eq < 0) ? pair : pair.substring(0, eq);
                String value = (eq < 0) ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return q;
    }

    static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        return pairs(ex.getRequestURI().getRawQuery());
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The parts of a multipart/form-data request, by name, or null when the request is not one.
     * Text before the first delimiter is the preamble and is ignored.
     */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = (type == null) ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/form-data") || at < 0) {
            return null;
        }
        byte[] body = body(ex);
        byte[] first = ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return null;
        }
        pos += first.length;
        while (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos + 2);
            int end = (headersEnd < 0) ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            String headers = new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            parts.put(name, new Part(name, attribute(headers, "filename"), headers,
                    Arrays.copyOfRange(body, headersEnd + 4, end)));
            pos = end + delimiter.length;
        }
        // After the last part the delimiter is followed by "--".
        return (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') ? parts : null;
    }

    private static String attribute(String headers, String key) {
        String marker = "; " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            return null;
        }
        at += marker.length();
        return headers.substring(at, headers.indexOf('"', at));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(code, (bytes.length == 0) ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
