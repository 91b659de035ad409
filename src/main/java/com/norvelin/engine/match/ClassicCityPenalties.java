/*
 * Runs city penalties in two phases after combat or an ability. afterCombat and afterAbility ask
 * CityPenaltyRules for penalties, and begin opens an Active penalty for the first subject, chosen
 * for by the next active player after that subject. choose stores the picked target as a Choice,
 * which reveal exposes for four seconds; resolve then destroys the target unless it is a flag,
 * clears both fields, and either opens the next penalty or hands control back to the purchase flow
 * or finishAction.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Private lifecycle state for city civilian penalties. */
final class ClassicCityPenalties {
    /**
     * Active is set while a penalty awaits or holds a choice; Choice is set by choose only while
     * an Active exists and is cleared by resolve and clear.
     */
    private Active active;
    private Choice choice;

    boolean active() {
        return active != null;
    }

    boolean hasChoice() {
        return choice != null;
    }

    /**
     * Callers must check active first, since this dereferences the Active record.
     */
    int choicePlayer() {
        return active.chooser();
    }

    HexCell source() {
        return active == null ? null : active.source();
    }

    List<CityPenaltyRules.Penalty> remaining() {
        return active == null ? Collections.emptyList() : active.remaining();
    }

    void clear() {
        active = null;
        choice = null;
    }

    Map<String, Object> snapshot() {
        return active == null
                ? null
                : Map.of(
                        "subject", active.subject(),
                        "chooser", active.chooser());
    }

    /**
     * Null until a target is chosen. A flag reveals only itself; any other target also reveals the
     * raiders credited for it and adds a cityAttack animation from the choice source to the
     * target. endsAt is four seconds after the choice, so a choice at 10000 ms ends at 14000 ms.
     */
    Map<String, Object> reveal(ClassicMatch match) {
        if (choice == null) {
            return null;
        }
        ClassicPiece target = match.piece(choice.targetId());
        if (target == null) {
            throw new IllegalStateException("City target is missing.");
        }
        List<String> revealed = new ArrayList<>();
        revealed.add(target.id());
        if (!target.kind().equals("flag")) {
            for (ClassicPiece raider : ClassicCredits.creditingRaiders(match, target, target.position())) {
                revealed.add(raider.id());
            }
        }
        // The cityAttack key is present even for flags, holding null.
        Map<String, Object> presentation = ClassicProjection.map(
                "kind", "city",
                "pieceIds", revealed,
                        "cityAttack", null,
                "endsAt", choice.startedAt() + 4_000L);
        if (!target.kind().equals("flag")) {
            // The id pairs the revision with the target id, so repeated reveals at one revision
            // carry the same id.
            presentation.put("cityAttack", ClassicProjection.map(
                    "id", "city:" + match.revision() + ":" + target.id(),
                    "startedAt", choice.startedAt(),
                    "source", ClassicProjection.cell(choice.source()),
                    "destination", ClassicProjection.cell(target.position())));
        }
        return presentation;
    }

    boolean afterCombat(
            ClassicMatch match,
            ClassicPendingReveal pending,
            String outcome,
            ClassicPiece defender,
            ClassicPiece survivor) {
        // Penalties linked from deaths in this combat are passed in alongside the combat outcome.
        List<CityPenaltyRules.Penalty> penalties = CityPenaltyRules.combat(
                pending.player(),
                defender.owner(),
                pending.purchase(),
                outcome,
                pending.supportPosition(),
                pending.destination(),
                match.terrain(),
                match.deaths().takeLinkedCityPenalties());
        return begin(
                match,
                pending.player(),
                survivor,
                true,
                pending.landedOnRoad(),
                pending.purchase(),
                penalties);
    }

    boolean afterAbility(
            ClassicMatch match,
            ClassicPendingAbility pending,
            HexCell attackerCell,
            ClassicAbilities.Resolution resolution) {
        List<CityPenaltyRules.Penalty> penalties = CityPenaltyRules.ability(
                pending.kind(),
                pending.player(),
                attackerCell,
                resolution.destructiveCells(),
                match.terrain(),
                match.deaths().takeLinkedCityPenalties());
        // Only a ranged ability counts as an attack, and abilities never continue a purchase.
        ClassicPiece survivor = resolution.survivor();
        boolean landedOnRoad = survivor != null && "road".equals(match.terrain().get(survivor.position()));
        return begin(
                match,
                pending.player(),
                survivor,
                pending.kind().equals("ranged"),
                landedOnRoad,
                false,
                penalties);
    }

    private boolean begin(
            ClassicMatch match,
            int eventPlayer,
            ClassicPiece survivor,
            boolean wasAttack,
            boolean landedOnRoad,
            boolean purchase,
            List<CityPenaltyRules.Penalty> penalties) {
        // Returns false, opening no penalty state, when the match is already won or nothing needs
        // penalizing.
        if (match.winner() != null || penalties.isEmpty()) {
            return false;
        }
        // The first penalty starts now; the rest wait in remaining, which start copies so the
        // sublist view does not stay tied to the caller's list.
        CityPenaltyRules.Penalty first = penalties.get(0);
        start(
                match,
                first.subject(),
                eventPlayer,
                survivor == null ? null : survivor.id(),
                wasAttack,
                landedOnRoad,
                purchase,
                first.source(),
                penalties.subList(1, penalties.size()));
        return true;
    }

    private void start(
            ClassicMatch match,
            int subject,
            int actingPlayer,
            String survivorId,
            boolean wasAttack,
            boolean landedOnRoad,
            boolean purchase,
            HexCell source,
            List<CityPenaltyRules.Penalty> remaining) {
        // The chooser is the next active player after the penalized subject, so the subject never
        // picks its own unit unless nextActive returns it.
        active = new Active(
                subject,
                match.lifecycle().nextActive(match, subject),
                actingPlayer,
                survivorId,
                wasAttack,
                landedOnRoad,
                purchase,
                source,
                List.copyOf(remaining));
        match.setLastAction(match.lastAction() + " City civilians demand another unit.");
    }

    /**
     * Rejects a second choice during a running reveal, any player other than the chooser, and
     * targets not owned by the subject; any such unit, a flag included, is allowed. nowMs starts
     * the four-second reveal.
     */
    void choose(ClassicMatch match, int player, String targetId, long nowMs) {
        if (choice != null) {
            throw new IllegalArgumentException("Wait for the current reveal to finish.");
        }
        if (active == null || active.chooser() != player) {
            throw new IllegalArgumentException("You are not choosing a city penalty.");
        }
        ClassicPiece target = match.piece(targetId);
        if (target == null || target.owner() != active.subject()) {
            throw new IllegalArgumentException("Choose any unit belonging to the penalized player.");
        }
        match.focus(player, target.position());
        choice = new Choice(target.id(), nowMs, active.source());
        match.setLastAction(match.players().get(player).name()
                + " chose " + UnitDefinition.forKey(target.kind()).name()
                + " for the city penalty. It is revealed for 4 seconds.");
        match.advanceRevision();
    }

    void resolve(ClassicMatch match, long nowMs) {
        if (choice == null || active == null) {
            throw new IllegalStateException("No City strike is pending.");
        }
        ClassicPiece target = match.piece(choice.targetId());
        if (target == null) {
            throw new IllegalStateException("City target is missing.");
        }
        // Whether the target stood on a city cell is read before destruction, while the piece
        // still has its position.
        HexCell newCityAttackerOrigin = "city".equals(match.terrain().get(target.position()))
                ? target.position()
                : null;
        if (target.kind().equals("flag")) {
            match.setLastAction("The Flag was revealed, but is immune to city terrorism.");
        } else {
            String killed = UnitDefinition.forKey(target.kind()).name();
            match.deaths().destroyCity(
                    match,
                    target,
                    target.position(),
                    nowMs,
                    active.chooser(),
                    choice.source(),
                    choice.startedAt());
            match.setLastAction("City civilians destroyed " + killed + ".");
        }
        // Penalties caused by this destruction run before those still queued from earlier.
        List<CityPenaltyRules.Penalty> remaining = new ArrayList<>(match.deaths().takeLinkedCityPenalties());
        remaining.addAll(active.remaining());
        // Both fields are cleared before start so a chained penalty can open a new Active, with
        // the old one kept for its carried-over details.
        Active previous = active;
        choice = null;
        active = null;
        // A unit destroyed on a city cell makes its chooser the next subject, with that cell as
        // source, if the chooser is still in the game. With three players, subject 1 and chooser 2
        // picking a unit on a city gives subject 2 and chooser nextActive(2). Otherwise the next
        // queued penalty runs, then the purchase finish, then the ordinary action finish.
        if (newCityAttackerOrigin != null
                && match.winner() == null
                && !match.lifecycle().isEliminated(previous.chooser())) {
            start(
                    match,
                    previous.chooser(),
                    previous.actingPlayer(),
                    previous.survivorId(),
                    previous.wasAttack(),
                    previous.landedOnRoad(),
                    previous.purchase(),
                    newCityAttackerOrigin,
                    remaining);
        } else if (!remaining.isEmpty() && match.winner() == null) {
            CityPenaltyRules.Penalty next = remaining.remove(0);
            start(
                    match,
                    next.subject(),
                    previous.actingPlayer(),
                    previous.survivorId(),
                    previous.wasAttack(),
                    previous.landedOnRoad(),
                    previous.purchase(),
                    next.source(),
                    remaining);
        } else if (match.winner() == null && previous.purchase()) {
            match.purchaseActions().finish(match, previous.actingPlayer());
        } else if (match.winner() == null) {
            match.finishAction(
                    previous.actingPlayer(),
                    match.piece(previous.survivorId()),
                    previous.wasAttack(),
                    previous.landedOnRoad(),
                    nowMs);
        }
        // The revision advances once per resolve, even when the match has ended.
        match.advanceRevision();
    }

    private record Active(
            int subject,
            int chooser,
            int actingPlayer,
            String survivorId,
            boolean wasAttack,
            boolean landedOnRoad,
            boolean purchase,
            HexCell source,
            List<CityPenaltyRules.Penalty> remaining) {}

    private record Choice(
            String targetId,
            long startedAt,
            HexCell source) {}
}
