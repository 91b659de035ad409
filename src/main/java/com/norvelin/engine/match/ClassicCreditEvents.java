/*
 * Keeps a capped, rolling log of credit effect entries with increasing ids. record appends a
 * single entry. recordPendingCombat writes entries ahead of a combat, timestamped with the
 * reveal's start time and flagged holdForCombat, for the wheat that will die and for each raider
 * that will earn a credit.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ClassicCreditEvents {
  private int sequence;
  private final List<Map<String, Object>> effects = new ArrayList<>();

  List<Map<String, Object>> snapshot() {
    return List.copyOf(effects);
  }

  void record(ClassicPiece piece, HexCell cell, long nowMs, boolean holdForCombat) {
    // The sequence is pre-incremented, so the first id is 1, and ids keep rising after old entries
    // are dropped.
    effects.add(ClassicProjection.map(
        "id", ++sequence,
        "pieceId", piece.id(),
        "kind", piece.kind(),
        "q", cell.q(),
        "r", cell.r(),
        "createdAt", nowMs,
        "holdForCombat", holdForCombat));
    while (effects.size() > ClassicDeaths.MAX_EFFECTS) effects.remove(0);
  }

  void recordPendingCombat(ClassicMatch match, ClassicPendingReveal pending) {
    for (ClassicCredits.Death death : ClassicCredits.prospectiveDeaths(match, pending)) {
      // A dying wheat piece gets its own entry in addition to the entries for its raiders.
      if (death.piece().kind().equals("wheat")) {
        record(death.piece(), death.cell(), pending.startedAt(), true);
      }
      for (ClassicPiece raider : ClassicCredits.creditingRaiders(match, death.piece(), death.cell())) {
        record(raider, raider.position(), pending.startedAt(), true);
      }
    }
  }
}
