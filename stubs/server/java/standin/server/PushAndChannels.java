/*
 * Stand-in for the push server, the weather channel discovery and lookup servers and the topic
 * ordering server, on the content server stand-in (host api.example), under /push/:
 *   POST /push/v2/registrations               a push registration (JSON), checked and kept in
 *                                             memory by install id; answers what it kept
 *   GET  /push/v2/registrations/<installId>   the registration kept for that install
 *   GET  /push/v2/apps/<appId>/topic-order    {"topics": [...]}: the app's topics (its push
 *                                             audience ids), most subscribed first among the
 *                                             enabled registrations, ties in content order
 *   GET  /push/channels/wx/search?lat=&lng=[&limit=]   weather channels nearest first (default 5)
 *   GET  /push/channels/wx/search?name=       channels whose name, city or postal code it is
 *   GET  /push/channels/wx/<id>               one weather channel, 404 when unknown
 * Weather channels are read from data/channels/weather.json, app topics from the app's settings
 * file data/apps/<appId>/android.json. JDK only, so the stand-in runs on its own.
 */
package standin.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PushAndChannels implements ContentServer.Handler {

    private static final String MAIN_TOPIC = "topic-main";
    private static final String[] VPD_KEYS = {"appVersion", "device", "sdkInt", "osRelease"};

    private final Path dataDir;
    private final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();

    PushAndChannels(Path dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public ContentServer.Response handle(ContentServer.Request request) throws IOException {
        String[] parts = request.uri.getPath().substring("/push/".length()).split("/");
        boolean get = request.method.equals("GET");
        try {
            if (parts.length == 2 && parts[0].equals("v2") && parts[1].equals("registrations") && request.method.equals("POST")) {
                return json(200, register(parse(new String(request.body, StandardCharsets.UTF_8))));
            }
            if (get && parts.length == 3 && parts[0].equals("v2") && parts[1].equals("registrations") && registrations.containsKey(parts[2])) {
                return json(200, registrations.get(parts[2]));
            }
            if (get && parts.length == 4 && parts[0].equals("v2") && parts[1].equals("apps") && parts[3].equals("topic-order") && appFile(parts[2]) != null) {
                return json(200, single("topics", topicOrder(parts[2])));
            }
            if (get && parts.length == 3 && parts[0].equals("channels") && parts[1].equals("wx")) {
                return parts[2].equals("search") ? json(200, single("channels", search(query(request.uri.getRawQuery()))))
                        : channel(parts[2]);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return ContentServer.Response.text(400, "text/plain", e.getMessage());
        }
        return ContentServer.notFound(request.uri.getPath());
    }

    // Registrations

    private Map<String, Object> register(Object body) throws IOException {
        Map<String, Object> in = asMap(body, "registration");
        String appId = text(in, "appId");
        List<String> topics = appTopics(appId);
        Map<String, Object> vpd = new LinkedHashMap<>();
        for (String key : VPD_KEYS) {
            vpd.put(key, text(asMap(in.get("vpd"), "vpd"), key));
        }
        if (!(in.get("enabled") instanceof Boolean)) {
            throw new IllegalArgumentException("enabled must be true or false");
        }
        List<Object> channels = new ArrayList<>();
        Map<String, Map<String, Object>> weather = weatherChannels();
        for (Object item : asList(in.get("channels"), "channels")) {
            Map<String, Object> channel = asMap(item, "channel");
            String type = text(channel, "type");
            String id = text(channel, "id");
            boolean known = type.equals("topic") ? topics.contains(id) || id.equals(MAIN_TOPIC)
                    : type.equals("weather") && weather.containsKey(id);
            if (!known) {
                throw new IllegalArgumentException("Unknown " + type + " channel " + id + " for app " + appId);
            }
            Map<String, Object> kept = new LinkedHashMap<>();
            kept.put("type", type);
            kept.put("id", id);
            channels.add(kept);
        }
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("appId", appId);
        registration.put("installId", text(in, "installId"));
        registration.put("token", text(in, "token"));
        registration.put("vpd", vpd);
        registration.put("enabled", in.get("enabled"));
        registration.put("channels", channels);
        registrations.put(text(in, "installId"), registration);
        return registration;
    }

    private List<String> topicOrder(String appId) throws IOException {
        List<String> topics = appTopics(appId);
        Map<String, Integer> counts = new HashMap<>();
        for (Map<String, Object> registration : registrations.values()) {
            if (registration.get("appId").equals(appId) && Boolean.TRUE.equals(registration.get("enabled"))) {
                for (Object channel : (List<?>) registration.get("channels")) {
                    counts.merge(String.valueOf(((Map<?, ?>) channel).get("id")), 1, Integer::sum);
                }
            }
        }
        topics.sort(Comparator.comparing((String id) -> counts.getOrDefault(id, 0)).reversed());
        return topics;
    }

    private Path appFile(String appId) {
        Path file = dataDir.resolve("apps").resolve(appId).resolve("android.json").normalize();
        return appId.matches("[\\w-]+") && Files.isRegularFile(file) ? file : null;
    }

    /** The push audience ids of the app's subcategories, in content order. */
    private List<String> appTopics(String appId) throws IOException {
        Path file = appFile(appId);
        if (file == null) {
            throw new IllegalArgumentException("Unknown app " + appId);
        }
        List<String> topics = new ArrayList<>();
        Map<String, Object> app = asMap(parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), "app");
        for (Object category : asList(app.get("categories"), "categories")) {
            for (Object subcategory : asList(asMap(category, "category").get("subcategories"), "subcategories")) {
                Object topic = asMap(subcategory, "subcategory").get("pushAudienceId");
                if (topic instanceof String && !topics.contains(topic)) {
                    topics.add((String) topic);
                }
            }
        }
        return topics;
    }

    // Weather channels

    private Map<String, Map<String, Object>> weatherChannels() throws IOException {
        Map<String, Map<String, Object>> channels = new LinkedHashMap<>();
        Path file = dataDir.resolve("channels").resolve("weather.json");
        for (Object item : asList(parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), "channels")) {
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("type", "weather");
            channel.putAll(asMap(item, "channel"));
            channels.put((String) channel.get("id"), channel);
        }
        return channels;
    }

    private ContentServer.Response channel(String id) throws IOException {
        Map<String, Object> channel = weatherChannels().get(id);
        return channel == null ? ContentServer.notFound(id) : json(200, channel);
    }

    private List<Map<String, Object>> search(Map<String, String> query) throws IOException {
        List<Map<String, Object>> found = new ArrayList<>();
        String name = query.get("name");
        if (name != null) {
            for (Map<String, Object> channel : weatherChannels().values()) {
                String channelName = String.valueOf(channel.get("name"));
                if (name.equals(channel.get("zip")) || name.equalsIgnoreCase(channelName)
                        || name.equalsIgnoreCase(channelName.split(",")[0].trim())) {
                    found.add(channel);
                }
            }
            return found;
        }
        double lat = number(query.get("lat"), "lat");
        double lng = number(query.get("lng"), "lng");
        int limit = query.containsKey("limit") ? (int) number(query.get("limit"), "limit") : 5;
        found.addAll(weatherChannels().values());
        found.sort(Comparator.comparingDouble(c -> distanceKm(lat, lng, (Double) c.get("lat"), (Double) c.get("lng"))));
        return found.subList(0, Math.max(0, Math.min(limit, found.size())));
    }

    /** Great-circle distance. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // Request helpers

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double number(String value, String name) {
        try {
            return Double.parseDouble(value);
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be a number");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value, String what) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException(what + " must be an object");
        }
        return (Map<String, Object>) value;
    }

    private static List<?> asList(Object value, String what) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException(what + " must be an array");
        }
        return (List<?>) value;
    }

    private static String text(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IllegalArgumentException(key + " must be a non-empty string");
        }
        return (String) value;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    // JSON: objects become maps, arrays lists, numbers doubles

    static ContentServer.Response json(int code, Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return ContentServer.Response.text(code, "application/json; charset=utf-8", out.toString());
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(sep);
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                out.append(sep);
                write(out, item);
                sep = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format(Locale.US, "\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    static Object parse(String text) {
        int[] at = {0};
        Object value = parseValue(text, at);
        skipSpace(text, at);
        if (at[0] != text.length()) {
            throw new IllegalArgumentException("Trailing text after JSON at " + at[0]);
        }
        return value;
    }

    private static Object parseValue(String s, int[] at) {
        skipSpace(s, at);
        if (at[0] >= s.length()) {
            throw new IllegalArgumentException("JSON ends early");
        }
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at[0]++;
            while (!consume(s, at, '}')) {
                if (!map.isEmpty()) {
                    expect(s, at, ',');
                }
                skipSpace(s, at);
                String key = parseString(s, at);
                expect(s, at, ':');
                map.put(key, parseValue(s, at));
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (!consume(s, at, ']')) {
                if (!list.isEmpty()) {
                    expect(s, at, ',');
                }
                list.add(parseValue(s, at));
            }
            return list;
        }
        if (c == '"') {
            return parseString(s, at);
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        return number(s.substring(start, at[0]), "JSON value at " + start);
    }

    private static String parseString(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder out = new StringBuilder();
        while (at[0] < s.length() && s.charAt(at[0]) != '"') {
            char c = s.charAt(at[0]++);
            if (c == '\\') {
                char e = s.charAt(at[0]++);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                    at[0] += 4;
                } else if ("\"\\/bfnrt".indexOf(e) >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(e)));
                } else {
                    throw new IllegalArgumentException("Bad escape in JSON at " + at[0]);
                }
            } else {
                out.append(c);
            }
        }
        expect(s, at, '"');
        return out.toString();
    }

    private static boolean consume(String s, int[] at, char c) {
        skipSpace(s, at);
        if (at[0] < s.length() && s.charAt(at[0]) == c) {
            at[0]++;
            return true;
        }
        return false;
    }

    private static void expect(String s, int[] at, char c) {
        if (!consume(s, at, c)) {
            throw new IllegalArgumentException("Expected '" + c + "' in JSON at " + at[0]);
        }
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
    }
}
