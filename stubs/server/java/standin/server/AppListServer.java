/*
 * Stand-in for the app list server's tester login (com.obdaro.mlndata.applist.AppList), on the
 * content server stand-in (host api.example; the app asks over https, which the stand-in tunnels):
 *   POST /apps/1/get_apps_for_email   body {"email": ..., "pw": ...}
 * checks the password against the account's salted PBKDF2 hash in data/applist/accounts.properties
 * and answers {"apps": [{"app_id": ..., "name": ...}, ...]}: the account's apps that the stand-in
 * serves, each named as its settings name it (data/apps/<appId>/android.json). An unknown e-mail
 * or a wrong password gets 401, a body without both fields 400. JDK only.
 */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class AppListServer implements ContentServer.Handler {

    static final String PATH = "/apps/1/get_apps_for_email";
    private static final int ROUNDS = 10000;

    private final Path dataDir;

    AppListServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public ContentServer.Response handle(ContentServer.Request request) throws IOException {
        if (!request.method.equals("POST") || !request.uri.getPath().equals(PATH)) {
            return ContentServer.notFound(request.uri.getPath());
        }
        Object body;
        try {
            body = PushAndChannels.parse(new String(request.body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            body = null;
        }
        Object email = body instanceof Map ? ((Map<?, ?>) body).get("email") : null;
        Object password = body instanceof Map ? ((Map<?, ?>) body).get("pw") : null;
        if (!(email instanceof String) || !(password instanceof String)) {
            return error(400, "email and pw are required");
        }
        Properties accounts = new Properties();
        try (InputStream in = Files.newInputStream(dataDir.resolve("applist/accounts.properties"))) {
            accounts.load(in);
        }
        String account = accounts.getProperty(((String) email).trim().toLowerCase(Locale.US));
        // salt,hash,app id,app id...
        String[] fields = account == null ? null : account.split(",");
        if (fields == null || !MessageDigest.isEqual(hash((String) password, fields[0]).getBytes(StandardCharsets.US_ASCII),
                fields[1].getBytes(StandardCharsets.US_ASCII))) {
            return error(401, "Wrong e-mail or password");
        }
        List<Object> apps = new ArrayList<>();
        for (int i = 2; i < fields.length; i++) {
            String name = appName(fields[i].trim());
            if (name != null) {
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("app_id", fields[i].trim());
                app.put("name", name);
                apps.add(app);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("apps", apps);
        return PushAndChannels.json(200, answer);
    }

    /** The name in the app's settings, or null when the stand-in doesn't serve the app. */
    private String appName(String appId) throws IOException {
        Path file = dataDir.resolve("apps").resolve(appId).resolve("android.json");
        if (!appId.matches("[\\w-]+") || !Files.isRegularFile(file)) {
            return null;
        }
        Object app = PushAndChannels.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        Object settings = ((Map<?, ?>) app).get("settings");
        return String.valueOf(((Map<?, ?>) settings).get("name"));
    }

    private static String hash(String password, String salt) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ROUNDS, 256))
                    .getEncoded();
            StringBuilder hex = new StringBuilder();
            for (byte b : key) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentServer.Response error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", message);
        return PushAndChannels.json(code, answer);
    }
}
