/*
 * Applies a pending reveal's combat result to the match. It recomputes the outcome, awards raider
 * credits, then destroys the loser or both pieces and moves a winning attacker onto the
 * destination. It returns the surviving piece, or null, together with a summary sentence built
 * from the unit names.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.UnitDefinition;

final class ClassicCombatResolver {
  private ClassicCombatResolver() {
  }

  record Resolution(ClassicPiece survivor, String result) {
  }

  static Resolution resolve(ClassicMatch match, ClassicPendingReveal reveal, long nowMs) {
    ClassicPiece attacker = match.piece(reveal.attackerId());
    ClassicPiece defender = match.piece(reveal.defenderId());
    // Both combatants must still be in the match, because the outcome and the credit logic read
    // them from the piece list.
    if (attacker == null || defender == null) throw new IllegalStateException("Pending combatants are missing.");
    String outcome = ClassicCombatEvents.outcome(match, reveal);
    // This runs before any destroyCombat call, while both pieces are still in match.pieces(), so
    // the outcome that ClassicCredits recomputes matches the one used here.
    ClassicCredits.awardCombatRaiders(match, reveal);
    if (outcome.equals("attacker")) {
      match.destroyCombat(defender, reveal.destination(), nowMs, attacker.owner());
      attacker.setPosition(reveal.destination());
      return new Resolution(attacker, name(attacker) + " defeated " + name(defender));
    }
    if (outcome.equals("defender")) {
      match.destroyCombat(attacker, attackerCell(reveal), nowMs, defender.owner());
      return new Resolution(defender, name(defender) + " defeated " + name(attacker));
    }
    // Any outcome other than "attacker" or "defender" is treated as mutual destruction, with no
    // survivor.
    match.destroyCombat(attacker, attackerCell(reveal), nowMs, defender.owner());
    match.destroyCombat(defender, reveal.destination(), nowMs, attacker.owner());
    return new Resolution(null, name(attacker) + " and " + name(defender) + " destroyed each other");
  }

  private static String name(ClassicPiece piece) {
    return UnitDefinition.forKey(piece.kind()).name();
  }

  private static HexCell attackerCell(ClassicPendingReveal reveal) {
    // A purchased attacker dies on the destination cell and any other attacker dies on its support
    // position, the same rule ClassicCredits.prospectiveDeaths uses.
    return reveal.purchase() ? reveal.destination() : reveal.supportPosition();
  }
}
