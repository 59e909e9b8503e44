package it.dcl.autobusaroundmi.utils;

public class BackendUrls {
    /**
     * The system property autobusaroundmi.backend points the app at another backend.
     */
    private static final String BASE_URL = System.getProperty("autobusaroundmi.backend", "https://transit-backend.example");

    /**
     * A null code is formatted as the text "null" in the query string.
     */
    public static String waitingTimeFor(Integer atmCode) {
        return String.format("%s/stop?atmCode=%s", BASE_URL, atmCode);
    }

    /**
     * Builds a PDF path such as ".../timetables/54_11202.pdf" for line "54" and stop 11202.
     */
    public static String timetablesPdfFor(String lineNumber, Integer stopCode) {
        return String.format("%s/timetables/%s_%s.pdf", BASE_URL, lineNumber, stopCode);
    }
}
