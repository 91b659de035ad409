/*
 * Tracks the state of one concurrent round: a round number, the set of players who have finished,
 * and at most one player who holds the current action. A player claims the action, acts, then
 * completes, and beginNext resets the round. The set of active players is passed in on each call
 * rather than stored.
 */
package com.norvelin.engine.match;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ClassicConcurrentRounds {
  /**
   * When null, no player holds the action and any active player who has not finished may claim it.
   */
  private Integer actor;
  private int number = 1;
  private final Set<Integer> completed = new HashSet<>();

  boolean canAct(int player, Set<Integer> active) {
    // A player must be active and not yet finished. The holder of the action may act again, which
    // lets it continue its own action.
    return active.contains(player)
        && !completed.contains(player)
        && (actor == null || actor == player);
  }

  void requireCanAct(int player, Set<Integer> active) {
    if (canAct(player, active)) return;
    // Both reasons are checked so the message tells a finished player apart from one blocked by
    // another player's action.
    if (completed.contains(player)) {
      throw new IllegalArgumentException("Your action for this concurrent round is complete.");
    }
    throw new IllegalArgumentException("Another player is finishing an action.");
  }

  void claim(int player, Set<Integer> active) {
    requireCanAct(player, active);
    actor = player;
  }

  void complete(int player) {
    completed.add(player);
    // The action is released only when the completing player is the one holding it.
    if (Integer.valueOf(player).equals(actor)) actor = null;
  }

  void remove(int player) {
    completed.remove(player);
    if (Integer.valueOf(player).equals(actor)) actor = null;
  }

  boolean allComplete(Set<Integer> active) {
    // An empty active set never counts as complete, which stops ClassicConcurrentTurns.advance
    // from looping forever when no player is active.
    return !active.isEmpty() && completed.containsAll(active);
  }

  void beginNext() {
    number += 1;
    completed.clear();
    actor = null;
  }

  Integer actor() {
    return actor;
  }

  Set<Integer> completed() {
    // Returns a copy, so callers cannot change the round's progress.
    return Set.copyOf(completed);
  }

  /**
   * Completed players are filtered to those still active, and both player lists are sorted in
   * ascending order.
   */
  Map<String, Object> snapshot(Set<Integer> active) {
    return ClassicProjection.map(
        "number", number,
        "completedPlayers", completed.stream().filter(active::contains).sorted().toList(),
        "actionPlayer", actor,
        "actionablePlayers", active.stream().filter(player -> canAct(player, active)).sorted().toList());
  }
}
