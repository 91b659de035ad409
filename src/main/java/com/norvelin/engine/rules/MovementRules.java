/*
 * Decides whether a unit may move between two hexes and returns the hexes of that move.
 * validatePath looks up the unit and rejects bad targets. It then hands straight-line movers to
 * requireStraightClear and all other units to reachablePath, a breadth-first search limited by the
 * unit's movement. Both read one terrain map and one occupied set, and requireCompleteBoard runs
 * first so that every board cell has a terrain key.
 */
package com.norvelin.engine.rules;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MovementRules {
  private MovementRules() {
    // Static helpers only.
  }

  public static List<HexCell> validatePath(
      String unitKey,
      HexCell start,
      HexCell destination,
      Map<HexCell, String> terrain,
      Set<HexCell> occupied,
      Set<HexCell> validCells) {
    final UnitDefinition unit = UnitDefinition.forKey(unitKey);
    requireCompleteBoard(terrain, validCells);
    if (!validCells.contains(destination)) {
      throw new IllegalArgumentException("That hex is outside the board.");
    }
    // This lookup relies on the two checks above: the destination is a board cell, and every board
    // cell is a terrain key.
    if (terrain.get(destination).equals("wilderness") && !unit.allTerrain()) {
      throw new IllegalArgumentException("This unit cannot enter the wilderness.");
    }
    if (unit.movement() == 0) {
      throw new IllegalArgumentException("The " + unit.name() + " cannot move.");
    }
    if (start.equals(destination)) {
      throw new IllegalArgumentException("Choose a different hex.");
    }
    // Among the definitions in UnitDefinition only the runner is straight, so its movement of -1
    // is never used as a step limit.
    if (unit.straight()) {
      return requireStraightClear(start, destination, terrain, occupied, validCells);
    }
    final List<HexCell> path =
        reachablePath(
            start,
            destination,
            unit.movement(),
            terrain,
            occupied,
            unit.allTerrain(),
            unitKey.equals("flyer"),
            validCells);
    if (path == null) {
      throw new IllegalArgumentException(
          "The " + unit.name() + " cannot reach that hex this turn.");
    }
    return path;
  }

  /**
   * The search is breadth-first, so the first path dequeued at the destination is a shortest one.
   * Cells are marked visited when they are queued, so each is queued at most once. Example with
   * limit 2: start to A gives [A], and A to destination B gives [A, B], which is returned because
   * the destination test comes before the limit test.
   */
  private static List<HexCell> reachablePath(
      HexCell start,
      HexCell destination,
      int limit,
      Map<HexCell, String> terrain,
      Set<HexCell> occupied,
      boolean allTerrain,
      boolean preferNonWilderness,
      Set<HexCell> validCells) {
    final ArrayDeque<PathStep> queue = new ArrayDeque<>();
    final Set<HexCell> visited = new HashSet<>();
    queue.add(new PathStep(start, Collections.emptyList()));
    visited.add(start);
    while (!queue.isEmpty()) {
      final PathStep step = queue.removeFirst();
      if (step.cell.equals(destination)) {
        return step.path;
      }
      if (step.path.size() == limit) {
        continue;
      }
      // Entering forest ends movement, so forest cells are not expanded further. The start cell is
      // exempt so that a unit can leave the forest it stands in.
      if (!step.cell.equals(start) && terrain.get(step.cell).equals("forest")) {
        continue;
      }
      final List<HexCell> candidates = new ArrayList<>(BoardGeometry.neighbors(step.cell, validCells));
      // The first discovery of a cell wins, so for the flyer this favours non-wilderness hexes
      // among routes that branch from the same cell.
      if (preferNonWilderness) {
        // Stable sort: wilderness neighbours are tried after all other neighbours.
        candidates.sort(
            (first, second) ->
                Boolean.compare(
                    terrain.get(first).equals("wilderness"),
                    terrain.get(second).equals("wilderness")));
      }
      for (HexCell candidate : candidates) {
        // The destination may be occupied: it is reached and returned but never passed through.
        if (visited.contains(candidate)
            || terrain.get(candidate).equals("wilderness") && !allTerrain
            || occupied.contains(candidate) && !candidate.equals(destination)) {
          continue;
        }
        visited.add(candidate);
        final List<HexCell> path = new ArrayList<>(step.path);
        path.add(candidate);
        queue.addLast(new PathStep(candidate, Collections.unmodifiableList(path)));
      }
    }
    return null;
  }

  /**
   * An empty line from BoardGeometry means the two hexes are not in a straight line. Cells before
   * the last must be unoccupied and neither wilderness nor forest, because entering forest ends
   * the move. The last cell may be occupied or forest but not wilderness.
   */
  private static List<HexCell> requireStraightClear(
      HexCell start, HexCell destination, Map<HexCell, String> terrain, Set<HexCell> occupied, Set<HexCell> validCells) {
    final List<HexCell> path = BoardGeometry.straightPath(start, destination, validCells);
    if (path.isEmpty()) {
      throw new IllegalArgumentException("The Runner must move in a straight hex line.");
    }
    for (int index = 0; index < path.size() - 1; index += 1) {
      final HexCell cursor = path.get(index);
      if (occupied.contains(cursor) || terrain.get(cursor).equals("wilderness")) {
        throw new IllegalArgumentException("The Runner's path is blocked.");
      }
      if (terrain.get(cursor).equals("forest")) {
        throw new IllegalArgumentException("The Runner must end its move upon entering a Forest.");
      }
    }
    if (terrain.get(path.get(path.size() - 1)).equals("wilderness")) {
      throw new IllegalArgumentException("The Runner's path is blocked.");
    }
    return path;
  }

  private static void requireCompleteBoard(Map<HexCell, String> terrain, Set<HexCell> validCells) {
    if (!terrain.keySet().containsAll(validCells)) {
      throw new IllegalArgumentException("Movement terrain does not cover the board.");
    }
  }

  /**
   * A search node holds the reached cell and the unmodifiable list of cells moved through to get
   * there, start excluded.
   */
  private static final class PathStep {
    private final HexCell cell;
    private final List<HexCell> path;

    private PathStep(HexCell cell, List<HexCell> path) {
      this.cell = cell;
      this.path = path;
    }
  }
}
