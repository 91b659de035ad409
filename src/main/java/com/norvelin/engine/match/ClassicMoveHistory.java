/*
 * Keeps a bounded log of recent unit routes, terrain changes and reveal activity so that each
 * player can see which opposing pieces acted lately. The three public record methods all pass
 * through record, which stamps an increasing id, copies the path, removes duplicate ids and drops
 * the oldest entry once more than 80 are held. For a given viewer, visible keeps only other
 * players' entries from the newest round each of them has logged, and only if that round is no
 * older than their previous round. Both snapshot and recentlyActive read through that filtered
 * view.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicMoveHistory {
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Incremented before each entry is built, so the first id is 1; trimming old entries never
     * resets it, so ids keep rising.
     */
    private int sequence;

    void recordUnitRoute(
            int player,
            int round,
            String pieceId,
            List<HexCell> path,
            String... extraIds
    ) {
        List<String> activeIds = new ArrayList<>();
        activeIds.add(pieceId);
        // Null extras are skipped; a move onto an empty hex passes null here, so only the mover is
        // listed as active.
        for (String extraId : extraIds) {
            if (extraId != null) {
                activeIds.add(extraId);
            }
        }
        record(player, round, "unit", pieceId, path, activeIds);
    }

    void recordTerrainRoute(
            int player,
            int round,
            String pieceId,
            HexCell from,
            HexCell to
    ) {
        // Terrain entries carry no pieceId field; the piece shows up only in the active ids, and
        // the path is just the two end cells.
        record(player, round, "terrain", null, List.of(from, to), List.of(pieceId));
    }

    void recordActivity(int player, int round, List<String> activeIds) {
        List<String> distinct = distinct(activeIds);
        // If nothing is left after nulls and empty ids are removed, no entry is written at all.
        if (!distinct.isEmpty()) {
            record(player, round, "activity", null, List.of(), distinct);
        }
    }

    void recordCurrentReveal(ClassicMatch match, long now) {
        // The owner is chosen by priority: the pending ability's player, else the pending reveal's
        // player, else the player making the city-penalty choice, else the owner of the guardian
        // nullifier piece.
        int owner = match.pendingAbility() != null
                ? match.pendingAbility().player()
                : match.pendingReveal() != null
                ? match.pendingReveal().player()
                : match.cityPenalties().hasChoice()
                ? match.cityPenalties().choicePlayer()
                : match.piece(match.guardianState().nullifierId()).owner();
        @SuppressWarnings("unchecked")
        Map<String, Object> reveal = (Map<String, Object>) match.snapshot(owner, now).get("reveal");
        // A snapshot with no "reveal" key records nothing.
        if (reveal != null) {
            @SuppressWarnings("unchecked")
            List<String> pieceIds = (List<String>) reveal.get("pieceIds");
            recordActivity(owner, match.rounds().get(owner), pieceIds);
        }
    }

    /**
     * Converts each visible entry into plain maps, with cells as q/r pairs, keeping log order.
     */
    List<Map<String, Object>> snapshot(ClassicMatch match, int player) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (var entry : visible(match, player)) {
            List<Map<String, Integer>> path = new ArrayList<>();
            for (HexCell cell : entry.path()) {
                path.add(Map.of("q", cell.q(), "r", cell.r()));
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", entry.id());
            item.put("player", entry.player());
            item.put("kind", entry.kind());
            item.put("pieceId", entry.pieceId());
            item.put("path", path);
            item.put("activePieceIds", entry.activeIds());
            out.add(item);
        }
        return out;
    }

    /**
     * A viewer's own pieces are never reported as recently active.
     */
    boolean recentlyActive(ClassicMatch match, ClassicPiece canonicalPiece, int viewer) {
        if (canonicalPiece.owner() == viewer) {
            return false;
        }
        List<Entry> visibleEntries = visible(match, viewer);
        for (var entry : visibleEntries) {
            if (entry.activeIds().contains(canonicalPiece.id())) {
                return true;
            }
        }
        // The last-moved round is only consulted when the owner has no visible history entries.
        boolean hiddenInVisibleRounds = visibleEntries.stream()
                .anyMatch(entry -> entry.player() == canonicalPiece.owner());
        // Example: the owner is in round 5 and has no visible entries; a piece last moved in round
        // 4 counts because 4 >= 4, but one last moved in round 3 does not.
        return !hiddenInVisibleRounds
                && canonicalPiece.lastMovedRound()
                >= match.rounds().get(canonicalPiece.owner()) - 1;
    }

    /**
     * The first pass finds each other player's newest logged round within the window of current
     * round minus one. The second pass keeps only entries from that round. Example: a player in
     * round 5 with entries from rounds 4 and 5 shows only the round-5 entries; with only round-4
     * entries, those are shown.
     */
    private List<Entry> visible(ClassicMatch match, int player) {
        Map<Integer, Integer> newestRound = new LinkedHashMap<>();
        for (var entry : entries) {
            if (entry.player() == player) {
                continue;
            }
            int currentRound = match.rounds().get(entry.player());
            if (entry.round() >= currentRound - 1) {
                newestRound.merge(entry.player(), entry.round(), Math::max);
            }
        }
        List<Entry> out = new ArrayList<>();
        for (var entry : entries) {
            int target = entry.player();
            if (target == player) {
                continue;
            }
            int currentRound = match.rounds().get(target);
            // The window test comes first so that the map lookup only runs for entries that the
            // first pass added to newestRound, which keeps the Integer from being null.
            if (entry.round() < currentRound - 1
                    || entry.round() != newestRound.get(target)) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    private void record(
            int player,
            int round,
            String kind,
            String pieceId,
            List<HexCell> path,
            List<String> activeIds
    ) {
        entries.add(new Entry(
                ++sequence,
                player,
                round,
                kind,
                pieceId,
                List.copyOf(path),
                distinct(activeIds)
        ));
        // Removing index 0 drops the oldest entry, so the log never holds more than 80.
        if (entries.size() > 80) {
            entries.remove(0);
        }
    }

    /**
     * Keeps the first occurrence of each id in order, drops null and empty ids, and returns an
     * unmodifiable copy.
     */
    private static List<String> distinct(List<String> ids) {
        Set<String> out = new LinkedHashSet<>();
        for (String id : ids) {
            if (id != null && !id.isEmpty()) {
                out.add(id);
            }
        }
        return List.copyOf(out);
    }

    private record Entry(
            int id,
            int player,
            int round,
            String kind,
            String pieceId,
            List<HexCell> path,
            List<String> activeIds
    ) {
    }
}
