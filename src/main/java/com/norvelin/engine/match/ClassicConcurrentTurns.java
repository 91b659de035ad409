/*
 * Drives concurrent rounds from the match state. A player counts as active when the lifecycle does
 * not mark it eliminated. advance opens new rounds for as long as every active player has
 * finished, and selectTurn then points the match turn at the lowest-indexed player who has not
 * finished. snapshot exposes the round state and hides one player's completion while a city
 * penalty choice is open.
 */
package com.norvelin.engine.match;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicConcurrentTurns {
  private ClassicConcurrentTurns() {
  }

  static Set<Integer> activePlayers(ClassicMatch match) {
    Set<Integer> active = new HashSet<>();
    for (int index = 0; index < match.players().size(); index += 1) {
      if (!match.lifecycle().isEliminated(index)) active.add(index);
    }
    return active;
  }

  static void advance(ClassicMatch match) {
    ClassicConcurrentRounds rounds = match.concurrentRounds();
    Set<Integer> active = activePlayers(match);
    // A new round can finish at once if advanceConcurrentRound returns true for every active
    // player, so the check repeats. It stops when the match leaves "active" or someone still has
    // to act, and the active set is reread after each round.
    while (match.status().equals("active") && rounds.allComplete(active)) {
      rounds.beginNext();
      // Sorted so the players are handled in a fixed index order.
      for (int player : active.stream().sorted().toList()) {
        if (match.terrainRemoval().advanceConcurrentRound(match, player)) {
          rounds.complete(player);
        }
      }
      active = activePlayers(match);
    }
    selectTurn(match);
  }

  static void selectTurn(ClassicMatch match) {
    ClassicConcurrentRounds rounds = match.concurrentRounds();
    Set<Integer> active = activePlayers(match);
    // For example, with active players {0, 2, 3} and only 0 finished, the list is [2, 3] and the
    // turn goes to 2. If every active player has finished, the lowest active index is used, and
    // with no active players the turn is left unchanged.
    List<Integer> incomplete = active
        .stream()
        .filter(player -> !rounds.completed().contains(player))
        .sorted()
        .toList();
    if (!incomplete.isEmpty()) match.setTurn(incomplete.get(0));
    else if (!active.isEmpty()) match.setTurn(active.stream().min(Integer::compareTo).get());
  }

  static Map<String, Object> snapshot(ClassicMatch match) {
    Map<String, Object> state = match.concurrentRounds().snapshot(activePlayers(match));
    // While a city penalty choice is open, the choosing player is shown as not completed.
    if (match.cityPenalties().active()) {
      @SuppressWarnings("unchecked")
      List<Integer> completed = new ArrayList<>(
          (List<Integer>) state.get("completedPlayers"));
      completed.remove(Integer.valueOf(match.cityPenalties().choicePlayer()));
      state.put("completedPlayers", completed);
    }
    return state;
  }
}
