package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a stand-in itself: reads an IGC flight file's records and checks what can be checked without
 * a manufacturer's key, for the stand-ins that take IGC files (IgcValidationServer, XcontestServer,
 * HttpUploadServer). The rules are those of the FAI IGC file format: the A record comes first, every
 * line is a known record type, the HFDTE date is valid, B records have the fixed layout, and the G
 * record (the security record) is there, is not empty and ends the file, so that it covers every
 * record before it.
 */
public final class IgcRecords {
    /** What is wrong with the file, one line each; empty when it passes. */
    public final List<String> problems = new ArrayList<>();
    public String manufacturer;
    public int fixes;
    /** The first fix, in degrees (south and west negative). */
    public double firstLatitude, firstLongitude;

    public IgcRecords(byte[] file) {
        String[] lines = new String(file, StandardCharsets.ISO_8859_1).split("\r?\n");
        boolean dated = false;
        int firstG = -1;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int no = i + 1;
            if (line.isEmpty()) {
                continue;
            }
            char type = line.charAt(0);
            if (i == 0 && (type != 'A' || !line.matches("A[A-Za-z0-9]{3}.*"))) {
                problems.add("line 1: no A record");
            } else if ("ABCDEFGHIJKL".indexOf(type) < 0) {
                problems.add("line " + no + ": unknown record " + type);
            } else if (firstG >= 0 && type != 'G') {
                problems.add("line " + no + ": " + type + " record after the G record");
            }
            if (type == 'A' && i == 0 && line.length() >= 4) {
                manufacturer = line.substring(1, 4);
            } else if (line.startsWith("HFDTE")) {
                dated = line.matches("HFDTE(DATE:)?(0[1-9]|[12][0-9]|3[01])(0[1-9]|1[0-2])[0-9]{2}(,.*)?");
                if (!dated) {
                    problems.add("line " + no + ": bad HFDTE date");
                }
            } else if (type == 'B') {
                fix(line, no);
            } else if (type == 'G') {
                if (firstG < 0) {
                    firstG = i;
                }
                if (!line.matches("G[0-9A-Za-z+/=]+")) {
                    problems.add("line " + no + ": empty or malformed G record");
                }
            }
        }
        if (!dated) {
            problems.add("no HFDTE date");
        }
        if (fixes == 0) {
            problems.add("no B records");
        }
        if (firstG < 0) {
            problems.add("no G record");
        }
    }

    public boolean passed() {
        return problems.isEmpty();
    }

    private void fix(String line, int no) {
        if (line.length() < 35 || !line.matches(
                "B([01][0-9]|2[0-3])[0-5][0-9][0-5][0-9][0-9]{2}[0-5][0-9]{4}[NS][01][0-9]{2}[0-5][0-9]{4}[EW][AV][-0-9][0-9]{4}[-0-9][0-9]{4}.*")) {
            problems.add("line " + no + ": bad B record");
            return;
        }
        double lat = Integer.parseInt(line.substring(7, 9)) + Integer.parseInt(line.substring(9, 14)) / 60000.0;
        double lon = Integer.parseInt(line.substring(15, 18)) + Integer.parseInt(line.substring(18, 23)) / 60000.0;
        if (fixes++ == 0) {
            firstLatitude = (line.charAt(14) == 'S') ? -lat : lat;
            firstLongitude = (line.charAt(23) == 'W') ? -lon : lon;
        }
    }
}
