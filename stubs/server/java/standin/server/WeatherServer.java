/*
 * Stand-in for the weather server (part of the content server stand-in, see ContentServer):
 * GET /weather/v1/forecast?lat=&lng=&units=metric|imperial answers today's conditions and the
 * next five days, worked out from the coordinates and the date: warmer nearer the equator and in
 * the hemisphere's summer, with day-to-day changes and summaries that follow from the place and
 * the day. GET /weather/v1/radar/products?key= lists the radar products for the sample radar key
 * and refuses any other key.
 */
package standin.server;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

final class WeatherServer implements ContentServer.Handler {

    static final String PATH = "/weather/v1/";
    static final String RADAR_KEY = "sample-radar-key";
    private static final String[] SUMMARIES = {"Sunny", "Partly cloudy", "Cloudy", "Light rain", "Thunderstorms", "Windy"};

    @Override
    public ContentServer.Response handle(ContentServer.Request request) {
        String query = request.uri.getRawQuery();
        if (request.uri.getPath().equals(PATH + "radar/products")) {
            return ("key=" + RADAR_KEY).equals(query)
                    ? ContentServer.Response.text(200, "application/json",
                            "{\"products\":[{\"id\":\"base-reflectivity\",\"name\":\"Base reflectivity\"},{\"id\":\"lightning\",\"name\":\"Lightning\"}]}")
                    : ContentServer.Response.text(403, "text/plain", "Unknown radar key");
        }
        Double lat = null;
        Double lng = null;
        boolean imperial = true;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            try {
                if (kv[0].equals("lat")) {
                    lat = Double.parseDouble(value);
                } else if (kv[0].equals("lng")) {
                    lng = Double.parseDouble(value);
                }
            } catch (NumberFormatException e) {
                return ContentServer.Response.text(400, "text/plain", "Bad coordinate: " + pair);
            }
            if (kv[0].equals("units")) {
                imperial = !value.equals("metric");
            }
        }
        if (!request.uri.getPath().equals(PATH + "forecast") || lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return ContentServer.Response.text(400, "text/plain", "Needs lat and lng");
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        StringBuilder daily = new StringBuilder();
        for (int day = 0; day < 6; day++) {
            if (day > 0) {
                daily.append(',');
            }
            daily.append(conditions(lat, lng, today.plusDays(day), imperial));
        }
        return ContentServer.Response.text(200, "application/json",
                "{\"current\":" + conditions(lat, lng, today, imperial) + ",\"daily\":[" + daily + "]}");
    }

    private static String conditions(double lat, double lng, LocalDate date, boolean imperial) {
        // Mean Celsius: 28 at the equator falling with latitude, +-12 with the season.
        double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.0) * Math.signum(lat);
        int seed = Math.floorMod((int) Math.round(lat * 10) * 31 + (int) Math.round(lng * 10) * 17 + (int) date.toEpochDay() * 13, 1000);
        double mean = 28 - 0.45 * Math.abs(lat) + 12 * season + (seed % 9 - 4);
        double high = mean + 5;
        double low = mean - 5;
        return String.format(Locale.US, "{\"date\":\"%s\",\"summary\":\"%s\",\"temperature\":%d,\"high\":%d,\"low\":%d}",
                date, SUMMARIES[seed % SUMMARIES.length], degrees(mean, imperial), degrees(high, imperial), degrees(low, imperial));
    }

    private static long degrees(double celsius, boolean imperial) {
        return Math.round(imperial ? celsius * 9 / 5 + 32 : celsius);
    }
}
