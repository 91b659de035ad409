package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

/**
 * Holds an ability that has started but not yet resolved; startedAt is the time it began, used
 * with the other fields when it completes.
 */
record ClassicPendingAbility(
        String actorId,
        String targetId,
        String receiverId,
        int player,
        String kind,
        HexCell destination,
        long startedAt,
        ClassicTerrainLayers.Move terrainMove) {

    /**
     * Explicit canonical constructor that only assigns fields; it adds no validation or null
     * checks.
     */
    ClassicPendingAbility(String actorId, String targetId, String receiverId, int player, String kind, HexCell destination, long startedAt, ClassicTerrainLayers.Move terrainMove) {
        this.actorId = actorId;
        this.targetId = targetId;
        this.receiverId = receiverId;
        this.player = player;
        this.kind = kind;
        this.destination = destination;
        this.startedAt = startedAt;
        this.terrainMove = terrainMove;
    }
}
