/*
 * Records one named player's match as its seat setup plus an ordered log of API actions, so the
 * match can be saved, restored and rebuilt by replaying it. A journal is built by the constructor
 * or by fromSaved, grows through append and addAi, and is written back out by export under the
 * same keys that fromSaved reads. replay creates a fresh ClassicMatch, seats the named player and
 * then aiCount AI players, and feeds every logged action through apply in the order it was
 * recorded. The mutable state is the action list and aiCount, and marker condenses both, together
 * with the ids, into one string.
 */
package com.norvelin.engine.server;

import com.norvelin.engine.match.ClassicMatch;
import com.norvelin.engine.match.StartingTechnologies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GuestActionJournal {
    /**
     * Written by export. fromSaved also accepts older bodies: version 1 has no playerLimit,
     * concurrent or aiCount, and versions below 3 have no backupColor, backMaterial, enemyColor or
     * enemyMaterial.
     */
    private static final int FORMAT_VERSION = 3;
    private final String gameId;
    private final String token;
    private final String name;
    private final String color;
    private final String backupColor;
    private final String title;
    private final String backMaterial;
    private final String enemyColor;
    private final String enemyMaterial;
    private final List<String> loadout;
    private final Map<String, Integer> inventory;
    private final int playerLimit;
    private final boolean concurrent;
    /**
     * Each entry holds path, player, payload and now. Order matters because replay applies the
     * entries one after another.
     */
    private final List<Map<String, Object>> actions = new ArrayList<>();
    /**
     * Not final because addAi raises it. It stays below playerLimit so that a seat always remains
     * for the named player.
     */
    private int aiCount;

    GuestActionJournal(
            String gameId,
            String token,
            String name,
            String color,
            String backupColor,
            String title,
            String backMaterial,
            String enemyColor,
            String enemyMaterial,
            List<String> loadout,
            Map<String, Integer> inventory,
            int playerLimit,
            boolean concurrent
    ) {
        this.gameId = gameId;
        this.token = token;
        this.name = name;
        this.color = color;
        this.backupColor = backupColor;
        this.title = title;
        this.backMaterial = backMaterial;
        this.enemyColor = enemyColor;
        this.enemyMaterial = enemyMaterial;
        // Copied so that later changes to the caller's list or map do not alter the setup used by
        // replay.
        this.loadout = new ArrayList<>(loadout);
        this.inventory = new LinkedHashMap<>(inventory);
        this.playerLimit = playerLimit;
        this.concurrent = concurrent;
    }

    static GuestActionJournal fromSaved(Map<String, Object> body) {
        // A missing version counts as 1. For example, a version 1 body yields playerLimit 2,
        // aiCount 1, concurrent false, backMaterial "plastic" and empty backup and enemy strings.
        int version = body.get("version") == null ? 1 : (int) number(body, "version");
        int savedPlayerLimit = version >= 2 ? (int) number(body, "playerLimit") : 2;
        GuestActionJournal journal = new GuestActionJournal(
                string(body, "gameId"),
                string(body, "token"),
                string(body, "name"),
                string(body, "color"),
                version >= 3 ? string(body, "backupColor") : "",
                string(body, "title"),
                version >= 3 ? string(body, "backMaterial") : "plastic",
                version >= 3 ? string(body, "enemyColor") : "",
                version >= 3 ? string(body, "enemyMaterial") : "",
                loadout(body),
                inventory(body),
                savedPlayerLimit,
                version >= 2 && bool(body, "concurrent")
        );
        journal.aiCount = version >= 2 ? (int) number(body, "aiCount") : 1;
        // The limit must be 2, 4 or 7, and aiCount must run from 0 to limit minus 1. With a limit
        // of 4, for example, 0 to 3 AIs are accepted.
        if (!Set.of(2, 4, 7).contains(savedPlayerLimit)
                || journal.aiCount < 0
                || journal.aiCount >= savedPlayerLimit) {
            throw new IllegalArgumentException("Saved match seats are invalid.");
        }
        Object savedActions = body.get("actions");
        // A list longer than 20,000 entries is rejected outright, before any entry is read.
        if (!(savedActions instanceof List<?> rawActions) || rawActions.size() > 20_000) {
            throw new IllegalArgumentException("Saved match action list is invalid.");
        }
        for (Object item : rawActions) {
            if (!(item instanceof Map<?, ?> rawAction)) {
                throw new IllegalArgumentException("Saved match action is invalid.");
            }
            // Rebuilt so that every key is a String, and a non-string key fails the load. Values
            // are not checked here; apply checks them when the match is replayed.
            Map<String, Object> action = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : rawAction.entrySet()) {
                if (!(entry.getKey() instanceof String key)) {
                    throw new IllegalArgumentException("Saved match action key is invalid.");
                }
                action.put(key, entry.getValue());
            }
            journal.actions.add(action);
        }
        return journal;
    }

    /**
     * The payload is copied so that later changes to the request body cannot alter the logged
     * action.
     */
    void append(String path, int player, Map<String, Object> body, long now) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("path", path);
        action.put("player", player);
        action.put("payload", new LinkedHashMap<>(body));
        action.put("now", now);
        actions.add(action);
    }

    Map<String, Object> export() {
        Map<String, Object> body = new LinkedHashMap<>();
        // Numbers are stored as long. number() accepts any Number except Double, so an exported
        // map can be fed straight back into fromSaved.
        body.put("version", (long) FORMAT_VERSION);
        body.put("gameId", gameId);
        body.put("token", token);
        body.put("name", name);
        body.put("color", color);
        body.put("backupColor", backupColor);
        body.put("title", title);
        body.put("backMaterial", backMaterial);
        body.put("enemyColor", enemyColor);
        body.put("enemyMaterial", enemyMaterial);
        body.put("loadout", loadout);
        body.put("inventory", inventory);
        body.put("playerLimit", (long) playerLimit);
        body.put("concurrent", concurrent);
        body.put("aiCount", (long) aiCount);
        // List.copyOf fixes the list as it is now, but the action maps inside it are the journal's
        // own objects, not copies.
        body.put("actions", List.copyOf(actions));
        return body;
    }

    /**
     * Returns the internal map itself, so changes to it show up in export and replay.
     */
    Map<String, Integer> inventory() {
        return inventory;
    }

    String backMaterial() {
        return backMaterial;
    }

    String enemyColor() {
        return enemyColor;
    }

    String enemyMaterial() {
        return enemyMaterial;
    }

    String token() {
        return token;
    }

    int aiCount() {
        return aiCount;
    }

    void addAi(int count) {
        // For example, with playerLimit 4 and aiCount 2, addAi(1) gives 3, but addAi(2) throws
        // because 4 >= 4. Zero or negative counts are also rejected.
        if (count <= 0 || aiCount + count >= playerLimit) {
            throw new IllegalArgumentException("Saved AI seat count is invalid.");
        }
        aiCount += count;
    }

    /**
     * The result changes whenever an AI is added or an action is appended. For example, it reads
     * "g:t:1:5" for one AI and five actions.
     */
    String marker() {
        return gameId + ":" + token + ":" + aiCount + ":" + actions.size();
    }

    ClassicMatch replay() {
        ClassicMatch replayed = new ClassicMatch(
                gameId,
                playerLimit,
                false,
                concurrent,
                false,
                StartingTechnologies.LOADOUT_MODE
        );
        replayed.addPlayer(name, color, backupColor, title, false, loadout, inventory);
        // The AIs are seated after the named player, and only the first AI gets enemyColor.
        for (int index = 0; index < aiCount; index++) {
            replayed.addPlayer("", index == 0 ? enemyColor : "", "", "", true);
        }
        // Each action carries its own recorded now value, so replay uses the stored timing rather
        // than the current clock. A bad action throws and stops the whole replay.
        for (Map<String, Object> action : actions) {
            apply(replayed, action);
        }
        return replayed;
    }

    /**
     * Checks the payload, copies it into a map with String keys, then dispatches on the recorded
     * path. An unknown path throws.
     */
    private static void apply(ClassicMatch match, Map<String, Object> action) {
        String path = string(action, "path");
        int player = (int) number(action, "player");
        long now = number(action, "now");
        Object payload = action.get("payload");
        if (!(payload instanceof Map<?, ?> rawBody)) {
            throw new IllegalArgumentException("Saved match payload is invalid.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : rawBody.entrySet()) {
            if (!(entry.getKey() instanceof String key)) {
                throw new IllegalArgumentException("Saved match payload key is invalid.");
            }
            body.put(key, entry.getValue());
        }
        switch (path) {
            // q and r are required here, and the long values from number() are cast down to int.
            case "/api/move" -> match.move(player, string(body, "pieceId"), (int) number(body, "q"), (int) number(body, "r"), now);
            case "/api/ability" -> match.useAbility(
                    player,
                    string(body, "pieceId"),
                    optionalString(body, "targetId"),
                    optionalInt(body, "q"),
                    optionalInt(body, "r"),
                    optionalInt(body, "sourceQ"),
                    optionalInt(body, "sourceR"),
                    now
            );
            case "/api/skip" -> match.skipContinuation(player, now);
            // expectedEndsAt may be absent, in which case null is passed on.
            case "/api/finish-transition" -> match.resolveReveal(optionalLong(body, "expectedEndsAt"), now);
            case "/api/city-penalty" -> match.chooseCityPenalty(player, string(body, "pieceId"), now);
            case "/api/place-wheat" -> match.placeWheat(player, (int) number(body, "q"), (int) number(body, "r"));
            case "/api/buy" -> match.buyUnits(player, string(body, "kind"), (int) number(body, "quantity"));
            case "/api/place-purchase" -> match.placePurchasedUnit(player, (int) number(body, "q"), (int) number(body, "r"), now);
            case "/api/remove-terrain" -> match.removeTerrain(player, string(body, "pieceId"), (int) number(body, "q"), (int) number(body, "r"), now);
            case "/api/forest-mix" -> match.mixNearForest(player, optionalString(body, "sourceId"), optionalString(body, "targetId"));
            case "/api/pause-match" -> {
                // A recorded pause changes nothing in the replayed match.
            }
            // No payload fields are read for this path, only the player.
            case "/api/ai-end" -> match.endByPlayer(player);
            default -> throw new IllegalArgumentException("Saved match action path is invalid: " + path);
        }
    }

    private static String string(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof String text)) {
            throw new IllegalArgumentException("Saved match " + key + " is invalid.");
        }
        return text;
    }

    private static String optionalString(Map<String, Object> body, String key) {
        Object value = body.get(key);
        // A missing key and an explicit null both give null. A present value that is not a String
        // still throws.
        return value == null ? null : string(body, key);
    }

    private static List<String> loadout(Map<String, Object> body) {
        Object value = body.get("loadout");
        // There must be exactly LOADOUT_SIZE entries. Null entries are kept, but any other
        // non-string value fails.
        if (!(value instanceof List<?> raw) || raw.size() != StartingTechnologies.LOADOUT_SIZE) {
            throw new IllegalArgumentException("Saved match loadout is invalid.");
        }
        List<String> result = new ArrayList<>();
        for (Object item : raw) {
            if (item != null && !(item instanceof String)) {
                throw new IllegalArgumentException("Saved match loadout is invalid.");
            }
            result.add((String) item);
        }
        return result;
    }

    private static Map<String, Integer> inventory(Map<String, Object> body) {
        Object value = body.get("inventory");
        if (!(value instanceof Map<?, ?> raw)) {
            throw new IllegalArgumentException("Saved match inventory is invalid.");
        }
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> item : raw.entrySet()) {
            // Each count must lie between 0 and Integer.MAX_VALUE. For example, -1 and 3000000000
            // both throw.
            if (!(item.getKey() instanceof String key)
                    || !(item.getValue() instanceof Number count)
                    || count.longValue() < 0 || count.longValue() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Saved match inventory is invalid.");
            }
            result.put(key, count.intValue());
        }
        return result;
    }

    private static long number(Map<String, Object> body, String key) {
        Object value = body.get(key);
        // Double is rejected, so a fractional JSON number fails. Other Number types are read
        // through longValue.
        if (!(value instanceof Number number) || value instanceof Double) {
            throw new IllegalArgumentException("Saved match " + key + " is invalid.");
        }
        return number.longValue();
    }

    private static boolean bool(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof Boolean result)) {
            throw new IllegalArgumentException("Saved match " + key + " is invalid.");
        }
        return result;
    }

    private static Long optionalLong(Map<String, Object> body, String key) {
        // Both an absent key and an explicit null give null. Otherwise the same rules as number()
        // apply.
        return body.get(key) == null ? null : number(body, key);
    }

    private static Integer optionalInt(Map<String, Object> body, String key) {
        // Works like optionalLong, except that the long is narrowed to int by the cast.
        return body.get(key) == null ? null : (int) number(body, key);
    }
}
