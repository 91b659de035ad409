/*
 * Works out how a pending combat ends and turns that result into attack events for display. Both
 * public paths call CombatRules.outcome, which addresses pieces by their index in match.pieces(),
 * so piece ids are converted to indexes first. attacks then adds one event per side that lands a
 * blow, and attack chooses an effect kind and a sound cue from the two piece kinds.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.rules.CombatRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicCombatEvents {
  private ClassicCombatEvents() {
  }

  static String outcome(ClassicMatch match, ClassicPendingReveal pending) {
    return outcome(match, pending, Set.of());
  }

  static String outcome(ClassicMatch match, ClassicPendingReveal pending, Set<String> excludedTwinWizardIds) {
    // Holds list indexes, not ids, so they line up with the combatPiece list built from the same
    // match.pieces() order.
    Set<Integer> excluded = new HashSet<>();
    for (String id : excludedTwinWizardIds) {
      excluded.add(match.pieces().indexOf(match.piece(id)));
    }
    return CombatRules.outcome(
        match.pieces().stream().map(ClassicPiece::combatPiece).toList(),
        match.pieces().indexOf(match.piece(pending.attackerId())),
        match.pieces().indexOf(match.piece(pending.defenderId())),
        pending.attackBonus(),
        pending.supportPosition(),
        -1,
        match.partialMoveTraversedWilderness(),
        match.terrain(),
        excluded);
  }

  static List<Map<String, Object>> attacks(ClassicMatch match, ClassicPendingReveal pending) {
    ClassicPiece attacker = match.piece(pending.attackerId());
    ClassicPiece defender = match.piece(pending.defenderId());
    // A wheat defender produces no attack events whatever the outcome.
    if (defender.kind().equals("wheat")) {
      return Collections.emptyList();
    }
    String outcome = outcome(match, pending);
    List<Map<String, Object>> events = new ArrayList<>();
    // With outcome "attacker" only the attacker's event is added, and with "defender" only the
    // defender's. Any other value adds both, attacker first.
    if (!outcome.equals("defender")) {
      events.add(attack(attacker, defender));
    }
    if (!outcome.equals("attacker")) {
      events.add(attack(defender, attacker));
    }
    return List.copyOf(events);
  }

  static Map<String, Object> attack(ClassicPiece winner, ClassicPiece loser) {
    String sound = cue(winner.kind(), loser.kind());
    // Twins and bombs reuse their own kind, and a chariot shows "archer". Other winners show
    // "none" when they have a specific cue and are not flyers, otherwise "hail". So a miner
    // beating a bomb gives cue "miner-bomb" and effect "none", and a flyer gives "hail".
    String effect = switch (winner.kind()) {
      case "twins", "bomb" -> winner.kind();
      case "chariot" -> "archer";
      default -> !sound.equals("default") && !winner.kind().equals("flyer")
          ? "none"
          : "hail";
    };
    return Map.of("fromId", winner.id(), "toId", loser.id(), "kind", effect, "sound", sound);
  }

  private static String cue(String winner, String loser) {
    // The miner-versus-bomb case is checked first, so it wins over the generic cues.
    if (winner.equals("miner") && loser.equals("bomb")) return "miner-bomb";
    if (winner.equals("bomb")) return "archer";
    return winner.equals("chariot") || winner.equals("flyer") || winner.equals("twins")
        ? winner
        : "default";
  }
}
