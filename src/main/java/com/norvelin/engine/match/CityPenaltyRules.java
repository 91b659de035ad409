/*
 * Turns the cells where pieces died into penalty entries, each pairing a player number with a cell
 * whose terrain is "city". combat and ability each build a fresh list through add, which drops
 * null, non-city and repeated entries. withLinked then appends the caller's linked entries not yet
 * present, so the result never holds the same pair twice and keeps first-seen order.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.geometry.HexCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A piece destroyed on a city cell penalises the player credited with that death; the city is the
 * penalty's source.
 */
final class CityPenaltyRules {
    private CityPenaltyRules() {
    }

    /**
     * Deaths in the order the combat resolver applies them: the attacker first, then the defender,
     * then the linked penalties.
     */
    static List<Penalty> combat(
            int player,
            int defenderOwner,
            boolean purchase,
            String outcome,
            HexCell supportPosition,
            HexCell destination,
            Map<HexCell, String> terrain,
            List<Penalty> linked) {
        List<Penalty> penalties = new ArrayList<>();
        // Any outcome but "attacker" records an entry for defenderOwner, and any but "defender"
        // one for player, so "both" records two, defenderOwner's first. With purchase the
        // defender's cell is destination, otherwise supportPosition.
        if (!outcome.equals("attacker")) {
            add(penalties, defenderOwner, purchase ? destination : supportPosition, terrain);
        }
        if (!outcome.equals("defender")) {
            add(penalties, player, destination, terrain);
        }
        return withLinked(penalties, linked);
    }

    static List<Penalty> ability(
            String kind,
            int player,
            HexCell attackerCell,
            List<HexCell> destructiveCells,
            Map<HexCell, String> terrain,
            List<Penalty> linked) {
        List<Penalty> penalties = new ArrayList<>();
        for (HexCell cell : destructiveCells) {
            add(penalties, player, cell, terrain);
        }
        return withLinked(penalties, linked);
    }

    private static void add(List<Penalty> penalties, int subject, HexCell cell, Map<HexCell, String> terrain) {
        Penalty penalty = new Penalty(subject, cell);
        // The null test comes first so terrain is never asked about a null cell; contains compares
        // the record's subject and source.
        if (cell != null && "city".equals(terrain.get(cell)) && !penalties.contains(penalty)) {
            penalties.add(penalty);
        }
    }

    private static List<Penalty> withLinked(List<Penalty> penalties, List<Penalty> linked) {
        for (Penalty penalty : linked) {
            if (!penalties.contains(penalty)) {
                penalties.add(penalty);
            }
        }
        return penalties;
    }

    record Penalty(int subject, HexCell source) {
    }
}
