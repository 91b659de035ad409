/*
 * Turns a player's nine-slot starting loadout into the technologies and starting credits used in a
 * match. normalizeLoadout checks and pads every loadout, and each other method goes through it.
 * validateOwnedLoadout checks a loadout against an inventory keyed by "tech:", "deny:" and credit
 * entries. effectiveForPlayer gathers opponents' deny cards (deniedFor) and credit blocks
 * (blockedCreditsFor) and passes them to effective. effective keeps the allowed technologies and
 * fills other slots from a shuffle seeded by match and player, so the same inputs give the same
 * result on every run.
 */
package com.norvelin.engine.match;

import com.norvelin.engine.random.PythonSeededRandom;
import com.norvelin.engine.rules.UnitDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Loadout validation and seeded replacement rules for starting technologies. */
public final class StartingTechnologies {
  public static final String ALL_TECH_MODE = "all-tech";
  public static final String LEGACY_EIGHT_TECH_MODE = "eight-tech";
  public static final String LOADOUT_MODE = "loadout";
  public static final int LOADOUT_SIZE = 9;

  private StartingTechnologies() {}

  /**
   * Null, empty and the legacy eight-tech mode all become loadout mode; any other value but
   * loadout or all-tech throws.
   */
  public static String normalizeMode(String mode) {
    if (mode == null || mode.isEmpty() || mode.equals(LEGACY_EIGHT_TECH_MODE)) {
      return LOADOUT_MODE;
    }
    if (!mode.equals(LOADOUT_MODE) && !mode.equals(ALL_TECH_MODE)) {
      throw new IllegalArgumentException("Choose a valid army mode.");
    }
    return mode;
  }

  public static List<String> normalizeLoadout(List<String> input) {
    if (input == null) {
      // A null loadout becomes nine empty (null) slots in an unmodifiable list.
      return Collections.nCopies(LOADOUT_SIZE, null);
    }
    if (input.size() > LOADOUT_SIZE) {
      throw new IllegalArgumentException("Loadout cannot contain more than nine technologies.");
    }
    List<String> result = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (String candidate : input) {
      // Empty strings are treated the same as empty slots.
      String technology = candidate == null || candidate.isEmpty() ? null : candidate;
      // An entry is accepted if it is a unit name, "deny:" followed by a unit name, "credit" or
      // "credit-block".
      if (technology != null
          && !UnitDefinition.all().containsKey(technology)
          && !(technology.startsWith("deny:")
              && UnitDefinition.all().containsKey(technology.substring("deny:".length())))
          && !technology.equals("credit")
          && !technology.equals("credit-block")) {
        throw new IllegalArgumentException("Loadout contains an unknown technology.");
      }
      // Credit and credit-block entries may repeat, but any other repeated entry throws:
      // ["credit","credit"] passes, while ["x","x"] fails.
      if (technology != null
          && !technology.equals("credit")
          && !technology.equals("credit-block")
          && !seen.add(technology)) {
        throw new IllegalArgumentException("Each technology can appear only once in a loadout.");
      }
      result.add(technology);
    }
    // Pads short input so the result always has exactly LOADOUT_SIZE entries; for example, three
    // entries become three entries plus six nulls.
    while (result.size() < LOADOUT_SIZE) {
      result.add(null);
    }
    return Collections.unmodifiableList(result);
  }

  public static List<String> validateOwnedLoadout(
      List<String> loadout, Map<String, Integer> inventory) {
    List<String> clean = normalizeLoadout(loadout);
    Map<String, Integer> required = new HashMap<>();
    for (String technology : clean) {
      if (technology == null) {
        continue;
      }
      // Unit names are looked up in the inventory under "tech:" plus the name, while deny and
      // credit entries use their own text as the key.
      String prefix = technology.startsWith("deny:") || technology.equals("credit")
              || technology.equals("credit-block")
          ? technology
          : "tech:" + technology;
      required.merge(prefix, 1, Integer::sum);
      // Counts add up as the loop goes, so two credit slots need an inventory count of at least 2
      // under "credit".
      if (inventory.getOrDefault(prefix, 0) < required.get(prefix)) {
        throw new IllegalArgumentException("Loadout contains a card you do not own.");
      }
    }
    return clean;
  }

  public static List<String> effective(
      String matchId,
      int playerId,
      String mode,
      List<String> loadout,
      Set<String> deniedTechnologies,
      int blockedCredits) {
    // All-tech mode ignores the loadout and returns every unit definition key.
    if (normalizeMode(mode).equals(ALL_TECH_MODE)) {
      return List.copyOf(UnitDefinition.all().keySet());
    }
    List<String> clean = normalizeLoadout(loadout);
    Set<String> effective = new HashSet<>();
    for (String technology : clean) {
      // Nulls, deny entries and credit entries are never unit keys, so only listed units that have
      // not been denied are kept.
      if (UnitDefinition.all().containsKey(technology)
          && !deniedTechnologies.contains(technology)) {
        effective.add(technology);
      }
    }
    List<String> replacements = new ArrayList<>();
    // The replacement pool holds every unit that is neither kept nor denied.
    for (String technology : UnitDefinition.all().keySet()) {
      if (!effective.contains(technology) && !deniedTechnologies.contains(technology)) {
        replacements.add(technology);
      }
    }
    // The seed depends only on match id and player id, so the shuffle repeats for the same player
    // in the same match.
    PythonSeededRandom rng =
        new PythonSeededRandom(matchId + ":player:" + playerId + ":technologies");
    rng.shuffle(replacements);
    List<String> result = new ArrayList<>();
    int next = 0;
    for (String technology : clean) {
      // Once the blocked count reaches zero, later credits stay as "credit". Earlier credits fall
      // through and take a replacement: with credit, credit and one block, the first becomes a
      // replacement and the second stays "credit".
      if ("credit".equals(technology) && blockedCredits <= 0) {
        result.add("credit");
        continue;
      }
      if ("credit".equals(technology)) {
        blockedCredits--;
      }
      // Empty slots, deny entries, credit-blocks, blocked credits and denied units each take the
      // next replacement; when the pool runs out the slot is dropped, so the list can be shorter
      // than nine.
      if (effective.contains(technology)) {
        result.add(technology);
      } else if (next < replacements.size()) {
        result.add(replacements.get(next++));
      }
    }
    return List.copyOf(result);
  }

  /** Returns the player's effective technologies after opponents' denials and credit blocks. */
  public static List<String> effectiveForPlayer(
      String matchId,
      int playerId,
      String mode,
      List<List<String>> loadouts,
      List<Map<String, Integer>> inventories) {
    return effective(
        matchId,
        playerId,
        mode,
        loadouts.get(playerId),
        deniedFor(playerId, mode, loadouts, inventories),
        blockedCreditsFor(playerId, loadouts));
  }

  /**
   * A deny card takes effect when the opponent's count of that deny card is at least the player's
   * count of the matching "tech:" card. With 2 deny cards against 2 technology cards it is denied,
   * against 3 it is not, and a player who owns none is always denied. All-tech mode denies
   * nothing.
   */
  public static Set<String> deniedFor(
      int player, String mode, List<List<String>> loadouts, List<Map<String, Integer>> inventory) {
    Set<String> denied = new HashSet<>();
    if (ALL_TECH_MODE.equals(mode)) {
      return denied;
    }
    Map<String, Integer> mine = inventory.get(player);
    for (int enemy = 0; enemy < loadouts.size(); enemy++) {
      if (enemy == player) {
        continue;
      }
      Map<String, Integer> enemyInventory = inventory.get(enemy);
      for (String sabotage : normalizeLoadout(loadouts.get(enemy))) {
        if (sabotage != null && sabotage.startsWith("deny:")) {
          String technology = sabotage.substring("deny:".length());
          if (enemyInventory.getOrDefault(sabotage, 0)
              >= mine.getOrDefault("tech:" + technology, 0)) {
            denied.add(technology);
          }
        }
      }
    }
    return denied;
  }

  /**
   * The number of blocked credits is the smaller of the player's credit slots and all opponents'
   * credit-blocks combined: 3 credits against 1+1 blockers gives 2.
   */
  public static int blockedCreditsFor(int player, List<List<String>> loadouts) {
    int payment = count(loadouts.get(player), "credit");
    int blockers = 0;
    for (int enemy = 0; enemy < loadouts.size(); enemy++) {
      if (enemy != player) {
        blockers += count(loadouts.get(enemy), "credit-block");
      }
    }
    return Math.min(payment, blockers);
  }

  /** Works out the matching credit effects and returns the final credit total. */
  public static int startingCreditsFor(int player, String mode, List<List<String>> loadouts) {
    if (ALL_TECH_MODE.equals(mode)) {
      return 0;
    }
    int payments = count(loadouts.get(player), "credit");
    int blocked = blockedCreditsFor(player, loadouts);
    // The base of 3 credits gains 2 per unblocked credit slot: 3 payments with 2 blocked gives 3 +
    // 2 = 5.
    return 3 + 2 * (payments - blocked);
  }

  private static int count(List<String> values, String needle) {
    int result = 0;
    // Counting normalizes first, so an invalid loadout throws here as well.
    for (String value : normalizeLoadout(values)) {
      if (needle.equals(value)) {
        result++;
      }
    }
    return result;
  }
}
