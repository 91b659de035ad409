/*
 * Rewrites action text for public history so unit names become the word "unit" while player names
 * survive. Each player name is swapped for a placeholder token before unit names are masked and is
 * restored afterwards, so a player named after part of a unit is left alone.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.rules.UnitDefinition;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Hides unit names in public history while keeping player names intact. */
final class ClassicChronicle {
    /**
     * Longest names come first so the alternation matches a long unit name whole rather than a
     * shorter name inside it.
     */
    private static final List<String> UNIT_NAMES = UnitDefinition.all().values().stream()
            .map(UnitDefinition::name)
            .distinct()
            .sorted(Comparator.comparingInt(String::length).reversed())
            .toList();
    private static final Pattern UNIT_PATTERN = Pattern.compile("\\b(?:"
            + UNIT_NAMES.stream().map(Pattern::quote).collect(Collectors.joining("|"))
            + ")\\b");

    private ClassicChronicle() {}

    static String concealed(String action, List<ClassicPlayer> players) {
        String value = action;
        Map<String, String> protectedNames = new HashMap<>();
        // A player name equal to a unit name is not protected and is masked like a unit.
        var names = players.stream()
                .map(ClassicPlayer::name)
                .filter(name -> !UNIT_NAMES.contains(name))
                .sorted(Comparator.comparingInt(String::length).reversed())
                .toList();
        // Names go longest first, so a name containing a shorter player name is replaced whole
        // before the shorter one can split it.
        for (int i = 0; i < names.size(); i++) {
            String token = "\uE000" + i + "\uE001";
            // Lookarounds stand in for word boundaries so names that begin or end with punctuation
            // still match only as whole words.
            value = value.replaceAll("(?<!\\w)" + Pattern.quote(names.get(i)) + "(?!\\w)", token);
            protectedNames.put(token, names.get(i));
        }
        value = UNIT_PATTERN.matcher(value).replaceAll("unit");
        // Each token ends with a closing marker, so one token is never a prefix of another and
        // restoring them in any order is sound.
        for (var entry : protectedNames.entrySet()) {
            value = value.replace(entry.getKey(), entry.getValue());
        }
        return value;
    }
}
