/*
 * Puts a durable GuestMatchSessions and a GuestGameApi behind one string-in, string-out request
 * call. Each reply is a JSON envelope with a status and data: 400 for IllegalArgumentException,
 * 404 for an unsupported route, 500 for any other runtime failure. The optional listener receives
 * the journal owner's state as JSON after each broadcast, and journals are exported and restored
 * as JSON text.
 */
package com.norvelin.engine.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

/** Runs a local match and answers its JSON requests. */
public final class LocalGameRuntime implements AutoCloseable {
    private final GuestMatchSessions sessions;
    private final GuestGameApi game;

    public LocalGameRuntime() {
        this(new JvmDelayScheduler(), null);
    }

    public LocalGameRuntime(
            final DelayScheduler scheduler,
            final Consumer<String> stateListener) {
        this.sessions = new GuestMatchSessions(
                true,
                stateListener == null
                        ? null : state -> stateListener.accept(JsonWriter.write(state)),
                scheduler);
        this.game = new GuestGameApi(sessions);
    }

    public String request(
            final String routeWithQuery,
            final String postJson) {
        try {
            // Too long a route (over 512 characters) or body (over 65536) is reported as a 400.
            if (routeWithQuery == null
                    || routeWithQuery.length() > 512
                    || postJson != null && postJson.length() > 65536) {
                throw new IllegalArgumentException("Request is too large.");
            }
            // Only the part before the first '?' selects the route.
            final String route = routeWithQuery.split("\\?", 2)[0];
            // State reads need no body; a missing token becomes "", which the session store
            // rejects as expired, giving a 400.
            if (route.equals("/api/state") && postJson == null) {
                return success(Map.of("state", sessions.snapshot(queryToken(routeWithQuery))));
            }
            final Map<String, Object> body =
                    postJson == null ? Collections.emptyMap() : JsonReader.object(postJson);
            if (!game.supports(route)) {
                return failure(404, "Not found.");
            }
            return success(game.post(route, body));
        } catch (final IllegalArgumentException exception) {
            return failure(400, exception.getMessage());
        } catch (final RuntimeException ignored) {
            return failure(500, "Game request failed.");
        }
    }

    public String exportJournal() {
        final Map<String, Object> journal = sessions.exportJournal();
        return journal == null ? null : JsonWriter.write(journal);
    }

    /**
     * Unlike request, failures here are not wrapped in an envelope and reach the caller as
     * exceptions.
     */
    public String restoreJournal(final String value) {
        final String token = sessions.restoreJournal(JsonReader.object(value));
        return success(Map.of("token", token, "state", sessions.snapshot(token)));
    }

    @Override
    public void close() {
        sessions.close();
    }

    /**
     * Returns the URL-decoded value of the first "token" parameter, e.g.
     * "/api/state?x=1&token=a%2Bb" gives "a+b"; a bare "token" or no match gives "".
     */
    private static String queryToken(final String routeWithQuery) {
        final int query = routeWithQuery.indexOf('?');
        if (query < 0) {
            return "";
        }
        for (final String entry : routeWithQuery.substring(query + 1).split("&")) {
            final String[] pair = entry.split("=", 2);
            if (pair[0].equals("token")) {
                return URLDecoder.decode(
                        pair.length == 2 ? pair[1] : "",
                        StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String success(final Map<String, Object> data) {
        return JsonWriter.write(Map.of("status", 200, "data", data));
    }

    /**
     * Map.of refuses null values, so an exception without a message falls back to the generic
     * text.
     */
    private static String failure(final int status, final String message) {
        return JsonWriter.write(Map.of(
                "status",
                status,
                "data",
                Map.of("error", message == null ? "Game request failed." : message)));
    }
}
