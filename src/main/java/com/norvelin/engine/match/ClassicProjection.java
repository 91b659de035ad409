/*
 * Builds the per-viewer state of a classic match as nested insertion-ordered maps and lists.
 * `snapshot` computes the current reveal once and passes it to `pieceSnapshots`, so the piece ids
 * listed in that reveal become visible to the viewer while other opponents' pieces are masked.
 * `reveal` chooses one reveal in priority order: a city-penalty choice first, then a pending
 * ability, then a pending guardian or combat reveal, then an active guardian nullification.
 * Smaller helpers project pending combat, transport and projectile animations. Every map is built
 * by `map` from alternating key and value arguments.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.CombatRules;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicProjection {
    private ClassicProjection() {}

    /**
     * The viewer must be a seat index from 0 up to one less than the player count, or an
     * IllegalArgumentException is thrown before anything is read. `nowMs` drives both the
     * projected piece positions and whether the victory reveal is still running.
     */
    static Map<String, Object> snapshot(ClassicMatch match, int viewer, long nowMs) {
        if (viewer < 0 || viewer >= match.players().size()) {
            throw new IllegalArgumentException("Snapshot viewer is invalid.");
        }
        // These three lists and the two built in the loop below are all indexed by seat, so
        // position i always describes player i.
        List<String> names = match.players().stream().map(ClassicPlayer::name).toList();
        List<String> titles = match.players().stream().map(ClassicPlayer::title).toList();
        List<String> colors = match.players().stream().map(ClassicPlayer::color).toList();
        List<Integer> aiPlayers = new ArrayList<>();
        // Computed once and shared, so the piece visibility below and the "reveal" field of the
        // result describe the same reveal.
        Object currentReveal = reveal(match);
        List<Integer> startingSeats = new ArrayList<>();
        // `aiPlayers` collects seat indices rather than flags; with AI in seats 1 and 3 of four it
        // becomes [1, 3].
        for (int index = 0; index < match.players().size(); index++) {
            startingSeats.add(match.setup().startingSeat(index));
            if (match.players().get(index).ai()) aiPlayers.add(index);
        }
        // Several fields are null by rule: "timerMinutes" in untimed matches, "roundState" outside
        // concurrent matches, and "terrainMove" unless a pending ability carries a terrain move.
        // "inputLocked" is true while the match is paused, a reveal is pending, or a city penalty,
        // wheat placement or purchase action is active. "technologies" and "effectiveLoadout" are
        // picked by the viewer's seat.
        return map(
            "gameId", match.id(),
            "boardWidth", BoardGeometry.width(match.playerLimit()),
            "boardHeight", BoardGeometry.height(match.playerLimit()),
            "players", names,
            "player", viewer,
            "playerTitles", titles,
            "playerColors", colors,
            "aiPlayers", aiPlayers,
            "pieces", pieceSnapshots(match, viewer, currentReveal, nowMs),
            "terrain", terrainSnapshots(match),
            "turn", match.turn(),
            "status", match.status(),
            "winner", match.winner(),
            "victoryRevealEndsAt", match.victoryRevealEndsAt(),
            "draw", match.draw(),
            "paused", match.pause().paused(),
            "pauseState", match.pause().snapshot(match),
            "eliminated", eliminated(match),
            "options", map(
                "playerLimit", match.playerLimit(),
                "timed", match.timed(),
                "concurrent", match.concurrent(),
                "timerMinutes", match.timed() ? match.clock().timerMinutes() : null,
                "custom", match.custom(),
                "gameMode", match.setup().mode(),
                "startingSeats", startingSeats
            ),
            "startsAt", match.startsAt(),
            "clock", match.clock().snapshot(match),
            "credits", List.copyOf(match.credits()),
            "rounds", List.copyOf(match.rounds()),
            "technologies", match.setup().technologies().get(viewer),
            "effectiveLoadout", match.setup().effectiveLoadouts().get(viewer),
            "loadoutBlocks", match.setup().loadoutBlockNotices(viewer),
            "revision", match.revision(),
            "lastAction", ClassicChronicle.concealed(match.lastAction(), match.players()),
            "inputLocked", match.pause().paused() || match.hasPendingReveal()
                || match.cityPenalties().active() || match.wheatPlacements().pending()
                || match.purchaseActions().active(),
            "reveal", currentReveal,
            "cityPenalty", match.cityPenalties().snapshot(),
            "deathEffects", List.copyOf(match.deathEffects()),
            "impactDeaths", ClassicImpactDeaths.snapshot(match),
            "flashEffects", List.of(),
            "terrainFlashEffects", match.terrainLayers().flashes(),
            "creditEffects", match.creditEvents().snapshot(),
            "wheatPlacement", match.wheatPlacements().snapshot(match),
            "purchasePlacement", match.purchaseActions().snapshot(match, viewer),
            "shop", ClassicShopProjection.snapshot(match, viewer),
            "actionFocus", match.actionFocus(),
            "continuationPiece", match.continuationPiece(),
            "continuationKind", match.continuationKind(),
            "combatMove", combatMove(match),
            "terrainMove", match.pendingAbility() == null || match.pendingAbility().terrainMove() == null ? null
                : match.pendingAbility().terrainMove().snapshot(match.pendingAbility().actorId(), match.pendingAbility().startedAt()),
            "transportMove", transportMove(match),
            "moveHistory", match.moveHistory().snapshot(match, viewer),
            "projectile", projectile(match),
            "terrainRemoval", match.terrainRemoval().snapshot(viewer),
            "forestMix", match.forestMix().snapshot(match, viewer),
            "canAct", match.canPlayerAct(viewer),
            "roundState", match.concurrent() ? ClassicConcurrentTurns.snapshot(match) : null,
            "javaPlaytest", map(
                "mode", "movement-combat-abilities",
                "clockGeneration", match.clock().generation(),
                "limitations", "Java match parity is under validation. Use only on the isolated playtest server."
            )
        );
    }

    /**
     * Emits one map per projected piece at `nowMs`, masking identity fields for pieces the viewer
     * may not see.
     */
    private static List<Map<String, Object>> pieceSnapshots(ClassicMatch match, int viewer, Object currentReveal, long nowMs) {
        // With no current reveal this set is empty, so only the viewer's own pieces are visible
        // unless the victory reveal is running.
        Set<String> revealed = revealedIds(currentReveal);
        List<Map<String, Object>> result = new ArrayList<>();
        // The victory reveal needs both a winner and an end time, and holds only while now is
        // strictly earlier; with an end of 10000, now 9999 shows every piece and now 10000 does
        // not.
        boolean victoryReveal = match.winner() != null && match.victoryRevealEndsAt() != null
            && nowMs < match.victoryRevealEndsAt();
        for (ClassicPiece piece : match.projectedPieces(nowMs)) {
            // Other players' pieces stay hidden unless revealed or the victory reveal is running.
            boolean visible = victoryReveal || piece.owner() == viewer || revealed.contains(piece.id());
            // The unit definition is looked up even for hidden pieces, but its fields reach the
            // output only when the piece is visible.
            UnitDefinition unit = UnitDefinition.forKey(piece.kind());
            // An archer that moved in the previous round cannot use its ability yet.
            boolean cooldown = piece.kind().equals("archer")
                && piece.lastMovedRound() >= match.rounds().get(piece.owner()) - 1;
            // For the cooldown above, if the owner's round count is 5, a lastMovedRound of 4 or
            // more sets it and 3 does not. "abilityAvailable" has three states: for a visible
            // piece it is the negation of cooldown, for a hidden piece during a reveal it is
            // false, and for a hidden piece with no reveal it is null. "move" is null for negative
            // movement. Ownership, "recentlyActive" and coordinates are sent even for hidden
            // pieces.
            result.add(map(
                "id", piece.id(),
                "owner", piece.owner(),
                "kind", visible ? piece.kind() : "hidden",
                "name", visible ? unit.name() : "Unknown unit",
                "rank", visible ? unit.rank() : null,
                "effectiveRank", visible ? effectiveRank(match, piece, ClassicWizardDisclosure.rankIncludesWizards(currentReveal, piece.id())) : null,
                "move", visible && unit.movement() >= 0 ? unit.movement() : null,
                "ability", visible ? unit.ability() : null,
                "abilityText", visible ? unit.abilityText() : "",
                "abilityAvailable", visible ? Boolean.valueOf(!cooldown) : currentReveal == null ? null : Boolean.FALSE,
                "abilityCooldownText", visible && cooldown ? "Cooldown 1 turn" : "",
                "effectRange", visible ? unit.effectRange() : null,
                "allTerrain", visible && unit.allTerrain(),
                "recentlyActive", match.moveHistory().recentlyActive(match, piece, viewer),
                "q", piece.position().q(),
                "r", piece.position().r()
            ));
        }
        return result;
    }

    /**
     * A piece that is not in the match's piece list gets its base unit rank. Otherwise the whole
     * board is handed to `CombatRules.effectiveRank` as combat pieces in the same order as
     * `match.pieces()`, so the index passed in points at this piece.
     */
    private static int effectiveRank(ClassicMatch match, ClassicPiece piece, boolean includeWizards) {
        if (!match.pieces().contains(piece)) return UnitDefinition.forKey(piece.kind()).rank();
        ClassicPendingReveal pending = match.pendingReveal();
        // The piece counts as attacking only while it is the attacker of a pending reveal of kind
        // "combat". Only then does it receive the pending attack bonus, and only then, outside
        // purchases, is its rank measured from the support position rather than its current cell.
        boolean attacking = pending != null && pending.kind().equals("combat")
            && pending.attackerId().equals(piece.id());
        HexCell position = attacking && !pending.purchase() ? pending.supportPosition() : piece.position();
        // The piece's own index is passed as the partial-move index only when it is the
        // continuation piece of an unfinished "movement" continuation; otherwise -1 is passed.
        int partialMoveIndex = piece.id().equals(match.continuationPiece())
            && "movement".equals(match.continuationKind()) ? match.pieces().indexOf(piece) : -1;
        return CombatRules.effectiveRank(
            match.pieces().stream().map(ClassicPiece::combatPiece).toList(),
            match.pieces().indexOf(piece),
            attacking ? pending.attackBonus() : 0,
            position, attacking, partialMoveIndex,
            match.partialMoveTraversedWilderness(), match.terrain(), includeWizards
        );
    }

    /**
     * Produces one entry per board cell in the order `BoardGeometry.cells` yields them, with its
     * terrain kind and the art and offset from the terrain layers.
     */
    private static List<Map<String, Object>> terrainSnapshots(ClassicMatch match) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (HexCell cell : BoardGeometry.cells(match.playerLimit())) {
            String kind = match.terrain().get(cell);
            result.add(map("q", cell.q(), "r", cell.r(), "kind", kind,
                "art", match.terrainLayers().art(cell), "offset", match.terrainLayers().offset(cell)));
        }
        return result;
    }

    /**
     * Only one reveal is returned, checked in this order. Each timed branch ends 4000 ms after its
     * own start.
     */
    static Object reveal(ClassicMatch match) {
        if (match.cityPenalties().hasChoice()) return match.cityPenalties().reveal(match);
        if (match.pendingAbility() != null) return abilityReveal(match);
        ClassicPendingReveal pending = match.pendingReveal();
        // With no pending reveal, an active guardian nullification is still shown, listing only
        // the nullifier.
        if (pending == null) {
            if (!match.guardianState().active()) return null;
            return map(
                "kind", "guardian-nullification",
                "pieceIds", List.of(match.guardianState().nullifierId()),
                "endsAt", match.guardianState().startedAt() + 4_000L
            );
        }
        // A guardian reveal shows the attacker and the guardian and flashes the guardian.
        if (pending.kind().equals("guardian")) {
            return map(
                "kind", "guardian",
                "pieceIds", List.of(pending.attackerId(), pending.guardianId()),
                "flashes", List.of(map("pieceId", pending.guardianId(), "color", "#8edfff")),
                "endsAt", pending.startedAt() + 4_000L
            );
        }
        // A combat reveal gathers ids in this order: attacker, defender, twin partners,
        // wizard-line endpoints, raiders credited for each prospective death, and the active
        // nullifier. The LinkedHashSet below removes repeats while keeping the first position of
        // each.
        List<String> ids = new ArrayList<>();
        ids.add(pending.attackerId());
        ids.add(pending.defenderId());
        // `find` throws if either combatant is no longer in the match's piece list.
        ClassicPiece attacker = find(match, pending.attackerId());
        ClassicPiece defender = find(match, pending.defenderId());
        String outcome = ClassicCombatEvents.outcome(match, pending);
        // Twin partners are added for the attacker unless the outcome is "attacker", and for the
        // defender unless it is "defender". Any other outcome string adds twins for both sides.
        if (!outcome.equals("attacker")) addDyingTwinPartner(match, attacker, ids);
        if (!outcome.equals("defender")) addDyingTwinPartner(match, defender, ids);
        List<Map<String, Object>> lines = ClassicWizardDisclosure.combatLines(match, pending);
        for (Map<String, Object> line : lines) {
            ids.add((String) line.get("fromId"));
            ids.add((String) line.get("toId"));
        }
        for (ClassicCredits.Death death : ClassicCredits.prospectiveDeaths(match, pending)) {
            for (ClassicPiece raider : ClassicCredits.creditingRaiders(match, death.piece(), death.cell())) {
                ids.add(raider.id());
            }
        }
        if (match.guardianState().active()) ids.add(match.guardianState().nullifierId());
        return map(
            "kind", "combat",
            "pieceIds", new ArrayList<>(new LinkedHashSet<>(ids)),
            "wizardLines", lines,
            "endsAt", pending.startedAt() + 4_000L
        );
    }

    /**
     * Mirrors the combat reveal for a pending ability. Ids are deduplicated with `distinct`, which
     * keeps the first occurrence of each.
     */
    private static Object abilityReveal(ClassicMatch match) {
        ClassicPendingAbility pending = match.pendingAbility();
        List<String> ids = new ArrayList<>();
        ids.add(pending.actorId());
        // The target is skipped for transport; in that case the receiver is added further down
        // instead.
        if (pending.targetId() != null && !pending.kind().equals("transport")) ids.add(pending.targetId());
        if (pending.kind().equals("detonate")) {
            ClassicPiece actor = find(match, pending.actorId());
            // Detonation victims are listed only if the actor is still on the board; `find` throws
            // before this null check can apply when the actor is absent.
            if (actor != null) {
                for (ClassicPiece victim : ClassicAbilities.detonationVictims(match, actor)) ids.add(victim.id());
            }
        }
        // For a terrain move, opposing pieces standing on either the source or the destination
        // cell are revealed. The moving player's own pieces are already visible to that player.
        if (pending.terrainMove() != null) {
            for (HexCell cell : List.of(pending.terrainMove().source(), pending.terrainMove().destination())) {
                ClassicPiece occupant = match.pieceAt(cell);
                if (occupant != null && occupant.owner() != pending.player()) ids.add(occupant.id());
            }
        }
        List<Map<String, Object>> lines = ClassicWizardDisclosure.abilityLines(match, pending);
        // Only the origin of each wizard line is added here, unlike combat reveals, which add both
        // ends.
        for (Map<String, Object> line : lines) ids.add((String) line.get("fromId"));
        if (pending.kind().equals("transport") && pending.receiverId() != null) ids.add(pending.receiverId());
        for (ClassicCredits.Death death : ClassicAbilities.prospectiveDeaths(match, pending)) {
            for (ClassicPiece raider : ClassicCredits.creditingRaiders(match, death.piece(), death.cell())) {
                ids.add(raider.id());
            }
        }
        if (match.guardianState().active()) ids.add(match.guardianState().nullifierId());
        Map<String, Object> result = map(
            "kind", "ability",
            "ability", pending.kind(),
            "pieceIds", ids.stream().distinct().toList(),
            "wizardLines", lines,
            "endsAt", pending.startedAt() + 4_000L
        );
        // The ability's reveal effects are merged last, so any key they share with the fields
        // above replaces the earlier value.
        result.putAll(ClassicAbilityEvents.revealEffects(match, pending));
        return result;
    }

    /**
     * Adds every "twins" piece with the combatant's owner to the id list, skipping ids already
     * present; a non-twins combatant adds nothing.
     */
    private static void addDyingTwinPartner(ClassicMatch match, ClassicPiece combatant, List<String> ids) {
        if (!combatant.kind().equals("twins")) return;
        for (ClassicPiece piece : match.pieces()) {
            if (piece.owner() == combatant.owner() && piece.kind().equals("twins")
                && !ids.contains(piece.id())) ids.add(piece.id());
        }
    }

    /**
     * Describes the combat animation only for a pending combat that has an origin. "approach" is
     * null without a support position, and the "purchase" key appears only when the combat is a
     * purchase.
     */
    private static Object combatMove(ClassicMatch match) {
        ClassicPendingReveal pending = match.pendingReveal();
        if (pending == null || !pending.kind().equals("combat") || pending.origin() == null) return null;
        Map<String, Object> result = map(
            "attackerId", pending.attackerId(),
            "defenderId", pending.defenderId(),
            "origin", cell(pending.origin()),
            "destination", cell(pending.destination()),
            "approach", pending.supportPosition() == null ? null : cell(pending.supportPosition()),
            "startedAt", pending.startedAt(),
            "endsAt", pending.startedAt() + 4_000L,
            "outcome", ClassicCombatEvents.outcome(match, pending),
            "attacks", ClassicCombatEvents.attacks(match, pending)
        );
        if (pending.purchase()) result.put("purchase", true);
        return result;
    }

    /**
     * Only ranged and detonate abilities produce a projectile. With no target, the projectile
     * starts and ends on the actor's own cell. The id joins actor id and start time, so actor a7
     * starting at 12000 yields "a7:12000".
     */
    private static Object projectile(ClassicMatch match) {
        ClassicPendingAbility pending = match.pendingAbility();
        if (pending == null || !Set.of("ranged", "detonate").contains(pending.kind())) return null;
        ClassicPiece actor = find(match, pending.actorId());
        ClassicPiece target = pending.targetId() == null ? actor : find(match, pending.targetId());
        return map("id", pending.actorId() + ":" + pending.startedAt(),
            "kind", pending.kind(), "actorId", actor.id(), "targetId", pending.targetId(),
            "source", cell(actor.position()), "destination", cell(target.position()),
            "startedAt", pending.startedAt());
    }

    /**
     * The transport target is the passenger; its current cell is the origin and the pending
     * destination is the end.
     */
    private static Object transportMove(ClassicMatch match) {
        ClassicPendingAbility pending = match.pendingAbility();
        if (pending == null || !pending.kind().equals("transport")) return null;
        ClassicPiece passenger = find(match, pending.targetId());
        return map("pieceId", passenger.id(), "origin", cell(passenger.position()),
            "destination", cell(pending.destination()), "startedAt", pending.startedAt(),
            "endsAt", pending.startedAt() + 4_000L);
    }

    /**
     * Expects the reveal to be a map whose "pieceIds" is a list of strings; `Set.copyOf` throws a
     * NullPointerException for a null list or a null id.
     */
    private static Set<String> revealedIds(Object shown) {
        if (shown == null) return Set.of();
        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>) ((Map<String, Object>) shown).get("pieceIds");
        return Set.copyOf(ids);
    }

    /**
     * Returns the first piece with the given id and throws NoSuchElementException when none
     * matches, so callers need the id to be on the board.
     */
    private static ClassicPiece find(ClassicMatch match, String id) {
        return match.pieces().stream().filter(piece -> piece.id().equals(id)).findFirst().orElseThrow();
    }

    private static List<Integer> eliminated(ClassicMatch match) {
        return match.lifecycle().snapshot();
    }

    /**
     * Coordinate pair in the same q/r shape used by piece and terrain entries.
     */
    static Map<String, Object> cell(HexCell cell) {
        return map("q", cell.q(), "r", cell.r());
    }

    // Builds an insertion-ordered map from alternating keys and values.
    static Map<String, Object> map(Object... fields) {
        // Keys must sit at even positions and be strings. An odd argument count throws
        // ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its first position
        // but takes the later value, and null values are stored as given.
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < fields.length; index += 2) {
            result.put((String) fields[index], fields[index + 1]);
        }
        return result;
    }
}
