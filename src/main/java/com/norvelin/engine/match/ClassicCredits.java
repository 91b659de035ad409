/*
 * Works out which pieces a combat will kill and which raiders earn a credit for each of those
 * deaths. prospectiveDeaths recomputes the outcome and pairs each loser with the cell it dies on.
 * creditingRaiders picks the eligible raiders, and awardDirectDeath adds one credit to each such
 * raider's owner, recording an effect only when called with immediate set.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.List;

final class ClassicCredits {
  private ClassicCredits() {
  }

  record Death(ClassicPiece piece, HexCell cell) {
  }

  static List<Death> prospectiveDeaths(ClassicMatch match, ClassicPendingReveal reveal) {
    ClassicPiece attacker = match.piece(reveal.attackerId());
    ClassicPiece defender = match.piece(reveal.defenderId());
    String outcome = ClassicCombatEvents.outcome(match, reveal);
    List<Death> deaths = new ArrayList<>();
    // Follows the same rule as the combat events: "attacker" kills only the defender, "defender"
    // kills only the attacker, and any other outcome kills both.
    if (!outcome.equals("attacker")) {
      deaths.add(new Death(
          attacker,
          reveal.purchase() ? reveal.destination() : reveal.supportPosition()));
    }
    if (!outcome.equals("defender")) {
      deaths.add(new Death(defender, defender.position()));
    }
    return deaths;
  }

  static List<ClassicPiece> creditingRaiders(ClassicMatch match, ClassicPiece dead, HexCell deathCell) {
    List<ClassicPiece> raiders = new ArrayList<>();
    for (ClassicPiece raider : match.pieces()) {
      // A raider qualifies only if it is an enemy of the dead piece, neither its own cell nor the
      // death cell is forest, and the death cell is within its circular range. The equals call is
      // written on the literal, so a cell with no terrain entry does not throw.
      if (raider.kind().equals("raider")
          && raider.owner() != dead.owner()
          && !"forest".equals(match.terrain().get(raider.position()))
          && !"forest".equals(match.terrain().get(deathCell))
          && BoardGeometry.inCircularRange(raider.position(), deathCell)) {
        raiders.add(raider);
      }
    }
    return raiders;
  }

  static void awardCombatRaiders(ClassicMatch match, ClassicPendingReveal reveal) {
    for (Death death : prospectiveDeaths(match, reveal)) {
      // Records no effects (immediate is false), since ClassicCreditEvents.recordPendingCombat
      // already writes combat credit entries flagged holdForCombat.
      awardDirectDeath(match, death.piece(), death.cell(), reveal.startedAt(), false);
    }
  }

  static void awardDirectDeath(
      ClassicMatch match,
      ClassicPiece dead,
      HexCell cell,
      long nowMs,
      boolean immediate) {
    for (ClassicPiece raider : creditingRaiders(match, dead, cell)) {
      int owner = raider.owner();
      // Each qualifying raider adds one credit, so two raiders with the same owner give that owner
      // two credits.
      match.credits().set(owner, match.credits().get(owner) + 1);
      if (immediate) match.creditEvents().record(raider, raider.position(), nowMs, false);
    }
  }
}
