/*
 * Validates and resolves unit active abilities in two phases. begin checks a request against the
 * board and returns a ClassicPendingAbility record; resolve later applies that record to the match
 * by moving, swapping, converting or destroying pieces, and returns a description plus the cells
 * where pieces were destroyed. prospectiveDeaths predicts which pieces a pending ability will
 * remove, without changing the board. The three entry points share detonationVictims and
 * effectiveRank. Pieces are stored in the pending record by id and looked up again at resolve
 * time, so a piece that is gone by then comes back as null.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.CombatRules;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ClassicAbilities {
  private ClassicAbilities() {}

  /**
   * Rejects every rule violation with IllegalArgumentException before the record is built. The
   * returned kind is usually the unit's ability name, but becomes detonate_blocked when an enemy
   * Miner is within range of a detonating Bomb. destination is only set for transport and
   * move_terrain.
   */
  static ClassicPendingAbility begin(
      ClassicMatch match,
      int player,
      ClassicPiece actor,
      String targetId,
      Integer q,
      Integer r,
      Integer sourceQ,
      Integer sourceR,
      long nowMs) {
    UnitDefinition definition = UnitDefinition.forKey(actor.kind());
    String ability = definition.ability();
    if (ability == null) {
      throw new IllegalArgumentException("The " + definition.name() + " has no active ability.");
    }
    // Only the Engineer is exempt from the two Forest checks below, both for its own hex and for
    // its target's hex.
    boolean ignoresForest = actor.kind().equals("engineer");
    // Checked before the general Forest rule so that a Bomb standing in a Forest gets its own
    // message.
    if (ability.equals("detonate") && match.terrain().get(actor.position()).equals("forest")) {
      throw new IllegalArgumentException("Illegal action: Bomb cannot self-destruct from a Forest.");
    }
    requireOutsideForest(match, actor, ignoresForest, "Active abilities cannot be used from a Forest.");
    ClassicPiece target = match.piece(targetId);
    if (target != null) {
      requireOutsideForest(match, target, ignoresForest, "Active abilities cannot target a unit in a Forest.");
    }
    // kind starts as the ability name and is only changed by the detonate branch.
    String kind = ability;
    String receiverId = null;
    ClassicTerrainLayers.Move terrainMove = null;
    HexCell destination = null;
    switch (ability) {
      case "reveal" -> requireEnemyInRange(actor, target);
      case "swap_bomb" -> {
        if (target == null || target.owner() != player || !target.kind().equals("bomb")) {
          throw new IllegalArgumentException("Choose a friendly Bomb.");
        }
      }
      case "detonate" -> {
        // The target of a detonation is always the blocking Miner, if any.
        target = blockingMiner(match, player, actor);
        if (target != null) {
          kind = "detonate_blocked";
        }
      }
      case "convert" -> {
        if (target == null || target.owner() == player || !adjacent(match, actor, target)) {
          throw new IllegalArgumentException("Choose an adjacent enemy unit.");
        }
      }
      case "ranged" -> {
        requireEnemyInRange(actor, target);
        // Both pieces are judged against the acting player's round counter, not the target
        // owner's.
        if (!didNotMoveLastTurn(match, player, actor) || !didNotMoveLastTurn(match, player, target)) {
          throw new IllegalArgumentException("The Archer and target must not have moved last turn.");
        }
      }
      case "transport" -> {
        if (target == null || target.owner() != player || target == actor || !adjacent(match, actor, target)) {
          throw new IllegalArgumentException("Choose an adjacent friendly unit to transport.");
        }
        if (q == null || r == null) {
          throw new IllegalArgumentException("Choose a hex beside any other friendly Portal.");
        }
        HexCell requestedDestination = new HexCell(q, r);
        destination = requestedDestination;
        // Any other friendly Portal next to the requested hex can receive the unit. When several
        // qualify, the one with the smallest id is chosen, so the same request always picks the
        // same receiver.
        ClassicPiece receiver = match.pieces().stream()
            .filter(piece -> piece.owner() == player
                && piece.kind().equals("portal")
                && piece != actor
                && BoardGeometry.neighbors(piece.position(), match.validCells()).contains(requestedDestination))
            .min(Comparator.comparing(ClassicPiece::id))
            .orElseThrow(() -> new IllegalArgumentException("Choose a hex beside any other friendly Portal."));
        receiverId = receiver.id();
        // A missing terrain entry means the hex is not on the board; this is tested before the
        // value is compared below, which would otherwise throw a NullPointerException.
        if (match.terrain().get(destination) == null) {
          throw new IllegalArgumentException("Choose a destination on the board.");
        }
        if (match.terrain().get(destination).equals("forest")) {
          throw new IllegalArgumentException("Active abilities cannot target a Forest hex.");
        }
        // Entry into Wilderness is judged by the transported unit's definition, not the Portal's.
        if (match.terrain().get(destination).equals("wilderness")
            && !UnitDefinition.forKey(target.kind()).allTerrain()) {
          throw new IllegalArgumentException("That unit cannot enter Wilderness.");
        }
        if (match.pieceAt(destination) != null) {
          throw new IllegalArgumentException("Choose an empty hex beside the other Portal.");
        }
      }
      case "move_terrain" -> {
        // The source stays null when either coordinate is missing, and the check below then
        // rejects the request.
        HexCell source = sourceQ == null || sourceR == null ? null : new HexCell(sourceQ, sourceR);
        // The source must be the Engineer's own hex or one of its on-board neighbours, and it must
        // have a terrain entry.
        if (source == null
            || !match.terrain().containsKey(source)
            || (!source.equals(actor.position())
                && !BoardGeometry.neighbors(actor.position(), match.validCells()).contains(source))) {
          throw new IllegalArgumentException("Choose terrain beneath or adjacent to the Engineer.");
        }
        if (q == null
            || r == null
            || !BoardGeometry.neighbors(source, match.validCells()).contains(new HexCell(q, r))) {
          throw new IllegalArgumentException("Move the terrain exactly one adjacent hex.");
        }
        destination = new HexCell(q, r);
        if (!match.terrain().containsKey(destination)) {
          throw new IllegalArgumentException("Choose a destination on the board.");
        }
        // The prepared move is kept in the pending record, so that resolve and prospectiveDeaths
        // both use the same source, destination and resulting terrain.
        terrainMove = match.terrainLayers().prepare(source, destination);
      }
      default -> throw new IllegalArgumentException("Unknown active ability.");
    }
    // For detonate this is the blocking Miner, or null when no Miner is in range.
    String resolvedTargetId = target == null ? null : target.id();
    return new ClassicPendingAbility(
        actor.id(), resolvedTargetId, receiverId, player, kind, destination, nowMs, terrainMove);
  }

  /**
   * Kinds that need a target call requireTarget, which throws IllegalStateException because the
   * request already passed begin. The survivor in the result is the actor looked up again after
   * all effects have been applied.
   */
  static Resolution resolve(ClassicMatch match, ClassicPendingAbility pending, long nowMs) {
    ClassicPiece actor = match.piece(pending.actorId());
    ClassicPiece target = match.piece(pending.targetId());
    if (actor == null) throw new IllegalStateException("Pending ability actor is missing.");
    String action;
    List<HexCell> destructiveCells = new ArrayList<>();
    switch (pending.kind()) {
      case "reveal" -> {
        requireTarget(target);
        action = "Scout revealed " + UnitDefinition.forKey(target.kind()).name() + ".";
      }
      case "swap_bomb" -> {
        requireTarget(target);
        // The actor's original hex is saved first, because both routes and the second setPosition
        // need it after the actor has moved.
        HexCell actorPosition = actor.position();
        // Both routes are recorded before either position changes, so each route runs from the old
        // hex to the partner's old hex.
        match.moveHistory().recordUnitRoute(
            pending.player(),
            match.rounds().get(pending.player()),
            actor.id(),
            List.of(actorPosition, target.position()),
            target.id());
        match.moveHistory().recordUnitRoute(
            pending.player(),
            match.rounds().get(pending.player()),
            target.id(),
            List.of(target.position(), actorPosition),
            actor.id());
        actor.setPosition(target.position());
        target.setPosition(actorPosition);
        actor.setLastMovedRound(match.rounds().get(pending.player()));
        target.setLastMovedRound(match.rounds().get(pending.player()));
        action = "Miner secretly swapped with a friendly Bomb.";
      }
      case "detonate" -> {
        List<ClassicPiece> victims = detonationVictims(match, actor);
        // The Bomb's own hex comes first in destructiveCells, followed by each victim's hex in
        // detonationVictims order.
        destructiveCells.add(actor.position());
        for (ClassicPiece victim : victims) {
          destructiveCells.add(victim.position());
          // The attack is recorded before destroy, while the victim is still on the board.
          match.provenance().recordAttack(actor.owner(), victim);
          match.destroy(victim, victim.position(), nowMs, actor.owner());
        }
        // The Bomb is destroyed last, after its victims, and is credited to its own owner.
        match.destroy(actor, actor.position(), nowMs, actor.owner());
        action = "Bomb detonated and destroyed " + victims.size() + " adjacent unit(s).";
      }
      // Nothing on the board changes; only the message is produced.
      case "detonate_blocked" -> action = "The Miner prevented the Bomb from self-detonating.";
      case "convert" -> {
        requireTarget(target);
        // A Bomb target always kills the Priest, whatever the ranks. Otherwise conversion needs a
        // strictly lower target rank: a rank-4 Priest converts a rank-3 unit but is lost against a
        // rank-4 unit.
        if (target.kind().equals("bomb")) {
          match.destroy(actor, actor.position(), nowMs, target.owner());
          action = "The Bomb defeated the attacking Priest.";
        } else if (effectiveRank(match, target) < effectiveRank(match, actor)) {
          target.setOwner(actor.owner());
          action = "Priest converted " + UnitDefinition.forKey(target.kind()).name() + ".";
        } else {
          match.destroy(actor, actor.position(), nowMs, target.owner());
          action = "The conversion failed and the Priest was lost.";
        }
      }
      case "ranged" -> {
        requireTarget(target);
        // Example: an Archer with effective rank 2 strikes at rank 5 and defeats any non-Bomb
        // target whose effective rank is 5 or lower.
        int strikeRank = effectiveRank(match, actor) + 3;
        if (target.kind().equals("bomb")) {
          action = "The Archer's shot had no effect on the Bomb.";
        } else if (effectiveRank(match, target) <= strikeRank) {
          // The name is read before destroy so that the message can still use it.
          String targetName = UnitDefinition.forKey(target.kind()).name();
          destructiveCells.add(target.position());
          match.destroy(target, target.position(), nowMs, actor.owner());
          action = "Archer safely defeated " + targetName + " with rank " + strikeRank + ".";
        } else {
          action = "The Archer's rank-" + strikeRank + " strike did not defeat its target.";
        }
      }
      case "transport" -> {
        requireTarget(target);
        // The route names both the sending Portal and the receiving Portal chosen in begin.
        match.moveHistory().recordUnitRoute(
            pending.player(),
            match.rounds().get(pending.player()),
            target.id(),
            List.of(target.position(), pending.destination()),
            pending.actorId(),
            pending.receiverId());
        target.setPosition(pending.destination());
        target.setLastMovedRound(match.rounds().get(pending.player()));
        action = "Portal transported a friendly unit without revealing it.";
      }
      case "move_terrain" -> {
        ClassicTerrainLayers.Move move = pending.terrainMove();
        match.moveHistory().recordTerrainRoute(
            pending.player(),
            match.rounds().get(pending.player()),
            actor.id(),
            move.source(),
            move.destination());
        match.terrainLayers().apply(move);
        // The checks run after the layers have been applied, so they see the new terrain. A unit
        // left on a hex that is now Wilderness is destroyed unless its definition allows all
        // terrain.
        for (HexCell cell : List.of(move.source(), move.destination())) {
          ClassicPiece occupant = match.pieceAt(cell);
          if (occupant != null
              && match.terrain().get(cell).equals("wilderness")
              && !UnitDefinition.forKey(occupant.kind()).allTerrain()) {
            match.provenance().recordAttack(actor.owner(), occupant);
            match.destroy(occupant, cell, nowMs, actor.owner());
          }
        }
        action = "Engineer moved a terrain tile one hex.";
      }
      default -> throw new IllegalStateException("Pending ability kind is invalid.");
    }
    return new Resolution(action, match.piece(pending.actorId()), destructiveCells);
  }

  /**
   * Counts pieces of both owners on the Bomb's on-board neighbouring hexes, skipping only pieces
   * that stand in a Forest.
   */
  static List<ClassicPiece> detonationVictims(ClassicMatch match, ClassicPiece actor) {
    List<HexCell> adjacent = BoardGeometry.neighbors(actor.position(), match.validCells());
    List<ClassicPiece> victims = new ArrayList<>();
    for (ClassicPiece piece : match.pieces()) {
      if (piece == actor || !adjacent.contains(piece.position())) continue;
      if (match.terrain().get(piece.position()).equals("forest")) continue;
      victims.add(piece);
    }
    return victims;
  }

  /**
   * Reads the board without changing it. For move_terrain it works out each hex's terrain as it
   * will be after the move, before the layers are applied.
   */
  static List<ClassicCredits.Death> prospectiveDeaths(ClassicMatch match, ClassicPendingAbility pending) {
    if (pending.kind().equals("move_terrain")) {
      ClassicTerrainLayers.Move move = pending.terrainMove();
      List<ClassicCredits.Death> deaths = new ArrayList<>();
      for (HexCell cell : List.of(move.source(), move.destination())) {
        // The source takes sourceAfter. The destination keeps its current terrain when the move
        // replaces grass, and otherwise takes the moved kind.
        String resulting = cell.equals(move.source())
            ? move.sourceAfter()
            : move.replacesGrass() ? match.terrain().get(cell) : move.kind();
        ClassicPiece occupant = match.pieceAt(cell);
        if (occupant != null
            && resulting.equals("wilderness")
            && !UnitDefinition.forKey(occupant.kind()).allTerrain()) {
          deaths.add(new ClassicCredits.Death(occupant, cell));
        }
      }
      return deaths;
    }
    // For every other kind, deaths are taken at the pieces' current positions.
    ClassicPiece actor = match.piece(pending.actorId());
    ClassicPiece target = match.piece(pending.targetId());
    if (actor == null) return List.of();
    List<ClassicPiece> result = switch (pending.kind()) {
      case "detonate" -> {
        List<ClassicPiece> deaths = new ArrayList<>();
        deaths.add(actor);
        deaths.addAll(detonationVictims(match, actor));
        yield deaths;
      }
      // Predicts the Priest's death when the target's rank is equal to or above the Priest's; this
      // branch has no separate Bomb case.
      case "convert" -> target != null && effectiveRank(match, target) >= effectiveRank(match, actor)
          ? List.of(actor)
          : List.of();
      case "ranged" -> target != null
              && !target.kind().equals("bomb")
              && effectiveRank(match, target) <= effectiveRank(match, actor) + 3
          ? List.of(target)
          : List.of();
      // reveal, swap_bomb, transport and detonate_blocked predict no deaths.
      default -> List.of();
    };
    return result.stream().map(piece -> new ClassicCredits.Death(piece, piece.position())).toList();
  }

  /**
   * Passes the whole piece list and the piece's index in it, so the rank can depend on the other
   * pieces and on the terrain map.
   */
  static int effectiveRank(ClassicMatch match, ClassicPiece piece) {
    return CombatRules.effectiveRank(
        match.pieces().stream().map(ClassicPiece::combatPiece).toList(),
        match.pieces().indexOf(piece),
        0,
        null,
        false,
        -1,
        false,
        match.terrain());
  }

  private static void requireEnemyInRange(ClassicPiece actor, ClassicPiece target) {
    if (target == null
        || target.owner() == actor.owner()
        || !BoardGeometry.inCircularRange(actor.position(), target.position())) {
      throw new IllegalArgumentException("Choose an enemy unit within circle range.");
    }
  }

  /**
   * Only an enemy Miner that is outside a Forest and within circular range of the Bomb counts.
   * When several qualify, the smallest id wins.
   */
  private static ClassicPiece blockingMiner(ClassicMatch match, int player, ClassicPiece actor) {
    return match.pieces().stream()
        .filter(piece -> piece.owner() != player
            && piece.kind().equals("miner")
            && !match.terrain().get(piece.position()).equals("forest")
            && BoardGeometry.inCircularRange(actor.position(), piece.position()))
        .min(Comparator.comparing(ClassicPiece::id))
        .orElse(null);
  }

  /**
   * Example: in round 5 the piece passes only if lastMovedRound is 3 or lower, so moving in round
   * 4 or 5 fails the check.
   */
  private static boolean didNotMoveLastTurn(ClassicMatch match, int player, ClassicPiece piece) {
    return piece.lastMovedRound() < match.rounds().get(player) - 1;
  }

  private static boolean adjacent(ClassicMatch match, ClassicPiece first, ClassicPiece second) {
    return BoardGeometry.neighbors(first.position(), match.validCells()).contains(second.position());
  }

  /**
   * When ignored is true, the check is skipped entirely.
   */
  private static void requireOutsideForest(
      ClassicMatch match,
      ClassicPiece piece,
      boolean ignored,
      String message) {
    if (!ignored && match.terrain().get(piece.position()).equals("forest")) {
      throw new IllegalArgumentException(message);
    }
  }

  private static void requireTarget(ClassicPiece target) {
    if (target == null) throw new IllegalStateException("Pending ability target is missing.");
  }

  /**
   * destructiveCells may be empty; survivor is the actor as found after resolution.
   */
  record Resolution(String action, ClassicPiece survivor, List<HexCell> destructiveCells) {}
}
