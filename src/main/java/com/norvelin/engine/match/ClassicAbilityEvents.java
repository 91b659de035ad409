/*
 * Builds the visual effects map shown when a pending ability is revealed. A convert gets a
 * comparison move between Priest and target, plus one extra entry that depends on the outcome.
 * reveal, ranged and detonate_blocked each get a single coloured flash. Every other kind gets an
 * empty map.
 */
package com.norvelin.engine.match;

import java.util.List;
import java.util.Map;

final class ClassicAbilityEvents {
  private ClassicAbilityEvents() {}

  /**
   * The convert branch reads the actor and target directly, so both must still exist on the match
   * when it is called.
   */
  static Map<String, Object> revealEffects(ClassicMatch match, ClassicPendingAbility ability) {
    ClassicPiece actor = match.piece(ability.actorId());
    ClassicPiece target = match.piece(ability.targetId());
    if (ability.kind().equals("convert")) {
      Map<String, Object> effects = ClassicProjection.map(
          "comparisonMove",
          ClassicProjection.map(
              "attackerId", actor.id(),
              "defenderId", target.id(),
              "origin", ClassicProjection.cell(actor.position()),
              "destination", ClassicProjection.cell(target.position()),
              "startedAt", ability.startedAt()));
      // Follows the three outcomes in resolve: a converted target flashes in the Priest owner's
      // colour; a Bomb counter-attacks the Priest; otherwise the target's attack on the Priest is
      // attached to the comparison move.
      if (!target.kind().equals("bomb")
          && ClassicAbilities.effectiveRank(match, target) < ClassicAbilities.effectiveRank(match, actor)) {
        effects.put("flashes", List.of(ClassicProjection.map(
            "pieceId", target.id(),
            "color", match.players().get(actor.owner()).color())));
      } else if (target.kind().equals("bomb")) {
        effects.put("counterAttack", ClassicProjection.map(
            "id", "bomb-counter:" + ability.startedAt(),
            "startedAt", ability.startedAt(),
            "fromId", target.id(),
            "toId", actor.id(),
            "kind", "bomb",
            "sound", "archer"));
      } else {
        // The cast holds because the comparisonMove entry was built just above with
        // ClassicProjection.map.
        @SuppressWarnings("unchecked")
        Map<String, Object> comparison = (Map<String, Object>) effects.get("comparisonMove");
        comparison.put("attacks", List.of(ClassicCombatEvents.attack(target, actor)));
      }
      return effects;
    }
    String color = switch (ability.kind()) {
      case "reveal" -> "#90ee90";
      case "ranged" -> "#ffd84d";
      case "detonate_blocked" -> "#8edfff";
      default -> null;
    };
    // Kinds without a colour, such as detonate, transport and move_terrain, get an empty immutable
    // map.
    if (color == null) return Map.of();
    // A blocked detonation flashes the blocking Miner, which begin stored as the target, rather
    // than the Bomb.
    String pieceId = ability.kind().equals("detonate_blocked") ? ability.targetId() : ability.actorId();
    return Map.of("flashes", List.of(ClassicProjection.map("pieceId", pieceId, "color", color)));
  }
}
