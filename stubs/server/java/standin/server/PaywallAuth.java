/*
 * Stand-in for the iservices sign-in service that the app's paywall talks to
 * (com.obdaro.paywall.support.iservices.IServicesAuthService), at http://api.example/paywall/iservices/
 * on the content server stand-in. Its accounts, per AuthControlID, are in
 * data/paywall/iservices.properties. It answers in the XML form that
 * com.obdaro.paywall.support.iservices.User reads:
 *   GET .../custservice/web/xmlauthlogin.xml?AuthControlID&Email&Password[&Encoding&Seed]&ErrorInfo
 *       checks the password, plain or hashed as Encoding says (MD5, SHA-1, or MD5-CR/SHA-1-CR:
 *       hash(hash(password) + Seed + the control's private key)), then the account's standing;
 *       an active subscriber is authorized, with its OccupantID, name and a new AuthToken.
 *   GET .../custservice/web/authtrack.xml?AuthControlID&OccupantID&ErrorInfo
 *       tells whether the occupant's subscription still stands.
 * An unknown AuthControlID gets 403; error messages say why only with ErrorInfo=true.
 */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

final class PaywallAuth implements ContentServer.Handler {

    static final String PATH = "/paywall/iservices/";
    private static final String LOGIN = "/custservice/web/xmlauthlogin.xml";
    private static final String TRACK = "/custservice/web/authtrack.xml";

    private final Path accountsFile;

    PaywallAuth(Path dataDir) {
        accountsFile = dataDir.resolve("paywall/iservices.properties");
    }

    @Override
    public ContentServer.Response handle(ContentServer.Request request) throws IOException {
        String path = request.uri.getPath();
        if (!request.method.equals("GET") || !(path.endsWith(LOGIN) || path.endsWith(TRACK))) {
            return ContentServer.notFound(path);
        }
        Map<String, String> query = query(request.uri.getRawQuery());
        Properties data = new Properties();
        try (InputStream in = Files.newInputStream(accountsFile)) {
            data.load(in);
        }
        String control = query.get("AuthControlID");
        String privateKey = data.getProperty("control." + control);
        if (privateKey == null) {
            return ContentServer.Response.text(403, "text/plain", "Unknown AuthControlID " + control);
        }
        boolean errorInfo = "true".equals(query.get("ErrorInfo"));
        String prefix = "account." + control + ".";
        if (path.endsWith(TRACK)) {
            String occupant = query.get("OccupantID");
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith(prefix) && data.getProperty(key).split(",")[1].equals(occupant)) {
                    return standing(data.getProperty(key).split(","), errorInfo);
                }
            }
            return user(false, null, null, null, errorInfo ? "Unknown occupant" : "Not authorized");
        }
        String entry = data.getProperty(prefix + query.get("Email"));
        if (entry == null || !passwordMatches(entry.split(",")[0], query, privateKey)) {
            return user(false, null, null, null, errorInfo ? "Wrong e-mail or password" : "Not authorized");
        }
        return standing(entry.split(","), errorInfo);
    }

    /** An account is password,occupant id,name,standing. */
    private static ContentServer.Response standing(String[] account, boolean errorInfo) {
        if (!"active".equals(account[3])) {
            return user(false, account[1], account[2], null, errorInfo ? "Subscription " + account[3] : "Not authorized");
        }
        return user(true, account[1], account[2], UUID.randomUUID().toString(), null);
    }

    private static boolean passwordMatches(String password, Map<String, String> query, String privateKey) {
        String encoding = query.getOrDefault("Encoding", "");
        if (!encoding.matches("|MD5|SHA-1|MD5-CR|SHA-1-CR") || !query.containsKey("Password")) {
            return false;
        }
        String algorithm = encoding.startsWith("SHA-1") ? "SHA-1" : "MD5";
        String expected = encoding.isEmpty() ? password : hex(algorithm, password);
        if (encoding.endsWith("-CR")) {
            expected = hex(algorithm, expected + query.getOrDefault("Seed", "") + privateKey);
        }
        return expected.equalsIgnoreCase(query.get("Password"));
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static ContentServer.Response user(boolean authorized, String occupantId, String name, String token, String error) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<User>\n");
        String[][] fields = {{"Authorized", String.valueOf(authorized)}, {"OccupantID", occupantId}, {"Name", name},
                {"AuthToken", token}, {"ErrorMessage", error}};
        for (String[] field : fields) {
            if (field[1] != null) {
                String text = field[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                xml.append("  <").append(field[0]).append('>').append(text).append("</").append(field[0]).append(">\n");
            }
        }
        return ContentServer.Response.text(200, "application/xml; charset=utf-8", xml.append("</User>\n").toString());
    }
}
