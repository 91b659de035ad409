/*
 * Runs one shop purchase from payment to placement. buy checks that the buyer may act and that no
 * other multi-step action is open, then moves one or all reserve pieces of a kind into a queue and
 * charges credits. place puts the head of that queue on a hex beside a friendly piece. The
 * placement may stop on an enemy guardian's block, open a combat reveal on an enemy-held hex, or
 * go through to finish, which ends the turn once the queue is empty. refund returns unplaced and
 * blocked pieces to the reserve along with part of the payment. The fields hold the open purchase
 * between these calls.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.BoardGeometry;
import com.norvelin.engine.geometry.HexCell;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassicPurchaseActions {
    /**
     * Orders cells by r, then q, so legal cells are listed row by row: (q=3, r=0) comes before
     * (q=0, r=1).
     */
    private static final Comparator<HexCell> CELL_ORDER = Comparator.comparingInt(HexCell::r)
            .thenComparingInt(HexCell::q);

    private int player;
    /**
     * Queue of bought pieces not yet placed; null means no purchase is open. It can be empty but
     * still non-null after a combat placement, until finish runs.
     */
    private List<ClassicPiece> pieces;
    private int cost;
    private int quantity;
    /**
     * Counts only placements that got past the guardian check; refund uses it to price what is
     * returned.
     */
    private int placedCount;

    boolean active() { return pieces != null; }

    void clear() { pieces = null; }

    /**
     * Prices each reserve piece singly, at full unit cost, and returns true at the first
     * affordable non-flag, non-wheat piece with a legal hex. Friendliness comes from the piece's
     * own owner field, as in legalCells.
     */
    boolean hasAffordablePurchase(ClassicMatch match, int buyer) {
        List<ClassicPiece> reserve = match.setup().reserves().get(buyer);
        for (ClassicPiece piece : reserve) {
            UnitDefinition definition = UnitDefinition.forKey(piece.kind());
            if (Set.of("flag", "wheat").contains(piece.kind())
                    || definition.cost() > match.credits().get(buyer)) continue;
            if (!legalCells(match, piece).isEmpty()) return true;
        }
        return false;
    }

    void buy(ClassicMatch match, int buyer, String requestedKind, int requestedQuantity) {
        if (!match.status().equals("active")) {
            throw new IllegalArgumentException("Units may only be bought on your turn.");
        }
        if (match.pause().paused()) {
            throw new IllegalArgumentException("This match is paused.");
        }
        // Concurrent matches leave the permission check to requireCanAct; otherwise only the
        // player whose turn it is may buy.
        if (match.concurrent()) match.concurrentRounds().requireCanAct(buyer,
                ClassicConcurrentTurns.activePlayers(match));
        else if (buyer != match.turn()) {
            throw new IllegalArgumentException("It is not your turn.");
        }
        // The shop stays shut while any other multi-step action is open, including an earlier
        // purchase that is still being placed.
        if (match.hasPendingReveal() || match.cityPenalties().active()
                || match.wheatPlacements().pending() || active()
                || match.continuationPiece() != null || match.forestMix().active()) {
            throw new IllegalArgumentException("Finish the current action before opening the shop.");
        }
        // Looked up directly in the map so an unknown kind gives null and is rejected below rather
        // than resolved.
        UnitDefinition definition = UnitDefinition.all().get(requestedKind);
        List<ClassicPiece> reserve = match.setup().reserves().get(buyer);
        List<ClassicPiece> available = reserve.stream()
                .filter(piece -> piece.kind().equals(requestedKind)).toList();
        if (definition == null || Set.of("flag", "wheat").contains(requestedKind) || available.isEmpty()) {
            throw new IllegalArgumentException("That unit type is not available to buy.");
        }
        // Only one or exactly all: with 4 in reserve, asking for 2 fails.
        if (requestedQuantity != 1 && requestedQuantity != available.size()) {
            throw new IllegalArgumentException("Buy one unit or all available units of one type.");
        }
        // Bulk price is capped at 3. Four units at cost 2 give min(8, 3) = 3, while two at cost 1
        // give 2. A single unit always pays its full cost.
        int requestedCost = requestedQuantity == 1 ? definition.cost()
                : Math.min(definition.cost() * requestedQuantity, 3);
        if (match.credits().get(buyer) < requestedCost) {
            throw new IllegalArgumentException("You do not have enough credits for that purchase.");
        }
        // Takes the first matching pieces in reserve order. Only the first is checked here; each
        // later piece is checked when it is placed.
        List<ClassicPiece> selected = available.subList(0, requestedQuantity);
        if (legalCells(match, selected.get(0)).isEmpty()) {
            throw new IllegalArgumentException("There is no legal hex for this purchase.");
        }

        // No state changes until every check above has passed, so a rejected request leaves the
        // reserve and credits as they were.
        match.claimAction(buyer);
        player = buyer;
        // Copied into a mutable list because place removes pieces from its front.
        pieces = new ArrayList<>(selected);
        cost = requestedCost;
        quantity = requestedQuantity;
        placedCount = 0;
        reserve.removeAll(selected);
        for (ClassicPiece piece : pieces) piece.setOwner(buyer);
        // Credits are taken at purchase time; refund is the only path here that gives any back.
        match.credits().set(buyer, match.credits().get(buyer) - requestedCost);
        match.setLastAction(match.players().get(buyer).name() + " bought " + requestedQuantity
                + " unit(s) and must place them.");
        match.advanceRevision();
    }

    void place(ClassicMatch match, int buyer, HexCell cell, long nowMs) {
        if (!match.status().equals("active") || match.hasPendingReveal()
                || match.cityPenalties().active()) {
            throw new IllegalArgumentException("A purchased unit cannot be placed now.");
        }
        if (match.wheatPlacements().pending()) {
            throw new IllegalArgumentException("The pending Wheat must be placed first.");
        }
        // An empty queue means every piece is down and the purchase is only waiting for finish.
        if (!active() || player != buyer || pieces.isEmpty()) {
            throw new IllegalArgumentException("Only the buyer may place the purchased unit.");
        }
        ClassicPiece placed = pieces.get(0);
        // Bombs may only go on empty hexes; other kinds may also land on an enemy piece, as
        // legalCells decides.
        if (!legalCells(match, placed).contains(cell)) {
            throw new IllegalArgumentException("Place beside a friendly unit on a legal "
                    + (placed.kind().equals("bomb") ? "empty hex." : "empty or enemy hex."));
        }
        // The piece leaves the queue and joins the board before the guardian check, so a blocked
        // piece sits on the board until refund takes it off by id.
        pieces.remove(0);
        placed.setPosition(cell);
        placed.setLastMovedRound(match.rounds().get(buyer));
        match.pieces().add(placed);
        match.moveHistory().recordActivity(buyer, match.rounds().get(buyer), List.of(placed.id()));
        match.focusPurchase(buyer, cell);

        // Found before the blocker check. legalCells never offers a hex held by a friendly piece,
        // so any occupant here is an enemy.
        ClassicPiece target = match.pieces().stream()
                .filter(piece -> piece != placed && piece.position().equals(cell))
                .findFirst().orElse(null);
        ClassicPiece guardian = purchaseBlocker(match, buyer, cell, nowMs);
        // A guardian block opens a reveal and returns without counting the placement or calling
        // finish.
        if (guardian != null) {
            match.pendingReveal = ClassicPendingReveal.purchaseGuardian(
                    placed.id(), guardian.id(), buyer, nowMs);
            match.focus(buyer, cell);
            match.setLastAction(
                    ClassicGuardianState.blockedText(match.players().get(buyer).name()));
            match.advanceRevision();
            return;
        }
        placedCount++;
        if (target != null) {
            match.provenance().recordAttack(buyer, target);
            // Picks the lowest-id friendly piece next to the hex as the attack's source.
            // legalCells only offers hexes that neighbour a friendly piece, which this lookup
            // relies on.
            ClassicPiece support = match.pieces().stream()
                    .filter(piece -> piece != placed && piece.owner() == buyer
                            && BoardGeometry.distance(piece.position(), cell) == 1)
                    .min(Comparator.comparing(ClassicPiece::id)).get();
            // The combat path does not call finish here, so the purchase stays open.
            match.pendingReveal = ClassicPendingReveal.purchaseCombat(
                    placed.id(), target.id(), buyer, support.position(), cell, nowMs);
            match.creditEvents().recordPendingCombat(match, match.pendingReveal);
            match.setLastAction(match.players().get(buyer).name()
                    + " placed a purchased unit as an attack. Both units are revealed for 4 seconds.");
        } else {
            match.setLastAction(match.players().get(buyer).name() + " placed a purchased unit.");
            finish(match, buyer);
        }
        match.advanceRevision();
    }

    /**
     * Builds the union of valid neighbours of every piece sharing the given piece's owner.
     * Wilderness hexes are skipped unless the unit is all-terrain, and friendly-held hexes are
     * always skipped. The set drops hexes that touch several friends, and the result is sorted by
     * CELL_ORDER.
     */
    List<HexCell> legalCells(ClassicMatch match, ClassicPiece piece) {
        Set<HexCell> candidates = new LinkedHashSet<>();
        for (ClassicPiece friendly : match.pieces()) {
            if (friendly.owner() != piece.owner()) continue;
            for (HexCell cell : BoardGeometry.neighbors(friendly.position(), match.validCells())) {
                if (match.terrain().get(cell).equals("wilderness")
                        && !UnitDefinition.forKey(piece.kind()).allTerrain()) continue;
                ClassicPiece occupant = match.pieceAt(cell);
                if (occupant != null) {
                    if (piece.kind().equals("bomb") || occupant.owner() == piece.owner()) continue;
                }
                candidates.add(cell);
            }
        }
        return candidates.stream().sorted(CELL_ORDER).toList();
    }

    /**
     * Returns null whenever nothing can be placed right now. Other viewers learn who is placing
     * and how many pieces remain, but not the kind or the legal hexes.
     */
    Map<String, Object> snapshot(ClassicMatch match, int viewer) {
        if (!active() || pieces.isEmpty() || !match.status().equals("active")
                || match.hasPendingReveal() || match.cityPenalties().active()
                || match.wheatPlacements().pending()) return null;
        ClassicPiece next = pieces.get(0);
        boolean own = viewer == player;
        return Map.of(
                "player", player,
                "kind", own ? next.kind() : "hidden",
                "name", own ? UnitDefinition.forKey(next.kind()).name() : "Purchased unit",
                "remaining", pieces.size(),
                "legalCells", own ? legalCells(match, next).stream()
                        .map(ClassicProjection::cell).toList() : Collections.emptyList());
    }

    /**
     * While pieces remain, it only appends a prompt and keeps the turn. Otherwise it closes the
     * purchase and ends the buyer's turn.
     */
    void finish(ClassicMatch match, int buyer) {
        if (active() && !pieces.isEmpty()) {
            match.setLastAction(match.lastAction() + " Place the next purchased unit.");
            return;
        }
        clear();
        match.endTurn(buyer);
    }

    /**
     * Sends the blocked piece (if still on the board) and every queued piece back to the buyer's
     * reserve at (-1, -1). It then credits back part of the price and closes the purchase,
     * returning the amount given back.
     */
    int refund(ClassicMatch match, String blockedId) {
        if (!active()) return 0;
        ClassicPiece blocked = match.piece(blockedId);
        if (blocked != null) {
            match.pieces().remove(blocked);
            blocked.setPosition(new HexCell(-1, -1));
            match.setup().reserves().get(player).add(blocked);
        }
        for (ClassicPiece waiting : pieces) {
            waiting.setPosition(new HexCell(-1, -1));
            match.setup().reserves().get(player).add(waiting);
        }
        // With nothing placed the whole cost returns. Otherwise it is cost times the pieces left
        // over quantity, with integer division and at least one share. Cost 3, quantity 4 and 1
        // placed give 3*3/4 = 2. All 4 placed gives 3*1/4 = 0.
        int remaining = Math.max(1, quantity - placedCount);
        int refund = placedCount == 0 ? cost : cost * remaining / quantity;
        match.credits().set(player, match.credits().get(player) + refund);
        clear();
        return refund;
    }

    /**
     * Returns the piece that stops this placement, or null. An enemy guardian standing on the hex
     * (outside forest) blocks unless the buyer has a guardian in range to cancel it. Otherwise the
     * placement goes through if any adjacent friendly piece is unblocked. Only when every adjacent
     * friend is blocked is the first blocker returned.
     */
    private static ClassicPiece purchaseBlocker(
            ClassicMatch match, int buyer, HexCell cell, long nowMs) {
        ClassicPiece target = match.pieces().stream()
                .filter(piece -> piece.owner() != buyer && piece.kind().equals("guardian")
                        && piece.position().equals(cell)
                        && !match.terrain().get(cell).equals("forest"))
                .findFirst().orElse(null);
        if (target != null) {
            ClassicPiece nullifier = friendlyNullifier(match, buyer, cell);
            if (nullifier != null) {
                // Cancelling is recorded with its time and the placement is let through.
                match.guardianState().recordNullifier(nullifier, nowMs);
                return null;
            }
            return target;
        }
        ClassicPiece firstBlocker = null;
        for (ClassicPiece support : match.pieces()) {
            if (support.owner() != buyer
                    || BoardGeometry.distance(support.position(), cell) != 1) continue;
            ClassicPiece blocker = match.guardianState().blocker(match, support, nowMs);
            // One unblocked adjacent friend is enough, so the scan stops at the first.
            if (blocker == null) return null;
            if (firstBlocker == null) firstBlocker = blocker;
        }
        return firstBlocker;
    }

    /**
     * First of the buyer's guardians that is not in forest and whose circular range reaches the
     * hex.
     */
    private static ClassicPiece friendlyNullifier(
            ClassicMatch match, int buyer, HexCell cell) {
        return match.pieces().stream()
                .filter(piece -> piece.owner() == buyer && piece.kind().equals("guardian")
                        && !match.terrain().get(piece.position()).equals("forest")
                        && BoardGeometry.inCircularRange(piece.position(), cell))
                .findFirst().orElse(null);
    }
}
