/*
 * Manages seats in a waiting lobby. Players, rounds, credits, clock and setup are kept as parallel
 * per-seat data, so adding appends to each and removing takes the same index from each. Hosted
 * variants check that the name and colour lists cover every seat, then reapply them to all seats.
 * Every change advances the match revision.
 */
package com.norvelin.engine.match;

import java.util.List;
import java.util.Map;

final class ClassicLobbyActions {
    private ClassicLobbyActions() { }

    static int addPlayer(
        ClassicMatch match, String name, String primary, String fallback, String code,
        boolean generatedName, List<String> loadout, Map<String, Integer> experts,
        boolean autoStart
    ) {
        // A lobby that has started is rejected with the same message as a full one.
        if (!match.status().equals("waiting") || match.players().size() >= match.playerLimit()) {
            throw new IllegalArgumentException("This match is full.");
        }
        loadout = StartingTechnologies.validateOwnedLoadout(loadout, experts);
        // The new seat index is the size before the add, so the first player gets seat 0.
        int player = match.players().size();
        String color = ClassicSetup.chooseColor(match.players(), primary, fallback, player);
        // A blank name becomes the colour, plus " AI" when generated; the code is stored only for
        // a real, typed name.
        String resolvedName = name.isBlank() ? color + (generatedName ? " AI" : "") : name;
        match.players().add(new ClassicPlayer(
            resolvedName, name.isBlank() || generatedName ? "" : code, color, generatedName));
        // These lists must stay the same length as players, indexed by seat.
        match.rounds().add(0);
        match.credits().add(0);
        match.clock().addPlayer();
        match.setup().addPlayer(loadout, experts, match.pieces(), match.terrain(), match.credits());
        match.advanceRevision();
        // Custom matches never auto-start here; they wait for the host.
        if (autoStart && match.players().size() == match.playerLimit() && !match.custom()) {
            match.start();
        }
        return player;
    }

    static int addHostedPlayer(
        ClassicMatch match, String name, String primary, String fallback, String code,
        boolean generatedName,
        List<String> loadout, Map<String, Integer> experts, List<String> names,
        List<String> colors
    ) {
        // The count includes the seat being added: with 2 seated players, 3 names and colours are
        // needed.
        int count = match.players().size() + 1;
        if (names.size() != count || colors.size() != count) {
            throw new IllegalArgumentException("Hosted appearance seats are invalid.");
        }
        // autoStart is false so appearances are applied to all seats before start.
        int player = addPlayer(match, name, primary, fallback, code, generatedName, loadout, experts, false);
        for (int seat = 0; seat < count; seat++) match.applyAppearance(seat, names.get(seat), colors.get(seat));
        if (count == match.playerLimit() && !match.custom()) match.start();
        return player;
    }

    static void removeWaitingPlayer(
        ClassicMatch match, int player, List<String> names, List<String> colors, String message
    ) {
        // Seat 0, the host, can never be removed, and the seat must be occupied.
        if (!match.custom() || !match.status().equals("waiting") || player <= 0
                || player >= match.players().size()) {
            throw new IllegalArgumentException("Choose an occupied non-host seat to change.");
        }
        // Seats left after the removal, which the names and colours must match.
        int count = match.players().size() - 1;
        if (names.size() != count || colors.size() != count) {
            throw new IllegalArgumentException("Hosted appearance seats are invalid.");
        }
        // remove is given an int here, so each list drops the element at that seat index, not a
        // matching value.
        match.players().remove(player);
        match.rounds().remove(player);
        match.credits().remove(player);
        match.clock().removeWaitingPlayer(player);
        match.setup().removeWaitingPlayer(player, match.pieces(), match.terrain(), match.credits());
        for (int seat = 0; seat < count; seat++) match.applyAppearance(seat, names.get(seat), colors.get(seat));
        match.setLastAction(message);
        match.advanceRevision();
    }

    static void noteWaiting(ClassicMatch match, String message, boolean disbanded) {
        if (!match.custom() || !match.status().equals("waiting")) {
            throw new IllegalArgumentException("This custom lobby is no longer open.");
        }
        // A disbanded lobby is marked as a draw before the message is stored.
        if (disbanded) match.setDraw(true);
        match.setLastAction(message);
        match.advanceRevision();
    }
}
