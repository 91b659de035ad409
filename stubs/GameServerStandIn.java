/*
 * Stand-in for NorveLin's online game server, which is not part of this project. It answers, on a
 * loopback port, the routes that AndroidOnlineGame calls: the game routes through the project's own
 * LocalGameRuntime, /api/events as server-sent events, and /api/account/... from an in-memory store.
 *
 * Start it from the project's root after a build:
 *     java -cp target/classes stubs/GameServerStandIn.java [PORT]
 * It prints "listening PORT" (PORT 0 or none picks a free port) and runs until stopped.
 */

import com.norvelin.engine.server.LocalGameRuntime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServerStandIn {
    private static final LocalGameRuntime GAME = new LocalGameRuntime();
    /** Account name to password, and session to account name. */
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    public static void main(String[] arguments) throws IOException {
        int port = arguments.length > 0 ? Integer.parseInt(arguments[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", GameServerStandIn::handle);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = exchange.getRequestMethod().equals("POST")
            ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
        System.out.println(exchange.getRequestMethod() + " " + route + (body == null ? "" : " " + body));
        try (exchange) {
            if (route.equals("/api/events")) {
                events(exchange, route + "?" + query);
            } else if (route.startsWith("/api/account/")) {
                account(exchange, route, body);
            } else {
                envelope(exchange, GAME.request(query == null ? route : route + "?" + query, body));
            }
        }
    }

    /** Sends the watched seat's state, again whenever its revision changes, and a comment every second. */
    private static void events(HttpExchange exchange, String route) throws IOException {
        String stateRoute = route.replace("/api/events", "/api/state");
        String answer = GAME.request(stateRoute, null);
        if (!answer.contains("\"status\":200")) {
            envelope(exchange, answer);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream output = exchange.getResponseBody();
        String sentRevision = null;
        for (long quiet = 0; ; quiet += 100, answer = GAME.request(stateRoute, null)) {
            String state = data(answer);
            state = state.substring(state.indexOf(':') + 1, state.length() - 1);
            if (!revision(state).equals(sentRevision)) {
                output.write(("event: state\ndata: " + state + "\n\n").getBytes(StandardCharsets.UTF_8));
                sentRevision = revision(state);
                quiet = 0;
            } else if (quiet >= 1_000) {
                output.write(": still here\n\n".getBytes(StandardCharsets.UTF_8));
                quiet = 0;
            }
            output.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
                return;
            }
        }
    }

    /** create and login open a session; profile, logout and the other account routes need one. */
    private static void account(HttpExchange exchange, String route, String body) throws IOException {
        String name = field(body, "name");
        String password = field(body, "password");
        String account = SESSIONS.get(String.valueOf(field(body, "session")));
        if (route.equals("/api/account/create") || route.equals("/api/account/login")) {
            boolean create = route.endsWith("create");
            if (name == null || password == null || name.isBlank()) {
                send(exchange, 400, error("Choose a name and a password."));
                return;
            }
            if (create ? PASSWORDS.putIfAbsent(name, password) != null : !password.equals(PASSWORDS.get(name))) {
                send(exchange, create ? 409 : 401, error(create ? "That name is taken." : "Name or password is wrong."));
                return;
            }
            String session = UUID.randomUUID().toString();
            SESSIONS.put(session, name);
            send(exchange, 200, "{\"session\":\"" + session + "\",\"account\":{\"name\":\"" + name + "\"}}");
        } else if (account == null) {
            send(exchange, 401, error("Log in first."));
        } else if (route.equals("/api/account/logout")) {
            SESSIONS.remove(field(body, "session"));
            send(exchange, 200, "{\"loggedOut\":true}");
        } else {
            send(exchange, 200, "{\"account\":{\"name\":\"" + account + "\"}}");
        }
    }

    /** Answers with the runtime's status and its data object as the body. */
    private static void envelope(HttpExchange exchange, String envelope) throws IOException {
        Matcher status = Pattern.compile("\"status\":(\\d+)[,}]").matcher(envelope);
        send(exchange, status.find() ? Integer.parseInt(status.group(1)) : 500, data(envelope));
    }

    /** The data object of a {"status":N,"data":{...}} envelope, in either key order. */
    private static String data(String envelope) {
        return envelope.startsWith("{\"data\":")
            ? envelope.substring(8, envelope.lastIndexOf(",\"status\":"))
            : envelope.substring(envelope.indexOf(",\"data\":") + 8, envelope.length() - 1);
    }

    private static String revision(String state) {
        Matcher revision = Pattern.compile("\"revision\":(\\d+)").matcher(state);
        return revision.find() ? revision.group(1) : "";
    }

    private static String field(String body, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body == null ? "" : body);
        return value.find() ? value.group(1) : null;
    }

    private static String error(String message) {
        return "{\"error\":\"" + message + "\"}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
