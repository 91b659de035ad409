package com.norvelin.engine.match;

import java.util.Objects;

public final /* synthetic */ class ClassicCityPenalties$Choice$$ExternalSyntheticRecord0 {
    /**
     * Same 31-fold combination, startedAt first.
     */
    public static /* synthetic */ int hash(long startedAt, Object targetId, Object source) {
        return ((Long.hashCode(startedAt) * 31) + Objects.hashCode(targetId)) * 31 + Objects.hashCode(source);
    }
}
