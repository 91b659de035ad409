/*
 * Keeps the guest seats of local matches. A join reuses a waiting match keyed by its lobby
 * options, or creates one, and gives the player a random token that maps to a Seat. Every
 * non-static method that touches the maps or the journal fields is synchronized on the instance,
 * so they share one lock. Moves go through act, which checks an optional revision, runs the
 * caller's change, journals it for the journaled match and broadcasts fresh per-seat snapshots
 * into each seat's bounded queue. In durable mode, player 0's join starts a GuestActionJournal
 * that restoreJournal can later replay into a new match with its AI seats.
 */
package com.norvelin.engine.server;

import com.norvelin.engine.match.ClassicMatch;
import com.norvelin.engine.match.StartingTechnologies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class GuestMatchSessions {
    /**
     * Matches still open to players, keyed by lobby options so that joins asking for the same
     * limit, timing and concurrency share a table; join drops the entry once the last seat is
     * filled.
     */
    private final Map<LobbyOptions, ClassicMatch> waiting =
            new HashMap<>();
    /**
     * Maps each join token to its seat; a token missing here makes session throw "Session
     * expired".
     */
    private final Map<String, Seat> sessions = new HashMap<>();
    /**
     * Per match, the back material of each player index; snapshot uses "plastic" for any index
     * with no entry here.
     */
    private final Map<ClassicMatch, Map<Integer, String>> backMaterials =
            new HashMap<>();
    private final GuestAiScheduler aiScheduler;
    private final boolean durable;
    private final Consumer<Map<String, Object>> stateListener;
    private final Supplier<String> matchIds;
    /**
     * The single journal and its match are set and cleared together; record only appends when the
     * acting match is this exact instance.
     */
    private GuestActionJournal journal;
    private ClassicMatch journalMatch;

    GuestMatchSessions() {
        this(false, null);
    }

    GuestMatchSessions(final boolean durable) {
        this(durable, null);
    }

    GuestMatchSessions(
            final boolean durable,
            final Consumer<Map<String, Object>> stateListener) {
        // Default match ids are the first eight characters of a random UUID.
        this(
                durable,
                stateListener,
                new JvmDelayScheduler(),
                () -> UUID.randomUUID().toString().substring(0, 8));
    }

    GuestMatchSessions(
            final boolean durable,
            final Consumer<Map<String, Object>> stateListener,
            final DelayScheduler scheduler) {
        this(
                durable,
                stateListener,
                scheduler,
                () -> UUID.randomUUID().toString().substring(0, 8));
    }

    GuestMatchSessions(
            final boolean durable,
            final Consumer<Map<String, Object>> stateListener,
            final DelayScheduler scheduler,
            final Supplier<String> matchIds) {
        this.durable = durable;
        this.stateListener = stateListener;
        this.matchIds = matchIds;
        this.aiScheduler = new GuestAiScheduler(this, scheduler);
    }

    /**
     * The host is whoever lands at index 0 of a new table; later joins with equal options fill the
     * same table until it is full.
     */
    synchronized Map<String, Object> join(final Map<String, Object> body) {
        final boolean timed = booleanOption(body, "timed", true);
        final boolean concurrent = booleanOption(body, "concurrent", true);
        final int playerLimit = integerOption(body, "playerLimit", 2);
        // Any limit other than 2, 4 or 7, including a missing-but-defaulted 2 passed as 3, is
        // rejected before a match is created.
        if (!Set.of(2, 4, 7).contains(playerLimit)) {
            throw new IllegalArgumentException(
                    "NorveLin supports two-, four-, or seven-player tables.");
        }
        // Concurrency is forced off for two-player tables, so a 2-player join asking concurrent
        // true gets the key (2, timed, false) and shares a table with joins asking false.
        final LobbyOptions options = new LobbyOptions(
                playerLimit,
                timed,
                concurrent && playerLimit != 2);
        // Creates the match only when no open table has these options; the id comes from the
        // matchIds supplier.
        final ClassicMatch match = waiting.computeIfAbsent(
                options,
                ignored -> new ClassicMatch(
                        matchIds.get(),
                        options.playerLimit(),
                        options.timed(),
                        options.concurrent(),
                        false,
                        StartingTechnologies.LOADOUT_MODE));
        // Whitespace runs collapse to one space after trimming, then the name is cut to 24
        // characters, so "  Ann   Lee " becomes "Ann Lee".
        final String playerName = stringOption(body, "name", "")
                .trim()
                .replaceAll("\\s+", " ");
        final String normalizedPlayerName = playerName.substring(
                0,
                Math.min(24, playerName.length()));
        final List<String> loadout = loadoutOption(body);
        final Map<String, Integer> inventory = inventoryOption(body);
        // The player's own back defaults to plastic, while an empty enemy material means AI seats
        // later fall back to plastic.
        final String backMaterial = materialOption(body, "backMaterial", "plastic");
        final String enemyMaterial = materialOption(body, "enemyBackMaterial", "");
        final String enemyColor = stringOption(body, "enemyPreferredColor", "");
        final int player = match.addPlayer(
                normalizedPlayerName,
                stringOption(body, "color", ""),
                stringOption(body, "backupColor", ""),
                stringOption(body, "title", ""),
                false,
                loadout,
                inventory);
        // The token is a random UUID with its hyphens removed.
        final String token = UUID.randomUUID().toString().replace("-", "");
        // Each seat gets a queue of at most 32 pending states, which broadcast keeps from
        // overflowing.
        final Seat seat = new Seat(
                token,
                match,
                player,
                inventory,
                backMaterial,
                enemyColor,
                enemyMaterial,
                new ArrayBlockingQueue<>(32));
        sessions.put(token, seat);
        backMaterials.computeIfAbsent(match, ignored -> new HashMap<>())
                .put(player, backMaterial);
        // Only a durable store journals, and only when the joining player is index 0; the game id
        // is read from that player's snapshot.
        if (durable && player == 0) {
            final Map<String, Object> state = match.snapshot(0, System.currentTimeMillis());
            journal = new GuestActionJournal(
                    (String) state.get("gameId"),
                    token,
                    normalizedPlayerName,
                    stringOption(body, "color", ""),
                    stringOption(body, "backupColor", ""),
                    stringOption(body, "title", ""),
                    backMaterial,
                    enemyColor,
                    enemyMaterial,
                    loadout,
                    inventory,
                    options.playerLimit(),
                    options.concurrent());
            journalMatch = match;
        }
        // Indices are zero-based, so on a 4-player table index 3 is the last seat and the table
        // stops accepting joins.
        if (player == options.playerLimit() - 1) {
            waiting.remove(options);
        }
        broadcast(match);
        return Map.of("token", token, "state", snapshot(seat));
    }

    /**
     * Only the host may add AI, only while the match status is "waiting", and count must be
     * between 1 and the open seats.
     */
    synchronized Map<String, Object> addAi(final String token, final int count) {
        final Seat host = session(token);
        final Map<String, Object> state = snapshot(host);
        @SuppressWarnings("unchecked")
        final Map<String, Object> options =
                (Map<String, Object>) state.get("options");
        final int limit = ((Number) options.get("playerLimit")).intValue();
        @SuppressWarnings("unchecked")
        final List<Object> players = (List<Object>) state.get("players");
        final int seats = players.size();
        // For example a limit of 4 with one seated player leaves 3 open seats, so count may be 1
        // to 3.
        final int openSeats = limit - seats;
        if (count < 1 || count > openSeats
                || host.player() != 0
                || !"waiting".equals(state.get("status"))) {
            throw new IllegalArgumentException(
                    "AI seats may be added while space is open.");
        }
        for (int index = 0; index < count; index++) {
            // Only the first AI in this call gets the host's preferred enemy color; later ones
            // pass an empty color.
            final int player = host.match().addPlayer(
                    "",
                    index == 0 ? host.enemyColor() : "",
                    "",
                    "",
                    true);
            backMaterials.computeIfAbsent(
                    host.match(),
                    ignored -> new HashMap<>()).put(
                    player,
                    host.enemyMaterial().isEmpty()
                            ? "plastic" : host.enemyMaterial());
            aiScheduler.add(host.match(), player);
        }
        // The journal stores just the count, and restoreJournal assumes the AI players sit at
        // indices 1 through that count.
        if (journal != null && host.match() == journalMatch) {
            journal.addAi(count);
        }
        // The match is removed by value because its key may differ; if seats remain open it is
        // re-entered under options read back from its snapshot, e.g. limit 4, one player, count 2
        // leaves one open seat.
        waiting.values().remove(host.match());
        if (count < openSeats) {
            waiting.put(lobbyOptions(state), host.match());
        }
        broadcast(host.match());
        return snapshot(host);
    }

    synchronized Seat session(final String token) {
        final Seat session = sessions.get(token);
        if (session == null) {
            throw new IllegalArgumentException("Session expired. Join again.");
        }
        return session;
    }

    synchronized boolean hasSession(final String token) {
        return token != null && sessions.containsKey(token);
    }

    /**
     * Ends the match for this player, drops the token and any journal tied to the match, and stops
     * offering the match to joiners even if other seats remain.
     */
    synchronized void endMatch(final String token) {
        final Seat seat = session(token);
        seat.match().endByPlayer(seat.player());
        sessions.remove(token);
        if (seat.match() == journalMatch) {
            journal = null;
            journalMatch = null;
        }
        waiting.values().remove(seat.match());
        // Checked after this token is removed, so the match's AI and back materials are released
        // only once no human seat points at it.
        final boolean empty = sessions.values().stream()
                .noneMatch(other -> other.match() == seat.match());
        if (empty) {
            aiScheduler.remove(seat.match());
            backMaterials.remove(seat.match());
        } else {
            broadcast(seat.match());
        }
    }

    /**
     * Reading state by token also lets the AI scheduler look at the match, so a polling client can
     * drive pending AI turns.
     */
    synchronized Map<String, Object> snapshot(final String token) {
        final Seat seat = session(token);
        final Map<String, Object> state = snapshot(seat);
        aiScheduler.observeAndSchedule(seat.match());
        return state;
    }

    /**
     * Order matters: the revision check runs before the action so a stale client changes nothing,
     * and the journal entry is written only after the action returned without throwing.
     */
    synchronized Map<String, Object> act(
            final String token,
            final String path,
            final Map<String, Object> body,
            final long now,
            final Consumer<Seat> action) {
        final Seat seat = session(token);
        verifyDisplayedRevision(seat, body);
        action.accept(seat);
        record(seat.match(), path, seat.player(), body, now);
        broadcast(seat.match());
        return snapshot(seat);
    }

    /**
     * A missing expectedRevision skips the check; a Double such as 3.0 is rejected even when
     * whole, and other numbers are compared by long value against the seat's current revision.
     */
    private void verifyDisplayedRevision(
            final Seat seat, final Map<String, Object> body) {
        final Object expectedRevision = body.get("expectedRevision");
        if (expectedRevision == null) {
            return;
        }
        if (!(expectedRevision instanceof Number number)
                || number instanceof Double) {
            throw new IllegalArgumentException("Game revision is invalid.");
        }
        final Object current = seat.match()
                .snapshot(seat.player(), System.currentTimeMillis())
                .get("revision");
        if (number.longValue() != ((Number) current).longValue()) {
            throw new IllegalArgumentException(
                    "The board changed. Try that action again.");
        }
    }

    synchronized void record(
            final ClassicMatch match,
            final String path,
            final int player,
            final Map<String, Object> body,
            final long now) {
        if (journal != null && match == journalMatch) {
            journal.append(path, player, body, now);
        }
    }

    synchronized Map<String, Object> exportJournal() {
        return journal == null ? null : journal.export();
    }

    synchronized String journalMarker() {
        return journal == null ? null : journal.marker();
    }

    /**
     * Returns false unless the journaled match reports "finished" from player 0's view; otherwise
     * it drops the match's AI, every seat on it, its lobby entry, back materials and the journal.
     */
    synchronized boolean discardFinishedJournal() {
        if (journalMatch == null
                || !"finished".equals(
                        journalMatch.snapshot(0, System.currentTimeMillis())
                                .get("status"))) {
            return false;
        }
        aiScheduler.remove(journalMatch);
        sessions.values().removeIf(session -> session.match() == journalMatch);
        waiting.values().remove(journalMatch);
        backMaterials.remove(journalMatch);
        journal = null;
        journalMatch = null;
        return true;
    }

    synchronized void close() {
        aiScheduler.close();
    }

    /**
     * Restoring needs a durable store with no active seats; the restored token becomes seat 0 of
     * the replayed match.
     */
    synchronized String restoreJournal(final Map<String, Object> payload) {
        if (!durable || !sessions.isEmpty()) {
            throw new IllegalArgumentException("Local match is already active.");
        }
        final GuestActionJournal restored = GuestActionJournal.fromSaved(payload);
        final ClassicMatch match = restored.replay();
        final String token = restored.token();
        final Seat seat = new Seat(
                token,
                match,
                0,
                restored.inventory(),
                restored.backMaterial(),
                restored.enemyColor(),
                restored.enemyMaterial(),
                new ArrayBlockingQueue<>(32));
        sessions.put(token, seat);
        final Map<Integer, String> playerBackMaterials = new HashMap<>();
        playerBackMaterials.put(0, restored.backMaterial());
        // AI players are taken to be indices 1 through aiCount, each with the enemy material or
        // plastic when that is empty.
        for (int player = 1; player <= restored.aiCount(); player++) {
            playerBackMaterials.put(
                    player,
                    restored.enemyMaterial().isEmpty()
                            ? "plastic" : restored.enemyMaterial());
        }
        backMaterials.put(match, playerBackMaterials);
        journal = restored;
        journalMatch = match;
        // AI seats are scheduled only after the journal is set, so moves they make through record
        // are appended to the restored journal.
        for (int player = 1; player <= restored.aiCount(); player++) {
            aiScheduler.add(match, player);
        }
        // Goes through the public snapshot, which also lets the scheduler observe the match; a
        // restored match still waiting is offered to joiners again.
        final Map<String, Object> state = snapshot(token);
        if ("waiting".equals(state.get("status"))) {
            waiting.put(lobbyOptions(state), match);
        }
        broadcast(match);
        return token;
    }

    /**
     * No-move losses are resolved before every snapshot, and the match's map is copied into a
     * LinkedHashMap so the guest-only keys below can be added.
     */
    private Map<String, Object> snapshot(final Seat seat) {
        seat.match().resolveNoMoveLosses(System.currentTimeMillis());
        final Map<String, Object> state = new LinkedHashMap<>(
                seat.match().snapshot(seat.player(), System.currentTimeMillis()));
        state.put("rulesEngine", "java");
        state.put("nativeLocal", true);
        state.put("authenticated", false);
        state.put("cardInventory", seat.inventory());
        state.put("cardPrizes", Collections.emptyList());
        state.put("cardPrizeId", null);
        // The client's loadout is whatever the match reports as effective, not the list sent at
        // join.
        state.put("loadout", state.get("effectiveLoadout"));
        @SuppressWarnings("unchecked")
        final List<Object> players = (List<Object>) state.get("players");
        final int playerCount = players.size();
        final Map<Integer, String> selected = backMaterials.getOrDefault(
                seat.match(),
                Collections.emptyMap());
        final List<String> materials = new ArrayList<>();
        // One entry per seated player, e.g. three players with {0: "metal"} give ["metal",
        // "plastic", "plastic"] and metal flags [true, false, false].
        for (int player = 0; player < playerCount; player++) {
            materials.add(selected.getOrDefault(
                    player,
                    "plastic"));
        }
        state.put("playerBackMaterials", materials);
        state.put(
                "playerMetalBacks",
                materials.stream().map(material -> material.equals("metal")).toList());
        // Guests have no account ids, so this is a list of nulls, one per player.
        state.put(
                "playerAccountIds",
                new ArrayList<String>(
                        Collections.nCopies(playerCount, null)));
        return state;
    }

    /**
     * Every seat of the match gets its own snapshot; the listener receives only the journal
     * owner's state, and only after all queues are filled.
     */
    synchronized void broadcast(final ClassicMatch match) {
        Map<String, Object> journalOwnerState = null;
        for (final Seat session : sessions.values()) {
            if (session.match() == match) {
                final Map<String, Object> state = snapshot(session);
                // A full queue drops its oldest state to make room for the newest.
                if (!session.events().offer(state)) {
                    session.events().poll();
                    session.events().offer(state);
                }
                if (stateListener != null
                        && journal != null
                        && session.token().equals(journal.token())) {
                    journalOwnerState = state;
                }
            }
        }
        if (journalOwnerState != null) {
            stateListener.accept(journalOwnerState);
        }
        // After the queues are updated, the AI scheduler is handed the match so it can observe the
        // new state.
        aiScheduler.observeAndSchedule(match);
    }

    /**
     * A missing key uses the fallback; a key holding anything other than a Boolean, null included,
     * throws.
     */
    private static boolean booleanOption(
            final Map<String, Object> body,
            final String name,
            final boolean fallback) {
        final Object value = body.getOrDefault(name, fallback);
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        throw new IllegalArgumentException("Choose valid lobby options.");
    }

    /**
     * Accepts integral numbers that fit in an int; any Double, whole or not, is rejected, as is a
     * long beyond the int range.
     */
    private static int integerOption(
            final Map<String, Object> body,
            final String name,
            final int fallback) {
        final Object value = body.getOrDefault(name, fallback);
        if (value instanceof Number number
                && !(value instanceof Double)
                && number.longValue() >= Integer.MIN_VALUE
                && number.longValue() <= Integer.MAX_VALUE) {
            return number.intValue();
        }
        throw new IllegalArgumentException("Choose valid lobby options.");
    }

    /**
     * Rebuilds the waiting-map key from a snapshot's options, treating any non-true timed or
     * concurrent value as false.
     */
    private static LobbyOptions lobbyOptions(final Map<String, Object> state) {
        @SuppressWarnings("unchecked")
        final Map<String, Object> options =
                (Map<String, Object>) state.get("options");
        return new LobbyOptions(
                ((Number) options.get("playerLimit")).intValue(),
                Boolean.TRUE.equals(options.get("timed")),
                Boolean.TRUE.equals(options.get("concurrent")));
    }

    private static String stringOption(
            final Map<String, Object> body,
            final String name,
            final String fallback) {
        final Object value = body.getOrDefault(name, fallback);
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException("Choose valid lobby options.");
    }

    /**
     * An empty string passes so callers can mean "unset"; any other value must be plastic, metal,
     * wood or glass.
     */
    private static String materialOption(
            final Map<String, Object> body,
            final String name,
            final String fallback) {
        final String material = stringOption(body, name, fallback);
        if (!material.isEmpty()
                && !Set.of("plastic", "metal", "wood", "glass")
                        .contains(material)) {
            throw new IllegalArgumentException(
                    "Choose a valid unit-back material.");
        }
        return material;
    }

    /**
     * A missing loadout becomes LOADOUT_SIZE nulls; a given one must have exactly that size, and
     * null slots are kept as empty.
     */
    @SuppressWarnings("unchecked")
    private static List<String> loadoutOption(
            final Map<String, Object> body) {
        final Object raw = body.get("loadout");
        if (raw == null) {
            return Collections.nCopies(StartingTechnologies.LOADOUT_SIZE, null);
        }
        if (raw instanceof List<?> list && list.size() == StartingTechnologies.LOADOUT_SIZE) {
            final List<String> loadout = new ArrayList<>();
            for (final Object item : list) {
                if (item != null && !(item instanceof String)) {
                    throw new IllegalArgumentException(
                            "Choose a valid nine-slot loadout.");
                }
                loadout.add((String) item);
            }
            return loadout;
        }
        throw new IllegalArgumentException(
                "Choose a valid nine-slot loadout.");
    }

    /**
     * A missing inventory is an empty map; otherwise at most 256 entries, each a String key with
     * an integral count from 0 to Integer.MAX_VALUE, in the order given.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> inventoryOption(
            final Map<String, Object> body) {
        final Object raw = body.get("cardInventory");
        if (raw == null) {
            return Collections.emptyMap();
        }
        if (!(raw instanceof Map<?, ?> values) || values.size() > 256) {
            throw new IllegalArgumentException(
                    "Choose a valid card inventory.");
        }
        final Map<String, Integer> inventory = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : values.entrySet()) {
            if (!(entry.getKey() instanceof String key)
                    || !(entry.getValue() instanceof Number count)
                    || count instanceof Double
                    || count.longValue() < 0
                    || count.longValue() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "Choose a valid card inventory.");
            }
            inventory.put(key, count.intValue());
        }
        return inventory;
    }

    /**
     * Record equality over all three fields is what makes equal lobby choices share one waiting
     * match.
     */
    private record LobbyOptions(
            int playerLimit,
            boolean timed,
            boolean concurrent) {
    }

    record Seat(
            String token,
            ClassicMatch match,
            int player,
            Map<String, Integer> inventory,
            String backMaterial,
            String enemyColor,
            String enemyMaterial,
            ArrayBlockingQueue<Map<String, Object>> events) {
    }
}
