// Stand-in of the app's backend for development and tests: a small HTTP server (the JDK's
// com.sun.net.httpserver and Gson) on 127.0.0.1 serving the routes of the app's CreateService
// (POST, JSON or multipart) from state in memory seeded from backend-data.json, and the uploaded
// images at GET /uploads/<name>. What it cannot send (OTP SMS, push messages) goes to the outbox.
//
//   java -cp <classes>:<gson.jar> -Dbackend.port=8080 -Dbackend.data=stubs/backend-data.json backend.BackendServer
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    public static final String PORT_PROPERTY = "backend.port";
    public static final String DATA_PROPERTY = "backend.data";
    /** The app's SMS Retriever hash that ends the OTP SMS (11 characters). */
    public static final String APP_HASH_PROPERTY = "backend.appHash";
    public static final String DEFAULT_DATA = "stubs/backend-data.json";
    public static final String DEFAULT_APP_HASH = "PAPguildOTP";

    /** What would have been sent out: the OTP SMS and the push messages. */
    public final Outbox outbox = new Outbox();

    private final Api api;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private BackendServer(int port, JsonObject data) throws IOException {
        Model model = new Model();
        model.load(data);
        api = new Api(model, outbox, System.getProperty(APP_HASH_PROPERTY, DEFAULT_APP_HASH));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread t = new Thread(runnable, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts on 127.0.0.1 at the port (0 = a free one), seeded from the data file (see dataPath()). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, readData());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's ServiceGenerator takes, e.g. "http://127.0.0.1:8080/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The user's api_token (made now if the user has none yet), or null for an unknown mobile. */
    public String tokenFor(String mobile) {
        synchronized (api) {
            return api.tokenFor(mobile);
        }
    }

    /** The push token (regid) the user's device last sent, or null. */
    public String regidFor(String mobile) {
        synchronized (api) {
            return api.regidFor(mobile);
        }
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "8080"));
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on " + backend.url()
                + " (data: " + dataPath().toAbsolutePath().normalize() + ")");
    }

    // ---------------------------------------------------------------- data file

    /** The system property backend.data, else stubs/backend-data.json under the working directory. */
    static Path dataPath() {
        return Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
    }

    /** The data file; if it is not there, the resource backend-data.json on the classpath. */
    private static JsonObject readData() throws IOException {
        Path path = dataPath();
        String text;
        if (Files.isRegularFile(path)) {
            text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
                if (in == null) {
                    throw new IOException("backend data file not found: " + path.toAbsolutePath()
                            + " (set -D" + DATA_PROPERTY + "=<file>)");
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/uploads/")) {
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Model.Image image = api.image(path.substring("/uploads/".length()));
                if (image == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, image.contentType, method.equals("HEAD") ? null : image.bytes);
                }
                return;
            }
            if (path.equals("/")) {
                send(exchange, 200, "text/plain; charset=utf-8",
                        "backend stand-in of the PAP irrigation guild app\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!method.equals("POST")) {
                sendJson(exchange, 405, Api.fail(405, "POST only"));
                return;
            }
            Api.Req req;
            try {
                req = request(exchange, path.substring(1));
            } catch (RuntimeException e) {
                sendJson(exchange, 400, Api.fail(400, "bad request: " + e.getMessage()));
                return;
            }
            JsonObject answer = api.handle(req);
            if (answer == null) {
                sendJson(exchange, 404, Api.fail(404, "no such route: " + path));
            } else {
                sendJson(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, Api.fail(500, "server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private Api.Req request(HttpExchange exchange, String route) throws IOException {
        Api.Req req = new Api.Req();
        req.route = route.endsWith("/") ? route.substring(0, route.length() - 1) : route;
        String host = exchange.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            req.token = auth.substring(7).trim();
        }
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String boundary = Multipart.boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (boundary != null) {
            List<Multipart.Part> parts = Multipart.parse(bytes, boundary);
            for (Multipart.Part part : parts) {
                if ("body".equals(part.name) && part.filename == null) {
                    req.obj = object(part.text());
                } else if (part.filename != null && req.file == null) {
                    req.file = part;
                }
            }
        } else if (bytes.length > 0) {
            req.obj = object(new String(bytes, StandardCharsets.UTF_8));
        }
        // The DefaultObject's "body" field carries a JSON object as a string.
        String body = Api.str(req.obj, "body");
        if (body != null && body.trim().startsWith("{")) {
            req.body = object(body);
        }
        return req;
    }

    private static JsonObject object(String text) {
        JsonElement e = JsonParser.parseString(text);
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("a JSON object was expected");
        }
        return e.getAsJsonObject();
    }

    private void sendJson(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
