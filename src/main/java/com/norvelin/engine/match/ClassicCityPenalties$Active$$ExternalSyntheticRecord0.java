package com.norvelin.engine.match;

import java.util.Objects;

public final /* synthetic */ class ClassicCityPenalties$Active$$ExternalSyntheticRecord0 {
    /**
     * Combines the fields 31-fold, booleans first, then the ints, then the objects, with null
     * objects hashing as 0.
     */
    public static /* synthetic */ int hash(boolean wasAttack, boolean landedOnRoad, boolean purchase, int subject, int chooser, int actingPlayer, Object survivorId, Object source, Object remaining) {
        return (((((((Boolean.hashCode(wasAttack) * 31 + Boolean.hashCode(landedOnRoad)) * 31 + Boolean.hashCode(purchase)) * 31 + subject) * 31 + chooser) * 31 + actingPlayer) * 31 + Objects.hashCode(survivorId)) * 31 + Objects.hashCode(source)) * 31 + Objects.hashCode(remaining);
    }
}
