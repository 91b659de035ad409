/*
 * Works out which wizards must be publicly shown as having influenced a pending combat or ability,
 * returning lines from each wizard id to the supported piece id. combatLines() and abilityLines()
 * recompute results through ClassicCombatEvents.outcome or CombatRules.effectiveRank and emit
 * lines only where wizards change the result. combatLines() also emits lines for a piece that
 * wizards lift above a spy's opponent. rankIncludesWizards() later reads those lines from a public
 * reveal to decide whether a piece's shown rank may include wizard help. supporters() is the
 * single rule for which wizards count: same owner, within circular range, and with neither the
 * wizard nor the anchor cell on forest.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.CombatRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Classic-only public explanation for Wizards' hidden rank and success effects. */
final class ClassicWizardDisclosure {
    private ClassicWizardDisclosure() {
    }

    static List<Map<String, Object>> combatLines(ClassicMatch match, ClassicPendingReveal pending) {
        ClassicPiece attacker = match.piece(pending.attackerId());
        ClassicPiece defender = match.piece(pending.defenderId());
        // This baseline result is used to detect whether any one unit's wizards change the
        // outcome.
        String naturalWinnerOwner = ClassicCombatEvents.outcome(match, pending);
        // Spy displacement lines come first; later lines skip exact duplicates of them.
        List<Map<String, Object>> displacementLines =
                spyDisplacementLines(match, pending, attacker, defender);
        List<Map<String, Object>> lines = new ArrayList<>(displacementLines);
        for (ClassicPiece unit : List.of(attacker, defender)) {
            // An attacker that is not a purchase is judged from the pending support position
            // instead of its current cell; the defender always uses its own cell.
            HexCell at = unit == attacker && !pending.purchase()
                    ? pending.supportPosition()
                    : unit.position();
            List<ClassicPiece> wizards = supporters(match, unit, at);
            if (wizards.isEmpty()) {
                continue;
            }
            // Each unit is tested on its own, so a side's wizards are disclosed only when that
            // unit's id alone changes the result.
            String winnerOwner = ClassicCombatEvents.outcome(match, pending, Set.of(unit.id()));
            // If the real result changes, the public wizard success effect must explain it.
            if (naturalWinnerOwner.equals(winnerOwner)) {
                continue;
            }
            for (ClassicPiece wizard : wizards) {
                Map<String, Object> line = line(wizard, unit);
                // Lines built with Map.of compare by value, so the same wizard-to-unit pair is
                // never listed twice.
                if (!lines.contains(line)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * For each spy in the fight, finds the piece on its opponent's side that wizards raise above
     * the opponent, and discloses that piece's supporters.
     */
    private static List<Map<String, Object>> spyDisplacementLines(
            ClassicMatch match,
            ClassicPendingReveal pending,
            ClassicPiece attacker,
            ClassicPiece defender
    ) {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (ClassicPiece spyCandidate : List.of(attacker, defender)) {
            if (!spyCandidate.kind().equals("spy")) {
                continue;
            }
            ClassicPiece spy = spyCandidate;
            // The filter below keeps every piece sharing the opponent's owner.
            ClassicPiece actual = spy == attacker ? defender : attacker;
            List<ClassicPiece> enemies = match.pieces().stream()
                    .filter(candidate -> candidate.owner() == actual.owner())
                    .toList();
            int naturalActualRank =
                    combatRank(match, pending, actual, false);
            int naturalBestRank = enemies.stream()
                    .mapToInt(candidate -> combatRank(match, pending, candidate, false))
                    .max()
                    .getAsInt();
            // Displacement is only possible when the opponent is naturally its side's top rank,
            // ties allowed. For example, with natural ranks 5 and 4 the 5 passes, but a 4 whose
            // side holds a 5 is skipped.
            if (naturalActualRank != naturalBestRank) {
                continue;
            }
            int actualRank =
                    combatRank(match, pending, actual, true);
            // A displacer must outrank the opponent once wizards count and must itself have
            // supporters. For example, against an opponent at 5 with wizards, a natural 4 raised
            // to 6 qualifies. Ties break by hex distance, then r, q and id, so the choice is
            // deterministic.
            Optional<ClassicPiece> displaced = enemies.stream()
                    .filter(candidate -> candidate != actual
                            && combatRank(match, pending, candidate, true) > actualRank
                            && !supporters(
                            match,
                            candidate,
                            candidate == attacker && !pending.purchase()
                                    ? pending.supportPosition()
                                    : candidate.position()
                    ).isEmpty())
                    .min(Comparator
                            .comparingInt((ClassicPiece candidate) ->
                                    BoardGeometry.distance(actual.position(), candidate.position()))
                            .thenComparingInt(candidate -> candidate.position().r())
                            .thenComparingInt(candidate -> candidate.position().q())
                            .thenComparing(ClassicPiece::id));
            if (displaced.isEmpty()) {
                continue;
            }
            ClassicPiece demoted = displaced.get();
            HexCell demotedAt = demoted == attacker && !pending.purchase()
                    ? pending.supportPosition()
                    : demoted.position();
            // The displaced piece's supporters are found with the same anchor rule that
            // combatLines uses.
            for (ClassicPiece wizard : supporters(match, demoted, demotedAt)) {
                lines.add(line(wizard, demoted));
            }
        }
        return lines;
    }

    private static int combatRank(
            ClassicMatch match,
            ClassicPendingReveal pending,
            ClassicPiece piece,
            boolean includeWizards
    ) {
        // Attack bonus and support position apply only to the attacker, so the same piece can rank
        // differently in each role.
        boolean isAttacker = piece.id().equals(pending.attackerId());
        return CombatRules.effectiveRank(
                match.pieces().stream().map(ClassicPiece::combatPiece).toList(),
                match.pieces().indexOf(piece),
                isAttacker ? pending.attackBonus() : 0,
                isAttacker ? pending.supportPosition() : null,
                isAttacker,
                -1,
                match.partialMoveTraversedWilderness(),
                match.terrain(),
                includeWizards
        );
    }

    static List<Map<String, Object>> abilityLines(ClassicMatch match, ClassicPendingAbility pending) {
        // Other ability kinds never produce wizard lines.
        if (!Set.of("convert", "ranged").contains(pending.kind())) {
            return Collections.emptyList();
        }
        ClassicPiece actor = match.piece(pending.actorId());
        ClassicPiece target = match.piece(pending.targetId());
        if (actor == null || target == null) {
            return Collections.emptyList();
        }
        // Success is computed with and without wizards, and lines appear only when wizards flip
        // the result in either direction.
        boolean success = succeeds(match, pending.kind(), actor, target, true);
        boolean naturalSuccess = succeeds(match, pending.kind(), actor, target, false);
        if (success == naturalSuccess) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> lines = new ArrayList<>();
        // Supporters of both the actor and the target are listed, each measured from the piece's
        // current cell.
        for (ClassicPiece wizard : supporters(match, actor, actor.position())) {
            lines.add(line(wizard, actor));
        }
        for (ClassicPiece wizard : supporters(match, target, target.position())) {
            lines.add(line(wizard, target));
        }
        return lines;
    }

    /**
     * Returns true when the reveal is not a map, is of another kind, or does not list the piece.
     * Inside a combat or ability reveal that lists the piece, its rank includes wizards only if
     * some line points to it, so undisclosed support stays out of the shown rank.
     */
    static boolean rankIncludesWizards(Object reveal, String pieceId) {
        if (!(reveal instanceof Map<?, ?> publicReveal)) {
            return true;
        }
        Object kind = publicReveal.get("kind");
        if (!Set.of("combat", "ability").contains(kind)
                || !((List<?>) publicReveal.get("pieceIds")).contains(pieceId)) {
            return true;
        }
        for (Object lineValue : (List<?>) publicReveal.get("wizardLines")) {
            Map<?, ?> line = (Map<?, ?>) lineValue;
            if (pieceId.equals(line.get("toId"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean succeeds(
            ClassicMatch match,
            String kind,
            ClassicPiece actor,
            ClassicPiece target,
            boolean includeWizards
    ) {
        // A bomb target makes both variants fail, so bombs never yield ability lines.
        if (target.kind().equals("bomb")) {
            return false;
        }
        // Ranged passes a bonus of 3 for the actor and succeeds on a tie, while convert needs the
        // target strictly lower. For example, with both effective ranks at 6, ranged succeeds and
        // convert fails.
        int actorRank = rank(match, actor, kind.equals("ranged") ? 3 : 0, includeWizards);
        int targetRank = rank(match, target, 0, includeWizards);
        return kind.equals("ranged") ? targetRank <= actorRank : targetRank < actorRank;
    }

    private static int rank(
            ClassicMatch match,
            ClassicPiece piece,
            int rangedBonus,
            boolean includeWizards
    ) {
        // Unlike combatRank, this passes no support position, no attacker role and no wilderness
        // flag.
        return CombatRules.effectiveRank(
                match.pieces().stream().map(ClassicPiece::combatPiece).toList(),
                match.pieces().indexOf(piece),
                rangedBonus,
                null,
                false,
                -1,
                false,
                match.terrain(),
                includeWizards
        );
    }

    private static List<ClassicPiece> supporters(
            ClassicMatch match,
            ClassicPiece target,
            HexCell anchor
    ) {
        // A null anchor falls back to the target's own cell.
        HexCell source = anchor != null ? anchor : target.position();
        // A piece anchored on forest receives no wizard support at all.
        if (match.terrain().get(source).equals("forest")) {
            return Collections.emptyList();
        }
        // Counts same-owner wizards other than the target that stand outside forest and within
        // circular range of the anchor.
        return match.pieces().stream()
                .filter(piece -> piece != target
                        && piece.owner() == target.owner()
                        && piece.kind().equals("wizard")
                        && !match.terrain().get(piece.position()).equals("forest")
                        && BoardGeometry.inCircularRange(piece.position(), source))
                .toList();
    }

    private static Map<String, Object> line(ClassicPiece wizard, ClassicPiece target) {
        // Map.of gives value equality, which the contains check in combatLines relies on.
        return Map.of("fromId", wizard.id(), "toId", target.id());
    }
}
