package com.norvelin.engine.server;

import java.util.Objects;

public final class GuestMatchSessionsSeatHash {
    /**
     * Starts from player and folds each field in parameter order with multiplier 31, using 0 for
     * nulls via Objects.hashCode. Changing the order changes every result.
     */
    public static int hash(int player, Object token, Object match, Object inventory, Object backMaterial, Object enemyColor, Object enemyMaterial, Object events) {
        int tokenHash = ((player * 31) + Objects.hashCode(token));
        int matchHash = ((tokenHash * 31) + Objects.hashCode(match));
        int inventoryHash = ((matchHash * 31) + Objects.hashCode(inventory));
        int backMaterialHash = ((inventoryHash * 31) + Objects.hashCode(backMaterial));
        int enemyColorHash = ((backMaterialHash * 31) + Objects.hashCode(enemyColor));
        int enemyMaterialHash = ((enemyColorHash * 31) + Objects.hashCode(enemyMaterial));
        return ((enemyMaterialHash * 31) + Objects.hashCode(events));
    }
}
