/*
 * Scores a move by how much it shrinks the distance to the nearest goal cell. Miners aim at bombs
 * when any exist; other pieces aim at flags, or at enemies when there are no flags. Nearest
 * distances are memoized per goal list and cell for the life of the instance.
 */
package com.norvelin.engine.ai;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reusable distance helper for offensive movement alternatives. */
public final class MovementScorer {
    private final List<HexCell> bombs;
    private final List<HexCell> flags;
    private final List<HexCell> enemies;
    private final Map<HexCell, Integer> bombDistances = new HashMap<>();
    private final Map<HexCell, Integer> flagDistances = new HashMap<>();
    private final Map<HexCell, Integer> enemyDistances = new HashMap<>();

    MovementScorer(List<HexCell> bombs, List<HexCell> flags, List<HexCell> enemies) {
        this.bombs = List.copyOf(bombs);
        this.flags = List.copyOf(flags);
        this.enemies = List.copyOf(enemies);
    }

    public int score(String actorKind, HexCell source, HexCell destination) {
        List<HexCell> goals;
        Map<HexCell, Integer> cache;
        int priority;
        if ("miner".equals(actorKind) && !bombs.isEmpty()) {
            goals = bombs;
            cache = bombDistances;
            priority = 4000;
        } else if (!flags.isEmpty()) {
            goals = flags;
            cache = flagDistances;
            priority = 3000;
        } else {
            goals = enemies;
            cache = enemyDistances;
            priority = 0;
        }
        // With no enemies either, every move scores 0.
        if (goals.isEmpty()) return 0;
        int before = nearest(cache, goals, source);
        int after = nearest(cache, goals, destination);
        // Each step of progress is worth 1000, and ending nearer the goal subtracts less; for
        // example, flags with before 5 and after 4 give 1000 + 3000 - 40 = 3960.
        return (before - after) * 1000 + priority - after * 10;
    }

    private static int nearest(
            Map<HexCell, Integer> cache,
            List<HexCell> goals,
            HexCell cell) {
        // Caching by cell alone is sound because each cache is paired with one fixed goal list.
        return cache.computeIfAbsent(
                cell,
                ignored -> goals.stream()
                                .mapToInt(goal -> BoardGeometry.distance(cell, goal))
                                .min()
                                .getAsInt());
    }
}
