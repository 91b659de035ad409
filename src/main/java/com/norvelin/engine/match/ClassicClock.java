/*
 * Tracks each player's remaining time by player index and, on every sync, charges the time since
 * startedAt to every player runningPlayers reports, eliminating any that reach zero. A null
 * startedAt means nobody is charged. actionAt holds the moment of the last start, sync or resume,
 * so turnEnded and playerEliminated restart charging from the last action rather than from the
 * call itself. generation changes whenever charging restarts or stops.
 */
package com.norvelin.engine.match;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Owns per-player clocks and the turn-end increment. */
final class ClassicClock {
    private static final long INCREMENT_MS = 5_000L;

    private final boolean enabled;
    private final long initialMs;
    private final List<Long> remaining = new ArrayList<>();
    private Long startedAt;
    private long actionAt;
    private int generation;

    /**
     * The one-minute minimum is enforced even when the clock is disabled.
     */
    ClassicClock(boolean enabled, int seconds) {
        if (seconds < 60) {
            throw new IllegalArgumentException("Timed games need at least one minute per player.");
        }
        this.enabled = enabled;
        this.initialMs = seconds * 1_000L;
    }

    void addPlayer() {
        remaining.add(initialMs);
    }

    void removeWaitingPlayer(int player) {
        // Removes by index, so later players' entries shift down by one.
        remaining.remove(player);
    }

    void start(long nowMs) {
        actionAt = nowMs;
        if (enabled) {
            startedAt = nowMs;
            generation++;
        }
    }

    void sync(ClassicMatch match, long nowMs) {
        // actionAt is recorded even when nothing is charged, keeping later restarts anchored to
        // the latest action.
        actionAt = nowMs;
        if (!enabled || match.pause().paused() || !match.status().equals("active") || startedAt == null) {
            return;
        }
        // Elapsed time is clamped at zero if nowMs runs behind startedAt. In concurrent rounds
        // every running player is charged the same span; 3000 ms left and 5000 ms elapsed leaves 0
        // and eliminates the player.
        long elapsed = Math.max(0, nowMs - startedAt);
        List<Integer> running = runningPlayers(match);
        for (int player : running) {
            remaining.set(player, Math.max(0, remaining.get(player) - elapsed));
        }
        startedAt = nowMs;
        List<Integer> timedOut = running.stream()
                .filter(player -> remaining.get(player) == 0)
                .toList();
        if (timedOut.isEmpty()) {
            return;
        }
        // The tie test runs before elimination changes the active set; when every active player
        // times out together the winner is cleared and the match is a draw.
        boolean tied = timedOut.containsAll(ClassicConcurrentTurns.activePlayers(match));
        boolean eliminatedActor = match.concurrentRounds().actor() != null
                && timedOut.contains(match.concurrentRounds().actor());
        for (int player : timedOut) {
            match.lifecycle().eliminate(match, player);
        }
        if (tied) {
            match.winner = null;
            match.setDraw(true);
        }
        if (!match.concurrent() || eliminatedActor) {
            ClassicMatchEnding.clearPending(match);
        }
        if (match.concurrent() && match.status().equals("active")) {
            ClassicConcurrentTurns.advance(match);
        }
        // Charging resumes from now only if the match is still active.
        startedAt = match.status().equals("active") ? nowMs : null;
        String names = String.join(", ", timedOut.stream()
                .map(player -> match.players().get(player).name())
                .toList());
        match.setLastAction(names + " ran out of time and was eliminated."
                + (match.draw() ? " The match is a draw." : "")
                + (match.winner() != null ? " "
                        + match.players().get(match.winner()).name() + " wins." : ""));
        match.advanceRevision();
    }

    void turnEnded(ClassicMatch match, int player) {
        if (!enabled || !match.status().equals("active")) {
            return;
        }
        // Adds five seconds, so 42000 ms becomes 47000 ms, and charging restarts from the last
        // action so the gap before this call is not charged.
        remaining.set(player, remaining.get(player) + INCREMENT_MS);
        startedAt = actionAt;
        generation++;
    }

    void playerEliminated(ClassicMatch match) {
        if (!enabled) {
            return;
        }
        // After an elimination, charging restarts from the last action only while the match is
        // active and unpaused.
        startedAt = match.status().equals("active") && !match.pause().paused()
                ? actionAt : null;
        generation++;
    }

    void pause() {
        startedAt = null;
        generation++;
    }

    void resume(long nowMs) {
        actionAt = nowMs;
        startedAt = enabled ? nowMs : null;
        generation++;
    }

    int generation() {
        return generation;
    }

    Map<String, Object> snapshot(ClassicMatch match) {
        List<Integer> active = runningPlayers(match);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("enabled", enabled);
        value.put("remainingMs", List.copyOf(remaining));
        // activePlayer is set only when exactly one player is on the clock.
        value.put("activePlayer", active.size() == 1 ? active.get(0) : null);
        value.put("activePlayers", active);
        value.put("incrementMs", INCREMENT_MS);
        return value;
    }

    int timerMinutes() {
        // Integer division drops partial minutes, so 90 seconds reports 1.
        return enabled ? (int) (initialMs / 60_000) : 0;
    }

    /**
     * Sequential games charge only the current turn. Concurrent games charge nobody during
     * reveals, city penalties or wheat placement, charge the acting player alone while one is set,
     * and otherwise charge every active player not yet done this round, in ascending order.
     */
    private List<Integer> runningPlayers(ClassicMatch match) {
        if (!enabled || match.pause().paused() || !match.status().equals("active")) {
            return List.of();
        }
        if (!match.concurrent()) {
            return List.of(match.turn());
        }
        if (match.hasPendingReveal() || match.cityPenalties().active()
                || match.wheatPlacements().pending()) {
            return List.of();
        }
        Set<Integer> active = ClassicConcurrentTurns.activePlayers(match);
        Integer actor = match.concurrentRounds().actor();
        if (actor != null) {
            return active.contains(actor) ? List.of(actor) : List.of();
        }
        return active.stream()
                .filter(player -> !match.concurrentRounds().completed().contains(player))
                .sorted()
                .toList();
    }
}
