// Replacement for the servers the app calls, which cannot be reached here: the transit backend
// (waiting times at a stop), the places and journey-planner service and the citybik.es API. A small
// HTTP server on 127.0.0.1 that computes each answer from the request and from its own small data,
// rete.txt beside this file (consistent with the database asset). Tests and the start command
// start it; it sets the system properties that point the app at it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    /** Walking and riding speeds, in metres a minute, and the farthest walk to or from a stop. */
    private static final double WALK = 80, RIDE = 300, MAX_WALK = 1200;

    record Linea(String numero, String nome, int tipo, boolean notturna, int frequenza, List<Fermata> fermate) { }
    record Fermata(int codice, String nome, String indirizzo, double lat, double lon) { }
    record Luogo(String origine, String nome, String indirizzo, String numero, double lat, double lon, String categoria) { }
    record Stazione(String nome, double lat, double lon, int stalli) { }

    private static final List<Linea> LINEE = new ArrayList<>();
    private static final Map<Integer, Fermata> FERMATE = new LinkedHashMap<>();
    private static final List<Luogo> LUOGHI = new ArrayList<>();
    private static final List<Stazione> STAZIONI = new ArrayList<>();
    private static HttpServer server;
    private static int port;
    /** The clock the answers follow, Milan time unless a test sets it. */
    public static LocalTime now;

    private BackendServer() {
    }

    /** Starts the server (again on the same port after stop) and points the app at it. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        if (LINEE.isEmpty()) {
            load(Path.of("stubs/server/backend/rete.txt"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", BackendServer::handle);
        server.start();
        String base = "http://127.0.0.1:" + port;
        System.setProperty("autobusaroundmi.backend", base);
        System.setProperty("autobusaroundmi.places", base);
        System.setProperty("autobusaroundmi.citybikes", base);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void load(Path file) throws IOException {
        List<String[]> linee = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "L" -> linee.add(f);
                case "F" -> FERMATE.put(Integer.parseInt(f[1]), new Fermata(Integer.parseInt(f[1]), f[2], f[3],
                        Double.parseDouble(f[4]), Double.parseDouble(f[5])));
                case "P" -> LUOGHI.add(new Luogo(f[1], f[2], f[3], f[4], Double.parseDouble(f[5]),
                        Double.parseDouble(f[6]), f[7]));
                case "B" -> STAZIONI.add(new Stazione(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                        Integer.parseInt(f[4])));
                default -> { }
            }
        }
        for (String[] f : linee) {
            List<Fermata> fermate = new ArrayList<>();
            for (String codice : f[6].split(",")) {
                fermate.add(FERMATE.get(Integer.parseInt(codice)));
            }
            LINEE.add(new Linea(f[1], f[2], Integer.parseInt(f[3]), !f[4].isEmpty(), Integer.parseInt(f[5]), fermate));
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/stop") && method.equals("GET")) {
                Integer codice = parse(query.get("atmCode"));
                if (codice == null) {
                    send(exchange, 400, "{\"error\":\"atmCode\"}");
                } else if (!FERMATE.containsKey(codice)) {
                    send(exchange, 404, "{\"error\":\"stop not found\"}");
                } else {
                    send(exchange, 200, new JSONObject().put("currentWaitingTime", waitingTimes(codice)).toString());
                }
            } else if (path.equals("/places") && method.equals("GET")) {
                String text = query.get("query");
                if (text == null || text.isBlank()) {
                    send(exchange, 400, "{\"error\":\"query\"}");
                } else {
                    send(exchange, 200, places(text.trim().toLowerCase(Locale.ITALY)).toString());
                }
            } else if (path.equals("/journeyPlanner") && method.equals("POST")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, journey(request.getJSONObject("start"), request.getJSONObject("end")).toString());
            } else if (path.equals("/v2/networks/bikemi") && method.equals("GET")) {
                // The network holds only id and stations, while citybik.es also sends its name,
                // location and company, and gives each station an id and a timestamp.
                send(exchange, 200, new JSONObject().put("network", new JSONObject().put("id", "bikemi")
                        .put("stations", stations())).toString());
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static LocalTime clock() {
        return now != null ? now : LocalTime.now(ZoneId.of("Europe/Rome"));
    }

    /**
     * Minutes between runs of a line at this time of day: its base frequency in the rush hours,
     * half as often in the rest of the day and the evening, none at night except for night lines.
     * Lines numbered N... run only at night.
     */
    static int frequency(Linea linea, LocalTime time) {
        int hour = time.getHour();
        boolean night = hour < 6;
        if (linea.numero().startsWith("N")) {
            return night ? linea.frequenza() : 0;
        }
        if (night) {
            return linea.notturna() ? linea.frequenza() * 3 : 0;
        }
        boolean rush = (hour >= 7 && hour < 10) || (hour >= 17 && hour < 20);
        return rush ? linea.frequenza() : linea.frequenza() * 3 / 2;
    }

    /** The next run of each line at the stop: runs leave the first stop every frequency minutes, two minutes a stop apart. */
    static JSONObject waitingTimes(int codice) throws JSONException {
        LocalTime time = clock();
        JSONObject times = new JSONObject();
        for (Linea linea : LINEE) {
            int index = linea.fermate().indexOf(FERMATE.get(codice));
            if (index < 0) {
                continue;
            }
            int frequency = frequency(linea, time);
            if (frequency == 0) {
                times.put(linea.numero(), "nessun passaggio");
                continue;
            }
            int minute = time.getHour() * 60 + time.getMinute();
            int wait = Math.floorMod(index * 2 - minute, frequency);
            times.put(linea.numero(), wait <= 1 ? "in arrivo" : wait + " min");
        }
        return times;
    }

    static JSONArray places(String text) throws JSONException {
        JSONArray result = new JSONArray();
        for (Fermata fermata : FERMATE.values()) {
            if (matches(text, fermata.nome(), fermata.indirizzo())) {
                result.put(stop(fermata).put("origin", "ATM Stop").put("city", "Milano")
                        .put("number", String.valueOf(fermata.codice())));
            }
        }
        for (Luogo luogo : LUOGHI) {
            if (matches(text, luogo.nome(), luogo.indirizzo())) {
                JSONObject place = point(luogo.nome(), luogo.lat(), luogo.lon()).put("address", luogo.indirizzo())
                        .put("number", luogo.numero()).put("city", "Milano").put("origin", luogo.origine());
                if (!luogo.categoria().isEmpty()) {
                    place.put("category", new JSONObject().put("name", luogo.categoria()).put("iconUrl", ""));
                }
                result.put(place);
            }
        }
        return result;
    }

    private static boolean matches(String text, String name, String address) {
        return name.toLowerCase(Locale.ITALY).contains(text) || address.toLowerCase(Locale.ITALY).contains(text);
    }

    /**
     * Plans from start to end: a walk to a stop near the start, a line serving it and a stop near
     * the end, a walk to the end; the quickest such route, or a single walk when no line joins
     * them or walking is quicker.
     */
    static JSONObject journey(JSONObject start, JSONObject end) throws JSONException {
        double lat1 = Double.parseDouble(start.getString("latitude")), lon1 = Double.parseDouble(start.getString("longitude"));
        double lat2 = Double.parseDouble(end.getString("latitude")), lon2 = Double.parseDouble(end.getString("longitude"));
        double direct = distance(lat1, lon1, lat2, lon2);
        double best = direct / WALK;
        Linea bestLine = null;
        int from = 0, to = 0;
        LocalTime time = clock();
        for (Linea linea : LINEE) {
            int frequency = frequency(linea, time);
            List<Fermata> fermate = linea.fermate();
            for (int i = 0; i < fermate.size() && frequency > 0; i++) {
                double walk1 = distance(lat1, lon1, fermate.get(i).lat(), fermate.get(i).lon());
                for (int j = 0; j < fermate.size() && walk1 <= MAX_WALK; j++) {
                    double walk2 = distance(fermate.get(j).lat(), fermate.get(j).lon(), lat2, lon2);
                    if (i == j || walk2 > MAX_WALK) {
                        continue;
                    }
                    double minutes = (walk1 + walk2) / WALK + ride(fermate, i, j) / RIDE + frequency / 2.0;
                    if (minutes < best) {
                        best = minutes;
                        bestLine = linea;
                        from = i;
                        to = j;
                    }
                }
            }
        }
        JSONArray parts = new JSONArray();
        double total;
        if (bestLine == null) {
            parts.put(part(place(start), place(end), "WALK", direct, null, List.of(start, end)));
            total = direct;
        } else {
            List<Fermata> fermate = bestLine.fermate();
            Fermata a = fermate.get(from), b = fermate.get(to);
            double walk1 = distance(lat1, lon1, a.lat(), a.lon()), walk2 = distance(b.lat(), b.lon(), lat2, lon2);
            List<Object> points = new ArrayList<>();
            int step = from < to ? 1 : -1;
            for (int k = from; k != to + step; k += step) {
                points.add(stop(fermate.get(k)));
            }
            parts.put(part(place(start), stop(a), "WALK", walk1, null, List.of(start, stop(a))));
            parts.put(part(stop(a).put("routes", routes(bestLine)), stop(b).put("routes", routes(bestLine)),
                    bestLine.numero(), ride(fermate, from, to), frequency(bestLine, time), points));
            parts.put(part(stop(b), place(end), "WALK", walk2, null, List.of(stop(b), end)));
            total = walk1 + ride(fermate, from, to) + walk2;
        }
        return new JSONObject().put("time", String.valueOf(Math.round(best))).put("distance", String.valueOf(Math.round(total)))
                .put("parts", parts);
    }

    private static double ride(List<Fermata> fermate, int i, int j) {
        double metres = 0;
        for (int k = Math.min(i, j); k < Math.max(i, j); k++) {
            metres += distance(fermate.get(k).lat(), fermate.get(k).lon(), fermate.get(k + 1).lat(), fermate.get(k + 1).lon());
        }
        return metres;
    }

    private static JSONObject part(JSONObject start, JSONObject end, String line, double metres, Integer frequency,
                                   List<?> points) throws JSONException {
        JSONArray path = new JSONArray();
        for (Object p : points) {
            JSONObject point = (JSONObject) p;
            path.put(new JSONObject().put("latitude", point.get("latitude")).put("longitude", point.get("longitude")));
        }
        return new JSONObject().put("start", start).put("end", end).put("line", line)
                .put("distance", String.valueOf(Math.round(metres)))
                .put("frequency", frequency == null ? JSONObject.NULL : String.valueOf(frequency)).put("points", path);
    }

    /** The request's own place, as the route names it. */
    private static JSONObject place(JSONObject from) throws JSONException {
        JSONObject place = point(from.getString("name"), Double.parseDouble(from.getString("latitude")),
                Double.parseDouble(from.getString("longitude")));
        for (String key : new String[]{"address", "number"}) {
            if (from.has(key) && !from.isNull(key)) {
                place.put(key, from.getString(key));
            }
        }
        return place;
    }

    private static JSONObject stop(Fermata fermata) throws JSONException {
        JSONArray routes = new JSONArray();
        for (Linea linea : LINEE) {
            if (linea.fermate().contains(fermata)) {
                routes.put(routes(linea).get(0));
            }
        }
        return point(fermata.nome(), fermata.lat(), fermata.lon()).put("address", fermata.indirizzo())
                .put("atmCode", String.valueOf(fermata.codice())).put("routes", routes);
    }

    private static JSONArray routes(Linea linea) throws JSONException {
        return new JSONArray().put(new JSONObject().put("name", linea.nome()).put("code", linea.numero())
                .put("direction", 0).put("type", linea.tipo() == 11 ? "tram" : "bus"));
    }

    private static JSONObject point(String name, double lat, double lon) throws JSONException {
        return new JSONObject().put("name", name).put("latitude", String.valueOf(lat)).put("longitude", String.valueOf(lon));
    }

    /**
     * BikeMI stations: bikes out of the stalls follow the time of day (people ride into the centre
     * in the morning and out in the evening), a third of them electric; the last station reports
     * no e-bike data.
     */
    static JSONArray stations() throws JSONException {
        int hour = clock().getHour();
        JSONArray result = new JSONArray();
        for (int i = 0; i < STAZIONI.size(); i++) {
            Stazione s = STAZIONI.get(i);
            int bikes = s.stalli() * ((hour * 7 + i * 5) % 10 + 1) / 12;
            JSONObject extra = i == STAZIONI.size() - 1 ? new JSONObject() : new JSONObject().put("ebikes", bikes / 3);
            result.put(new JSONObject().put("name", s.nome()).put("latitude", s.lat()).put("longitude", s.lon())
                    .put("free_bikes", bikes).put("empty_slots", s.stalli() - bikes).put("extra", extra));
        }
        return result;
    }

    /** Metres between two points. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Integer parse(String number) {
        try {
            return number == null ? null : Integer.valueOf(number);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
