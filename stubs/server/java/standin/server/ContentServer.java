/*
 * Stand-in for the app's content server (the host api.example), which can't be had here. The app
 * reaches it through its tester proxy settings: requests come in proxy form
 * ("GET http://api.example/... HTTP/1.1"). It serves the data files under stubs/server/data:
 * GET /content/v1/<path> answers the file at <path>, with the time marks in JSON and HTML files
 * worked out at the moment of the request: @EPOCH-90@ is the epoch milliseconds of 90 minutes
 * ago and @DATE+30@ the ISO-8601 time 30 minutes ahead. Other hosts get 502, unknown paths 404.
 * A CONNECT to api.example:443 is answered with TLS on the certificate the build makes for
 * api.example (target/standin/server.p12), which the test runs trust; the request inside is served
 * as any other.
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class ContentServer implements Closeable {

    public static final String HOST = "api.example";

    /** A request as the server read it. */
    public static final class Request {
        public final String method;
        public final URI uri;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, URI uri, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    /** What the server answers. */
    public static final class Response {
        final int code;
        final String contentType;
        final byte[] body;

        public Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int code, String contentType, String body) {
            return new Response(code, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers the requests whose path starts with the prefix it is routed at. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final Pattern TIME_MARK = Pattern.compile("@(EPOCH|DATE)([+-]\\d+)@");

    private final Path dataDir;
    private final ServerSocket serverSocket;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    /** Port 0 takes any free port. */
    public ContentServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        route("/content/v1/", this::serveDataFile);
        route(PaywallAuth.PATH, new PaywallAuth(this.dataDir));
        route("/push/", new PushAndChannels(this.dataDir));
        route(WeatherServer.PATH, new WeatherServer());
        route(AdServer.PATH, new AdServer(this.dataDir));
        route(AppListServer.PATH, new AppListServer(this.dataDir));
    }

    /** The data folder of the working tree, as tests and the start command run from it. */
    public static ContentServer startDefault(int port) throws IOException {
        return new ContentServer(Paths.get(System.getProperty("standin.data", "stubs/server/data")), port).start();
    }

    public void route(String pathPrefix, Handler handler) {
        routes.put(pathPrefix, handler);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Path getDataDir() {
        return dataDir;
    }

    public ContentServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket), "content-server-connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "content-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request request = read(in);
            if (request.method.equals("CONNECT")) {
                tunnel(s, request);
                return;
            }
            write(s.getOutputStream(), answer(request));
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent something that is not HTTP
        }
    }

    /**
     * Answers a CONNECT to api.example:443 with TLS on the stand-in's certificate for api.example,
     * then serves the request sent inside it.
     */
    private void tunnel(Socket socket, Request connect) throws IOException {
        OutputStream out = socket.getOutputStream();
        SSLContext tls = tlsContext();
        if (tls == null || !connect.uri.toString().equals(HOST + ":443")) {
            write(out, Response.text(502, "text/plain", "No tunnel to " + connect.uri));
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, HOST, 443, false)) {
            secure.setUseClientMode(false);
            Request request = read(new BufferedInputStream(secure.getInputStream()));
            write(secure.getOutputStream(), answer(request));
        }
    }

    private SSLContext tlsContext() {
        Path keyStoreFile = Paths.get(System.getProperty("standin.keystore", "target/standin/server.p12"));
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }

    private static Request read(InputStream in) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        byte[] body = readBody(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
        return new Request(requestLine[0], URI.create(requestLine[1]), headers, body);
    }

    private Response answer(Request request) throws IOException {
        try {
            return respond(request);
        } catch (RuntimeException e) {
            return Response.text(500, "text/plain", String.valueOf(e));
        }
    }

    private Response respond(Request request) throws IOException {
        String host = request.uri.getHost() != null ? request.uri.getHost() : request.headers.getOrDefault("host", HOST);
        if (!HOST.equals(host.replaceFirst(":\\d+$", ""))) {
            return Response.text(502, "text/plain", "No route to " + host);
        }
        String path = request.uri.getPath();
        // The longest matching prefix wins, so an endpoint may sit below the data files' prefix.
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? notFound(path) : routes.get(best).handle(request);
    }

    private Response serveDataFile(Request request) throws IOException {
        String path = request.uri.getPath();
        Path file = dataDir.resolve(path.substring("/content/v1/".length())).normalize();
        if (!request.method.equals("GET") || !file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            return notFound(path);
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html"
                : name.endsWith(".png") ? "image/png" : null;
        if (type == null) {
            // Only content is served; other data files (such as accounts) stay private.
            return notFound(path);
        }
        byte[] bytes = Files.readAllBytes(file);
        if (type.startsWith("image")) {
            return new Response(200, type, bytes);
        }
        return Response.text(200, type + "; charset=utf-8", withTimes(new String(bytes, StandardCharsets.UTF_8), Instant.now()));
    }

    /** Replaces each time mark with the time that many minutes from now. */
    static String withTimes(String text, Instant now) {
        Matcher mark = TIME_MARK.matcher(text);
        StringBuffer out = new StringBuffer();
        while (mark.find()) {
            Instant time = now.truncatedTo(ChronoUnit.SECONDS).plus(Long.parseLong(mark.group(2)), ChronoUnit.MINUTES);
            mark.appendReplacement(out, mark.group(1).equals("EPOCH") ? String.valueOf(time.toEpochMilli()) : time.toString());
        }
        mark.appendTail(out);
        return out.toString();
    }

    public static Response notFound(String path) {
        return Response.text(404, "text/plain", "Not found: " + path);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("Connection closed");
            }
            read += n;
        }
        return body;
    }

    private static void write(OutputStream out, Response response) throws IOException {
        String head = "HTTP/1.1 " + response.code + " " + (response.code < 400 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    /** Runs the stand-in until stopped, on the port given, else on a free one. */
    public static void main(String[] args) throws Exception {
        ContentServer server = startDefault(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Content server stand-in on 127.0.0.1:" + server.getPort() + " serving " + server.getDataDir());
        Thread.currentThread().join();
    }
}
