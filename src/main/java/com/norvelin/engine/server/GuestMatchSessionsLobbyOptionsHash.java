package com.norvelin.engine.server;

public final class GuestMatchSessionsLobbyOptionsHash {
    /**
     * Folds timed, concurrent and playerLimit in that order with multiplier 31; int overflow
     * wraps.
     */
    public static int hash(boolean timed, boolean concurrent, int playerLimit) {
        int timedHash = Boolean.hashCode(timed);
        int concurrentHash = ((timedHash * 31) + Boolean.hashCode(concurrent));
        return ((concurrentHash * 31) + playerLimit);
    }
}
