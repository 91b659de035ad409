/*
 * Builds one player's shop view: each buyable kind still in their reserve, with its count, unit
 * cost and bulk cost. canBuy repeats the conditions under which a purchase may start.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ClassicShopProjection {
    private ClassicShopProjection() {}

    static Map<String, Object> snapshot(ClassicMatch match, int viewer) {
        List<ClassicPiece> reserve = match.setup().reserves().get(viewer);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map.Entry<String, UnitDefinition> entry : UnitDefinition.all().entrySet()) {
            String kind = entry.getKey();
            // Flag and wheat are never sold, matching the purchase checks.
            if (kind.equals("flag") || kind.equals("wheat")) continue;
            int available = (int) reserve.stream().filter(piece -> piece.kind().equals(kind)).count();
            if (available == 0) continue;
            UnitDefinition definition = entry.getValue();
            items.add(Map.of(
                    "kind", kind,
                    "name", definition.name(),
                    "available", available,
                    "unitCost", definition.cost(),
                    "allCost", Math.min(definition.cost() * available, 3)));
        }
        // Affordability and legal hexes are not checked here, so an item may be listed while
        // buying it would still be refused.
        boolean canBuy = match.canPlayerAct(viewer) && !match.hasPendingReveal()
                && !match.cityPenalties().active() && !match.wheatPlacements().pending()
                && !match.purchaseActions().active() && match.continuationPiece() == null
                && !match.forestMix().active();
        return Map.of("canBuy", canBuy, "items", items);
    }
}
