/*
 * Immutable value carrying the actors, owning player, kind, destination, start time and terrain
 * move of one pending ability.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

record ClassicPendingAbility(
        String actorId,
        String targetId,
        String receiverId,
        int player,
        String kind,
        HexCell destination,
        long startedAt,
        ClassicTerrainLayers.Move terrainMove) {
}
