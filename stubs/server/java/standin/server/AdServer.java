/*
 * Stand-in for the ad configuration server and the MLN ad server, on the content server stand-in
 * (host api.example):
 *   GET /ad_config/v3/prod/<appId>.json   the app's ad configuration (data/ads/<appId>/config.json)
 *   GET /ad_serve/mln/<appId>/ads.json?format=native|banner|rectangle&AdContext=<context>[&...]
 *        one MLN ad of that format for that context (FRONT_PAGE, CATEGORY, ...), from
 *        data/ads/<appId>/mln.json; the ads that fit take turns; 204 when none fits
 *   GET /ad_serve/mln/<appId>/impression?ad=<id>   counts an impression (204), 404 when unknown
 *   GET /ad_serve/mln/<appId>/impressions?ad=<id>  how many impressions the ad has had
 *   GET /ad_serve/mln/<appId>/click?ad=<id>        a page that forwards to the ad's landing page
 * The app asks for the configuration over https: ContentServer answers its CONNECT with TLS and
 * hands the request inside here like any other. JDK only.
 */
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdServer implements ContentServer.Handler {

    static final String PATH = "/ad_";
    private static final Pattern CONFIG = Pattern.compile("/ad_config/v3/prod/([\\w.-]+)\\.json");
    private static final Pattern MLN = Pattern.compile("/ad_serve/mln/([\\w.-]+)/(ads\\.json|impressions?|click)");
    private static final String IMAGES = "http://" + ContentServer.HOST + "/content/v1/images/";
    private static final String[] ASSETS = {"id", "headline", "body", "advertiser", "callToAction"};

    private final Path dataDir;
    private final Map<String, AtomicInteger> turns = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> impressions = new ConcurrentHashMap<>();

    AdServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public ContentServer.Response handle(ContentServer.Request request) throws IOException {
        String path = request.uri.getPath();
        Matcher config = CONFIG.matcher(path);
        Matcher mln = MLN.matcher(path);
        if (!request.method.equals("GET")) {
            return ContentServer.notFound(path);
        }
        if (config.matches()) {
            Path file = dataDir.resolve("ads").resolve(config.group(1)).resolve("config.json");
            return Files.isRegularFile(file)
                    ? ContentServer.Response.text(200, "application/json; charset=utf-8", new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    : ContentServer.notFound(path);
        }
        if (!mln.matches() || !Files.isRegularFile(mlnAds(mln.group(1)))) {
            return ContentServer.notFound(path);
        }
        List<Map<String, Object>> ads = ads(mln.group(1));
        Map<String, String> query = PushAndChannels.query(request.uri.getRawQuery());
        if (mln.group(2).equals("ads.json")) {
            return pick(mln.group(1), ads, query.get("format"), query.get("AdContext"));
        }
        Map<String, Object> ad = null;
        for (Map<String, Object> candidate : ads) {
            if (candidate.get("id").equals(query.get("ad"))) {
                ad = candidate;
            }
        }
        if (ad == null) {
            return ContentServer.Response.text(404, "text/plain", "Unknown ad " + query.get("ad"));
        }
        AtomicInteger adImpressions = impressions.computeIfAbsent(mln.group(1) + "/" + ad.get("id"), key -> new AtomicInteger());
        if (mln.group(2).equals("impression")) {
            adImpressions.incrementAndGet();
            return new ContentServer.Response(204, "text/plain", new byte[0]);
        }
        if (mln.group(2).equals("impressions")) {
            return ContentServer.Response.text(200, "text/plain", String.valueOf(adImpressions.get()));
        }
        String landing = String.valueOf(ad.get("landing"));
        return ContentServer.Response.text(200, "text/html; charset=utf-8",
                "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + landing + "\"></head>"
                        + "<body><a href=\"" + landing + "\">" + ad.get("advertiser") + "</a></body></html>");
    }

    /**
     * The next of the ads of the format that run in the context, in turn for that app, format and
     * context.
     */
    private ContentServer.Response pick(String appId, List<Map<String, Object>> ads, String format, String context) {
        List<Map<String, Object>> fitting = new ArrayList<>();
        for (Map<String, Object> ad : ads) {
            if (ad.get("format").equals(format) && ((List<?>) ad.get("contexts")).contains(context)) {
                fitting.add(ad);
            }
        }
        if (fitting.isEmpty()) {
            return new ContentServer.Response(204, "application/json", new byte[0]);
        }
        int turn = turns.computeIfAbsent(appId + "/" + format + "/" + context, key -> new AtomicInteger()).getAndIncrement();
        Map<String, Object> ad = fitting.get(turn % fitting.size());
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String asset : ASSETS) {
            answer.put(asset, ad.get(asset));
        }
        answer.put("imageUrl", IMAGES + ad.get("image"));
        return PushAndChannels.json(200, answer);
    }

    private Path mlnAds(String appId) {
        return dataDir.resolve("ads").resolve(appId).resolve("mln.json");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> ads(String appId) throws IOException {
        Map<String, Object> file = (Map<String, Object>) PushAndChannels.parse(new String(Files.readAllBytes(mlnAds(appId)), StandardCharsets.UTF_8));
        return (List<Map<String, Object>>) file.get("ads");
    }
}
