/*
 * Drives the computer-controlled players of guest matches. observeAndSchedule cancels the match's
 * queued task, bumps its generation counter and queues plan. plan either queues a reveal
 * resolution or picks one ready agent and queues runAi. runAi tries special choices first, then
 * ordinary moves or abilities, then skipping a continuation, and finally ending the turn. Every
 * queued task re-checks its generation while holding the sessions lock, so any later
 * observeAndSchedule call turns older tasks into no-ops.
 */
package com.norvelin.engine.server;

import com.norvelin.engine.ai.AiAction;
import com.norvelin.engine.ai.SnapshotAi;
import com.norvelin.engine.match.ClassicMatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Schedules AI policies for guest matches and routes their actions through the match's transitions.
final class GuestAiScheduler {
    /**
     * Delay handed to the scheduler when queueing a runAi task.
     */
    private static final long AI_QUEUE_DELAY_MS = 1L;
    private static final long TRANSITION_QUEUE_DELAY_MS = 1L;
    /**
     * Agents per match, keyed by player number; the maps are identity-based, so two equal but
     * distinct match objects are tracked separately.
     */
    private final Map<ClassicMatch, Map<Integer, Agent>> agents = new IdentityHashMap<>();
    /**
     * Holds at most one queued task per match; observeAndSchedule and remove cancel the task they
     * replace.
     */
    private final Map<ClassicMatch, DelayScheduler.Cancellable> pending = new IdentityHashMap<>();
    /**
     * Generation stamp per match. A task that captured 3 while the map now holds 4, or while the
     * entry has been removed (null), fails the equality check in scheduled and does nothing.
     */
    private final Map<ClassicMatch, Long> generations = new IdentityHashMap<>();
    private final GuestMatchSessions sessions;
    private final DelayScheduler scheduler;

    GuestAiScheduler(GuestMatchSessions sessions, DelayScheduler scheduler) { this.sessions = sessions; this.scheduler = scheduler; }
    /**
     * A second add for the same player replaces the earlier agent with a fresh SnapshotAi.
     */
    void add(ClassicMatch match, int player) { agents.computeIfAbsent(match, ignored -> new LinkedHashMap<>()).put(player, new Agent(player, new SnapshotAi(player))); }
    void remove(ClassicMatch match) { agents.remove(match); generations.remove(match); var old = pending.remove(match); if (old != null) old.cancel(); }
    void close() { for (var task : pending.values()) task.cancel(); pending.clear(); agents.clear(); generations.clear(); scheduler.close(); }

    /**
     * Reads the snapshot as player 0 only to test for a running reveal.
     */
    void observeAndSchedule(ClassicMatch match) {
        var controlled = agents.get(match); var initial = match.snapshot(0, System.currentTimeMillis());
        // A match with no agents is still scheduled while a reveal is running, because the reveal
        // has to be resolved by a queued task.
        if ((controlled == null || controlled.isEmpty()) && initial.get("reveal") == null) return;
        var old = pending.remove(match); if (old != null) old.cancel();
        // merge starts an absent entry at 1 and adds 1 on each later call.
        long generation = generations.merge(match, 1L, Long::sum);
        pending.put(match, scheduler.schedule(() -> boundary("plan", match, generation, () -> scheduled(match, generation, () -> plan(match, generation))), TRANSITION_QUEUE_DELAY_MS));
    }

    private void plan(ClassicMatch match, long generation) {
        var controlled = agents.get(match); long now = System.currentTimeMillis();
        Map<String, Object> initial = match.snapshot(0, now);
        @SuppressWarnings("unchecked") Map<String, Object> reveal = (Map<String, Object>) initial.get("reveal");
        if (reveal != null) {
            // Agents observe the reveal state so their policies stay current while no turn can be
            // taken.
            if (controlled != null) for (var agent : controlled.values()) agent.policy.observe(match.snapshot(agent.player, now));
            // The expected end time is passed to resolveReveal. When the match refuses to resolve,
            // resolveReveal replans, and the next plan queues another attempt. This repeats every
            // cycle until the match accepts.
            long expected = ((Number) reveal.get("endsAt")).longValue();
            pending.put(match, scheduler.schedule(() -> boundary("reveal", match, generation, () -> scheduled(match, generation, () -> resolveReveal(match, expected))), TRANSITION_QUEUE_DELAY_MS));
            return;
        }
        if (controlled == null || controlled.isEmpty()) return;
        var ready = new ArrayList<Candidate>();
        for (var agent : controlled.values()) {
            var snapshot = match.snapshot(agent.player, now); agent.policy.observe(snapshot);
            // A finished match drops its agents and generation and queues nothing more. Its
            // pending entry was already removed by scheduled.
            if ("finished".equals(snapshot.get("status"))) { agents.remove(match); generations.remove(match); return; }
            if (!"active".equals(snapshot.get("status")) || Boolean.TRUE.equals(snapshot.get("paused"))) continue;
            boolean special = hasSpecial(snapshot, agent.player);
            // Precedence makes this special || (canAct && !inputLocked), so a pending special
            // choice qualifies even when the player cannot act or input is locked.
            if (special || Boolean.TRUE.equals(snapshot.get("canAct")) && !Boolean.TRUE.equals(snapshot.get("inputLocked"))) ready.add(new Candidate(agent, special));
        }
        if (ready.isEmpty()) return;
        // Players with a pending special choice go first, then the lowest player number.
        var agent = ready.stream().min(Comparator.comparing(Candidate::special).reversed().thenComparing(candidate -> candidate.agent.player)).orElseThrow().agent;
        pending.put(match, scheduler.schedule(() -> boundary("ai", match, generation, () -> scheduled(match, generation, () -> runAi(match, agent))), AI_QUEUE_DELAY_MS));
    }

    /**
     * Dropping the pending entry before running means an observeAndSchedule call made inside the
     * action does not cancel the task that is currently running.
     */
    private void scheduled(ClassicMatch match, long generation, Runnable action) {
        synchronized (sessions) {
            if (!Long.valueOf(generation).equals(generations.get(match))) return;
            pending.remove(match);
            action.run();
        }
    }

    /**
     * The lock is reentrant, so taking it again inside scheduled is harmless. Transition records
     * are always filed under player 1.
     */
    private void resolveReveal(ClassicMatch match, long expected) {
        synchronized (sessions) {
            var now = System.currentTimeMillis();
            if (match.resolveReveal(expected, now)) {
                sessions.record(match, "/api/finish-transition", 1, Map.of("expectedEndsAt", expected), now);
                sessions.broadcast(match);
            } else observeAndSchedule(match);
        }
    }

    /**
     * The timer starts before the lock is taken, so the reported time includes waiting for the
     * sessions monitor.
     */
    private void runAi(ClassicMatch match, Agent agent) {
        var started = System.nanoTime();
        synchronized (sessions) {
            var snapshot = match.snapshot(agent.player, System.currentTimeMillis());
            // State may have changed between plan and this run, so the same readiness checks are
            // repeated against a fresh snapshot.
            if (!"active".equals(snapshot.get("status")) || Boolean.TRUE.equals(snapshot.get("paused")) || snapshot.get("reveal") != null) return;
            var policy = agent.policy; policy.observe(snapshot);
            boolean acted = special(sessions, match, agent.player, policy, snapshot);
            if (!acted && Boolean.TRUE.equals(snapshot.get("canAct")) && !Boolean.TRUE.equals(snapshot.get("inputLocked"))) acted = ordinary(sessions, match, agent.player, policy, snapshot);
            // If nothing was applied, the match is replanned so that it does not stall.
            if (acted) sessions.broadcast(match); else observeAndSchedule(match);
        }
        var elapsed = (System.nanoTime() - started) / 1_000_000L;
        if (elapsed > 500L) System.err.println("java_ai_slow milliseconds=" + elapsed);
    }

    /**
     * Tries, in order, a city penalty, a wheat placement, a purchased-unit placement and a
     * purchase. The first option the match accepts is recorded and wins. A rejection is logged and
     * falls through to the next option.
     */
    private static boolean special(GuestMatchSessions sessions, ClassicMatch match, int player, SnapshotAi policy, Map<String, Object> snapshot) {
        var penalty = policy.cityPenaltyTarget(snapshot);
        if (penalty != null) try { long now = System.currentTimeMillis(); match.chooseCityPenalty(player, penalty, now); sessions.record(match, "/api/city-penalty", player, Map.of("pieceId", penalty), now); return true; } catch (IllegalArgumentException rejected) { expectedRejection("city-penalty", player, rejected); }
        var wheat = policy.placement(snapshot, "wheatPlacement"); if (wheat != null) try { match.placeWheat(player, wheat.q(), wheat.r()); sessions.record(match, "/api/place-wheat", player, Map.of("q", wheat.q(), "r", wheat.r()), System.currentTimeMillis()); return true; } catch (IllegalArgumentException rejected) { expectedRejection("wheat-placement", player, rejected); }
        var purchase = policy.placement(snapshot, "purchasePlacement"); if (purchase != null) try { long now = System.currentTimeMillis(); match.placePurchasedUnit(player, purchase.q(), purchase.r(), now); sessions.record(match, "/api/place-purchase", player, Map.of("q", purchase.q(), "r", purchase.r()), now); return true; } catch (IllegalArgumentException rejected) { expectedRejection("purchase-placement", player, rejected); }
        var buy = policy.purchase(snapshot);
        if (buy != null) try { match.buyUnits(player, buy.kind(), buy.count()); sessions.record(match, "/api/buy", player, Map.of("kind", buy.kind(), "quantity", buy.count()), System.currentTimeMillis()); return true; } catch (IllegalArgumentException rejected) { expectedRejection("purchase", player, rejected); }
        return false;
    }

    /**
     * Returns true unless endByPlayer throws, because ending the turn is the last resort.
     */
    private static boolean ordinary(GuestMatchSessions sessions, ClassicMatch match, int player, SnapshotAi policy, Map<String, Object> snapshot) {
        var tried = new HashSet<AiAction>();
        // Each proposed action is remembered so that identical fallbacks, compared by AiAction
        // equality, are not submitted twice.
        for (var action : policy.iterActions(snapshot)) { tried.add(action); if (tryAction(sessions, match, player, action)) return true; }
        for (var action : policy.fallbackActions(snapshot)) if (tried.add(action) && tryAction(sessions, match, player, action)) return true;
        if (snapshot.get("continuationPiece") != null) try { long now = System.currentTimeMillis(); match.skipContinuation(player, now); sessions.record(match, "/api/skip", player, Map.of(), now); return true; } catch (IllegalArgumentException rejected) { expectedRejection("skip-continuation", player, rejected); }
        match.endByPlayer(player); sessions.record(match, "/api/ai-end", player, Map.of(), System.currentTimeMillis()); return true;
    }

    /**
     * A kind of "ability" goes to useAbility; every other kind is treated as a move. A rejection
     * returns false without logging, so the caller moves on to the next proposal.
     */
    private static boolean tryAction(GuestMatchSessions sessions, ClassicMatch match, int player, AiAction action) {
        try {
            long now = System.currentTimeMillis();
            if ("ability".equals(action.kind())) match.useAbility(player, action.pieceId(), action.targetId(), action.q(), action.r(), action.sourceQ(), action.sourceR(), now);
            else match.move(player, action.pieceId(), action.q(), action.r(), now);
            sessions.record(match, "ability".equals(action.kind()) ? "/api/ability" : "/api/move", player, payload(action), now);
            return true;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * pieceId is always written; the optional fields are written only when non-null. The linked
     * map keeps the recorded payload in a fixed key order.
     */
    private static Map<String, Object> payload(AiAction action) {
        var payload = new LinkedHashMap<String, Object>(); payload.put("pieceId", action.pieceId());
        if (action.targetId() != null) payload.put("targetId", action.targetId()); if (action.q() != null) payload.put("q", action.q()); if (action.r() != null) payload.put("r", action.r());
        if (action.sourceQ() != null) payload.put("sourceQ", action.sourceQ()); if (action.sourceR() != null) payload.put("sourceR", action.sourceR()); return payload;
    }

    /**
     * Catches a RuntimeException from a queued task, logs it, and replans under the lock. If the
     * generation has moved on, a newer task already owns the match, so nothing is done. A failure
     * during replanning is only logged.
     */
    private void boundary(String operation, ClassicMatch match, long generation, Runnable action) {
        try { action.run(); } catch (RuntimeException failure) {
            System.err.println("java_background_failed operation=" + operation + " matchIdentity=" + System.identityHashCode(match));
            failure.printStackTrace(System.err);
            synchronized (sessions) { if (!Long.valueOf(generation).equals(generations.get(match))) return; pending.remove(match); try { observeAndSchedule(match); } catch (RuntimeException recovery) { System.err.println("java_background_recovery_failed operation=" + operation + " matchIdentity=" + System.identityHashCode(match)); recovery.printStackTrace(System.err); } }
        }
    }
    /**
     * A special choice belongs to the player when the entry is a map whose owner field equals the
     * player as an Integer. For cityPenalty that field is "chooser"; for the placement entries it
     * is "player".
     */
    private static boolean hasSpecial(Map<String, Object> snapshot, int player) { for (String key : List.of("cityPenalty", "wheatPlacement", "purchasePlacement")) { Object value = snapshot.get(key); if (value instanceof Map<?, ?> data && Integer.valueOf(player).equals(data.get(key.equals("cityPenalty") ? "chooser" : "player"))) return true; } return false; }
    private static void expectedRejection(String operation, int player, IllegalArgumentException rejected) { System.err.println("java_ai_proposal_rejected operation=" + operation + " player=" + player + " error=" + rejected.getMessage()); }
    /**
     * Pairs a ready agent with whether it has a special choice, for the ordering in plan.
     */
    private record Candidate(Agent agent, boolean special) {}
    private record Agent(int player, SnapshotAi policy) {}
}
