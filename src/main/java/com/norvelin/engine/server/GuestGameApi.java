/*
 * Routes guest-game POST requests by path to the shared GuestMatchSessions store. Join, AI and
 * end-match requests call the store directly. Each match action reads the token and one timestamp,
 * then hands GuestMatchSessions.act a lambda that calls the matching method on the seat's match.
 * Static helpers turn values in the request map into typed arguments and raise
 * IllegalArgumentException with a "Choose a valid <key>." message when a value is missing, has the
 * wrong type or does not fit in an int.
 */
package com.norvelin.engine.server;

import java.util.Map;
import java.util.Set;

/**
 * Handles the guest game's POST endpoints: joining, adding AI players, ending a match and
 * the in-match actions, which run through {@link GuestMatchSessions#act}. Invalid parameters
 * are rejected with an {@link IllegalArgumentException}.
 */
final class GuestGameApi {
    /** The match-action endpoints this handler serves. */
    private static final Set<String> ACTION_PATHS = Set.of(
            "/api/move", "/api/ability", "/api/skip", "/api/finish-transition",
            "/api/city-penalty", "/api/place-wheat", "/api/buy", "/api/place-purchase",
            "/api/remove-terrain", "/api/forest-mix", "/api/pause-match");

    /**
     * The handler's only instance state; every endpoint delegates to this store.
     */
    private final GuestMatchSessions sessions;

    GuestGameApi(GuestMatchSessions sessions) {
        this.sessions = sessions;
    }

    /** Whether {@code path} is a POST endpoint this handler serves. */
    boolean supports(String path) {
        // Must match the special paths checked at the top of post plus ACTION_PATHS, so a new
        // endpoint needs adding in both places.
        return path.equals("/api/join") || path.equals("/api/local-ai")
                || path.equals("/api/add-ai") || path.equals("/api/end-match")
                || ACTION_PATHS.contains(path);
    }

    /** Executes a POST action and returns the response body, or throws IllegalArgumentException. */
    Map<String, Object> post(String path, Map<String, Object> p) {
        if (path.equals("/api/join")) {
            return sessions.join(p);
        }
        if (path.equals("/api/local-ai")) {
            // Count defaults to 1 only when the key is missing; a key present with a null or
            // non-Long value reaches number and throws.
            int count = p.containsKey("count") ? number(p, "count") : 1;
            Map<String, Object> joined = sessions.join(p);
            String token = (String) joined.get("token");
            // Map.of throws NullPointerException on a null value, so join must return a non-null
            // token and addAi a non-null state here.
            return Map.of("token", token, "state", sessions.addAi(token, count));
        }
        if (path.equals("/api/add-ai")) {
            int count = p.containsKey("count") ? number(p, "count") : 1;
            return Map.of("state", sessions.addAi(required(p, "token"), count));
        }
        if (path.equals("/api/end-match")) {
            sessions.endMatch(required(p, "token"));
            return Map.of("lobby", true);
        }
        // Checked before reading the token, so an unknown path reports "Not found." rather than a
        // token error.
        if (!ACTION_PATHS.contains(path)) {
            throw new IllegalArgumentException("Not found.");
        }
        String token = required(p, "token");
        // One clock read per request is passed both to act and to the match method, so both see
        // the same instant.
        long now = System.currentTimeMillis();
        // Parameters are parsed inside each lambda, so their validation errors surface while act
        // runs the lambda, not before act is called.
        Map<String, Object> state = switch (path) {
            case "/api/move" -> sessions.act(token, path, p, now, seat -> seat.match().move(seat.player(),
                    required(p, "pieceId"), number(p, "q"), number(p, "r"), now));
            // Only pieceId is required; absent target or coordinate values reach useAbility as
            // null.
            case "/api/ability" -> sessions.act(token, path, p, now, seat -> seat.match().useAbility(seat.player(),
                    required(p, "pieceId"), optional(p, "targetId"), optionalNumber(p, "q"),
                    optionalNumber(p, "r"), optionalNumber(p, "sourceQ"), optionalNumber(p, "sourceR"), now));
            case "/api/skip" -> sessions.act(token, path, p, now,
                    seat -> seat.match().skipContinuation(seat.player(), now));
            // Unlike the other actions, this one does not pass the seat's player; it passes only
            // the optional expectedEndsAt and the time.
            case "/api/finish-transition" -> sessions.act(token, path, p, now,
                    seat -> seat.match().resolveReveal(optionalLong(p, "expectedEndsAt"), now));
            case "/api/city-penalty" -> sessions.act(token, path, p, now, seat -> seat.match()
                    .chooseCityPenalty(seat.player(), required(p, "pieceId"), now));
            case "/api/place-wheat" -> sessions.act(token, path, p, now, seat -> seat.match()
                    .placeWheat(seat.player(), number(p, "q"), number(p, "r")));
            case "/api/buy" -> sessions.act(token, path, p, now, seat -> seat.match()
                    .buyUnits(seat.player(), required(p, "kind"), number(p, "quantity")));
            case "/api/place-purchase" -> sessions.act(token, path, p, now, seat -> seat.match()
                    .placePurchasedUnit(seat.player(), number(p, "q"), number(p, "r"), now));
            case "/api/remove-terrain" -> sessions.act(token, path, p, now, seat -> seat.match()
                    .removeTerrain(seat.player(), required(p, "pieceId"), number(p, "q"), number(p, "r"), now));
            case "/api/forest-mix" -> sessions.act(token, path, p, now, seat -> seat.match().mixNearForest(
                    seat.player(), optional(p, "sourceId"), optional(p, "targetId")));
            case "/api/pause-match" -> sessions.act(token, path, p, now, seat -> seat.match().pauseAction(
                    seat.player(), required(p, "action"), now));
            // Reached only if ACTION_PATHS holds a path that has no case in this switch.
            default -> throw new IllegalArgumentException("Not found.");
        };
        return Map.of("state", state);
    }

    /** A required string parameter; rejects a missing or empty value. */
    private static String required(Map<String, Object> p, String key) {
        Object value = p.get(key);
        // Rejects a non-String value as well as an empty string, e.g. {"token": 5} gives "Choose a
        // valid token.".
        if (!(value instanceof String s) || s.isEmpty()) {
            throw new IllegalArgumentException("Choose a valid " + key + ".");
        }
        return s;
    }

    /** An optional string parameter; null when absent or empty. */
    private static String optional(Map<String, Object> p, String key) {
        Object value = p.get(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String s)) {
            throw new IllegalArgumentException("Choose a valid " + key + ".");
        }
        // An empty string is treated the same as a missing key.
        return s.isEmpty() ? null : s;
    }

    /** A required int parameter. */
    private static int number(Map<String, Object> p, String key) {
        Long value = optionalLong(p, key);
        // The range is checked before intValue, so 3000000000 (above 2147483647) is rejected
        // instead of wrapping to a negative int.
        if (value == null || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Choose a valid " + key + ".");
        }
        return value.intValue();
    }

    /** An optional int parameter; null when absent. */
    private static Integer optionalNumber(Map<String, Object> p, String key) {
        Long value = optionalLong(p, key);
        if (value == null) {
            return null;
        }
        // Same bounds as number; only an absent value is allowed through as null.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Choose a valid " + key + ".");
        }
        return value.intValue();
    }

    /** An optional long parameter; rejects a value that is not a Long. */
    private static Long optionalLong(Map<String, Object> p, String key) {
        Object value = p.get(key);
        if (value == null) {
            return null;
        }
        // The value must be a Long instance; an Integer, a Double or a numeric String such as "3"
        // all throw.
        if (!(value instanceof Long l)) {
            throw new IllegalArgumentException("Choose a valid " + key + ".");
        }
        return l;
    }
}
