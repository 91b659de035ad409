/*
 * Removes pieces from the match and keeps a capped log of death effects. Destroyed pieces go back
 * to their reserve owner's reserve, except flags and wheat. Destroying a twin also destroys its
 * owner's other twin and notes a city penalty when that partner stood on a city, and destroying
 * wheat notifies wheatPlacements. destroyCity attaches a cityAttack signal describing where the
 * attack started and where it landed.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ClassicDeaths {
  /**
   * Also caps the credit effect log in ClassicCreditEvents.
   */
  static final int MAX_EFFECTS = 40;
  private int sequence;
  private final List<Map<String, Object>> effects = new ArrayList<>();
  /**
   * Collected during destruction and held until takeLinkedCityPenalties drains them.
   */
  private final List<CityPenaltyRules.Penalty> linkedCityPenalties = new ArrayList<>();

  void destroy(
      ClassicMatch match,
      ClassicPiece piece,
      HexCell cell,
      long nowMs,
      int awarder,
      boolean effect,
      boolean transferCredit) {
    destroy(match, piece, cell, nowMs, awarder, effect, transferCredit, null);
  }

  void destroyCity(
      ClassicMatch match,
      ClassicPiece piece,
      HexCell cell,
      long nowMs,
      int awarder,
      HexCell source,
      long startedAt) {
    Map<String, Object> signal = ClassicProjection.map(
        "id", "city:" + match.revision() + ":" + piece.id(),
        "startedAt", startedAt,
        "source", ClassicProjection.cell(source),
        "destination", ClassicProjection.cell(cell));
    destroy(match, piece, cell, nowMs, awarder, true, true, signal);
  }

  private void destroy(
      ClassicMatch match,
      ClassicPiece piece,
      HexCell cell,
      long nowMs,
      int awarder,
      boolean effect,
      boolean transferCredit,
      Map<String, Object> citySignal) {
    // A piece that is no longer on the board is ignored, so destroying it twice records only one
    // effect.
    if (!match.pieces().contains(piece)) return;
    // With immediate set, each credited raider also gets a credit effect entry.
    if (transferCredit) ClassicCredits.awardDirectDeath(match, piece, cell, nowMs, true);
    // Removed before the twin search, so the search cannot match this piece itself.
    match.pieces().remove(piece);
    if (!piece.kind().equals("flag") && !piece.kind().equals("wheat")) {
      match.setup().reserves().get(piece.reserveOwner()).add(piece);
    }
    // A mutable copy, because Map.of cannot take the cityAttack entry added below.
    Map<String, Object> value = new LinkedHashMap<>(Map.of(
        "id", ++sequence,
        "pieceId", piece.id(),
        "kind", piece.kind(),
        "q", cell.q(),
        "r", cell.r(),
        "createdAt", nowMs));
    if (citySignal != null) value.put("cityAttack", citySignal);
    effects.add(value);
    if (piece.kind().equals("twins")) {
      ClassicPiece partner = match.pieces().stream()
          .filter(candidate -> candidate.owner() == piece.owner() && candidate.kind().equals("twins"))
          .findFirst()
          .orElse(null);
      if (partner != null) {
        // The penalty is credited to the same awarder and placed on the partner's city cell.
        if ("city".equals(match.terrain().get(partner.position()))) {
          linkedCityPenalties.add(new CityPenaltyRules.Penalty(awarder, partner.position()));
        }
        // The partner dies at its own position with the same awarder and effect flag, but with no
        // credit transfer and no city signal.
        destroy(match, partner, partner.position(), nowMs, awarder, effect, false);
      }
    }
    if (piece.kind().equals("wheat")) {
      match.wheatPlacements().destroyed(match, piece, awarder, cell, nowMs, effect);
    }
    while (effects.size() > MAX_EFFECTS) effects.remove(0);
  }

  List<Map<String, Object>> effects() {
    // Returns the live list, not a copy.
    return effects;
  }

  List<CityPenaltyRules.Penalty> takeLinkedCityPenalties() {
    // Copied before clearing, so the returned list is unaffected by the clear and by later
    // penalties.
    List<CityPenaltyRules.Penalty> snapshot = List.copyOf(linkedCityPenalties);
    linkedCityPenalties.clear();
    return snapshot;
  }
}
